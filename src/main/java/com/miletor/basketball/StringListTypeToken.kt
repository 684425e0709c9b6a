package com.miletor.basketball

import com.google.gson.reflect.TypeToken

/** Gson type token for a list of strings. */
class StringListTypeToken internal constructor() : TypeToken<List<String>>()
