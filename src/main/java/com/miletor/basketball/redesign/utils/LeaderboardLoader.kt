package com.miletor.basketball.redesign.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.miletor.basketball.redesign.models.LeaderboardPlayer
import com.miletor.shared.modules.ServiceHub
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import sk.a0_2
import sk.e_2
import sk.f_2
import sk.v_2
import sk.y_2
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

object LeaderboardLoader {
    val TAG = LeaderboardLoader::class.simpleName

    var client: v_2? = null

    fun loadLeaderboard(
        data: MutableMap<String, Any>,
        context: Context,
        shouldCancelPrevious: Boolean = true,
        completion: (result: NetworkResult<HashMap<String, Any>>) -> Unit,
    ) {
        // The callback below captures this flag. When it is true, this call's own failures are not
        // reported either.
        var isCanceled = false

        if (shouldCancelPrevious) {
            client?.let {
                // cancels all calls of the previous client
                it.k().a()
                isCanceled = true
            }
        }

        // Loading is reported synchronously, before any request is built.
        completion(NetworkResult.Loading())

        val query = mutableListOf<String>()
        // Missing defaults are written into the caller's map.
        if (!data.containsKey("playerId")) {
            data["playerId"] = AndroidFirestorePersistenceService_.getInstance_(context).currentPlayer.identifier
        }
        if (!data.containsKey("sessionId")) {
            ServiceHub.getInstance(context).lastSessionId?.let {
                data["sessionId"] = it
            }
        }
        // Sorting the keys, and list items by their text, makes the query string the same for the
        // same data.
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

        val url = "https://api.example/leaderboard/v2?${urlQuery}"

        // connect, read and write timeouts of 60 seconds
        client = v_2.b_2()
            .d(60, TimeUnit.SECONDS)
            .e(60, TimeUnit.SECONDS)
            .f(60, TimeUnit.SECONDS)
            .a()

        val request: y_2 = y_2.a_2()
            .h(url)
            .a()

        // The new client is stored before the call starts, so the next load cancels this one.
        client?.w(request)?.t(object : f_2 {
            override fun onFailure(call: e_2, e: IOException) {
                if (!isCanceled) {
                    client = null
                    e.printStackTrace()
                    completion(NetworkResult.Error<HashMap<String, Any>>(e))
                }
            }

            override fun onResponse(call: e_2, response: a0_2) {
                response.use{ response ->
                    if (!response.e0()) {
                        client = null
                        completion(NetworkResult.Error<HashMap<String, Any>>(null))
                        throw IOException("Unexpected code $response")
                    }

                    // The client is cleared so that a later load finds nothing to cancel.
                    client = null
                    val responseBody = response.a()?.t()

                    // An absent body yields an empty map rather than an error.
                    val resultHash: HashMap<String, Any> = responseBody?.let {
                        val gson = GsonBuilder().c().create()
                        // TODO verify this
                        val mapType = object : TypeToken<java.util.HashMap<String?, Any?>?>() {}.type
                        gson.fromJson<HashMap<String, Any>>(it, mapType)
                    } ?: hashMapOf()

                    // A missing or non-list "entries" becomes an empty list of LeaderboardPlayer.
                    val entries = resultHash["entries"] as? List<Map<String, Any>>
                    val entriesList = entries?.map { value ->
                        Gson().fromJson(Gson().toJsonTree(value), LeaderboardPlayer::class.java )
                    } ?: emptyList()
                    resultHash["entries"] = entriesList

                    completion(NetworkResult.Success<HashMap<String, Any>>(resultHash))
                }
            }
        })
    }
}
