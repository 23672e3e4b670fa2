/*
 * Fills a BaseAdapter-backed list with menu entries, each showing a title, an icon and an optional
 * badge. New rows are inflated and keep their binding in the view tag, and recycled rows reuse
 * that binding. Inflation uses the parent's context and falls back to the weakly held activity,
 * then to the application's current activity.
 */
package app.home

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import app.core.SyLog
import app.ui.binding.MainHomeMenuListItemBinding
import kr.co.solrerio.android.solrerio.MyApplication
import java.lang.ref.WeakReference

class MainMenuAdapter(private val activityRef: WeakReference<Activity>, val menuItems:List<MenuItem2>) : BaseAdapter() {

    /**
     * The weak reference may already be cleared, so the application's current activity is tried
     * next, and null is returned after logging an error when both are missing.
     */
    private fun resolveActivity(): Activity? {
        var activity = activityRef.get()
        if(activity == null) {
            activity = (MyApplication.instance.currentActivity)
        }
        if(activity == null){
            SyLog.error("activity is null")
        }
        return activity
    }

    private fun inflaterFor(group: ViewGroup?): LayoutInflater {
        return LayoutInflater.from(group?.context ?: resolveActivity())
    }

    override fun getCount(): Int {
        return menuItems.size
    }

    override fun getItem(position: Int): Any {
        return menuItems[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the row id.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val binding: MainHomeMenuListItemBinding
        val view: View
        if (convertView == null) {
            binding = MainHomeMenuListItemBinding.inflate(inflaterFor(parent), parent, false)
            view = binding.root
            // The tag is what lets the recycled-view branch below get the binding back without
            // inflating again.
            view.tag = binding
        } else {
            view = convertView
            binding = view.tag as MainHomeMenuListItemBinding
        }
        val m2 = menuItems[position]

        binding.title.setText(m2.titleRes)
        binding.icon.setImageResource(m2.iconRes)

        // A blank badge also clears the text, so a recycled row cannot keep showing the badge of
        // the item it held before.
        if(m2.badge.isNullOrBlank()) {
            binding.badge.visibility = View.GONE
            binding.badge.text = ""
        } else {
            binding.badge.visibility = View.VISIBLE
            binding.badge.text = m2.badge
        }

        return view
    }

}
