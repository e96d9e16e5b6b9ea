package app.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import channel.ChannelHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import java.util.HashMap;
import java.util.List;

/**
 * Caches scanned devices by address in binding.devices and emits an "HBleDevice" event for every
 * result.
 */
public final class ScanResultCallback extends ScanCallback {
    public FlutterPluginBinding binding;

    @SuppressLint("MissingPermission")
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        var bleDevice = result.getDevice();
        var rssi = result.getRssi();
        // A result may come without a scan record; the device then has none.
        var record = result.getScanRecord();
        var bytes = record != null ? record.getBytes() : null;
        var me = this.binding;
        if (((HashMap) me.devices).containsKey(bleDevice.getAddress())) {
            // For a known device, the new device, rssi, record and time are saved before the event
            // is built from them.
            var device = (BleDevice) ((HashMap) me.devices).get(bleDevice.getAddress());
            device.device = bleDevice;
            device.rssi = rssi;
            device.scanRecord = bytes;
            // Seconds since the epoch, truncated to int.
            device.createTime = (int) (System.currentTimeMillis() / 1000L);
            var handler = (ChannelHandler) me.handler;
            var map = new HashMap();
            map.put("type", "HBleDevice");
            map.put("data", device.toMap());
            handler.sendEvent(map);
        } else {
            var device = new BleDevice();
            device.services = new HashMap();
            device.device = bleDevice;
            device.rssi = rssi;
            device.scanRecord = bytes;
            device.createTime = (int) (System.currentTimeMillis() / 1000L);
            var handler = (ChannelHandler) me.handler;
            var map = new HashMap();
            map.put("type", "HBleDevice");
            // For a new device, the event goes out before the device is added to the cache.
            map.put("data", device.toMap());
            handler.sendEvent(map);
            ((HashMap) me.devices).put(bleDevice.getAddress(), device);
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        System.out.printf("onBatchScanResults");

    }

    public void onScanFailed(int errorCode) {
        System.out.printf("onScanFailed");
    }


}
