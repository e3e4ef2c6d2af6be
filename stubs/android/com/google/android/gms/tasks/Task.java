/*
 * Stand-in for Google Play services' Task (com.google.android.gms:play-services-tasks): the result
 * of an asynchronous call. Only the members the app calls; listeners run on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * Gives null when the task failed, where the library's getResult throws
     * RuntimeExecutionException instead.
     */
    public TResult getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
