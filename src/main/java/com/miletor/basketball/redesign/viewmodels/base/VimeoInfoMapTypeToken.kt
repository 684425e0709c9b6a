/*
 * Subclass that keeps the Map<String, Any?> type available to Gson at runtime.
 */
package com.miletor.basketball.redesign.viewmodels.base

import com.google.gson.reflect.TypeToken

class VimeoInfoMapTypeToken: TypeToken<Map<String, Any?>>() {
}
