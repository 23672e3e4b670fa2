package kr.co.solrerio.android.solrerio.ui

/** The steps of IntroActivity's start-up chain, in order. */
enum class IntroElement {
    STEP1_NOTIFY_APP_PERMISSION,
    STEP2_CHECK_AUTO_LOGIN_SESSION,
    STEP3_CHECK_DATA_WIDTHOUT_LOGIN,
    STEP4_CHECK_DATA_FOR_LOGIN,
    STEP5_FINISH_INTRO_PROCESS
}
