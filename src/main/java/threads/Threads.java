/*
 * Tools for the main thread: an executor that posts each task to the main looper through a new
 * Handler, and a check that throws IllegalStateException when called from any other thread.
 */
package threads;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class Threads {
    /** Runs each task later on the main thread. */
    public static Executor mainThreadExecutor() {
        return command -> new Handler(Looper.getMainLooper()).post(command);
    }

    public static void checkMainThread() {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Not in application's main thread");
        }
    }
}
