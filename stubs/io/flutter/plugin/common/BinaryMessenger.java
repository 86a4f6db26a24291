// Stand-in for Flutter's BinaryMessenger. With no Dart side here, it keeps per channel name the
// method handler and stream handler the app sets, and every call the app makes to Dart, so that
// the start example and the tests can play Dart.
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
    public final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    public final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    public final List<MethodCall> callsToDart = new CopyOnWriteArrayList<>();
}
