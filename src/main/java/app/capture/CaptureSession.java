/*
 * Holds five untyped fields whose meaning depends on the method in use, since each method casts
 * them to the type it needs. The caption constructor fills them with a caption source, an
 * unmodifiable frame map, two lookup maps and a sorted array of event times, which
 * findTimestampIndex, getTimestamp, size and buildCaptions then read as a Pipeline. Other methods
 * treat the same fields as builder properties for output, audio and encoder configs, as camera
 * state for release and linkConsumer, as a camera map locked on holder, or as Android context and
 * Bluetooth scan state. Callers must fill each field with the type their method expects, or the
 * casts throw ClassCastException.
 */
package app.capture;

import camera.DynamicRange;
import camera.ProcessorHandle;
import camera.OutputSpec;
import camera.ConfigException;
import camera.CameraException;
import camera.StringUtil;

import processor.ProcessorTask;
import processor.ProcessorConfig;
import processor.ProcessorNode;

import surface.CameraHandle;
import surface.Surface;
import surface.SurfaceConfig;

import log.Logger;

import callback.CallbackHandler;
import callback.CallbackTask;

import futures.Futures;

import edge.PendingFuture;
import edge.PendingStep;
import edge.StreamConfig;

import playback.Pipeline;

import util.SearchUtil;

import handler.LazyHandler;

import caption.CaptionSource;
import caption.CaptionStyle;
import caption.SpanMarker;

import cue.CaptionBuilder;
import cue.CaptionCue;

import encoder.AudioEncoderConfig;

import audio.AudioSpec;

import stream.StreamKey;

import spec.SizeInfo;

import status.EventLog;

import threads.Threads;

import com.google.common.base.Preconditions;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.util.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import app.bluetooth.ScanResultCallback;
import core.CameraFactory;
import core.ImageCallback;

public final class CaptureSession implements Pipeline {
    /**
     * Each of these fields is typed Object and reinterpreted per method, so changing what one
     * field holds affects every method that casts it.
     */
    public Object frameIndex;
    public Object bitmapById;
    public Object lookupMap;
    public Object holder;
    public Object timestamps;
    public static int instanceCount;

    /**
     * The map is wrapped unmodifiable, while the lookup and bitmap maps are stored as passed, so
     * later changes to them by the caller are seen here.
     */
    public CaptureSession(CaptionSource captionSource, HashMap map, HashMap lookup, HashMap bitmaps) {
        this.holder = captionSource;
        this.lookupMap = lookup;
        this.bitmapById = bitmaps;
        this.frameIndex = Collections.unmodifiableMap(map);
        // A TreeSet sorts and de-duplicates the event times, so times {5, 1, 5} become the array
        // [1, 5], which the binary search in findTimestampIndex needs.
        final TreeSet<Long> set = new TreeSet<>();
        captionSource.collectEventTimes(set, false);
        final long[] timestamps = new long[set.size()];
        int index = 0;
        for (final Long time : set) {
            timestamps[index] = time;
            ++index;
        }
        this.timestamps = timestamps;
    }

    /**
     * Each byte becomes two uppercase digits, so the output is twice the input length and an empty
     * array gives an empty string.
     */
    public static String toHexString(final byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 2];
        final char[] digits = "0123456789ABCDEF".toCharArray();
        for (int i = 0; i < bytes.length; ++i) {
            final byte b = bytes[i];
            final int offset = i * 2;
            // Masking with 0xFF stops sign extension: byte 0xAF is -81, and (b & 0xFF) >>> 4 gives
            // 10 ('A') while b & 0xF gives 15 ('F'), so the output is "AF".
            hexChars[offset] = digits[(b & 0xFF) >>> 4];
            hexChars[offset + 1] = digits[b & 0xF];
        }
        return new String(hexChars);
    }

    /**
     * Logs "<SimpleName>, Message: <message>, Stacktrace: <trace>" at error level, and a null
     * message is appended as the text "null".
     */
    public static void logError(final Throwable t) {
        final String simpleName = t.getClass().getSimpleName();
        final String message = t.getMessage();
        final String stackTraceString = Log.getStackTraceString(t);
        final StringBuilder sb = new StringBuilder();
        sb.append(", Message: ");
        sb.append(message);
        sb.append(", Stacktrace: ");
        sb.append(stackTraceString);
        Log.e("WebChromeClientImpl", simpleName + sb.toString());
    }

    @Override
    public int findTimestampIndex(final long timeUs) {
        // Any search result at or past the array length is turned into -1, so callers never get an
        // index that getTimestamp would reject.
        final long[] array = (long[]) this.timestamps;
        int index = SearchUtil.binarySearchCeil(array, timeUs, false);
        if (index >= array.length) {
            index = -1;
        }
        return index;
    }

    /**
     * Each null field appends its label to message, and the labels accumulate in a fixed order. On
     * a fresh instance from the no-argument constructor, all five labels are reported in one
     * exception.
     */
    public SurfaceConfig buildOutputConfig() {
        String message = "";
        if (this.holder == null) {
            message = " surface";
        }
        String missingShared = message;
        if (this.timestamps == null) {
            missingShared = message.concat(" sharedSurfaces");
        }
        String missingMirror = missingShared;
        if (this.frameIndex == null) {
            missingMirror = StringUtil.concat(missingShared, " mirrorMode");
        }
        String missingGroup = missingMirror;
        if (this.lookupMap == null) {
            missingGroup = StringUtil.concat(missingMirror, " surfaceGroupId");
        }
        // For example, if only holder and bitmapById are null, message is " surface dynamicRange"
        // and the exception reads "Missing required properties: surface dynamicRange".
        if (this.bitmapById == null) {
            message = StringUtil.concat(missingGroup, " dynamicRange");
        }
        else {
            message = missingGroup;
        }
        if (!message.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + message);
        }
        // The casts happen only after every field is known to be non-null, but a field of the
        // wrong type still throws ClassCastException here.
        return new SurfaceConfig((Surface)this.holder, (List)this.timestamps, (Integer)this.frameIndex, (Integer)this.lookupMap, (DynamicRange)this.bitmapById);
    }

    /**
     * Only holder and lookupMap are required; timestamps, frameIndex and bitmapById pass into
     * AudioSpec as they are, null included.
     */
    public AudioSpec buildAudioConfig() {
        String message = "";
        if (this.holder == null) {
            message = " bitrate";
        }
        String missingRate = message;
        if (this.lookupMap == null) {
            missingRate = StringUtil.concat(message, " sampleRate");
        }
        if (!missingRate.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + missingRate);
        }
        return new AudioSpec((Range)this.holder, (Integer)this.timestamps, (Integer)this.frameIndex, (Range)this.lookupMap, (Integer)this.bitmapById);
    }

    public AudioEncoderConfig buildEncoderConfig() {
        String message = "";
        if (!message.isEmpty()) {
            throw new IllegalStateException("Missing required properties:" + message);
        }
        // Unboxing throws NullPointerException if any of these five fields is null, so all must be
        // set before this method is called.
        final int audioSource = (Integer)this.holder;
        final int captureSampleRate = (Integer)this.timestamps;
        final int encodeSampleRate = (Integer)this.frameIndex;
        final int channelCount = (Integer)this.lookupMap;
        final int audioFormat = (Integer)this.bitmapById;
        // The config is built before validation but returned only if every check below passes.
        final AudioEncoderConfig audioEncoderConfig = new AudioEncoderConfig(audioSource, captureSampleRate, encodeSampleRate, channelCount, audioFormat);
        // The value -1 counts as unset for audioSource and audioFormat, while the sample rates and
        // channel count must be positive. For example, audioSource -1 with channelCount 0 gives
        // "Required settings missing or non-positive: audioSource channelCount".
        String missingSource = message;
        if (audioSource == -1) {
            missingSource = message + " audioSource";
        }
        String missingCapture = missingSource;
        if (captureSampleRate <= 0) {
            missingCapture = missingSource + " captureSampleRate";
        }
        String missingEncode = missingCapture;
        if (encodeSampleRate <= 0) {
            missingEncode = StringUtil.concat(missingCapture, " encodeSampleRate");
        }
        String missingChannels = missingEncode;
        if (channelCount <= 0) {
            missingChannels = StringUtil.concat(missingEncode, " channelCount");
        }
        if (audioFormat == -1) {
            message = StringUtil.concat(missingChannels, " audioFormat");
        }
        else {
            message = missingChannels;
        }
        if (!message.isEmpty()) {
            throw new IllegalArgumentException("Required settings missing or non-positive:" + message);
        }
        return audioEncoderConfig;
    }

    /**
     * Closes the processor's surfaces and, on the main-thread executor, attaches a ProcessorTask
     * to each one's termination future, tagged 0 for primary, 1 for auxiliary and 2 for secondary.
     */
    public void release() {
        Threads.checkMainThread();
        final ImageCallback imageCallback = (ImageCallback)this.frameIndex;
        // Calling getClass() throws NullPointerException if frameIndex holds null, which ends the
        // release before any surface is closed.
        imageCallback.getClass();
        Threads.checkMainThread();
        final ProcessorConfig processorConfig = (ProcessorConfig)imageCallback.config;
        Objects.requireNonNull(processorConfig);
        final ProcessorHandle processorHandle = (ProcessorHandle)imageCallback.primaryHandle;
        Objects.requireNonNull(processorHandle);
        final ProcessorHandle secondaryHandle = (ProcessorHandle)imageCallback.secondaryHandle;
        final Surface primarySurface = processorConfig.primarySurface;
        Objects.requireNonNull(primarySurface);
        primarySurface.close();
        final Surface closedSurface = processorConfig.primarySurface;
        Objects.requireNonNull(closedSurface);
        // Futures.nonCancelling wraps the termination future, so cancelling the listener's chain
        // does not cancel the surface's own termination.
        Futures.nonCancelling(closedSurface.terminationFuture).addListener(new ProcessorTask(processorHandle, 0), Threads.mainThreadExecutor());
        final Surface auxiliarySurface = processorConfig.auxiliarySurface;
        if (auxiliarySurface != null) {
            auxiliarySurface.close();
            // The auxiliary task gets a null handle, unlike the primary and secondary tasks.
            Futures.nonCancelling(processorConfig.auxiliarySurface.terminationFuture).addListener(new ProcessorTask(null, 1), Threads.mainThreadExecutor());
        }
        // The secondary surface is handled only when the config lists more than one output.
        if (processorConfig.outputs.size() > 1) {
            final Surface secondarySurface = processorConfig.secondarySurface;
            if (secondarySurface != null) {
                secondarySurface.close();
                Futures.nonCancelling(processorConfig.secondarySurface.terminationFuture).addListener(new ProcessorTask(secondaryHandle, 2), Threads.mainThreadExecutor());
            }
        }
        ((ProcessorNode)this.lookupMap).getClass();
    }

    /**
     * The entry's key supplies per-stream crop, rotation and mirroring, and its value is the
     * consumer being linked. A camera handle goes into an OutputSpec only when its stream has
     * hasCameraTransform set.
     */
    public void linkConsumer(final CameraHandle primaryCamera, final CameraHandle secondaryCamera, final StreamConfig primaryStream, final StreamConfig secondaryStream, final Map.Entry entry) {
        final StreamConfig consumer = (StreamConfig)entry.getValue();
        final OutputSpec primarySpec = new OutputSpec(primaryStream.spec.resolution, ((StreamKey)entry.getKey()).primary.cropRect, primaryStream.hasCameraTransform ? primaryCamera : null, ((StreamKey)entry.getKey()).primary.rotationDegrees, ((StreamKey)entry.getKey()).primary.mirroring);
        final OutputSpec secondarySpec = new OutputSpec(secondaryStream.spec.resolution, ((StreamKey)entry.getKey()).secondary.cropRect, secondaryStream.hasCameraTransform ? secondaryCamera : null, ((StreamKey)entry.getKey()).secondary.rotationDegrees, ((StreamKey)entry.getKey()).secondary.mirroring);
        final SizeInfo primaryInfo = ((StreamKey)entry.getKey()).primary;
        consumer.getClass();
        Threads.checkMainThread();
        consumer.checkNotClosed();
        // linked is set before the futures are chained, so a second call throws
        // IllegalStateException instead of attaching a second callback.
        Preconditions.checkState(!consumer.linked, "Consumer can only be linked once.");
        consumer.linked = true;
        final PendingFuture pending = consumer.pending;
        // The PendingStep transform and the CallbackTask both run on the main-thread executor,
        // after the consumer's pending future completes.
        Futures.addCallback(Futures.transform(pending.getFuture(), new PendingStep(consumer, pending, primaryInfo.outputFormat, primarySpec, secondarySpec), Threads.mainThreadExecutor()), new CallbackTask(15, this, consumer), Threads.mainThreadExecutor());
    }

    /**
     * Copies the map's values under the same lock that addCameras uses, giving a snapshot in
     * insertion order that later puts do not change. Equal values collapse into one entry.
     */
    public final LinkedHashSet snapshotValues() {
        synchronized (this.holder) {
            return new LinkedHashSet(((LinkedHashMap)this.timestamps).values());
        }
    }

    @Override
    public long getTimestamp(final int index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0 to size() - 1.
        return ((long[])this.timestamps)[index];
    }

    /**
     * Creates the LazyHandler on the first call and caches it in lookupMap, so later calls return
     * the same instance.
     */
    public CallbackHandler getLazyHandler() {
        if ((LazyHandler)this.lookupMap == null) {
            this.lookupMap = new LazyHandler(this);
        }
        return (LazyHandler)this.lookupMap;
    }

    public final void addCameras(final CameraFactory factory) throws ConfigException {
        synchronized (this.holder) {
            try {
                factory.getClass();
                // Copying into a LinkedHashSet drops duplicate ids while keeping the factory's
                // order.
                final LinkedHashSet<String> set = new LinkedHashSet<>(factory.cameraIds);
                for (final String str : set) {
                    Logger.debug("CameraRepository", "Added camera: " + str);
                    ((LinkedHashMap)this.timestamps).put(str, factory.getCamera(str));
                }
            }
            catch (final CameraException ex) {
                // The CameraException is wrapped as a ConfigException, and cameras put before the
                // failure stay in the map.
                throw new ConfigException(ex);
            }
        }
    }

    @Override
    public List buildCaptions(final long timeUs) {
        // Gathers image pairs and per-region text builders for timeUs, applies regions to fill
        // styles, then turns each into a cue. A region with no style entry throws
        // NullPointerException through getClass().
        final CaptionSource captionSource = (CaptionSource)this.holder;
        final ArrayList imageList = new ArrayList<>();
        captionSource.collectImages(timeUs, captionSource.regionId, imageList);
        final TreeMap textBuilders = new TreeMap<>();
        captionSource.collectText(timeUs, false, captionSource.regionId, textBuilders);
        final HashMap styles = (HashMap)this.lookupMap;
        captionSource.applyRegions(timeUs, (Map)this.frameIndex, styles, captionSource.regionId, textBuilders);
        final ArrayList cues = new ArrayList<>();
        for (final Pair pair : (ArrayList<Pair>) imageList) {
            // Images whose id has no Base64 string in bitmapById are skipped without a cue.
            final String obj = (String) ((HashMap)this.bitmapById).get(pair.second);
            if (obj == null) {
                continue;
            }
            final byte[] decode = Base64.decode(obj, Base64.DEFAULT);
            final Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            final CaptionStyle captionStyle = (CaptionStyle)styles.get(pair.first);
            captionStyle.getClass();
            // Only line, lineAnchor, position, width, height and verticalType come from the style,
            // and the other arguments are fixed.
            cues.add(new CaptionCue(null, null, null, bitmap, captionStyle.line, 0, captionStyle.lineAnchor, captionStyle.position, 0, Integer.MIN_VALUE, -Float.MAX_VALUE, captionStyle.width, captionStyle.height, false, Color.BLACK, captionStyle.verticalType, 0.0f));
        }
        for (final Map.Entry entry : (Set<Map.Entry>) textBuilders.entrySet()) {
            final CaptionStyle style = (CaptionStyle)styles.get(entry.getKey());
            style.getClass();
            final CaptionBuilder captionBuilder = (CaptionBuilder)entry.getValue();
            final CharSequence text = captionBuilder.text;
            text.getClass();
            final SpannableStringBuilder spannableStringBuilder = (SpannableStringBuilder)text;
            // Text covered by each SpanMarker span is removed before whitespace is normalised.
            for (final SpanMarker span : spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), SpanMarker.class)) {
                spannableStringBuilder.replace(spannableStringBuilder.getSpanStart(span), spannableStringBuilder.getSpanEnd(span), "");
            }
            // Collapses each run of spaces to a single space by deleting all but the last space.
            // After that, the steps strip a leading space, a space after a newline, a trailing
            // space, a space before a newline and one trailing newline. For example, "  a   b \n c
            // " becomes " a b \n c " and ends as "a b\nc".
            for (int i = 0; i < spannableStringBuilder.length(); ++i) {
                if (spannableStringBuilder.charAt(i) == ' ') {
                    int j;
                    for (j = i + 1; j < spannableStringBuilder.length() && spannableStringBuilder.charAt(j) == ' '; ++j) {}
                    final int spaceCount = j - (i + 1);
                    if (spaceCount > 0) {
                        spannableStringBuilder.delete(i, spaceCount + i);
                    }
                }
            }
            if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(0) == ' ') {
                spannableStringBuilder.delete(0, 1);
            }
            for (int k = 0; k < spannableStringBuilder.length() - 1; ++k) {
                if (spannableStringBuilder.charAt(k) == '\n' && spannableStringBuilder.charAt(k + 1) == ' ') {
                    spannableStringBuilder.delete(k + 1, k + 2);
                }
            }
            if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(spannableStringBuilder.length() - 1) == ' ') {
                spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
            }
            for (int l = 0; l < spannableStringBuilder.length() - 1; ++l) {
                if (spannableStringBuilder.charAt(l) == ' ' && spannableStringBuilder.charAt(l + 1) == '\n') {
                    spannableStringBuilder.delete(l, l + 1);
                }
            }
            if (spannableStringBuilder.length() > 0 && spannableStringBuilder.charAt(spannableStringBuilder.length() - 1) == '\n') {
                spannableStringBuilder.delete(spannableStringBuilder.length() - 1, spannableStringBuilder.length());
            }
            // Style fields are copied onto the builder only after the text is cleaned, so build()
            // sees both.
            captionBuilder.line = style.line;
            captionBuilder.lineType = style.lineType;
            captionBuilder.lineAnchor = style.lineAnchor;
            captionBuilder.position = style.position;
            captionBuilder.size = style.width;
            captionBuilder.textSize = style.textSize;
            captionBuilder.textSizeType = style.textSizeType;
            captionBuilder.verticalType = style.verticalType;
            cues.add(captionBuilder.build());
        }
        return cues;
    }

    /**
     * An Activity's runOnUiThread runs the runnable at once if already on the UI thread. Any other
     * context always posts it to the main Looper's queue.
     */
    public void runOnMainThread(final Runnable runnable) {
        final Context context = (Context)this.holder;
        if (context instanceof Activity) {
            ((Activity)context).runOnUiThread(runnable);
            return;
        }
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Records a fixed label in the event log, then starts a low-latency LE scan with no filters,
     * or stops it. Nothing is started or stopped while the adapter is disabled.
     */
    public void setScanEnabled(final boolean scanEnabled) {
        ((EventLog)this.frameIndex).record("\u84dd\u7259\u626b\u63cf");
        final ScanResultCallback scanResultCallback = (ScanResultCallback)this.bitmapById;
        final BluetoothAdapter bluetoothAdapter = (BluetoothAdapter)this.timestamps;
        if (scanEnabled) {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.getBluetoothLeScanner().startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanResultCallback);
            }
        }
        else if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanResultCallback);
        }
    }

    @Override
    public int size() {
        // Equals the number of distinct event times collected in the constructor.
        return ((long[])this.timestamps).length;
    }

    /**
     * Leaves every field null, so each builder method must have its fields set before it is
     * called.
     */
    public CaptureSession() {}
}
