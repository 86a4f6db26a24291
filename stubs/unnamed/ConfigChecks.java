// Stand-in for CameraX's use case config validation, built into the app under another name.
package unnamed;

public final class ConfigChecks {
    public static void validate(ConfigBundle config) {
        final Object strategy = config.options.get(ImageAnalysisConfig.OPTION_BACKPRESSURE_STRATEGY);
        if (strategy != null && !strategy.equals(0) && !strategy.equals(1)) {
            throw new IllegalArgumentException("Unknown backpressure strategy: " + strategy);
        }
    }
}
