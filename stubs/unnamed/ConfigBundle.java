// Stand-in for CameraX's OptionsBundle, built into the app under another name.
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ConfigBundle {
    final Map<Object, Object> options;

    ConfigBundle(Map<Object, Object> options) {
        this.options = options;
    }

    public static ConfigBundle from(MutableOptions options) {
        return new ConfigBundle(Collections.unmodifiableMap(new HashMap<>(options.options)));
    }
}
