package fd;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AsyncTask-style background job: onPreExecute on the caller's (main) thread, doInBackground on the
 * given executor, then onPostExecute on the main Looper unless the task was cancelled.
 */
public abstract class AsyncLoadTask<Params, Progress, Result> {

    /** Shared executor for the app's background jobs. */
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, job -> {
        Thread thread = new Thread(job, "AsyncLoadTask");
        thread.setDaemon(true);
        return thread;
    });

    private final AtomicBoolean cancelled = new AtomicBoolean();
    private Future<?> future;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncLoadTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
        onPreExecute();
        final Runnable job = () -> {
            final Result result;
            try {
                result = cancelled.get() ? null : doInBackground(params);
            } catch (RuntimeException e) {
                Log.e("AsyncLoadTask", getClass().getName() + " failed", e);
                throw e;
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!cancelled.get()) {
                    onPostExecute(result);
                }
            });
        };
        if (executor instanceof ExecutorService) {
            future = ((ExecutorService) executor).submit(job);
        } else {
            executor.execute(job);
        }
        return this;
    }

    /**
     * Stops the task: onPostExecute is not called; with mayInterrupt a running doInBackground is
     * interrupted.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        boolean was = cancelled.getAndSet(true);
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
        return !was;
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }
}
