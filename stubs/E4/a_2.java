// Stand-in for the Flutter embedding's plug-in binding, which the shrunk build merged with the
// plug-in's manager state (the engine is not served here).
package E4;

import app.bluetooth.BleDevice;

/**
 * As a binding: X is the context and Y the messenger. As the manager: Y is the BluetoothAdapter,
 * X the context, Z the ChannelHandler, b0 the device cache (address to BleDevice) and c0 the
 * ScanResultCallback.
 */
public final class a_2 {
    public Object X;
    public Object Y;
    public Object Z;
    public Object b0;
    public Object c0;

    /** Uppercase hex, two characters per byte. */
    public static String e(byte[] bytes) {
        return BleDevice.toHexString(bytes);
    }
}
