/*
 * Shows the member's login state, member-type badge and nickname above a grid of menu entries, and
 * sends taps on its buttons and grid to other activities. createContentView binds the layout and
 * wires the listeners. onResume then redraws the header from the shared UserSession, asks
 * UserInfoTask for fresh data when stale, and rebuilds the grid list through MenuListManager. The
 * login/logout button either opens LoginActivity or, after a confirmation dialog, runs logout,
 * which clears the session, runs a push cleanup task and restarts at the login screen. The binding
 * and adapter are set in createContentView and read by every later handler, so none of those
 * handlers may run before it.
 */
package app.home

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.appcompat.app.AlertDialog
import auth.UserInfoTask
import auth.UserSession
import app.base2.CachedViewFragment
import app.callback.TaskCallback
import app.common.KakaoShareHelper
import app.common2.AppConstants.Screen
import app.common2.HandlerRegistry
import app.push.PushCleanupTask
import app.ui.binding.FragmentMenuBinding
import java.lang.ref.WeakReference
import kr.co.solrerio.android.solrerio.R
import kr.co.solrerio.android.solrerio.service.FriendSynchService
import kr.co.solrerio.android.solrerio.ui.LoginActivity
import kr.co.solrerio.android.solrerio.web.ServiceInquireWebActivity
import kr.co.solrerio.android.solrerio.web.WebViewActivity

/**
 * 회원 정보와 메뉴 목록을 보여주는 메뉴 페이지
 */
class MenuFragment : CachedViewFragment(),
      AdapterView.OnItemClickListener {

   /**
    * Assigned in createContentView; it is lateinit, so any access before that throws
    * UninitializedPropertyAccessException.
    */
   private lateinit var _bd: FragmentMenuBinding
   private lateinit var _menuAdapter: MainMenuAdapter
   /**
    * Logout progress dialog; it is non-null only from its creation in logout until the cleanup
    * callback dismisses it and sets it back to null.
    */
   private var progressDialog: ProgressDialog? = null
   /**
    * Holds the running PushCleanupTask from logout until its callback clears it.
    */
   private var task: AsyncTask<*, *, *>? = null


   override fun createContentView(
      inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
   ): ViewGroup? {
      // attachToRoot is false, so the root is returned unattached for the caller to place.
      _bd = FragmentMenuBinding.inflate(layoutInflater, container, false)
      // The login/logout button gets its own listener; the three text buttons share
      // menuClickListener, which tells them apart by view identity.
      _bd.btnLoginLogout.setOnClickListener(logoutClickListener)
      _bd.btnMemberModify.setOnClickListener(menuClickListener)
      _bd.btnNotice.setOnClickListener(menuClickListener)
      _bd.btnServiceInquire.setOnClickListener(menuClickListener)

      // The adapter holds the activity only weakly and starts from the others-tab list; onResume
      // may rebuild that list and then notify this adapter.
      _menuAdapter = MainMenuAdapter(WeakReference(requireActivity()), MenuListManager.getOthersTabMenuList())
      _bd.gridMenu.setAdapter(_menuAdapter)
      _bd.gridMenu.setOnItemClickListener(this)

      return _bd.root
   }

   /**
    * Although declared below createContentView, this is a property initializer, so it runs at
    * construction and is ready before createContentView reads it.
    */
   private val logoutClickListener = View.OnClickListener { view ->
      handleLogoutClick(view)
   }

   private fun handleLogoutClick(view: View) {
      val activity = requireActivity()

      // Branches on the cached session only; no server check happens here.
      if (UserSession.getInstance().isUserDataValid) {
         // 현재 로그인한 상태. 로그아웃을 시켜야 한다.
         val builder = AlertDialog.Builder(activity)
               .setMessage(R.string.logout__msg_check_logout)
               .setCancelable(false)
               .setPositiveButton(R.string.etc__ok) { dialog: DialogInterface?, which: Int -> logout() }
               .setNegativeButton(R.string.etc__cancel, null)
         // The dialog is not cancelable, so the user must pick a button; only OK calls logout, and
         // Cancel just closes it.
         builder.show()
      } else {
         // 현재 로그아웃된 상태. 로그인 화면으로 이동
         activity.startActivity(Intent(activity, LoginActivity::class.java))
      }
   }

   private val menuClickListener = View.OnClickListener { view ->
      handleMenuClick(view)
   }

   private fun handleMenuClick(view: View) {
      val activity = requireActivity()

      // Compares with === against the binding's buttons, so only these three views do anything and
      // any other view is ignored.
      if (view === _bd.btnServiceInquire) {
         val intent = Intent(activity, ServiceInquireWebActivity::class.java)
         // Service inquiry has its own activity but still gets the page type under the same
         // webPageType key used for the other two buttons.
         intent.putExtra("webPageType", Screen.ServiceInquire)
         activity.startActivity(intent)
      } else if (view === _bd.btnMemberModify) {
         activity.startActivity(Intent(activity, WebViewActivity::class.java).apply {
            putExtra("webPageType", Screen.MemberModify)
         })
      } else if (view === _bd.btnNotice) {
         activity.startActivity(Intent(activity, WebViewActivity::class.java).apply {
            putExtra("webPageType", Screen.Notice)
         })
      }
   }

   override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
      // position indexes the adapter's current list directly; launch's Boolean result is ignored,
      // so an item that launch rejects does nothing visible.
      val menuItem = _menuAdapter.menuItems[position]
      val activity = requireActivity()
      menuItem.launch(activity)
   }

   /**
    * update user information in page
    */
   private fun updateMemberInfo() {
      val session = UserSession.getInstance()

      // Valid session: shows the nickname and, for Korean users only, a member-type badge.
      if (session.isUserDataValid) {
         // 로그인한 상태. 회원등급, 닉네임 표시.
         val koreaUserLogin = KakaoShareHelper.isKorean()
         // These defaults hide the badge and stay in force when isKorean() is false or memberType
         // is outside 0..2. Example: a Korean user with memberType 1 gets the regular text, the
         // regular shape and VISIBLE; memberType 3 keeps GONE with empty text.
         var typeVisible = View.GONE
         var memberTypeText = R.string.etc__empty
         var memberTypeBgResource = R.drawable.etc__member_type_associate_shape
         if (koreaUserLogin) {
            if (session.memberType == 0) {
               // 준회원 (일반회원)
               memberTypeText = R.string.login__user_member_type_associate
               memberTypeBgResource = R.drawable.etc__member_type_associate_shape
               typeVisible = View.VISIBLE
            } else if (session.memberType == 1) {
               // 정회원
               memberTypeText = R.string.login__user_member_type_regular
               memberTypeBgResource = R.drawable.etc__member_type_regular_shape
               typeVisible = View.VISIBLE
            } else if (session.memberType == 2) {
               // OK캐쉬백 가입회원
               memberTypeText = R.string.login__user_member_type_okcashbag
               memberTypeBgResource = R.drawable.etc__member_type_okcashbag_shape
               typeVisible = View.VISIBLE
            }
         }
         _bd.tvMemberType.visibility = typeVisible
         _bd.tvMemberType.setText(memberTypeText)
         _bd.tvMemberType.setBackgroundResource(memberTypeBgResource)
         // The honorific suffix is added only when isKorean() is true.
         val userNickName = (session.nickname
               + if (KakaoShareHelper.isKorean()) "님" else "")
         _bd.tvNickname.text = userNickName
         _bd.btnLoginLogout.text = getString(R.string.logout__btn_logout_others_tab)
      } else {
         // 비회원 로그인 상태. 로그인이 필요한 상태임을 알려야 한다.
         _bd.tvMemberType.visibility = View.GONE
         // Logged out: the badge is hidden, a login prompt replaces the nickname and the button is
         // relabelled to log in.
         _bd.tvNickname.text = getString(R.string.home_fm__no_login_msg)
         _bd.btnLoginLogout.text = getString(R.string.login__btn_login_others_tab)
      }
   }

   override fun onResume() {
      super.onResume()
      // Checked on every resume: the notice button is hidden when isJapanese() holds and shown
      // otherwise.
      _bd.btnNotice.visibility =
         if (KakaoShareHelper.isJapanese()) View.GONE else View.VISIBLE
      // Draws from cached session data first, so the header is filled before any refresh returns.
      updateMemberInfo()
      // The callback may arrive after the fragment has been detached, hence the isAdded check
      // before it touches the binding or resources.
      UserInfoTask.requestIfStale(object :
         app.callback.TaskCallback {
         override fun onTaskFinished(
            task: AsyncTask<*, *, *>?,
            result: Int
         ) {
            // Ignores callbacks from any other task type; the type check also smart-casts task so
            // that task.result can be read.
            if (task !is UserInfoTask) return
            if (!isAdded) return

            // Acts only on success; a failed refresh leaves the screen as drawn from cached data.
            if (task.result.isSuccess) {
               updateMemberInfo()

               // 회원 정보가 갱신되면 메뉴 목록을 다시 구성한다.
               if (MenuListManager.resetMenuList()) {
                  _menuAdapter.notifyDataSetChanged()
               }
            }
         }
      })

      // 사용자 메뉴를 활성화 한다.
      if (MenuListManager.resetMenuList()) {
         // The list is also rebuilt synchronously on every resume, and the adapter is notified
         // only when resetMenuList reports a change.
         _menuAdapter.notifyDataSetChanged()
      }
      // Grid visibility is set only here, from the list size after the rebuild above; an empty
      // list hides the grid.
      _bd.gridMenu.visibility =
         if (_menuAdapter.menuItems.size == 0) View.GONE else View.VISIBLE
   }

   /**
    * 로그아웃을 수행한다.
    */
   fun logout() {
      // Captured once, so the later callback finishes and restarts from this same activity.
      val activity = requireActivity()

      FriendSynchService.stop()

      // Creates the dialog only if none exists, so a repeated call does not stack dialogs; it is
      // not cancelable and stays until the cleanup callback dismisses it.
      if (progressDialog == null) {
         progressDialog = ProgressDialog.show(
            activity, null, getString(R.string.logout__msg_logout_ing),
            false,
            false
         )
      }

      val session = UserSession.getInstance()
      // The member number is read before session.logout runs, so the cleanup task gets the value
      // the session held while logged in.
      val memberNo = session.mbNo
      session.logout(false)

      // Runs after the local session is already cleared; its callback completes the logout without
      // reading the result value.
      val cleanupTask = PushCleanupTask(memberNo, object : TaskCallback {
         override fun onTaskFinished(task1: AsyncTask<*, *, *>?, result: Int) {
            task = null
            if (progressDialog != null) {
               if (progressDialog!!.isShowing) progressDialog?.dismiss()
               progressDialog = null
            }

            // Sends event 33 through HandlerRegistry before this activity finishes.
            HandlerRegistry.getInstance().notifyOne(33, null)

            activity.finish()

            val loginIntent = Intent(activity, LoginActivity::class.java).apply {
               putExtra("IpphActivityClass", LoginActivity::class.java)
               // NEW_TASK with CLEAR_TASK drops the activities of the existing task, so Back
               // cannot return to the logged-in screens.
               setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            activity.startActivity(loginIntent)
         }
      })
      task = cleanupTask
      // Starts the task; the task field keeps a reference until the callback sets it to null.
      cleanupTask.executeParallel()

   }
}
