// Stand-in for CameraX's capture config, its options and the camera2 capture-request helpers' logger,
// built into the app under other names.
package unnamed

import android.hardware.camera2.CaptureResult
import android.util.Log
import android.util.Range
import java.util.TreeMap

// Options sort by id in the option maps.
class ConfigOption(val id: String, val token: Any? = null) : Comparable<ConfigOption> {
    override fun compareTo(other: ConfigOption): Int = id.compareTo(other.id)
}

class ConfigOptions(val optionMap: TreeMap<ConfigOption, Any?>) {
    fun listOptions(): Set<ConfigOption> = optionMap.keys

    fun retrieveOption(option: ConfigOption): Any? {
        if (!optionMap.containsKey(option)) throw IllegalArgumentException("Option does not exist: ${option.id}")
        return optionMap[option]
    }
}

class ImplConfigBuilder(private val options: TreeMap<ConfigOption, Any?>) {
    fun build(): ConfigOptions = ConfigOptions(TreeMap(options))

    companion object {
        fun from(config: ConfigOptions): ImplConfigBuilder = ImplConfigBuilder(config.optionMap)
    }
}

class DeferredSurface

class CaptureSettings(
    val surfaces: List<DeferredSurface>,
    val options: ConfigOptions,
    val templateType: Int,
    val captureResult: CapturedResult?,
    private val previewStabilization: Int,
    private val videoStabilization: Int,
    val tag: Any?,
) {
    fun getPreviewStabilization(): Int = previewStabilization

    fun getVideoStabilization(): Int = videoStabilization

    interface CapturedResult {
        fun getCaptureResult(): CaptureResult?
    }

    companion object {
        val OPTION_ROTATION = ConfigOption("captureConfig.rotation")
        val OPTION_JPEG_QUALITY = ConfigOption("captureConfig.jpegQuality")
        val OPTION_TARGET_FRAME_RATE = ConfigOption("captureConfig.targetFrameRate")
    }
}

class CaptureIntentOverrides(val overrideRecordIntent: Boolean, val overrideSnapshotIntent: Boolean)

object FrameRateDefaults {
    val UNSPECIFIED_RANGE = Range(0, 0)
}

object CameraLogger {
    /**
     * Each message is logged unconditionally, whereas CameraX's Logger first checks its minimum
     * log level or Log.isLoggable for the tag.
     */
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}
