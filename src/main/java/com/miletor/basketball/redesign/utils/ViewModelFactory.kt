/*
 * Builds view models reflectively, handing the app Application to AndroidViewModel subclasses and
 * leaving other classes to the no-argument path of NewInstanceFactory.
 */
package com.miletor.basketball.redesign.utils

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.miletor.basketball.Application

class ViewModelFactory(private val application: Application) : ViewModelProvider.NewInstanceFactory() {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return if (AndroidViewModel::class.java.isAssignableFrom(modelClass)) {
            try {
                // Needs a public constructor taking exactly this Application type; any failure
                // becomes a RuntimeException naming the class.
                modelClass.getConstructor(Application::class.java).newInstance(application)
            } catch (e: Exception) {
                throw RuntimeException("Cannot create an instance of $modelClass", e)
            }
        } else super.create(modelClass)
    }
}
