/*
 * Clears Glide's disk cache, which must be done on a background thread.
 */
package com.miletor.basketball

import com.bumptech.glide.Glide

class LogoutGlideClearTask(private val glide: Glide) {
   fun clear() {
      glide.clearDiskCache()
   }
}
