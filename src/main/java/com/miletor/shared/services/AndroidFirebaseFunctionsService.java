/*
 * Calls a named Firebase HTTPS callable function with the given data and hands the outcome to the
 * callback asynchronously.
 */
package com.miletor.shared.services;

import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

public class AndroidFirebaseFunctionsService implements CloudFunctionsService {

    private static final String TAG = AndroidFirebaseFunctionsService.class.getSimpleName();

    @Override
    public <T> void call(String name, Object data, Callback<T> callback) {

        FirebaseFunctions.getInstance()

                .getHttpsCallable(name)
                .call(data)
                .addOnCompleteListener(task -> {

                    if (task.isSuccessful()) {

                        HttpsCallableResult result = task.getResult();

                        // The cast to T is unchecked, so a type mismatch shows up only where the
                        // caller uses the value. A failed call yields null, just like a call whose
                        // result data is null.
                        callback.onComplete((T) result.getData());
                    } else {
                        callback.onComplete(null);
                    }
                });
    }
}
