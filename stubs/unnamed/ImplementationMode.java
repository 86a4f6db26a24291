// Stand-in for CameraX's PreviewView.ImplementationMode, built into the app under another name.
package unnamed;

public enum ImplementationMode {
    COMPATIBLE
}
