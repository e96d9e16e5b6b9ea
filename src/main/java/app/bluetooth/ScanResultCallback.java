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
            var pe = (BleDevice) ((HashMap) me.devices).get(bleDevice.getAddress());
            pe.device = bleDevice;
            pe.rssi = rssi;
            pe.scanRecord = bytes;
            // Seconds since the epoch, truncated to int.
            pe.createTime = (int) (System.currentTimeMillis() / 1000L);
            var plu = (ChannelHandler) me.handler;
            var map = new HashMap();
            map.put("type", "HBleDevice");
            map.put("data", pe.toMap());
            plu.sendEvent(map);
        } else {
            var pa = new BleDevice();
            pa.createTime = 0;
            pa.services = new HashMap();
            pa.device = bleDevice;
            pa.rssi = rssi;
            pa.scanRecord = bytes;
            pa.createTime = (int) (System.currentTimeMillis() / 1000L);
            var plu = (ChannelHandler) me.handler;
            var map = new HashMap();
            map.put("type", "HBleDevice");
            // For a new device, the event goes out before the device is added to the cache.
            map.put("data", pa.toMap());
            plu.sendEvent(map);
            ((HashMap) me.devices).put(bleDevice.getAddress(), pa);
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
