/*
 * Holds one OkHttpClient for the whole process, with a 50 MB disk cache in an http_cache folder
 * under the cache directory. Call initialize before reading client, and note that later initialize
 * calls keep the first client.
 */
package com.miletor.basketball.redesign.viewmodels.base

import android.content.Context
import okhttp3.Cache
import okhttp3.OkHttpClient
import java.io.File

object HttpClientProvider {
    private var clientOrNull: OkHttpClient? = null
    val client: OkHttpClient
        get() = clientOrNull ?: throw IllegalStateException(
            "HttpClientProvider is not initialized. Call initialize() first."
        )

    fun initialize(context: Context) {
        if (clientOrNull == null) {
            clientOrNull = OkHttpClient.Builder()
                .cache(
                    Cache(
                        File(context.cacheDir, "http_cache"),
                        50L * 1024L * 1024L // 50 MB
                    )
                )
                .build()
        }
    }
}
