/*
 * Watches scan results for a manufacturer-specific field with a fixed header and forwards ten of
 * its bytes to Flutter as a "bleBroad" message on the receive channel of BleBroadcaster.handler.
 * The message also carries the hex bytes, the sender's address and the signal strength. Only the
 * first match in a record is sent; results without one, batch results and scan failures produce
 * nothing.
 */
package app.bluetooth;

import io.flutter.plugin.common.BasicMessageChannel;

import broadcast.BleBroadcaster;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.HashMap;
import java.util.List;

public final class BroadcastScanCallback extends ScanCallback {

    @Override
    @SuppressLint("MissingPermission")
    public void onScanResult(int callbackType, ScanResult result) {
        // A result without a scan record has no header to report.
        if (result.getScanRecord() == null) {
            return;
        }
        var bytes = result.getScanRecord().getBytes();

        //筛选包头
        for (int i = 0; i <= bytes.length - 12; i++) {
            // A match needs length 11, type 0xFF, then the fixed pair 0xF0 0xFF; copying starts at
            // that pair, so bleHexString always begins "F0FF".
            if (bytes[i] == 0x0B && bytes[i + 1] == (byte) 0xFF && bytes[i + 2] == (byte) 0xF0 && bytes[i + 3] == (byte) 0xFF) {
                byte[] data_bytes = new byte[10];
                var currentIndex = i + 2;
                data_bytes[0] = bytes[currentIndex++];
                data_bytes[1] = bytes[currentIndex++];
                data_bytes[2] = bytes[currentIndex++];
                data_bytes[3] = bytes[currentIndex++];
                data_bytes[4] = bytes[currentIndex++];
                data_bytes[5] = bytes[currentIndex++];
                data_bytes[6] = bytes[currentIndex++];
                data_bytes[7] = bytes[currentIndex++];
                data_bytes[8] = bytes[currentIndex++];
                data_bytes[9] = bytes[currentIndex];

                char[] hexArray = "0123456789ABCDEF".toCharArray();
                char[] hexChars = new char[data_bytes.length * 2];
                for (int j = 0; j < data_bytes.length; j++) {
                    int v = data_bytes[j] & 0xFF;
                    hexChars[j * 2] = hexArray[v >>> 4];
                    hexChars[j * 2 + 1] = hexArray[v & 0x0F];
                }
                var bleHexString = new String(hexChars);
                var rssi = result.getRssi();
                var address = result.getDevice().getAddress();
                var map = new HashMap();
                map.put("type", "bleBroad");
                var data = new HashMap();
                // The device address travels under the key "uuid".
                data.put("uuid", address);
                data.put("advData", bleHexString);
                data.put("rssi", rssi);
                map.put("data", data);
                // This relies on the static handler set in HBlePlugin.onAttachedToEngine.
                var sender = (BasicMessageChannel) BleBroadcaster.handler.receiveChannel;
                // No reply callback is passed, so any answer from Flutter is ignored.
                sender.send(map, null);
                return;
            }
        }

    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {

    }

    @Override
    public void onScanFailed(int errorCode) {

    }
}
