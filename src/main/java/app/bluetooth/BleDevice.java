/*
 * Holds the latest scan data for one peripheral and turns it into the map sent to Flutter with
 * each scan event. toMap reads the advertising record as a run of fields, each a length byte
 * followed by that many bytes starting with a type byte.
 */
package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * One scanned peripheral: its latest device handle, signal strength, scan record, discovered
 * services and, while connected, its GATT handle.
 */
public final class BleDevice {
    public BluetoothGatt gatt;
    /**
     * Seconds since the epoch, as ScanResultCallback stores it on each scan result.
     */
    public int createTime;
    public BluetoothDevice device;
    /**
     * Service UUID strings mapped to GattService wrappers; GattCallback writes here, so it must be
     * non-null first.
     */
    public HashMap services;
    public int rssi;
    public byte[] scanRecord;

    /**
     * Two uppercase hex digits per byte, high nibble first; for example {0x0A, 0xFF} gives "0AFF",
     * and an empty array gives "".
     */
    public static String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public final HashMap toMap() {
        var args = new HashMap();
        args.put("rssi", this.rssi);
        args.put("identifier", this.device.getAddress());

        args.put("createTime", this.createTime);
        var isConnect = this.gatt != null;
        args.put("isConnect", isConnect);

        @SuppressLint("MissingPermission") var systemName = this.device.getName();
        // The record is parsed only when the system gives no name; with no record either, the map
        // gets no "name" key at all.
        if (systemName == null || systemName.length() == 0) {
            var bytes = this.scanRecord;
            if (bytes != null) {
                var localName = "";
                // Setting i to next - 1 lets the loop's i++ land on the next length byte; a zero
                // length moves on one byte, a field running past the end stops the loop, and later
                // 0x09 fields overwrite localName.
                for (int i = 0; i < bytes.length; i++) {
                    var length = bytes[i] & 0xFF;
                    var next = i + length + 1;
                    if (next <= bytes.length && length >= 2) {
                        var type = bytes[i + 1];
                        // 完整名称
                        if (type == 0x09) {
                            // For {0x02, 0x01, 0x06, 0x05, 0x09, 'A', 'B', 'C', 'D'}, the type
                            // 0x01 field is skipped and the length-5 field gives "ABCD".
                            byte[] newBytes = new byte[length - 1];
                            for (int j = 0; j < newBytes.length; j++) {
                                newBytes[j] = bytes[i + 2 + j];
                            }
                            localName = new String(newBytes, StandardCharsets.US_ASCII);
                        }
                    }
                    i = next - 1;
                }
                args.put("name", localName);
            }
        } else {
            args.put("name", systemName);
        }

        // Only the last manufacturer-specific (0xFF) field is kept, hex-encoded; "" when none is
        // present.
        // A device with no scan record gives "" here and for "bytes".
        var advData = "";
        var bytes = this.scanRecord != null ? this.scanRecord : new byte[0];
        for (int i = 0; i < bytes.length; i++) {
            var length = bytes[i] & 0xFF;
            var next = i + length + 1;
            if (next <= bytes.length && length >= 2) {
                var type = bytes[i + 1];
                // 自定义域
                if (type == (byte) 0xFF) {
                    byte[] newBytes = new byte[length - 1];
                    for (int j = 0; j < newBytes.length; j++) {
                        newBytes[j] = bytes[i + 2 + j];
                    }
                    advData = toHexString(newBytes);
                }
            }
            i = next - 1;
        }
        args.put("advertisementData", advData);
        args.put("bytes", toHexString(bytes));


        return args;
    }
}
