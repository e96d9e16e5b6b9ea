/*
 * Flutter plugin entry point for the BLE features. Attaching wires a ChannelHandler to a method
 * channel and a message channel. It then builds a manager holding the device cache, Bluetooth
 * adapter, context, handler and scan callback, plus a BleBroadcaster for advertising and broadcast
 * scanning, published through static fields. Detaching only removes the two channel handlers.
 */
package app.bluetooth;

import advertise.AdvertiseHolder;

import broadcast.BleBroadcaster;

import channel.ChannelHandler;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * onAttachedToEngine attaches the plugin and builds all shared state; onDetachedFromEngine detaches
 * it.
 */
public class HBlePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /**
     * Set at the end of onAttachedToEngine; onDetachedFromEngine reads its channels, so attach
     * must run first.
     */
    public ChannelHandler plugin;

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Passing null unregisters the handler from the send and receive channels.
        ((MethodChannel) this.plugin.sendChannel).setMethodCallHandler(null);
        ((BasicMessageChannel) this.plugin.receiveChannel).setMessageHandler(null);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // getPlatformVersion is the only method answered; every other name falls to
        // result.notImplemented().
        if (call.method.equals("getPlatformVersion")) {
            // With a release of "13", for example, the reply is "Android 13".
            result.success("Android " + Build.VERSION.RELEASE);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        var context = (Context) binding.context;
        var plugin = new ChannelHandler(7, false);
        var messenger = (BinaryMessenger) binding.messengerOrAdapter;
        // The ChannelHandler takes calls on this method channel and messages on the receive
        // channel, which uses the standard message codec.
        var sendChannel = new MethodChannel(messenger, "com.flutter.h_ble.send.channel");
        plugin.sendChannel = sendChannel;
        var codec = new StandardMessageCodec();
        var receiveChannel = new BasicMessageChannel(messenger, "com.flutter.h_ble.receive.channel", codec, null);
        plugin.receiveChannel = receiveChannel;
        receiveChannel.setMessageHandler(plugin);
        sendChannel.setMethodCallHandler(plugin);

        // A separate FlutterPluginBinding serves as the manager: its devices map is the
        // address-keyed cache ScanResultCallback fills, and messengerOrAdapter holds the Bluetooth
        // adapter rather than a messenger.
        var manager = new FlutterPluginBinding();
        manager.devices = new HashMap();
        var defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        manager.messengerOrAdapter = defaultAdapter;
        defaultAdapter.getBluetoothLeAdvertiser();

        manager.context = context;
        // Scan callbacks reach the device cache and the handler through this manager.
        manager.handler = plugin;
        var scanCallback = new ScanResultCallback();
        scanCallback.binding = manager;
        manager.scanCallback = scanCallback;
        plugin.manager = manager;

        var broad = new BleBroadcaster();
        var broadcastScanCallback = new BroadcastScanCallback();
        broad.scanCallback = broadcastScanCallback;
        // advertising starts true, and AdvertiseStatusCallback later sets it from each start
        // result.
        broad.advertising = true;
        broad.payload = new byte[0];
        var advAdapter = BluetoothAdapter.getDefaultAdapter();
        broad.adapter = advAdapter;
        broad.advertiser = advAdapter.getBluetoothLeAdvertiser();
        var advertiseHolder = new AdvertiseHolder();
        advertiseHolder.callback = new AdvertiseStatusCallback();
        broad.advertiseHolder = advertiseHolder;
        // AdvertiseStatusCallback and BroadcastScanCallback read these statics, so they must be
        // assigned before either callback runs.
        BleBroadcaster.instance = broad;
        BleBroadcaster.handler = plugin;
        plugin.fallback = this;
        this.plugin = plugin;
    }

}
