/*
 * Runs a full-screen camera scanner that looks for one QR code and returns its text to the calling
 * activity. onCreate checks for camera hardware, builds the whole view tree in code, then either
 * starts the camera or asks for camera permission. A denial shows a panel with settings and
 * manual-entry buttons, and onResume checks the permission again when the user comes back. Once
 * the shared camera provider is ready, a preview and a frame analyzer are bound to the back
 * camera. Each frame's first plane is decoded on a single-thread executor, first as delivered and
 * then rotated, and the finished flag lets only the first decoded result or error end the
 * activity.
 */
package online.dalnofen.dalnofen_vpn;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Trace;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import unnamed.ActivityRef;
import unnamed.ActivityResultLauncher;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import unnamed.BaseActivity;
import unnamed.BoundCamera;
import unnamed.CallbackAdapter;
import unnamed.CameraFuture;
import unnamed.CameraHandle;
import unnamed.CameraRuntime;
import unnamed.CameraSelector;
import unnamed.ChainedFuture;
import unnamed.ClickAction;
import unnamed.ClickHandler;
import unnamed.ClosureArg;
import unnamed.ConfigBundle;
import unnamed.ConfigChecks;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import unnamed.DeferredFactory;
import unnamed.FileErrors;
import unnamed.FrameProxy;
import unnamed.FutureUtils;
import unnamed.ImageAnalysis;
import unnamed.ImageAnalysisConfig;
import unnamed.ImagePlane;
import unnamed.ImageProxy;
import unnamed.ImplementationMode;
import unnamed.InitTask;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import unnamed.MutableOptions;
import unnamed.PermissionContract;
import unnamed.Preview;
import unnamed.PreviewConfig;
import unnamed.PreviewView;
import unnamed.ProcessCameraProvider;
import unnamed.ProviderFuture;
import unnamed.ResultCallback;
import unnamed.SameThreadExecutor;
import unnamed.Threads;
import unnamed.UseCaseBuilder;

public final class QrScannerActivity extends BaseActivity {

    /**
     * Key of the result-intent extra that holds the trimmed scan text when the activity returns
     * RESULT_OK.
     */
    public static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";

    /**
     * Key of the short error code, such as NO_CAMERA or CAMERA_ERROR, that is sent with
     * RESULT_SCAN_ERROR.
     */
    public static final String EXTRA_ERROR_CODE = "SCAN_ERROR_CODE";

    public static final String EXTRA_ERROR_MESSAGE = "SCAN_ERROR_MESSAGE";

    /**
     * Custom result code for failures. It is distinct from RESULT_OK (-1) and RESULT_CANCELED (0),
     * so the caller can tell an error apart from a user cancel.
     */
    public static final int RESULT_SCAN_ERROR = 2;

    public static final Companion Companion = new Companion();

    private PreviewView previewView;
    /**
     * Stays null until binding succeeds, and toggleTorch does nothing while it is null.
     */
    private CameraHandle camera;
    /**
     * A single thread, so frames are analyzed one at a time and the shared reader is never used by
     * two frames at once. It is null if onCreate returned early or after onDestroy.
     */
    private ExecutorService cameraExecutor;
    /**
     * Set once, by whichever happens first: a successful decode in analyzeImage or
     * finishWithError. Later frames and later errors see true and do nothing.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    private LinearLayout permissionContainer;
    private TextView permissionMessage;
    private Button torchButton;
    /**
     * Mirrors the torch state last requested through toggleTorch, and drives the button label.
     */
    private boolean torchEnabled = false;

    /**
     * Kotlin's lazy creates the value on the first getValue call and returns that same instance
     * afterwards, so every frame reuses one reader.
     */
    private final Lazy qrReaderDelegate = LazyKt.lazy(new DeferredFactory(4));

    private MultiFormatReader getQrReader() {
        return (MultiFormatReader) qrReaderDelegate.getValue();
    }

    /**
     * Registered in a field initializer, so the launcher already exists when onCreate may launch
     * the permission request.
     */
    private final ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new PermissionContract(0),
            new ResultCallback(this)
    );

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FileErrors.setEdgeToEdge(this.getWindow(), true);

        this.getWindow().setStatusBarColor(Color.parseColor("#0D0D0E"));
        this.getWindow().setNavigationBarColor(Color.parseColor("#0D0D0E"));

        // Checked before the executor and views are created, so on a device with no camera the
        // activity ends with NO_CAMERA and every later field stays null.
        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            this.finishWithError("NO_CAMERA", "No camera hardware is available on this device.");
            return;
        }

        this.cameraExecutor = Executors.newSingleThreadExecutor();
        // Must run before startCamera and before the permission result arrives, because both paths
        // read previewView, torchButton and permissionContainer.
        this.buildUi();

        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            this.startCamera();
        } else {
            this.permissionLauncher.launch("android.permission.CAMERA", null);
        }
    }

    private void buildUi() {
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#0D0D0E"));
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Preview surface
        final PreviewView preview = new PreviewView(this);
        preview.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Picks the COMPATIBLE implementation mode so the preview can sit under the overlay views
        // added after it.
        preview.setImplementationMode(ImplementationMode.COMPATIBLE);
        this.previewView = preview;
        root.addView(preview);

        // Darkened overlay with a clear viewfinder window + accent corner brackets
        final ReticleOverlayView reticle = new ReticleOverlayView(this);
        reticle.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        root.addView(reticle);

        // Title row (top)
        final LinearLayout titleColumn = new LinearLayout(this);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        titleColumn.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
        titleColumn.setPadding(this.dp(24), this.dp(28), this.dp(24), this.dp(12));
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP
        );
        titleColumn.setLayoutParams(titleParams);

        final TextView title = new TextView(this);
        title.setText("Scan TV QR Code");
        title.setTextColor(Color.parseColor("#F5F5F7"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        title.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        title.setGravity(android.view.Gravity.CENTER);
        final TextView subtitle = new TextView(this);
        subtitle.setText("Point your camera at the pairing QR code shown on your TV");
        subtitle.setTextColor(Color.parseColor("#B4B4BE"));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        subtitle.setGravity(android.view.Gravity.CENTER);
        subtitle.setPadding(0, this.dp(6), 0, 0);
        titleColumn.addView(title);
        titleColumn.addView(subtitle);
        root.addView(titleColumn);

        // Bottom controls (cancel + flash)
        final LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.HORIZONTAL);
        controls.setGravity(android.view.Gravity.CENTER);
        controls.setPadding(this.dp(20), this.dp(16), this.dp(20), this.dp(34));
        final FrameLayout.LayoutParams controlsParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.BOTTOM
        );
        controls.setLayoutParams(controlsParams);

        final Button cancel = this.makePillButton("Cancel", "#202024", "#F5F5F7", new ClickHandler(this, 0));
        final Button torch = this.makePillButton("Flash Off", "#202024", "#A8F514", new ClickHandler(this, 1));
        // Hidden until onCameraProviderReady finds a flash unit on the bound camera.
        torch.setVisibility(View.GONE);
        this.torchButton = torch;

        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, this.dp(46));
        cancelParams.setMarginEnd(this.dp(12));
        LinearLayout.LayoutParams torchParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, this.dp(46));
        controls.addView(cancel, cancelParams);
        controls.addView(torch, torchParams);
        root.addView(controls);

        // Permission denied state (hidden by default)
        final LinearLayout permContainer = new LinearLayout(this);
        permContainer.setOrientation(LinearLayout.VERTICAL);
        permContainer.setGravity(android.view.Gravity.CENTER);
        permContainer.setPadding(this.dp(28), this.dp(28), this.dp(28), this.dp(28));
        // The leading E6 is the alpha byte, so the panel mostly covers the preview instead of
        // fully hiding it.
        permContainer.setBackgroundColor(Color.parseColor("#E60D0D0E"));
        // Stays hidden until a denial; showPermissionDeniedState shows it, and onPermissionResult
        // hides it again once permission is granted.
        permContainer.setVisibility(View.GONE);
        permContainer.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        this.permissionContainer = permContainer;

        final TextView permMessage = new TextView(this);
        permMessage.setText("Camera access is needed to scan the TV QR code. Allow permission or enter the pairing code manually.");
        permMessage.setTextColor(Color.parseColor("#F5F5F7"));
        permMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        permMessage.setGravity(android.view.Gravity.CENTER);
        permMessage.setPadding(0, 0, 0, this.dp(20));
        this.permissionMessage = permMessage;

        final Button openSettings = this.makePillButton("Open Settings", "#A8F514", "#0D0D0E", new ClickHandler(this, 2));
        final Button manualEntry = this.makePillButton("Enter Code Manually", "#202024", "#F5F5F7", new ClickHandler(this, 3));

        permContainer.addView(this.permissionMessage);
        LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, this.dp(46));
        settingsParams.bottomMargin = this.dp(12);
        permContainer.addView(openSettings, settingsParams);
        permContainer.addView(manualEntry, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, this.dp(46)));
        root.addView(permContainer);

        this.setContentView(root);
    }

    /**
     * Also called from onResume. On a grant it makes the preview visible again, since
     * showPermissionDeniedState may have hidden it.
     */
    public static void onPermissionResult(QrScannerActivity activity, boolean granted) {
        if (granted) {
            activity.permissionContainer.setVisibility(View.GONE);
            activity.previewView.setVisibility(View.VISIBLE);
            activity.startCamera();
        } else {
            activity.showPermissionDeniedState();
        }
    }

    public static Unit openAppSettings(QrScannerActivity activity) {
        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI built from this app's name opens its own details page in system settings.
        // onResume checks the permission again on return.
        intent.setData(android.net.Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
        return Unit.INSTANCE;
    }

    public static Unit onTorchClicked(QrScannerActivity activity) {
        activity.toggleTorch();
        return Unit.INSTANCE;
    }

    public static Unit onCancelClicked(QrScannerActivity activity) {
        activity.setResult(android.app.Activity.RESULT_CANCELED);
        activity.finish();
        return Unit.INSTANCE;
    }

    /**
     * Returns the same bare RESULT_CANCELED as the cancel button, with no extras, so the caller
     * gets an identical result from either button.
     */
    public static Unit onManualEntryClicked(QrScannerActivity activity) {
        activity.setResult(android.app.Activity.RESULT_CANCELED);
        activity.finish();
        return Unit.INSTANCE;
    }

    /**
     * Threads.checkMainThread below requires this to run on the main thread. Any failure,
     * including one thrown by providerFuture.get(), falls to the catch and ends the activity with
     * CAMERA_ERROR.
     */
    public static void onCameraProviderReady(ChainedFuture providerFuture, final QrScannerActivity activity) {
        try {
            final ProcessCameraProvider cameraProvider = (ProcessCameraProvider) providerFuture.get();
            final UseCaseBuilder previewBuilder = new UseCaseBuilder(3);
            final PreviewConfig previewConfig = new PreviewConfig(ConfigBundle.from(previewBuilder.config));
            ConfigChecks.validate(previewConfig);
            final Preview preview = new Preview(previewConfig);
            preview.surfaceProviderExecutor = Preview.DEFAULT_SURFACE_PROVIDER_EXECUTOR;
            preview.setSurfaceProvider(activity.previewView.getSurfaceProvider());

            final MutableOptions analysisOptions = new UseCaseBuilder(1).config;
            // Sets the analyzer's backpressure strategy option before the config is built and
            // validated.
            analysisOptions.set(ImageAnalysisConfig.OPTION_BACKPRESSURE_STRATEGY, 0);
            final ImageAnalysisConfig analysisConfig = new ImageAnalysisConfig(ConfigBundle.from(analysisOptions));
            ConfigChecks.validate(analysisConfig);
            final ImageAnalysis analysis = new ImageAnalysis(analysisConfig);
            final ExecutorService executor = activity.cameraExecutor;
            // The executor is null after onDestroy. A provider that becomes ready that late is
            // then not bound to anything.
            if (executor != null) {
                analysis.setAnalyzer(executor, new ResultCallback(activity));

                // Unbind every use case before binding the new ones.
                Trace.beginSection(FileErrors.traceSectionName("CX:unbindAll"));
                try {
                    Threads.checkMainThread();
                    ProcessCameraProvider.setCameraOperatingMode(cameraProvider, 0);
                    // Clears earlier bindings so bindToLifecycle below starts from no bound use
                    // cases.
                    cameraProvider.cameraRuntime.unbindAll();
                } finally {
                    Trace.endSection();
                }

                final CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
                // Binds to this activity's lifecycle, so both use cases follow its start and stop.
                final BoundCamera boundCamera = cameraProvider.bindToLifecycle(activity, selector, preview, analysis);
                activity.camera = boundCamera;

                // The torch button is shown only when the bound camera reports a flash unit.
                if (boundCamera.cameraInternal.cameraInfo.flashUnit.isAvailable()) {
                    activity.torchButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Throwable failure) {
            final String message = failure.getLocalizedMessage();
            // finishWithError does nothing if a scan already finished the activity. A null
            // localized message becomes "unknown error".
            activity.finishWithError("CAMERA_ERROR",
                    "Unable to start camera preview: " + (message != null ? message : "unknown error"));
        }
    }

    /**
     * Builds a reader limited to QR_CODE with TRY_HARDER on, which trades speed for more decode
     * attempts per frame.
     */
    public static MultiFormatReader createQrReader() {
        final MultiFormatReader reader = new MultiFormatReader();
        final Pair[] hints = {
                new Pair(DecodeHintType.POSSIBLE_FORMATS, CollectionsKt.listOf(BarcodeFormat.QR_CODE)),
                new Pair(DecodeHintType.TRY_HARDER, Boolean.TRUE)
        };
        reader.setHints(MapsKt.mapOf(hints));
        return reader;
    }

    public static void deliverScanResult(QrScannerActivity activity, String rawValue) {
        final Intent resultIntent = new Intent();
        // Surrounding whitespace is trimmed before the text is stored under EXTRA_SCAN_RESULT.
        resultIntent.putExtra(EXTRA_SCAN_RESULT, StringsKt.trim(rawValue).toString());
        activity.setResult(android.app.Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    public static void onFrame(QrScannerActivity activity, FrameProxy imageProxy) {
        activity.analyzeImage(imageProxy);
    }

    private void startCamera() {
        // Start the shared camera initialization only once.
        final ProcessCameraProvider provider = ProcessCameraProvider.INSTANCE;
        CameraFuture cameraFuture;
        // Checking and storing initializeFuture under the provider's lock means the first caller
        // creates the init task and every later call reuses the same future.
        synchronized (provider.lock) {
            cameraFuture = provider.initializeFuture;
            if (cameraFuture == null) {
                final CameraRuntime runtime = new CameraRuntime(this);
                cameraFuture = FileErrors.getFuture(new InitTask(provider, 8, runtime));
                provider.initializeFuture = cameraFuture;
            }
        }
        final ActivityRef supplier = new ActivityRef(0, this);
        final ClosureArg closureArg = new ClosureArg(11, supplier);
        // The transform runs on a direct executor. The listener below is posted to the main
        // executor, which matches the main-thread check in onCameraProviderReady.
        final SameThreadExecutor executor = FutureUtils.directExecutor();
        final ProviderFuture providerFuture = FutureUtils.transformAsync(
                cameraFuture,
                new ImagePlane(13, closureArg),
                executor
        );
        providerFuture.addListener(new CallbackAdapter(providerFuture, 2, this), ContextCompat.getMainExecutor(this));
    }

    private void analyzeImage(final ImageProxy imageProxy) {
        try {
            // A frame that arrives after a result or error is skipped, but the finally block still
            // closes it.
            if (this.finished.get()) {
                return;
            }
            final ImagePlane[] planes = imageProxy.getPlanes();
            final ImagePlane plane = planes.length == 0 ? null : planes[0];
            if (plane != null) {
                final int width = imageProxy.getWidth();
                final int height = imageProxy.getHeight();
                final int rowStride = plane.getRowStride();
                final ByteBuffer buffer = plane.getBuffer();
                // Holds only the luminance of the first plane, one byte per pixel: for example 640
                // x 480 gives 307200 bytes.
                final byte[] luminance = new byte[width * height];

                // Copy Y plane, respecting row stride.
                if (rowStride == width) {
                    buffer.get(luminance, 0, luminance.length);
                } else {
                    final byte[] row = new byte[rowStride];
                    for (int r = 0; r < height; r++) {
                        final int remaining = buffer.remaining();
                        if (remaining <= 0) {
                            break;
                        }
                        // The last row may have fewer than rowStride bytes left in the buffer.
                        // Rows after an exhausted buffer stay zero.
                        final int toRead = Math.min(rowStride, remaining);
                        buffer.get(row, 0, toRead);
                        System.arraycopy(row, 0, luminance, r * width, Math.min(width, toRead));
                    }
                }

                // Try the frame as delivered first, then rotated by 90 degrees.
                String result = this.tryDecode(luminance, width, height);
                if (result == null) {
                    // Width and height are swapped because rotate90 returns a height-wide,
                    // width-tall image.
                    result = this.tryDecode(this.rotate90(luminance, width, height), height, width);
                }
                if (result != null && !StringsKt.isBlank(result)
                        && this.finished.compareAndSet(false, true)) {
                    this.runOnUiThread(new CallbackAdapter(this, 3, result));
                }
            }
        } finally {
            // Runs on every path, including the early return and exceptions from decoding.
            imageProxy.close();
        }
    }

    private String tryDecode(byte[] data, int width, int height) {
        try {
            final PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            final GlobalHistogramBinarizer binarizer = new GlobalHistogramBinarizer(source);
            final BinaryBitmap bitmap = new BinaryBitmap(binarizer);

            // The same reader serves both the straight and the rotated attempt, so it is reset
            // before each decode.
            this.getQrReader().reset();
            final MultiFormatReader reader = this.getQrReader();
            return reader.decodeWithState(bitmap).getText();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Rotates clockwise: pixel (x, y) moves to row x, column height - 1 - y. With width 3 and
     * height 2, source index 5 (x 2, y 1) lands at 2 * 2 + 0 = 4.
     */
    private byte[] rotate90(byte[] source, int width, int height) {
        final byte[] out = new byte[source.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[(x * height) + (height - y - 1)] = source[(y * width) + x];
            }
        }
        return out;
    }

    private void finishWithError(String code, String message) {
        // Only the first call to reach here sets the error result and finishes. Later errors, or
        // an error after a successful scan, are dropped.
        if (!this.finished.compareAndSet(false, true)) {
            return;
        }
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_ERROR_CODE, code);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.setResult(RESULT_SCAN_ERROR, intent);
        this.finish();
    }

    private void showPermissionDeniedState() {
        this.previewView.setVisibility(View.GONE);
        this.permissionContainer.setVisibility(View.VISIBLE);
    }

    private void toggleTorch() {
        final CameraHandle camera = this.camera;
        if (camera == null) {
            return;
        }
        // Checked again here because the button can be visible before a camera is bound only if
        // that state changes.
        if (!camera.info().isAvailable()) {
            return;
        }
        // The state is flipped before enableTorch, so the label always matches the last requested
        // state.
        this.torchEnabled = !this.torchEnabled;
        camera.control().enableTorch(this.torchEnabled);
        this.torchButton.setText(this.torchEnabled ? "Flash On" : "Flash Off");
    }

    /**
     * Builds a rounded button. The 23 dp radius is half of the 46 dp height used by callers, which
     * gives fully round ends.
     */
    private Button makePillButton(String label, String backgroundColorHex, String textColorHex, final ClickAction onClick) {
        final Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor(textColorHex));
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        button.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        button.setPadding(this.dp(22), 0, this.dp(22), 0);

        final GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(this.dp(23));
        bg.setColor(Color.parseColor(backgroundColorHex));
        // The 38 alpha byte makes the 1 dp white outline faint.
        bg.setStroke(this.dp(1), Color.parseColor("#38FFFFFF"));
        button.setBackground(bg);
        button.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View ignored) {
                onClick.invoke();
            }
        });
        return button;
    }

    /**
     * Converts dp to pixels and truncates. For example, 46 dp at density 2.75 is 126.5, which
     * becomes 126.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                this.getResources().getDisplayMetrics()
        );
    }

    /**
     * Back from the settings page, a camera permission granted there hides the denied panel and
     * starts the camera.
     */
    @Override
    public void onResume() {
        super.onResume();
        // permissionContainer is null when onCreate returned before buildUi, for example on a
        // device without a camera.
        if (this.permissionContainer != null && this.permissionContainer.getVisibility() == View.VISIBLE
                && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            onPermissionResult(this, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final ExecutorService executor = this.cameraExecutor;
        if (executor != null) {
            // shutdown stops new work and lets a frame already queued finish. Nulling the field
            // then makes a late onCameraProviderReady skip binding.
            executor.shutdown();
        }
        this.cameraExecutor = null;
    }

    /**
     * Draws a darkened scrim with a clear square window in the middle, a faint rounded guide box
     * and four accent corner brackets, all sized from the view's own dimensions.
     */
    public static final class ReticleOverlayView extends View {

        private final Paint scrimPaint;
        private final Paint cornerPaint;
        private final Paint boxPaint;

        /**
         * Length of each bracket arm: 28 dp converted to pixels once, in the constructor.
         */
        private final float cornerLen;

        public ReticleOverlayView(Context context) {
            super(context);
            this.scrimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.scrimPaint.setColor(Color.parseColor("#88000000"));
            this.scrimPaint.setStyle(Paint.Style.FILL);

            this.cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.cornerPaint.setColor(Color.parseColor("#A8F514"));
            this.cornerPaint.setStyle(Paint.Style.STROKE);
            this.cornerPaint.setStrokeWidth(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 4.0f, context.getResources().getDisplayMetrics()));
            this.cornerPaint.setStrokeCap(Paint.Cap.ROUND);

            this.boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.boxPaint.setColor(Color.parseColor("#44FFFFFF"));
            this.boxPaint.setStyle(Paint.Style.STROKE);
            this.boxPaint.setStrokeWidth(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1.2f, context.getResources().getDisplayMetrics()));

            this.cornerLen = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 28.0f, context.getResources().getDisplayMetrics());
        }

        @Override
        public void onDraw(final Canvas canvas) {
            super.onDraw(canvas);
            // The window side is 62% of the shorter view side, clamped to 180..720 raw pixels. For
            // example, 1080 x 2340 gives 669.6 with left 205.2 and top 835.2, while 1600 x 2560
            // gives 992, which is clamped to 720.
            final float availableBox = Math.min(this.getWidth(), this.getHeight()) * 0.62f;
            final float boxSize = RangesKt.coerceIn(availableBox, 180.0f, 720.0f);
            final float left = (this.getWidth() - boxSize) / 2.0f;
            final float top = (this.getHeight() - boxSize) / 2.0f;
            final float right = left + boxSize;
            final float bottom = top + boxSize;
            final RectF rect = new RectF(left, top, right, bottom);

            // Darken everything outside the viewfinder window.
            canvas.drawRect(0.0f, 0.0f, this.getWidth(), top, this.scrimPaint);
            canvas.drawRect(0.0f, bottom, this.getWidth(), this.getHeight(), this.scrimPaint);
            // The side bands span only top to bottom, so they do not overlap the full-width top
            // and bottom bands and darken any area twice.
            canvas.drawRect(0.0f, top, left, bottom, this.scrimPaint);
            canvas.drawRect(right, top, this.getWidth(), bottom, this.scrimPaint);

            // Faint guide box
            final float radius = 24.0f;
            canvas.drawRoundRect(rect, radius, radius, this.boxPaint);

            // Accent corner brackets
            final float cl = this.cornerLen;
            // top-left
            canvas.drawLine(left, top + cl, left, top, this.cornerPaint);
            canvas.drawLine(left, top, left + cl, top, this.cornerPaint);
            // top-right
            canvas.drawLine(right - cl, top, right, top, this.cornerPaint);
            canvas.drawLine(right, top, right, top + cl, this.cornerPaint);
            // bottom-left
            canvas.drawLine(left, bottom - cl, left, bottom, this.cornerPaint);
            canvas.drawLine(left, bottom, left + cl, bottom, this.cornerPaint);
            // bottom-right
            canvas.drawLine(right - cl, bottom, right, bottom, this.cornerPaint);
            canvas.drawLine(right, bottom, right, bottom - cl, this.cornerPaint);
        }
    }

    /**
     * An empty holder whose only instance is the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
