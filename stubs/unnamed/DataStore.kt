// Stand-in for Jetpack DataStore's preferences pieces (shared-preferences migration check, the
// preferences store and its edit call, the file read), built into the app under other names.
package unnamed

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.InputStream

fun interface Predicate {
    fun test(value: Any?): Boolean
}

class PrefsFactory(val context: Context, val name: String, val kind: Int)

class PrefsProvider(private val factory: PrefsFactory) {
    fun preferences(): SharedPreferences =
        factory.context.getSharedPreferences(factory.name, Context.MODE_PRIVATE)
}

object Sets {
    // Compared by identity: this instance means every key.
    val EMPTY: Set<String> = LinkedHashSet()
}

class ContextHolder(val context: Context)

class Payload(val name: String)

class StoreWriter(val key: Payload, val value: Boolean, val completion: Any?)

// The store keeps its values in the context's shared preferences under the given name.
class DataStores(private val preferences: SharedPreferences) {
    suspend fun write(writer: StoreWriter): Any? {
        preferences.edit().putBoolean(writer.key.name, writer.value).commit()
        return preferences.all
    }

    companion object {
        fun dataStore(context: Context): DataStores =
            DataStores(context.getSharedPreferences("datastore", Context.MODE_PRIVATE))
    }
}

class FileSource(val file: File)

class FileCheckResult(val missing: Boolean, val data: ByteArray = ByteArray(0))

object StreamReader {
    fun readAll(input: InputStream): FileCheckResult = FileCheckResult(false, input.readBytes())
}
