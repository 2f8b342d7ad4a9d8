/*
 * Hosts a ViewPager with three pages, each a ListWidgetsFragment for one widget size type. The
 * adapter is built on each view creation from the child fragment manager, and its position mapping
 * must agree across getCount, getPageTitle and getItem. SIZE fixes the page count.
 */
package mendel.vasilii.enumeratorwidget.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import mendel.vasilii.enumeratorwidget.R

class PagerFragment : Fragment() {

    private lateinit var mAdapter: PagerAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState:
    Bundle?): View? {

        val view = inflater.inflate(R.layout.pager_fragment, container, false)
        // Pages are added to this fragment's own child fragment manager, so they live and are
        // restored with it.
        mAdapter = PagerAdapter(childFragmentManager)

        view.findViewById<ViewPager>(R.id.view_pager).adapter = mAdapter
        return view
    }

    inner class PagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            // Must match the branches below; positions 0 to 2 each have a title and a page.
            return SIZE
        }

        override fun getPageTitle(position: Int): CharSequence? {
            when (position) {
                0 -> return getString(R.string.widgets_1x1)
                1 -> return getString(R.string.widgets_2x2)
                2 -> return getString(R.string.widgets_2x1)
            }

            // Positions without a title fall back to the base adapter's default.
            return super.getPageTitle(position)
        }

        override fun getItem(pos: Int): Fragment {
            return when (pos) {
                // activity!! throws if the adapter asks for a page while this fragment is not
                // attached to an activity.
                0 -> ListWidgetsFragment.newInstance(activity!!, ListWidgetsFragment.TYPE_1x1)
                1 -> ListWidgetsFragment.newInstance(activity!!, ListWidgetsFragment.TYPE_2x2)
                2 -> ListWidgetsFragment.newInstance(activity!!, ListWidgetsFragment.TYPE_2x1)
                else -> Fragment()
            }
        }
    }

    companion object {
        const val SIZE = 3
    }
}
