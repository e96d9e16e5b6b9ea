/*
 * Drives two plug-ins end to end through Host. The Bluetooth test sends every step as a method
 * call on the send channel: start a scan and feed it results, connect, discover a service, write
 * to and subscribe to a characteristic. It then fires a notification and a disconnect through the
 * GATT shadow, starts and stops advertising, and detaches. The camera test sends Pigeon
 * constructor messages for many types, feeds sample replies into CallbackAdapter roles and
 * detaches, printing the handler set before and after.
 */
package example;

import app.bluetooth.BleDevice;
import app.camerax.CallbackAdapter;
import app.camerax.CameraPlugin;
import app.core.CameraInfo;
import app.dispatch.KeyEventSink;
import app.metering.MeteringRect;
import app.pigeon.SizeHolder;
import app.pigeon.StrongReferenceCall;
import app.processing.KeyEventHolder;
import app.bluetooth.HBlePlugin;

import broadcast.BleBroadcaster;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.hardware.camera2.CaptureRequest;
import android.util.Size;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Flutter host's side, run under Robolectric: it attaches the plug-ins, sends Dart's calls
 * and messages, plays the Bluetooth stack through Robolectric's shadows, and prints every event
 * and reply. Run: mvn test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The method channel that every Bluetooth call in this test goes through.
     */
    static final String SEND = "com.flutter.h_ble.send.channel";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID CHARACTERISTIC = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * The address the simulated peripheral uses for scanning, connecting and the cache lookup.
     */
    static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty handler map and
     * event list.
     */
    final Host host = new Host();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Test
    public void bluetooth() {
        Host.enableBluetooth();
        var plugin = new HBlePlugin();
        // Attaching makes the plug-in register its channels on the host, and the printed key set
        // shows which ones.
        this.host.attach(plugin, RuntimeEnvironment.getApplication());
        System.out.println("handlers " + this.host.handlers.keySet());

        this.host.call(SEND, "getPlatformVersion", null);
        this.host.call(SEND, "getBatteryLevel", null);

        // Host.args() sends an empty map rather than null, so the plug-in gets an arguments object
        // to read from.
        this.host.call(SEND, "startScan", Host.args());
        // 05 09 "ABCD" is the complete local name, 05 FF 01 02 03 04 manufacturer data.
        Host.scanResult(ADDRESS, Host.record(0x05, 0x09, 'A', 'B', 'C', 'D', 0x05, 0xFF, 1, 2, 3, 4), -60);
        // Reports the same device again with a stronger RSSI and only its name, to show how a
        // repeat sighting is handled.
        Host.scanResult(ADDRESS, Host.record(0x05, 0x09, 'A', 'B', 'C', 'D'), -50);
        this.host.call(SEND, "stopScan", Host.args());

        // Connects first to an address that no scan result reported, then to the one that was
        // seen.
        this.host.call(SEND, "connect", Host.args("identifier", "AA:BB:CC:DD:EE:FF"));
        this.host.call(SEND, "connect", Host.args("identifier", ADDRESS));
        var device = this.adapter.getRemoteDevice(ADDRESS);
        // The shadow reports the connection on the GATT the plug-in opened, as the stack would
        // after a connect.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The first GATT registered for the device is the one the connect call opened.
        var gatt = shadowOf(device).getBluetoothGatts().get(0);
        var service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The characteristic allows writes and notifications, which the write and notify calls
        // below need.
        var characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        // The discoverServices call below finds only the services added here.
        shadowOf(gatt).addDiscoverableService(service);
        this.host.call(SEND, "discoverServices", Host.args("identifier", ADDRESS));
        // The cast to byte is needed because the int literal 0xFF is 255, which does not fit a
        // byte.
        this.host.call(SEND, "write", Host.args("identifier", ADDRESS, "serviceUuid", SERVICE.toString(),
                "characteristicsUuid", CHARACTERISTIC.toString(), "bytes", new byte[] {0x0A, (byte) 0xFF}));
        // Notifications must be allowed on the shadow before notify asks to enable them.
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        this.host.call(SEND, "notify", Host.args("identifier", ADDRESS, "serviceUuid", SERVICE.toString(),
                "characteristicsUuid", CHARACTERISTIC.toString(), "enable", true));
        characteristic.setValue(new byte[] {0x01, 0x02});
        // Delivers the changed value to the plug-in's GATT callback, the way a notification from
        // the peripheral would arrive.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        this.host.call(SEND, "disconnect", Host.args("identifier", ADDRESS));
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // Reads the plug-in's device cache, keyed by address, after the disconnect to show what
        // stays in it.
        var cache = (HashMap) ((FlutterPluginBinding) plugin.plugin.manager).devices;
        System.out.println("device " + ((BleDevice) cache.get(ADDRESS)).toMap());

        // The flag is cleared first so that the value printed below comes from this start.
        BleBroadcaster.instance.advertising = false;
        this.host.call(SEND, "startBroadcast", Host.args("data", new byte[] {1, 2, 3, 4, 5, 6, 7, 8}));
        // Runs the tasks posted to the main looper before the flag is read, so an advertising
        // outcome posted there is counted.
        ShadowLooper.idleMainLooper();
        System.out.println("advertising " + BleBroadcaster.instance.advertising + ", advertised "
                + shadowOf(this.adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData());
        // Reports a device from a second address while advertising is on, with the record bytes
        // passed through as given.
        Host.scanResult("66:77:88:99:AA:BB", Host.record(0x02, 0x01, 0x06, 0x0B, 0xFF, 0xF0, 0xFF, 1, 2, 3, 4, 5, 6, 7, 8), -70);
        this.host.call(SEND, "stopBroadcast", Host.args());
        System.out.println("advertising " + BleBroadcaster.instance.advertising);

        this.host.message("com.flutter.h_ble.receive.channel", "hello");
        // Detaches with a null binding, and the printed key set shows which channels the plug-in
        // removed.
        plugin.onDetachedFromEngine(null);
        System.out.println("handlers after detach " + this.host.handlers.keySet());
    }

    /**
     * create sends to PIGEON + type + ".pigeon_defaultConstructor" with its arguments as a list.
     * Every call here puts a Long first, and the second Size call repeats 3.
     */
    static final String PIGEON = "dev.flutter.pigeon.camera_android_camerax.";

    Object create(String type, Object... message) {
        return this.host.message(PIGEON + type + ".pigeon_defaultConstructor", Arrays.asList(message));
    }

    @Test
    public void camera() {
        var plugin = new CameraPlugin();
        // The display point factory needs a context with a display: the host hands in one.
        var context = RuntimeEnvironment.getApplication().createDisplayContext(ShadowDisplay.getDefaultDisplay());
        var binding = this.host.attach(plugin, context);
        System.out.println("handlers " + this.host.handlers.keySet());
        create("ApiBoundCallback", 1L);
        create("Range", 2L, 15L, 30L);
        create("Size", 3L, 640L, 480L);
        create("CaptureRequestOptions", 4L, Map.of(CaptureRequest.CONTROL_AE_LOCK, true));
        create("IndexedCallback", 5L);
        create("MeteringRequest", 6L, new SizeHolder(new Size(640, 480)), new MeteringRect(), null);
        create("ApiBoundListener", 7L);
        create("CaptureRequestKey", 8L);
        create("DisplayPointFactory", 9L, new CameraInfo() {}, 0.5, 0.25);
        create("SizeHolder", 10L, new Size(1280, 720));
        create("Size", 3L, 320L, 240L);

        // Sends android.util.Log output to the console so the adapters' logging is shown.
        ShadowLog.stream = System.out;
        // Dart's answer to a key event, and to a strong-reference removal.
        KeyEventSink sink = handled -> System.out.println("key event handled: " + handled);
        // Two replies to role 5 with the same KeyEventHolder: a JSON object with handled set to
        // true, then null.
        new CallbackAdapter(5, new KeyEventHolder(sink)).onReply(new JSONObject(Map.of("handled", true)));
        new CallbackAdapter(5, new KeyEventHolder(sink)).onReply(null);
        // Role 6 is given replies in three shapes: a three-element error list, an empty list and a
        // bare string.
        new CallbackAdapter(6, new StrongReferenceCall(4L)).onReply(List.of("error", "no such instance", "4"));
        new CallbackAdapter(6, new StrongReferenceCall(5L)).onReply(List.of());
        new CallbackAdapter(6, new StrongReferenceCall(6L)).onReply("no connection");

        // The binding returned by attach carries the same messenger, so detaching reaches the
        // handlers that attach set.
        plugin.onDetachedFromEngine(binding);
        System.out.println("handlers after detach " + this.host.handlers.keySet());
    }
}
