/*
 * Searches server members by keyword and lists them page by page, each row with a button to add
 * that member as a friend. Submitting a keyword of at least two characters resets paging and the
 * list, then runs a FriendSearchTask. That task's callback appends the page and shows or hides a
 * "load more" footer, and clicking the footer fetches nextPage. Rows are drawn by MemberAdapter,
 * which reads members through a weak reference to the activity and either decodes a cached profile
 * image or asks FileDownloader to fetch it. Search and add share one task slot and one progress
 * dialog, and onPause cancels both and any downloads.
 */
package kr.co.solrerio.android.solrerio.ui.friends

import android.app.ProgressDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import app.base.BaseActivity
import app.chat.message.Friend
import app.chat.message.FriendDao
import app.core.SyLog
import app.download.FileDownloader
import app.download.FriendAddTask
import app.download.FriendSearchTask
import java.lang.ref.WeakReference
import kr.co.solrerio.android.solrerio.R

class SearchMemberActivity : BaseActivity() {
	private var keywordInput: EditText? = null
	private var progressDialog: ProgressDialog? = null
	private var resultList: ListView? = null
	private var adapter:MemberAdapter? = null
	private var loadMoreFooter: TextView? = null
	private var imageLoader: FileDownloader? = null
	/**
	 * A single slot shared by search and add tasks: startSearch refuses to run while it is set,
	 * and both result callbacks clear it.
	 */
	private var currentTask: AsyncTask<*, *, *>? = null
	/**
	 * The only use shown is as the footer's height in dp, where it gives 30 dp.
	 */
	private val pageSize = 30

	private var keyword = ""			// 현재 keyword
	/**
	 * Reset to 1 for each new keyword; startSearch refuses any value of 0 or below.
	 */
	private var nextPage = 1		// 다음 검색할 page index
	private val members = ArrayList<Friend>()
	
	private val addFriendCallback = object:FriendAddTask.ResultListener {
		// Result code 0 means success: the friend is removed from the list by equality and the
		// rows are refreshed. Either branch formats the nickname into a toast.
		override fun onResult(resultCode: Int, friend: Friend) {
			dismissProgress()
			currentTask = null

			val messageForm:String
				if(resultCode == 0) {
					friend?.let {
						members.remove(it)
					}
					adapter?.notifyDataSetChanged()
					messageForm = getString(R.string.freinds_search__msg_sucess_add_friend_form)
				} else
					messageForm = getString(R.string.freinds_search__msg_fail_add_friend_form)
			Toast.makeText(this@SearchMemberActivity, String.format(messageForm, friend?.nickName), Toast.LENGTH_LONG).show()
		}
	}
	private val searchCallback = object:FriendSearchTask.SearchCallback {
		override fun onResult(resultCode: Int, totalPage: Int, pageNo: Int, friends: List<Friend>) {
			dismissProgress()
		currentTask = null

			if(resultCode == 0) {
				// The empty-result toast appears only when the list was cleared and the first page
				// came back empty; an empty later page falls into the else branch and adds
				// nothing.
				if(members.size == 0 && friends.size == 0)
					Toast.makeText(this@SearchMemberActivity, R.string.freinds_search__msg_empty_search_result, Toast.LENGTH_LONG).show()
				else {
					members.addAll(friends)
					// With totalPage 3 and pageNo 1, nextPage becomes 2 and the footer is ensured.
					// With pageNo 3, nextPage stays 3 and the footer is removed, so no request can
					// go past the last page.
					if (pageNo < totalPage) {
						nextPage = pageNo + 1
						resultList?.let {
							if(it.getFooterViewsCount() == 0)
								it.addFooterView(loadMoreFooter)
						}
					} else {
						nextPage = pageNo
						resultList?.removeFooterView(loadMoreFooter)
					}
					adapter?.let {
						it.notifyDataSetChanged()
					}


				}
			} else
				Toast.makeText(this@SearchMemberActivity, R.string.freinds_search__msg_keyword_search_fail, Toast.LENGTH_LONG).show()
		}
	}

	private val loadMoreListener = object :View.OnClickListener {
		override fun onClick(v: View?) {
			// The box is reset to the searched keyword so it matches the page being loaded;
			// startSearch itself reads the keyword field, not the box.
			keywordInput?.setText(keyword)
			startSearch()
		}
	}

	/**
	 * The activity is held weakly; getCount and getItem use !!, so they throw once the activity is
	 * gone.
	 */
	private class MemberAdapter(activity:SearchMemberActivity) : BaseAdapter() {
		private val activityRef = WeakReference(activity)
		fun getActivity() = activityRef.get()

		override fun getCount() = getActivity()!!.members.size
		override fun getItem(position: Int) = getActivity()!!.members[position]
		override fun getItemId(position: Int) = position.toLong()

		override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
			val activity = getActivity()

			val out = convertView ?: activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)?.let {
				(it as? LayoutInflater)?.inflate(R.layout.friends__1_lv_row_friend, parent, false)
			}
			val friend = activity?.members?.get(position)

			val image = out?.findViewById<ImageView>(R.id.friends__1_iv_row_image)
			val nameView = out?.findViewById<TextView>(R.id.friends__1_tv_row_name)
			// An alpha of 0 makes this background fully transparent.
			nameView?.setBackgroundColor(0x00FF0000)

			// A new listener is set on every bind so that a recycled row adds its current friend,
			// not an earlier one.
			out?.findViewById<Button>(R.id.friends__1_btn_add_friend)?.let {
				it.visibility = View.VISIBLE
				it.setOnClickListener(AddFriendClickListener(activity, friend))
			}

			// The placeholder is set first so a recycled row never keeps the previous member's
			// image.
			image?.setImageResource(R.drawable.friends__iv_empty_profile_image)
			// Decoding is tried only when both the URL and the local path are non-blank; an
			// inSampleSize of 2 halves each dimension, for example a 200x200 file loads as
			// 100x100.
			friend?.profileImageUrl?.let {
				if(!it.isBlank()) {

					friend?.profileImagePath?.let {
						if(!it.isBlank()) {
							val option = BitmapFactory.Options()
							option.inSampleSize = 2
							var bitmap = BitmapFactory.decodeFile(friend?.profileImagePath, option)
							if (bitmap != null) {
								image?.setImageBitmap(bitmap)
							} else {
								val url = friend?.profileImageUrl
								// The tag records the URL being downloaded for this view; if it
								// already holds the same URL, removeUrl is called before download
								// is requested again.
								val oriUrl = image?.tag as? String
								if (url != null && oriUrl == url && activity != null)
									activity?.imageLoader?.removeUrl(url)

								//다운로드로 대체하고있는 url을 저장한다.
								image?.tag = url
								if(activity != null)
									activity?.imageLoader?.download(url, friend?.profileImagePath)
							}
						}
					}
				}
			}

			val userId = friend?.userId
			// With a non-empty userId the row shows the nickname followed by the id in grey;
			// otherwise it shows the nickname alone.
			val name = if(friend != null && userId != null && userId.length > 0) {
				Html.fromHtml("<font size=\"4\" color=\"#3b4146\">" + friend.nickName + " </font> <font size=\"7\" color=\"#cccccc\">" + friend.userId + "</font>")
			} else
				Html.fromHtml("<font size=\"4\" color=\"#3b4146\">" + friend?.nickName + " </font>")

			nameView?.text = name

			// This throws when there is no convertView and the inflation could not run.
			return out!!
		}

		private class AddFriendClickListener(val activity: SearchMemberActivity?, private val friend: Friend?) : View.OnClickListener {
			override fun onClick(v: View?) {
				if(activity != null && friend != null)
					activity.requestAddFriend(friend)
			}
		}
	}

	override fun onResumeSetup() {
		// Returning with results keeps them; otherwise the keyword, paging, box and footer are
		// reset to a blank state.
		if(members.size > 0)
			return

		keyword = ""
		nextPage = 1
		keywordInput?.setText("")

		loadMoreFooter?.let {
			resultList?.removeFooterView(it)
		}
		adapter?.notifyDataSetChanged()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setTitleResId(R.string.top_title__friends_search_member)
		setContentView(R.layout.friends_search__member_activity)

		keywordInput = findViewById(R.id.friends_search__member__et_keyword)
		resultList = findViewById(R.id.friends_search__member__lv_list)

		keywordInput?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
			override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

				// The IME action bits are masked out; a value of 0 or below is consumed without
				// starting a search.
				if((actionId and 0xFF) <= 0)
					return true

				val newKeyword = keywordInput?.text.toString()
				if(!isValidKeyword(newKeyword)) {
					Toast.makeText(this@SearchMemberActivity, R.string.freinds_search__msg_more_character, Toast.LENGTH_LONG).show()
					return true
				}
				dismissKeyboard()

				keyword = newKeyword
				nextPage = 1
				// The list is cleared before the search so that the callback's empty check treats
				// the reply as a first page.
				members.clear()

				loadMoreFooter?.let {
					resultList?.removeFooterView(it)
				}
				startSearch()

				return true

			}
		})


		//Get the screen's density scale
		val scale = resources.displayMetrics.density
		// The dp height is converted to pixels with rounding, for example 30 × 2.0 + 0.5 = 60.5,
		// which becomes 60 px.
		val params = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (pageSize * scale + 0.5f).toInt());

		val footerView = TextView(this)
		loadMoreFooter = footerView
		footerView.setLayoutParams(params)

		footerView.setTextSize(16f);
		footerView.setGravity(Gravity.CENTER);
		footerView.setText(R.string.find_shop_fm__tv_load_more_data);

		footerView.setOnClickListener(loadMoreListener)

		// The footer is added before the adapter is set, an order that older ListView versions
		// require.
		resultList?.addFooterView(footerView, null, true)
		resultList?.setFooterDividersEnabled(true);
		adapter = MemberAdapter(this).also {
			imageLoader = FileDownloader(it)
			resultList?.adapter = it
		}
	}

	override fun onDestroy() {
		super.onDestroy()

		keywordInput?.setOnEditorActionListener(null)
	}

	private fun dismissKeyboard() {
		val imm = getSystemService(Context.INPUT_METHOD_SERVICE)
		if(imm is InputMethodManager)
			imm.hideSoftInputFromWindow(keywordInput?.windowToken, 0)
		keywordInput?.clearFocus()
	}

	private fun dismissProgress() {
		(progressDialog ?: return).also {
			if(it.isShowing)
				it.dismiss()
			progressDialog = null
		}
	}

	private fun isValidKeyword(keyword: String) = keyword.length >= 2

	private fun startSearch() {
		// Each reason for refusing is logged on its own before returning.
		if(currentTask != null || !isValidKeyword(keyword) || nextPage <= 0) {
			currentTask?.let {
				SyLog.debug("task is not null")
			}
			if(!isValidKeyword(keyword))
				SyLog.debug("keyword is invalid:" + keyword)
			if(nextPage <= 0)
				SyLog.debug("next page index is invalid:" + nextPage)
			return
		}

		showProgress(getString(R.string.freinds_search__msg_member_searching))

		FriendSearchTask(keyword, nextPage, searchCallback).also {
			currentTask = it
			it.executeParallel()
		}
	}

	private fun showProgress(msg:String) {
		// At most one progress dialog is shown; a second call keeps the first dialog and its
		// message.
		if(progressDialog != null)
			return
		progressDialog = ProgressDialog.show(this, null, msg, false, false)
	}

	override fun onPause() {
		super.onPause()

		dismissProgress()
		currentTask?.let {
			it.cancel(true)
			currentTask = null
		}
		imageLoader?.cancelDownload()
	}

	private fun requestAddFriend(newFriend: Friend) {
		// The local friend store is checked by serverId first; an existing friend is only dropped
		// from the list, with no add task and no progress dialog.
		if(!FriendDao().hasFriend(newFriend.serverId)) {
			val message = String.format(getString(R.string.freinds_search__msg_inserting_friend), newFriend.nickName)
			showProgress(message)

			FriendAddTask(newFriend, addFriendCallback).also {
				currentTask = it
				it.executeParallel()
			}
		} else {
			val messageForm = getString(R.string.freinds_search__msg_already_has_friend_form)
			val message = String.format(messageForm, newFriend.nickName)
			members.remove(newFriend)
			adapter?.notifyDataSetChanged()
			Toast.makeText(this, message, Toast.LENGTH_LONG).show()
		}
	}
}
