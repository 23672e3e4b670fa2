/*
 * Builds an invitation text with the current user's nickname and sends it through the Kakao share
 * SDK. shareInvite reads the profile from FriendDao, formats the text, and wraps it with one
 * button in a TextTemplate. When KakaoTalk sharing is available, the SDK hands back an intent that
 * the callback starts. Otherwise a web sharer URL is built from the same template and opened in a
 * browser tab. shareInvite does not call the three locale checks.
 */
package app.common

import android.app.Activity
import android.content.ActivityNotFoundException
import app.chat.message.FriendDao
import app.core.SyLog
import com.kakao.sdk.common.util.KakaoCustomTabsClient
import com.kakao.sdk.share.ShareClient
import com.kakao.sdk.share.WebSharerClient
import com.kakao.sdk.template.model.Button
import com.kakao.sdk.template.model.Link
import com.kakao.sdk.template.model.TextTemplate
import kr.co.solrerio.android.solrerio.R
import java.util.Locale

object KakaoShareHelper {
    /**
     * Only the language code of the default locale is compared, so a Chinese locale of any region,
     * such as zh-TW or zh-CN, returns true; the same holds for the two checks below.
     */
    fun isChinese(): Boolean {
        return Locale.getDefault().language == Locale.CHINESE.language
    }

    fun isJapanese(): Boolean {
        return Locale.getDefault().language == Locale.JAPANESE.language
    }

    fun isKorean(): Boolean {
        return Locale.getDefault().language == Locale.KOREAN.language
    }

    fun shareInvite(activity: Activity, fromChat: Boolean = false) {
        // 친구 정보 얻어오기 (내 정보)
        val friendDao = FriendDao()
        // Without a stored profile of the current user, nothing is shared and no error is
        // reported.
        val f = friendDao.getMyProfile() ?: return

        // With fromChat true the chat invite format is used; the chosen format gets the nickname
        // as its one argument and follows a bracketed app-name header line.
        val textBuilder =StringBuilder()
                .append("[" + activity.getString(R.string.solrerio_app__name) + "]\n")
                .append(String.format(
                        if (!fromChat) activity.getString(R.string.freinds_search__msg_kakao_link_invite_form)
                        else activity.getString(R.string.friends_chat__format_msg_invite_talk),
                        f.getNickName()))
        val buttonTitle = activity.getString(R.string.freinds_search__msg_kakao_link_move_app)
        val link = Link("", "")
        val text = textBuilder.toString()

        val button = Button(
                buttonTitle,
                link)


        // 1. Default Template 객체 생성
        val defaultText = TextTemplate(
                text = text,
                link = link,
                buttons = listOf(button)
        )

        // 2. 카카오톡 설치여부 확인
        if (ShareClient.instance.isKakaoTalkSharingAvailable(activity)) {
            // 2. 카카오톡 공유 실행 (텍스트 템플릿)
            ShareClient.instance.shareDefault(activity, defaultText) { sharingResult, error ->
                if (error != null) {
                    SyLog.warn("kakao share fail : ${error.message}")
                } else if (sharingResult != null) {
                    // This callback runs after shareDefault returns; the intent is started only on
                    // success, so a failure leaves the user on the current screen with just a log
                    // line.
                    SyLog.debug("kakao share success ${sharingResult.intent}")
                    SyLog.warn("Warning Msg: ${sharingResult.warningMsg}")
                    SyLog.warn("Argument Msg: ${sharingResult.argumentMsg}")
                    // 카카오톡 공유화면 실행
                    activity.startActivity(sharingResult.intent)
                }
            }
        } else {
            // 2. 카카오톡 미설치: 웹 공유 사용 권장
            // 웹 공유 예시 코드
            val sharerUrl = WebSharerClient.instance.makeDefaultUrl(defaultText)

            // CustomTabs 지원하지 않는 단말의 경우 예외처리 (인터넷 브라우저 열기)
            try {
                KakaoCustomTabsClient.openWithDefault(activity, sharerUrl)
            } catch(e: UnsupportedOperationException) {
            }

            // CustomTabs으로 웹 브라우저 열기
            // 1. CustomTabs으로 current Activity 전환
            try {
                KakaoCustomTabsClient.open(activity, sharerUrl)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }
}
