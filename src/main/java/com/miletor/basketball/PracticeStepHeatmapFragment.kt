/*
 * Lets the user pick a spot for a practice step on a court image and reports each change back to
 * the hosting activity. The step arrives serialized in the arguments (newInstance, then onCreate)
 * and is changed in place by the two preset buttons or by touches on the image. Each change is
 * pushed through OnFragmentInteractionListener.updateItem. The preset buttons and a tap on the
 * background close the fragment by popping the back stack, while touches only redraw the marker.
 * item must be filled by onCreate before onCreateView runs, because every handler reads it.
 */
package com.miletor.basketball

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.miletor.basketball.practiceeditor.PracticeStepContent
import unnamed.drawShotPoints
import kotlin.math.roundToInt

private const val ARG_ITEM = "heatmap_item"

class PracticeStepHeatmapFragment() : Fragment() {
    /**
     * Filled only when the arguments hold a serializable under ARG_ITEM, so an instance not built
     * through newInstance leaves it uninitialized and the first access throws.
     */
    lateinit var item: PracticeStepContent.PracticeStep
    private var listener: OnFragmentInteractionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement the listener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context is OnFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            it.getSerializable(ARG_ITEM)?.let { serializable ->
                item = serializable as PracticeStepContent.PracticeStep
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_heatmap, container, false);
        view.findViewById<LinearLayout>(R.id.bg_layout)?.setOnClickListener {
            fragmentManager?.popBackStack()
        }
        view.findViewById<Button>(R.id.anywhere_button).visibility = View.VISIBLE
        view.findViewById<Button>(R.id.anywhere_button).setOnClickListener {
            // "Anywhere" is stored as location -1 with no coordinates, which also makes
            // redrawImage skip the marker.
            item.location = -1
            item.x = null
            item.y = null
            listener?.updateItem(item)
            fragmentManager?.popBackStack()
        }

        view.findViewById<Button>(R.id.free_throw_button).visibility = View.VISIBLE
        view.findViewById<Button>(R.id.free_throw_button).setOnClickListener {
            // Preset spot with location 12 and fixed coordinates in the same units the touch
            // handler produces.
            item.location = 12
            item.x = 7.5
            item.y = 4.2
            listener?.updateItem(item)
            fragmentManager?.popBackStack()
        }

        view.findViewById<TextView>(R.id.title).text =
            getText(R.string.practice_editor_select_spot)
        val imageView = redrawImage(view)

        // Converts touch pixels to court units. For example, measuredWidth 1512 px gives scale
        // 100, so a touch at (750, 400) gives x 7.5 and y 4.0 − 1.575 = 2.425. Every touch event
        // updates the step, dragging included, and location is left unchanged. Returning true
        // consumes the event.
        imageView.setOnTouchListener(fun(image: View, motion: MotionEvent): Boolean {

            val scale = (imageView.measuredWidth / 15.12).toFloat()
            item.x = (motion.x / scale).toDouble()
            item.y = (motion.y / scale - 1.575).toDouble()

            listener?.updateItem(item)
            redrawImage(view)
            return true
        })
        return view
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun updateItem(item: PracticeStepContent.PracticeStep)
    }

    /**
     * Resets the drawable, which clears any earlier marker. If x is set, it scales the court units
     * by 110 and rounds, so x 7.5, y 4.2 becomes (825, 462). It reads y with !!, so y must be set
     * whenever x is.
     */
    fun redrawImage(view: View): ImageView {
        val image = view.findViewById<ImageView>(R.id.heatmap)
        image.setImageDrawable(context?.getDrawable(R.drawable.court_fiba))
        if (item?.x != null) {
            val point = Point((item.x!! * 110.0).roundToInt(), (item.y!! * 110.0).roundToInt())
            // Drawing waits for a pre-draw pass so the image has been laid out; the listener
            // removes itself first so each call draws once.
            image.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    image.viewTreeObserver.removeOnPreDrawListener(this)
                    drawShotPoints(image, listOf(point), 0.75F, context!!.getColor(R.color.orange))
                    return true
                }
            })
        }

        return image
    }

    companion object {
        val TAG = PracticeStepHeatmapFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(item: PracticeStepContent.PracticeStep) =
            PracticeStepHeatmapFragment().apply {
                // Packs the step as a Serializable under ARG_ITEM, which onCreate reads back.
                arguments = Bundle().apply {
                    putSerializable(ARG_ITEM, item)
                }
            }
    }
}
