// Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks), which needs the
// device's Play services: this host has none. A task here is already complete when it is handed
// out; its listeners run on the main thread, as Play services runs them.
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

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /** The result, or the failure when it is of exceptionType; any other failure is thrown unchecked. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            // Play services wraps such a failure in RuntimeExecutionException; here it is a plain
            // RuntimeException.
            throw new RuntimeException(exception);
        }
        return result;
    }
}
