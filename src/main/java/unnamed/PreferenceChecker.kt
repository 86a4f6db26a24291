/*
 * Decides whether a named preferences file holds stored data, but only after a guard predicate
 * accepts the given value.
 */
package unnamed

import android.content.Context
import java.util.LinkedHashSet

class PreferenceChecker(val context: Context, val prefsName: String, keys: Set<String>, val guard: Predicate, val callback: Listener) {
    val prefsProvider = PrefsProvider(PrefsFactory(context, prefsName, 1))
    // A null key set means any stored preference counts.
    val keys: Set<String>? = if (keys === Sets.EMPTY) null else LinkedHashSet(keys)

    suspend fun hasStoredKeys(value: Any?): Boolean {
        // A rejected value returns false without reading the preferences.
        if (!guard.test(value)) return false
        // If keys {a, b} are listed and only b is stored, the result is true.
        return if (keys == null) prefsProvider.preferences().all.isNotEmpty()
               else { val preferences = prefsProvider.preferences(); keys.any { preferences.contains(it) } }
    }
}
