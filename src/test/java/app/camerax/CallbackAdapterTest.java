/*
 * Robolectric tests of CallbackAdapter, built from a case number and a target and then used as a
 * future resolver for CallbackToFutureAdapter, an image listener, a consumer, a function or a
 * result handler. Each test pairs a case number with the kind of target that case works on and
 * checks the effect on that target: releasing every camera of a CaptureSession on shutdown,
 * completing futures, counting frames, reporting image errors and queuing timestamped values.
 */
package app.camerax;

import app.capture.CaptureSession;
import app.concurrent.CallbackToFutureAdapter;
import app.concurrent.CompleterFuture;
import app.core.CameraHandle;
import app.errors.ErrorEvent;
import app.errors.ErrorState;
import app.listenable.ListenableResult;
import app.processing.ImageCallback;
import app.surface.SurfaceOutput;
import app.timeline.QueuedValue;
import app.timeline.TimedValue;
import app.timeline.ValueQueue;

import caption.CaptionSource;

import camera.CameraException;
import camera.ConfigException;

import core.CameraFactory;

import edge.PendingFuture;

import com.google.common.util.concurrent.MoreExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CallbackAdapterTest {
    /**
     * Its release returns a future the test completes by hand, deciding when each camera counts as
     * released.
     */
    static final class Camera implements CameraHandle {
        final CompleterFuture released = new CompleterFuture();

        @Override
        public ListenableResult release() {
            return this.released;
        }
    }

    /**
     * Builds a CaptureSession holding one camera per distinct id; an empty id makes getCamera
     * throw CameraException, and the caller then sees ConfigException.
     */
    static CaptureSession repository(List<String> ids) throws ConfigException {
        var repository = new CaptureSession();
        repository.holder = new Object();
        repository.timestamps = new LinkedHashMap<>();
        repository.frameIndex = new HashSet<>();
        repository.addCameras(new CameraFactory(ids) {
            @Override
            public Object getCamera(String id) throws CameraException {
                if (id.isEmpty()) {
                    throw new CameraException("no id");
                }
                return new Camera();
            }
        });
        return repository;
    }

    @Test
    public void shutdownReleasesEveryCameraAndCompletesWhenAllAreReleased() throws Exception {
        // Ids 0, 1, 0 give two cameras: the repeated id adds none.
        var repository = repository(List.of("0", "1", "0"));
        var cameras = new ArrayList<Camera>(repository.snapshotValues());
        assertEquals(2, cameras.size());
        var state = new ShutdownState(repository, MoreExecutors.directExecutor());
        var shutdown = CallbackToFutureAdapter.getFuture(new CallbackAdapter(0, state));
        var pending = repository.lookupMap;
        // A second shutdown on the same state keeps the pending lookupMap rather than starting
        // anew, and both futures finish together.
        var second = CallbackToFutureAdapter.getFuture(new CallbackAdapter(0, state));
        assertSame(pending, repository.lookupMap);
        cameras.get(0).released.set(null);
        // One release is not enough; both futures complete only once the last camera is released,
        // which also empties the repository.
        assertFalse(shutdown.isDone() || second.isDone());
        cameras.get(1).released.set(null);
        assertTrue(shutdown.isDone() && second.isDone());
        assertNull(repository.lookupMap);
        assertTrue(repository.snapshotValues().isEmpty());

        // With no cameras there is nothing to wait for, so shutdown completes at once.
        assertTrue(CallbackToFutureAdapter.getFuture(new CallbackAdapter(0, new ShutdownState(repository(List.of()), MoreExecutors.directExecutor()))).isDone());
        assertThrows(ConfigException.class, () -> repository(List.of("")));
    }

    @Test
    public void completersCompleteTheirFutures() throws Exception {
        var answered = new ArrayList<Object>();
        var fetch = CallbackToFutureAdapter.getFuture(new CallbackAdapter(4, (app.dispatch.RequestHandler) answered::add));
        // The handler runs from the main looper, so neither it nor the future has run until the
        // looper is idled.
        assertFalse(fetch.isDone());
        ShadowLooper.idleMainLooper();
        assertEquals(1, answered.size());
        assertTrue(fetch.isDone());

        var pending = new PendingFuture();
        pending.completer.set("surface");
        assertEquals("surface", pending.getFuture().get());

        var output = new SurfaceOutput("surface", 1, null, null);
        assertFalse(output.getCloseFuture().isDone());
        output.close();
        assertTrue(output.getCloseFuture().isDone());
    }

    @Test
    public void framesAreCountedAndImagesOrErrorsHandedOn() {
        var closed = new ArrayList<Object>();
        AutoCloseable image = () -> closed.add("image");
        var tracker = new FrameTracker();
        // Case 1 counts every frame, a null image included, and closes only the image it got.
        new CallbackAdapter(1, tracker).onImageAvailable(() -> image);
        new CallbackAdapter(1, tracker).onImageAvailable(() -> null);
        assertEquals(2, tracker.getFrameCount());
        assertEquals(1, closed.size());

        var images = new ArrayList<Object>();
        var errors = new ArrayList<ErrorEvent>();
        var state = new ErrorState[1];
        var callback = new ImageCallback() {
            @Override
            public Object getErrorState() {
                return state[0];
            }

            @Override
            public void onImage(AutoCloseable image) {
                images.add(image);
            }

            @Override
            public void reportError(ErrorEvent event) {
                errors.add(event);
            }
        };
        var adapter = new CallbackAdapter(2, callback);
        // With no error state, a missing image is dropped silently and a present one goes to
        // onImage.
        adapter.onImageAvailable(() -> image);
        adapter.onImageAvailable(() -> null);
        assertEquals(List.of(image), images);
        assertTrue(errors.isEmpty());
        state[0] = new ErrorState(7);
        // Once an error state exists, a null image reports its code 7 with no cause, and a failing
        // acquire reports the thrown exception as the cause.
        adapter.onImageAvailable(() -> null);
        adapter.onImageAvailable(() -> {
            throw new IllegalStateException("closed");
        });
        assertEquals(7, errors.get(0).getErrorCode());
        assertNull(errors.get(0).getException().getCause());
        assertTrue(errors.get(1).getException().getCause() instanceof IllegalStateException);
    }

    @Test
    public void valuesAreQueuedAndHandedOn() throws Exception {
        var emitted = new ArrayList<Long>();
        var queue = new ValueQueue(100, o -> emitted.add(((QueuedValue) o).getTimestamp()));
        var unset = new ValueQueue(CaptionSource.UNSET, o -> emitted.add(((QueuedValue) o).getTimestamp()));
        // The queue created with 100 hands on 100 and 150 but not 99, while the UNSET queue hands
        // on all; the loop order gives -99, 100, -100, 150, -150, and the queue still keeps all
        // three.
        for (long timestamp : new long[] {99, 100, 150}) {
            new CallbackAdapter(22, queue).accept(new TimedValue(timestamp, "v", "arg"));
            new CallbackAdapter(22, unset).accept(new TimedValue(-timestamp, "v", "arg"));
        }
        assertEquals(List.of(-99L, 100L, -100L, 150L, -150L), emitted);
        assertEquals(3, queue.getQueue().size());
        // Each queued entry's value is the list of the value and its argument.
        assertEquals(List.of("v", "arg"), queue.getQueue().get(0).getValue());

        var heard = new ArrayList<Object>();
        // Case 23 acts on whichever target it holds: a Listener gets the value, a Converter's
        // result is returned, and a Binding passes itself to the host.
        new CallbackAdapter(23, (app.events.Listener) value -> heard.add(value.getValue())).accept(new TimedValue(1, "heard", null));
        var converted = new CompleterFuture();
        assertSame(converted, new CallbackAdapter(23, (app.convert.Converter) o -> converted).apply("x"));
        app.binding.Binding binding = new app.binding.Binding() { };
        new CallbackAdapter(23, binding).onResult((app.binding.BindingHost) heard::add);
        assertEquals(List.of("heard", binding), heard);
    }
}
