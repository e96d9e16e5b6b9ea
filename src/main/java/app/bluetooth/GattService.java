/*
 * Pairs a discovered GATT service with its characteristics map, which GattCallback creates empty.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGattService;

import java.util.HashMap;

public final class GattService {
    public BluetoothGattService service;
    public HashMap characteristics;
}
