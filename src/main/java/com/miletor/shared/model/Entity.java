/*
 * Base of the model types, where listener registration is optional: the default methods do nothing
 * unless an implementation overrides them. Callback reports whether a store succeeded, and
 * UpdateListener reports a changed key and value.
 */
package com.miletor.shared.model;

import app.json.JsonIgnore;

public interface Entity {
    @JsonIgnore
    default void setOnUpdateListener(UpdateListener listener) {
        return;
    }

    @JsonIgnore
    default void removeUpdateListeners() {
        return;
    }

    @JsonIgnore
    default void removeUpdateListener(Entity.UpdateListener listener) {
        return;
    }

    public interface Callback {
        public void onStored(boolean success);
    }

    public interface UpdateListener {
        public void onUpdated(String key, String value);

    }
}
