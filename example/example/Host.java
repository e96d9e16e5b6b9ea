/*
 * Stands in for the Flutter engine in Robolectric tests. Plug-ins register handlers by channel
 * name through setMessageHandler. call and message then look a handler up by channel, invoke it on
 * the caller's thread and catch the answer in a one-slot array. Messages that plug-ins send toward
 * Dart are printed and kept in events. attach must run first, since only onAttachedToEngine makes
 * a plug-in register, and the static helpers build argument maps and scan records and drive
 * Robolectric's Bluetooth shadows.
 */
package example;

import app.channel.MessageHandler;
import app.channel.ReplyHandler;
import app.dispatch.RequestHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Flutter host's part: it carries messages between the plug-ins and "Dart", answers
 * method calls through a result, and attaches plug-ins with a binding.
 */
public final class Host implements BinaryMessenger {
    /**
     * Maps a channel name to the handler last registered for it. call casts the handler to
     * MethodChannel.MethodCallHandler and message casts it to MessageHandler, so each channel must
     * hold the matching kind. A channel with no handler yields null, and the invocation then
     * throws NullPointerException.
     */
    public final Map<String, Object> handlers = new HashMap<>();
    /** Everything the plug-ins sent to Dart, in order. */
    public final List<Object> events = new ArrayList<>();

    @Override
    public void setMessageHandler(String channel, Object handler) {
        // A null handler unregisters the channel, which is how a detaching plug-in empties this
        // map.
        if (handler == null) {
            this.handlers.remove(channel);
        } else {
            this.handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message, ReplyHandler reply) {
        System.out.println("event  " + message);
        this.events.add(message);
    }

    public FlutterPluginBinding attach(FlutterPlugin plugin, Context context) {
        var binding = new FlutterPluginBinding();
        binding.context = context;
        binding.messengerOrAdapter = this;
        // The binding is returned so the caller can pass the same one to onDetachedFromEngine.
        plugin.onAttachedToEngine(binding);
        return binding;
    }

    public static Map<String, Object> args(Object... pairs) {
        var map = new HashMap<String, Object>();
        // Pairs alternate key and value: args("identifier", "A") gives {identifier=A} and args()
        // gives an empty map. An odd count throws ArrayIndexOutOfBoundsException and a non-String
        // key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A scan record as the stack gives it: the structures, then zero padding to 31 bytes. */
    public static byte[] record(int... structures) {
        var bytes = new byte[31];
        for (int i = 0; i < structures.length; i++) {
            // The cast keeps only the low eight bits, so 0xFF is stored as -1. More than 31 values
            // run past the array and throw.
            bytes[i] = (byte) structures[i];
        }
        return bytes;
    }

    /** Turns the device's Bluetooth on, with advertising. */
    public static void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setIsMultipleAdvertisementSupported(true);
    }

    /** The stack reports one scan result to every registered scan. */
    public static void scanResult(String address, byte[] record, int rssi) {
        var adapter = BluetoothAdapter.getDefaultAdapter();
        // The result carries timestamp 0 and the device that getRemoteDevice returns for the
        // address.
        var result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
        // Only scans currently registered with the shadow scanner receive the result, so nothing
        // happens unless a scan was started.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES.
            callback.onScanResult(1, result);
        }
    }

    /** Calls a method as Dart does; the answer is "notImplemented" when the plug-in has none. */
    public Object call(String channel, String method, Map<String, Object> arguments) {
        // A one-element array lets the anonymous Result store the answer, because a captured local
        // must be effectively final. Only an answer given before onMethodCall returns is seen; a
        // later one leaves null.
        var answer = new Object[1];
        ((MethodChannel.MethodCallHandler) this.handlers.get(channel)).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = "notImplemented";
            }
        });
        System.out.println(method + " " + (arguments == null ? "" : arguments + " ") + "-> " + answer[0]);
        return answer[0];
    }

    /** Sends a message as Dart does and returns the plug-in's reply. */
    public Object message(String channel, Object message) {
        var answer = new Object[1];
        ((MessageHandler) this.handlers.get(channel)).onMessage(message, new RequestHandler() {
            @Override
            public void reply(Object reply) {
                answer[0] = reply;
            }
        });
        // An error reply's details hold a stack trace: only its first line is printed.
        System.out.println("message " + message + " -> " + String.valueOf(answer[0]).lines().findFirst().orElse(""));
        return answer[0];
    }
}
