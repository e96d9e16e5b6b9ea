/*
 * Robolectric tests that attach HBlePlugin through the example Host, which keeps the registered
 * channel handlers and collects each event the plug-in emits in host.events. Tests call methods on
 * the send channel as the Dart side would, then feed scan results, GATT state changes and
 * notifications through Robolectric shadows and check the emitted maps. Device state is shared
 * across calls: connect only works for an address a scan has cached, and broadcast mode uses the
 * static BleBroadcaster.instance.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import broadcast.BleBroadcaster;

import example.Host;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static example.Host.args;
import static example.Host.record;
import static example.Host.scanResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HBlePluginTest {
    /**
     * Channel names the plug-in registers on attach; methods are called on SEND, while RECEIVE
     * answers a plain message with null.
     */
    static final String SEND = "com.flutter.h_ble.send.channel";
    static final String RECEIVE = "com.flutter.h_ble.receive.channel";
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * 16-bit UUIDs 0xFFF0 and 0xFFF1 written out with the Bluetooth base UUID; they name the fake
     * service and characteristic built for the GATT tests.
     */
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");

    final Host host = new Host();
    final HBlePlugin plugin = new HBlePlugin();

    @Before
    public void attach() {
        Host.enableBluetooth();
        this.host.attach(this.plugin, RuntimeEnvironment.getApplication());
    }

    /**
     * Emitted events are maps with a type, so event(i) is the i-th one and data(i) is its data
     * map, counted from the last clear.
     */
    Map event(int index) {
        return (Map) this.host.events.get(index);
    }

    Map data(int index) {
        return (Map) event(index).get("data");
    }

    @Test
    public void attachRegistersBothChannelsAndDetachRemovesThem() {
        assertEquals(Set.of(SEND, RECEIVE), this.host.handlers.keySet());
        assertEquals(null, this.host.message(RECEIVE, "hello"));
        this.plugin.onDetachedFromEngine(null);
        assertEquals(Set.of(), this.host.handlers.keySet());
    }

    @Test
    public void platformVersionIsAnsweredAndUnknownMethodsAreNotImplemented() {
        assertEquals("Android 15", this.host.call(SEND, "getPlatformVersion", null));
        assertEquals("notImplemented", this.host.call(SEND, "getBatteryLevel", args()));
    }

    @Test
    public void scanReportsEachDeviceAndRepeatsWithTheirNewValues() {
        this.host.call(SEND, "startScan", args());
        // Two AD structures: length 5, type 0x09 local name ABCD, then length 3, type 0xFF
        // manufacturer data 0A FF; so name is ABCD, advertisementData is 0AFF and bytes hexes the
        // whole record.
        scanResult(ADDRESS, record(0x05, 0x09, 'A', 'B', 'C', 'D', 0x03, 0xFF, 0x0A, 0xFF), -60);
        // A second result for the same address, here flags only, is reported again as a new event
        // carrying the new rssi and bytes.
        scanResult(ADDRESS, record(0x02, 0x01, 0x06), -40);
        this.host.call(SEND, "stopScan", args());
        assertEquals(2, this.host.events.size());
        assertEquals("HBleDevice", event(0).get("type"));
        assertEquals(Map.of("rssi", -60, "identifier", ADDRESS, "createTime", data(0).get("createTime"), "isConnect", false,
                "name", "ABCD", "advertisementData", "0AFF", "bytes", BleDevice.toHexString(record(0x05, 0x09, 'A', 'B', 'C', 'D', 0x03, 0xFF, 0x0A, 0xFF))), data(0));
        assertEquals(-40, data(1).get("rssi"));
        assertEquals(BleDevice.toHexString(record(0x02, 0x01, 0x06)), data(1).get("bytes"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void theSystemNameWinsAndARecordWithoutNameGivesAnEmptyOne() {
        this.host.call(SEND, "startScan", args());
        scanResult(ADDRESS, record(0x02, 0x01, 0x06), -60);
        // The remote device gets a system name before its result arrives, so Sensor wins over the
        // ABCD in the record.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB")).setName("Sensor");
        scanResult("66:77:88:99:AA:BB", record(0x05, 0x09, 'A', 'B', 'C', 'D'), -60);
        assertEquals("", data(0).get("name"));
        assertEquals("", data(0).get("advertisementData"));
        assertEquals("Sensor", data(1).get("name"));
        // A result without a scan record.
        scanResult("AA:BB:CC:DD:EE:FF", null, -60);
        // Map.of equality compares every key, so this also shows that a result with no record has
        // no name entry at all, not an empty one.
        assertEquals(Map.of("rssi", -60, "identifier", "AA:BB:CC:DD:EE:FF", "createTime", data(2).get("createTime"), "isConnect", false,
                "advertisementData", "", "bytes", ""), data(2));
    }

    @Test
    public void aConnectedDeviceDiscoversWritesNotifiesAndDisconnects() {
        // Scanning first puts the device in the cache that connect looks it up in; clearing events
        // makes the connection event index 0.
        this.host.call(SEND, "startScan", args());
        scanResult(ADDRESS, record(0x02, 0x01, 0x06), -60);
        this.host.events.clear();
        assertEquals(false, this.host.call(SEND, "connect", args("identifier", "AA:BB:CC:DD:EE:FF")));
        assertEquals(false, this.host.call(SEND, "discoverServices", args("identifier", ADDRESS)));
        assertEquals(true, this.host.call(SEND, "connect", args("identifier", ADDRESS)));
        var device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        assertEquals(Map.of("identifier", ADDRESS, "state", 3), data(0));

        // The client that connect opened is the device's first shadow GATT; the service with a
        // writable characteristic is made discoverable on it.
        var gatt = shadowOf(device).getBluetoothGatts().get(0);
        var service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        var characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        service.addCharacteristic(characteristic);
        shadowOf(gatt).addDiscoverableService(service);
        assertEquals(true, this.host.call(SEND, "discoverServices", args("identifier", ADDRESS)));
        assertEquals("sendServices", event(1).get("type"));
        assertEquals(SERVICE.toString(), data(1).get("uuid"));

        var target = args("identifier", ADDRESS, "serviceUuid", SERVICE.toString(), "characteristicsUuid", CHARACTERISTIC.toString());
        // Bytes go in as a byte array and come back hexed: 0x0A, 0xFF gives 0AFF, with the
        // identifier beside the data.
        target.put("bytes", new byte[] {0x0A, (byte) 0xFF});
        assertEquals(true, this.host.call(SEND, "write", target));
        assertEquals(Map.of("serviceUuid", SERVICE.toString(), "characteristicsUuid", CHARACTERISTIC.toString(), "bytes", "0AFF", "success", true), data(2));
        assertEquals(ADDRESS, event(2).get("identifier"));

        target.put("enable", true);
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        assertEquals(true, this.host.call(SEND, "notify", target));
        characteristic.setValue(new byte[] {0x01});
        // Calling the GATT callback directly stands for a notification from the device; its value
        // 0x01 arrives as 01.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        assertEquals("notification", event(3).get("type"));
        assertEquals("01", data(3).get("bytes"));
        target.put("characteristicsUuid", UUID.randomUUID().toString());
        assertEquals(false, this.host.call(SEND, "notify", target));

        assertEquals(true, this.host.call(SEND, "disconnect", args("identifier", ADDRESS)));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Map.of("identifier", ADDRESS, "state", 1), data(4));
        // The manager is held as a FlutterPluginBinding whose devices field is the
        // address-to-BleDevice map; the cached entry must also show the disconnect.
        var cache = (Map) ((FlutterPluginBinding) this.plugin.plugin.manager).devices;
        assertEquals(false, ((BleDevice) cache.get(ADDRESS)).toMap().get("isConnect"));
    }

    @Test
    public void aFailedConnectClosesTheClientAndReportsTheDisconnect() {
        this.host.call(SEND, "startScan", args());
        scanResult(ADDRESS, record(0x02, 0x01, 0x06), -60);
        this.host.events.clear();
        this.host.call(SEND, "connect", args("identifier", ADDRESS));
        var device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        // A failed status with the disconnected state reports state 1, as a normal disconnect
        // does, and closes the GATT client.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(Map.of("identifier", ADDRESS, "state", 1), data(0));
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
    }

    @Test
    public void broadcastAdvertisesThePayloadAndReportsRecordsWithTheHeader() {
        // BleBroadcaster.instance is static and outlives a test, so the flag is reset to prove
        // that this call sets it.
        BleBroadcaster.instance.advertising = false;
        this.host.call(SEND, "startBroadcast", args("data", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        // Idling the main looper runs any work the start posted before the flag is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(BleBroadcaster.instance.advertising);
        var advertised = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertEquals(8, advertised.getManufacturerSpecificData().get(0xFFF0).length);

        // In broadcast mode a result whose record lacks the manufacturer header, or has no record,
        // gives no event.
        scanResult(ADDRESS, record(0x02, 0x01, 0x06), -70);
        scanResult(ADDRESS, null, -70);
        assertTrue(this.host.events.isEmpty());
        // Length 0x0B covers type 0xFF, the ID bytes F0 FF and the 8 payload bytes (1+2+8=11);
        // advData hexes ID and payload, and the address is reported as uuid.
        scanResult(ADDRESS, record(0x02, 0x01, 0x06, 0x0B, 0xFF, 0xF0, 0xFF, 1, 2, 3, 4, 5, 6, 7, 8), -70);
        assertEquals(Map.of("type", "bleBroad", "data", Map.of("uuid", ADDRESS, "advData", "F0FF0102030405060708", "rssi", -70)), event(0));

        this.host.call(SEND, "stopBroadcast", args());
        // stopBroadcast clears the flag and also removes the scan callback that broadcast mode
        // registered.
        assertFalse(BleBroadcaster.instance.advertising);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
