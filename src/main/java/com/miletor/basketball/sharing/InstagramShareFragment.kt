/*
 * Shows a back-camera preview and lets the user share a stats card to an Instagram story. A tap
 * takes a photo, a long press records up to 20 seconds of video that ends when the finger lifts,
 * and the skip link uses a plain white background instead. On success, each path calls
 * launchInstagram, which draws the four stat strings from the arguments and, when graph is set,
 * the graph bitmap into a 640x480 PNG sticker, then sends it through the ADD_TO_STORY intent. The
 * camera opens in onResume and is released in onPause, and SurfaceHolder callbacks start the
 * preview. videoUri and tempFile are shared state that decide what a click does and which file is
 * shared.
 */
package com.miletor.basketball.sharing

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.Camera
import android.media.CamcorderProfile
import android.media.ExifInterface
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.text.Layout
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.miletor.basketball.BaseNavbarActivity
import com.miletor.basketball.R
import com.miletor.basketball.ui.CustomTypefaceSpan
import unnamed.applyRelativeSize

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.math.max

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [InstagramShareFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 * Use the [InstagramShareFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class InstagramShareFragment : Fragment(), SurfaceHolder.Callback {
    /**
     * Set in onAttach and cleared in onDetach; onAttach throws if the host does not implement the
     * interface.
     */
    private var listener: OnFragmentInteractionListener? = null

    lateinit var preview: SurfaceView
    /**
     * The capture button also serves as the recording progress bar; onResume sets its maximum to
     * 2000 and the animator fills it over the 20-second limit.
     */
    lateinit var record: ProgressBar
    /**
     * Holds whichever file was created last. The skip handler, prepareCamcorder and
     * launchInstagram each replace it, so a value derived from it must be read right after the
     * step that set it.
     */
    lateinit var tempFile: File
    /**
     * Drives record's progress while video is recording and is cancelled when the recording stops.
     */
    var animator: ObjectAnimator? = null

    /**
     * Read from arguments in onCreate; a null value leaves its row on the sticker empty.
     */
    private var shots: String? = null
    private var swish: String? = null
    private var consistency: String? = null
    private var quickness: String? = null

    var recorder: MediaRecorder? = null
    /**
     * Non-null while a recording is in progress, which makes the next click stop it instead of
     * taking a photo; onResume resets it to null.
     */
    var videoUri: Uri? = null
    var camera: Camera? = null
    /**
     * Drawn into the lower-left of the sticker; launchInstagram returns before sending anything if
     * it has not been initialized.
     */
    lateinit var graph: Bitmap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // newInstance fills these arguments; reading them back here lets the values survive
        // fragment recreation.
        arguments?.let {
            shots = it.getString(ARG_SHOTS)
            swish = it.getString(ARG_SWISH)
            consistency = it.getString(ARG_CONSISTENCY)
            quickness = it.getString(ARG_QUICKNESS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_instagram_share, container, false)

        // Wire for preview changes
        preview = view.findViewById(R.id.preview)
        record = view.findViewById(R.id.record)

        // Skip path: writes a blank white 640x480 PNG and shares it as the story background
        // instead of a camera capture. Nothing launches if writing throws IOException.
        view.findViewById<TextView>(R.id.text_skip).apply {
            setOnClickListener {
                val b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
                val c = Canvas(b);
                val paint = Paint()
                paint.color = Color.WHITE
                c.drawRect(0f, 0f, 640f, 480f, paint)
                tempFile = File.createTempFile(
                    "whitebg",
                    ".png", requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                )
                // getUriForFile maps the file to a content URI through the provider registered
                // under this authority.
                val uri = FileProvider.getUriForFile(
                    requireContext(),
                    "com.miletor.basketball.fileprovider", tempFile)

                try {
                    val out = FileOutputStream(tempFile)
                    b.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.close()
                    launchInstagram(uri, "image/png");
                } catch (e: IOException) { }
            }
        }

        record.apply {
            setOnClickListener {
                // Disable button
                record.isEnabled = false

                // Reached on release after a long press. The long-click listener returns false, so
                // the press is not consumed and this click listener still runs when the finger
                // lifts.
                if (videoUri != null) {
                    // Stop recording
                    animator?.cancel()
                    recorder?.stop()
                    launchInstagram(videoUri!!, "video/mp4")
                } else {
                    try {
                        // Only the JPEG callback is supplied; data holds encoded JPEG bytes, which
                        // are written to the file unchanged.
                        camera?.takePicture(null, null, Camera.PictureCallback { data, camera ->
                            val file = File.createTempFile(
                                "instagram",
                                ".jpg", this@InstagramShareFragment.context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                            )
                            try {
                                val os = FileOutputStream(file)
                                os.write(data)
                                os.close()

                                // Mark the JPEG as rotated through EXIF instead of rotating its pixels
                                val exif = ExifInterface(file.absolutePath)
                                exif.setAttribute(
                                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()
                                )
                                exif.saveAttributes()

                                val uri = FileProvider.getUriForFile(
                                    this@InstagramShareFragment.context!!,
                                    "com.miletor.basketball.fileprovider",
                                    file
                                )
                                launchInstagram(uri, "image/jpeg")

                            } catch (ex: IOException) {
                                // Any failure writing the file or its EXIF re-enables the button
                                // and shows the error dialog.
                                showCameraFailure()
                            }
                        })
                    } catch (e: Exception) {
                        showCameraFailure()
                    }
                }
            }
            // Returns false after a successful setup, so the release still fires the click
            // listener and stops the recording. Returns true when setup is refused, for example
            // while audio permission is being requested, so no photo is taken on release.
            setOnLongClickListener {
                if (prepareCamcorder()) {
                    // Must be built right after prepareCamcorder, while tempFile still points to
                    // the new .mp4; launchInstagram later reassigns tempFile to the sticker.
                    videoUri = FileProvider.getUriForFile(
                        this@InstagramShareFragment.context!!,
                        "com.miletor.basketball.fileprovider", tempFile)
                    recorder?.start()
                    // Grows the button to twice its size as a cue that recording is in progress.
                    record.animate().scaleY(2f).scaleX(2f).interpolator = LinearInterpolator()
                    record.animate().duration = 200

                    // Runs progress up to 2000 over 20000 ms, the same limit passed to
                    // setMaxDuration. A full bar therefore marks the point where MediaRecorder
                    // ends the recording on its own; after 5 s the bar is at 500.
                    animator = ObjectAnimator.ofInt(record, "progress", 2000).setDuration(20000)
                    animator?.start()
                    false
                } else {
                    true
                }
            }
        }
        return view

    }

    /** Enables the button again and tells the user that the picture failed. */
    private fun showCameraFailure() {
        record.isEnabled = true
        AlertDialog.Builder(context!!)
            .setTitle(R.string.instagram_camera_fail)
            .setMessage(R.string.instagram_camera_fail_desc)
            .setPositiveButton(R.string.instagram_ok, null)
            .show()
    }

    /**
     * Configures a fresh MediaRecorder on the open camera, writes to a new .mp4 in tempFile, and
     * returns true. Without RECORD_AUDIO it only requests that permission and returns false. The
     * calls follow the order MediaRecorder requires: camera, sources, profile, limits, output,
     * preview, then prepare.
     */
    private fun prepareCamcorder(): Boolean {
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.RECORD_AUDIO), MY_AUDIO_REQUEST_CODE)
            return false
        }

        // Releases any earlier recorder before replacing it, so its resources are not kept.
        recorder?.release()
        recorder = MediaRecorder()

        // The hint stores a 90-degree rotation in the video file instead of rotating the frames,
        // just as the photo path does with EXIF.
        recorder?.setOrientationHint(90)
        camera?.setDisplayOrientation(90)

        // The camera must be unlocked before MediaRecorder can take it over.
        camera?.unlock()

        // Set sources
        recorder?.setCamera(camera)
        recorder?.setAudioSource(MediaRecorder.AudioSource.DEFAULT)
        recorder?.setVideoSource(MediaRecorder.VideoSource.DEFAULT)

        // setProfile fills in the output format, encoders, frame size and bitrates from the 1080p
        // profile, so it has to follow the source calls.
        recorder?.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_1080P))

        // Set a maximum duration
        recorder?.setMaxDuration(20000)

        // Set output file
        tempFile = File.createTempFile(
            "instagram",
            ".mp4", context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
        recorder?.setOutputFile(tempFile.absolutePath)

        // Set the preview surface
        recorder?.setPreviewDisplay(preview!!.holder.getSurface())

        // Prepare configured MediaRecorder
        recorder?.prepare()

        return true
    }

    /**
     * Nulls the field after release, so later camera?. calls do nothing until safeCameraOpen opens
     * it again.
     */
    private fun releaseCameraAndPreview() {
        if (camera != null) {
            camera!!.release()
            camera = null
        }
    }

    /**
     * Releases any held camera, then opens the one with this id and registers the fragment for
     * surface callbacks, which start the preview. Returns false when the camera permission must be
     * requested first, in which case onRequestPermissionsResult retries, or when opening throws.
     */
    private fun safeCameraOpen(id: Int): Boolean {
        var qOpened = false

        try {
            releaseCameraAndPreview()

            if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity!!, arrayOf(Manifest.permission.CAMERA), MY_CAMERA_REQUEST_CODE)
                return false
            }

            camera = Camera.open(id)
            preview.holder.addCallback(this)
            qOpened = true

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return qOpened
    }


    /**
     * Sends uri as the story background with the given MIME type, with a rendered stats sticker
     * attached as interactive_asset_uri. The grant flag lets the receiving app read the data URI.
     */
    fun launchInstagram(uri: Uri, type: String) {
        val intent = Intent("com.instagram.share.ADD_TO_STORY")
        intent.setDataAndType(uri, type)
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

        // The stats and units are paired by index. A null stat is skipped but still takes its
        // row.
        val stats = listOf(
            shots, swish, consistency, quickness
        )
        // Unit for each stat, by matching index, passed to applyRelativeSize.
        val units = listOf(
            "/", "%",
            "/", "s"
        )

        val tf = ResourcesCompat.getFont(context!!, R.font.tradegothic_boldcondtwenty)!!
        val b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        val c = Canvas(b);
        val background = resources.getDrawable(R.drawable.ig_template_white_bg, null)
        background.setBounds(0, 0, 640, 480)
        background.draw(c)

        // First pass only measures each stat to find the widest line, so the column can be
        // right-aligned.
        var maxWidth = 0
        val paint = TextPaint().apply {
            color = activity!!.getColor(R.color.orange)
            textSize = 72f
            typeface = tf
            isAntiAlias = true
        }
        c.save()
        stats.forEachIndexed { i, s ->
            s?.let {
                // Spaces are removed first. The whole string then gets the font and a 72-px size,
                // and applyRelativeSize receives this row's unit.
                val text = SpannableString(s.replace(" ", ""))
                text.setSpan(CustomTypefaceSpan("diibadaa", tf, false), 0, text.length, 0)
                text.setSpan(AbsoluteSizeSpan(72), 0, text.length, 0)
                text.applyRelativeSize(units[i])

                // The 10000-px width keeps each stat on one line, so getLineWidth(0) is its full
                // width.
                val layout = StaticLayout(text, TextPaint(), 10000,
                    Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
                maxWidth = max(maxWidth, layout.getLineWidth(0).toInt())
            }
        }

        // Example: a widest line of 180 px gives x = 640 − 180 − 20 = 440, so the column ends 20
        // px from the right edge; the first row starts at y=130.
        c.translate((b.width - maxWidth - 20).toFloat(), 130f)

        stats.forEachIndexed { i, s ->
            s?.let { _ ->
                val text = SpannableString(s.replace(" ", ""))
                text.setSpan(CustomTypefaceSpan("diibadaa", tf, false), 0, text.length, 0)
                text.setSpan(AbsoluteSizeSpan(72), 0, text.length, 0)
                text.applyRelativeSize(units[i])

                // The drawing pass uses the orange 72-px paint and wraps at 640 px.
                val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, 640).build()
                layout.draw(c)
            }
            // Moves down 80 px even for a null stat, so the rows stay at y=130, 210, 290 and 370.
            c.translate(0f, 80f)
        }
        // Undoes the translations, so the graph below is placed in absolute canvas coordinates.
        c.restore()


        // Without a graph the method stops here: no sticker is written and no intent is sent.
        if (!::graph.isInitialized) return

        // Example: an 800x600 graph gives scale 0.5 and height 300, so it is drawn into the
        // rectangle from y=180 to y=480, x=0 to 400.
        val scale = 400.0 / graph.width
        val height = graph.height * scale

        // Draws the whole bitmap into the destination; width and height use the same scale, so the
        // aspect ratio is kept.
        c.drawBitmap(graph, Rect(0, 0, graph.width, graph.height),
            RectF(0f, (480 - height).toFloat(), 400f, 480f), paint)

        tempFile = File.createTempFile(
            "sticker",
            ".png", context!!.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
        val uri = FileProvider.getUriForFile(
            context!!,
            "com.miletor.basketball.fileprovider", tempFile)

        try {
            val out = FileOutputStream(tempFile)
            // PNG is lossless, so a quality of 0 does not degrade the sticker.
            b.compress(Bitmap.CompressFormat.PNG, 0, out)
            out.close()
            // Attached only when the sticker was written; after an IOException the intent carries
            // the background alone.
            intent.putExtra("interactive_asset_uri", uri);
        } catch (e: IOException) { }
        // The intent flag covers only the data URI, not URIs in extras, so read access to the
        // sticker is granted to that package explicitly.
        activity!!.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Starts only when some activity handles the action; otherwise the call does nothing.
        if (activity!!.packageManager.resolveActivity(intent, 0) != null) {
            activity!!.startActivityForResult(intent, 0)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener; any other context makes attaching fail with an
        // exception.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    fun onButtonPressed(uri: Uri) {
        // Forwards to the host; does nothing after onDetach has cleared listener.
        listener?.onFragmentInteraction(uri)
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onPause() {
        super.onPause()
        // Releases the recorder and the camera while the fragment is paused; onResume opens the
        // camera again.
        recorder?.release()
        releaseCameraAndPreview()
    }

    override fun onResume() {
        super.onResume()
        // Resets the capture UI for a fresh session, undoing any recording state left from before
        // the pause.
        record.isEnabled = true

        // Reopens the back camera; if permission is missing, the request result reopens it later.
        safeCameraOpen(Camera.CameraInfo.CAMERA_FACING_BACK)
        // Cleared so the next click takes a photo rather than stopping a recording.
        videoUri = null

        record.progress = 0
        // 2000 matches the target of the progress animator started on long press.
        record.max = 2000
        // A duration of 0 returns the button from its enlarged recording size to normal size at
        // once.
        record.animate().scaleY(1f).scaleX(1f).duration = 0
        (activity!! as BaseNavbarActivity).hideNavigation()
        (activity!! as BaseNavbarActivity).hideToolbar()
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        val TAG = InstagramShareFragment::class.java.simpleName
        /**
         * The two request codes let onRequestPermissionsResult tell the camera request from the
         * audio request.
         */
        val MY_CAMERA_REQUEST_CODE = 100
        val MY_AUDIO_REQUEST_CODE = 200

        private const val ARG_SHOTS = "shots_text"
        private const val ARG_SWISH = "swish_text"
        private const val ARG_CONSISTENCY = "consistency_text"
        private const val ARG_QUICKNESS = "quickness_text"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment InstagramShareFragment.
         */
        @JvmStatic
        fun newInstance(shots: String, swish: String, consistency: String, quickness: String) =
            InstagramShareFragment().apply {
                // The four texts are stored as arguments and read back in onCreate.
                arguments = Bundle().apply {
                    putString(ARG_SHOTS, shots)
                    putString(ARG_SWISH, swish)
                    putString(ARG_CONSISTENCY, consistency)
                    putString(ARG_QUICKNESS, quickness)
                }
            }
    }

    /**
     * The preview is stopped before the orientation changes and started again afterwards. Only
     * rotations 0 and 270 set an orientation; at 90 or 180 the earlier one stays.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        camera?.stopPreview()

        val display = (context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        when (display?.rotation) {
            Surface.ROTATION_0 -> camera?.setDisplayOrientation(90)
            Surface.ROTATION_270 -> camera?.setDisplayOrientation(180)
        }

        camera?.startPreview()
    }

    /**
     * Attaches the open camera to the preview surface and starts it; an IOException from
     * setPreviewDisplay leaves the preview off.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.apply {
            try {
                setPreviewDisplay(preview.holder)

                val display = (context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                when (display?.rotation) {
                    Surface.ROTATION_0 -> camera?.setDisplayOrientation(90)
                    Surface.ROTATION_270 -> camera?.setDisplayOrientation(180)
                }

                startPreview()

            } catch (e: IOException) { }
        }
    }

    /**
     * Nothing to do here; onPause releases the camera.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) { }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == MY_CAMERA_REQUEST_CODE) {
            // firstOrNull treats an empty result, such as an interrupted request, as a denial that
            // leaves the page.
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                safeCameraOpen(Camera.CameraInfo.CAMERA_FACING_BACK)
            } else {
                // Boot from this page
                fragmentManager?.popBackStack()
            }
        } else if (requestCode == MY_AUDIO_REQUEST_CODE) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                // Only sets up the recorder; recording still starts on a new long press, which
                // prepares it again.
                prepareCamcorder()
            } else {
                // Boot from this page
                fragmentManager?.popBackStack()
            }
        } else {
            // Any other request code also leaves the page.
            fragmentManager?.popBackStack()
        }
    }
}
