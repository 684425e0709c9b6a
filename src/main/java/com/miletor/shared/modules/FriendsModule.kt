/*
 * Runs the nearby-friends feature over Bluetooth LE and Firebase. The device puts its short
 * identifier in the adapter name, advertises it under a fixed service UUID and scans for others
 * doing the same; its GATT server answers read requests with that identifier as bytes. Scan
 * results and push messages hand found and lost identifiers to the base class, whose observer
 * notifications refresh a LiveData list on the main thread. Friendship, invite and pending entries
 * are fields in players/<uid> Firestore documents. Each player's model path is read from their
 * document and the model is cached by version; every load outcome ends in onFriendModelUpdated,
 * which also updates stateFlow for the current user.
 */
package com.miletor.shared.modules

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Transaction
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.messaging.RemoteMessage
import com.google.firebase.storage.FirebaseStorage
import com.miletor.shared.model.firebase.Player
import com.miletor.shared.services.AndroidEventService
import com.miletor.shared.services.PersistenceService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.util.Date
import java.util.Observable
import java.util.UUID

/**
 * Discovers nearby friends over Bluetooth LE and downloads their models from Firebase Storage.
 */
class FriendsModule private constructor(
    context: Context
) : FriendModule(), AndroidEventService.RemoteEventListener {

    /**
     * Kept for opening the GATT server in init and for the cache directory that downloadModel
     * writes into.
     */
    private val context: Context
    /**
     * Non-null while scanning counts as started; startScanning returns early while it is set, and
     * only stopScanning clears it.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * Plays the same guard role for startAdvertising, and stopAdvertising passes it back to the
     * advertiser to stop.
     */
    private var advertiseCallback: AdvertiseCallback? = null
    /**
     * Supplies the id used by isCurrentUserReady, loadFriendModels and the stateFlow update; with
     * no provider none of these has a user id to work with.
     */
    private var userIdProvider: UserIdProvider? = null
    /**
     * Null when the system offers no Bluetooth service; the adapter, advertiser and scanner below
     * come from it and are fetched again later when they are still null.
     */
    private val bluetoothManager: BluetoothManager?
    private var bluetoothAdapter: BluetoothAdapter?
    private var bluetoothLeAdvertiser: BluetoothLeAdvertiser?

    private var bluetoothLeScanner: BluetoothLeScanner?
    private val gattServerCallback: BluetoothGattServerCallback
    /**
     * Set once in init; no other code in this class updates it.
     */
    private var hasBleFeature = false
    /**
     * The three permission flags are likewise computed once in init; a permission granted after
     * construction is not seen by this instance.
     */
    private var canScan = false
    private var canConnect = false
    private var canAdvertise = false
    private var hasAllPermissions = false
    /**
     * Null when the device lacks BLE, any of the three permissions is missing or there is no
     * manager; getGattServer then returns null and read requests get no response.
     */
    private var gattServer: BluetoothGattServer? = null
    /**
     * The same UUID goes into the advertise data, the scan filter and the GATT service, so scans
     * only match devices running this code.
     */
    private val serviceUuid: ParcelUuid
    /**
     * Starts true; setScanEnabled only changes it, so turning it off blocks the next startScanning
     * but does not stop a scan already running.
     */
    private var scanEnabled: Boolean
    /**
     * Replaced as a whole by refreshNearbyPlayers, always from the main looper.
     */
    private val nearbyPlayers: MutableLiveData<List<Player>>

    /**
     * Maps playerId to its downloaded model file; an entry is what isFingerprintActive and
     * lookupFriendKey check, and stopScanning clears every entry.
     */
    private val modelFiles: MutableMap<String, File?>
    /**
     * Maps playerId to the storage path of the player's "anyone" model, read from the player's
     * document before the download; held in pendingIds, which isPending reads.
     */
    @Suppress("UNCHECKED_CAST")
    private val modelNames: MutableMap<String, String> get() = pendingIds as MutableMap<String, String>
    /**
     * Null until the current user's model is first reported; exposed read-only through
     * stateFlow.
     */
    private val mutableStateFlow: MutableStateFlow<Boolean?>
    /**
     * Read-only view of mutableStateFlow for collectors.
     */
    val stateFlow: StateFlow<Boolean?>

    /**
     * The GATT callback is created before openGattServer receives it; serviceUuid is assigned
     * afterwards, which works because the callback only reads the short identifier when a request
     * arrives.
     */
    init {
        this.context = context
        scanEnabled = true
        nearbyPlayers = MutableLiveData()
        modelFiles = mutableMapOf()
        mutableStateFlow = MutableStateFlow(null)
        stateFlow = mutableStateFlow
        bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothAdapter = bluetoothManager?.adapter
        bluetoothLeAdvertiser = bluetoothAdapter?.bluetoothLeAdvertiser
        bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
        gattServerCallback = object : BluetoothGattServerCallback() {
            @SuppressLint("MissingPermission")
            override fun onCharacteristicReadRequest(
                device: BluetoothDevice?,
                requestId: Int,
                offset: Int,
                characteristic: BluetoothGattCharacteristic?
            ) {
                // Going through getGattServer means a null server drops the read with no response
                // sent.
                with(getGattServer()) {
                    this?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        offset,
                        HexUtils.hexToBytes(getOrCreateShortId())
                    )
                }
            }
        }
        hasBleFeature = context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
        // BLUETOOTH_SCAN, CONNECT and ADVERTISE exist only from Android 12 (API 31, S), so below
        // it each check counts as granted; on API 30 all three flags are true without any runtime
        // check.
        canScan = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
            context, Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED
        canConnect =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED
        canAdvertise =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(
                context, Manifest.permission.BLUETOOTH_ADVERTISE
            ) == PackageManager.PERMISSION_GRANTED
        // The GATT server needs all three, while advertising and scanning each re-check only their
        // own flags.
        hasAllPermissions = canScan && canConnect && canAdvertise
        gattServer = if (hasBleFeature && hasAllPermissions && bluetoothManager != null) {
            bluetoothManager.openGattServer(context, gattServerCallback)
        } else {
            null
        }
        // Fixed 128-bit service identifier shared with peer devices.
        serviceUuid = ParcelUuid(UUID.fromString("0000da18-0000-1000-8000-00805f9b34fb"))


        // A signed-in user starts the whole feature and a sign-out stops it.
        FirebaseAuth.getInstance().addAuthStateListener { auth: FirebaseAuth ->
            onAuthStateChanged(
                auth
            )
        }
        // LiveData.setValue must run on the main thread, so each observer notification posts
        // refreshNearbyPlayers to the main looper instead of calling it directly.
        addObserver { observable: Observable?, o: Any? ->
            onObserverNotified(
                observable, o
            )
        }
    }

    private fun onAuthStateChanged(auth: FirebaseAuth) {
        if (auth.uid != null) {
            startAll()
        } else {
            stopAll()
        }
    }

    private fun onObserverNotified(o: Observable?, arg: Any?) {
        Handler(Looper.getMainLooper()).post {
            refreshNearbyPlayers()
        }
    }

    /**
     * Returns true only after accepting, which tells addFriendById to remove its listener; with
     * invites {"p1": 1700} and playerId "p1" it accepts, with {"p1": 0} it returns false and keeps
     * listening.
     */
    private fun handleInviteSnapshot(
        playerId: String?,
        uid: String,
        module: FriendsModule,
        snapshot: DocumentSnapshot?,
        e: FirebaseFirestoreException?
    ): Boolean {
        // An error also returns false, so the listener stays registered for the next snapshot.
        if (e != null) return false
        // The snapshot is non-null when there is no error. A document without invites has none,
        // and an invite cancelled or declined is kept as 0, so only a positive entry is accepted.
        val invites = snapshot!!.get("invites") as Map<String, Number>?
        if ((invites?.get(playerId)?.toLong() ?: 0L) > 0) {
            module.acceptInvite(playerId)
            return true
        } else {
            java.lang.StringBuilder().append("No invitation from ").append(playerId)
                .append(" to ").append(uid).append(" was found")
                .toString()
            return false
        }
    }

    /**
     * Success needs no further action; a failure produces only a message string.
     */
    private fun onInviteCancelled(task: Task<*>) {
        if (task.isSuccessful) {
        } else {
            "Failed to cancel invite: " + task.exception?.localizedMessage
        }
    }

    /**
     * Signed-out users write nothing. Both documents get the same millisecond timestamp in their
     * friends maps, and the pending and invites entries are deleted on both sides; the six updates
     * are issued separately, not in one transaction as removeFriendById does.
     */
    private fun acceptInvite(playerId: String?) {
        val userId: String? = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid
        if (userId != null) {
            val firestore = FirebaseFirestore.getInstance()
            val friends = firestore.document(
                "players/$playerId"
            )
            val playerDoc = firestore.document("players/$userId")
            val now = Date().time
            friends.update("friends.$userId", now)
            friends.update("pending.$userId", FieldValue.delete())
            friends.update("invites.$userId", FieldValue.delete())
            playerDoc.update("friends.$playerId", now)
            playerDoc.update("pending.$playerId", FieldValue.delete())
            playerDoc.update("invites.$playerId", FieldValue.delete())
        }
    }

    /**
     * Keeps only the Player instances from nonFriends, so an empty result still replaces the old
     * list with an empty one.
     */
    private fun refreshNearbyPlayers() {
        val nearbyPlayers = nonFriends.filterIsInstance<Player>().toList()
        this.nearbyPlayers.value = nearbyPlayers
        java.lang.StringBuilder().append("Updating near by players ").append(nearbyPlayers.size)
            .toString()
    }

    /**
     * For the current user, the loop retries compareAndSet until isCurrentUserReady is stored; for
     * example, the first model arrival for that user moves stateFlow from null to the hasFriend
     * result. Every player id is then passed on to the base class.
     */
    override fun onFriendModelUpdated(playerId: String?) {
        if (playerId == userIdProvider?.getCurrentUserId()) {
            while (true) {
                val prev = mutableStateFlow.value
                val next = isCurrentUserReady
                if (mutableStateFlow.compareAndSet(prev, next)) break
            }
        }
        super.onFriendModelUpdated(playerId)
    }

    /**
     * Neither outcome changes state; advertiseCallback stays set after a failure.
     */
    class AdvertisingCallback : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
        }

        override fun onStartFailure(errorCode: Int) {
            "Failed to start advertising, error: $errorCode"
        }
    }

    /**
     * The constructor is private, so instances come only through the companion's LazyValue, which
     * receives the constructor reference.
     */
    companion object : LazyValue<FriendsModule>(::FriendsModule) {
        val TAG: String = FriendsModule::class.java.simpleName
    }

    interface UserIdProvider {
        fun getCurrentUserId(): String?
    }

    /**
     * Setting a provider reloads friend models at once; a null provider or null user id loads
     * nothing.
     */
    fun setUserIdProvider(provider: UserIdProvider?) {
        userIdProvider = provider
        loadFriendModels()
    }

    /**
     * Uses each side's uid in the other's document, and addFriendTransaction deletes both friends
     * entries in a single transaction, so both are removed or neither is.
     */
    override fun removeFriendById(uid: String?) {
        val userId: String? = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid
        if (userId != null) {
            val firestore = FirebaseFirestore.getInstance()
            val friendRef = firestore.document("players/$uid")
            val playerRef = firestore.document("players/$userId")
            firestore.runTransaction { transaction: Transaction ->
                addFriendTransaction(
                    friendRef,
                    uid,
                    playerRef,
                    userId,
                    transaction
                )
            }.addOnCompleteListener { task -> onUnfriendComplete(task) }
        }
    }

    /**
     * Sends the first system locale's language code, for example "en" for en-US, taken from system
     * resources rather than the app's configuration, along with the invitee's identifier.
     */
    fun sendInvite(player: com.miletor.shared.model.Player?) {
        val localeList: LocaleListCompat =
            ConfigurationCompat.getLocales(Resources.getSystem().configuration)
        val language = localeList[0]!!.language
        FirebaseFunctions.getInstance().getHttpsCallable("sendInvite")
            .call(
                mapOf(
                    "playerId" to player?.identifier,
                    "lang" to language
                )
            )
    }

    /**
     * Despite the name, both updates delete friends entries; it returns the transaction from the
     * second update.
     */
    private fun addFriendTransaction(
        friendRef: DocumentReference, friendId: String?, userRef: DocumentReference, userId: String,
        transaction: Transaction
    ): Transaction {
        transaction.update(friendRef, "friends.${userId}", FieldValue.delete())
        return transaction.update(userRef, "friends.${friendId}", FieldValue.delete())
    }

    private fun onUnfriendComplete(task: Task<*>) {
        if (task.isSuccessful) {
        } else {
            "Failed to unfriend " + task.exception?.localizedMessage
        }
    }

    /**
     * Returns the absolute path of the downloaded model, or null when no file is held for
     * playerId.
     */
    override fun lookupFriendKey(playerId: String?): String? {
        java.lang.StringBuilder().append("getting model path for ").append(playerId).toString()
        val file: File? = modelFiles[playerId]
        java.lang.StringBuilder().append("model path is ").append(file?.absolutePath).toString()

        return modelFiles[playerId]?.absolutePath
    }

    /**
     * Signed-out users register no listener.
     */
    override fun addFriendById(uid: String?) {
        val ownerUid: String? = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid
        if (ownerUid != null) {
            // The listener stays registered until the invite is accepted, so every change to the
            // user's own document re-checks invites and accepts once an entry for uid appears.
            var registration: ListenerRegistration? = null
            registration = com.google.firebase.firestore.FirebaseFirestore.getInstance().document("players/$ownerUid")
                .addSnapshotListener { snapshot, error ->
                    if (handleInviteSnapshot(
                        uid,
                        ownerUid,
                        this,
                        snapshot,
                        error
                    )) registration?.remove()
                }
        }
    }

    /**
     * Writes 0 rather than deleting, matching handleInviteSnapshot's rule that a zero entry is not
     * a live invite; only the second update reports completion.
     */
    override fun updatePlayerById(uid: String?) {
        val userId: String? = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid
        if (userId != null) {
            val userRef = com.google.firebase.firestore.FirebaseFirestore.getInstance().document("players/$userId")
            val onCancelledInvite = { task: Task<*> -> onInviteCancelled(task) }
            userRef.update("pending.$uid", 0)
            com.google.firebase.firestore.FirebaseFirestore.getInstance().document("players/$uid")
                .update("invites.$userId", 0).addOnCompleteListener { task -> onCancelledInvite(task) }
        }
    }

    /**
     * Reads modelFiles.anyone from the player's document. For example, "models/p1_v3" is recorded
     * and downloaded. Without it, a path under fingerprintRecovery.modelFiles.anyone is only
     * recorded, not downloaded, and observers are notified. A missing map or a failed read also
     * notifies, so every path ends in onFriendModelUpdated.
     */
    fun loadModel(playerId: String) {
        java.lang.StringBuilder().append("Loading model for ").append(playerId).toString()
        val task =
            FirebaseFirestore.getInstance().collection("players").document(playerId)
                .get()
        val onComplete: (DocumentSnapshot) -> Unit = { snapshot ->
            val map = snapshot.get("modelFiles") as Map<String, String>?
            if (map != null) {
                val anyone = map["anyone"]
                if (anyone != null) {
                    this.modelNames[playerId] = anyone
                    this.downloadModel(playerId)
                } else {
                    val fingerprintRecovery =
                        snapshot.get("fingerprintRecovery") as Map<String, Any>?
                    val recoveryModelFiles = fingerprintRecovery?.get("modelFiles") as Map<String, Any>?
                    val recoveryModelName = recoveryModelFiles?.get("anyone") as String?
                    if (recoveryModelName != null) {
                        this.modelNames[playerId] = recoveryModelName
                    }
                    this.onFriendModelUpdated(playerId)
                }
            } else {
                this.onFriendModelUpdated(playerId)
            }
        }
        task.addOnSuccessListener { result: DocumentSnapshot ->
            onComplete(result)
        }
            .addOnFailureListener { e: Exception ->
                onModelLoadFailed(
                    playerId,
                    e
                )
            }
    }

    /**
     * Loads the user's own model first, then reads the same document again for its friends map;
     * only values above 0 load, as acceptInvite stores timestamps there and zero marks a removed
     * entry.
     */
    override fun loadFriendModels() {
        userIdProvider?.getCurrentUserId()?.let { userId ->
            loadModel(userId)

            val task = FirebaseFirestore.getInstance().collection("players").document(userId).get()
            val onComplete: (DocumentSnapshot) -> Unit = { data ->
                val friendsMap = data.get("friends") as Map<String, Number>?
                friendsMap?.let {
                    for (entry in friendsMap) {
                        if (entry.value.toLong() > 0) {
                            loadModel(entry.key)
                        }
                    }
                }
            }

            task.addOnSuccessListener { result ->
                onComplete(result)
            }
        }
    }

    /**
     * The exception is not inspected; the failure only notifies observers, as a missing model
     * does.
     */
    private fun onModelLoadFailed(uid: String, exception: Exception) {
        onFriendModelUpdated(uid)
    }

    /**
     * The version is the text after the last underscore: "models/p1_v3" gives "v3", and the cache
     * file is cacheDir/friendsModule/p1/v3/model.tflite, so a new version downloads into a new
     * directory instead of reusing the old file.
     */
    protected fun downloadModel(playerId: String) {
        val anyoneModelPath = modelNames[playerId] as String?
        val storage = FirebaseStorage.getInstance("gs://fingerprint-models.example")
        java.lang.StringBuilder().append("anyoneModelPath: ").append(anyoneModelPath).toString()
        val modelVersion = anyoneModelPath?.split("_")?.last()
        java.lang.StringBuilder().append("modelVersion: ").append(modelVersion).toString()
        val modelRef = storage.getReference("$anyoneModelPath/model.tflite")
        val cachedModelDir = File(
            context.cacheDir,
            "friendsModule/$playerId/$modelVersion/"
        )
        val cachedModelFile = File(
            context.cacheDir,
            "friendsModule/$playerId/$modelVersion/model.tflite"
        )
        if (cachedModelFile.exists()) {
            "Model " + anyoneModelPath + " for user " + playerId + " already downloaded"
            // Reassigns only when the stored file differs, and notifies either way so callers see
            // the cached model as loaded.
            if (modelFiles[playerId] != cachedModelFile) modelFiles[playerId] = cachedModelFile
            onFriendModelUpdated(playerId)
        } else {
            // getFile writes into the target file, so its parent directories must exist first.
            if (!cachedModelDir.exists()) cachedModelDir.mkdirs()
            modelRef.getFile(cachedModelFile)
                .addOnCompleteListener { task -> onModelDownloaded(playerId, cachedModelFile, task) }
        }
    }

    /**
     * Depends on a path already recorded by loadModel; it does not read Firestore itself.
     */
    fun requestModel(playerId: String) {
        downloadModel(playerId)
    }

    private fun onModelDownloaded(playerId: String, targetFile: File, task: Task<*>) {
        // A failed download leaves modelFiles unchanged, and still notifies so waiters are not
        // left hanging.
        if (task.isSuccessful) {
            "Model " + task + " for user " + playerId + " downloaded"
            modelFiles[playerId] = targetFile
            onFriendModelUpdated(playerId)
        } else {
            "Model " + task + " for user " + playerId + " failed to download"
            task.exception
            onFriendModelUpdated(playerId)
        }
    }

    /**
     * Notifies after removal, so isFingerprintActive turns false and stateFlow re-evaluates for
     * the current user.
     */
    fun removeModel(playerId: String) {
        modelFiles.remove(playerId)
        onFriendModelUpdated(playerId)
    }

    /**
     * A fingerprint is active while the player's model file is held here.
     */
    fun isFingerprintActive(playerId: String): Boolean {
        return modelFiles[playerId] != null
    }

    /**
     * After the backend has reset the fingerprint, the local model is dropped.
     */
    fun markFingerprintReset(playerId: String) {
        removeModel(playerId)
    }

    /**
     * After the backend has recovered the fingerprint, the model is read and downloaded again.
     */
    fun markFingerprintRecovered(playerId: String) {
        loadModel(playerId)
    }

    /**
     * Success needs no further action; a failure produces only a message string.
     */
    private fun onInviteDeclined(task: Task<*>) {
        if (task.isSuccessful) {
        } else {
            "Failed to cancel invite: " + task.exception?.localizedMessage
        }
    }


    /**
     * Returns the mutable instance itself, so callers can also set values on it.
     */
    fun getNearbyPlayers(): MutableLiveData<List<Player>> {
        return nearbyPlayers
    }

    fun getGattServer(): BluetoothGattServer? {
        return gattServer
    }


    /**
     * Without a provider or id, the literal "nobody" is passed to hasFriend.
     */
    val isCurrentUserReady: Boolean
        get() {
            val currentUserId = userIdProvider?.getCurrentUserId() ?: "nobody"
            return hasFriend(currentUserId)
        }

    /**
     * Authorization needs no extra step here; sign-in is handled by the auth listener.
     */
    override fun onAuthorized() {
    }

    @SuppressLint("MissingPermission")
    override fun startAdvertising() {
        // advertiseCallback is set before the short identifier is checked, so later calls return
        // here even if nothing was started, until stopAdvertising clears it.
        if (this.advertiseCallback != null) return
        val callback = AdvertisingCallback()
        advertiseCallback = callback
        val shortIdentifier: String? = getOrCreateShortId()
        java.lang.StringBuilder().append("Short identifier: ").append(shortIdentifier).toString()
        if (shortIdentifier != null) {
            java.lang.StringBuilder().append("adapter: ").append(bluetoothAdapter)
                .append(", advertiser: ").append(bluetoothLeAdvertiser).append(", manager: ")
                .append(bluetoothManager).toString()
            if (bluetoothAdapter == null) {
                java.lang.StringBuilder()
                    .append("getting new adapter from manager: ")
                    .append(bluetoothManager).toString()
                bluetoothAdapter = bluetoothManager?.adapter
            }

            if (bluetoothLeAdvertiser == null) {
                java.lang.StringBuilder()
                    .append("getting new advertiser from adapter: ")
                    .append(bluetoothAdapter)
                    .toString()
                bluetoothLeAdvertiser = bluetoothAdapter?.bluetoothLeAdvertiser
            }

            if (canConnect) {
                // The advertise data includes the device name, and scanners read
                // scanRecord.deviceName as the player's identifier, so the short id must become
                // the adapter name before advertising.
                bluetoothAdapter?.name = shortIdentifier
                // Fetched again after the rename, before startAdvertising uses it.
                bluetoothLeAdvertiser = bluetoothAdapter?.bluetoothLeAdvertiser
                if (canAdvertise) bluetoothLeAdvertiser?.startAdvertising(
                    AdvertiseSettings.Builder()
                        .setConnectable(true)
                        .build(), AdvertiseData.Builder()
                        .addServiceUuid(serviceUuid)
                        .setIncludeDeviceName(true)
                        .build(), advertiseCallback
                )
            }
        }
        // Runs on every call that gets past the guard, even when no identifier was available or
        // advertising never started.
        if (gattServer != null) gattServer!!.addService(
            BluetoothGattService(
                serviceUuid.uuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY
            )
        )
    }

    @SuppressLint("MissingPermission")
    override fun startScanning() {
        if (!scanEnabled) return
        if (scanCallback != null) {
            return
        }

        scanCallback = object : ScanCallback() {

            fun handleScanResult(callbackType: Int, result: ScanResult) {
                result.scanRecord?.let { scanRecord ->
                    if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                        removeFriend(scanRecord.deviceName)
                    } else {
                        addFriend(scanRecord.deviceName, true)
                    }
                }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                "Received multiple results " + results?.size
                // Batch results are treated as ALL_MATCHES, so they only ever add.
                results?.forEach { handleScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it) }
            }

            override fun onScanFailed(errorCode: Int) {
                "Scan failed $errorCode"
            }

            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                result?.let { handleScanResult(callbackType, result) }
            }
        }

        // The scanner may be null if the adapter was off during construction, so it is fetched
        // again here.
        if (bluetoothLeScanner == null) {
            java.lang.StringBuilder()
                .append("Scanner is null, getting new from ")
                .append(bluetoothAdapter).toString()
            bluetoothLeScanner = bluetoothAdapter?.bluetoothLeScanner
        }


        // If Bluetooth is off, no scan starts but scanCallback stays set, so later calls return
        // early until stopScanning clears it.
        if (bluetoothAdapter != null && bluetoothAdapter!!.isEnabled) {
            // Both the enabled check and STATE_ON must hold, together with canScan; the filter
            // limits results to devices advertising serviceUuid.
            if ((bluetoothAdapter?.state == BluetoothAdapter.STATE_ON && canScan)) {
                bluetoothLeScanner?.startScan(
                    listOf(ScanFilter.Builder().setServiceUuid(serviceUuid).build()),
                    ScanSettings.Builder()
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).build(),
                    scanCallback
                )
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun stopAdvertising() {
        // Without a stored callback there is nothing to stop; the GATT service added by
        // startAdvertising is left in place.
        advertiseCallback?.let {
            bluetoothLeAdvertiser?.stopAdvertising(it)
            advertiseCallback = null
        }
    }

    @SuppressLint("MissingPermission")
    override fun stopScanning() {
        // Runs only if scanning counted as started; afterwards isFingerprintActive is false and
        // lookupFriendKey returns null for every player until models are loaded again, when
        // downloadModel can reuse files still in the cache.
        scanCallback?.let {

            try {
                bluetoothLeScanner?.stopScan(it)
            } catch (e: IllegalStateException) {
                // thrown by stopScan when Bluetooth is off
            }
            scanCallback = null

            friends.clear()
            modelFiles.clear()
        }
    }

    /**
     * Read only at the start of startScanning.
     */
    fun setScanEnabled(scanEnabled: Boolean) {
        this.scanEnabled = scanEnabled
    }

    /**
     * A friend-request action in the data payload wins and returns; otherwise the notification's
     * click action picks between found, lost and model-updated, each reading the player's short id
     * from the same data key. Unknown actions only produce a message.
     */
    override fun onRemoteMessage(msg: RemoteMessage) {

        if (msg.data.get("action") == "com.miletor.basketball.action.FRIEND_REQUEST") {
            val playerId: String? = msg.data.get("inviter")
            onFriendRequest(playerId)
            return
        }

        when (msg.notification?.clickAction) {
            "com.miletor.basketball.action.FRIEND_FOUND" -> addFriendQuietly(msg.data["com.miletor.basketball.extra.PLAYER_SHORT_ID"])
            "com.miletor.basketball.action.FRIEND_LOST" -> removeFriend(msg.data["com.miletor.basketball.extra.PLAYER_SHORT_ID"])
            "com.miletor.basketball.action.FRIEND_MODEL_UPDATED" -> onFriendModelUpdated(msg.data["com.miletor.basketball.extra.PLAYER_SHORT_ID"])
            else -> {
                val player = msg.data.keys.toList()
                "Received ${msg.notification?.clickAction}, player: $player"
            }
        }
    }

    /**
     * Sets the persistence service.
     */
    fun setPersistenceService(persistenceService: PersistenceService) {
        this.persistenceService = persistenceService
    }

    /**
     * Declining mirrors updatePlayerById from the invitee's side: the user's own invites entry and
     * the inviter's pending entry are set to 0, and only the second update reports completion.
     */
    override fun clearFriendById(id: String?) {
        val userId: String? = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser?.uid
        if (userId != null) {
            val userRef = FirebaseFirestore.getInstance().document("players/$userId")
            userRef.update("invites.$id", 0)
            FirebaseFirestore.getInstance().document("players/$id")
                .update("pending.$userId", 0).addOnCompleteListener { task -> onInviteDeclined(task) }
        }
    }
}
