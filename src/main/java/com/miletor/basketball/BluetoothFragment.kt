package com.miletor.basketball

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

/**
 * Keys shared by newInstance and onCreate; a key changed on only one side leaves the argument
 * unread.
 */
private const val ARG_TITLE  = "param1"
private const val ARG_BODY   = "param2"
private const val ARG_INTENT = "param3"

/**
 * A simple [Fragment] subclass.
 * Activities that contain this fragment must implement the
 * [BluetoothFragment.OnFragmentInteractionListener] interface
 * to handle interaction events.
 */
class BluetoothFragment : Fragment()
{
    private var titleRes: Int?   = null
    private var bodyRes: Int?   = null
    private var intent: Intent? = null
    private var listener: OnFragmentInteractionListener? =
            null

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        // A host that does not implement the listener fails at attach time, not at the first
        // interaction.
        if (context is OnFragmentInteractionListener)
        {
            listener = context
        }
        else
        {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        arguments?.let()
        {
            // Both values are string resource ids; getInt gives 0 for a missing key.
            titleRes = it.getInt(ARG_TITLE)
            bodyRes = it.getInt(ARG_BODY)
            // Null when newInstance got no intent, because the key is then never written.
            intent = it.getParcelable(ARG_INTENT)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View?
    {
        // Inflate the layout for this fragment
        val root: ConstraintLayout =
                inflater.inflate(R.layout.fragment_bluetooth, container, false) as ConstraintLayout
        // Bottom padding equal to the system navigation bar height keeps the content above that
        // bar.
        val navigationBarResourceId =
                resources.getIdentifier("navigation_bar_height", "dimen", "android")
        root.setPadding(
                0, 0, 0,
                resources.getDimensionPixelSize(navigationBarResourceId)
        )
        // Throws if arguments were never set, so the fragment must be built through newInstance.
        root.findViewById<TextView>(R.id.title).setText(titleRes!!)

        root.findViewById<TextView>(R.id.body).setText(bodyRes!!)
        // The button is shown and wired only when an intent was supplied; otherwise it keeps its
        // layout visibility.
        intent?.let()

           { i: Intent ->
            root.findViewById<Button>(R.id.button).let()
            {
                it.visibility = View.VISIBLE
                it.setOnClickListener()
                   { startActivity(i) }
            }
        }

        return root
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ): Unit =
            super.onViewCreated(view, savedInstanceState).let()
            {
                val blurView:BlurView =
                    view.findViewById(R.id.blur_view)
                val radius = 2f

                // ViewGroup the blur starts from
                val rootView: ViewGroup = view.rootView as ViewGroup

                // Drawable drawn at the start of each blurred frame
                val windowBackground: Drawable? = view.rootView.background
                // The blur samples the whole window's view tree, and the window background is
                // drawn first on each frame.
                blurView.setupWith(rootView)
                    .setFrameClearDrawable(windowBackground)
                    .setBlurAlgorithm(RenderScriptBlur(context))
                    .setBlurRadius(radius)
                    .setBlurAutoUpdate(true)
            }

    override fun onDetach()
    {
        super.onDetach()
        // Cleared so the detached fragment keeps no reference to its activity.
        listener = null
    }

    fun onButtonPressed(uri: Uri)
    {
        // Does nothing while the fragment is not attached.
        listener?.onFragmentInteraction(uri)
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnFragmentInteractionListener
    {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object
    {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param titleRes String resource id of the title.
         * @param bodyRes String resource id of the body text.
         * @return A new instance of fragment BluetoothFragment.
         */
        @JvmStatic
        fun newInstance(titleRes: Int, bodyRes: Int, intent: Intent? = null): BluetoothFragment
        {
            val fragment = BluetoothFragment()
            val args = Bundle()
            args.putInt(ARG_TITLE, titleRes)
            args.putInt(ARG_BODY, bodyRes)
            if (intent != null)
            {
                args.putParcelable(ARG_INTENT, intent)
            }
            // Passing values as arguments lets them survive fragment recreation, unlike
            // constructor parameters.
            fragment.arguments = args
            return fragment
        }
    }
}
