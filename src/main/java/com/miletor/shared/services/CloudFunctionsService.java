/*
 * Declares calls to a named remote function with data, and delivers a typed result to a callback.
 */
package com.miletor.shared.services;

public interface CloudFunctionsService {

    <T> void call(String functionName, Object data, Callback<T> callback);

    interface Callback<T> {

        void onComplete(T result);

    }

}
