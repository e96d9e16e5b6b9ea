/*
 * Turns GATT events for one BleDevice into messages for Flutter. Connection changes update
 * device.gatt and report a state code through plugin.updateConnectionState. Discovered services
 * are cached in device.services, and each one is announced as a "sendServices" event.
 * Notifications and write results go out hex-encoded as "notification" and "writeResult" events.
 * Every handler reads device and either plugin or binding, so all three fields must be set before
 * the callback is used.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import channel.ChannelHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import util.StringUtil;

import java.util.HashMap;

public final class GattCallback extends BluetoothGattCallback {
    public FlutterPluginBinding binding;
    public ChannelHandler plugin;
    public BleDevice device;

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        var text = StringUtil.concat(newState, status, "连接状态回调 newState : ", "status");
        this.plugin.log(text);

        var me = this.device;
        var plugin = this.plugin;
        // Codes sent are 3 for connected, 2 for connecting, 1 for disconnected and 4 for
        // disconnecting; only the connected case also stores the gatt handle.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            me.gatt = gatt;
            plugin.updateConnectionState(3, me.device.getAddress());
        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
            plugin.updateConnectionState(2, me.device.getAddress());
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Close and report happen while gatt is still set, or when a failed attempt ends before
            // any connected state set it, so a repeated disconnect sends nothing; clearing gatt
            // also makes toMap report isConnect false.
            if (me.gatt != null || status != BluetoothGatt.GATT_SUCCESS) {
                gatt.close();
                me.gatt = null;
                plugin.updateConnectionState(1, me.device.getAddress());
            }
        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            plugin.updateConnectionState(4, me.device.getAddress());
        }
        plugin.log("status:" + status + "  newState:" + newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        // The MTU request of 512 is issued before the service list is read, and its outcome is not
        // waited for here.
        gatt.requestMtu(512);
        var services = gatt.getServices();
        for (var service : services) {
            var me = this.device;
            var identifier = me.device.getAddress();
            // Each service gets a fresh wrapper with an empty characteristics map, so a repeated
            // discovery replaces earlier wrappers and whatever they held.
            var wrapper = new GattService();
            wrapper.characteristics = new HashMap();
            wrapper.service = service;
            var uuid = service.getUuid().toString();
            // Services sharing a UUID keep only the last wrapper in the map, though an event is
            // still sent for each.
            me.services.put(uuid, wrapper);
            var map = new HashMap();
            map.put("type", "sendServices");
            var data = new HashMap();
            data.put("uuid", uuid);
            data.put("identifier", identifier);
            map.put("data", data);
            this.plugin.sendDeviceEvent(identifier, map);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic cr) {
        super.onCharacteristicChanged(gatt, cr);
        // This event goes out through the handler held in binding.handler, not through this.plugin.
        var address = this.device.device.getAddress();
        var serviceUuid = cr.getService().getUuid().toString();
        var characteristicUuid = cr.getUuid().toString();
        // The hex string reflects the characteristic's value at callback time; toHexString needs
        // it non-null.
        var bytes = cr.getValue();
        var me = this.binding;
        var hex = BleDevice.toHexString(bytes);
        var handler = (ChannelHandler) me.handler;
        var map = new HashMap();
        map.put("type", "notification");
        var data = new HashMap();
        data.put("serviceUuid", serviceUuid);
        data.put("characteristicsUuid", characteristicUuid);
        data.put("bytes", hex);
        map.put("data", data);
        handler.sendDeviceEvent(address, map);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic cr, int status) {
        super.onCharacteristicWrite(gatt, cr, status);
        var address = this.device.device.getAddress();
        var serviceUuid = cr.getService().getUuid().toString();
        var characteristicUuid = cr.getUuid().toString();
        var bytes = cr.getValue();
        // success is true only for GATT_SUCCESS; any other status is reported as false, with the
        // characteristic's current value alongside.
        var success = status == BluetoothGatt.GATT_SUCCESS;
        var me = this.binding;
        var hex = BleDevice.toHexString(bytes);
        // As with notifications, write results leave through the handler held in binding rather
        // than this.plugin.
        var handler = (ChannelHandler) me.handler;
        var map = new HashMap();
        map.put("type", "writeResult");
        var data = new HashMap();
        data.put("serviceUuid", serviceUuid);
        data.put("characteristicsUuid", characteristicUuid);
        data.put("bytes", hex);
        data.put("success", success);
        map.put("data", data);
        handler.sendDeviceEvent(address, map);
    }
}
