/*
 * Children are typed by comparing each MessageVo's userId with the activity's own serverId, and
 * getChildView builds or reuses the matching holder. A new holder inflates its row and stores
 * itself in the row's tag, so a recycled row gives its holder back. Each holder's bind switches on
 * msgType to show or hide the text, emoticon and button sections. Resend taps go back to the
 * activity through createResendClickListener, and accept/deny taps in other-sender rows go to the
 * OnMessageButtonListener. The group list is read from activity.messageList when the adapter is
 * built and again only when reloadGroups is called.
 */
package kr.co.solrerio.android.solrerio.chat

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.chat.message.MessageVo
import chat.AutoText
import chat.Emoticon
import kr.co.solrerio.android.solrerio.R

/**
 * Expandable list whose groups are ChatMessage titles and whose children are MessageVo rows,
 * drawn with one of two layouts by sender.
 */
class ChatMessageListAdapter(private val activity: ChatRoomActivity,
                             private val listener: OnMessageButtonListener) : BaseExpandableListAdapter() {
    /**
     * Receives accept/deny taps from other-sender rows of msgType 257, with index 0 for the accept
     * button and 1 for the deny button, as wired in OtherMessageViewHolder.bind.
     */
    interface OnMessageButtonListener {
        fun onButtonClick(msg: MessageVo, index: Int)
    }

    /**
     * createView must run once per row before bind, because it fills the holder's lateinit views;
     * bind then only changes the visibility and content of those cached views.
     */
    interface ViewHolder {
        fun createView(group: ViewGroup?): View
        fun bind(msgInfo: MessageVo)
    }

    private inner class MyMessageViewHolder : ViewHolder {
        /**
         * All lateinit views are assigned in createView; calling bind on a holder that never ran
         * createView throws UninitializedPropertyAccessException.
         */
        lateinit var vgEmoticon: ViewGroup
        lateinit var tvEmoticonSentDate: TextView
        lateinit var tvEmoticonCheckCount: TextView
        lateinit var ivEmoticon: ImageView
        lateinit var ivEmoticonResend: ImageView
        lateinit var vgTextMessage: ViewGroup
        lateinit var tvMessage: TextView
        lateinit var vHorzLine: View
        lateinit var vgSendDate: ViewGroup
        lateinit var tvSendDate: TextView
        lateinit var tvCheckCount: TextView
        lateinit var ivResend: ImageView
        lateinit var vgButton: ViewGroup
        lateinit var btnOk: Button
        lateinit var vVertLine: View
        lateinit var btnCancel: Button

        /**
         * Fills the two buttons in order from ss. With a one-label ss, btnOk shows that label,
         * btnCancel turns INVISIBLE and loadCount ends at 1, so the divider is GONE. Listeners are
         * attached by index, one per given listener.
         */
        private fun showButtons(ss: Array<String?>, listeners: Array<OnClickListener>) {
            val buttons = arrayOf(btnOk, btnCancel)
            var loadCount = 0
            for (i in buttons.indices) {
                val b = buttons[i]
                if (i < ss.size) {
                    ++loadCount
                    b.visibility = View.VISIBLE
                    b.text = ss[i]
                } else {
                    b.visibility = View.INVISIBLE
                }
            }

            for (i in listeners.indices) {
                buttons[i].setOnClickListener(listeners[i])
            }

            // The vertical divider between the buttons only makes sense when both are shown.
            vVertLine.visibility = if (loadCount == 2) View.VISIBLE else View.GONE
        }

        private fun bindEmoticon(msg: MessageVo, isTextEmpty: Boolean) {
            // -1 stands for "no drawable found" from either lookup and also covers msgTypes other
            // than 2 and 3.
            var resId = -1
            if (msg.msgType == 2) {
                resId = Emoticon.getDrawableRes(msg.msgTypeSubId.toInt())
            } else if (msg.msgType == 3) {
                resId = AutoText.getDrawableRes(msg.msgTypeSubId.toInt())
            }

            if (resId != -1) {
                ivEmoticon.setImageResource(resId)
            } else {
                // Clearing the image stops a recycled row from still showing the previous
                // message's emoticon.
                ivEmoticon.setImageBitmap(null)
            }

            // isTextEmpty is true when the display text has characters. In that case bindText has
            // already put the date and count in the text section, so the emoticon's own date,
            // count and resend icon are hidden.
            if (isTextEmpty) {
                ivEmoticonResend.visibility = View.INVISIBLE
                tvEmoticonSentDate.visibility = View.INVISIBLE
                tvEmoticonCheckCount.visibility = View.INVISIBLE
            } else {
                tvEmoticonSentDate.visibility = View.VISIBLE
                tvEmoticonSentDate.text = ChatMessage.timeFormat.format(msg.dateTime)

                // When isLoaded is false, the resend icon replaces the date and count, and tapping
                // it calls activity.resendMessage for this message.
                if (msg.isLoaded) {
                    ivEmoticonResend.visibility = View.INVISIBLE

                    if (msg.listSize == 0) {
                        tvEmoticonCheckCount.visibility = View.INVISIBLE
                        // The text is cleared as well as hidden so a recycled row keeps no old
                        // count.
                        tvEmoticonCheckCount.text = ""
                    } else {
                        tvEmoticonCheckCount.visibility = View.VISIBLE
                        tvEmoticonCheckCount.text = msg.listSize.toString()
                    }
                } else {
                    ivEmoticonResend.visibility = View.VISIBLE
                    // A new listener is set on every bind so a reused row resends its current
                    // message and not the one it showed before.
                    ivEmoticonResend.setOnClickListener(createResendClickListener(msg))
                    tvEmoticonSentDate.visibility = View.INVISIBLE
                    tvEmoticonCheckCount.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * Sets the date text even when the date group ends up hidden; only isLoaded decides
         * between the date-and-count group and the resend icon.
         */
        private fun bindText(msg: MessageVo) {
            val view = tvMessage
            view.text = msg.getDisplayText(activity)

            val fmt = ChatMessage.timeFormat
            tvSendDate.text = fmt.format(msg.dateTime)

            if (msg.isLoaded) {
                vgSendDate.visibility = View.VISIBLE

                ivResend.visibility = View.INVISIBLE

                // A listSize of 0 hides the count; any other value is shown as its decimal string,
                // for example 3 shows "3".
                if (msg.listSize == 0) {
                    tvCheckCount.visibility = View.INVISIBLE
                    tvCheckCount.text = ""
                } else {
                    tvCheckCount.visibility = View.VISIBLE
                    tvCheckCount.text = msg.listSize.toString()
                }
            } else {
                vgSendDate.visibility = View.INVISIBLE

                ivResend.visibility = View.VISIBLE
                ivResend.setOnClickListener(createResendClickListener(msg))
            }
        }

        /**
         * Inflates with attachToRoot false because the list attaches the returned row itself. The
         * tag set at the end is how getChildView finds this holder again on reuse.
         */
        override fun createView(group: ViewGroup?): View {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.chat__room__lv_row_my_message, group, false)

            vgEmoticon = view.findViewById<View>(R.id.chat__room__lv_row_mm_vg_emoticon) as ViewGroup
            tvEmoticonSentDate = view.findViewById<View>(R.id.chat__room__lv_row_mm_tv_emoticon_sent_date) as TextView
            tvEmoticonCheckCount = view.findViewById<View>(R.id.chat__room__lv_row_mm_tv_emoticon_check_count) as TextView
            ivEmoticon = view.findViewById<View>(R.id.chat__room__lv_row_mm_iv_emoticon) as ImageView
            ivEmoticonResend = view.findViewById<View>(R.id.chat__room__lv_row_mm_iv_emoticon_resend) as ImageView

            vgTextMessage = view.findViewById(R.id.chat__room__lv_row_mm_vg_text_message)
            tvMessage = view.findViewById<View>(R.id.chat__room__lv_row_mm_tv_my_message) as TextView
            vHorzLine = view.findViewById<View>(R.id.chat__room__lv_row_mm_v_horz_line)
            vgSendDate = view.findViewById<View>(R.id.chat__room__lv_row_mm_vg_send_date) as ViewGroup
            tvSendDate = view.findViewById<View>(R.id.chat__room__lv_row_mm_tv_my_msg_send_date) as TextView
            tvCheckCount = view.findViewById<View>(R.id.chat__room__lv_row_mm_tv_my_msg_check_count) as TextView
            ivResend = view.findViewById<View>(R.id.chat__room__lv_row_mm_iv_msg_resend) as ImageView

            vgButton = view.findViewById<View>(R.id.chat__room__lv_row_mm_vg_button) as ViewGroup
            btnOk = view.findViewById<View>(R.id.chat__room__lv_row_mm_btn_ok) as Button
            vVertLine = view.findViewById<View>(R.id.chat__room__lv_row_mm_v_vert_line)
            btnCancel = view.findViewById<View>(R.id.chat__room__lv_row_mm_btn_cancel) as Button

            view.tag = this
            return view
        }

        override fun bind(msgInfo: MessageVo) {
            // Every branch sets the visibility of each section it relies on, because a recycled
            // row may still carry the layout of a different msgType.
            when (msgInfo.msgType) {
                1, 258, 259, 260, 261 -> {
                    vgEmoticon.visibility = View.GONE
                    vgButton.visibility = View.GONE
                    // The horizontal line always follows the button bar's visibility, so it shows
                    // only for rows with buttons.
                    vHorzLine.visibility = vgButton.visibility
                    vgTextMessage.visibility = View.VISIBLE
                    bindText(msgInfo)
                }
                // emoticon or auto text
                2, 3 -> {
                    vgEmoticon.visibility = View.VISIBLE
                    vgButton.visibility = View.GONE
                    vHorzLine.visibility = vgButton.visibility

                    // For msgTypes 2 and 3 the text section appears only when the display text is
                    // non-empty. bindEmoticon receives the same flag so the date and count appear
                    // in just one place.
                    val isTextEmpty = msgInfo.getDisplayText(activity).isNotEmpty()
                    if (isTextEmpty) {
                        vgTextMessage.visibility = View.VISIBLE
                        bindText(msgInfo)
                    } else {
                        vgTextMessage.visibility = View.GONE
                    }

                    bindEmoticon(msgInfo, isTextEmpty)
                }
                // message with accept / deny buttons
                257 -> {
                    vgEmoticon.visibility = View.GONE
                    vgTextMessage.visibility = View.VISIBLE
                    vgButton.visibility = View.VISIBLE
                    vHorzLine.visibility = vgButton.visibility

                    bindText(msgInfo)

                    // Two labels and two listeners are passed, so both buttons show and the
                    // divider is visible.
                    showButtons(arrayOf(activity.getString(R.string.booking__btn_accept),
                            activity.getString(R.string.booking__btn_deny)),
                            arrayOf(OnClickListener { },
                                    OnClickListener { }))
                }
                else -> {
                    vgEmoticon.visibility = View.GONE
                    vgTextMessage.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Other-sender rows also carry a profile image and a name, and they have no resend path; the
     * date and count come only from dateTime and listSize.
     */
    private inner class OtherMessageViewHolder : ViewHolder {
        lateinit var ivPersonImage: ImageView
        lateinit var vgRightAll: ViewGroup
        lateinit var tvPersonName: TextView
        lateinit var vgEmoticon: ViewGroup
        lateinit var ivEmoticon: ImageView
        lateinit var tvEmoticonRecvDate: TextView
        lateinit var tvEmoticonCheckCount: TextView
        lateinit var vgTextMessage: ViewGroup
        lateinit var vHorzLine: View
        lateinit var tvTextMessage: TextView
        lateinit var tvSendDate: TextView
        lateinit var tvCheckCount: TextView
        lateinit var vgButton: ViewGroup
        lateinit var btnOk: Button
        lateinit var vVertLine: View
        lateinit var btnCancel: Button

        /**
         * Same filling rule as the own-message showButtons: buttons beyond ss.size go INVISIBLE,
         * and the divider shows only when two labels are given.
         */
        private fun showButtons(ss: Array<String?>, listeners: Array<OnClickListener>) {
            val buttons = arrayOf(btnOk, btnCancel)
            var loadCount = 0
            for (i in buttons.indices) {
                val b = buttons[i]
                if (i < ss.size) {
                    ++loadCount
                    b.visibility = View.VISIBLE
                    b.text = ss[i]
                } else {
                    b.visibility = View.INVISIBLE
                }
            }

            for (i in listeners.indices) {
                buttons[i].setOnClickListener(listeners[i])
            }

            vVertLine.visibility = if (loadCount == 2) View.VISIBLE else View.GONE
        }

        private fun bindEmoticon(msg: MessageVo, isTextEmpty: Boolean) {
            var resId = -1
            if (msg.msgType == 2) {
                resId = Emoticon.getDrawableRes(msg.msgTypeSubId.toInt())
            } else if (msg.msgType == 3) {
                resId = AutoText.getDrawableRes(msg.msgTypeSubId.toInt())
            }

            if (resId != -1) {
                ivEmoticon.setImageResource(resId)
            } else {
                ivEmoticon.setImageBitmap(null)
            }

            // isTextEmpty true means bindText already showed the date and count in the text
            // section, so the emoticon's copies are hidden.
            if (isTextEmpty) {
                tvEmoticonRecvDate.visibility = View.INVISIBLE
                tvEmoticonCheckCount.visibility = View.INVISIBLE
            } else {
                tvEmoticonRecvDate.visibility = View.VISIBLE
                tvEmoticonRecvDate.text = ChatMessage.timeFormat.format(msg.dateTime)

                if (msg.listSize == 0) {
                    tvEmoticonCheckCount.visibility = View.INVISIBLE
                    tvEmoticonCheckCount.text = ""
                } else {
                    tvEmoticonCheckCount.visibility = View.VISIBLE
                    tvEmoticonCheckCount.text = msg.listSize.toString()
                }
            }
        }

        /**
         * Unlike the own-message version, this always shows the date, because there is no isLoaded
         * check here.
         */
        private fun bindText(msg: MessageVo) {
            val view = tvTextMessage
            view.text = msg.getDisplayText(activity)

            tvSendDate.visibility = View.VISIBLE
            tvSendDate.text = ChatMessage.timeFormat.format(msg.dateTime)

            if (msg.listSize == 0) {
                tvCheckCount.visibility = View.INVISIBLE
                tvCheckCount.text = ""
            } else {
                tvCheckCount.visibility = View.VISIBLE
                tvCheckCount.text = msg.listSize.toString()
            }
        }

        /**
         * Called by getChildView after bind. A null bitmap falls back to the empty-profile
         * drawable, so a recycled row never keeps another image.
         */
        fun bindProfile(nickName: String?, photoUrl: Bitmap?) {
            tvPersonName.text = nickName
            if (photoUrl == null) {
                ivPersonImage.setImageResource(R.drawable.friends__iv_empty_profile_image)
            } else {
                ivPersonImage.setImageBitmap(photoUrl)
            }
        }

        override fun createView(group: ViewGroup?): View {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.chat__room__lv_row_other_message, group, false)

            ivPersonImage = view.findViewById<View>(R.id.chat__room__lv_row_om_iv_person_image) as ImageView
            vgRightAll = view.findViewById<View>(R.id.chat__room__lv_row_om_vg_right) as ViewGroup
            tvPersonName = view.findViewById<View>(R.id.chat__room__lv_row_om_tv_name) as TextView
            vgEmoticon = view.findViewById<View>(R.id.chat__room__lv_row_om_vg_emoticon) as ViewGroup
            ivEmoticon = view.findViewById<View>(R.id.chat__room__lv_row_om_iv_emoticon) as ImageView
            tvEmoticonRecvDate = view.findViewById<View>(R.id.chat__room__lv_row_om_tv_emoticon_recv_date) as TextView
            tvEmoticonCheckCount = view
                    .findViewById<View>(R.id.chat__room__lv_row_om_tv_emoticon_check_count) as TextView
            vgTextMessage = view.findViewById(R.id.chat__room__lv_row_om_vg_text_message)
            vHorzLine = view.findViewById<View>(R.id.chat__room__lv_row_om_v_horz_line)
            tvTextMessage = view.findViewById<View>(R.id.chat__room__lv_row_om_tv_text_message) as TextView
            tvSendDate = view.findViewById<View>(R.id.chat__room__lv_row_om_tv_send_date) as TextView
            tvCheckCount = view.findViewById<View>(R.id.chat__room__lv_row_om_tv_check_count) as TextView
            vgButton = view.findViewById(R.id.chat__room__lv_row_om_vg_button)
            btnOk = view.findViewById<View>(R.id.chat__room__lv_row_om_btn_ok) as Button
            vVertLine = view.findViewById<View>(R.id.chat__room__lv_row_om_v_vert_line)
            btnCancel = view.findViewById<View>(R.id.chat__room__lv_row_om_btn_cancel) as Button

            view.tag = this
            return view
        }

        /**
         * Unlike the own-message holder, each branch also sets the profile image and the
         * right-side group. The else branch hides both, which blanks the row for unknown msgTypes.
         */
        override fun bind(msgInfo: MessageVo) {
            when (msgInfo.msgType) {
                1, 258, 259, 260, 261 -> {
                    ivPersonImage.visibility = View.VISIBLE
                    vgRightAll.visibility = View.VISIBLE
                    vgEmoticon.visibility = View.GONE
                    vgButton.visibility = View.GONE
                    vHorzLine.visibility = vgButton.visibility
                    vgTextMessage.visibility = View.VISIBLE
                    bindText(msgInfo)
                }
                // emoticon or auto text
                2, 3 -> {
                    ivPersonImage.visibility = View.VISIBLE
                    vgRightAll.visibility = View.VISIBLE
                    vgEmoticon.visibility = View.VISIBLE
                    vgButton.visibility = View.GONE
                    vHorzLine.visibility = vgButton.visibility

                    val isTextEmpty = msgInfo.getDisplayText(activity).isNotEmpty()
                    if (isTextEmpty) {
                        vgTextMessage.visibility = View.VISIBLE
                        bindText(msgInfo)
                    } else {
                        vgTextMessage.visibility = View.GONE
                    }

                    bindEmoticon(msgInfo, isTextEmpty)
                }
                // message with accept / deny buttons
                257 -> {
                    ivPersonImage.visibility = View.VISIBLE
                    vgRightAll.visibility = View.VISIBLE
                    vgEmoticon.visibility = View.GONE
                    vgTextMessage.visibility = View.VISIBLE
                    vgButton.visibility = View.VISIBLE
                    vHorzLine.visibility = vgButton.visibility
                    bindText(msgInfo)

                    // Index 0 is reported for the accept button and 1 for the deny button,
                    // matching the order of the labels.
                    showButtons(arrayOf(activity.getString(R.string.booking__btn_accept),
                            activity.getString(R.string.booking__btn_deny)),
                            arrayOf(OnClickListener { v ->
                                listener.onButtonClick(msgInfo, 0) },
                                    OnClickListener { v ->
                                        listener.onButtonClick(msgInfo, 1)
                                    }))
                }
                else -> {
                    ivPersonImage.visibility = View.GONE
                    vgRightAll.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Holds the same list reference as the activity, so changes made to that list are seen here
     * without reloading.
     */
    private var groups: ArrayList<ChatMessage> = activity.messageList

    /**
     * Only needed when the activity replaces messageList with a new list object. It reassigns the
     * reference and does not call notifyDataSetChanged.
     */
    fun reloadGroups() {
        groups = activity.messageList
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return groups[groupPosition].getItem(childPosition)
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Packs both positions into one id. For example, group 2, child 7 gives 2 * 100000 + 7 =
        // 200007.
        return (groupPosition * 100000 + childPosition).toLong()
    }

    /**
     * Type 0 means the sender's userId equals the activity's myInfo serverId; any other sender is
     * type 1. The !! throws if myInfo is still null.
     */
    override fun getChildType(groupPosition: Int, childPosition: Int): Int {
        val item = getChild(groupPosition, childPosition) as MessageVo
        return if (item.userId == activity.myInfo!!.serverId) 0 else 1
    }

    /**
     * Two types let ExpandableListView recycle own-message and other-message rows in separate
     * pools, so a convertView always holds a matching holder class.
     */
    override fun getChildTypeCount(): Int {
        return 2
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
                              convertView: View?, parent: ViewGroup?): View {
        val msg = groups[groupPosition].getItem(childPosition)
        val type = getChildType(groupPosition, childPosition)
        val holder: ViewHolder
        var view: View? = convertView
        // A null convertView needs a fresh holder and inflated row; otherwise the holder stored in
        // the tag by createView is reused.
        if (view == null) {
            if (type == 0) {
                holder = MyMessageViewHolder()
            } else {
                holder = OtherMessageViewHolder()
            }

            view = holder.createView(parent)
        } else {
            holder = view.tag as ViewHolder
        }

        holder.bind(msg)
        // Only other-sender rows show a profile, taken from the activity's friendInfo nickname and
        // profileBitmap; the !! throws if friendInfo is null.
        if (type == 1) {
            val h = holder as OtherMessageViewHolder
            h.bindProfile(activity.friendInfo!!.nickName, activity.profileBitmap)
        }

        return view!!
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return groups[groupPosition].getItemCount()
    }

    override fun getGroup(groupPosition: Int): Any {
        return groups[groupPosition]
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?,
                              parent: ViewGroup?): View {
        var view = convertView

        // Group rows hold no holder; the title view is looked up on every call, which works for
        // new and recycled rows alike.
        if (view == null) {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.chat__room__lv_group_message, parent,
                    false)
        }

        val groupInfo = getGroup(groupPosition) as ChatMessage

        (view!!.findViewById<View>(R.id.chat__room__tv_message_group_title) as TextView).text = groupInfo.text

        return view
    }

    /**
     * Ids come from positions rather than message identity, so they shift when messages are
     * inserted and cannot be reported as stable.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Rows are not selectable, so taps register only on the buttons and resend icons inside them.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return false
    }

    /**
     * Passes the message on to activity.resendMessage; a null item makes the !! throw
     * NullPointerException.
     */
    private fun onResendClick(item: MessageVo?, view: View) {
        activity.resendMessage(item!!)
    }

    /**
     * Captures the item in a new listener, so each bind gets its own message reference.
     */
    fun createResendClickListener(item: MessageVo?): OnClickListener {
        return OnClickListener { view -> onResendClick(item, view) }
    }

    companion object
}
