/*
 * Funnels every public GET and send overload into one abstract eight-argument send that subclasses
 * implement. Plain variants pass a null authorization. Authenticated variants ask the delegate for
 * a token for the target, so setDelegate must be called before any authenticated call. Only the
 * get variants forward a last-modified date and the caller's request id; the send variants pass a
 * null date and the fixed id "0".
 */
package com.miletor.shared.services;

import com.miletor.shared.model.Identifiable;

import java.util.Date;

public abstract class AbstractNetworkingService implements NetworkingService {

    /**
     * Source of authorization strings, asked again on every authenticated call; nothing here
     * caches its answer.
     */
    protected NetworkingService.Delegate delegate;

    @Override
    public void get(String url, Date lastModified, Identifiable target, String requestId, LastModifiedCallback callback) {
        send(url, "GET", null, null, target, lastModified, requestId, callback);
    }

    @Override
    public void getAuthenticated(String url, Date lastModified, Identifiable target, String requestId, LastModifiedCallback callback) {

        send(url, "GET", delegate.getAuthentication(target), null, target, lastModified, requestId, callback);
    }

    @Override
    @Deprecated
    public void send(String url, String body, Identifiable target, String requestId, Callback callback) {
        this.send(url, body, "POST", target, requestId, callback);
    }

    @Override
    @Deprecated
    public void sendAuthenticated(String url, String body, Identifiable target, String requestId, Callback callback) {
        sendAuthenticated(url, body, "POST", target, requestId, callback);
    }

    @Override
    @Deprecated
    public void send(String url, String body, String method, Identifiable target, String requestId, Callback callback) {

        // The requestId argument is not forwarded; "0" is passed in its place.
        send(url, method, null, body, target, null, "0", callback);
    }

    @Override
    @Deprecated
    public void sendAuthenticated(String url, String body, String method, Identifiable target, String requestId, Callback callback) {

        send(url, method, delegate.getAuthentication(target), body, target, null, "0", callback);
    }

    @Override
    public void send(String url, String body, Identifiable target, Callback callback) {
        this.send(url, body, "POST", target, null, callback);
    }

    @Override
    public void sendAuthenticated(String url, String body, Identifiable target, Callback callback) {
        sendAuthenticated(url, body, "POST", target, callback);
    }

    @Override
    public void send(String url, String body, String method, Identifiable target, Callback callback) {

        send(url, method, null, body, target, null, "0", callback);
    }

    @Override
    public void sendAuthenticated(String url, String body, String method, Identifiable target, Callback callback) {

        send(url, method, delegate.getAuthentication(target), body, target, null, "0", callback);
    }

    /**
     * The parameter order differs from the public overloads: method comes before authorization and
     * body. Because all three are strings, a swapped argument still compiles.
     */
    protected abstract void send(String url, String method, String authorization, String body, Identifiable target, Date ifModifiedSince,
                                 @Deprecated String requestId, Callback callback);

    @Override
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }
}
