/*
 * Robolectric tests of CaptureSession, which serves several separate jobs: timed caption cues from
 * a CaptionSource tree, three config builders that check required settings, releasing processor
 * surfaces on the main thread, linking a stream consumer to a processor node, and small helpers.
 * Its generic fields (holder, timestamps, frameIndex, lookupMap, bitmapById) hold a different kind
 * of value in each job, so each test fills them just before the call that reads them, and later
 * values overwrite earlier ones.
 */
package app.capture;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Range;
import android.util.Size;

import app.surface.SurfaceOutput;

import camera.DynamicRange;
import camera.OutputSpec;
import camera.ProcessorHandle;

import caption.CaptionSource;
import caption.CaptionStyle;
import caption.SpanMarker;

import core.ImageCallback;

import cue.CaptionCue;

import edge.PendingFuture;
import edge.StreamConfig;

import processor.ProcessorConfig;
import processor.ProcessorNode;

import spec.SizeInfo;

import stream.StreamKey;

import surface.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static example.LibraryExample.node;
import static example.LibraryExample.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CaptureSessionTest {
    @Test
    public void captionsGiveSortedTimesAndImageThenCleanedTextCues() {
        long unset = CaptionSource.UNSET;
        var image = node(0, 10, "b", null);
        image.imageId = "logo";
        // Node times 0, 10, 20 and 30 give four distinct sorted timestamps; children with UNSET
        // times add none.
        var root = new CaptionSource()
                .add(node(20, 30, "a", null).add(node(unset, unset, "", " x   y \n z ")).add(node(unset, unset, "", "gone", "hide")))
                .add(node(0, 30, "b", "b"))
                .add(image);
        var regions = new HashMap<>(Map.of("a", new CaptionStyle(), "b", new CaptionStyle()));
        // Region b's width 0.5 becomes the size of the image cue, which is placed in b.
        regions.get("b").width = 0.5f;
        var session = new CaptureSession(root, new HashMap<>(Map.of("hide", new SpanMarker())), regions,
                new HashMap<>(Map.of("logo", png())));

        assertEquals(4, session.size());
        assertEquals(List.of(0L, 10L, 20L, 30L), List.of(session.getTimestamp(0), session.getTimestamp(1), session.getTimestamp(2), session.getTimestamp(3)));
        // With times 0, 10, 20, 30, the index is the first time after the one given: 0 gives 1, 15
        // gives 2, and 30, with none later, gives -1.
        assertEquals(1, session.findTimestampIndex(0));
        assertEquals(2, session.findTimestampIndex(15));
        assertEquals(-1, session.findTimestampIndex(30));

        // At 5 the image (0 to 10) and b (0 to 30) are live, image first; a starts only at 20.
        var early = (List<CaptionCue>) session.buildCaptions(5);
        assertEquals(2, early.size());
        assertEquals(4, early.get(0).bitmap.getWidth());
        assertEquals(0.5f, early.get(0).size, 0f);
        assertEquals("b", early.get(1).text.toString());
        var late = (List<CaptionCue>) session.buildCaptions(25);
        // At 25 a's text has runs of spaces collapsed and each line trimmed, and the child styled
        // hide adds nothing.
        assertEquals("x y\nz", late.get(0).text.toString());
        assertEquals("b", late.get(1).text.toString());
    }

    @Test
    public void buildersNameEveryMissingSetting() {
        // A fresh session has none of the settings, so each builder names every missing one in a
        // single message, in a fixed order.
        var session = new CaptureSession();
        assertEquals("Missing required properties: surface sharedSurfaces mirrorMode surfaceGroupId dynamicRange",
                assertThrows(IllegalStateException.class, session::buildOutputConfig).getMessage());
        assertEquals("Missing required properties: bitrate sampleRate",
                assertThrows(IllegalStateException.class, session::buildAudioConfig).getMessage());
        var surface = new Surface();
        session.holder = surface;
        session.timestamps = List.of();
        session.frameIndex = 1;
        session.lookupMap = 2;
        session.bitmapById = new DynamicRange();
        // Once the five named settings are filled, the build succeeds and holder comes back as
        // surface.
        assertSame(surface, session.buildOutputConfig().surface);

        session.holder = new Range<>(1, 2);
        session.timestamps = 3;
        session.lookupMap = new Range<>(4, 5);
        session.bitmapById = 6;
        // The audio build reuses fields set above and returns lookupMap as sampleRate.
        assertEquals(new Range<>(4, 5), session.buildAudioConfig().sampleRate);

        // Negative or zero values count as missing: the -1, 0 and -1 in holder, timestamps and
        // bitmapById are named, while 48000 and 2 pass.
        session.holder = -1;
        session.timestamps = 0;
        session.frameIndex = 48_000;
        session.lookupMap = 2;
        session.bitmapById = -1;
        assertEquals("Required settings missing or non-positive: audioSource captureSampleRate audioFormat",
                assertThrows(IllegalArgumentException.class, session::buildEncoderConfig).getMessage());
        session.holder = 1;
        session.timestamps = 44_100;
        session.bitmapById = 2;
        // With positive values the build succeeds and frameIndex's 48000 becomes encodeSampleRate.
        assertEquals(48_000, session.buildEncoderConfig().encodeSampleRate);
    }

    /**
     * A processor whose config has three surfaces and one or two outputs; each handle records its
     * release in released.
     */
    static ImageCallback processor(List<Object> released, int outputs) {
        var config = new ProcessorConfig();
        config.primarySurface = new Surface();
        config.auxiliarySurface = new Surface();
        config.secondarySurface = new Surface();
        config.outputs = outputs == 1 ? List.of("preview") : List.of("preview", "capture");
        var callback = new ImageCallback();
        callback.config = config;
        callback.primaryHandle = (ProcessorHandle) () -> released.add("primary");
        callback.secondaryHandle = (ProcessorHandle) () -> released.add("secondary");
        return callback;
    }

    @Test
    public void releaseClosesTheSurfacesAndThenReleasesTheirHandles() throws Exception {
        var released = new ArrayList<Object>();
        var session = new CaptureSession();
        session.lookupMap = (ProcessorNode) output -> { };
        for (int outputs : new int[] {1, 2}) {
            var callback = processor(released, outputs);
            session.frameIndex = callback;
            session.release();
            var config = (ProcessorConfig) callback.config;
            // Primary and auxiliary surfaces are always closed; the secondary one only when there
            // are two outputs.
            assertTrue(config.primarySurface.terminationFuture.isDone() && config.auxiliarySurface.terminationFuture.isDone());
            assertEquals(outputs > 1, config.secondarySurface.terminationFuture.isDone());
        }
        // Handles are released only from the main looper: primary for both runs, secondary only
        // for the two-output one.
        assertTrue(released.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("primary", "primary", "secondary"), released);

        var executor = Executors.newSingleThreadExecutor();
        // release must run on the main thread; future.get rethrows a failed assertion from the
        // executor thread.
        var offMain = executor.submit(() -> assertThrows(IllegalStateException.class, session::release));
        offMain.get();
        executor.shutdown();
    }

    @Test
    public void aConsumerIsLinkedOnceAndItsOutputReachesTheProcessor() {
        var outputs = new ArrayList<SurfaceOutput>();
        var session = new CaptureSession();
        session.lookupMap = (ProcessorNode) output -> outputs.add((SurfaceOutput) output);
        var consumer = new StreamConfig();
        consumer.pending = new PendingFuture();
        var primary = new StreamConfig();
        primary.spec = new OutputSpec(new Size(4, 3), null, null, 0, false);
        // Only primary has a camera transform, so only its spec receives the camera.
        primary.hasCameraTransform = true;
        var secondary = new StreamConfig();
        secondary.spec = new OutputSpec(new Size(2, 1), null, null, 0, false);
        // The second SizeInfo's 270 and true reach the secondary spec as rotation and mirroring,
        // and the first one's 34 becomes the output format.
        var key = new StreamKey(new SizeInfo(new Rect(0, 0, 4, 3), 90, false, 34), new SizeInfo(new Rect(0, 0, 2, 1), 270, true, 35));
        surface.CameraHandle camera = new surface.CameraHandle() { };
        session.linkConsumer(camera, camera, primary, secondary, Map.entry(key, consumer));
        assertEquals("Consumer can only be linked once.", assertThrows(IllegalStateException.class,
                () -> session.linkConsumer(camera, camera, primary, secondary, Map.entry(key, consumer))).getMessage());

        // Completing the consumer's surface future lets the link finish on the main looper and
        // hand one SurfaceOutput to the processor node.
        consumer.pending.completer.set("surface");
        ShadowLooper.idleMainLooper();
        var output = outputs.get(0);
        assertEquals("surface", output.getSurface());
        assertEquals(34, output.getFormat());
        var primarySpec = (OutputSpec) output.getPrimary();
        var secondarySpec = (OutputSpec) output.getSecondary();
        assertEquals(new Size(4, 3), primarySpec.resolution);
        assertSame(camera, primarySpec.camera);
        assertEquals(null, secondarySpec.camera);
        assertEquals(270, secondarySpec.rotationDegrees);
        assertTrue(secondarySpec.mirroring);
    }

    @Test
    public void helpersKeepOneHandlerRunOnTheMainThreadAndFormat() {
        var session = new CaptureSession();
        assertSame(session.getLazyHandler(), session.getLazyHandler());

        var ran = new ArrayList<String>();
        // An Activity holder runs the task at once on the main thread; an application context
        // posts it, so it runs only when the looper idles.
        session.holder = Robolectric.buildActivity(Activity.class).setup().get();
        session.runOnMainThread(() -> ran.add("activity"));
        session.holder = RuntimeEnvironment.getApplication();
        session.runOnMainThread(() -> ran.add("posted"));
        assertEquals(List.of("activity"), ran);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("activity", "posted"), ran);

        // Two upper-case hex digits per byte; an empty array gives an empty string.
        assertEquals("AB01", CaptureSession.toHexString(new byte[] {(byte) 0xAB, 0x01}));
        assertEquals("", CaptureSession.toHexString(new byte[0]));
        CaptureSession.logError(new IllegalStateException());
        // The log line starts with the class name and message, null here, then the stack trace.
        assertTrue(ShadowLog.getLogsForTag("WebChromeClientImpl").get(0).msg.startsWith("IllegalStateException, Message: null, Stacktrace: "));
    }
}
