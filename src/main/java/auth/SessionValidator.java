/*
 * Stateless singleton that decides whether stored login data forms a usable session, and from when
 * a login-token expiry time counts as expired.
 */
package auth;

import kotlin.text.StringsKt;

/**
 * 로그인 세션(사용자 기본 정보) 유효성 검사기
 *
 */
public final class SessionValidator {

    public static final SessionValidator INSTANCE = new SessionValidator();
    private SessionValidator() {}

    /**
     * Valid only when the id and token are non-blank, mbNo is positive and the token is not
     * treated as expired, so all-default data (empty strings and 0) fails.
     */
    public final boolean isValidLogin(String userId, long mbNo, String loginToken, long loginTokenExpireTime) {
        return !(userId == null || StringsKt.isBlank(userId)) &&
                mbNo > 0 &&
                !(loginToken == null || StringsKt.isBlank(loginToken)) &&
                !isExpired(loginTokenExpireTime);
    }

    /** 만료 여부 검사 (만료 하루 전부터 만료로 간주) */
    public final boolean isExpired(long timestamp) {
        // Times are epoch milliseconds. An expiry 23 hours ahead gives now minus one hour, which
        // is not after now, so it already counts as expired; a zero expiry always does.
        return (timestamp - (1000L * 60 * 60 * 24)) <= System.currentTimeMillis();
    }

    // region inner types

    /**
     * 로그인 실행 결과 상태값
     */
    public enum LoginResult {
        SUCCESS,                                // 성공

        FAIL_UNKNOWN,
        FAIL_STOP,
        FAIL_INVALID_STATE,

        FAIL_LR_STEP__INVALIDE_PARAM,
        FAIL_LR_STEP__RESPONSE,
        FAIL_LR_STEP__PARSING,
        FAIL_LR_STEP__UNKNOWN,
        FAIL_LR_STEP__RC_INVALID_ACCOUNT,
        FAIL_LR_STEP__RC_OTHERS,

        FAIL_TLR_STEP__INVALIDE_PARAM,
        FAIL_TLR_STEP__RESPONSE,
        FAIL_TLR_STEP__PARSING,
        FAIL_TLR_STEP__INVALID_LOGIN_TOKEN,
        FAIL_TLR_STEP__DEACTIVATE_ACCOUNT,
        FAIL_TLR_STEP__RC_OTHERS,

    }

    // endregion
}
