// Stand-in for Google Play services tasks (not here): the outcome of an asynchronous call. The
// stand-in services complete it; its listeners are called later on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException(exception);
        }
        return result;
    }

    public synchronized Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete) {
            mainHandler.post(() -> listener.onComplete(this));
        } else {
            listeners.add(listener);
        }
        return this;
    }

    /** Completes the task with a result. For the stand-in services. */
    public void setResult(TResult result) {
        complete(result, null);
    }

    /** Completes the task with a failure. For the stand-in services. */
    public void setException(Exception exception) {
        complete(null, exception);
    }

    private synchronized void complete(TResult result, Exception exception) {
        this.complete = true;
        this.result = result;
        this.exception = exception;
        for (OnCompleteListener<TResult> listener : listeners) {
            mainHandler.post(() -> listener.onComplete(this));
        }
        listeners.clear();
    }
}
