// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host program no registry here
// serves). Whatever plays the engine keeps the handlers by channel name and delivers calls to them.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
