// Stand-in for CameraX's PreviewConfig, built into the app under another name.
package unnamed;

public final class PreviewConfig extends ConfigBundle {
    public PreviewConfig(ConfigBundle bundle) {
        super(bundle.options);
    }
}
