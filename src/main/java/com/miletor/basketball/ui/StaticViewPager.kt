/*
 * A ViewPager whose pages are its own visible child views from the layout, not views made by an
 * adapter. It counts visible children after inflation and installs an adapter that hands back the
 * existing children. It recounts on each layout, so hiding or showing a child updates the page
 * count.
 */
package com.miletor.basketball.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

class StaticViewPager : ViewPager {
    var children = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onFinishInflate() {
        super.onFinishInflate()

        val n = childCount
        for (i in 0 until n) {
            val child = getChildAt(i)
            if (child.visibility == View.VISIBLE) {
                children++
            }
        }
        // Every other page is kept off screen, so no page is ever destroyed, since this adapter
        // cannot recreate one.
        offscreenPageLimit = children - 1
        adapter = object : PagerAdapter() {

            override fun getCount(): Int = children

            override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                // Position n maps to the n-th visible child, and no view is added because the
                // child already belongs to the pager.
                return visibleChildAt(container, position)
            }
        }
    }


    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        val old = children
        children = 0
        val n = childCount
        for (i in 0 until n) {
            val child = getChildAt(i)
            if (child.visibility == View.VISIBLE) {
                children++
            }
        }
        if (old != children) {
            adapter?.notifyDataSetChanged()
            offscreenPageLimit = children - 1
        }
    }

    private fun visibleChildAt(container: ViewGroup, position: Int): View {
        var index = 0
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child.visibility == View.VISIBLE) {
                if (index == position) return child
                index++
            }
        }
        // This falls back to the raw child at that index when there are fewer visible children
        // than position + 1.
        return container.getChildAt(position)
    }
}
