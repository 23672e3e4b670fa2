/*
 * Groups chat MessageVo items under one timestamp and a date label. The label is formatted with a
 * shared date pattern taken from an app string resource. Every construction runs initFormat first,
 * so the secondary constructor can rely on the formatter being present. The no-argument
 * constructor leaves text empty and the list empty. addItem keeps the list in ascending dateTime
 * order, while setItem replaces entries in place without re-sorting.
 */
package kr.co.solrerio.android.solrerio.chat

import app.chat.message.MessageVo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kr.co.solrerio.android.solrerio.MyApplication
import kr.co.solrerio.android.solrerio.R

class ChatMessage() {

    var timestamp: Long = System.currentTimeMillis()
        private set
    private val items = ArrayList<MessageVo>()
    var text: String = ""
        private set

    init {
        initFormat()
    }

    companion object {
        /**
         * Shared by every instance and built with the default locale when the class loads, so a
         * later locale change is not picked up.
         */
        val timeFormat = SimpleDateFormat("a h:mm", Locale.getDefault())
        private var sendDateFormat: SimpleDateFormat? = null

        private fun initFormat() {
            if (sendDateFormat == null) {
                sendDateFormat = SimpleDateFormat(MyApplication.getAppContext().getString(R.string.dateform__year_month_day), Locale.getDefault())
            }
        }
    }


    constructor(time: Long, list: ArrayList<MessageVo>?) : this() {
        timestamp = time
        // Formatting uses the shared pattern created in init; the primary constructor has already
        // run by this point.
        text = sendDateFormat!!.format(Date(timestamp))
        if (list != null && list.size > 0) {
            items.addAll(list)
        }
    }

    /**
     * Scans back from the newest entry to find the last item whose time is not later than the new
     * one, and inserts after it. For example, with times [10, 20, 30] and a new 20: index 2 holds
     * 30, which is later, so the scan moves on; index 1 holds 20, which is not later, so the scan
     * stops. insertAt is 2, giving [10, 20, new 20, 30]. Equal times therefore keep their arrival
     * order.
     */
    fun addItem(newItem: MessageVo) {
        if (items.size == 0) {
            items.add(newItem)
            return
        }
        var index = items.size - 1
        val time = newItem.dateTime.time
        while (index >= 0) {
            if (items[index].dateTime.time <= time) {
                break
            }
            index--
        }
        val insertAt = index + 1
        if (insertAt == items.size) {
            items.add(newItem)
        } else {
            items.add(insertAt, newItem)
        }
    }


    fun getItem(i: Int): MessageVo {
        return items[i]
    }

    fun getItemCount(): Int {
        return items.size
    }

    fun setItem(i: Int, newItem: MessageVo) {
        // An index outside the list is ignored silently instead of throwing.
        if (i >= 0 && i < items.size) {
            items[i] = newItem
        }
    }

}
