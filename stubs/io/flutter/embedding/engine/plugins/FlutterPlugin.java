// Stand-in for the Flutter embedding's plug-in interface and its binding (the engine is not served
// here). The shrunk build merged the binding with the plug-in's manager state.
package io.flutter.embedding.engine.plugins;

/** A plug-in: onAttachedToEngine is called when the host attaches it, onDetachedFromEngine when it detaches it. */
public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /**
     * As a binding: the context and, in messengerOrAdapter, the messenger. As the manager: the
     * context, the BluetoothAdapter in messengerOrAdapter, the ChannelHandler, the device cache
     * (address to BleDevice) and the ScanResultCallback.
     */
    final class FlutterPluginBinding {
        /**
         * Public fields here, where Flutter's binding offers getters such as getApplicationContext
         * and getBinaryMessenger.
         */
        public Object context;
        public Object messengerOrAdapter;
        public Object handler;
        public Object devices;
        public Object scanCallback;
    }
}
