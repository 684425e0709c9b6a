/*
 * Exposes Firebase Remote Config keys as Flows through one lazily created shared instance. Its
 * constructor registers a single update listener that re-emits each ConfigUpdate into a shared
 * flow. getValue combines the key's current value with fresh reads triggered by updates that name
 * that key.
 */
package com.miletor.basketball.redesign.utils

import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

class RemoteConfigModule private constructor() {
    private val remoteConfig: FirebaseRemoteConfig
    /**
     * With no replay or buffer, an update emitted while nothing collects is dropped, and emit
     * suspends until active collectors take it.
     */
    private val updateFlow: MutableSharedFlow<ConfigUpdate> = MutableSharedFlow()

    init {
        remoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig.addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onError(error: FirebaseRemoteConfigException) {
                // Update errors are not passed on to observers.
            }

            override fun onUpdate(configUpdate: ConfigUpdate) {
                // The callback cannot suspend, so each update is emitted from a new IO-dispatcher
                // coroutine.
                CoroutineScope(Dispatchers.IO).launch {
                    updateFlow.emit(configUpdate)
                }
            }
        })
    }

    fun getValue(key: String): Flow<FirebaseRemoteConfigValue> {
        // Read eagerly when getValue is called, not when the flow is collected.
        val initialValue = flowOf(remoteConfig.getValue(key))
        val changedValue = updateFlow.filter { it.updatedKeys.contains(key) }.map { remoteConfig.getValue(key) }

        // The merged flow never completes, because the shared flow never does.
        return merge(initialValue, changedValue)
    }

    companion object {
        private val TAG: String = RemoteConfigModule::class.java.simpleName
        val instance by lazy { RemoteConfigModule() }
    }
}
