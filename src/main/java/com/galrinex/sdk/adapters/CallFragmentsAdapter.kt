/*
 * Supplies a fixed list of call fragments to a ViewPager through a state-saving pager adapter and
 * tracks which fragment instances are attached right now. instantiateItem records each fragment by
 * position and destroyItem drops it, so getCurrentFragment returns null for pages the pager has
 * not created or has destroyed. Because getItemPosition returns POSITION_NONE, every page is
 * rebuilt on notifyDataSetChanged.
 */
package com.galrinex.sdk.adapters

import android.os.Parcelable
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.galrinex.sdk.fragments.CallFragment

class CallFragmentsAdapter(
    fm: FragmentManager,
    private val callFragments: List<CallFragment>
) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val mFragments = SparseArray<CallFragment>()

    override fun getCount(): Int {
        return callFragments.size
    }

    override fun getItem(position: Int): CallFragment {
        return callFragments[position]
    }

    override fun getItemPosition(item: Any): Int {
        return POSITION_NONE;
    }

    override fun instantiateItem(container: ViewGroup, pos: Int): Any {
        val fragment = super.instantiateItem(container, pos) as CallFragment
        mFragments.put(pos, fragment)
        return fragment
    }

    override fun destroyItem(container: ViewGroup, pos: Int, obj: Any) {
        mFragments.remove(pos)
        super.destroyItem(container, pos, obj)
    }

    fun getCurrentFragment(pos: Int): CallFragment? {
        return mFragments[pos]
    }

    /**
     * If the base class throws while saving state, the trace is printed and null is returned, so
     * the pager restores without saved page state.
     */
    override fun saveState(): Parcelable? {
        var bundle: Parcelable? = null
        try {
            bundle = super.saveState()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bundle
    }
}
