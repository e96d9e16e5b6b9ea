// Stand-in for the Flutter embedding's method channel, its method-call handler and the result,
// which the host implements.
package io.flutter.plugin.common;

/** A named channel on which Dart calls methods. */
public final class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Registers the handler under the channel's name; null unregisters it. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Answers one method call from Dart through result. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to one method call. */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
