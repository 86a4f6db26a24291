// Stand-in for the Kotlin runtime's equality helper (kotlin.jvm.internal.Intrinsics.areEqual),
// built into the app under this name; it hands on to the Kotlin standard library.
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public class EqualityHelperKt {
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
