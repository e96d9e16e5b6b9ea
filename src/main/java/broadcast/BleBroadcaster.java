/*
 * Runs Bluetooth LE advertising and scanning together: start stores the payload, advertises it and
 * starts the scan, and stop ends both. ChannelHandler drives it through the static instance, so
 * adapter, advertiser, advertiseHolder and scanCallback must be set before any call, or it throws
 * NullPointerException.
 */
package broadcast;

import advertise.AdvertiseHolder;

import channel.ChannelHandler;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;

/**
 * Advertises an 8-byte payload as manufacturer data and scans for the same kind of record from
 * other devices.
 */
public final class BleBroadcaster {
    /**
     * ChannelHandler's startBroadcast and stopBroadcast go through this, so it must be non-null by
     * then.
     */
    public static BleBroadcaster instance;
    public static ChannelHandler handler;
    public boolean advertising;
    public ScanCallback scanCallback;
    public byte[] payload;
    public BluetoothAdapter adapter;
    public BluetoothLeAdvertiser advertiser;
    public AdvertiseHolder advertiseHolder;

    /**
     * Company 0xFFF0 goes into the record little-endian, so the record holds 0B FF F0 FF and the
     * payload, the header BroadcastScanCallback looks for.
     */
    @SuppressLint("MissingPermission")
    public void start(byte[] payload) {
        this.payload = payload;
        // Default settings: no mode, power level or timeout is chosen here.
        var settings = new AdvertiseSettings.Builder().build();
        var data = new AdvertiseData.Builder().addManufacturerData(0xFFF0, payload).build();
        // The permission lint is suppressed, not checked, so the caller must already hold the
        // Bluetooth permissions.
        this.advertiser.startAdvertising(settings, data, this.advertiseHolder.callback);
        this.adapter.getBluetoothLeScanner().startScan(this.scanCallback);
    }

    @SuppressLint("MissingPermission")
    public void stop() {
        // Android matches a running advertisement or scan by its callback object, so these must be
        // the same instances that start used.
        this.advertiser.stopAdvertising(this.advertiseHolder.callback);
        this.adapter.getBluetoothLeScanner().stopScan(this.scanCallback);
        this.advertising = false;
    }
}
