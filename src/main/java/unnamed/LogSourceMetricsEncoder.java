/*
 * Encodes a LogSourceMetrics object as two fields through an ObjectEncoderContext: logSource under
 * protobuf tag 1 and logEventDropped under tag 2. The descriptors are built once in the static
 * block and shared through the singleton INSTANCE.
 */
package unnamed;

import java.io.IOException;

public final class LogSourceMetricsEncoder implements ObjectEncoder {
    public static final LogSourceMetricsEncoder INSTANCE = new LogSourceMetricsEncoder();
    public static final FieldDescriptor LOG_SOURCE;
    public static final FieldDescriptor LOG_EVENT_DROPPED;

    static {
        // Each descriptor maps the Protobuf annotation type to a tag number; already-encoded data
        // is read by these tags, so they must stay fixed.
        LOG_SOURCE = new FieldDescriptor("logSource",
                MessageFormatKt.toUnmodifiable(MessageFormatKt.mapOf(Protobuf.class, new ProtobufTag(1))));
        LOG_EVENT_DROPPED = new FieldDescriptor("logEventDropped",
                MessageFormatKt.toUnmodifiable(MessageFormatKt.mapOf(Protobuf.class, new ProtobufTag(2))));
    }

    @Override // unnamed.ObjectEncoder
    public final void encode(Object value, Object encoderContext) throws IOException {
        LogSourceMetrics metrics = (LogSourceMetrics) value;
        ObjectEncoderContext context = (ObjectEncoderContext) encoderContext;
        // Fields are added in tag order, logSource then logEventDropped.
        context.add(LOG_SOURCE, metrics.logSource);
        context.add(LOG_EVENT_DROPPED, metrics.logEventDropped);
    }
}
