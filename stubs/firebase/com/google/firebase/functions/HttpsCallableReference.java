// Stand-in for Cloud Functions' callable reference: calls one function of the local backend.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.TimeUnit;

public class HttpsCallableReference {
    private final FirebaseFunctions functions;
    private final String name;
    private long timeoutMillis = 70_000;

    HttpsCallableReference(FirebaseFunctions functions, String name) {
        this.functions = functions;
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return functions.call(name, null);
    }

    public Task<HttpsCallableResult> call(Object data) {
        return functions.call(name, data);
    }

    /** Kept for callers; the local backend answers well within any timeout. */
    public void setTimeout(long timeout, TimeUnit units) {
        timeoutMillis = units.toMillis(timeout);
    }

    public long getTimeout() {
        return timeoutMillis;
    }
}
