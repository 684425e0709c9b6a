/*
 * Captures the generic type List<GameModule2> so Gson can turn a JSON array into GameModule2
 * objects.
 */
package com.miletor.basketball

import com.google.gson.reflect.TypeToken
import com.miletor.shared.model.android.GameModule2

class ApplicationGameModuleListType: TypeToken<List<GameModule2>>() {}
