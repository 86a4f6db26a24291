// Stand-in for CameraX's runtime (CameraX) and its one camera device, built into the app under
// another name. With no sensor here, the camera reads its frames from an 8-bit greyscale image
// file (binary PGM, P5) named by the system property camera.frames.pgm; its flash unit is there
// when the device reports one.
package unnamed;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.RejectedExecutionException;

public final class CameraRuntime {
    public static final String FRAMES_PROPERTY = "camera.frames.pgm";

    /** What the bound camera offers; set on each bind. */
    public Info cameraInfo;
    private int session;

    public CameraRuntime(Context context) {
    }

    /**
     * Frames go to the analyzer on its executor, the next one after the last was closed, until
     * unbindAll, the owner's end, or the executor refuses work.
     */
    BoundCamera bind(final Activity owner, boolean hasFlash, final ImageAnalysis analysis) {
        final int current;
        synchronized (this) {
            current = ++this.session;
        }
        this.cameraInfo = new Info(new FlashUnit(hasFlash));
        final String path = System.getProperty(FRAMES_PROPERTY);
        if (path != null) {
            final Thread sensor = new Thread(() -> this.deliverFrames(current, new File(path), owner, analysis), "camera-frames");
            sensor.setDaemon(true);
            sensor.start();
        }
        return new BoundCamera(this);
    }

    public synchronized void unbindAll() {
        this.session++;
    }

    private synchronized boolean isBound(int session) {
        return this.session == session;
    }

    private void deliverFrames(int session, File file, Activity owner, ImageAnalysis analysis) {
        try {
            while (this.isBound(session) && !owner.isDestroyed() && file.isFile()) {
                final FrameProxy frame = readFrame(file);
                analysis.executor.execute(() -> analysis.analyzer.analyze(frame));
                frame.awaitClose();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException | RejectedExecutionException stopped) {
            // An unreadable file, an interrupt or a closed executor ends the stream.
        }
    }

    private static FrameProxy readFrame(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (!"P5".equals(token(in))) {
                throw new IOException("Not a binary PGM: " + file);
            }
            final int width = Integer.parseInt(token(in));
            final int height = Integer.parseInt(token(in));
            if (Integer.parseInt(token(in)) > 255) {
                throw new IOException("Not an 8-bit PGM: " + file);
            }
            final byte[] pixels = new byte[width * height];
            in.readFully(pixels);
            return new FrameProxy(width, height, pixels);
        } catch (NumberFormatException e) {
            throw new IOException("Bad PGM header: " + file, e);
        }
    }

    /** Reads one header field; the single blank after the last one is consumed with it. */
    private static String token(InputStream in) throws IOException {
        final StringBuilder token = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '#') {
                // A comment runs to the end of its line and counts as a blank.
                do {
                    c = in.read();
                } while (c != -1 && c != '\n');
                c = '\n';
            }
            if (!Character.isWhitespace(c)) {
                token.append((char) c);
            } else if (token.length() > 0) {
                break;
            }
        }
        return token.toString();
    }

    public static final class Info {
        public final FlashUnit flashUnit;

        Info(FlashUnit flashUnit) {
            this.flashUnit = flashUnit;
        }
    }

    public static final class FlashUnit {
        private final boolean available;
        private volatile boolean torchOn;

        FlashUnit(boolean available) {
            this.available = available;
        }

        public boolean isAvailable() {
            return this.available;
        }

        /** A camera without a flash leaves the torch off. */
        public void enableTorch(boolean on) {
            this.torchOn = on && this.available;
        }
    }
}
