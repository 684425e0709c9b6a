/*
 * Lets the player pick who to shoot with and then closes itself. onCreate listens to the player's
 * Firestore document: it caches the listed model files and loads each friend with a positive score
 * into the list adapter, which onCreateView builds. Taps in that list update `shooters` and the
 * two button labels. The "anyone" button either creates a guest or checks that `models` holds a
 * file for the selected group, offering to request one through a callable function. The guest
 * button creates a temporary user. onStart fills three progress rings from the player's
 * statistics, and onDestroy stops the document listener.
 */
package com.miletor.basketball

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.miletor.basketball.addfriend.AddFriendContent
import com.miletor.shared.equipment.model.android.AndroidBallManager_
import com.miletor.shared.model.Player
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import unnamed.shakeView
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.roundToInt

private const val ARG_PLAYER_ID = "player_id"
private const val ARG_PLAYER_NAME = "player_name"
private const val ARG_PLAYER_HEIGHT = "player_height"

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [AddShooterFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [AddShooterFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AddShooterFragment : Fragment() {
    /**
     * Filled from the arguments in onCreate; a missing height becomes 180, and the anyone button
     * dereferences all three with !!.
     */
    private var playerId: String? = null
    private var playerHeight: Int? = null
    private var playerName: String? = null

    /**
     * Created in onCreate and handed to the adapter in onCreateView, so onCreate has to run first.
     */
    private lateinit var requestManager: GlideRequests

    /**
     * Created in onCreateView; the friend lookups started by the snapshot listener add their items
     * to it.
     */
    lateinit var adapter: MyAddFriendRecyclerViewAdapter
    private var listener: OnFragmentInteractionListener? = null

    /**
     * Handle of the player-document snapshot listener, replaced in onCreate and removed in
     * onDestroy.
     */
    private var registration: ListenerRegistration? = null
    /**
     * Friends currently selected, in tap order; whether it is empty decides what both buttons do
     * and which labels they show.
     */
    var shooters = mutableListOf<AddFriendContent.FriendItem>()

    /**
     * Click callback given to the adapter; a null item is ignored by the `?.apply` in the
     * implementation.
     */
    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: AddFriendContent.FriendItem?)
    }

    /**
     * Shows the action bar that onCreateView hid, pops this fragment off the back stack and
     * restarts the equipment search; the `!!` throws if the host has no support action bar.
     */
    fun dismiss() {
        val actionBar = (context as AppCompatActivity).supportActionBar!!
        actionBar.show()

        fragmentManager?.popBackStack()
        AndroidBallManager_.getInstance_(context).startLookingForEquipment()
    }

    companion object {
        val TAG = AddShooterFragment::class.java.simpleName

        /**
         * The bundle keys are the same literals that onCreate reads back.
         */
        @JvmStatic
        fun newInstance(playerId: String, height: Int, name: String): AddShooterFragment
            = AddShooterFragment().apply {
            arguments = Bundle().also {
                it.putString("player_id", playerId)
                it.putInt("player_height", height)
                it.putString("player_name", name)
            }
        }
    }

    /**
     * Only the "anyone" key changes the UI, re-enabling its button with the default label; when
     * the view does not exist, the safe calls make this do nothing.
     */
    fun modelAdded(model: String) {
        if (model == "anyone") {
            val btn = view?.findViewById<Button>(R.id.shoot_with_anyone)
            btn?.setText(getString(R.string.add_player_shoot_with_anyone))
            btn?.isEnabled = true
        }
    }

    /**
     * Attaching to a host that does not implement the interaction listener fails at once with a
     * RuntimeException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    /**
     * After onDetach clears the listener, this does nothing.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    /**
     * Model key to cached .tflite file, filled by the snapshot listener; the anyone button looks
     * up the key of the selected ids here.
     */
    private val models = mutableMapOf<String, File>()
    /**
     * Friend ids already fetched or being fetched, so repeated snapshots do not add the same
     * friend to the adapter twice.
     */
    private val listedFriends = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestManager = GlideApp.with(this)

        arguments?.let {
            playerId = it.getString("player_id")
            playerHeight = it.getInt("player_height", 180)
            playerName = it.getString("player_name")
        }
        enterTransition = Fade(Fade.IN)
        exitTransition = Fade(Fade.OUT)

        // Drops any earlier registration before a new listener replaces it.
        registration?.remove()
        // Each snapshot of the player's document re-runs the model downloads below and looks up
        // the friends that are not listed yet.
        registration = FirebaseFirestore.getInstance().document("players/$playerId")
            .addSnapshotListener { document, _ ->
                if (document != null) {
                    // Unchecked cast; when the document has no "modelFiles" field the map is null
                    // and no model work is done.
                    val modelFiles = document.get("modelFiles") as Map<String, String>?
                    modelFiles?.entries?.forEach { (model, location) ->
                        if (!location.contains("state")) {
                            // Entries whose location contains "state" are skipped; every other
                            // entry is fetched from this storage bucket under
                            // "<location>/model.tflite".
                            val storage = FirebaseStorage.getInstance("gs://fingerprint-models.example")
                            val modelRef = storage.getReference("${location}/model.tflite")

                            var modelLocal: File

                            // The cache name comes from the location, so "abc" becomes
                            // cacheDir/abc.tflite; a file that already exists is used as is, with
                            // no download.
                            modelLocal = File(activity?.cacheDir, "$location.tflite")
                            if (modelLocal.exists()) {
                                models[model] = modelLocal
                                modelAdded(model)
                            } else {
                                // A model is recorded only after a successful download; after a
                                // failure the key stays out of `models`, and the next snapshot
                                // tries again if the file is still absent.
                                modelRef.getFile(modelLocal).addOnCompleteListener {
                                    if (it.isSuccessful) {
                                        models[model] = modelLocal
                                        modelAdded(model)
                                    }
                                }
                            }
                        }
                    }

                    // Read through Number so any numeric score type works; friends with a score of
                    // zero or less are never listed.
                    val friendsMap = document.get("friends") as Map<String, Long>?
                    friendsMap?.keys?.forEach { friendId ->
                        val score = (friendsMap.getOrDefault(friendId, 0L) as Number).toLong()
                        // `add` returns false for an id already in the set, so each friend is
                        // fetched at most once while the set holds it.
                        if (score > 0 && listedFriends.add(friendId))
                        FirebaseFirestore.getInstance().document("players/$friendId").get().addOnCompleteListener {
                            // A failed fetch frees the id, so a later snapshot retries it.
                            if (!it.isSuccessful) listedFriends.remove(friendId)
                            val result = if (it.isSuccessful) it.result else null
                            if (result != null) {
                                // This local map shadows the `models` field; only its "anyone"
                                // entry becomes the item's model, a missing height becomes 180,
                                // and a missing name becomes the text "null".
                                val models = result.get("modelFiles") as Map<*, *>?
                                adapter.add(
                                    AddFriendContent.FriendItem(
                                        result.id, result.id, result.get("name").toString(),
                                        (result.get("height") as Long? ?: 180L).toInt(), models?.get("anyone") as String?,
                                        false
                                    )
                                )
                            }
                        }
                    }
                }
            }
    }

    /**
     * Hides the action bar, which `dismiss` shows again, wires both buttons and the background,
     * and builds the list adapter.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_add_shooter, container, false)

        val activity = context as AppCompatActivity
        val actionBar = activity.supportActionBar!!
        actionBar.hide()

        // Tapping the background closes the fragment.
        view.findViewById<LinearLayout>(R.id.bg_layout)?.setOnClickListener {
            dismiss()
        }

        val anyonePlayer = view.findViewById<Button>(R.id.shoot_with_anyone)?.apply {
            setOnClickListener {

                // With nobody selected, a guest is created and the owner is included.
                if (shooters.isEmpty()) {
                    createGuestUser(it as Button, true)
                } else {
                    // Sorting case-insensitively gives the same key whatever order friends were
                    // tapped in, e.g. selected "b" then "A" gives key "A_b"; the owner is not part
                    // of this key.
                    val sortedShooters = shooters.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.id })
                    val ids = sortedShooters.map { it.id }.toMutableList()

                    val idsKey = ids.joinToString("_")
                    val heights = mutableMapOf(playerId!! to playerHeight!!)
                    val names = mutableMapOf(playerId!! to playerName!!)

                    sortedShooters.forEach {
                        heights[it.id] = it.height
                        names[it.id] = it.name
                    }
                    // The owner goes in front only after the key is built, so the request below
                    // sends e.g. "owner;A;b".
                    ids.add(0, playerId!!)

                    // With no cached model for the group, the dialog offers a request; otherwise
                    // the fragment just closes.
                    if (models[idsKey] == null) {

                        // `this` in the negative handler is the anyone button, which is shaken;
                        // the neutral listener is left null here and set after showing, so
                        // pressing it does not dismiss the dialog automatically.
                        val dialog = AlertDialog.Builder(activity)
                            .setTitle(R.string.add_shooter_no_model)
                            .setMessage(R.string.add_shooter_no_model_desc)
                            .setNegativeButton(R.string.add_shooter_ok) {_,_ ->
                                shakeView(this)
                            }
                            .setNeutralButton(R.string.add_shooter_request, null)
                            .create()

                        // Dialog buttons exist only once the dialog is shown, hence the show
                        // listener.
                        dialog.setOnShowListener {
                            val button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                            button.setOnClickListener {
                                val btn = it as Button

                                val joinedIds = ids.joinToString(";")

                                // Disable the dialog buttons while the request runs
                                val negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                negativeBtn.setEnabled(false)
                                btn.isEnabled = false

                                // The callable gets up to 300 seconds and receives the ';'-joined
                                // ids, owner first.
                                val createMeAgainstTheWorldNetwork = FirebaseFunctions.getInstance()
                                    .getHttpsCallable ("createMeAgainstTheWorldNetwork")
                                    .apply {
                                        setTimeout(300, TimeUnit.SECONDS) // 5 min timeout
                                    }
                                    .call(mapOf("players" to joinedIds))
                                    .addOnCompleteListener {

                                        // Success closes the dialog; failure re-enables both
                                        // buttons and shakes the dialog window so it can be
                                        // retried.
                                        if (it.isSuccessful) {
                                            dialog.dismiss()
                                        } else {
                                            it.exception

                                            negativeBtn.isEnabled = true
                                            btn.isEnabled = true

                                            dialog.window?.decorView?.let { shakeView(it) }
                                        }
                                    }
                                    .addOnFailureListener {
                                        // Dismiss, then alert that the request failed
                                        dialog.dismiss()

                                        // A failed call also reaches this listener, which closes
                                        // the dialog and shows an alert only if the fragment still
                                        // has a context.
                                        val ctx = this@AddShooterFragment.context ?: return@addOnFailureListener
                                        AlertDialog.Builder(ctx)
                                            .setTitle(R.string.add_shooter_failed)
                                            .setMessage(R.string.add_shooter_failed_desc)
                                            .setPositiveButton(R.string.add_shooter_ok) {_, _ -> }
                                            .show()
                                    }
                            }
                        }
                        dialog.show()
                    } else {
                        dismiss()
                    }
                }

            }
        }

        // No selection creates a guest without the owner, exactly one selected friend just closes
        // the fragment, and more than one shows a not-supported dialog that shakes the button.
        val guestPlayer = view.findViewById<Button>(R.id.shoot_with_guest)?.apply {
            setOnClickListener {

                if (shooters.isEmpty()) {
                    createGuestUser(it as Button, false)
                } else if (shooters.size == 1) {
                    dismiss()
                } else {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.add_shooter_not_supported)
                        .setMessage(R.string.add_shooter_not_supported_desc)
                        .setNeutralButton(R.string.add_shooter_ok) {_,_ ->
                            shakeView(this)
                        }
                        .show()
                }

            }
        }

        // Friends with a model toggle in and out of `shooters`; tapping one without a model clears
        // every selection and makes it the only one, while the anyone button is disabled.
        adapter = MyAddFriendRecyclerViewAdapter(object : OnListFragmentInteractionListener {
            override fun onListFragmentInteraction(item: AddFriendContent.FriendItem?) {
                item?.apply {
                    val hasModel = model != null

                    selected = !selected
                    anyonePlayer?.isEnabled = true
                    if (hasModel) {

                        if (selected) {
                            AndroidFirestorePersistenceService_.getInstance_(context)
                                .get(id, Player::class.java)
                            shooters.add(this)
                        } else {
                            shooters.remove(this)
                        }
                    } else {
                        // Deselects the items before clearing, so the list stops showing them as
                        // selected.
                        shooters.forEach { it.selected = false }
                        shooters.clear()

                        if (selected) {
                            AndroidFirestorePersistenceService_.getInstance_(context)
                                .get(id, Player::class.java)

                            shooters.add(this)
                            anyonePlayer?.isEnabled = false
                        }
                    }

                    // Labels follow the selection: the default texts when it is empty, the
                    // "selected" texts otherwise.
                    if (shooters.isEmpty()) {
                        anyonePlayer?.text = getString(R.string.add_player_shoot_with_anyone)
                        guestPlayer?.text = getString(R.string.add_player_guest_only)
                    } else {
                        anyonePlayer?.text = getString(R.string.add_player_shoot_with_selected)
                        guestPlayer?.text = getString(R.string.add_player_selected_only)
                    }

                    // A full refresh, since one tap can change the selected state of several
                    // items.
                    adapter.notifyDataSetChanged()
                }
            }

        }, requestManager, context!!)

        view.findViewById<RecyclerView>(R.id.friends).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@AddShooterFragment.adapter
        }

        return view
    }

    /**
     * Shows a wait label, disables both buttons and asks for a height in a numeric field; OK or
     * the keyboard's Done key hands the text and the old label to the four-argument overload.
     */
    fun createGuestUser(sender: Button, addOwner: Boolean) {
        val previousLabel = sender.text
        sender.text = getString(R.string.add_player_please_wait)
        sender.isEnabled = false

        val anyonePlayer = view?.findViewById<Button>(R.id.shoot_with_anyone)
        anyonePlayer?.isEnabled = false
        val guestPlayer = view?.findViewById<Button>(R.id.shoot_with_guest)
        guestPlayer?.isEnabled = false

        // Ask for the guest's height
        val input = EditText(context)
        val dialog = AlertDialog.Builder(activity!!)
            .setTitle(R.string.add_shooter_player_height)
            .setView(input)
            .setNeutralButton(R.string.add_shooter_ok) { _, _ ->
                createGuestUser(sender, addOwner, input.text.toString(), previousLabel.toString())
            }
            .create()

        // The Done branch returns the overload's result (always true) to consume the action; other
        // actions return false and keep their default handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                dialog.dismiss()
                createGuestUser(sender, addOwner, input.text.toString(), previousLabel.toString())
            } else {
                false
            }
        }
        // Posting delays showing the keyboard until the field can take it.
        input.setOnFocusChangeListener { _, _ ->
            input.post {
                val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        input.inputType = InputType.TYPE_CLASS_NUMBER

        // Back or an outside tap cancels; closing through OK does not come here, so the label
        // stays as "please wait" while the user is created.
        dialog.setOnCancelListener {
            shakeView(sender)
            sender.text = previousLabel

            guestPlayer?.isEnabled = true
            anyonePlayer?.isEnabled = true
        }
        dialog.show()
        // Requesting focus after showing triggers the focus listener, which brings up the
        // keyboard.
        input.requestFocus()
    }

    /**
     * Calls the createTempUser function; on success it reads the new uid, puts the owner first
     * when addOwner is set, loads the player through the persistence service and closes the
     * fragment. It always returns true.
     */
    fun createGuestUser(sender: Button, addOwner: Boolean, input: String, previousLabel: String): Boolean {
        val anyonePlayer = view?.findViewById<Button>(R.id.shoot_with_anyone)
        val guestPlayer = view?.findViewById<Button>(R.id.shoot_with_guest)

        FirebaseFunctions.getInstance()
            .getHttpsCallable("createTempUser").call()
            .addOnCompleteListener {
                if (it.isSuccessful && it.result != null) {
                    // Unchecked cast of the function's reply; a missing "uid" would become the
                    // text "null".
                    val data = it.result!!.data as Map<String, Any>
                    val uid = data["uid"].toString()

                    val ids = mutableListOf(uid)
                    val names = mutableMapOf(uid to "Friend")

                    if (addOwner) {
                        ids.add(0, playerId!!)
                        names[playerId!!] = playerName!!
                    }

                    val persistance = AndroidFirestorePersistenceService_.getInstance_(getContext())
                    persistance.get(uid, Player::class.java)
                    this.dismiss()
                } else {
                    // Shake the button and restore its label
                    shakeView(sender)
                    sender.text = previousLabel

                    anyonePlayer?.isEnabled = true
                    guestPlayer?.isEnabled = true
                }
            }
            .addOnFailureListener {
                // Nothing is shown once the fragment is detached.
                val ctx = context ?: return@addOnFailureListener
                // After a failure the button label and both buttons are restored only when the
                // alert's OK is pressed.
                AlertDialog.Builder(ctx)
                    .setTitle(R.string.add_shooter_temp_user_failed)
                    .setMessage(R.string.add_shooter_temp_user_failed_desc)
                    .setPositiveButton(R.string.add_shooter_ok) {_,_ ->
                        // Shake the button and restore its label
                        shakeView(sender)
                        sender.text = previousLabel

                        anyonePlayer?.isEnabled = true
                        guestPlayer?.isEnabled = true
                    }
                    .show()
            }
        return true
    }

    /**
     * Reads the player once per start; each of the three rings sums three distances, and each
     * distance gives at most a third of 100.
     */
    override fun onStart() {
        super.onStart()

        FirebaseFirestore.getInstance().document("players/$playerId").get().addOnSuccessListener { document ->
            val stats = document.get("statistics") as Map<String, Nothing>?
            if (stats != null) {

                // Shots per distance that fill that distance's third of the ring.
                val totalRequiredPerRange = 55

                val ids = listOf(R.id.relaxed_shots_progress, R.id.dribble_shots_progress, R.id.pass_shots_progress)
                val ranges = arrayOf("r", "d", "p")
                val summaries = listOf(R.id.relaxed_shots_status, R.id.dribble_shots_status, R.id.pass_shots_status)

                // Index i ties the progress bar, the stats prefix and the status text together, so
                // the three lists must keep the same order.
                for (i in 0..2) {
                    val range = ranges[i]

                    // Progress towards the required number of shots per distance
                    val closeShots = (stats[range + "ca"] as Long? ?: 0)
                    val closeProgress =
                        min(100.0 / 3, closeShots.toDouble() / totalRequiredPerRange * 100.0 / 3)

                    val midShots = (stats[range + "ma"] as Long? ?: 0)
                    val midProgress =
                        min(100.0 / 3, midShots.toDouble() / totalRequiredPerRange * 100.0 / 3)

                    val longShots = (stats[range + "la"] as Long? ?: 0)
                    val longProgress =
                        min(100.0 / 3, longShots.toDouble() / totalRequiredPerRange * 100.0 / 3)

                    val statusRingTotal = closeProgress + midProgress + longProgress

                    // The ring gets the rounded sum of the three thirds, between 0 and 100.
                    view?.findViewById<ProgressBar>(ids[i])?.progress = statusRingTotal.roundToInt()
                    val statusText = view?.findViewById<TextView>(summaries[i])

                    statusText?.text = null
                    val needed = mutableListOf<String>()
                    // `min` returns exactly 100.0 / 3 once a distance is full, so this exact
                    // comparison detects completion; 13.33 converts back to 55 - 22 = 33 shots
                    // still needed.
                    if (closeProgress != 100.0 / 3) {
                        needed.add("${(totalRequiredPerRange - closeProgress * 3 / 100 * totalRequiredPerRange).roundToInt()} more close ")
                    }
                    if (midProgress != 100.0 / 3) {
                        needed.add("${(totalRequiredPerRange - midProgress * 3 / 100 * totalRequiredPerRange).roundToInt()} more mid ")
                    }
                    if (longProgress != 100.0 / 3) {
                        needed.add("${(totalRequiredPerRange - longProgress * 3 / 100 * totalRequiredPerRange).roundToInt()} more long ")
                    }

                    if (needed.size > 0) {
                        // Each entry ends in a space, so e.g. "33 more close and 10 more long
                        // range shots needed"; no text means every distance is complete.
                        statusText?.text = needed.joinToString("and ", postfix = "range shots needed")
                    } else {
                        statusText?.text = null
                    }
                }
            }
        }
    }

    /**
     * Ends snapshot delivery, which otherwise would keep adding friends and models after the
     * fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Stops snapshot delivery once the fragment is destroyed.
        registration?.remove()
    }


    /**
     * Clears the host reference so `onButtonPressed` stops forwarding once detached.
     */
    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * Receives the Uri passed to `onButtonPressed`.
         */
        fun onFragmentInteraction(uri: Uri)
    }
}
