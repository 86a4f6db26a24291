/*
 * Writes the text, wrapped in a Payload, to the data store for the owner's context.
 */
package unnamed

suspend fun writeText(text: String, owner: ContextHolder, flag: Boolean): Any? =
    DataStores.dataStore(owner.context).write(StoreWriter(Payload(text), flag, null))
