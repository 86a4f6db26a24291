// Stand-in for the Kotlin standard library's string helpers (kotlin.text.StringsKt), built into
// the app under this name; it hands on to the Kotlin standard library.
package unnamed;

import kotlin.text.StringsKt;

public final class StringUtilsKt {
    public static CharSequence trim(CharSequence value) {
        return StringsKt.trim(value);
    }

    public static boolean isBlank(CharSequence value) {
        return StringsKt.isBlank(value);
    }
}
