/*
 * Acts as a one-argument function that turns a Context into a new PersistenceModule, and serves as
 * the factory for PersistenceModule's Companion. invoke casts its argument to Context, and create
 * rejects a null context through Intrinsics before calling the marker constructor.
 */
package com.miletor.shared.modules;

import android.content.Context;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

final class PersistenceModuleConstructor extends FunctionReferenceImpl implements Function1 {
    public static final PersistenceModuleConstructor instance = new PersistenceModuleConstructor();

    public final PersistenceModule create(Context p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        return new PersistenceModule(p0, null);
    }

    PersistenceModuleConstructor() {
        // The super arguments describe the referenced constructor: arity 1, owner
        // PersistenceModule, and its name and JVM signature.
        super(1, PersistenceModule.class, "<init>", "<init>(Landroid/content/Context;)V", 0);
    }

    @Override
    public Object invoke(Object o) {
        return create((Context) o);
    }
}
