package push

/**
 * Holds the device's latest FCM registration token, from the messaging service and from the
 * app's own token look-up at start.
 */
object PushTokenRegistry {
    /**
     * Null until a token has arrived in this process.
     */
    @Volatile
    var token: String? = null
        private set

    fun updateToken(token: String) {
        this.token = token
    }
}
