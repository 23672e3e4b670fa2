/*
 * Lists the shop filter options as checkbox rows in a popup and holds the current filter bit mask.
 * Row positions pair optionValues with the string array map_mark_option by index, so the two must
 * stay the same length and order. OptionClickListener writes filterMask and calls
 * notifyDataSetChanged, and getView then rebuilds every checkbox from the mask. createPopup wraps
 * an adapter in a ListView inside a fixed-width PopupWindow.
 */
package kr.co.solrerio.android.solrerio.ui.shop_search

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import app.core.ColorResolver
import app.shop.ShopInfo
import kr.co.solrerio.android.solrerio.R

internal class ShopOptionAdapter(private val context: Context, filter: Byte) : BaseAdapter() {
    /**
     * Only this adapter and OptionClickListener can assign it. The init block seeds it with the
     * value passed to the constructor.
     */
    var filterMask: Byte = 0
        internal set
    /**
     * Row 0 is the combined value and the other rows are single bits. Each bit also serves as the
     * row's image level.
     */
    private val optionValues: ByteArray = byteArrayOf(
        ShopInfo.ALL_SYSTEM_FLAGS, 32, 16, 8, 4, 2, 1
    )

    init {
        filterMask = filter
    }

    override fun getCount(): Int = optionValues.size
    override fun getItem(i: Int): Any = optionValues[i]
    override fun getItemId(i: Int): Long = i.toLong()
    /**
     * A recycled row view is reused as is. Its colours, icon, check state and listener are all set
     * again below, because the row may have shown a different option before.
     */
    override fun getView(i: Int, _view: View?, viewGroup: ViewGroup?): View {
        var view: View? = _view
        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.find_shop_fm__lv_item_view_option, viewGroup, false)
        }
        val res = context.resources
        val options = res.getStringArray(R.array.map_mark_option)
        val value = optionValues[i]
        val name = options[i]
        val ivSystem = view!!.findViewById<ImageView?>(R.id.find_shop_fm__iv_view_option_system)
        val tvSystem = view.findViewById<TextView?>(R.id.find_shop_fm__tv_view_option_system)
        val cb = view.findViewById<AppCompatCheckBox>(R.id.find_shop_fm__cb_view_option)
        tvSystem?.text = name
        if (value == ShopInfo.ALL_SYSTEM_FLAGS) {
            view.setBackgroundColor(ColorResolver.getColor3(context, R.color.find_shop__view_option_list_item_all_bg))
            tvSystem?.setTextColor(ColorResolver.getColor3(context, R.color.find_shop__view_option_list_item_all_text))
            ivSystem?.setVisibility(View.GONE)
            // The combined row is checked only when the mask equals the combined value exactly, so
            // with one bit cleared it shows unchecked.
            cb?.setChecked(filterMask == value)
        } else {
            view.setBackgroundColor(ColorResolver.getColor3(context, R.color.find_shop__view_option_list_item_other_bg))
            tvSystem?.setTextColor(ColorResolver.getColor3(context, R.color.find_shop__view_option_list_item_other_text))
            ivSystem?.setVisibility(View.VISIBLE)
            ivSystem?.setImageLevel(value.toInt())
            // Other rows are checked when their bit is set. For example, mask 40 checks the rows
            // for 32 and 8.
            cb?.setChecked((filterMask.toInt() and value.toInt()) > 0)
        }
        cb.setButtonDrawable(R.drawable.find_shop_fm__selector_view_option_list_check)
        // A new listener is attached on every bind so the click acts on this row's value and not
        // on the value of an earlier, recycled row.
        cb.setOnClickListener(OptionClickListener(value, this, cb))
        return view
    }

    companion object {
        private const val POPUP_WIDTH = 200
        private const val DIVIDER_HEIGHT = 1

        /**
         * Sizes are converted from dp to pixels and rounded by adding 0.5 and truncating. At
         * density 2.0 the width is 200*2+0.5 = 400.5, which becomes 400, and the divider is
         * 1*2+0.5 = 2.5, which becomes 2.
         */
        fun createPopup(context: Context, adapter: ShopOptionAdapter): PopupWindow {
            val metrics = context.getResources().getDisplayMetrics()
            val divHeight =
                (ShopOptionAdapter.DIVIDER_HEIGHT * metrics.density + 0.5).toInt()
            val vg = FrameLayout(context)
            val lvOption = ListView(context)
            lvOption.setLayoutParams(
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            val div = ColorResolver.getColor3(context, R.color.find_shop__view_option_list_line)
            lvOption.setDivider(ColorDrawable(div))
            lvOption.setDividerHeight(divHeight)
            lvOption.setAdapter(adapter)
            vg.addView(lvOption)
            val width = (ShopOptionAdapter.POPUP_WIDTH * metrics.density + 0.5).toInt()
            val popup = PopupWindow(vg, width, ViewGroup.LayoutParams.WRAP_CONTENT)
            popup.setAnimationStyle(-1)
            // The background is a 1x1 bitmap, so the popup has a drawable background. Outside
            // touches and focus are then enabled so it can be dismissed.
            val bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            val bg = BitmapDrawable(context.getResources(), bmp)
            popup.setBackgroundDrawable(bg)
            popup.setOutsideTouchable(true)
            popup.setFocusable(true)
            return popup
        }
    }
}
