package com.miletor.basketball

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.google.firebase.storage.StorageReference
import e8.a_2
import java.io.InputStream

/**
 * Glide calls registerComponents once while building its instance.
 */
class AppGlideModule : a_2() {
   override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
      // Load StorageReference models as InputStreams
      registry.b(StorageReference::class.java, InputStream::class.java,
         o8.a_2.a_3())
   }
}
