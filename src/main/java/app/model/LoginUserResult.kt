/*
 * Carries the fields of one login attempt; until callers fill them in, the defaults describe an
 * unsuccessful FAIL_UNKNOWN result with result code -1.
 */
package app.model

import auth.SessionValidator.LoginResult

data class LoginUserResult(
    var isSuccess: Boolean = false,
    var loginResult: LoginResult = LoginResult.FAIL_UNKNOWN,
    var resultCode: Int = -1,
    var accessToken: String = "",
    var autoRegGameFriend: Boolean = false,
    var onceUploadMaxCount: Int = 0,
    var nickName: String = "",
    var homeNick: String = "",
    var point: Int = 0,
    var coin: Int = 0,
    var memberType: Int = 0,
    var profileUrl: String = "",
    var profileTime: Long = 0,
    var shopUdrManagertype: Int = 0,
    var isUdrLessonsPro: Boolean = false
)
