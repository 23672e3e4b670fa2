/*
 * Shows a placeholder view inside a given parent when the friend list is empty, with one button
 * that opens member search and another that shares an invite. addEmptyView inflates the layout,
 * attaches it to the parent and wires the buttons, and removeEmptyView detaches the same view
 * later. The activity is held only weakly, so addEmptyView does nothing once it has been
 * collected.
 */
package app.friends

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.common.KakaoShareHelper
import app.core.SyLog
import java.lang.ref.WeakReference
import java.util.Locale
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.friends.SearchMemberActivity

class FriendEmptyView(prActivity: Activity, prVgParent: ViewGroup) {

    private val activityRef: WeakReference<Activity> = WeakReference(prActivity)
    private val parentView: ViewGroup = prVgParent
    /**
     * Set only by addEmptyView, so calling removeEmptyView before addEmptyView throws because this
     * lateinit property is uninitialized.
     */
    private lateinit var _vgCurrViewGroup: ViewGroup

    fun addEmptyView() {
        val activity = activityRef.get()
        if (activity == null) {
            SyLog.debug("activity is empty")
            return
        }

        _vgCurrViewGroup = View.inflate(activity, R.layout.friends__vg_empty_friend, null) as ViewGroup

        // A weight of 1 with zero height lets the view fill the space left over in a LinearLayout,
        // while a FrameLayout gets full size. For any other parent type the view is inflated and
        // wired but not attached.
        if (parentView is LinearLayout) {
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
            params.weight = 1F
            parentView.addView(_vgCurrViewGroup, params)
        } else if (parentView is FrameLayout) {
            val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            parentView.addView(_vgCurrViewGroup, params)
        }

        val kakaoButton = _vgCurrViewGroup.findViewById(R.id.friends__empty_friend__btn_kakao) as Button
        // ISO 639-2 codes are compared, so a Japanese device locale gives "jpn" on both sides and
        // hides the invite button.
        val deviceLanguage = Locale.getDefault().isO3Language
        val japaneseLanguage: String = Locale.JAPANESE.isO3Language
        if (deviceLanguage.equals(japaneseLanguage, ignoreCase = true)) {
            kakaoButton.visibility = View.GONE
        } else {
            kakaoButton.visibility = View.VISIBLE
            kakaoButton.setOnClickListener { view -> showInviteDialog(activity, view) }
        }

        val addMemberButton = _vgCurrViewGroup.findViewById(R.id.friends__empty_friend__btn_ok_member) as Button
        addMemberButton.setOnClickListener { view -> startSearchMember(activity, view) }
    }

    /**
     * Only removes the view from LinearLayout or FrameLayout parents, matching the two types
     * addEmptyView attaches to.
     */
    fun removeEmptyView() {
        if (parentView is LinearLayout) {
            parentView.removeView(_vgCurrViewGroup)
        } else if (parentView is FrameLayout) {
            parentView.removeView(_vgCurrViewGroup)
        }
    }


    companion object {

        private fun showInviteDialog(activity: Activity, v: View) {
            KakaoShareHelper.shareInvite(activity)
        }

        private fun startSearchMember(activity: Activity, v: View) {
            activity.startActivity(Intent(activity, SearchMemberActivity::class.java))
        }
    }
}
