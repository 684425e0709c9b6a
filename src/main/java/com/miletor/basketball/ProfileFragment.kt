/*
 * Shows the signed-in player's profile: editable name and height, a profile photo, a menu, team
 * membership and three animated stat rings. onCreateView wires up the views and the account
 * dialogs. Each onResume reads the statistics once through updateStats and registers a Firestore
 * snapshot listener on the player document. That listener refreshes the menu subtitles, name,
 * height and teams, and onPause and onDetach remove it. selfie opens a camera-or-gallery chooser,
 * and onActivityResult shows and uploads the chosen image. prevShotCount and consistencyProgress
 * live on the instance, so the consistency model runs again only when the shot count grows.
 */
package com.miletor.basketball

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.InputFilter
import android.text.InputType
import android.text.format.DateFormat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.miletor.basketball.profile.MenuContent
import com.miletor.basketball.ui.CustomTextView
import com.miletor.basketball.ui.Height
import com.miletor.basketball.ui.HeightPickerDialogFragment
import com.miletor.shared.modules.AndroidConsistencyModel
import com.miletor.shared.modules.ConsistencyModel
import com.miletor.shared.modules.ShotConsistencyModule
import com.miletor.shared.services.AndroidFirestorePersistenceService_
import com.miletor.shared.services.AndroidStorageService_
import com.miletor.shared.services.StorageService
import unnamed.UnitSystem
import unnamed.applyNumberTypeface
import unnamed.getMeasurementSystem
import unnamed.loadProfileImage
import java.io.File
import java.io.FileOutputStream
import kotlin.math.min
import kotlin.math.roundToInt

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [ProfileFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [ProfileFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class ProfileFragment : BaseFragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Both listeners are set in onAttach and cleared in onDetach. listener receives heatmap
     * requests from the accuracy label, and menuListener is handed to the menu adapter.
     */
    private var listener: OnFragmentInteractionListener? = null
    private var menuListener: OnListFragmentInteractionListener? = null
    /**
     * Attempt total recorded when consistency() last started. updateStats reruns the model only
     * when a newer total exceeds it, and consistency() caps its request at min(1000, this value).
     */
    private var prevShotCount = 0
    /**
     * Consistency score scaled for the ring: the score is capped at 10, multiplied by 10 and
     * rounded. A value of 0 means no score has been computed yet, which forces a reload.
     */
    private var consistencyProgress = 0
    var profilePicture: ImageView? = null
    /**
     * Team id mapped to a pair of (active, name). Active entries come from team documents that
     * were read successfully; inactive ones hold false and an empty name. The team label is
     * rebuilt from the active entries.
     */
    var teams: MutableMap<String, Pair<Boolean, String>> = mutableMapOf()
    /**
     * Created in onCreate, before onCreateView and the layout listener load images through it.
     */
    lateinit var requestManager: GlideRequests
    /**
     * Handle to the consistency load started in consistency(). onPause cancels it so the callback
     * work stops when the fragment leaves the screen.
     */
    var status: ShotConsistencyModule.CancellableProgress? = null

    /**
     * Last height known in this fragment, set by the snapshot listener or by an edit. The focus
     * listener compares against it in centimetres to skip writes that would not change the stored
     * value.
     */
    private var height: Height? = null
    /**
     * Registration of the snapshot listener that onResume sets up on players/<uid>.
     */
    private var playerListener: ListenerRegistration? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built on the application context, so requests are tied to the application rather than to
        // this fragment's lifecycle.
        requestManager = GlideApp.with(requireActivity().applicationContext)
        if (arguments != null) {
            param1 = requireArguments().getString("param1")
            param2 = requireArguments().getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_profile, container, false)
        // Set the adapter
        val recyclerView = root.findViewById<View>(R.id.menu) as RecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // The fixed MenuContent items make up the menu. onResume later fills in the subtitles of
        // the rows at positions 0 and 1, so those two rows must keep their order.
        recyclerView.adapter = MyMenuRecyclerViewAdapter(MenuContent.ITEMS, menuListener)
        // The cached player only prefills the name. Fresh values arrive later from the snapshot
        // listener.
        val player = AndroidFirestorePersistenceService_.getInstance_(context).currentPlayer
        profilePicture = root.findViewById(R.id.profile_picture)
        // Clips the image to the view's outline, so the background's shape also shapes the photo.
        profilePicture!!.clipToOutline = true
        profilePicture!!.setOnClickListener { v: View -> selfie(v) }
        val cameraIcon = root.findViewById<ImageView>(R.id.camera)
        cameraIcon?.setOnClickListener { v: View -> selfie(v) }
        val infoIcon = root.findViewById<ImageView>(R.id.info)
        // The info dialog shows the user id and email and offers three actions: change the email
        // through changeEmailAddress, send a password reset email, or delete the account.
        // Follow-up dialogs report the outcome.
        infoIcon?.run {
            val firebaseAuth = FirebaseAuth.getInstance()
            setOnClickListener {
                AlertDialog.Builder(activity)
                    .setTitle(R.string.profile_user_id)
                    .setMessage(
                        String.format(
                            getString(R.string.profile_user_id_desc), firebaseAuth.currentUser!!.uid,
                            firebaseAuth.currentUser!!.email
                        )
                    )
                    .setNegativeButton(
                        R.string.profile_change_email
                    ) { dialogInterface: DialogInterface, i: Int ->
                        changeEmailAddress(
                            firebaseAuth
                        )
                    }
                    .setNeutralButton(
                        R.string.profile_change_password
                    ) { dialogInterface: DialogInterface, i: Int -> // Send reset password link
                        firebaseAuth.sendPasswordResetEmail(firebaseAuth.currentUser!!.email!!)
                            .addOnSuccessListener {
                                AlertDialog.Builder(activity)
                                    .setTitle(R.string.profile_change_password)
                                    .setMessage(R.string.profile_change_password_request_sent)
                                    .setNeutralButton(R.string.profile_ok, null)
                                    .show()
                            }
                            .addOnFailureListener {
                                AlertDialog.Builder(activity)
                                    .setTitle(R.string.profile_change_password)
                                    .setMessage(R.string.profile_change_password_request_failed)
                                    .setNeutralButton(R.string.profile_ok, null)
                                    .show()
                            }
                    }
                    .setPositiveButton(
                        R.string.profile_delete_account
                    ) { dialogInterface: DialogInterface, i: Int ->
                        FirebaseAuth.getInstance().currentUser
                            ?.delete()
                            ?.addOnFailureListener {
                                // Only a failed deletion is reported, with the exception's
                                // localized message. Success shows no dialog here.
                                AlertDialog.Builder(activity)
                                    .setTitle(R.string.profile_delete_account)
                                    .setMessage(
                                        getString(
                                            R.string.profile_delete_account_request_failed,
                                            it.localizedMessage
                                        )
                                    )
                                    .setNeutralButton(R.string.profile_ok, null)
                                    .show()
                            }
                    }
                    .show()
            }
        }
        val userId = FirebaseAuth.getInstance().currentUser?.uid
        // uid is captured once. The global-layout listener waits until the image view has been
        // laid out, loads the picture, and then unregisters itself so the load happens a single
        // time.
        profilePicture!!.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (userId != null)
                    profilePicture?.loadProfileImage(userId, requestManager)
                profilePicture?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        })
        val name: EditText = root.findViewById(R.id.name)
        val height: EditText = root.findViewById(R.id.heightInput)
        // Shared by the name and height fields. When either field loses focus, the keyboard is
        // hidden and the field's value is sent to players/<uid> with update, which writes only the
        // keys in the map and leaves the rest of the document as it is.
        val onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                hideKeyboard(v)

                if (name.text.toString().isEmpty()) {
                    name.setHint(R.string.profile_tap_to_set_height)
                } else {
                    name.hint = ""
                    var data: Map<String, Any>? = null
                    // v identifies the field that lost focus. data stays null when nothing needs
                    // saving, and then no write happens.
                    if (v === name) {
                        data = mapOf(
                            "name" to name.text.toString()
                        )
                    } else if (v === height) {
                        // A write happens only when no height was known before or the centimetre
                        // value differs. For example, a stored 180 followed by a typed 180 gives
                        // no write.
                        val heightVal = Height(height.text.toString())
                        this.height?.let {
                            if (it.inCm() != heightVal.inCm()) {
                                // Height changed
                                this.height = heightVal
                                data = mapOf(
                                    "height" to heightVal.inCm()
                                )
                            }
                        } ?: run {
                            // No height
                            this.height = heightVal
                            data = mapOf(
                                "height" to heightVal.inCm()
                            )
                        }
                    }
                    // A failed write is only logged. The field keeps the typed text and
                    // this.height keeps the new value.
                    data?.run {
                        FirebaseFirestore.getInstance().document("players/${FirebaseAuth.getInstance().currentUser!!.uid}")
                            .update(this)
                            .addOnCompleteListener { task ->
                                if (!task.isSuccessful) {
                                    Log.i(TAG, "Failed to update $data", task.exception)
                                }
                            }
                    }

                }
            }
        }
        name.onFocusChangeListener = onFocusChangeListener
        // Appends AllCaps to the filters already on the field rather than replacing them, so
        // filters from the layout still apply.
        name.filters = name.filters + InputFilter.AllCaps()
        if (player != null) {
            player.name?.let {
                name.setText(it)
                name.hint = ""
            }
        }
        height.onFocusChangeListener = onFocusChangeListener
        val version = root.findViewById<TextView>(R.id.version)
        version.text = String.format("%s (%d)", "2.0.54", 1043)
        return root
    }

    /**
     * Asks for a new address in a dialog and calls updateEmail on the current user. The failure
     * dialog picks its message by exception type: a recent-login-required error asks the user to
     * sign in again, a user collision asks them to check the address, and anything else gets the
     * generic failure text.
     */
    private fun changeEmailAddress(firebaseAuth: FirebaseAuth) {
        val input = EditText(activity)
        input.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        input.hint = firebaseAuth.currentUser!!.email
        AlertDialog.Builder(activity)
            .setTitle(R.string.profile_change_email)
            .setMessage(R.string.profile_change_email_provide_address)
            .setView(input)
            .setNegativeButton(R.string.profile_cancel, null)
            .setPositiveButton(
                R.string.profile_change
            ) { dialogInterface: DialogInterface, i: Int ->
                val email = input.text.toString()
                val task = firebaseAuth.currentUser!!.updateEmail(email)
                task.addOnSuccessListener {
                    AlertDialog.Builder(activity)
                        .setTitle(R.string.profile_change_email)
                        .setMessage(R.string.profile_change_email_request_sent)
                        .setNeutralButton(R.string.profile_ok, null)
                        .show()
                }
                    .addOnFailureListener { exception: Exception ->
                        var msg = R.string.profile_change_email_request_failed
                        if (exception is FirebaseAuthRecentLoginRequiredException) {
                            msg = R.string.profile_change_email_request_reauth
                        } else if (exception is FirebaseAuthUserCollisionException) {
                            msg = R.string.profile_change_email_request_check_address
                        }
                        AlertDialog.Builder(activity)
                            .setTitle(R.string.profile_change_email)
                            .setMessage(msg)
                            .setNeutralButton(R.string.profile_ok, null)
                            .show()
                    }
            }
            .show()
    }

    fun onButtonPressed(uri: Uri) {
        if (listener != null) {
            listener!!.onFragmentInteraction(uri)
        }
    }

    /**
     * The host must implement both listener interfaces. The checks run in order, and the first one
     * that fails throws RuntimeException, which stops the attach.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(
                context.toString()
                        + " must implement OnFragmentInteractionListener"
            )
        }
        if (context is OnListFragmentInteractionListener) {
            menuListener = context
        } else {
            throw RuntimeException(
                context.toString()
                        + " must implement OnListFragmentInteractionListener"
            )
        }
    }

    /**
     * Drops both host listeners and removes the Firestore registration, so no snapshot callback
     * reaches a detached fragment.
     */
    override fun onDetach() {
        super.onDetach()
        Log.d(TAG, "on detach, player listener $playerListener")
        listener = null
        menuListener = null
        playerListener?.remove()
        playerListener = null
    }

    /**
     * Each resume reloads the statistics and registers a new snapshot listener, which onPause
     * removes again. When no user is signed in, no listener is registered and updateStats does
     * nothing.
     */
    override fun onResume() {
        super.onResume()
        updateStats()
        val menu = view?.findViewById<RecyclerView>(R.id.menu)
        // The listener fires with the current document and again on every later change, for as
        // long as it stays registered.
        FirebaseAuth.getInstance().currentUser?.uid?.let { uid ->
            playerListener = FirebaseFirestore.getInstance().document("/players/$uid").addSnapshotListener { snapshot, _ ->
                snapshot?.run {
                    if (!exists()) Log.d(TAG, "No data for $uid")
                    else {
                        // Row 0 of the menu shows friends and the subscription row is row 1.
                        // findViewByPosition returns null when row 0 is not laid out. In that case
                        // this whole block is skipped for that snapshot, including the name,
                        // height and teams updates.
                        menu?.layoutManager?.findViewByPosition(0)?.run {
                            val subTitleView = findViewById<TextView>(R.id.subtitle)
                            // friends and invites are read as maps, and only their sizes are used.
                            var friends = (data!!["friends"] as Map<String, Boolean>?)
                            var invites = (data!!["invites"] as Map<String, Boolean>?)

                            if (friends == null) {
                                if (invites == null) subTitleView.text =
                                    this@ProfileFragment.resources.getText(R.string.profile_tap_to_add_friends)
                                else
                                    subTitleView.text = """You have ${invites.size} invitations."""
                            } else {
                                if (invites == null) subTitleView.text =
                                    """${friends.size} Total"""
                                else
                                    subTitleView.text = if (friends.isEmpty() && invites.isEmpty()) getString(
                                        R.string.profile_tap_to_invite_friends
                                    )
                                    else """${friends.size} Total, ${invites.size} invitations"""
                            }

                            // subscription holds a timestamp in milliseconds, which DateFormat
                            // turns into, say, "Mar 4, 2025". sku selects a string resource named
                            // profile_ followed by the lower-cased sku.
                            val subscriptionTime = data!!["subscription"] as Long?
                            val subscription = data!!["sku"] as String?
                            val subtitle =
                                menu?.layoutManager?.findViewByPosition(1)?.findViewById<TextView>(R.id.subtitle)
                            // The no-subscription text is the default and is replaced only when a
                            // subscription time is present.
                            subtitle?.setText(getString(R.string.profile_no_subscription))
                            subscriptionTime?.let {
                                val date = DateFormat.format("MMM d, yyyy", it)
                                val sfxId = subscription?.let {
                                    // An sku of "PRO" looks up profile_pro. getIdentifier returns
                                    // 0 when no such resource exists, and then the raw sku text is
                                    // shown instead. With no sku at all, the development label is
                                    // used.
                                    this@ProfileFragment.resources.getIdentifier(
                                        "profile_${it.lowercase()}",
                                        "string",
                                        requireContext().packageName
                                    )
                                } ?: R.string.profile_development
                                if (sfxId == 0)
                                    subtitle?.setText(getString(R.string.profile_valid_until, subscription, date))
                                else
                                    subtitle?.setText(
                                        getString(
                                            R.string.profile_valid_until,
                                            getString(sfxId),
                                            date
                                        )
                                    )
                            }
                            (get("name") as String?)?.let {
                                // The server name overwrites the field on every snapshot,
                                // including one that arrives while the user is typing.
                                view?.findViewById<EditText>(R.id.name)?.also { name ->
                                    name.setText(it)
                                    name.hint = ""
                                }
                            }
                            get("height")?.let {
                                // Height is stored as a whole number of centimetres, the same
                                // value the focus listener writes through inCm.
                                val height = (it as Number).toInt()
                                this@ProfileFragment.height = Height(height)
                                // The first locale in the configuration decides the unit system.
                                val locale = requireContext().resources.configuration.locales[0]
                                val units = locale.getMeasurementSystem()
                                Log.d(TAG, "User locale $locale units: $units")
                                view?.findViewById<EditText>(R.id.heightInput)?.run {
                                    // Imperial locales get a read-only field that opens
                                    // HeightPickerDialogFragment seeded with the current
                                    // centimetres. Every other unit system shows the stored number
                                    // as plain text and keeps the field editable.
                                    when (units) {
                                        UnitSystem.IMPERIAL -> {
                                            setText(this@ProfileFragment.height!!.inInchesString())
                                            isFocusableInTouchMode = false
                                            isFocusable = false
                                            setOnClickListener {
                                                val heightPicker = HeightPickerDialogFragment()
                                                heightPicker.arguments = Bundle().also {
                                                    it.putInt(
                                                        "value",
                                                        this@ProfileFragment.height!!.inCm()
                                                    )
                                                }
                                                heightPicker.show(
                                                    requireFragmentManager(),
                                                    HeightPickerDialogFragment()::class.java.simpleName
                                                )
                                            }
                                        }
                                        else -> setText(it.toString())
                                    }
                                    hint = ""
                                }
                            }
                            // Each true entry in teams triggers a read of teams/<id>, and the
                            // team's name is added to the label when the document exists. False
                            // entries are recorded as inactive.
                            data?.run {
                                (this["teams"] as Map<String, Boolean>?)?.let {
                                    // requireView throws if a snapshot arrives after the
                                    // fragment's view has been destroyed.
                                    val teamLabel = requireView().findViewById<TextView>(R.id.team)
                                    val exitTeamIcon =
                                        requireView().findViewById<ImageView>(R.id.remove)

                                    it.forEach { (key, value) ->
                                        if (value)
                                            FirebaseFirestore.getInstance()
                                                .document("/teams/$key")
                                                .get()
                                                .addOnSuccessListener { team ->
                                                    if (team.exists()) {
                                                        teams[key] = true to team["name"]!!.toString()
                                                        // Active names are sorted and joined with ", ". For
                                                        // example, active teams named "B" and "A" give "A,
                                                        // B".
                                                        teamLabel.text = teams.values
                                                            .filter { it.first }
                                                            .sortedBy { it.second }
                                                            .joinToString(transform = { it.second })
                                                        exitTeamIcon.visibility = View.VISIBLE
                                                        // Leaving is offered only when exactly one team is
                                                        // active. Choosing leave sets teams.<id> to false on
                                                        // the player document, which produces a new snapshot
                                                        // for this listener.
                                                        teamLabel.setOnClickListener {
                                                            teams.filter { it.value.first }.run {
                                                                if (size == 1) {
                                                                    AlertDialog.Builder(requireContext())
                                                                        .setTitle(R.string.profile_leave_team)
                                                                        .setMessage(
                                                                            resources.getString(
                                                                                R.string.profile_leave_team_msg,
                                                                                values.first().second
                                                                            )
                                                                        )
                                                                        .setPositiveButton(R.string.profile_stay) { _, _ ->
                                                                        }
                                                                        .setNegativeButton(R.string.profile_leave) { _, _ ->
                                                                            snapshot.reference.update("teams.${keys.first()}", false)
                                                                        }
                                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                                        .show()
                                                                }
                                                            }

                                                        }
                                                    }
                                                }
                                        else {
                                            // Inactive entries stay in the map. The label and icon
                                            // are cleared only when no entry is active, so a later
                                            // false cannot wipe a name that is still active.
                                            teams[key] = false to ""
                                            if (!teams.values.any { it.first }) {
                                                teamLabel.text = ""
                                                exitTeamIcon.visibility = View.INVISIBLE
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        updateToolbar()
    }

    /**
     * Stops snapshot updates and cancels any consistency load still running. The registration
     * reference stays set until onDetach clears it.
     */
    override fun onPause() {
        super.onPause()
        playerListener?.remove()
        status?.cancel()
    }

    /**
     * Copies the content behind uri into a new cache file named after the current time in
     * milliseconds, such as 1700000000000.jpg. This gives later code a filesystem path. use closes
     * both streams, even when the copy throws.
     */
    private fun getFile(mContext: Context, uri: Uri): File {
        val `in` = mContext.contentResolver?.openInputStream(uri)
        return `in`.use { input ->
            val out = File(mContext.cacheDir, "${System.currentTimeMillis()}.jpg")
            FileOutputStream(out).use { output ->
                val buffer = ByteArray(4096)
                var read = -1
                while (input?.read(buffer)?.also { read = it } != -1) {
                    output.write(buffer, 0, read)
                }
                output.flush()
            }
            out
        }
    }

    /**
     * Looping ring animation from 0 to the bar's max, 2 s per pass after a 500 ms delay.
     * consistency() uses it as a busy indicator until the score arrives.
     */
    private fun animate(progressBar: ProgressBar): ObjectAnimator {
        return animate(progressBar, progressBar.max, 500, 2000, ValueAnimator.INFINITE)
    }

    /**
     * URI of the picture to show and upload. selfie sets it to the camera's temp file, and
     * onActivityResult replaces it when an image is picked.
     */
    private var photoURI: Uri? = null
    /**
     * Needs the camera feature and the CAMERA permission. The chooser offers picking an existing
     * image, with a camera capture as an extra choice, and returns under SELFIE_RESULT_CODE.
     */
    private fun selfie(view: View?) {
        if (!requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            Toast.makeText(activity, R.string.profile_error_no_camera, Toast.LENGTH_SHORT).show()
            return
        }
        // Without the permission this returns after the request. onRequestPermissionsResult calls
        // selfie again under MY_CAMERA_REQUEST_CODE once the permission is granted.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            requestPermissions(listOf(Manifest.permission.CAMERA).toTypedArray(), MY_CAMERA_REQUEST_CODE)
            return
        }

        val cameraPhoto = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // The camera writes its picture into a temporary file shared through the file provider
        val storageDir = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // Each call creates a new temp file whose name starts with the uid. photoURI keeps a file
        // URI for local use, while the camera receives a content URI from the FileProvider,
        // because file URIs cannot be passed to other apps on recent Android versions.
        val f = File.createTempFile(FirebaseAuth.getInstance().currentUser!!.uid, ".jpg", storageDir)
        photoURI = Uri.fromFile(f)
        cameraPhoto.putExtra(
            MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                requireContext(),
                "com.miletor.basketball.fileprovider",
                f
            )
        )

        val pickPhoto = Intent()
        pickPhoto.type = "image/*"
        pickPhoto.action = Intent.ACTION_PICK
        val chooser =
            Intent.createChooser(pickPhoto, getString(R.string.select_or_take_a_new_picture))
        // EXTRA_INITIAL_INTENTS places the capture intent beside the gallery pick in the same
        // chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraPhoto))


        // The chooser starts only when some installed app can handle the capture intent.
        if (cameraPhoto.resolveActivity(requireActivity().packageManager) != null) {
            startActivityForResult(chooser, SELFIE_RESULT_CODE)
        } else
            Toast.makeText(activity, R.string.profile_error_no_camera, Toast.LENGTH_SHORT).show()
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // Retries only when the first result is a grant. A denial or an empty result does
            // nothing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                selfie(view?.findViewById<ImageView>(R.id.profile_picture))
            }
        }
    }

    /**
     * Only a successful result for SELFIE_RESULT_CODE is handled. A cancelled result leaves the
     * current picture and photoURI unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == SELFIE_RESULT_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Removes any tint so the photo shows its real colours.
                profilePicture!!.setImageTintList(null)
                val ss: StorageService = AndroidStorageService_.getInstance_(requireContext())
                // A result without a data URI is taken to mean a camera capture into photoURI. Otherwise
                // the picked content URI is copied to a local file so it has a filesystem path for
                // upload.
                if (data?.data == null)
                    requestManager.load(photoURI).centerCrop().into(profilePicture!!)
                else {
                    photoURI = data.data
                    val file: File? = data.data?.let {
                        getFile(requireContext(), it)
                    }
                    try {
                        photoURI = Uri.fromFile(file)
                    } catch (e: Exception) {
                        Log.e(TAG, "onActivityResult: $e")
                    }
                    requestManager.load(photoURI).centerCrop().into(profilePicture!!)
                }
                // When storeRemotely returns true, the file is also copied to <uid>.jpg in the
                // app's pictures directory, overwriting any earlier copy.
                if (ss.storeRemotely(photoURI!!.path, "image/jpeg", "profile.jpg")) {
                    val cache = File(
                        requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.path,
                        "${FirebaseAuth.getInstance().currentUser!!.uid}.jpg",
                    )
                    File(photoURI!!.path).copyTo(cache, true)
                }
            }
        }

    }

    /**
     * Sets the title and a transparent background, and lets a BaseNavbarActivity host run its own
     * toolbar setup. Elevation is set last, so this value replaces anything setupToolbar set.
     */
    override fun updateToolbar() {
        super.updateToolbar()
        // Looks the toolbar up in the host activity, so the activity's layout must contain
        // R.id.my_toolbar.
        val toolbar = requireActivity().findViewById<Toolbar>(R.id.my_toolbar)
        toolbar.title = getString(R.string.title_profile)
        toolbar.setBackgroundColor(Color.TRANSPARENT)
        if (activity is BaseNavbarActivity) {
            val ba = activity as BaseNavbarActivity
            ba.setupToolbar()
        }
        toolbar.elevation = 1f
    }


    /**
     * Starts the looping ring, then asks the consistency model for a score off the main thread,
     * passing min(1000, prevShotCount) as the count. The callback posts its result back to the UI
     * thread. The view must exist, because the ring lookup throws when view is null.
     */
    fun consistency() {
        val progressBar: ProgressBar = view?.findViewById(R.id.consistency_ring)!!
        // With auto-cancel on, starting this animator cancels any other running animator on the
        // same bar's progress.
        val animator = animate(progressBar)
        animator.setAutoCancel(true)
        animator.start()
        val start = System.currentTimeMillis()
        AsyncTask.execute {
            // Stored so that onPause can cancel the load.
            status = AndroidConsistencyModel.getInstance(activity)
                .loadShotsConsistency(
                    min(
                        1000,
                        prevShotCount.toLong()
                    )
                ) { c ->
                    val end = System.currentTimeMillis()
                    // If the fragment no longer has an activity, the result is dropped.
                    activity?.runOnUiThread {
                        if (!c.isNaN()) {
                            // The score is capped at 10, shown with one decimal and scaled for the
                            // ring. For example, 7.34 shows "7.3" and gives a progress of 73.
                            val mConsistency = min(10.0, c)
                            (view?.findViewById(R.id.consistency_ring_label) as TextView?)?.text =
                                String.format("%.1f", mConsistency)
                            consistencyProgress = (mConsistency * 10).roundToInt()
                            animator.apply {
                                setIntValues(0, consistencyProgress)
                                repeatCount = 0
                            }
                        }
                        // end() stops the looping animation from animate(progressBar). When the
                        // values were replaced above, it jumps straight to consistencyProgress. When
                        // c is NaN, the ring is left at the original end value.
                        animator.end()
                    }
                }
        }
    }

    /**
     * Animates the bar's progress property from 0 to max with ease-in-out timing. Callers choose
     * the delay, duration and repeat count.
     */
    private fun animate(
        progressBar: ProgressBar,
        max: Int,
        delay: Long,
        duration: Long,
        repeatCount: Int
    ): ObjectAnimator {
        val animation =
            ObjectAnimator.ofInt(progressBar, "progress", 0, max)
        animation.duration = duration
        animation.interpolator = AccelerateDecelerateInterpolator()
        animation.repeatCount = repeatCount
        animation.startDelay = delay
        return animation
    }

    /**
     * Makes two one-shot reads for the signed-in user. The first takes the player document's
     * statistics for the rings and totals; the second takes every session that lists this player
     * and sums their durations. Each callback does nothing if the fragment has lost its context or
     * activity by then.
     */
    private fun updateStats() {
        FirebaseAuth.getInstance().currentUser?.uid?.run {
            FirebaseFirestore.getInstance().document("/players/$this").get()
                .addOnCompleteListener { task: Task<DocumentSnapshot?> ->
                    if (task.isSuccessful && context != null) {
                        // Any missing statistics field counts as 0 in the sums below.
                        val snapshot = task.result as DocumentSnapshot
                        val fg2a = snapshot.get("statistics.fg2a") as Number?
                        val fg3a = snapshot.get("statistics.fg3a") as Number?
                        val fta = snapshot.get("statistics.fta") as Number?
                        val fg2m = snapshot.get("statistics.fg2m") as Number?
                        val fg3m = snapshot.get("statistics.fg3m") as Number?
                        val ftm = snapshot.get("statistics.ftm") as Number?
                        val fg2q = snapshot.get("statistics.fg2q") as Number?
                        val fg3q = snapshot.get("statistics.fg3q") as Number?
                        val ftq = snapshot.get("statistics.ftq") as Number?
                        val shots = (fg2a?.toInt() ?: 0) + (fg3a?.toInt() ?: 0) + (fta?.toInt() ?: 0)
                        val makes = (fg2m?.toInt() ?: 0) + (fg3m?.toInt() ?: 0) + (ftm?.toInt() ?: 0)
                        val quick = (fg2q?.toFloat() ?: 0f) + (fg3q?.toFloat() ?: 0f) + (ftq?.toFloat() ?: 0f)
                        // With no attempts, the else branch only zeroes the three rings and leaves
                        // labels, totals and the cached consistency values alone.
                        if (shots > 0) {
                            // Consistency is reloaded only when the shot count has grown or no
                            // value has been computed yet. Otherwise the cached consistencyProgress
                            // is replayed over 500 ms. Both fields live on this instance, so a new
                            // fragment always reloads.
                            if (shots > prevShotCount || consistencyProgress == 0) {
                                // Recorded before consistency() runs, because consistency() reads
                                // prevShotCount to size its request.
                                prevShotCount = shots
                                consistency()
                            } else {
                                (view?.findViewById(R.id.consistency_ring) as ProgressBar?)?.let {
                                    animate(it, consistencyProgress, 500, 500, 0).start()
                                }
                            }
                            // Accuracy is makes over attempts across all three shot types. For
                            // example, 45 makes out of 60 attempts gives 0.75, shown as "75%" with
                            // the ring at 75.
                            val pct = 1.0 * makes / shots
                            // Eleven buckets. Index 0 sums the c fields; direction i adds its m
                            // fields to index 2i+1 and its l fields to 2i+2. Each bucket also sums
                            // over the d, p and r prefixes, so the directions list must hold at
                            // most five entries. Null entries are skipped.
                            val dirSa = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                            val dirMa = intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                            (snapshot["statistics.directions"] as List<Map<String, Any>?>?)?.forEachIndexed { i, dir ->
                                listOf("d", "p", "r").forEach {
                                    if (dir != null) {
                                        dirSa[0] += (dir["${it}ca"] as Number?)?.toInt() ?: 0
                                        dirMa[0] += (dir["${it}cm"] as Number?)?.toInt() ?: 0
                                        dirSa[i * 2 + 1] += (dir["${it}ma"] as Number?)?.toInt() ?: 0
                                        dirMa[i * 2 + 1] += (dir["${it}mm"] as Number?)?.toInt() ?: 0
                                        dirSa[i * 2 + 2] += (dir["${it}la"] as Number?)?.toInt() ?: 0
                                        dirMa[i * 2 + 2] += (dir["${it}lm"] as Number?)?.toInt() ?: 0
                                    }
                                }
                            }
                            view?.findViewById<CustomTextView>(R.id.shot_accuracy_ring_label)?.text = String.format("%d%%", Math.round(pct * 100))
                            // The heatmap callback gets both arrays, with attempts and makes at
                            // matching indexes.
                            view?.findViewById<CustomTextView>(R.id.shot_accuracy_ring_label)?.setOnClickListener { listener?.showHeatmap(dirSa, dirMa) }
                            (view?.findViewById(R.id.shot_accuracy_ring) as ProgressBar?)
                                ?.run {
                                    val animation =
                                        animate(this, (pct * 100).roundToInt(), 0, 500, 0)
                                    animation.start()
                                }
                            (view?.findViewById(R.id.quickness_ring_label) as TextView?)?.run {
                                // The label shows the summed quickness values divided by attempts,
                                // formatted by the string resource.
                                text =
                                    String.format(getString(R.string.shoot_quickness_label), quick / shots)
                            }
                            (view?.findViewById(R.id.quickness_ring) as ProgressBar?)
                                ?.run {
                                    // The ring treats an average of 3.0 as full. For example, an
                                    // average of 1.5 gives a progress of 50. It starts after a
                                    // 1000 ms delay, later than the accuracy ring.
                                    val animation =
                                        animate(this, (quick / shots.toDouble() / 3.0 * 100).roundToInt(), 1000, 500, 0)
                                    animation.start()
                                }
                            (view?.findViewById(R.id.shots_made) as TextView?)?.run {
                                text = String.format(
                                    getString(R.string.profile_shots_made),
                                    makes
                                )
                                this.applyNumberTypeface()
                            }
                            (view?.findViewById(R.id.shots_taken) as TextView?)?.run {
                                text =
                                    String.format(
                                        getString(R.string.profile_shots_taken),
                                        shots
                                    )
                                this.applyNumberTypeface()
                            }
                        } else {
                            (view?.findViewById(R.id.shot_accuracy_ring) as ProgressBar?)?.progress = 0
                            (view?.findViewById(R.id.quickness_ring) as ProgressBar?)?.progress = 0
                            (view?.findViewById(R.id.consistency_ring) as ProgressBar?)?.progress = 0
                        }
                    }
                }
            // Sessions are matched on indices.players equal to the uid.
            FirebaseFirestore.getInstance().collection("/sessions")
                .whereEqualTo("indices.players", this).get().addOnCompleteListener { task ->
                    if (task.isSuccessful && activity != null) {
                        // Durations are summed and divided by 3600 to give hours, so 5400 becomes
                        // 1.5. The label is updated only when the total is positive, and sessions
                        // without a duration add 0.
                        var duration: Long = 0
                        for (s in task.result as QuerySnapshot) {
                            duration += (s.data["duration"] as Long?) ?: 0
                        }
                        if (duration > 0) {
                            (view?.findViewById(R.id.hours_played) as TextView?)?.text =
                                String.format(
                                    getString(R.string.profile_hours_played),
                                    duration / 60.0 / 60.0
                                )
                            (view?.findViewById(R.id.hours_played) as TextView?)?.applyNumberTypeface()
                        }
                    }
                }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        /**
         * Hosts must implement this interface; onAttach checks it.
         */
        fun onFragmentInteraction(uri: Uri)
        fun showHeatmap(dirShotAttempts: IntArray, dirMakes: IntArray)
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: MenuContent.MenuItem?)
    }

    companion object {
        val TAG: String = ProfileFragment::class.java.simpleName
        /**
         * Request codes that tell the chooser result and the camera-permission result apart.
         */
        const val SELFIE_RESULT_CODE = 1
        const val MY_CAMERA_REQUEST_CODE = 101

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment ProfileFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String): ProfileFragment {
            val fragment = ProfileFragment()
            val args = Bundle()
            args.putString("param1", param1)
            args.putString("param2", param2)
            fragment.arguments = args
            return fragment
        }
    }

}
