package app.home

/**
 * Unknown(-1) is the fallback that MenuItem2.launch refuses to open and isSupported rejects.
 */
enum class MenuId(private val code: Int) {
   Unknown(-1),

   ScoreCard(1),       // 스코어카드
   MyVideo(2),         // 내 영상
   ItemList(3),        // 내 아이템
   FavoriteStoreStatus(4), // 내 즐겨찾기 스토어 상태
   TeeUp(5),           // 내 티업
   UdrLesson(6),       // UDR 레슨(한국만)
   ClubChampionship(7),    // 클럽챔피언쉽(한국만)
   JpChampionship(8),      // JP 선수권 (일본만)
   NatureCourse(9), // 자연 코스 정보(에코)
   Digitgolf(10),          // 디지트골프 (중국만)
   BlackMembership(11),    // 블랙 멤버쉽
   Trophy(12), // 명예의 전당
   AiGolf(13),          // AI골프
   Booking(14),
   VideoGenic(15),  // 비디오제닉
   UdrReservation(16), // UDR예약
   UdrPro(17);      // UDR Pro

   companion object
}
