package unnamed;

import java.io.IOException;
import java.util.HashMap;

public final class LogSourceMetricsEncoder implements ObjectEncoder {
    public static final LogSourceMetricsEncoder INSTANCE = new LogSourceMetricsEncoder();
    public static final FieldDescriptor LOG_SOURCE;
    public static final FieldDescriptor LOG_EVENT_DROPPED;

    static {
        // Protobuf field numbers 1 and 2 are part of the wire format. Changing them breaks readers
        // of already-encoded data.
        HashMap hashMap = MessageFormatKt.mapOf(Protobuf.class, new ProtobufTag(1));
        LOG_SOURCE = new FieldDescriptor("logSource", MessageFormatKt.toUnmodifiable(hashMap));
        HashMap hashMap2 = MessageFormatKt.mapOf(Protobuf.class, new ProtobufTag(2));
        LOG_EVENT_DROPPED = new FieldDescriptor("logEventDropped", MessageFormatKt.toUnmodifiable(hashMap2));
    }

    @Override // unnamed.ObjectEncoder
    public final void encode(Object obj, Object obj2) throws IOException {
        LogSourceMetrics metrics = (LogSourceMetrics) obj;
        ObjectEncoderContext context = (ObjectEncoderContext) obj2;
        context.add(LOG_SOURCE, metrics.logSource);
        context.add(LOG_EVENT_DROPPED, metrics.logEventDropped);
    }
}
