package channel;

import app.bluetooth.BleDevice;
import app.bluetooth.GattCallback;
import app.bluetooth.GattService;
import app.capture.CaptureSession;
import app.channel.MessageHandler;
import app.dispatch.RequestHandler;

import broadcast.BleBroadcaster;

import status.EventLog;

import H4.k_2;

import I4.n_2;
import I4.p_2;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers the method calls on the send channel and sends events, each a map of "type" and
 * "data", on the receive channel.
 */
public final class ChannelHandler implements p_2, MessageHandler, EventLog {
    public static Object SHARED;
    public final int mode;
    public final boolean flag;
    public Object sendChannel;
    public Object receiveChannel;
    public Object manager;
    // Method names not handled here are handed on to it.
    public p_2 fallback;

    public ChannelHandler(int mode, boolean flag) {
        this.mode = mode;
        this.flag = flag;
    }

    public void sendEvent(Map map) {
        ((B0.n_2) this.receiveChannel).V(map, null);
    }

    public void sendDeviceEvent(String identifier, Map map) {
        map.put("identifier", identifier);
        sendEvent(map);
    }

    public void updateConnectionState(int state, String identifier) {
        var data = new HashMap();
        data.put("identifier", identifier);
        data.put("state", state);
        var map = new HashMap();
        map.put("type", "connectionState");
        map.put("data", data);
        sendEvent(map);
    }

    public void log(String text) {
        Log.d("HBlePlugin", text);
    }

    @Override
    public void record(String text) {
        log(text);
    }

    /** Dart sends nothing on the receive channel that needs an answer. */
    @Override
    public void onMessage(Object message, RequestHandler handler) {
        handler.reply(null);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void j(k_2 result, n_2 call) {
        var manager = (E4.a_2) this.manager;
        var args = (Map) call.b;
        switch (call.a) {
            case "startScan":
            case "stopScan":
                var session = new CaptureSession();
                session.frameIndex = this;
                session.bitmapById = manager.c0;
                session.timestamps = manager.Y;
                session.setScanEnabled(call.a.equals("startScan"));
                result.d(null);
                return;
            case "startBroadcast":
                BleBroadcaster.instance.start((byte[]) args.get("data"));
                result.d(null);
                return;
            case "stopBroadcast":
                BleBroadcaster.instance.stop();
                result.d(null);
                return;
            case "connect":
            case "disconnect":
            case "discoverServices":
            case "write":
            case "notify":
                break;
            default:
                this.fallback.j(result, call);
                return;
        }
        var device = (BleDevice) ((HashMap) manager.b0).get(args.get("identifier"));
        if (device == null) {
            result.d(false);
        } else if (call.a.equals("connect")) {
            var callback = new GattCallback();
            callback.binding = manager;
            callback.plugin = this;
            callback.device = device;
            device.device.connectGatt((Context) manager.X, false, callback);
            result.d(true);
        } else if (device.gatt == null) {
            result.d(false);
        } else if (call.a.equals("disconnect")) {
            device.gatt.disconnect();
            result.d(true);
        } else if (call.a.equals("discoverServices")) {
            device.gatt.discoverServices();
            result.d(true);
        } else {
            var characteristic = findCharacteristic(device, args);
            if (characteristic == null) {
                result.d(false);
            } else if (call.a.equals("write")) {
                characteristic.setValue((byte[]) args.get("bytes"));
                result.d(device.gatt.writeCharacteristic(characteristic));
            } else {
                result.d(device.gatt.setCharacteristicNotification(characteristic, (Boolean) args.get("enable")));
            }
        }
    }

    private static BluetoothGattCharacteristic findCharacteristic(BleDevice device, Map args) {
        var service = (GattService) device.services.get(args.get("serviceUuid"));
        if (service == null) {
            return null;
        }
        return service.service.getCharacteristic(UUID.fromString((String) args.get("characteristicsUuid")));
    }
}
