/*
 * Collects static helpers that build camera2 capture requests, turn billing response data into
 * result and purchase objects, resume coroutine continuations under a thread context, and escape
 * or decode byte codewords, together with an abstract base whose subclasses supply client creation
 * and future-field accessors. For a capture request, createCaptureRequest resolves every deferred
 * surface through the configured map, picks a template, applies the capture-intent overrides, sets
 * frame rate, stabilization and JPEG keys, and applies the raw config options last through
 * applyParameters. The arity helpers form a chain: callWithContext calls checkFunctionArity, which
 * asks isFunctionOfArity and on a mismatch raises through throwClassCast. The companion's only
 * mutable shared field is cachedBillingState; every other companion field is a fixed value.
 */
package unnamed

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.Range
import android.view.Surface
import java.text.DecimalFormat
import java.util.Collections
import java.util.Objects
import java.util.TreeMap
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.DisposableHandle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Abstract base: subclasses must override buildClient, because the default createClient forwards
 * to it and the default buildClient throws; the remaining abstract members give access to an
 * AbstractFuture's fields.
 */
@Suppress("UNCHECKED_CAST")
abstract class CaptureUtil {

    /**
     * Casts both callbacks to CallbackBridge before delegating, so a callback that does not
     * implement CallbackBridge fails here with ClassCastException; null callbacks pass through as
     * null.
     */
    open fun createClient(
        context: Context?,
        looper: Looper?,
        settings: ClientConfig?,
        options: Any?,
        connectedCallback: ConnectedCallback?,
        failureCallback: FailureCallback?
    ): RemoteClient? {
        return buildClient(
            context,
            looper,
            settings,
            options,
            connectedCallback as CallbackBridge?,
            failureCallback as CallbackBridge?
        )
    }

    /**
     * Default body only throws UnsupportedOperationException, so a subclass that is reached
     * through createClient must replace it.
     */
    open fun buildClient(
        context: Context?,
        looper: Looper?,
        settings: ClientConfig?,
        options: Any?,
        connectedCallback: CallbackBridge?,
        failureCallback: CallbackBridge?
    ): RemoteClient? {
        throw UnsupportedOperationException("buildClient must be implemented")
    }

    /**
     * Default is a no-op; subclasses override it to react to the flag.
     */
    open fun onFlagChanged(flag: Boolean) {}

    /**
     * Accessors that subclasses supply for an AbstractFuture's listener stack, waiter stack and
     * value; no code in this class calls them, so their atomicity depends wholly on the subclass.
     */
    abstract fun getAndClearListeners(future: AbstractFuture?): Listener?

    abstract fun getAndClearWaiters(future: AbstractFuture?): Waiter?

    abstract fun putNext(waiter: Waiter?, next: Waiter?)

    abstract fun putThread(waiter: Waiter?, thread: Thread?)

    /**
     * The compareAndSet members return true only when the field held the expected value and now
     * holds the update.
     */
    abstract fun compareAndSetListeners(future: AbstractFuture?, expect: Listener?, update: Listener?): Boolean

    abstract fun compareAndSetValue(future: AbstractFuture?, expect: Any?, update: Any?): Boolean

    abstract fun compareAndSetWaiters(future: AbstractFuture?, expect: Waiter?, update: Waiter?): Boolean

    abstract fun setFlag(flag: Boolean)

    companion object {

        // Mutable and shared across all callers; null until some caller stores a holder, so
        // readers must handle null.
        @JvmField
        var cachedBillingState: StateHolder? = null

        // Shared zero-length array, so callers needing an empty result need not allocate.
        @JvmField
        val EMPTY_BYTES = ByteArray(0)

        @JvmField
        val CODE_TABLE_B = byteArrayOf(55, 56, 57, 58, 59, 60, 49, 50, 51, 52)

        @JvmField
        val CODE_TABLE_C = byteArrayOf(39, 40, 41, 42, 31, 32)

        @JvmField
        val CODE_TABLE_D = byteArrayOf(
            33, 34, 35, 36, 25, 26,
            27, 28, 29, 30, 19, 20,
            21, 22, 23, 24, 13, 14,
            15, 16, 17, 18, 7, 8,
            9, 10, 11, 12, 1, 2
        )

        @JvmField
        val CODE_TABLE_E = arrayOf(
            byteArrayOf(39, 40, 41, 42, 31, 32),
            byteArrayOf(33, 34, 35, 36, 25, 26),
            byteArrayOf(27, 28, 29, 30, 19, 20),
            byteArrayOf(21, 22, 23, 24, 13, 14),
            byteArrayOf(15, 16, 17, 18, 7, 8),
            byteArrayOf(9, 10, 11, 12, 1, 2)
        )

        @JvmField
        val DECODE_ALPHABETS = arrayOf(
            "",
            "",
            "",
            "",
            ""
        )

        // Holder with all three parts null, shared as the empty state.
        @JvmField
        val EMPTY_STATE = StateHolder(null, null, null)

        // Shared monitor object; code that synchronizes on it serialises against every other user
        // of the same lock.
        @JvmField
        val LOCK = Any()

        /**
         * Escapes the given bytes into a printable string, writing other bytes as octal escapes.
         */
        @JvmStatic
        fun escapeBytes(bytes: ByteArray): String {
            // Capacity starts at the input length; escapes make the output longer, so the builder
            // may grow.
            val builder = StringBuilder(bytes.size)
            for (i in bytes.indices) {
                val b = bytes[i]
                // Compares the signed byte value, so bytes 0x80 to 0xFF arrive as negative numbers
                // and reach the octal branch.
                when (b.toInt()) {
                    // Quote, apostrophe and backslash get a backslash prefix so the output can sit
                    // inside a quoted literal.
                    34 -> builder.append("\\\"")
                    39 -> builder.append("\\'")
                    92 -> builder.append("\\\\")
                    7 -> builder.append("")
                    8 -> builder.append("")
                    9 -> builder.append("")
                    10 -> builder.append("")
                    11 -> builder.append("")
                    12 -> builder.append("")
                    13 -> builder.append("")
                    else -> {
                        // Printable ASCII (space through tilde) is copied unchanged.
                        if (b >= 32 && b <= 126) {
                            builder.append(b.toInt().toChar())
                        } else {
                            // Other bytes become a backslash and three octal digits; e.g. byte -1
                            // gives toInt() -1, so (ushr 6 and 3) = 3, (ushr 3 and 7) = 7, (and 7)
                            // = 7, written as \377, and -128 gives \200.
                            builder.append('\\')
                            builder.append(((b.toInt() ushr 6 and 3) + 48).toChar())
                            builder.append(((b.toInt() ushr 3 and 7) + 48).toChar())
                            builder.append(((b.toInt() and 7) + 48).toChar())
                        }
                    }
                }
            }
            return builder.toString()
        }

        /**
         * Runs the action with the given cause, keeping the cause as suppressed on a new failure.
         */
        @JvmStatic
        suspend fun invokeSafely(collector: Collector, action: CompletionAction, cause: Throwable?) {
            // Any Throwable from the action propagates, so the caller still sees the failure.
            try {
                action.run(collector, cause)
            } catch (e: Throwable) {
                // The incoming cause is attached as suppressed so it is not lost, but never to
                // itself, since a Throwable cannot suppress itself.
                if (cause != null && cause !== e) {
                    e.addSuppressed(cause)
                }
                throw e
            }
        }

        @JvmStatic
        fun applyParameters(builder: CaptureRequest.Builder, config: ConfigOptions) {
            // Builds a fresh impl config from the options so every listed option can be read back
            // by its token.
            val implConfig = ImplConfigBuilder.from(config).build()
            for (option in implConfig.listOptions() as Set<ConfigOption>) {
                // Each option's token is used directly as the request key, so options in this
                // config are expected to carry CaptureRequest keys.
                val key = option.token as CaptureRequest.Key<Any?>
                try {
                    builder.set(key, implConfig.retrieveOption(option))
                } catch (e: IllegalArgumentException) {
                    CameraLogger.warn("Camera2CaptureRequestBuilder", "CaptureRequest.Key is not supported: $key")
                }
            }
        }

        @JvmStatic
        fun applyCaptureIntent(builder: CaptureRequest.Builder, templateType: Int, overrides: CaptureIntentOverrides) {
            val intents: Map<*, *>
            // A record template has its capture intent replaced with the preview intent only when
            // overrideRecordIntent is set.
            if (templateType == CameraDevice.TEMPLATE_RECORD && overrides.overrideRecordIntent) {
                val intentMap = HashMap<Any?, Any?>()
                intentMap[CaptureRequest.CONTROL_CAPTURE_INTENT] = CaptureRequest.CONTROL_CAPTURE_INTENT_PREVIEW
                intents = Collections.unmodifiableMap(intentMap)
            } else if (templateType == CameraDevice.TEMPLATE_VIDEO_SNAPSHOT) {
                if (overrides.overrideSnapshotIntent) {
                    val intentMap = HashMap<Any?, Any?>()
                    intentMap[CaptureRequest.CONTROL_CAPTURE_INTENT] = CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE
                    intents = Collections.unmodifiableMap(intentMap)
                } else {
                    intents = Collections.EMPTY_MAP
                }
            } else {
                intents = Collections.EMPTY_MAP
            }
            for (entry in intents.entries) {
                builder.set(entry.key as CaptureRequest.Key<Any?>, entry.value)
            }
        }

        @JvmStatic
        fun checkFunctionArity(arity: Int, obj: Any?) {
            // A null object passes; a non-null object must be a function of exactly this arity, or
            // throwClassCast raises a ClassCastException naming the expected FunctionN type.
            if (obj != null && !isFunctionOfArity(arity, obj)) {
                throwClassCast(obj, "kotlin.jvm.functions.Function$arity")
                throw NullPointerException()
            }
        }

        @JvmStatic
        @Throws(CameraAccessException::class)
        fun createCaptureRequest(
            config: CaptureSettings,
            device: CameraDevice?,
            configuredSurfaceMap: HashMap<*, *>,
            usePreviewTemplate: Boolean,
            overrides: CaptureIntentOverrides
        ): CaptureRequest? {
            // A null device yields null without touching the config.
            if (device != null) {
                val surfaces = config.surfaces
                val options = config.options
                val templateType = config.templateType
                val optionMap: TreeMap<*, *> = options.optionMap
                val deferredSurfaces = Collections.unmodifiableList(surfaces)
                val targets = ArrayList<Surface>()
                // Every deferred surface must resolve to a configured Surface; the first miss is
                // reported through Failures.fail and, if that returns, the whole request is
                // abandoned with null.
                for (deferredSurface in deferredSurfaces as List<DeferredSurface>) {
                    val surface = configuredSurfaceMap.get(deferredSurface) as Surface?
                    if (surface != null) {
                        targets.add(surface)
                        continue
                    }
                    Failures.fail("DeferrableSurface not in configuredSurfaceMap")
                    return null
                }
                // With no surfaces in the config the method returns null, because a request
                // without targets is not built.
                if (!targets.isEmpty()) {
                    val captureResult = config.captureResult
                    val builder: CaptureRequest.Builder
                    // Zero-shutter-lag with a TotalCaptureResult on hand becomes a reprocess
                    // request built from that result; a ZSL config without one falls back to a
                    // preview or still-capture template chosen by usePreviewTemplate.
                    if (templateType == CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG && captureResult != null
                        && captureResult.getCaptureResult() is TotalCaptureResult
                    ) {
                        CameraLogger.debug("Camera2CaptureRequestBuilder", "createReprocessCaptureRequest")
                        builder = device.createReprocessCaptureRequest(
                            captureResult.getCaptureResult() as TotalCaptureResult
                        )
                    } else {
                        CameraLogger.debug("Camera2CaptureRequestBuilder", "createCaptureRequest")
                        if (templateType == CameraDevice.TEMPLATE_ZERO_SHUTTER_LAG) {
                            builder = device.createCaptureRequest(
                                if (usePreviewTemplate) CameraDevice.TEMPLATE_PREVIEW else CameraDevice.TEMPLATE_STILL_CAPTURE
                            )
                        } else {
                            builder = device.createCaptureRequest(templateType)
                        }
                    }
                    // The capture-intent override is applied before the explicit keys below and
                    // before applyParameters, so any of those can still overwrite the intent.
                    applyCaptureIntent(builder, templateType, overrides)
                    val frameRateOption = CaptureSettings.OPTION_TARGET_FRAME_RATE
                    // Starts from the unspecified range; retrieveOption throws
                    // IllegalArgumentException when the option is absent, and the empty catch
                    // keeps the default.
                    var frameRate: Any? = FrameRateDefaults.UNSPECIFIED_RANGE
                    try {
                        frameRate = options.retrieveOption(frameRateOption)
                    } catch (e: IllegalArgumentException) {
                    }
                    val range = frameRate as Range<*>?
                    Objects.requireNonNull(range)
                    var targetFrameRate: Any? = FrameRateDefaults.UNSPECIFIED_RANGE
                    // AE target FPS is set only when the config named a range; an absent option
                    // leaves the default and the key untouched.
                    if (range != targetFrameRate) {
                        val key = CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE
                        val targetOption = CaptureSettings.OPTION_TARGET_FRAME_RATE
                        try {
                            // Reads the same option a second time; the default and empty catch
                            // mirror the read above.
                            targetFrameRate = options.retrieveOption(targetOption)
                        } catch (e: IllegalArgumentException) {
                        }
                        val targetRange = targetFrameRate as Range<Int>?
                        Objects.requireNonNull(targetRange)
                        builder.set(key, targetRange)
                    }
                    // If either stabilization setting is 1, stabilization is forced OFF; otherwise
                    // preview value 2 wins over video value 2, and when neither is 2 the key is
                    // left unset.
                    if (config.getPreviewStabilization() != 1 && config.getVideoStabilization() != 1) {
                        if (config.getPreviewStabilization() == 2) {
                            builder.set(
                                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                                CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION
                            )
                        } else if (config.getVideoStabilization() == 2) {
                            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
                        }
                    } else {
                        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF)
                    }
                    val rotationOption = CaptureSettings.OPTION_ROTATION
                    // Rotation and JPEG quality are written only when present in the option map,
                    // so retrieveOption is not called for missing keys here.
                    if (optionMap.containsKey(rotationOption)) {
                        builder.set(CaptureRequest.JPEG_ORIENTATION, options.retrieveOption(rotationOption) as Int?)
                    }
                    val qualityOption = CaptureSettings.OPTION_JPEG_QUALITY
                    if (optionMap.containsKey(qualityOption)) {
                        builder.set(
                            CaptureRequest.JPEG_QUALITY,
                            (options.retrieveOption(qualityOption) as Int).toByte()
                        )
                    }
                    // Raw options are applied after all explicit keys above, so a config option
                    // with the same key overrides them.
                    applyParameters(builder, options)
                    for (target in targets) {
                        builder.addTarget(target)
                    }
                    // The config tag is attached so callbacks for this request can be matched back
                    // to it.
                    builder.setTag(config.tag)
                    return builder.build()
                }
            }
            return null
        }

        @JvmStatic
        @Throws(CameraAccessException::class)
        fun createTemplateRequest(
            config: CaptureSettings,
            device: CameraDevice?,
            overrides: CaptureIntentOverrides
        ): CaptureRequest? {
            // Template-only request: no surfaces, frame rate, stabilization or JPEG keys are set,
            // only the intent override and the raw options.
            if (device == null) {
                return null
            }
            val templateType = config.templateType
            CameraLogger.debug("Camera2CaptureRequestBuilder", "template type = $templateType")
            val builder = device.createCaptureRequest(templateType)
            applyCaptureIntent(builder, templateType, overrides)
            applyParameters(builder, config.options)
            return builder.build()
        }

        @JvmStatic
        fun checkNotNull(value: Any?, errorMessage: String?) {
            // Non-null returns at once; null is reported through Failures.failNull with the given
            // message.
            if (value != null) {
                return
            }
            Failures.failNull(errorMessage)
        }

        @JvmStatic
        fun throwIfBillingError(context: CoroutineContext) {
            // Looks up the job element of the context; with no job nothing happens, and an
            // inactive job throws its cancellation exception.
            val job = context.get(ContextKeys.JOB) as CoroutineJob?
            if (job != null && !job.isActive()) {
                throw job.getCancellationException()
            }
        }

        @JvmStatic
        fun toBillingResult(result: BillingResultData): BillingOutcome {
            // Maps the numeric response code onto BillingStatus; debug message and sub-response
            // code are copied through unchanged.
            val responseCode = result.responseCode
            var status: BillingStatus
            // Code 12 maps to NETWORK_ERROR; any other code starts as ERROR and is replaced only
            // when it matches a branch below.
            if (responseCode != 12) {
                status = BillingStatus.ERROR
                when (responseCode) {
                    -2 -> status = BillingStatus.FEATURE_NOT_SUPPORTED
                    -1 -> status = BillingStatus.SERVICE_DISCONNECTED
                    0 -> status = BillingStatus.OK
                    1 -> status = BillingStatus.USER_CANCELED
                    2 -> status = BillingStatus.SERVICE_UNAVAILABLE
                    3 -> status = BillingStatus.BILLING_UNAVAILABLE
                    4 -> status = BillingStatus.ITEM_UNAVAILABLE
                    5 -> status = BillingStatus.DEVELOPER_ERROR
                    // Codes with no branch, such as 6 or 42, keep ERROR; e.g. 7 gives
                    // ITEM_ALREADY_OWNED.
                    7 -> status = BillingStatus.ITEM_ALREADY_OWNED
                    8 -> status = BillingStatus.ITEM_NOT_OWNED
                }
            } else {
                status = BillingStatus.NETWORK_ERROR
            }
            return BillingOutcome(status, result.debugMessage, result.subResponseCode)
        }

        @JvmStatic
        fun toPurchases(purchasesList: List<*>?): List<*> {
            // A null list gives the shared empty list instead of a new one.
            if (purchasesList != null) {
                // Pre-sizes the result from CollectionSizes.sizeOrDefault, one PurchaseInfo per
                // record.
                val purchases = ArrayList<PurchaseInfo>(CollectionSizes.sizeOrDefault(purchasesList))
                for (record in purchasesList as List<PurchaseRecord>) {
                    val json: JSONObject = record.json
                    val accountId = json.optString("obfuscatedAccountId")
                    val profileId = json.optString("obfuscatedProfileId")
                    // Both identifier strings are paired into an AccountIds value; a null pair
                    // leaves accountIds null.
                    val identifiersBuilder: PairBuilder?
                    if (accountId == null && profileId == null) {
                        identifiersBuilder = null
                    } else {
                        identifiersBuilder = PairBuilder()
                        identifiersBuilder.first = accountId
                        identifiersBuilder.second = profileId
                    }
                    val accountIds: AccountIds?
                    if (identifiersBuilder != null) {
                        accountIds = AccountIds(identifiersBuilder.first, identifiersBuilder.second)
                    } else {
                        accountIds = null
                    }
                    // The pending update object is optional; when absent, pendingUpdate stays
                    // null.
                    val pendingJson: JSONObject? = json.optJSONObject("pendingPurchaseUpdate")
                    val pendingHolder: TaggedValue?
                    if (pendingJson == null) {
                        pendingHolder = null
                    } else {
                        pendingHolder = TaggedValue(26, pendingJson)
                    }
                    val pendingUpdate: PendingPurchase?
                    if (pendingHolder != null) {
                        // Product ids of the pending update come from its productIds array; a
                        // missing or non-array field gives an empty list.
                        val updateJson = pendingHolder.value as JSONObject
                        val updateProductIds = ArrayList<String>()
                        if (updateJson.has("productIds")) {
                            val array: JSONArray? = updateJson.optJSONArray("productIds")
                            if (array != null) {
                                for (i in 0 until array.length()) {
                                    updateProductIds.add(array.optString(i))
                                }
                            }
                        }
                        val purchaseToken: String = updateJson.optString("purchaseToken")
                        pendingUpdate = PendingPurchase(updateProductIds, purchaseToken)
                    } else {
                        pendingUpdate = null
                    }
                    var orderId: String? = json.optString("orderId")
                    // An empty or missing orderId is stored as null rather than as an empty
                    // string.
                    if (TextUtils.isEmpty(orderId)) {
                        orderId = null
                    }
                    val packageName: String = json.optString("packageName")
                    val purchaseTime = json.optLong("purchaseTime")
                    // Prefers the token field and falls back to purchaseToken when token is
                    // missing.
                    val token: String = json.optString("token", json.optString("purchaseToken"))
                    val signature: String = record.signature
                    val productIds = ArrayList<String>()
                    // A productIds array takes precedence; otherwise a single productId becomes a
                    // one-item list; with neither, the list is empty.
                    if (json.has("productIds")) {
                        val array: JSONArray? = json.optJSONArray("productIds")
                        if (array != null) {
                            for (i in 0 until array.length()) {
                                productIds.add(array.optString(i))
                            }
                        }
                    } else if (json.has("productId")) {
                        productIds.add(json.optString("productId"))
                    }
                    val autoRenewing = json.optBoolean("autoRenewing")
                    val originalJson: String = record.originalJson
                    val developerPayload: String = json.optString("developerPayload")
                    // Missing acknowledged counts as true and missing quantity as 1.
                    val acknowledged = json.optBoolean("acknowledged", true)
                    val quantity = json.optInt("quantity", 1).toLong()
                    val stateCode: Int
                    // Only purchaseState 4 yields code 2 (PENDING); any other value, including a
                    // missing one defaulting to 1, yields code 1 (PURCHASED).
                    if (json.optInt("purchaseState", 1) != 4) {
                        stateCode = 1
                    } else {
                        stateCode = 2
                    }
                    val status = if (stateCode != 1) {
                        if (stateCode != 2) PurchaseStatus.UNSPECIFIED else PurchaseStatus.PENDING
                    } else {
                        PurchaseStatus.PURCHASED
                    }
                    purchases.add(
                        PurchaseInfo(
                            orderId, packageName, purchaseTime, token, signature, productIds, autoRenewing,
                            originalJson, developerPayload, acknowledged, quantity, status, accountIds, pendingUpdate
                        )
                    )
                }
                return purchases
            }
            return EmptyListHolder.INSTANCE
        }

        @JvmStatic
        fun getElementIfKeyMatches(
            element: CoroutineContext.Element,
            key: CoroutineContext.Key<*>
        ): CoroutineContext.Element? {
            // Keys are compared with ==, which calls equals; a match returns the element itself.
            if (element.key == key) {
                return element
            }
            return null
        }

        /**
         * Reads the bits at the given one-based positions (six bits per byte) as a big-endian number.
         */
        @JvmStatic
        fun readBits(bytes: ByteArray, bitPositions: ByteArray): Int {
            // Builds the value most significant bit first: bit i of the list lands at weight
            // 2^(size-1-i).
            var value = 0
            for (i in bitPositions.indices) {
                // Positions are one-based, so 1 is subtracted; each byte holds six bits, with
                // position 1 being bit 5 (value 32) of byte 0.
                val bit = bitPositions[i] - 1
                val b = bytes[bit / 6]
                // E.g. positions [1, 7] with bytes[0] = 32 and bytes[1] = 0: position 1 is set,
                // giving 1 shl 1 = 2; position 7 reads bit 5 of byte 1, which is clear; result 2.
                value += (if (((1 shl (5 - bit % 6)) and b.toInt()) == 0) 0 else 1) shl (bitPositions.size - i - 1)
            }
            return value
        }

        /**
         * Decodes codewords through the character sets, following shift and latch codes.
         */
        @JvmStatic
        fun decodeMessage(bytes: ByteArray, start: Int, length: Int): String {
            val builder = StringBuilder()
            var i = start
            // shiftCount counts the codewords a temporary shift lasts; -1 means no shift is
            // pending.
            var shiftCount = -1
            var set = 0
            var lastSet = 0
            while (i < start + length) {
                // Each codeword indexes the current character set; codes U+FFF0 through U+FFFB are
                // control codes rather than output.
                val c = DECODE_ALPHABETS[set][bytes[i].toInt()]
                when (c) {
                    '\ufff0', '\ufff1', '\ufff2', '\ufff3', '\ufff4' -> {
                        lastSet = set
                        set = c.code - 65520
                        shiftCount = 1
                    }
                    '\ufff5' -> {
                        // Shifts to set 0 for the next two codewords, then restores the previous
                        // set.
                        shiftCount = 2
                        lastSet = set
                        set = 0
                    }
                    '\ufff6' -> {
                        // Same shift to set 0 but lasting three codewords.
                        shiftCount = 3
                        lastSet = set
                        set = 0
                    }
                    '\ufff7' -> {
                        // Latches to set 0 permanently; clearing shiftCount stops any pending
                        // return to lastSet.
                        shiftCount = -1
                        set = 0
                    }
                    '\ufff8' -> {
                        // Latches to set 1 permanently.
                        shiftCount = -1
                        set = 1
                    }
                    '\ufff9' -> {
                        // Cancels any pending shift while keeping the current set.
                        shiftCount = -1
                    }
                    '\ufffb' -> {
                        // Consumes the next five codewords as six-bit groups forming one number,
                        // printed as nine zero-padded digits; e.g. groups 0,0,0,1,2 give 64 + 2 =
                        // 66, written 000000066.
                        val partial = (bytes[i + 1].toInt() shl 24) + (bytes[i + 2].toInt() shl 18) +
                            (bytes[i + 3].toInt() shl 12) + (bytes[i + 4].toInt() shl 6)
                        i += 5
                        val number = partial + bytes[i]
                        builder.append(DecimalFormat("000000000").format(number.toLong()))
                    }
                    else -> {
                        builder.append(c)
                    }
                }
                // Counts down after each codeword; when the count reaches 0 the set reverts, so a
                // count of 1 covers exactly the following codeword.
                val next = shiftCount - 1
                if (shiftCount == 0) {
                    set = lastSet
                }
                i++
                shiftCount = next
            }
            // Trailing U+FFFC padding characters are stripped; ones in the middle are kept.
            while (builder.length > 0 && builder[builder.length - 1] == '\ufffc') {
                builder.setLength(builder.length - 1)
            }
            return builder.toString()
        }

        @JvmStatic
        fun invokeOnCompletion(job: CoroutineJob, invokeImmediately: Boolean, node: CompletionNode): DisposableHandle {
            // The concrete job type gets its internal fast path; any other job receives the node's
            // cancelling flag and its invoke function as the handler.
            if (job is CoroutineJobImpl) {
                return job.invokeOnCompletionInternal(invokeImmediately, node)
            }
            return job.invokeOnCompletion(node.getOnCancelling(), invokeImmediately, node::invoke)
        }

        @JvmStatic
        fun isFunctionOfArity(arity: Int, obj: Any?): Boolean {
            // Arity comes from the function's interface: ArityFunction reports its own, the
            // fixed-arity types give 0 to 3, and anything else gives -1, which never matches a
            // valid arity; objects that are not a FunctionMarker are always false.
            return obj is FunctionMarker && (when (obj) {
                is ArityFunction -> obj.getArity()
                is NoArgFunction -> 0
                is OneArgFunction -> 1
                is TwoArgFunction -> 2
                is ThreeArgFunction -> 3
                else -> -1
            }) == arity
        }

        /**
         * Interleaves the characters of both strings; the first may be at most one character longer.
         */
        @JvmStatic
        fun interleave(first: String, second: String): String? {
            // The first string must be equal in length or exactly one longer; e.g. "abc" and "de"
            // give "adbec".
            val difference = first.length - second.length
            if (difference >= 0 && difference <= 1) {
                val builder = StringBuilder(first.length + second.length)
                for (i in 0 until first.length) {
                    builder.append(first[i])
                    // When the first is one longer, its last character has no partner and is
                    // appended alone.
                    if (second.length > i) {
                        builder.append(second[i])
                    }
                }
                return builder.toString()
            }
            // Any other length difference is reported through Failures.fail, and null is returned
            // if that call returns.
            Failures.fail("Invalid input received")
            return null
        }

        @JvmStatic
        fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext {
            // Removes the element only when it carries the given key; otherwise the element itself
            // is the remaining context.
            return if (element.key == key) EmptyCoroutineContext else element
        }

        @JvmStatic
        fun resumeWithResult(task: ResumableTask, continuation: Continuation<Any?>, undispatched: Boolean) {
            // Reads the task state once so the exception and success value come from the same
            // snapshot.
            val state = ResumableTask.STATE_UPDATER.get(task)
            val exception = task.getExceptionalResult(state)
            val result: Result<Any?> =
                if (exception != null) Result.failure(exception) else Result.success(task.getSuccessfulResult(state))
            // Undispatched resume runs the inner continuation directly on this thread, so its
            // thread-context elements must be installed first.
            if (undispatched) {
                val dispatched = continuation as DispatchedCall
                val inner: Continuation<Any?> = dispatched.continuation
                val countOrElement = dispatched.countOrElement
                val context = inner.context
                val oldValue = ThreadContexts.updateThreadContext(context, countOrElement)
                val undispatchedCompletion: UndispatchedCompletion?
                if (oldValue !== ThreadContexts.NO_THREAD_ELEMENTS) {
                    undispatchedCompletion = UndispatchedSupport.updateUndispatchedCompletion(inner, context, oldValue)
                } else {
                    undispatchedCompletion = null
                }
                try {
                    inner.resumeWith(result)
                } finally {
                    // Restores the old thread context in finally, even if resumeWith throws,
                    // unless the completion record says the context must not be cleared yet.
                    if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                        ThreadContexts.restoreThreadContext(context, oldValue)
                    }
                }
                return
            }
            // Dispatched case: the continuation itself handles dispatch and context.
            continuation.resumeWith(result)
        }

        @JvmStatic
        fun throwClassCast(obj: Any?, className: String?) {
            // Message names the runtime class or "null", e.g. "java.lang.String cannot be cast to
            // kotlin.jvm.functions.Function2".
            val message = (if (obj == null) "null" else obj.javaClass.name) + " cannot be cast to " + className
            val exception = ClassCastException(message)
            // The stack trace is trimmed with this class's name as the marker before throwing.
            StackTraces.sanitizeStackTrace(exception, CaptureUtil::class.java.name)
            throw exception
        }

        @JvmStatic
        fun toProducts(products: List<*>): ArrayList<*>? {
            val result = ArrayList<ProductParams>(CollectionSizes.sizeOrDefault(products))
            for (product in products as List<ProductRequest>) {
                val builder = PairBuilder()
                builder.first = product.productId
                // Product type ordinal 0 maps to "inapp" and 1 to "subs"; any other ordinal throws
                // NoWhenBranchMatchedException.
                val ordinal = product.productType.ordinal
                val type: String
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        throw NoWhenBranchMatchedException()
                    }
                    type = "subs"
                } else {
                    type = "inapp"
                }
                builder.second = type
                if ("first_party" != type) {
                    // A null product id is reported through Failures.fail and the whole conversion
                    // returns null instead of a partial list.
                    if (builder.first != null) {
                        result.add(ProductParams(builder))
                        continue
                    }
                    Failures.fail("Product id must be provided.")
                    return null
                }
                Failures.fail("Serialized doc id must be provided for first party products.")
                return null
            }
            return result
        }

        /**
         * Runs the given reflection check and logs a failure under the given message.
         */
        @JvmStatic
        fun guardReflection(methodName: String, callback: NoArgFunction): Boolean {
            try {
                // Result of the callback is cast to Boolean; a false result is logged with the
                // method name and returned.
                val valid = callback.invoke() as Boolean
                if (!valid) {
                    Log.e("ReflectionGuard", methodName)
                }
                return valid
            } catch (e: ClassNotFoundException) {
                Log.e("ReflectionGuard", "ClassNotFound: $methodName")
            } catch (e: NoSuchMethodException) {
                Log.e("ReflectionGuard", "NoSuchMethod: $methodName")
            }
            return false
        }

        @JvmStatic
        fun callWithContext(
            context: CoroutineContext,
            value: Any?,
            countOrElement: Any?,
            block: TwoArgFunction?,
            continuation: Continuation<Any?>
        ): Any? {
            // The thread context is installed before the block runs and restored in finally, so it
            // never outlives this call even on failure.
            val oldValue = ThreadContexts.updateThreadContext(context, countOrElement)
            return try {
                // The block receives a continuation wrapped with the given context rather than the
                // caller's continuation.
                val frame = ContextContinuation(context, continuation)
                if (block == null) {
                    ContinuationWrappers.wrapWithContinuationImpl(block, value, frame)
                } else {
                    // Verifies the block takes two arguments before invoking it with the value and
                    // the wrapped continuation; a mismatch throws ClassCastException through
                    // throwClassCast.
                    checkFunctionArity(2, block)
                    block.invoke(value, frame)
                }
            } finally {
                ThreadContexts.restoreThreadContext(context, oldValue)
            }
        }
    }
}
