/*
 * Bridges Dart and Bluetooth LE. onMethodCall sends scan start and stop through a new
 * CaptureSession, broadcasts through the static BleBroadcaster.instance, and device calls through
 * the BleDevice found by identifier in the binding's devices map. Any other method name goes to
 * fallback. Events leave through sendEvent on the receive channel.
 */
package channel;

import app.bluetooth.BleDevice;
import app.bluetooth.GattCallback;
import app.bluetooth.GattService;
import app.capture.CaptureSession;
import app.channel.MessageHandler;
import app.dispatch.RequestHandler;

import broadcast.BleBroadcaster;

import status.EventLog;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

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
public final class ChannelHandler implements MethodChannel.MethodCallHandler, MessageHandler, EventLog {
    public final int mode;
    public final boolean flag;
    public Object sendChannel;
    /**
     * Must hold a BasicMessageChannel before any event is sent, since sendEvent casts it.
     */
    public Object receiveChannel;
    /**
     * Must hold a FlutterPluginBinding, whose devices, context, scanCallback and
     * messengerOrAdapter fields onMethodCall reads.
     */
    public Object manager;
    // Method names not handled here are handed on to it.
    public MethodChannel.MethodCallHandler fallback;

    public ChannelHandler(int mode, boolean flag) {
        this.mode = mode;
        this.flag = flag;
    }

    /**
     * The reply callback is null, so nothing waits for or reads an answer from Dart.
     */
    public void sendEvent(Map map) {
        ((BasicMessageChannel) this.receiveChannel).send(map, null);
    }

    public void sendDeviceEvent(String identifier, Map map) {
        // Writes into the caller's map, replacing any identifier already there.
        map.put("identifier", identifier);
        sendEvent(map);
    }

    /**
     * Example: state 2 for "dev1" sends {type: connectionState, data: {identifier: dev1, state:
     * 2}}.
     */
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
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A non-map argument throws ClassCastException before any method is chosen; null arguments
        // fail only at the first args.get.
        var manager = (FlutterPluginBinding) this.manager;
        var args = (Map) call.arguments;
        switch (call.method) {
            case "startScan":
            case "stopScan":
                // Each call gets a new session, wired to this handler and to the binding's scan
                // fields, and the reply does not wait for scanning to change.
                var session = new CaptureSession();
                session.frameIndex = this;
                session.bitmapById = manager.scanCallback;
                session.timestamps = manager.messengerOrAdapter;
                session.setScanEnabled(call.method.equals("startScan"));
                result.success(null);
                return;
            case "startBroadcast":
                // Needs BleBroadcaster.instance to be set and a byte array under "data"; the reply
                // is null once start returns.
                BleBroadcaster.instance.start((byte[]) args.get("data"));
                result.success(null);
                return;
            case "stopBroadcast":
                BleBroadcaster.instance.stop();
                result.success(null);
                return;
            case "connect":
            case "disconnect":
            case "discoverServices":
            case "write":
            case "notify":
                // These five share the device lookup below the switch.
                break;
            default:
                // fallback must be set, and it answers the result itself.
                this.fallback.onMethodCall(call, result);
                return;
        }
        // A device not in the map answers false for every method here.
        var device = (BleDevice) ((HashMap) manager.devices).get(args.get("identifier"));
        if (device == null) {
            result.success(false);
        } else if (call.method.equals("connect")) {
            // A fresh callback for each connect gets the binding, this handler and the device
            // before connectGatt, so it already has them when GATT events arrive.
            var callback = new GattCallback();
            callback.binding = manager;
            callback.plugin = this;
            callback.device = device;
            // autoConnect false asks Android for a direct connection; true means only that the
            // request was made.
            device.device.connectGatt((Context) manager.context, false, callback);
            result.success(true);
        } else if (device.gatt == null) {
            result.success(false);
        } else if (call.method.equals("disconnect")) {
            device.gatt.disconnect();
            result.success(true);
        } else if (call.method.equals("discoverServices")) {
            // The boolean from discoverServices is not passed on; the reply is true once it has
            // been called.
            device.gatt.discoverServices();
            result.success(true);
        } else {
            // A missing service or characteristic answers false for write and notify alike.
            var characteristic = findCharacteristic(device, args);
            if (characteristic == null) {
                result.success(false);
            } else if (call.method.equals("write")) {
                characteristic.setValue((byte[]) args.get("bytes"));
                // writeCharacteristic's boolean only says whether the write was started.
                result.success(device.gatt.writeCharacteristic(characteristic));
            } else {
                // "enable" is unboxed, so a missing value throws NullPointerException.
                result.success(device.gatt.setCharacteristicNotification(characteristic, (Boolean) args.get("enable")));
            }
        }
    }

    private static BluetoothGattCharacteristic findCharacteristic(BleDevice device, Map args) {
        // Services are keyed by the serviceUuid string exactly as the caller sends it.
        var service = (GattService) device.services.get(args.get("serviceUuid"));
        if (service == null) {
            return null;
        }
        // A malformed characteristicsUuid throws IllegalArgumentException; an unknown one makes
        // getCharacteristic return null.
        return service.service.getCharacteristic(UUID.fromString((String) args.get("characteristicsUuid")));
    }
}
