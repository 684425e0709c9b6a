/*
 * Builds an immutable description of a Vimeo video from an already decoded JSON map, and derives
 * playback facts from it. fromJson reads the picture sizes, the HLS stream link with its expiry,
 * and the name, size and duration. The read-only properties then compute the aspect ratio, whether
 * the stream link is expired (with a 10-minute margin), and whether to autoplay, which checks the
 * id against a string set in shared preferences.
 */
package com.miletor.basketball.redesign.viewmodels.base

import android.net.Uri
import com.miletor.basketball.redesign.utils.AppPreferences
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalQuery

data class VimeoInfo(
    val id: String,
    val title: String?,
    val width: Float?,
    val height: Float?,
    val duration: Duration?,
    val videoUrl: Uri?,
    val expiresAt: LocalDateTime,
    val thumbnailUrls: Map<String, Uri>?
) {

    companion object {

        fun fromJson(videoId: String, json: Map<String, Any?>): VimeoInfo {
            val pictures = json["pictures"] as? Map<*, *>
            val thumbnailUrls = mutableMapOf<String, Uri>()
            if (pictures != null) {
                val baseLink = pictures["base_link"] as? String
                // The base link goes into the map under the key "base", so it sits next to the
                // size entries, which are keyed by their width.
                baseLink?.let { Uri.parse(it)  }?.let { thumbnailUrls["base"] = it }
                val sizes = pictures["sizes"] as? List<*> ?: listOf<Any>()
                // Every entry must be a map, because the plain cast throws on anything else; a
                // width of 640 becomes the key "640", and a later entry with the same width
                // replaces an earlier one.
                sizes.forEach { size ->
                    size as Map<*,*>
                    val width = size["width"]?.toString()
                    val thumbLink = (size["link"] as? String)?.let { Uri.parse(it) }
                    if (width != null && thumbLink != null) {
                        thumbnailUrls[width] = thumbLink
                    }
                }
            }

            val play = json["play"] as? Map<*, *>
            val hls = play?.get("hls") as? Map<*, *>
            val videoUrl = (hls?.get("link") as? String)?.let { Uri.parse(it) }
            val expiresAt = (hls?.get("link_expiration_time") as? String)?.let {
                    // parseBest tries a zoned date-time first, so "2020-01-01T12:00Z" is moved
                    // into the device zone; a string without an offset is taken as local time,
                    // text that won't parse throws, and a missing value falls back to one hour
                    // from now.
                    s -> when (val t = DateTimeFormatter.ISO_DATE_TIME.parseBest(s,
                        TemporalQuery { ZonedDateTime.from(it) }, TemporalQuery { LocalDateTime.from(it) })) {
                        is ZonedDateTime -> t.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime()
                        else -> t as LocalDateTime
                    }
            } ?: (LocalDateTime.now().plusHours(1))
            val title = json["name"] as? String
            val width = (json["width"] as? Number)?.toFloat()
            val height = (json["height"] as? Number)?.toFloat()
            // The fractional part of the seconds is dropped, so 12.9 becomes 12 seconds.
            val duration = (json["duration"] as? Number)?.run {
                    Duration.ofSeconds(this.toLong())
            }

            return VimeoInfo(videoId, title, width, height, duration, videoUrl, expiresAt, thumbnailUrls)
        }

    }

    val aspectRatio: Float?
        get() = if (width != null && height != null) {
            // For example, 1920 and 1080 give about 1.78; if either side is missing the ratio is
            // null.
            width / height
        } else {
            null
        }

    // check TTL on videoUrl
    val hasExpired: Boolean
        get() = Duration.between(LocalDateTime.now(), expiresAt).minusMinutes(10).isNegative

    // Checks if this video has been seen already
    // by checking if the id is in the set stored at the key "videoPlayer.finished"
    // in our Shared Preferences. If the id is NOT in the set we auto play the video.
    val autoplay: Boolean
        get() = !(AppPreferences.sharedPreferences.getStringSet("videoPlayer.finished", setOf()) ?: setOf()).contains(id)

}
