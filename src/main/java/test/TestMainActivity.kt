/*
 * Builds a test screen entirely in code: an expandable menu list filling the upper space, with a
 * fixed-height dark log panel beneath it. buildMenu fills menuItems, and the adapter reads each
 * entry as a group whose first string is the title and whose remaining strings are its children. A
 * child tap is mapped back to its title, and handleMenuClick dispatches on that title. onCreate
 * builds the menu before creating the adapter, and onResumeSetup refreshes the adapter and opens
 * all groups.
 */
package test

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.base.BaseActivity
import app.common2.MenuListAdapter

class TestMainActivity : BaseActivity() {
    private val menuEtc = "Etc"
    private val menuClearLog = "clear log"
    private val menuTemp1 = "temp1"
    private val menuTemp2 = "temp2"
    private val menuTemp3 = "temp3"
    private val menuTemp4 = "temp4"
    /**
     * Each array is one group. Index 0 is the header and indexes from 1 on are the child rows.
     */
    private var menuItems: MutableList<Array<String>> = ArrayList()

    private lateinit var _elvMenuList: ExpandableListView
    private lateinit var _menuListAdapter: MenuListAdapter
    private lateinit var _svLog: ScrollView
    private lateinit var _tvLog: TextView

    /**
     * Dispatch compares titles, so two items with the same title run the same branch. The group
     * title Etc is not a child row, so it never arrives here.
     */
    private fun handleMenuClick(menuTitle: String) {
        Toast.makeText(this, "click \"$menuTitle\"", Toast.LENGTH_SHORT).show()

        when (menuTitle) {
            menuClearLog -> {
                clearLog()
            }

            menuTemp1 -> {
                onTemp1Selected()
            }

            menuTemp2 -> {
                onTemp2Selected()
            }

            menuTemp3 -> {
                onTemp3Selected()
            }

            menuTemp4 -> {
                onTemp4Selected()
            }
        }
    }

    private fun clearLog() {
        _tvLog.text = ""
        // Scrolls back to the top, since the text is now empty.
        _svLog.fullScroll(ScrollView.FOCUS_UP)
    }

    private fun onTemp1Selected() {
    }

    private fun onTemp2Selected() {
    }

    private fun onTemp3Selected() {
    }

    private fun onTemp4Selected() {
    }

    private fun buildMenu() {
        menuItems.clear()
        menuItems.add(
            arrayOf(
                menuEtc,
                menuClearLog,
                menuTemp1,
                menuTemp2,
                menuTemp3,
                menuTemp4
            )
        )
    }

    override fun onResumeSetup() {
        _menuListAdapter.notifyDataSetChanged()
        val size = _menuListAdapter.groupCount
        // Every group is expanded on each resume. The group click listener keeps taps from
        // collapsing them.
        for (i in 0..<size) {
            _elvMenuList.expandGroup(i)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitleText("Test")
        buildMenu()

        val dm = resources.displayMetrics

        val al = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        _elvMenuList = ExpandableListView(this).apply {
            setGroupIndicator(null)
            // Returning true consumes group taps, so groups stay expanded.
            setOnGroupClickListener { _, _, _, _ -> true }
        }

        _menuListAdapter = MenuListAdapter(applicationContext, menuItems)
        _elvMenuList.setAdapter(_menuListAdapter)
        _elvMenuList.setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
            override fun onChildClick(
                parent: ExpandableListView, v: View,
                groupPosition: Int, childPosition: Int, id: Long
            ): Boolean {
                handleMenuClick(
                    menuItems[groupPosition][childPosition + 1]
                )

                return true
            }
        })
        // A height of 0 with weight 1 makes the list take whatever height the log panel leaves.
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0
        ).apply {
            weight = 1.0f
        }
        al.addView(_elvMenuList, lp)

        _svLog = ScrollView(this).apply {
            setBackgroundColor(Color.parseColor("#444444"))
            clipToPadding = false
        }
        // Converts 200 dp to pixels, for example 400 px at density 2.0. The 5 dp bottom margin
        // below becomes 10 px at the same density.
        val scrollHeight = (200 * dm.density).toInt()
        val lp1 = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            scrollHeight
        ).apply {
            bottomMargin = (5 * dm.density).toInt()
        }
        al.addView(_svLog, lp1)

        _tvLog = TextView(this).apply {
            setTextColor(Color.parseColor("#ffffff"))
            typeface = Typeface.MONOSPACE
            setTextIsSelectable(false)
        }
        val lp2 = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        _svLog.addView(_tvLog, lp2)

        setContentView(al)
    }

}
