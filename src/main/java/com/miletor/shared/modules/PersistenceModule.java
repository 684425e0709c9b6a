/*
 * Holds a PersistenceService for a context-bound module that is reached through a Kotlin-style
 * companion. getInstance forwards to Companion, a LazyValue set up with
 * PersistenceModuleConstructor. That constructor object calls the public marker constructor, which
 * calls the private one. The persistenceService field set here is inherited from
 * EquipmentDiscoveryListener.
 */
package com.miletor.shared.modules;

import android.content.Context;

import com.miletor.shared.services.PersistenceService;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PersistenceModule extends EquipmentDiscoveryListener {
    public static final Companion Companion = new Companion(null);
    private static final String TAG = PersistenceModule.class.getSimpleName();

    private final Context context;

    private PersistenceModule(Context context) {
        this.context = context;
    }

    /**
     * The argument is passed to Intrinsics.checkNotNullParameter under the name "persistenceService"
     * before it is stored.
     */
    public final void setPersistenceService(PersistenceService persistenceService) {
        Intrinsics.checkNotNullParameter(persistenceService, "persistenceService");
        this.persistenceService = persistenceService;
    }

    /**
     * The marker argument is ignored; this overload only lets PersistenceModuleConstructor reach
     * the private constructor.
     */
    public PersistenceModule(Context context, DefaultConstructorMarker marker) {
        this(context);
    }

    /**
     * The Kotlin-style entry point: one instance, built from the first context given.
     */
    public static PersistenceModule getInstance(Context context) {
        return Companion.getInstance(context);
    }

    public static final class Companion extends LazyValue<PersistenceModule> {
        private Companion() {
            super(PersistenceModuleConstructor.instance);
        }

        /**
         * The marker is ignored here too; the static Companion field builds its instance by
         * passing null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
