/*
 * Maps one MenuId to the icon, title and page type of a menu tile, decides whether the tile may
 * appear for the device language, and starts the matching activity when it is tapped. The
 * constructor resolves all derived fields once from the id through when tables. launch picks an
 * intent in a fixed order: a browser URL for Digitgolf, a dedicated activity for BlackMembership,
 * and the generic web view for any other mapped page. isSupported and toJson read the same fields,
 * and toString falls back to the exception text when building the JSON fails.
 */
package app.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import app.common2.AppConstants.Screen
import app.core.SyLog
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.ui.purchase.BlackMembershipWebActivity
import kr.co.solrerio.android.solrerio.web.WebManager
import kr.co.solrerio.android.solrerio.web.WebViewActivity
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class MenuItem2(prMenuId: MenuId) {
   /**
    * Starts empty and can be set only inside this class; it is written to the JSON as it is.
    */
   var badge = ""
      private set
   /**
    * Placeholder until init replaces it with the result of resolveWebPageType.
    */
   private var webPageType = Screen.None
   val menuId: MenuId
   val iconRes: Int
   val titleRes: Int
   /**
    * Resolved in init; within this class only toJson reads it.
    */
   private var needUserLogin: Boolean

   init {
      // menuId must be assigned first, because each resolver called below reads it.
      menuId = prMenuId
      iconRes = resolveIconRes()
      titleRes = resolveTitleRes()
      webPageType = resolveWebPageType()
      needUserLogin = resolveNeedUserLogin()
   }

   private fun resolveIconRes(): Int {
      // ClubChampionship and JpChampionship share one icon; Unknown falls through to a plain
      // rectangle shape.
      return when (menuId) {
         MenuId.ScoreCard -> R.drawable.main_menu_scorecard
         MenuId.MyVideo -> R.drawable.main_menu_my_video
         MenuId.ItemList -> R.drawable.main_menu_item
         MenuId.FavoriteStoreStatus -> R.drawable.main_menu_shop_state
         MenuId.TeeUp -> R.drawable.main_menu_teeup
         MenuId.UdrLesson -> R.drawable.main_menu_udr_lesson
         MenuId.ClubChampionship, MenuId.JpChampionship -> R.drawable.main_menu_club_champ
         MenuId.NatureCourse -> R.drawable.main_menu_nature_course
         MenuId.Digitgolf -> R.drawable.home_fm__menu_digitgolf
         MenuId.BlackMembership -> R.drawable.main_menu_blackmembership
         MenuId.Trophy -> R.drawable.main_menu_trophy
         MenuId.AiGolf -> R.drawable.main_menu_ai_golf
         MenuId.Booking -> R.drawable.main_menu_booking
         MenuId.VideoGenic -> R.drawable.main_menu_video_genic
         MenuId.UdrReservation -> R.drawable.main_menu_udr_reservation
         MenuId.UdrPro -> R.drawable.main_menu_udr_pro
         else -> R.drawable.swing_analysis__shape_rectangle
      }
   }

   private fun resolveNeedUserLogin(): Boolean {
      // Only NatureCourse, Digitgolf and VideoGenic are marked usable without login; every other
      // id, Unknown included, gives true.
      return when (menuId) {
         MenuId.NatureCourse, MenuId.Digitgolf,
         MenuId.VideoGenic
         -> false

         else -> true
      }
   }

   private fun resolveTitleRes(): Int {
      // Unknown gets the empty string resource.
      return when (menuId) {
         MenuId.ScoreCard -> R.string.home_fm__menu_scorecard
         MenuId.MyVideo -> R.string.home_fm__menu_my_video
         MenuId.ItemList -> R.string.home_fm__menu_item_list
         MenuId.FavoriteStoreStatus -> R.string.home_fm__menu_shop_room
         MenuId.TeeUp -> R.string.home_fm__menu_teeup_list
         MenuId.UdrLesson -> R.string.home_fm__menu_udr_lesson_coupon
         MenuId.ClubChampionship -> R.string.home_fm__menu_club_champ
         MenuId.JpChampionship -> R.string.home_fm__menu_jp_championship
         MenuId.NatureCourse -> R.string.home_fm__menu_nature_course
         MenuId.Digitgolf -> R.string.home_fm__menu_digitgolf
         MenuId.BlackMembership -> R.string.home_fm__menu_blackmembership
         MenuId.Trophy -> R.string.home_fm__menu_trophy
         MenuId.AiGolf -> R.string.home_fm__menu_ai_golf
         MenuId.Booking -> R.string.home_fm__menu_booking_list
         MenuId.VideoGenic -> R.string.home_fm__menu_video_genic
         MenuId.UdrReservation -> R.string.home_fm__menu_udr_reservation
         MenuId.UdrPro -> R.string.home_fm__menu_udr_pro
         else -> R.string.etc__empty
      }
   }

   private fun resolveWebPageType(): Screen {
      // Digitgolf has no entry here and maps to None like Unknown; launch handles Digitgolf before
      // it looks at the page type.
      return when (menuId) {
         MenuId.ScoreCard -> Screen.ScoreCard
         MenuId.MyVideo -> Screen.MyVideos
         MenuId.ItemList -> Screen.ItemList
         MenuId.FavoriteStoreStatus -> Screen.ViewMyFavoriteShop
         MenuId.TeeUp -> Screen.TeeUpList
         MenuId.UdrLesson -> Screen.UDRLessonCoupon
         MenuId.ClubChampionship -> Screen.ClubChamp
         MenuId.JpChampionship -> Screen.JpChampionship
         MenuId.NatureCourse -> Screen.NatureCourse
         MenuId.BlackMembership -> Screen.BlackMembership
         MenuId.Trophy -> Screen.Trophy
         MenuId.AiGolf -> Screen.AiGolf
         MenuId.Booking -> Screen.BookingList
         MenuId.VideoGenic -> Screen.VideoGenic
         MenuId.UdrReservation -> Screen.UdrReservation
         MenuId.UdrPro -> Screen.UdrPro
         else -> Screen.None
      }
   }

   fun launch(activity: Activity): Boolean {
      // Unknown is rejected before any intent is built, so launch returns false.
      if (menuId == MenuId.Unknown) {
         SyLog.warn("menu id is unknown")
         return false
      }

      var intent: Intent? = null
      if (menuId == MenuId.Digitgolf) {
         // Opens a URL taken from string resources with ACTION_VIEW, so whichever app handles the
         // link shows it, in a new task.
         intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(activity.getString(R.string.url_page__digitgolf))
         )
         intent!!.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      } else if (webPageType == Screen.BlackMembership) {
         // Checked before the generic case, so BlackMembership opens its own activity and gets no
         // page-type extra.
         intent = Intent(activity, BlackMembershipWebActivity::class.java)
      } else if (webPageType != Screen.None) {
         intent = Intent(activity, WebViewActivity::class.java).apply {
            putExtra("webPageType", webPageType)
         }
      }

      // When no intent was chosen, returns false without starting anything.
      if (intent == null) {
         SyLog.warn("Not yet implemented {menuId:$menuId}")
         return false
      }

      // The web stack is cleared only when an intent is about to start, never on the paths that
      // return false.
      WebManager.WebStack.clear()
      activity.startActivity(intent)
      return true
   }

   val isSupported: Boolean
      /**
       * 메뉴 목록에 등록 가능한 메뉴인지 확인한다.
       */
      get() {
         // Only the language part of the default locale is compared. Locale.SIMPLIFIED_CHINESE and
         // TRADITIONAL_CHINESE both have the language zh, so any zh locale counts as Chinese
         // whatever its region.
         val currLangCode = Locale.getDefault().language
         val isKoreanLangCode = currLangCode.equals(Locale.KOREAN.language, ignoreCase = true)
         val isJapanLangCode = currLangCode.equals(Locale.JAPANESE.language, ignoreCase = true)
         val isChinaLangCode =
            (currLangCode.equals(Locale.SIMPLIFIED_CHINESE.language, ignoreCase = true)
                  || currLangCode.equals(Locale.TRADITIONAL_CHINESE.language, ignoreCase = true))

         // Example: with language ja, ItemList skips its return and reaches return false, while
         // JpChampionship returns true; with ko, the UDR and club entries return true.
         when (menuId) {
            MenuId.ScoreCard -> return true
            MenuId.MyVideo -> return true
            MenuId.TeeUp -> return true
            MenuId.NatureCourse -> return true
            MenuId.AiGolf -> return true
            MenuId.Booking -> return true
            MenuId.VideoGenic -> return true
            // These four are hidden only for Japanese; every other language shows them, including
            // languages not tested here.
            MenuId.ItemList, MenuId.FavoriteStoreStatus, MenuId.BlackMembership, MenuId.Trophy
                -> if (!isJapanLangCode) return true

            MenuId.UdrLesson, MenuId.ClubChampionship, MenuId.UdrReservation,
            MenuId.UdrPro
                -> return isKoreanLangCode

            MenuId.JpChampionship -> return isJapanLangCode
            MenuId.Digitgolf -> return isChinaLangCode
            else -> SyLog.debug("unknown menuId {menuId:$menuId, currLangCode:$currLangCode}")
         }
         // Reached by the Japanese case of the four entries above and by Unknown after the debug
         // log.
         return false
      }

   @Throws(JSONException::class)
   fun toJson(): JSONObject {
      val json = JSONObject()
      json.put("menuId", menuId)
      json.put("webWpt", webPageType)
      json.put("needUserLogin", needUserLogin)
      json.put("badge", badge)
      // isSupported is computed at call time, so the output depends on the default locale at that
      // moment.
      json.put("isSupport", isSupported)
      return json
   }

   override fun toString(): String {
      // toJson is declared to throw JSONException; any exception here becomes a braced message
      // string instead of being thrown.
      try {
         return toJson().toString()
      } catch (e: Exception) {
         return "{$e}"
      }
   }
}
