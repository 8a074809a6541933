/*
 * Defers a camera initialization step. When run, it queues a CameraInitStep built from the owner,
 * its app context, the executor, the completer and the start time onto that same executor.
 */
package app.dispatch;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.Executor;

public final class CameraInitTask implements Runnable {

    public final Executor executor;
    public final long startTime;
    public final CameraX owner;
    public final CallbackToFutureAdapter.Completer completer;

    public CameraInitTask(CameraX owner, Executor executor, long startTime,
                          CallbackToFutureAdapter.Completer completer) {
        this.owner = owner;
        this.executor = executor;
        this.startTime = startTime;
        this.completer = completer;
    }

    @Override
    public final void run() {
        // The step is queued rather than run inline, so run returns at once.
        executor.execute(new CameraInitStep(owner,
                owner.appContext, executor, completer, startTime,
                        0));
    }
}
