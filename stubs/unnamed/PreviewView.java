// Stand-in for CameraX's PreviewView, built into the app under another name.
package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

public final class PreviewView extends FrameLayout {
    ImplementationMode implementationMode;

    public PreviewView(Context context) {
        super(context);
    }

    public void setImplementationMode(ImplementationMode implementationMode) {
        this.implementationMode = implementationMode;
    }

    /** The view itself takes the preview stream. */
    public PreviewView getSurfaceProvider() {
        return this;
    }
}
