/*
 * Builds the chat-room footer popup with two tabs: a 24-cell emoticon grid and a 12-row auto-text
 * list. A button toggles between them. The whole view is inflated once in init, and callers attach
 * mainView themselves. Tab buttons set selectedTab, and updateTabs syncs button selection and
 * grid/list visibility. Each cell tap reports its tab and a 1-based number to the optional
 * EmoticonSelectListener.
 */
package kr.co.solrerio.android.solrerio.chat

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import chat.AutoText
import chat.Emoticon
import kr.co.solrerio.android.solrerio.R

class EmoticonPanel(ctx: Context, private var listener: EmoticonSelectListener?) {
    interface EmoticonSelectListener {
        /**
         * i is the 1-based item number computed in getView, not the adapter position.
         */
        fun onSelect(tab: PopupTab, i: Int)
    }

    enum class PopupTab {
        EMOTICON,
        AUTOTEXT
    }

    private inner class AutoTextAdapter() : BaseAdapter() {
        override fun getCount(): Int {
            // A fixed number of rows; the row numbers 1 to 12 are passed to
            // AutoText.getAutoTextString.
            return 12
        }

        override fun getItem(i: Int): Any? {
            return Integer.valueOf(i)
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        private fun notifyAutoText(emoticonPanel: EmoticonPanel, i: Int, view: View) {
            // A null listener makes the tap a no-op.
            val selectListener = emoticonPanel.listener
            if (selectListener != null) {
                selectListener.onSelect(PopupTab.AUTOTEXT, i)
            }
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
            var convertView = view
            // A new row is inflated only when no recycled view is supplied; otherwise the recycled
            // row is rebound.
            if (convertView == null) {
                val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;
                convertView = layoutInflater.inflate(R.layout.chat_room__popup_footer__lv_row_autotext, viewGroup, false)
            }
            val textView = convertView!!.findViewById<TextView>(R.id.common__lv_row_tv_text)
            val number = i + 1
            textView.text = AutoText.getAutoTextString(number)
            // The click listener is set again on every bind, so a recycled row reports its new
            // number. For example, position 0 reports 1.
            textView.setOnClickListener { v -> this@AutoTextAdapter.notifyAutoText(this@EmoticonPanel, number, v) }
            return convertView
        }
    }

    private inner class EmoticonAdapter() : BaseAdapter() {
        override fun getCount(): Int {
            // A fixed 24 cells; the cell numbers 1 to 24 are passed to
            // Emoticon.getMenuDrawableRes.
            return 24
        }

        override fun getItem(i: Int): Any? {
            return Integer.valueOf(i)
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        private fun notifyEmoticon(emoticonPanel: EmoticonPanel, i: Int, view: View) {
            val selectListener = emoticonPanel.listener
            if (selectListener != null) {
                selectListener.onSelect(PopupTab.EMOTICON, i)
            }
        }

        override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View {
            var convertView = view
            if (convertView == null) {
                val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;
                convertView = layoutInflater.inflate(R.layout.chat_room__popup_footer__gv_item_emoticon, viewGroup, false)
            }
            val imageView = convertView!!.findViewById<ImageView>(R.id.common__lv_row_iv_image)
            val number = i + 1
            imageView.setImageResource(Emoticon.getMenuDrawableRes(number))
            // The listener is rebound for each position, as in the auto-text adapter. Position 23
            // reports 24.
            imageView.setOnClickListener { v -> this@EmoticonAdapter.notifyEmoticon(this@EmoticonPanel, number, v) }
            return convertView
        }
    }

    lateinit var mainView: ViewGroup
    private val clickListener = View.OnClickListener { view -> onButtonClick(view) }
    private val context = ctx
    private lateinit var emoticonButton: Button
    private lateinit var emoticonGrid: GridView
    private lateinit var autoTextButton: Button
    private lateinit var autoTextList: ListView
    /**
     * The emoticon tab is shown first because initViews calls updateTabs with this default.
     */
    private var selectedTab = PopupTab.EMOTICON

    /**
     * This block must stay below the property initializers: initViews uses clickListener and the
     * adapters use context.
     */
    init {
        initViews(ctx)
    }

    private fun initViews(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;
        // With a null parent, the layout parameters of the root element are not applied until a
        // caller adds mainView to a container.
        this.mainView = inflater.inflate(R.layout.chat__room__popup_footer, null, false) as ViewGroup;

        emoticonGrid = mainView.findViewById<GridView>(R.id.chat__room__popup_footer__gv_emoticon)
        emoticonGrid.adapter = EmoticonAdapter()
        autoTextList = mainView.findViewById<ListView>(R.id.chat__room__popup_footer__lv_autotext)
        autoTextList.adapter = AutoTextAdapter()
        emoticonButton = mainView.findViewById<Button>(R.id.chat__room__popup_footer__btn_emoticon)
        emoticonButton.setOnClickListener(clickListener)
        autoTextButton = mainView.findViewById<Button>(R.id.chat__room__popup_footer__btn_autotext)
        autoTextButton.setOnClickListener(clickListener)
        updateTabs()
    }

    private fun updateTabs() {
        if (selectedTab == PopupTab.EMOTICON) {
            emoticonButton.isSelected = true
            autoTextButton.isSelected = false
            // isShown is false while the panel is detached. In that case, visibility is set. If
            // the grid is already shown, the views are left as they are.
            if (!emoticonGrid.isShown()) {
                emoticonGrid.visibility = View.VISIBLE
                autoTextList.visibility = View.INVISIBLE
                return
            }
            return
        }
        emoticonButton.isSelected = false
        autoTextButton.isSelected = true
        // This is the mirror of the emoticon branch: visibility is set only when the list is not
        // already shown.
        if (!autoTextList.isShown()) {
            emoticonGrid.visibility = View.INVISIBLE
            autoTextList.visibility = View.VISIBLE
        }
    }

    private fun onButtonClick(view: View?) {
        if (view != null) {
            // Any non-null view other than the emoticon button selects the auto-text tab. A null
            // view keeps the current tab and only refreshes it.
            selectedTab = if (view == emoticonButton) PopupTab.EMOTICON else PopupTab.AUTOTEXT
        }
        updateTabs()
    }
}
