/*
 * Holds a fixed table of card payment apps, each pairing a URL scheme with a localized display
 * name and an Android package name. The table is rebuilt from string resources on every call, so
 * callers need a Context and get a new array each time.
 */
package kr.co.solrerio.android.solrerio.ui.purchase

import android.content.Context
import kr.co.solrerio.android.solrerio.R

data class AppCardInfo(val scheme: String, val appName: String, val appPackageName: String) {

    companion object {

        /**
         * Returns seven entries in a fixed order. Display names are resolved through the Context,
         * so they follow the current locale.
         */
        fun getAppCards(ctx: Context): Array<AppCardInfo> {
            return arrayOf(
                    AppCardInfo("hdcardappcardansimclick://", ctx.getString(R.string.point_purcahse__payment_app_hyundai_app_card), "com.hyundaicard.appcard"),
                    AppCardInfo("shinhan-sr-ansimclick://", ctx.getString(R.string.point_purcahse__payment_app_shinhan_app_card), "com.shcard.smartpay"),
                    AppCardInfo("mpocket.online.ansimclick://", ctx.getString(R.string.point_purcahse__payment_app_samsung_app_card), "kr.co.samsungcard.mpocket"),
                    AppCardInfo("lottesmartpay://", ctx.getString(R.string.point_purcahse__payment_app_lotte_smart_pay), "com.lotte.lottesmartpay"),
                    AppCardInfo("lotteappcard://", ctx.getString(R.string.point_purcahse__payment_app_lotte_app_card), "com.lcacApp"),
                    AppCardInfo("kb-acp://", ctx.getString(R.string.point_purcahse__payment_app_kb_app_card), "com.kbcard.cxh.appcard"),
                    AppCardInfo("hanaansim://", ctx.getString(R.string.point_purcahse__payment_app_hana_app_card), "com.hanaskcard.rocomo.potal")
            )
        }
    }
}
