package app.common2;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 앱 공통 상수/열거형 모음
 *
 * 화면 종류(Screen)와 가용성(Availability) 등 UI 전반 상태값을 정의한다.
 */
public interface AppConstants {

    /**
     * Constant names are what name() and valueOf() use, so renaming one changes any string built
     * from it. None stands for no screen information.
     */
    enum Screen {
        None,               // 화면정보 없음
        FailConnection,     // 연결실패
        EtcWeb,             // 기타 웹화면
        ScoreCard,          // 스코어카드
        VideoGenic,         // 동영상
        MyInfo,             // 내정보
        ScreenSetup,        // 화면설정
        Notice,             // 공지사항
        Point,              // 포인트
        NatureCourse,       // 자연산코스
        CodeLogin,          // 인증코드 로그인
        ServiceInquire,     // 고객센터
        AgreeContent,
        PrivacyContent,
        MemberFindIdPwd,
        MemberJoin,
        MemberModify,
        FriendsTup,         // 동타친구
        FriendsRank,        // 낭만친구
        FriendsLong,        // 장타자친구
        FriendsNear,        // 근거리친구
        FriendInfoPopup,    // 친구프로필 팝업
        SetMyFavoriteShop,  // 즐겨찾기 설정
        ViewMyFavoriteShop, // 즐겨찾기 지정 조회
        BookingList,        // 부킹 목록
        ShopList,           // 샵 목록
        Trophy,             // 트로피 목록
        ItemList,           // 상점
        Coin,               // 코인
        OpenSourceLicense,  // 오픈소스 라이센스 정보
        MyVideos,           // 내 비디오
        SimpleSignUp,       // 간편 가입
        AiGolf,             // 에이아이 골프
        JpChampionship,     // JP 챔피언쉽
        BlackMembership,    // 블랙멤버스
        ClubChamp,          // 클럽챔프
        UDRLessonCoupon,    // UDRLesson 강습권
        TeeUpList,          // 골프장 TeeUPList
        UdrReservation,     // UDR 레슨 예약
        UdrPro,             // UDR 프로
    }

    /**
     * The spellings Avaiable and Nessesary are the constant names themselves, and valueOf() only
     * matches them as spelled.
     */
    enum Availability {
        None,
        Avaiable,   // 가능
        Nessesary   // 필요함
    }

    /**
     * These hold the ISO language codes "en" and "ko", for comparing with a locale's
     * getLanguage().
     */
    String languageEnglish = Locale.ENGLISH.getLanguage();
    String languageKorean = Locale.KOREAN.getLanguage();

    //
    // attention!! 스레드마다 사본을 따로 사용하려면 여기 두지 말고,
    //             각 사용자 클래스 내부에 private static 멤버로 두고 사용할 것!
    //
    SimpleDateFormat dateTimeFormat
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * The zzz field appends the time zone name. Like the format above, it keeps the default locale
     * read when this interface is first initialised.
     */
    SimpleDateFormat dateTimeZoneFormat
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.getDefault());
}
