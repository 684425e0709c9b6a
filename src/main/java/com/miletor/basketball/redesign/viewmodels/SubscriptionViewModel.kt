/*
 * Drives the subscription screens from the current player's Firestore document. A listener started
 * in init collects snapshots of players/<playerId> while viewModelScope lives. Each snapshot turns
 * the stored sku and expiry into a screen state and description, counts paid PRO transactions to
 * decide whether a new ball may be requested, and fetches a store-specific manage URL from Remote
 * Config. Separately, sku, time and type are mapped from the persistence service's player
 * LiveData, and fragments can overwrite title, description, price, state and button values through
 * the update methods.
 */
package com.miletor.basketball.redesign.viewmodels

import android.text.format.DateFormat
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ktx.snapshots
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableReference
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.GsonBuilder
import com.miletor.basketball.Application
import com.miletor.basketball.R
import com.miletor.basketball.SubscriptionExpiredFragment
import com.miletor.basketball.SubscriptionFragment
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import kotlin.math.min
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import unnamed.asFlow
import unnamed.hasActiveSubscription

class SubscriptionViewModel(val application : Application) : AndroidViewModel(application) {
    /**
     * Starts empty and is posted only for a non-null subscription, so a document without a valid
     * sku and a Long expiry leaves it unchanged.
     */
    val subscriptionDesc = MutableLiveData("")

    /**
     * Read once; the Firestore listener uses this id for its whole life, so a later change of
     * current player is not followed.
     */
    val playerId : String = AndroidFirestorePersistenceService_.getInstance_(application).getCurrentPlayer().getIdentifier()
    val player = (AndroidFirestorePersistenceService_.getInstance_(application).getCurrentPlayer().asLiveData<com.miletor.shared.model.firebase.Player>() as LiveData<com.miletor.shared.model.firebase.Player>).asFlow()
    val isSubscribed = player.map { it.hasActiveSubscription() }
    /**
     * Falls back to Sku.default when the player has no sku and also when it fails validation; here
     * the full stored string is checked, while getSubscriptionHistory checks only the part after
     * the last dot.
     */
    val sku = player.map { it.sku?.let { sku -> Sku.tryFromString(sku) ?: Sku.default } ?: Sku.default }
    val state : MutableLiveData<SubscriptionExpiredFragment.State?> = MutableLiveData(null)

    val title by lazy {
        MutableLiveData(application.getString(R.string.subscription_start_trial))
    }

    val desc by lazy {
        MutableLiveData(application.getString(R.string.subscription_required_instructions))
    }

    val buttonText by lazy {
        MutableLiveData("Subscribe")
    }
    /**
     * With the default sku this emits Monthly, and type emits SIQ Shooter.
     */
    val time = sku.map { it.billingPeriod.desc }

    val type = sku.map { it.type.desc }

    val price by lazy {
        MutableLiveData<String>()
    }
    val buttonEnabled by lazy {
        MutableLiveData(true)
    }

    val canRequestNewBall by lazy {
        MutableLiveData<Boolean>()
    }

    /**
     * Count of PRO transactions found in subscriptionHistory; it is reset to 0 before each
     * snapshot's count and after a successful requestNewBall.
     */
    var currentlyPaidProMonths : MutableLiveData<Int?> = MutableLiveData(0)
    /**
     * Set from the last freeBalls entry that has an order key and kept across snapshots;
     * transaction ids are compared against it.
     */
    private var freeBallOrderId : MutableLiveData<String?> = MutableLiveData(null)
    var modifyButtonUrl : MutableLiveData<String> = MutableLiveData("")

    companion object {
        // Inside the companion object, this refers to the companion, so the tag is the class name
        // followed by $Companion.
        val TAG: String = this::class.java.name
    }

    init {
        // snapshots() stays open until cancelled, so this coroutine lasts until viewModelScope is
        // cancelled when the view model is cleared.
        viewModelScope.launch {
            getSubscriptionHistory()
        }
    }

    /**
     * Fetches and activates Remote Config, parses manage_subscription_urls as a JSON object and
     * posts the entry for userStore to modifyButtonUrl from the success listener; callers here
     * ignore the return value.
     */
    private fun getSubscriptionUrl(userStore: String): String {
        var subscriptionUrl: Any? = null

        val gson = GsonBuilder().create()

        val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

        remoteConfig.fetchAndActivate()
            .addOnSuccessListener {
                val subscriptionUrlsJson =
                    remoteConfig.getString("manage_subscription_urls")

                Log.d(SubscriptionFragment.TAG, "Got subscription urls: $subscriptionUrlsJson")

                // A blank config value or a missing userStore key leaves subscriptionUrl null, and
                // toString then posts the text null; for example, a map holding only playstore
                // yields that when asked for bold.
                subscriptionUrl = subscriptionUrlsJson.takeIf { it.isNotBlank() }?.let {
                    gson.fromJson(
                        it,
                        MutableMap::class.java
                    )
                }?.get(userStore)
                modifyButtonUrl.postValue(subscriptionUrl.toString())
            }
            .addOnFailureListener {
                Log.e(SubscriptionFragment.TAG, "getSubscriptionUrl: ${it.localizedMessage}")
            }

        return subscriptionUrl.toString()
    }

    /**
     * Null maps to REQUIRED, an expired subscription to EXPIRED and an active one to SUCCESS; the
     * description follows the same split, and null leaves it untouched.
     */
    private fun setSubscriptionDesc(subscription: Subscription?) {
        if (subscription == null) {
            state.postValue(SubscriptionExpiredFragment.State.REQUIRED)
        }
        if (subscription != null && !subscription.isActive) {
            state.postValue(SubscriptionExpiredFragment.State.EXPIRED)
        }
        if (subscription != null && subscription.isActive) {
            state.postValue(SubscriptionExpiredFragment.State.SUCCESS)
        }
        if (subscription != null && !subscription.isActive) {
            subscriptionDesc.postValue(
                application.applicationContext.getString(R.string.subscribe_here)
            )
        } else if (subscription != null) {
            // The pattern gives an abbreviated month, an unpadded day and a four-digit year, which
            // fill profile_valid_until after the type label.
            val date = DateFormat.format("MMM d, yyyy", subscription.expiry)
            subscriptionDesc.postValue(
                application.applicationContext.getString(
                    R.string.profile_valid_until,
                    subscription.sku.type.desc,
                    date
                )
            )

            // Runs only for an active subscription and sends the player id with the signed-in
            // email, which is null when no user is signed in; the result is not used and only
            // failures are logged.
            val checkBoldSubscription: HttpsCallableReference =
                FirebaseFunctions.getInstance().getHttpsCallable("checkBoldSubscriptionWithEmail")

            val data = hashMapOf(
                "uid" to this@SubscriptionViewModel.playerId,
                "email" to FirebaseAuth.getInstance().currentUser?.email
            )
            checkBoldSubscription.call(data)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        val e = task.exception.toString()
                    }
                }
                .addOnFailureListener {
                    Log.e(
                        TAG,
                        "getProfileInfo-checkBoldSubscriptionWithEmail : ${it.localizedMessage}"
                    )
                }
        }
    }

    /**
     * On success this zeroes the PRO count, disables further requests and reports true; on failure
     * it re-enables requests and reports false. The next Firestore snapshot recomputes both values
     * from the document.
     */
    fun requestNewBall(onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            FirebaseFunctions.getInstance()
                .getHttpsCallable("requestNewBall")
                .call()
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        canRequestNewBall.postValue(true)
                        onComplete(false)
                    } else {
                        currentlyPaidProMonths.postValue(0)
                        canRequestNewBall.postValue(false)
                        onComplete(true)
                    }
                }
                .addOnFailureListener {
                    canRequestNewBall.postValue(true)
                    onComplete(false)
                }
        }
    }

    /**
     * These setters use postValue, so they may be called from any thread, and observers see the
     * value on a later main-thread pass.
     */
    fun updateButtonText(text: String) {
        buttonText.postValue(text)
    }

    fun updateDescription(desc: String) {
        this.desc.postValue(desc)
    }

    fun updatePrice(price: String) {
        this.price.postValue(price)
    }

    fun updateState(state: SubscriptionExpiredFragment.State) {
        this.state.postValue(state)
    }

    fun updateTitle(title: String) {
        this.title.postValue(title)
    }

    fun enableButton(enabled: Boolean) {
        buttonEnabled.postValue(enabled)
    }

    /**
     * Suspends for the life of the listener, so it must be called from a cancellable coroutine
     * scope, as init does.
     */
    suspend fun getSubscriptionHistory() {
        FirebaseFirestore.getInstance()
            .collection("players")
            .document(this@SubscriptionViewModel.playerId)
            .snapshots()
            .collect {
                // A snapshot with no data, as for a missing document, is skipped, and earlier
                // values stay in place.
                it.data
                    ?.let { map ->
                        if (it.exists()) {
                            Log.d(TAG, "data is $map")
                            // Only the text after the last dot is validated: a stored
                            // a.b.bball2100 is checked as bball2100, an annual PRO sku. Unless the
                            // sku is valid and an expiry exists, setSubscriptionDesc gets null.
                            val sku : Sku? =
                                Sku.tryFromString((map["sku"] as? String)?.substringAfterLast("."))
                            // Firestore returns whole numbers as Long; any other stored type makes
                            // this cast throw out of collect.
                            val subscription = map["subscription"] as Long?
                            this.setSubscriptionDesc(if (sku != null && subscription != null) Subscription(sku, subscription) else null)
                            // The rest runs whenever an expiry exists, even if the sku was
                            // invalid, in which case canRequestNewBall ends up false.
                            subscription?.let {
                                // Every entry is visited, so the last one with an order key wins.
                                map["freeBalls"]?.let {
                                    (it as ArrayList<*>).run {
                                        forEach {
                                            val ball = it as HashMap<String, Any>?
                                            ball?.get("order")?.let {
                                                freeBallOrderId.value = it.toString()
                                            }
                                        }
                                    }
                                }
                                currentlyPaidProMonths.value = 0
                                map["subscriptionHistory"]?.let {
                                    (it as ArrayList<*>).run {
                                        // The first history entry decides the store: token means
                                        // playstore, shopifyCustomerId means bold and
                                        // originalPurchaseId means appstore; an empty list makes
                                        // first() throw.
                                        val first = this.first() as HashMap<String, Any?>?
                                        if (first?.containsKey("token") == true) {
                                            getSubscriptionUrl("playstore")
                                        } else if (first?.containsKey("shopifyCustomerId") == true) {
                                            getSubscriptionUrl("bold")
                                        } else if (first?.containsKey("originalPurchaseId") == true) {
                                            getSubscriptionUrl("appstore")
                                        } else if (first != null) {
                                            Log.d(SubscriptionFragment.TAG, "$first")
                                        }
                                        // Two field pairs can count a transaction: a PRO sku with
                                        // an orderId, and a PRO productId with a purchaseDate;
                                        // each matching pair adds 1.
                                        forEach {
                                            val transaction = it as HashMap<String, Any?>?
                                            transaction?.let {
                                                transaction["sku"]?.let {
                                                    Sku.tryFromString(it.toString()).let {
                                                        if (it?.type == SubscriptionType.PRO) {
                                                            transaction["orderId"]?.let {
                                                                // Writing value directly lets the next transaction
                                                                // read the new count at once; viewModelScope runs
                                                                // this on the main thread, which setValue requires.
                                                                currentlyPaidProMonths.value =
                                                                    currentlyPaidProMonths.value?.plus(
                                                                        1
                                                                    )
                                                                currentlyPaidProMonths.postValue(
                                                                    currentlyPaidProMonths.value
                                                                )
                                                                // A PRO transaction whose orderId equals the
                                                                // recorded free-ball order sets 0, so months
                                                                // counted toward a ball already claimed do not
                                                                // enable another request.
                                                                if (it.toString() == freeBallOrderId.value) {
                                                                    currentlyPaidProMonths.value = 0
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                                transaction["productId"]?.let {
                                                    Sku.tryFromString(it.toString()).let {
                                                        if (it?.type == SubscriptionType.PRO) {
                                                            transaction["purchaseDate"]?.let {
                                                                currentlyPaidProMonths.value =
                                                                    currentlyPaidProMonths.value?.plus(
                                                                        1
                                                                    )
                                                                currentlyPaidProMonths.postValue(
                                                                    currentlyPaidProMonths.value
                                                                )
                                                                if (it.toString() == freeBallOrderId.value) {
                                                                    currentlyPaidProMonths.value = 0
                                                                }
                                                            }
                                                        }

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Caps the count at 12, so a PRO holder can request a ball only
                                // after at least 12 counted PRO transactions since the last reset:
                                // 14 gives 12 and true, while 11 gives false.
                                val ops = min(
                                    currentlyPaidProMonths.value ?: 0,
                                    12
                                )
                                // Checks the sku from this snapshot, so a non-PRO or invalid
                                // current sku posts false whatever the history holds.
                                if (sku?.type == SubscriptionType.PRO) {
                                    canRequestNewBall.postValue(ops == 12)
                                } else {
                                    canRequestNewBall.postValue(false)
                                }
                            }
                        }
                    }
            }
    }
}
