// Stand-in for the Flutter embedding's BinaryMessenger (the host that loads the plug-in); see README.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    default void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {}
    default void setStreamHandler(String channel, EventChannel.StreamHandler handler) {}
}
