/*
 * Keeps one content view per fragment instance and returns it from every onCreateView instead of
 * building it again, first removing it from any old parent. The view is let go only in onDestroy.
 * The nested adapter gives a ViewPager a fixed list of these fragments. The companion helpers look
 * a fragment up by tab position and call show or hide only while its view is attached, that is
 * between onCreateView and onDestroyView. Bad input to the helpers is logged and ignored.
 */
package app.base2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.core.Logger2

abstract class CachedViewFragment : Fragment() {

    /**
     * Lives on past onDestroyView so the next onCreateView can hand back the same view; only
     * onDestroy clears it.
     */
    protected var cachedView: ViewGroup? = null
        private set
    private var hidden = false
    private var reuseView = true
    /**
     * Set in onCreateView and cleared in onDestroyView; showFragmentAt and hideFragmentAt do
     * nothing while it is false.
     */
    private var attached = false

    /**
     * Subclasses that override show or hide are called by the companion helpers only while the
     * view is attached.
     */
    open fun show() {
        hidden = false
    }

    open fun hide() {
        hidden = true
    }

    protected abstract fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ViewGroup?

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On the first call there is no cached view, so the subclass builds one; if
        // createContentView returns null, null is returned and the fragment has no view.
        if (!reuseView || cachedView == null) {
            cachedView = createContentView(inflater, container, savedInstanceState)
        } else {
            // detach the cached view from its previous parent before reusing it
            if (cachedView?.parent != null) {
                (cachedView?.parent as? ViewGroup)?.removeView(cachedView)
            }
        }
        attached = true
        return cachedView
    }

    override fun onDestroy() {
        // Detaching the view and dropping the reference releases the hierarchy with the fragment,
        // so any later onCreateView builds a new view.
        cachedView?.let {
            (it.parent as ViewGroup?)?.removeView(it)
            cachedView = null
        }
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        attached = false
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Positions are list indexes, so tab order is the order of the addFragment calls, and getItem
     * returns the same instance each time.
     */
    class FragmentTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments: MutableList<CachedViewFragment> = ArrayList()
        fun addFragment(fragment: CachedViewFragment) {
            fragments.add(fragment)
        }

        override fun getCount(): Int {
            return fragments.size
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }
    }

    companion object PagerHelper {
        private fun isAttached(fragment: CachedViewFragment): Boolean {
            return fragment.attached
        }

        fun showFragmentAt(viewPager: ViewPager?, tabPosition: Int) {
            if (viewPager == null) {
                Logger2.warn("viewPager param is empty")
                return
            }
            val pagerAdapter = viewPager.adapter
            // Positions outside 0 until count are logged and skipped; with count 3, position 3 is
            // rejected.
            if ((tabPosition < 0) || (tabPosition >= pagerAdapter!!.count)) {
                Logger2.warn("invalid tabPostion{tabPosition:" + tabPosition + ", count:" + pagerAdapter!!.count + "}")
                return
            }
            // Only this adapter is accepted, because its getItem returns the stored
            // CachedViewFragment instance.
            if (!((pagerAdapter is FragmentTabAdapter))) {
                Logger2
                    .warn("invalid pagerAdapter class : " + pagerAdapter.javaClass.name)
                return
            }
            val fragment = pagerAdapter.getItem(tabPosition)
            if (!((fragment is CachedViewFragment))) {
                Logger2
                    .warn("invalid fragment class : " + fragment.javaClass.name)
                return
            }
            // A fragment whose view is not attached is skipped silently, with no log.
            if (isAttached(fragment)) {
                fragment.show()
            }
        }

        /**
         * Same lookup and checks as showFragmentAt, ending in hide instead of show.
         */
        fun hideFragmentAt(viewPager: ViewPager?, tabPosition: Int) {
            if (viewPager == null) {
                Logger2.warn("viewPager param is empty")
                return
            }
            val pagerAdapter = viewPager.adapter
            if ((tabPosition < 0) || (tabPosition >= pagerAdapter!!.count)) {
                Logger2.warn("invalid tabPostion{tabPosition:" + tabPosition + ", count:" + pagerAdapter!!.count + "}")
                return
            }
            if (!((pagerAdapter is FragmentTabAdapter))) {
                Logger2
                    .warn("invalid pagerAdapter class : " + pagerAdapter.javaClass.name)
                return
            }
            val fragment = pagerAdapter.getItem(tabPosition)
            if (!((fragment is CachedViewFragment))) {
                Logger2
                    .warn("invalid fragment class : " + fragment.javaClass.name)
                return
            }
            if (isAttached(fragment)) {
                fragment.hide()
            }
        }
    }
}
