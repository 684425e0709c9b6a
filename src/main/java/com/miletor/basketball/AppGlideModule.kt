/*
 * Adds a Glide loader for Firebase Storage: StorageReference models are read as InputStreams
 * through FirebaseUI's FirebaseImageLoader, appended after Glide's built-in loaders.
 */
package com.miletor.basketball

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.firebase.ui.storage.images.FirebaseImageLoader
import com.google.firebase.storage.StorageReference
import java.io.InputStream

class AppGlideModule : com.bumptech.glide.module.AppGlideModule() {
   override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
      // Load StorageReference models as InputStreams
      registry.append(StorageReference::class.java, InputStream::class.java,
         FirebaseImageLoader.Factory())
   }
}
