// Stand-in for Flutter's StandardMethodCodec: with no Dart side, values pass as Java objects, so
// the codec is only the token the channels are built with.
package io.flutter.plugin.common;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }
}
