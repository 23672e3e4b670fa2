/*
 * Keeps a single shared set of menu items and splits them into a home tab of at most eight entries
 * and an others tab, following one fixed order. Both getters call resetMenuList first, and it
 * rebuilds only when the default locale's language differs from the one used for the last build. A
 * rebuild clears and refills the same list objects the getters return, so any list a caller kept
 * changes with it. After the split, Chinese locales put Digitgolf in the last home slot, and
 * UdrPro takes the place of UdrLesson when the session or config asks for it.
 */
package app.home

import app.core.SyLog
import auth.UserSession
import kr.co.solrerio.android.solrerio.AppConfig
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object MenuListManager {
    /**
     * Stays null until the first build; clearLastLangCode overwrites it so that the next
     * comparison in resetMenuList can fail and trigger a rebuild.
     */
    private var lastLangCode: String? = null
    private val menuMap : MutableMap<MenuId, MenuItem2> = hashMapOf()
    private val homeTabMenuList : MutableList<MenuItem2> = mutableListOf()
    private val othersTabMenuList : MutableList<MenuItem2> = mutableListOf()

    private const val maxHomeItems = 8

    init{
        // Every MenuId except Unknown gets one item, and init then builds both tabs once.
        for (value in MenuId.entries){
            if(value != MenuId.Unknown) {
                menuMap[value] = MenuItem2(value)
            }
        }
        resetMenuList()
    }

    private fun onListReset(){
    }

    fun getHomeTabMenuList() : List<MenuItem2> {
        resetMenuList()
        return homeTabMenuList
    }

    fun getOthersTabMenuList() : List<MenuItem2> {
        resetMenuList()
        return othersTabMenuList
    }

    fun clearLastLangCode(){
        lastLangCode = ""
    }

    fun resetMenuList() : Boolean{
        val language = Locale.getDefault().language
        // Returns false without changing either list when the language has not changed since the
        // last build.
        if(lastLangCode != null && lastLangCode == language){
            return false
        }

        SyLog.debug("resetMenuList {oldLangCode:${lastLangCode?:""} => newLangCode:${language}}")
        lastLangCode = language

        homeTabMenuList.clear()
        othersTabMenuList.clear()

        var count = 0
        // index in seq where the others tab starts
        var stopIndex = -1
        val seq = arrayListOf<MenuId>(MenuId.ScoreCard, MenuId.MyVideo, MenuId.ItemList,
            MenuId.FavoriteStoreStatus, MenuId.UdrReservation, MenuId.UdrLesson, MenuId.TeeUp, MenuId.ClubChampionship,
            MenuId.JpChampionship, MenuId.NatureCourse, MenuId.BlackMembership, MenuId.Trophy, MenuId.AiGolf, MenuId.Booking, MenuId.VideoGenic)
        val udrLsnReserv = UserSession.getInstance().udrLessonReservation

        for (i in 0 until seq.size){
            // Set before the skip checks, so after the loop it points one past the last seq entry
            // examined; entries skipped here are not added to the others tab either.
            stopIndex = i + 1
            val menuId = seq[i]
            val item = menuMap[menuId]
            if(item == null){
                SyLog.warn("menu item{menuId:$menuId} is not found")
                continue
            }
            if(!item.isSupported) {
                continue
            }

            //UdrReservation is left out only when it is explicitly disabled
            if(menuId == MenuId.UdrReservation && udrLsnReserv == false){
                continue
            }

            homeTabMenuList.add(item)
            // With every entry supported and UdrReservation enabled, seq indexes 0 to 7 fill the
            // home tab, the loop breaks at i = 7 and stopIndex is 8.
            if(++count >= maxHomeItems){
                break
            }
        }

        // Chinese locales show Digitgolf in place of the last home item
        if((language.equals(Locale.SIMPLIFIED_CHINESE.language, ignoreCase = true) || (language.equals(Locale.TRADITIONAL_CHINESE.language, true)))){
            val digitalGolfItem = menuMap[MenuId.Digitgolf]
            if(digitalGolfItem != null) {
                // In that example ClubChampionship (seq index 7) is replaced by Digitgolf, and
                // stopIndex drops to 7 so ClubChampionship begins the others tab; Digitgolf's
                // isSupported is not checked here.
                if (homeTabMenuList.size > 0 && stopIndex > 0) {
                    homeTabMenuList.removeAt(homeTabMenuList.size - 1)
                    homeTabMenuList.add(digitalGolfItem)
                    stopIndex--
                }
            }
        }

        if(stopIndex > -1) {
            for(i in stopIndex until seq.size){
                val menuId = seq[i]
                val item = menuMap[menuId]
                if(item == null){
                    SyLog.warn("menu item{menuId:$menuId} is not found")
                    continue
                }
                if(!item.isSupported) {
                    continue
                }

                othersTabMenuList.add(item)
            }
        }

        val udrLsnPro = UserSession.getInstance().udrLessonPro

        //UdrPro replaces UdrLesson, if isUdrLessonPro is true.
        if(udrLsnPro || AppConfig.extraMenu){
            val udrProItem = menuMap[MenuId.UdrPro]

            if (udrProItem == null) {
                SyLog.warn("UdrPro menu item is not found")
            } else {
                if (udrProItem.isSupported) {
                    // If UdrLesson is on the home tab, UdrPro takes its slot and UdrLesson moves
                    // to the front of the others tab unless it is already there; otherwise UdrPro
                    // goes to the front of the others tab unless already present.
                    val udrItemOnHome = homeTabMenuList.withIndex().firstOrNull { it.value.menuId == MenuId.UdrLesson }
                    if(udrItemOnHome != null){
                        val index = udrItemOnHome.index
                        val temp = homeTabMenuList[index]
                        homeTabMenuList[index] = udrProItem

                        val udrItemOnOthers = othersTabMenuList.firstOrNull{ it.menuId == MenuId.UdrLesson}
                        if(udrItemOnOthers == null){
                            othersTabMenuList.add(0, temp)
                        }
                    }else{
                        val udrItemOnOthers = othersTabMenuList.firstOrNull{ it.menuId == MenuId.UdrPro}
                        if(udrItemOnOthers == null){
                            othersTabMenuList.add(0, udrProItem)
                        }
                    }
                } else {
                    SyLog.debug("UdrPro menu item is not current language")
                }
            }
        }

        onListReset()
        return true
    }

    /**
     * Dumps every known item (in HashMap order), the stored language and both tabs as JSON, and
     * returns the exception text in braces if building the JSON fails.
     */
    override fun toString(): String {
        try {
            val root = JSONObject()

            val allMenu = JSONArray()
            menuMap.forEach {
                val key = it.key
                val value = it.value
                allMenu.put(value.toJson())
            }
            root.put("allMenuMap", allMenu)
            root.put("LangCode", lastLangCode)

            val homeTab = JSONArray()
            homeTabMenuList.forEach {
                homeTab.put(it.toJson())
            }
            root.put("homeTabMenuList", homeTab)

            val othersTab = JSONArray()
            othersTabMenuList.forEach {
                othersTab.put(it.toJson())
            }
            root.put("othersTabMenuList", othersTab)
            return root.toString()
        }catch (ex : Exception){
            return "{$ex}"
        }
    }
}
