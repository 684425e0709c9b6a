/*
 * Loads video metadata for a URL and publishes the progress through a state flow. load sets
 * Loading, then either uses the identifier directly or first requests the URL to read it from the
 * final response path. It then fetches JSON from the remote-config API base, caches the base
 * thumbnail once and ends in Loaded or Failed. Both requests finish on OkHttp callback threads, so
 * each state change is a compare-and-set loop against whatever value is current.
 */
package com.miletor.basketball.redesign.viewmodels.base

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import androidx.lifecycle.ViewModel
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.miletor.basketball.Application
import com.miletor.basketball.redesign.base.Failed
import com.miletor.basketball.redesign.base.Idle
import com.miletor.basketball.redesign.base.Loaded
import com.miletor.basketball.redesign.base.Loading
import com.miletor.basketball.redesign.base.LoadingState
import com.miletor.basketball.redesign.base.PrimaryLoadable
import com.miletor.basketball.redesign.utils.AppHelper
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

@Suppress("LocalVariableName", "SameParameterValue")
private fun completeVimeoUrl(url: String): String {
    return if (url.startsWith("http")) {
        url
    } else {
        "${FirebaseRemoteConfig.getInstance().getString("video_page_url")}$url"
    }
}

class VideoLoaderViewModel(url: String) : ViewModel(), PrimaryLoadable<VimeoInfo> {
    /**
     * Stored already completed, so the request, the regex check in load and the thumbnail filename
     * all see the full form.
     */
    private val url: String = completeVimeoUrl(url)

    /**
     * Starts Idle and is written both from load and from OkHttp callback threads.
     */
    override val state: MutableStateFlow<LoadingState<VimeoInfo>> = MutableStateFlow(Idle())
    /**
     * Gets this model so that a state that is not loaded can fall back to the cached thumbnail.
     */
    val aspectRatio: Flow<Float?> = AspectRatioFlow(state, this)

    companion object {
        private val TAG = VideoLoaderViewModel::class.java.simpleName
    }

    /**
     * Requests url and passes the first two non-blank path segments of the final URL to callback.
     * On a network failure the callback is never called, and the state becomes Failed instead.
     */
    private fun getVideoIdAndHParam(callback: (String, String) -> Unit) {
        val request: Request = Request.Builder()
            .url(url)
            .get()
            .build()

        val client: OkHttpClient = HttpClientProvider.client
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // Taken from the response's request, so after any redirects OkHttp followed, this
                // is the URL actually reached rather than the one requested.
                val u = response.request.url
                // The body is never read; closing the response releases the connection.
                response.close()
                val path = u.toUri().path
                // For example, the path "/123/abc/" splits into ["", "123", "abc", ""] and filters
                // down to ["123", "abc"].
                val segs = path.split("/").filter { it.isNotBlank() }
                // A missing segment becomes a fixed placeholder string instead of stopping the
                // chain.
                val videoId = segs.getOrNull(0) ?: "dummyId"
                val hParam = segs.getOrNull(1) ?: "dummyH"
                callback(videoId, hParam)
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.i(TAG, "onFailure $e")
                var old: LoadingState<VimeoInfo>
                // Retries until the swap succeeds, so this overwrites whatever state is current.
                do {
                    old = state.value
                } while (!state.compareAndSet(old, Failed(e)))

            }
        })
    }

    /**
     * Fetches metadata for identifier from the remote-config "video_api_url" base, then settles
     * the state on Loaded or Failed from the callback thread.
     */
    private fun loadVimeoVideo(identifier: String) {
        val request: Request = Request.Builder()
            .url("${FirebaseRemoteConfig.getInstance().getString("video_api_url")}$identifier")
            .header("Content-Type", "application/json")
            .build()

        val client: OkHttpClient = HttpClientProvider.client
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                Log.i(TAG, "onResponse ${response.code}")

                // The rate-limit headers are optional, and absent ones are logged as -1.
                val limit = response.header("x-ratelimit-limit")?.toInt()
                val remaining = response.header("x-ratelimit-remaining")?.toInt()
                Log.i(TAG, "Vimeo rate limit: ${remaining ?: -1}/${limit ?: -1}")

                // Only a 429 with no remaining quota counts as rate limiting. Other error codes
                // fall through to parsing.
                if (remaining != null && remaining <= 0 && response.code == 429) {
                    Log.i(TAG, "Vimeo rate limit exceeded!")
                    FirebaseCrashlytics.getInstance()
                        .recordException(IOException("Vimeo rate limit exceeded!"))
                    var old: LoadingState<VimeoInfo>
                    do {
                        old = state.value
                    } while (!state.compareAndSet(old, Failed(IOException("Vimeo rate limit exceeded!"))))
                    response.close()
                    return
                }

                try {
                    // A null body leaves str null, which makes vimeoInfo null and ends in the "Did
                    // not find stream" failure.
                    val str = response.body?.string()
                    val map = str?.let {
                        val mapType = VimeoInfoMapTypeToken().type
                        // Lenient Gson accepts slightly malformed JSON, and the token supplies the
                        // Map<String, Any?> type that fromJson needs at runtime.
                        GsonBuilder().setLenient().create().fromJson<Map<String, Any?>>(it, mapType)
                    } ?: emptyMap()

                    val vimeoInfo = str?.let {
                        VimeoInfo.fromJson(identifier, map)
                    }

                    // Loaded requires both parsed info and a video URL; info without a stream
                    // becomes Failed.
                    if (vimeoInfo != null && vimeoInfo.videoUrl != null) {
                        // only download the thumbnail when it is not cached yet
                        if (getFile() == null) {
                            // Only the "base" thumbnail entry is used. It is downloaded and saved
                            // on this callback thread before the state is set, so the cached file
                            // already exists when Loaded is emitted.
                            val videoThumbnail = vimeoInfo.thumbnailUrls?.get("base")
                            Log.i(TAG, "videoThumbnail is ${videoThumbnail}")
                            if (videoThumbnail != null) {
                                val bmp = AppHelper.loadBitmap(URL(videoThumbnail.toString()));
                                if (bmp != null) {
                                    saveThumbnail(bmp);
                                }
                            }
                        }else{
                            Log.i(TAG, "thumbnail already cached")
                        }

                        var old: LoadingState<VimeoInfo>
                        do {
                            old = state.value
                        } while (!state.compareAndSet(old, Loaded(vimeoInfo)))
                    } else {
                        var old: LoadingState<VimeoInfo>
                        do {
                            old = state.value
                        } while (!state.compareAndSet(old, Failed(IOException("Did not find stream for video"))))
                    }
                } catch (e: JsonSyntaxException) {
                    Log.i(TAG, "Unable to parse response: $e")
                    var old: LoadingState<VimeoInfo>
                    do {
                        old = state.value
                    } while (!state.compareAndSet(old, Failed(e)))
                } catch (e: Exception) {
                    // Any other exception, including one from the thumbnail download or save, also
                    // ends as Failed instead of escaping the callback.
                    Log.i(TAG, "Unable to load video: $e")
                    var old: LoadingState<VimeoInfo>
                    do {
                        old = state.value
                    } while (!state.compareAndSet(old, Failed(e)))
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.i(TAG, "onFailure $e")
                var old: LoadingState<VimeoInfo>
                do {
                    old = state.value
                } while (!state.compareAndSet(old, Failed(e)))
            }
        })
    }

    /**
     * Writes bmp to the cache directory as a quality-100 JPEG under the filename derived from url,
     * replacing any earlier file with that name.
     */
    private fun saveThumbnail(bmp: Bitmap) {
        val filename = getThumbnailFilename();
        val context = Application.instance.applicationContext
        val file = File(context.cacheDir, filename)
        FileOutputStream(file).use {
            bmp.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                it,
            )
        }
        Log.i(TAG, "saved thumbnail for $url as $filename");
    }

    /**
     * Returns the cached file only if it exists, so null means no thumbnail has been saved yet for
     * this url.
     */
    fun getFile() : File? {
        val context = Application.instance.applicationContext
        val file = File(context.cacheDir, getThumbnailFilename())
        return if(file.exists()){
            file
        }else{
            null
        }
    }

    /**
     * Decodes synchronously on the caller's thread. Returns null when no file is cached, and
     * BitmapFactory also returns null for a file it cannot decode.
     */
    fun getThumbnail() : Bitmap? {
        val file = getFile()
        return if(file != null){
            Log.i(TAG, "decoding file ${file.absolutePath}")
            BitmapFactory.decodeFile(file.absolutePath)
        }else{
            null
        }
    }

     /**
      * Sets Loading and starts the requests, but returns before they finish, so the result arrives
      * only through state.
      */
     override suspend fun load() {
        Log.i(TAG, "Loading video from $url")
        var old: LoadingState<VimeoInfo>
        do {
            old = state.value
        } while (!state.compareAndSet(old, Loading()))
        // A url like "123/abc" already holds the identifier, and only the part before the slash is
        // sent to the API.
        if (url.matches(Regex("""^\d+/[a-zA-Z0-9]+$"""))) {
            // ids and "h params"
            val vimeoIdentifier = url.split("/")[0]
            loadVimeoVideo(vimeoIdentifier)
        } else {
            // Otherwise the identifier is resolved over the network, and the second path segment
            // is ignored.
            getVideoIdAndHParam { videoId, _ ->
                Log.i(TAG, "Got video identifier $videoId")
                loadVimeoVideo(videoId)
            }
        }

    }

    private fun getThumbnailFilename(): String {
        return url.split("/")
            .last() + ".jpg";
    }
}
