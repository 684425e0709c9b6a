/*
 * Shows a list of child fragments in a ViewPager, with a TabLayout indicator that hides when there
 * are fewer than two pages. The adapter reads the fragments list each time it is called, so a
 * reassigned list reaches the pager only after reloadFragments notifies it.
 */
package com.miletor.basketball

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.util.ArrayList

open class PagerFragment<T : Fragment> : BaseFragment() {
    companion object {
        val TAG = PagerFragment::class.java.simpleName
    }
    var addTopMargin = false
    var fragments: List<T> = ArrayList()

    /**
     * Returns null when there is no view or pager, or if the lookup throws.
     */
    fun currentPage() =
        try {
            view?.findViewById<ViewPager>(R.id.pager)?.currentItem
        } catch (ex: java.lang.Exception) {
            null
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pager, container, false)
        val pager = view.findViewById<ViewPager>(R.id.pager)
        val indicator = view.findViewById<TabLayout>(R.id.pager_indicator)
        indicator.setupWithViewPager(pager, true)
        pager.adapter = object : FragmentPagerAdapter(childFragmentManager) {
            override fun getItem(position: Int) = fragments[position]
            // Also toggles the indicator's visibility, because ViewPager calls getCount whenever
            // its data changes.
            override fun getCount(): Int {
                if (fragments.size < 2) {
                    indicator.visibility = View.INVISIBLE
                } else {
                    indicator.visibility = View.VISIBLE
                }
                return fragments.size
            }
        }
        // addTopMargin must be set before the view is created. It adds the status bar height as
        // top padding, or 0 if that system resource is missing.
        if (addTopMargin) view.updatePadding(
            top = resources.getIdentifier("status_bar_height", "dimen", "android")
                .let { if (it > 0) resources.getDimensionPixelSize(it) else 0 }
        )
        return view
    }

    fun reloadFragments() {
        view?.findViewById<ViewPager>(R.id.pager)?.adapter?.notifyDataSetChanged()
    }

    fun setVisibility(index: Int, visibility: Int) {
        // An out-of-range index is ignored, and fragments that have no view yet are unaffected.
        if (index < fragments.size) {
            fragments[index].view?.visibility = visibility
        }
    }
}
