// Stand-in for CameraX's ImageAnalysisConfig, built into the app under another name.
package unnamed;

public final class ImageAnalysisConfig extends ConfigBundle {
    /** The backpressure strategy option: 0 keeps only the latest frame, 1 blocks the producer. */
    public static final String OPTION_BACKPRESSURE_STRATEGY = "backpressureStrategy";

    public ImageAnalysisConfig(ConfigBundle bundle) {
        super(bundle.options);
    }
}
