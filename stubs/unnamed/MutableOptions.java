// Stand-in for CameraX's MutableOptionsBundle, built into the app under another name.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class MutableOptions {
    final Map<Object, Object> options = new HashMap<>();

    public void set(Object option, Object value) {
        this.options.put(option, value);
    }
}
