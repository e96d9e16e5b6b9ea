package app.bluetooth;

import advertise.AdvertiseHolder;

import broadcast.BleBroadcaster;

import channel.ChannelHandler;

import H4.k_2;

import I4.n_2;
import I4.p_2;
import I4.q_2;
import I4.v_2;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;

import java.util.HashMap;

/**
 * m attaches the plugin and builds all shared state; c detaches it.
 */
public class HBlePlugin implements E4.b_2, p_2 {

    public ChannelHandler plugin;

    @Override
    public final void c(E4.a_2 binding) {
        // Passing null unregisters the handler from the send and receive channels.
        var ij = (q_2) this.plugin.sendChannel;
        ij.b(null);
        ((B0.n_2) this.plugin.receiveChannel).W(null);
    }

    @Override
    public final void j(k_2 result, n_2 call) {
        // getPlatformVersion is the only method answered; every other name falls to result.b().
        if (call.a.equals("getPlatformVersion")) {
            result.d("Android " + Build.VERSION.RELEASE);
        } else {
            result.b();
        }
    }

    @Override
    public final void m(E4.a_2 binding) {
        Object shared = ChannelHandler.SHARED;
        var context = (Context) binding.X;
        var plugin = new ChannelHandler(7, false);
        var messenger = (I4.f_2) binding.Y;
        // These channel names must match the ones used on the other end of each channel.
        var ij = new q_2(messenger, "com.flutter.h_ble.send.channel");
        plugin.sendChannel = ij;
        var v1 = new v_2();
        var n1 = new B0.n_2(messenger, "com.flutter.h_ble.receive.channel", v1, null);
        plugin.receiveChannel = n1;
        plugin.manager = (E4.a_2) plugin.manager;
        n1.W(plugin);
        // The handler is registered only after both channels are assigned to it.
        ij.b(plugin);

        var adapter = new E4.a_2();
        adapter.b0 = new HashMap();
        var defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        adapter.Y = defaultAdapter;
        defaultAdapter.getBluetoothLeAdvertiser();

        adapter.X = context;
        // Scan callbacks reach the device cache through b0 and the handler through Z.
        adapter.Z = plugin;
        var wrapper = new ScanResultCallback();
        wrapper.binding = adapter;
        adapter.c0 = wrapper;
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
