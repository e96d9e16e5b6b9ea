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

    public ChannelHandler plugin;

    @Override
    public final void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Passing null unregisters the handler from the send and receive channels.
        var ij = (MethodChannel) this.plugin.sendChannel;
        ij.setMethodCallHandler(null);
        ((BasicMessageChannel) this.plugin.receiveChannel).setMessageHandler(null);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // getPlatformVersion is the only method answered; every other name falls to result.notImplemented().
        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public final void onAttachedToEngine(FlutterPluginBinding binding) {
        Object shared = ChannelHandler.SHARED;
        var context = (Context) binding.context;
        var plugin = new ChannelHandler(7, false);
        var messenger = (BinaryMessenger) binding.messengerOrAdapter;
        // These channel names must match the ones used on the other end of each channel.
        var ij = new MethodChannel(messenger, "com.flutter.h_ble.send.channel");
        plugin.sendChannel = ij;
        var v1 = new StandardMessageCodec();
        var n1 = new BasicMessageChannel(messenger, "com.flutter.h_ble.receive.channel", v1, null);
        plugin.receiveChannel = n1;
        plugin.manager = (FlutterPluginBinding) plugin.manager;
        n1.setMessageHandler(plugin);
        // The handler is registered only after both channels are assigned to it.
        ij.setMethodCallHandler(plugin);

        var adapter = new FlutterPluginBinding();
        adapter.devices = new HashMap();
        var defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        adapter.messengerOrAdapter = defaultAdapter;
        defaultAdapter.getBluetoothLeAdvertiser();

        adapter.context = context;
        // Scan callbacks reach the device cache and the handler through this manager.
        adapter.handler = plugin;
        var wrapper = new ScanResultCallback();
        wrapper.binding = adapter;
        adapter.scanCallback = wrapper;
        plugin.manager = adapter;

        var broad = new BleBroadcaster();
        var broadWrapper = new BroadcastScanCallback();
        broad.scanCallback = broadWrapper;
        // advertising starts as true with an empty payload; AdvertiseStatusCallback updates the
        // flag later.
        broad.advertising = true;
        broad.payload = new byte[0];
        var advAdapter = BluetoothAdapter.getDefaultAdapter();
        broad.adapter = advAdapter;
        broad.advertiser = advAdapter.getBluetoothLeAdvertiser();
        var broadWrapper1 = new AdvertiseHolder();
        broadWrapper1.callback = new AdvertiseStatusCallback();
        broad.advertiseHolder = broadWrapper1;
        // These statics are read by the broadcast and advertise callbacks, so they must be set
        // before any of those callbacks fire.
        BleBroadcaster.instance = broad;
        BleBroadcaster.handler = plugin;
        plugin.fallback = this;
        this.plugin = plugin;
    }

}
