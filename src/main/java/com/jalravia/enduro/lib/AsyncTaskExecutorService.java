/*
 * Runs a job in three stages. execute posts to a main-thread handler, which calls onPreExecute and
 * then hands doInBackground to a single background worker. The worker's result is posted back to
 * the main thread for onPostExecute. publishProgress likewise posts onProgressUpdate to the main
 * thread. Each instance owns its own one-thread executor, so repeated execute calls on one
 * instance run their background parts one after another.
 */
package com.jalravia.enduro.lib;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncTaskExecutorService<Params, Progress, Result> {
    private Handler handler;

    private final ExecutorService executor;

    protected AsyncTaskExecutorService() {
        // Daemon threads do not keep the JVM from exiting.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params params);

    protected abstract void onPostExecute(Result result);

    public void execute() {
        execute(null);
    }
    public Handler getHandler()
    {
        // Builds the main-looper handler on first use; later calls reuse it.
        if (handler==null)
            synchronized (AsyncTaskExecutorService.class)
            {
                handler=new Handler(Looper.getMainLooper());
            }
        return handler;
    }
    /**
     * Params may be null, as the no-argument overload passes.
     */
    public void execute(final Params params) {
        getHandler().post(() -> {
            onPreExecute();
            executor.execute(() -> {
                final Result result = doInBackground(params);
                getHandler().post(() -> onPostExecute(result));
            });
        });
    }

    protected void onProgressUpdate(Progress progress) {
    }

    public void publishProgress(final Progress progress) {
        getHandler().post(() -> onProgressUpdate(progress));
    }
}
