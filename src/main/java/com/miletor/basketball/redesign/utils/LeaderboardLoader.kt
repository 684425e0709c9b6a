/*
 * Fetches leaderboard data over HTTP and reports each stage to a callback: Loading first, then
 * Error or Success. It fills in default player and session ids, builds a sorted query string,
 * appends it to a base URL from remote config, and sends it on a fresh OkHttp client. The shared
 * client field holds the newest client so a later call can cancel earlier ones. Each finished
 * request clears that field only if it still owns it.
 */
package com.miletor.basketball.redesign.utils

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.miletor.basketball.redesign.models.LeaderboardPlayer
import com.miletor.shared.modules.ServiceHub
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

object LeaderboardLoader {
    val TAG = LeaderboardLoader::class.simpleName

    /**
     * Volatile so the unlocked read in loadLeaderboard sees the client last written under the
     * lock.
     */
    @Volatile
    var client: OkHttpClient? = null

    /**
     * The identity check stops an older request that finishes late from clearing a newer request's
     * client.
     */
    private fun clearClient(owner: OkHttpClient) {
        synchronized(this) {
            if (client === owner) client = null
        }
    }

    /**
     * The caller's data map is modified, because missing playerId and sessionId are written into
     * it.
     */
    fun loadLeaderboard(
        data: MutableMap<String, Any>,
        context: Context,
        shouldCancelPrevious: Boolean = true,
        completion: (result: NetworkResult<HashMap<String, Any>>) -> Unit,
    ) {
        // Calls cancelled through the old dispatcher report isCanceled, so their onFailure stays
        // silent and no stale result reaches completion.
        if (shouldCancelPrevious) {
            client?.let {
                // cancels all calls of the previous client
                it.dispatcher.cancelAll()
            }
        }

        // Loading is delivered right away on the caller's thread, before any network work.
        completion(NetworkResult.Loading())

        val query = mutableListOf<String>()
        if (!data.containsKey("playerId")) {
            data["playerId"] = AndroidFirestorePersistenceService_.getInstance_(context).currentPlayer.identifier
        }
        if (!data.containsKey("sessionId")) {
            // sessionId is added only when a last session id exists.
            ServiceHub.getInstance(context).lastSessionId?.let {
                data["sessionId"] = it
            }
        }
        // Sorted keys and sorted list items make equal parameters build the same URL. For example,
        // {b=2.0, a=[y, x]} becomes a%5B%5D=x&a%5B%5D=y&b=2.
        data.toSortedMap().forEach {
            if (it.value is Double) {
                // Check int and double
                if ((it.value as Double).toInt().toDouble() == it.value) {
                    query.add("${it.key}=${(it.value as Double).toInt()}")
                } else {
                    query.add("${it.key}=${it.value}")
                }
            } else if (it.value is List<*>) {
                val list = it.value as List<Any?>
                list.sortedWith(compareBy { value -> value.toString() }).forEach { value ->
                    query.add("${URLEncoder.encode("${it.key}[]", "utf-8")}=${value}")
                }
            } else {
                query.add("${it.key}=${it.value}")
            }
        }

        val urlQuery = query.joinToString("&")

        val url = "${FirebaseRemoteConfig.getInstance().getString("leaderboard_api_url")}?${urlQuery}"

        // connect, read and write timeouts of 60 seconds
        val newClient = OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
        // Published under the same lock that clearClient uses.
        synchronized(this) { client = newClient }

        val request: Request = Request.Builder()
            .url(url)
            .build()

        newClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled call produces no callback at all.
                if (!call.isCanceled()) {
                    clearClient(newClient)
                    e.printStackTrace()
                    completion(NetworkResult.Error<HashMap<String, Any>>(e))
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the throw below.
                response.use{ response ->
                    if (!response.isSuccessful) {
                        clearClient(newClient)
                        completion(NetworkResult.Error<HashMap<String, Any>>(null))
                        throw IOException("Unexpected code $response")
                    }

                    clearClient(newClient)
                    val responseBody = response.body?.string()

                    // A missing body yields an empty map.
                    val resultHash: HashMap<String, Any> = responseBody?.let {
                        val gson = GsonBuilder().serializeNulls().create()
                        // TODO verify this
                        val mapType = object : TypeToken<java.util.HashMap<String?, Any?>?>() {}.type
                        gson.fromJson<HashMap<String, Any>>(it, mapType)
                    } ?: hashMapOf()

                    // Gson reads nested objects as maps, so each entry is turned back into a JSON
                    // tree and bound to LeaderboardPlayer. A missing or non-list entries value
                    // becomes an empty list.
                    val entries = resultHash["entries"] as? List<Map<String, Any>>
                    val entriesList = entries?.map { value ->
                        Gson().fromJson(Gson().toJsonTree(value), LeaderboardPlayer::class.java )
                    } ?: emptyList()
                    // Callers always find a list of LeaderboardPlayer under entries.
                    resultHash["entries"] = entriesList

                    completion(NetworkResult.Success<HashMap<String, Any>>(resultHash))
                }
            }
        })
    }
}
