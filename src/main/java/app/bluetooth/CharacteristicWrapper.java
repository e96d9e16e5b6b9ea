/*
 * Mutable holder for a single GATT characteristic, with no behaviour of its own.
 */
package app.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;

public final class CharacteristicWrapper {
    public BluetoothGattCharacteristic characteristic;
}
