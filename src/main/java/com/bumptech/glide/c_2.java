package com.bumptech.glide;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;

public final class c_2 {
    /** Runs each task later on the main thread. */
    public static Executor M() {
        return command -> new Handler(Looper.getMainLooper()).post(command);
    }

    /** Runs each task at once on the calling thread. */
    public static Executor p() {
        return MoreExecutors.directExecutor();
    }

    public static void l(String message, boolean ok) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
