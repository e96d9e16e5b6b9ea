/*
 * Exercises library roles one at a time and prints each outcome. CaptureSession serves as a
 * general holder whose fields holder, timestamps, frameIndex, lookupMap and bitmapById take
 * different types in each role. Each test therefore sets them to what the role it calls reads.
 * repository() fills them with the lock and the set that the shutdown step in Dispatcher uses.
 * Other tests cover futures, frame delivery, timed value queues, caption building, config
 * builders, surface linking and main-thread helpers.
 */
package example;

import app.camerax.CallbackAdapter;
import app.camerax.FrameTracker;
import app.camerax.ShutdownState;
import app.capture.CaptureSession;
import app.concurrent.CallbackToFutureAdapter;
import app.concurrent.CompleterFuture;
import app.core.CameraHandle;
import app.errors.ErrorEvent;
import app.errors.ErrorState;
import app.listenable.ListenableResult;
import app.processing.ImageCallback;
import app.surface.SurfaceOutput;
import app.timeline.TimedValue;
import app.timeline.ValueQueue;

import camera.CameraException;
import camera.OutputSpec;
import camera.ProcessorHandle;

import caption.CaptionSource;
import caption.CaptionStyle;
import caption.SpanMarker;

import core.CameraFactory;

import cue.CaptionCue;

import edge.PendingFuture;
import edge.StreamConfig;

import processor.ProcessorConfig;
import processor.ProcessorNode;

import spec.SizeInfo;

import stream.StreamKey;

import surface.Surface;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.Range;
import android.util.Size;

import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Calls CallbackAdapter's and CaptureSession's library roles as their callers do, and prints what
 * each gives. Run: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    /**
     * Runs before every test so that the Log output of the code under test reaches the console.
     */
    @Before
    public void logToConsole() {
        ShadowLog.stream = System.out;
    }

    /** A camera whose release the example completes by hand. */
    static final class Camera implements CameraHandle {
        final String id;
        final CompleterFuture released = new CompleterFuture();

        Camera(String id) {
            this.id = id;
        }

        @Override
        public ListenableResult release() {
            System.out.println("releasing camera " + this.id);
            return this.released;
        }
    }

    /**
     * holder is only a lock object, timestamps is a LinkedHashMap and frameIndex is a HashSet.
     * Dispatcher's shutdown step synchronizes on holder and removes each released camera from
     * frameIndex.
     */
    static CaptureSession repository() {
        var repository = new CaptureSession();
        repository.holder = new Object();
        repository.timestamps = new LinkedHashMap<>();
        repository.frameIndex = new HashSet<>();
        return repository;
    }

    @Test
    public void cameras() throws Exception {
        var repository = repository();
        // The id list repeats "0", so the printed count shows how addCameras treats a duplicate
        // id.
        repository.addCameras(new CameraFactory(List.of("0", "1", "0")) {
            @Override
            public Object getCamera(String id) {
                return new Camera(id);
            }
        });
        var cameras = new ArrayList<Camera>(repository.snapshotValues());
        System.out.println("cameras " + cameras.size());
        try {
            // A fresh repository whose only camera fails to open. The failure arrives as a
            // camera.ConfigException whose cause carries the CameraException message.
            repository().addCameras(new CameraFactory(List.of("9")) {
                @Override
                public Object getCamera(String id) throws CameraException {
                    throw new CameraException("camera " + id + " is gone");
                }
            });
        } catch (camera.ConfigException ex) {
            System.out.println("addCameras failed: " + ex.getCause().getMessage());
        }
        // directExecutor runs each completion on the thread that sets a camera's released future,
        // so the done flags are current right after each set.
        var state = new ShutdownState(repository, MoreExecutors.directExecutor());
        var shutdown = CallbackToFutureAdapter.getFuture(new CallbackAdapter(0, state));
        // Starts a second shutdown on the same state while the first is pending, and the printed
        // flags show whether both finish together.
        var second = CallbackToFutureAdapter.getFuture(new CallbackAdapter(0, state));
        System.out.println("shutdown " + shutdown);
        // Each set stands for one camera finishing its release, and the done flags show when the
        // last pending one completes the shutdown.
        cameras.get(0).released.set(null);
        System.out.println("one released: done " + shutdown.isDone() + " " + second.isDone());
        cameras.get(1).released.set(null);
        System.out.println("all released: done " + shutdown.isDone() + " " + second.isDone());
        // A repository with no cameras has nothing to wait for, and the flag shows whether its
        // shutdown is done at once.
        System.out.println("empty repository: done " + CallbackToFutureAdapter.getFuture(new CallbackAdapter(0, new ShutdownState(repository(), MoreExecutors.directExecutor()))).isDone());
    }

    @Test
    public void completers() throws Exception {
        // While pending, the future's toString shows the label that the resolver returned. Idling
        // the main looper runs whatever the role posted before isDone is read.
        var fetch = CallbackToFutureAdapter.getFuture(new CallbackAdapter(4, (app.dispatch.RequestHandler) reply -> System.out.println("handler answered " + reply)));
        System.out.println("fetch " + fetch);
        ShadowLooper.idleMainLooper();
        System.out.println("fetch done " + fetch.isDone());

        var pending = new PendingFuture();
        // The completer is set before the future is fetched, so get returns at once instead of
        // blocking.
        pending.completer.set("the surface");
        System.out.println("pending future gives " + pending.getFuture().get());

        // The close future is read before and after close to show that close completes it.
        var output = new SurfaceOutput("the surface", 1, null, null);
        System.out.println("close future done " + output.getCloseFuture().isDone());
        output.close();
        System.out.println("after close: done " + output.getCloseFuture().isDone());
    }

    @Test
    public void frames() {
        var tracker = new FrameTracker();
        AutoCloseable image = () -> System.out.println("image closed");
        // Two CallbackAdapters wrap the same tracker and each gets one image supplier. The printed
        // count shows what that one tracker saw across both.
        new CallbackAdapter(1, tracker).onImageAvailable(() -> image);
        new CallbackAdapter(1, tracker).onImageAvailable(() -> image);
        System.out.println("frames counted " + tracker.getFrameCount());

        // errorState starts as null. It is set to an ErrorState(3) before the third delivery, so
        // the null-image case is seen both without and with an error state.
        var callback = new ImageCallback() {
            ErrorState errorState;

            @Override
            public Object getErrorState() {
                return this.errorState;
            }

            @Override
            public void onImage(AutoCloseable image) {
                System.out.println("onImage " + image);
            }

            @Override
            public void reportError(ErrorEvent event) {
                System.out.println("error " + event.getErrorCode() + ": " + event.getException().getMessage()
                        + " (cause " + event.getException().getCause() + ")");
            }
        };
        var images = new CallbackAdapter(2, callback);
        // Deliveries in order: an image, no image, no image again after errorState is set, and a
        // supplier that throws IllegalStateException.
        images.onImageAvailable(() -> image);
        images.onImageAvailable(() -> null);
        callback.errorState = new ErrorState(3);
        images.onImageAvailable(() -> null);
        images.onImageAvailable(() -> {
            throw new IllegalStateException("reader closed");
        });
    }

    @Test
    public void values() {
        // The queue is built with 100, and the timestamps 99, 100 and 150 fall below, on and above
        // it. The queue size printed afterwards shows how many were held back.
        var queue = new ValueQueue(100, o -> System.out.println("emitted " + ((app.timeline.QueuedValue) o).getValue()));
        var values = new CallbackAdapter(22, queue);
        for (long timestamp : new long[] {99, 100, 150}) {
            values.accept(new TimedValue(timestamp, "v" + timestamp, "arg"));
        }
        System.out.println("queued " + queue.getQueue().size());
        // Role 23 wraps a Listener and passes it one TimedValue, and the listener prints the value
        // it receives.
        new CallbackAdapter(23, (app.events.Listener) value -> System.out.println("listener got " + value.getValue()))
                .accept(new TimedValue(1, "a value", null));
        // The converter returns a future already completed with "converted x", so printing the
        // result of apply shows what role 24 hands back.
        var converted = new CallbackAdapter(24, (app.convert.Converter) o -> {
            var future = new CompleterFuture();
            future.set("converted " + o);
            return future;
        }).apply("x");
        System.out.println(converted);
        app.binding.Binding binding = new app.binding.Binding() { };
        // The host callback prints whether the Binding it receives is the very instance wrapped in
        // role 25.
        new CallbackAdapter(25, binding).onResult((app.binding.BindingHost) b -> System.out.println("bound " + (b == binding)));
    }

    /**
     * Fills one caption node. The inner text nodes use UNSET times and an empty region, and carry
     * only text and style ids.
     */
    public static CaptionSource node(long start, long end, String region, String text, String... styleIds) {
        var node = new CaptionSource();
        node.start = start;
        node.end = end;
        node.regionId = region;
        node.text = text;
        node.styleIds = styleIds;
        return node;
    }

    /**
     * Every region is 0.8 wide and 0.1 high; only line differs, 0.1 for the top region and 0.9 for
     * the bottom.
     */
    static CaptionStyle style(float line, float position) {
        var style = new CaptionStyle();
        style.line = line;
        style.position = position;
        style.width = 0.8f;
        style.height = 0.1f;
        return style;
    }

    /** A 4 x 2 PNG, Base64-encoded as the caption images are. */
    public static String png() {
        var bytes = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void captions() {
        long unset = CaptionSource.UNSET;
        var lineBreak = node(unset, unset, "", null);
        lineBreak.lineBreak = true;
        var logo = node(0, 1_000_000, "top", null);
        logo.imageId = "logo";
        // The tree holds a bold top block from 0 to 2,000,000 with a line break between two texts.
        // It also holds a bottom block from 1,000,000 to 3,000,000 whose second text uses the hide
        // style, and a top logo image from 0 to 1,000,000.
        var root = new CaptionSource()
                .add(node(0, 2_000_000, "top", null, "bold")
                        .add(node(unset, unset, "", "  Hello   world "))
                        .add(lineBreak)
                        .add(node(unset, unset, "", " again ")))
                .add(node(1_000_000, 3_000_000, "bottom", null)
                        .add(node(unset, unset, "", "Keep"))
                        .add(node(unset, unset, "", " (dropped)", "hide")))
                .add(logo);
        // "hide" maps to a SpanMarker, where "bold" maps to a real StyleSpan.
        var styles = new HashMap<>(Map.of("bold", new StyleSpan(Typeface.BOLD), "hide", new SpanMarker()));
        var regions = new HashMap<>(Map.of("top", style(0.1f, 0.5f), "bottom", style(0.9f, 0.5f)));
        // The image map holds the logo as Base64 PNG text, under the same id that the logo node
        // names.
        var session = new CaptureSession(root, styles, regions, new HashMap<>(Map.of("logo", png())));
        var times = new StringBuilder();
        for (int i = 0; i < session.size(); i++) {
            times.append(session.getTimestamp(i)).append(' ');
        }
        System.out.println("event times " + times);
        // The nodes' bounds are 0, 1,000,000, 2,000,000 and 3,000,000. So 1,000,000 probes a time
        // that is itself a bound, and 3,000,000 probes the last one.
        System.out.println("next event after 500000: index " + session.findTimestampIndex(500_000)
                + ", after 1000000: index " + session.findTimestampIndex(1_000_000)
                + ", after 3000000: " + session.findTimestampIndex(3_000_000));
        // At 500,000 the bold top block and the logo overlap. At 1,500,000 the logo has ended and
        // the bottom block has begun.
        for (long time : new long[] {500_000, 1_500_000}) {
            for (CaptionCue cue : (List<CaptionCue>) session.buildCaptions(time)) {
                System.out.println("at " + time + ": " + (cue.bitmap != null
                        ? "image " + cue.bitmap.getWidth() + "x" + cue.bitmap.getHeight() + " size " + cue.size + " height " + cue.bitmapHeight
                        : "text \"" + cue.text.toString().replace("\n", "\\n") + "\"") + " line " + cue.line);
            }
        }
    }

    @Test
    public void builders() {
        var session = new CaptureSession();
        try {
            // With every field unset, buildOutputConfig throws IllegalStateException, and its
            // message is printed.
            session.buildOutputConfig();
        } catch (IllegalStateException ex) {
            System.out.println(ex.getMessage());
        }
        // For the output config the fields hold a Surface, an empty list, 0, 1 and a DynamicRange.
        // The printed surfaceGroupId is read from the built config.
        session.holder = new Surface();
        session.timestamps = List.of();
        session.frameIndex = 0;
        session.lookupMap = 1;
        session.bitmapById = new camera.DynamicRange();
        System.out.println("output config for group " + session.buildOutputConfig().surfaceGroupId);

        // For the audio config, holder and lookupMap take Ranges and the other fields take ints.
        // Clearing those two afterwards makes buildAudioConfig throw IllegalStateException.
        session.holder = new Range<>(64_000, 128_000);
        session.timestamps = 1;
        session.frameIndex = 2;
        session.lookupMap = new Range<>(44_100, 48_000);
        session.bitmapById = 2;
        System.out.println("audio spec bitrate " + session.buildAudioConfig().bitrate);
        session.holder = null;
        session.lookupMap = null;
        try {
            session.buildAudioConfig();
        } catch (IllegalStateException ex) {
            System.out.println(ex.getMessage());
        }

        // The encoder config reads five ints. Setting lookupMap to 0 and bitmapById to -1 makes it
        // throw IllegalArgumentException instead.
        session.holder = 1;
        session.timestamps = 44_100;
        session.frameIndex = 48_000;
        session.lookupMap = 2;
        session.bitmapById = 2;
        System.out.println("encoder config channels " + session.buildEncoderConfig().channelCount);
        session.lookupMap = 0;
        session.bitmapById = -1;
        try {
            session.buildEncoderConfig();
        } catch (IllegalArgumentException ex) {
            System.out.println(ex.getMessage());
        }
    }

    @Test
    public void surfaces() {
        var config = new ProcessorConfig();
        config.primarySurface = new Surface();
        config.auxiliarySurface = new Surface();
        config.secondarySurface = new Surface();
        config.outputs = List.of("preview", "capture");
        // The callback carries the config and two handles whose release prints. frameIndex and
        // lookupMap get the callback and a node that prints each SurfaceOutput it receives.
        var callback = new core.ImageCallback();
        callback.config = config;
        callback.primaryHandle = (ProcessorHandle) () -> System.out.println("primary handle released");
        callback.secondaryHandle = (ProcessorHandle) () -> System.out.println("secondary handle released");
        var session = new CaptureSession();
        session.frameIndex = callback;
        session.lookupMap = (ProcessorNode) output -> {
            var surfaceOutput = (SurfaceOutput) output;
            System.out.println("processor got " + surfaceOutput.getSurface() + ", format " + surfaceOutput.getFormat()
                    + ", primary " + ((OutputSpec) surfaceOutput.getPrimary()).resolution
                    + ", secondary rotation " + ((OutputSpec) surfaceOutput.getSecondary()).rotationDegrees);
        };
        // Idling the looper right after release runs anything that release posted to the main
        // thread.
        session.release();
        ShadowLooper.idleMainLooper();

        var consumer = new StreamConfig();
        consumer.pending = new PendingFuture();
        var primary = new StreamConfig();
        primary.spec = new OutputSpec(new Size(1280, 720), null, null, 0, false);
        primary.hasCameraTransform = true;
        var secondary = new StreamConfig();
        secondary.spec = new OutputSpec(new Size(640, 480), null, null, 0, false);
        // Primary and secondary size info: full-frame rectangles of 1280x720 and 640x480,
        // rotations of 90 and 270, the boolean differing between them, and 34 for both.
        var key = new StreamKey(new SizeInfo(new Rect(0, 0, 1280, 720), 90, false, 34), new SizeInfo(new Rect(0, 0, 640, 480), 270, true, 34));
        var entry = Map.entry(key, consumer);
        // Links once with two camera handles, then again with null handles, and the second link
        // throws IllegalStateException.
        session.linkConsumer(new surface.CameraHandle() { }, new surface.CameraHandle() { }, primary, secondary, entry);
        try {
            session.linkConsumer(null, null, primary, secondary, entry);
        } catch (IllegalStateException ex) {
            System.out.println(ex.getMessage());
        }
        // Completing the consumer's pending future and idling the looper lets any step that waits
        // for the surface run.
        consumer.pending.completer.set("the surface");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void helpers() {
        var session = new CaptureSession();
        // The comparison prints whether getLazyHandler returns one instance each time.
        System.out.println("one handler: " + (session.getLazyHandler() == session.getLazyHandler()));
        session.holder = Robolectric.buildActivity(Activity.class).setup().get();
        // holder decides the thread path. The printed order relative to "posted" shows which
        // runnable ran inline and which waited for the looper.
        session.runOnMainThread(() -> System.out.println("ran at once on the activity's thread"));
        session.holder = RuntimeEnvironment.getApplication();
        session.runOnMainThread(() -> System.out.println("ran later, posted to the main looper"));
        System.out.println("posted");
        ShadowLooper.idleMainLooper();
        // The cast turns 0xAB into -85, so the hex output shows how a negative byte is rendered.
        System.out.println("hex " + CaptureSession.toHexString(new byte[] {(byte) 0xAB, 0x01}));
        CaptureSession.logError(new RuntimeException("boom"));
    }
}
