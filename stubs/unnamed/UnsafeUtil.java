// Stand-in for protobuf-lite's UnsafeUtil (object fields read and written by offset through
// sun.misc.Unsafe), built into the app under this name.
package unnamed;

import java.lang.reflect.Field;
import sun.misc.Unsafe;

public final class UnsafeUtil {
    public static final Memory memory = new Memory(loadUnsafe());

    public static void putObject(long offset, Object target, Object value) {
        memory.unsafe.putObject(target, offset, value);
    }

    private static Unsafe loadUnsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Memory {
        final Unsafe unsafe;

        Memory(Unsafe unsafe) {
            this.unsafe = unsafe;
        }

        public Object getObject(long offset, Object target) {
            return unsafe.getObject(target, offset);
        }
    }
}
