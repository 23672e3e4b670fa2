/*
 * Shows a menu in an ExpandableListView from a list of string arrays: element 0 of each array is
 * the group header and the remaining elements are that group's child rows. The adapter builds
 * group and child rows in code with createRowView, which wraps one TextView in a FrameLayout and
 * styles it from a MenuStyle. Each kind of row tags its TextView with its own generated id, so
 * getGroupView and getChildView can find the label again in a recycled row and only replace its
 * text.
 */
package app.common2

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.view.ViewCompat

/**
 * @desc ExpandableListView의 Menu Adapter
 * @arg List<Array<String>> _menuTitleList
 */
class MenuListAdapter(
    _appContext: Context,
    _menuTitleList: List<Array<String>>
) : BaseExpandableListAdapter() {

    private val context: Context = _appContext
    private val menuTitles: List<Array<String>> = _menuTitleList
    /**
     * groupViewId and childViewId are generated once per adapter and set on the inner TextView, so
     * findViewById on a recycled row of either kind finds its label.
     */
    private val groupViewId: Int = ViewCompat.generateViewId()
    private val groupStyle: MenuStyle
    private val childViewId: Int = ViewCompat.generateViewId()
    private val childStyle: MenuStyle

    /**
     * Row height and padding are in dp and text size in dip; createRowView scales them by screen
     * density, and the init block overrides these defaults per row kind.
     */
    class MenuStyle {
        var rowHeight: Int = 26
        var paddingDp: Int = 5
        var background: Drawable = ColorDrawable(Color.WHITE)
        var textColor: Int = Color.parseColor("#000000")
        var textSize: Float = 14f
    }

    /**
     * Group rows get a gray background and are 26 dp tall, child rows are white and 28 dp tall;
     * bold text for groups is added in getGroupView.
     */
    init {
        groupStyle = MenuStyle()
        groupStyle.rowHeight = 26
        groupStyle.paddingDp = 5
        groupStyle.background = ColorDrawable(Color.GRAY)
        groupStyle.textColor = Color.parseColor("#ffffff")
        groupStyle.textSize = 14f

        childStyle = MenuStyle()
        childStyle.rowHeight = 28
        childStyle.paddingDp = 5
        childStyle.background = ColorDrawable(Color.WHITE)
        childStyle.textColor = Color.parseColor("#000000")
        childStyle.textSize = 14f
    }

    /**
     * Child positions are shifted by one because slot 0 holds the group title; for
     * ["Settings","Sound","Display"], child 1 is "Display".
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return menuTitles[groupPosition][childPosition + 1]
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // For example, group 2 and child 3 give id 20003.
        return (groupPosition * 10000 + childPosition).toLong() // Max 10000 children per group
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val textView: TextView
        val rootView: View

        // A new row is built only when the list supplies no recycled view; a recycled view is
        // expected to already carry a TextView with childViewId.
        if (convertView == null) {
            rootView = createRowView(childViewId, childStyle)
            textView = rootView.findViewById(childViewId)
        } else {
            rootView = convertView
            textView = rootView.findViewById(childViewId)
        }

        // childPosition에 +1
        textView.text = menuTitles[groupPosition][childPosition + 1]

        return rootView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // The title slot is not counted, so an array holding only a title gives 0 children.
        return menuTitles[groupPosition].size - 1
    }

    override fun getGroup(groupPosition: Int): Any {
        return menuTitles[groupPosition]
    }

    override fun getGroupCount(): Int {
        return menuTitles.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        val textView: TextView
        val rootView: View

        // Bold is applied only when the row is created; recycled group rows keep the typeface they
        // were given then.
        if (convertView == null) {
            rootView = createRowView(groupViewId, groupStyle)
            textView = rootView.findViewById(groupViewId)
            textView.setTypeface(null, Typeface.BOLD)
        } else {
            rootView = convertView
            textView = rootView.findViewById(groupViewId)
        }

        textView.text = menuTitles[groupPosition][0]
        return rootView
    }

    /**
     * Ids are reported as unstable, so the list does not rely on them across data changes.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Converts dp values to pixels with the display density: at density 2.0 a rowHeight of 26
     * gives 52 px and paddingDp 5 gives 10 px of left and right padding with no vertical padding.
     * AbsListView.LayoutParams is used because the returned FrameLayout is placed directly in the
     * list.
     */
    private fun createRowView(viewId: Int, style: MenuStyle): FrameLayout {
        val metrics = context.resources.displayMetrics
        val height = (style.rowHeight * metrics.density).toInt()
        val param =
            AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        val rootView = FrameLayout(context)
        rootView.setLayoutParams(param)

        val textView = TextView(context)
        val padding = (style.paddingDp * metrics.density).toInt()
        textView.setPadding(padding, 0, padding, 0)
        textView.id = viewId
        textView.setLayoutParams(
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        textView.gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL

        // The same Drawable instance from the style is set on every row built with that style.
        textView.background = style.background
        textView.setTextColor(style.textColor)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.textSize)
        rootView.addView(textView)
        return rootView
    }
}
