/*
 * Returns a list field of a message, read by raw offset, that is guaranteed mutable. An immutable
 * list is replaced by a mutable copy, which is written back at the same offset.
 */
package unnamed;

public final class ListFieldHelper {
    public static ProtobufList mutableListAt(long offset, Object message) {
        ProtobufList list = (ProtobufList) UnsafeUtil.memory.getObject(offset, message);
        ProtobufArrayList arrayList = (ProtobufArrayList) list;
        if (!arrayList.mutable) {
            int size = arrayList.size;
            // The copy's capacity doubles the current size, or is 10 when the list is empty; e.g.
            // size 3 gives capacity 6.
            ProtobufList copy = arrayList.mutableCopyWithCapacity(size == 0 ? 10 : size * 2);
            // Writing the copy back means later calls find it mutable and return it directly
            // instead of copying again.
            UnsafeUtil.putObject(offset, message, copy);
            return copy;
        }
        return list;
    }
}
