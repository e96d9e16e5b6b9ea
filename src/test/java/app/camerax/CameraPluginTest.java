/*
 * Robolectric tests of CameraPlugin attached through Host to a context tied to the default
 * display. Objects are created by sending an identifier and constructor arguments to a type's
 * constructor channel, then read back from the instance map of the registrar behind that channel's
 * handler. Reply handling is tested directly through CallbackAdapter: key-event replies reach a
 * sink, and failed strong-reference calls are logged.
 */
package app.camerax;

import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Size;

import app.core.CameraInfo;
import app.dispatch.KeyEventSink;
import app.metering.MeteringRequest;
import app.metering.RegionHolder;
import app.pigeon.Api;
import app.pigeon.ApiBoundCallback;
import app.pigeon.ApiBoundListener;
import app.pigeon.SizeHolder;
import app.pigeon.StrongReferenceCall;
import app.processing.KeyEventHolder;

import example.Host;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {
    /**
     * Each constructor channel is this prefix, the type name and .pigeon_defaultConstructor; its
     * message lists the identifier, then the arguments.
     */
    static final String PIGEON = "dev.flutter.pigeon.camera_android_camerax.";
    final Host host = new Host();
    final CameraPlugin plugin = new CameraPlugin();

    FlutterPluginBinding attach() {
        return this.host.attach(this.plugin, RuntimeEnvironment.getApplication().createDisplayContext(ShadowDisplay.getDefaultDisplay()));
    }

    Object create(String type, Object... message) {
        return this.host.message(PIGEON + type + ".pigeon_defaultConstructor", Arrays.asList(message));
    }

    Map<Long, Object> instances(String type) {
        // The handler is a CallbackAdapter whose target reaches the registrar's instance manager,
        // which maps identifiers to created objects.
        var handler = (CallbackAdapter) this.host.handlers.get(PIGEON + type + ".pigeon_defaultConstructor");
        return (Map) ((Api) handler.getTarget()).getRegistrar().getInstanceManager().getInstances();
    }

    @Test
    public void attachRegistersTheTenChannelsAndDetachRemovesThem() {
        var binding = attach();
        // Ten pigeon channels are registered, and detaching removes all of them.
        assertEquals(10, this.host.handlers.size());
        this.plugin.onDetachedFromEngine(binding);
        assertTrue(this.host.handlers.isEmpty());
    }

    @Test
    public void eachMessageRegistersItsInstanceAndARepeatedIdentifierIsAnError() {
        attach();
        var cameraInfo = new CameraInfo() { };
        for (var reply : List.of(create("ApiBoundCallback", 1L), create("Range", 2L, 15L, 30L), create("Size", 3L, 640L, 480L),
                create("CaptureRequestOptions", 4L, Map.of(CaptureRequest.CONTROL_AE_LOCK, true)), create("IndexedCallback", 5L),
                create("MeteringRequest", 6L, null, null, null), create("ApiBoundListener", 7L), create("CaptureRequestKey", 8L),
                create("DisplayPointFactory", 9L, cameraInfo, 0.5, 0.25), create("SizeHolder", 10L, new Size(1, 2)))) {
            // A successful create replies with a one-item list holding null.
            assertEquals(Arrays.asList((Object) null), reply);
        }
        // Types on one registrar share an instance map, so Range's map also holds identifiers 1 to
        // 7 created through other channels; 8 to 10 sit in SizeHolder's map.
        var camera = instances("Range");
        assertTrue(camera.get(1L) instanceof ApiBoundCallback);
        assertEquals(new Range<>(15, 30), camera.get(2L));
        assertEquals(new Size(640, 480), camera.get(3L));
        assertEquals(Map.of(CaptureRequest.CONTROL_AE_LOCK, true), camera.get(4L));
        // A MeteringRequest built from nulls falls back to RegionHolder.DEFAULT.
        assertSame(RegionHolder.DEFAULT, ((MeteringRequest) camera.get(6L)).getRegion());
        assertTrue(camera.get(7L) instanceof ApiBoundListener);
        var display = instances("SizeHolder");
        assertSame(CaptureRequest.CONTROL_AE_LOCK, display.get(8L));
        assertSame(cameraInfo, ((DisplayPointFactory) display.get(9L)).getCameraInfo());
        assertEquals(new Size(1, 2), ((SizeHolder) display.get(10L)).getSize());

        // Reusing identifier 3 yields a three-item error reply that starts with the exception's
        // class name.
        var error = (List) create("Size", 3L, 1L, 1L);
        assertEquals("IllegalArgumentException", error.get(0));
        assertEquals(3, error.size());
    }

    @Test
    public void aDisplayLessContextGivesAnErrorReply() {
        // A context without a display makes DisplayPointFactory fail with
        // UnsupportedOperationException.
        this.host.attach(this.plugin, RuntimeEnvironment.getApplication());
        assertEquals("UnsupportedOperationException", ((List) create("DisplayPointFactory", 1L, new CameraInfo() { }, 0.0, 0.0)).get(0));
    }

    @Test
    public void repliesReachTheKeyEventSinkOrLogAFailedRemoval() throws Exception {
        var handled = new ArrayList<Boolean>();
        KeyEventSink sink = handled::add;
        new CallbackAdapter(5, new KeyEventHolder(sink)).onReply(new JSONObject("{\"handled\": true}"));
        new CallbackAdapter(5, new KeyEventHolder(sink)).onReply(null);
        new CallbackAdapter(5, new KeyEventHolder(sink)).onReply(new JSONObject("{}"));
        // Only a JSON reply with handled true gives true; null or a missing field counts as not
        // handled.
        assertEquals(List.of(true, false, false), handled);

        new CallbackAdapter(6, new StrongReferenceCall(1L)).onReply(List.of());
        new CallbackAdapter(6, new StrongReferenceCall(2L)).onReply(Arrays.asList("code", "message", null));
        new CallbackAdapter(6, new StrongReferenceCall(3L)).onReply("no channel");
        var logs = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar");
        // An empty list means success; an error list or a non-list reply is logged with the
        // identifier, so two entries appear.
        assertEquals(2, logs.size());
        assertTrue(logs.get(0).msg.endsWith("identifier: 2"));
        assertTrue(logs.get(1).msg.endsWith("identifier: 3"));
    }
}
