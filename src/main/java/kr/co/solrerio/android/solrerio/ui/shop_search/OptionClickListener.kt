/*
 * Keeps the adapter's filter bit mask in step with a tapped option checkbox. The row holding
 * ShopInfo.ALL_SYSTEM_FLAGS sets the whole mask to that value or to 0. Any other row sets or
 * clears only its own bit, for example mask 32 with value 8 checked gives 40, and unchecking gives
 * 32. All rows are then redrawn so their checkboxes match the new mask.
 */
package kr.co.solrerio.android.solrerio.ui.shop_search

import android.view.View
import androidx.appcompat.widget.AppCompatCheckBox
import app.shop.ShopInfo

internal class OptionClickListener(
    private val value: Byte,
    private val adapter: ShopOptionAdapter,
    private val cb: AppCompatCheckBox
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val isChecked = (v as AppCompatCheckBox).isChecked()
        if (value == ShopInfo.ALL_SYSTEM_FLAGS) {
            if (isChecked) {
                adapter.filterMask = ShopInfo.ALL_SYSTEM_FLAGS
            } else {
                adapter.filterMask = 0.toByte()
            }
        } else {
            if (cb.isChecked()) {
                adapter.filterMask =
                    (adapter.filterMask.toInt() or value.toInt()).toByte()
            } else {
                adapter.filterMask =
                    (adapter.filterMask.toInt() and value.toInt().inv()).toByte()
            }
        }
        adapter.notifyDataSetChanged()
    }
}
