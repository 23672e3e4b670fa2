/*
 * Shows the shop search results list for ShopSearchFragment, runs the ShopSearchTask queries that
 * fill it, and draws each shop as a list row. The fragment calls search with appendMode false for
 * page 1 or true for the next page. The task listener then replaces or extends shopInfoArray and,
 * while this view is visible, refreshes the count text, the "load more" footer and the adapter.
 * shopInfoArray is the state shared by the listener, the refresh method, the item click handler
 * and the inner adapter, which reads rows straight from it. hide cancels any running task and
 * clears the stored location, so the next search reads the map location again.
 */
package kr.co.solrerio.android.solrerio.ui.shop_search

import android.content.Context
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import app.download.ShopSearchTask
import app.model.LatLng
import app.shop.ShopInfo
import app.shop.ShopInfoArray
import app.util.DeviceHelper
import kr.co.solrerio.android.solrerio.R

/**
 * 매장검색 화면 내 리스트뷰
 *
 * @property   data 서버로부터 조회된 매장 데이터
 * @constructor 매장검색을 담당하는 프래그먼트와 매장리스트 뷰를 일대일관계로 연결
 */
class ShopSearchView(
    context: Context,
    /**
     * 화면 프래그먼트
     */
    private val fragment: ShopSearchFragment
) : RelativeLayout(context), AdapterView.OnItemClickListener {
    // 검색 결과 매장 목록
    private var shopInfoArray: ShopInfoArray? = ShopInfoArray()

    /**
     * Callers never get null here: a null backing list is replaced with an empty ShopInfoArray on
     * read, and setting null also stores an empty one.
     */
    var data: ShopInfoArray?
        get() {
            if (shopInfoArray == null) {
                shopInfoArray = ShopInfoArray()
            }
            return shopInfoArray
        }
        set(value) {
            // A non-null value goes through the ShopInfoArray constructor rather than being stored
            // directly.
            shopInfoArray = if (value != null) ShopInfoArray(value) else ShopInfoArray()
        }

    /**
     * The location used when the spinner is not on position 0. It is filled from
     * fragment.mapLocation on first use and reused by later pages until hide or setCriteria
     * replaces it.
     */
    private var searchCriteria: LatLng? = null
    /**
     * Set by setCriteria and reset to 0 by hide; nothing else in this class reads it.
     */
    private var pendingId = 0L

    /**
     * The running query, if any. It is cleared both when a result arrives and before a new search
     * starts, so at most one task is tracked at a time.
     */
    private var searchTask: ShopSearchTask? = null

    private val taskListener: ShopSearchTask.SearchListener = object : ShopSearchTask.SearchListener {
        // Append results are added to the current list; otherwise the result replaces it, with
        // null becoming an empty list. The view scrolls back to the top only for a fresh search.
        override fun onSearchResult(task: ShopSearchTask, result: ShopInfoArray?) {
            searchTask = null
            val isAppend: Boolean = task?.isAppend ?: false
            if (isAppend) {
                result?.also { shopInfoArray!!.addAll(it) }
            } else {
                shopInfoArray = result ?: ShopInfoArray()
            }
            // Results that arrive while the view is hidden are stored but not drawn; show later
            // draws them through updateResultView.
            if (isResultShown()) {
                updateResultView(!isAppend)
            }
        }
    }

    /**
     * 조회되어진 매장 갯수
     */
    private val resultCountView: TextView

    private val sortSpinner: Spinner

    /**
     * 검색 방법 라디오 버튼
     */
    private val sortGroup: RadioGroup

    private val itemSelectedListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            fragment.search(firstPage = false, fromUser = false)
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    private val loadMoreView: TextView

    /**
     * 'load more' 버튼을 클릭한 경우
     */
    private val loadMoreListener = View.OnClickListener {
        // fromUser = true separates the footer tap from the automatic re-searches triggered by the
        // sort controls.
        fragment.search(firstPage = false, fromUser = true)
    }

    private val resultListView: ListView
    private val adapter: ResultAdapter

    init {
        val inflator = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflator.inflate(R.layout.find_shop_fm__search_result_list_layout, this, true)

        resultCountView = findViewById(R.id.find_shop_fm__tv_search_result_count)

        sortSpinner = findViewById<Spinner>(R.id.find_shop_fm__sp_criteria).apply {
            adapter = ArrayAdapter.createFromResource(
                context,
                R.array.find_shop__codition_pos,
                R.layout.find_shop_fm__result_spinner_item
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            // Position 1 selects searchCriteria/mapLocation as the search origin in search().
            // Position 0 would use the device location instead.
            setSelection(1)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
            // The spinner stays hidden, but its selected position still decides the search origin
            // and the outcome of isNearbySearchSelected.
            visibility = View.INVISIBLE
        }

        findViewById<RadioButton>(R.id.find_shop_fm__rb_distance).apply {
            setButtonDrawable(R.drawable.find_shop_fm__selector_sort_radio)
        }
        findViewById<RadioButton>(R.id.find_shop_fm__rb_shop_scale).apply {
            setButtonDrawable(R.drawable.find_shop_fm__selector_sort_radio)
        }

        sortGroup = findViewById<RadioGroup>(R.id.find_shop_fm__rg_sorttype).apply {
            // Without map support the distance option cannot apply, so scale sorting is
            // preselected. The group is hidden further down in this block.
            check(if (fragment.isMapSupported) R.id.find_shop_fm__rb_distance else R.id.find_shop_fm__rb_shop_scale)
            // Changing the sort order starts a new search right away through the fragment.
            setOnCheckedChangeListener { _, _ -> fragment.search(firstPage = false, fromUser = false) }
        }

        // Converts 30dp to pixels with rounding. For example, density 2.0 gives 30 × 2.0 + 0.5 =
        // 60.5, which becomes 60 px.
        val loadMoreViewHeight = (30 * context.resources.displayMetrics.density + 0.5).toInt()
        loadMoreView = TextView(context).apply {
            layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, loadMoreViewHeight)
            textSize = 16f
            gravity = Gravity.CENTER
            setText(R.string.find_shop_fm__tv_load_more_data)
            setOnClickListener(this@ShopSearchView.loadMoreListener)
        }

        resultListView = findViewById<ListView>(R.id.find_shop_fm__lv_search_result).apply {
            onItemClickListener = this@ShopSearchView
            // The footer starts attached. updateResultView later removes it or adds it back
            // depending on whether another page exists.
            addFooterView(loadMoreView, null, true)
            setFooterDividersEnabled(true)
        }
        // The adapter's context is the fragment's activity and may be null. getView dereferences
        // it with !!, so rows are built only while the fragment is attached.
        adapter = ResultAdapter(fragment.activity)
        resultListView.adapter = adapter

        if (!fragment.isMapSupported) {
            findViewById<View>(R.id.find_shop_fm__v_condition_bg).visibility = View.GONE
            sortGroup.visibility = View.GONE
        }
    }

    fun updateResultView(scroll: Boolean) {
        val context = fragment.activity
        // Uses the zero-result string for an empty list. Otherwise the count is formatted into the
        // count format string, for example 12 shops gives the format filled with 12.
        val text = if (shopInfoArray!!.size() == 0) {
            context!!.resources.getString(R.string.find_shop_fm__tv_search_result_count_zero)
        } else {
            String.format(
                context!!.resources.getString(R.string.find_shop_fm__tv_search_result_count_format),
                shopInfoArray!!.size()
            )
        }
        resultCountView.text = text

        // A next page of -1 means there are no more pages, so the "load more" footer is removed.
        // Any other value keeps the footer or puts it back. The count checks stop the footer being
        // removed twice or added twice.
        if (shopInfoArray!!.getNextPage() == -1) {
            if (resultListView.footerViewsCount == 1) {
                resultListView.removeFooterView(loadMoreView)
            }
        } else {
            if (resultListView.footerViewsCount == 0) {
                resultListView.addFooterView(loadMoreView, null, true)
            }
        }

        adapter.notifyDataSetChanged()
        // Fresh searches jump to the first row. Appended pages keep the current scroll position.
        if (scroll) {
            resultListView.setSelection(0)
        }
    }

    fun show() {
        with(fragment) {
            // In search mode 0, showing the view resets the controls to their defaults: map-based
            // origin, plus distance sort when maps are supported.
            if (searchMode == 0) {
                with(sortSpinner) {
                    setSelection(1)
                    if (fragment.isMapSupported)
                        sortGroup.check(R.id.find_shop_fm__rb_distance)
                }
            }
        }

        visibility = View.VISIBLE
        // Redraws from the stored list without scrolling, so results fetched while the view was
        // hidden appear now.
        updateResultView(false)
    }

    fun hide() {
        visibility = View.INVISIBLE

        // Clearing the criteria makes the next search take fragment.mapLocation fresh. Cancelling
        // the task means a late result cannot overwrite the list.
        searchCriteria = null
        pendingId = 0L

        searchTask?.cancel(true)
        searchTask = null
    }

    fun isNearbySearchSelected(): Boolean {
        // True only in search mode 0 with the map-based origin and distance sorting both selected.
        return fragment.searchMode == 0 &&
                sortSpinner.selectedItemPosition == 1 &&
                sortGroup.checkedRadioButtonId == R.id.find_shop_fm__rb_distance
    }

    fun isResultShown(): Boolean {
        return visibility == View.VISIBLE
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // adapter 내 각 view 의 클릭은 ResultAdapter.getView 에서 처리
        fragment.selectShop(false, shopInfoArray!!.getShopAt(position))
    }

    /**
     * Returns false, without starting a task, when no location is available. Any previous task is
     * cancelled first, even when this call ends up returning false.
     */
    fun search(appendMode: Boolean): Boolean {
        searchTask?.cancel(true)
        searchTask = null

        var shopName = fragment.keyword

        // Position 0 uses the device location. Any other position uses searchCriteria, which is
        // taken from the map once and then kept. This keeps appended pages tied to the same origin
        // even if the map moves.
        val location = if (sortSpinner.selectedItemPosition == 0) {
            fragment.myLocation
        } else {
            if (searchCriteria == null) {
                searchCriteria = fragment.mapLocation
            }

            searchCriteria
        }

        if (location == null) {
            return false
        }

        // The sort code sent is 2 for shop scale, 1 for distance or any other checked id, and 0
        // when the radio group is hidden (no map support).
        val viewSort = if (sortGroup.visibility == View.VISIBLE) {
            when (sortGroup.checkedRadioButtonId) {
                R.id.find_shop_fm__rb_shop_scale -> 2
                else -> 1       // R.id.find_shop_fm__rb_distance
            }
        } else {
            0
        }

        // The map distance is sent only for a blank keyword. A typed keyword sends 0.
        var id = fragment.mapDistance
        // A blank keyword is normalised to "" so that whitespace is never sent as a name.
        if (shopName.isBlank()) {
            shopName = ""
        } else {
            id = 0L
        }

        // A fresh search asks for page 1. Append mode asks for the page number that the current
        // list reports as next.
        val params = if (!appendMode) {
            ShopSearchTask.SearchParams(1, shopName, location, id, viewSort)
        } else {
            ShopSearchTask.SearchParams(shopInfoArray!!.getNextPage(), shopName, location, id, viewSort)
        }

        // The listener is attached before execution so that the result callback can reach
        // taskListener.
        searchTask = ShopSearchTask(fragment.requireActivity(), true).also {
            it.setListener(taskListener)
            it.executeSerial(params)
        }
        return true
    }

    /**
     * Lets the fragment fix the search origin before calling search. A stored criteria is used
     * as-is instead of fragment.mapLocation.
     */
    fun setCriteria(criteria: LatLng, id: Long) {
        this.searchCriteria = criteria
        this.pendingId = id
    }

    private var searchKeywords: Array<String>? = null
    private var keywordIndex = 0

    // 예시 검색어를 차례로 입력
    var keywordClickListener = OnClickListener {
        // The sample keyword list is created on the first click, with the index starting at 0.
        if (searchKeywords == null) {
            keywordIndex = 0
            searchKeywords =
                arrayOf("", "서울", "천안", "송파구", "인도어TV", "스크린골프")
        }

        // Wrapping the index before use keeps it in range. After the sixth click the index is 6,
        // which wraps to 0, so the cycle starts again from the first entry.
        keywordIndex %= searchKeywords!!.size
        fragment.setKeyword(searchKeywords!![keywordIndex])
        keywordIndex++
    }

    inner class ResultAdapter(private val context: Context?) : BaseAdapter() {
        /**
         * Every adapter method reads the live shopInfoArray, so replacing or extending the list
         * only needs notifyDataSetChanged to show up.
         */
        override fun getCount(): Int = shopInfoArray!!.size()

        override fun getItem(position: Int): Any? = shopInfoArray!!.getShopAt(position)

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // A recycled row is reused as-is. Only a newly inflated row gets the call button
            // background, so that background persists across reuse.
            val viewHolder: View = convertView ?: run {
                val inflator =
                    context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val retval =
                    inflator.inflate(R.layout.find_shop_fm__lv_item_search_result, parent, false)

                val callButton = retval.findViewById<Button>(R.id.find_shop_fm__btn_call)
                // StateListDrawable uses the first state that matches. The disabled entry
                // therefore has to come before the empty state set, which matches every state.
                callButton.setBackgroundDrawable(StateListDrawable().also { bg ->
                    bg.addState(
                        intArrayOf(-android.R.attr.state_enabled),
                        resources.getDrawable(R.drawable.find_shop_fm__iv_result_list_call_icon_disable)
                    )
                    bg.addState(
                        IntArray(0),
                        resources.getDrawable(R.drawable.find_shop_fm__iv_result_list_call_icon_normal)
                    )
                })

                retval
            }

            // Every field below is rewritten on each bind, because a recycled row still holds the
            // previous shop's values.
            val shop = shopInfoArray!!.getShopAt(position)
            with(viewHolder) {
                findViewById<TextView>(R.id.find_shop__tv_shop_name).text = shop.getName()
                findViewById<TextView>(R.id.find_shop__tv_shop_address).text = shop.getAddressLine()
                val format = this@ResultAdapter.context!!.resources.getString(R.string.find_shop_fm__format_room_count)
                findViewById<TextView>(R.id.find_shop__tv_shop_room_count).text =
                    String.format(format, shop.getRoom())

                val tel = shop.getTel()
                val phoneView = this.findViewById<TextView>(R.id.find_shop__tv_phone_number)
                // Rows with no phone number hide the number view. The call button is disabled for
                // them further down.
                if (tel.isNullOrBlank()) {
                    phoneView.visibility = View.GONE
                } else {
                    phoneView.visibility = View.VISIBLE
                    phoneView.text = tel
                }

                val defFullType =
                    this@ResultAdapter.context.getString(R.string.find_shop_fm__etc_system_type_deftype)
                val packageName = this@ResultAdapter.context.packageName

                var idx = 0
                val systemTextViewIdx = intArrayOf(
                    R.id.find_shop__tv_shop_system_1,
                    R.id.find_shop__tv_shop_system_2,
                    R.id.find_shop__tv_shop_system_3,
                    R.id.find_shop__tv_shop_system_4,
                    R.id.find_shop__tv_shop_system_5,
                    R.id.find_shop__tv_shop_system_6
                )

                // Each flag in ShopInfo.BIT_VALUES that is set in the shop's flags fills the next
                // of the six system views in order. The view's background level is set to the flag
                // value, and its text comes from a string resource whose name is built by
                // formatting the flag into the identifier string.
                shop.getSystemTypeFlags().also { type ->
                    for (bit: Byte in ShopInfo.BIT_VALUES) {
                        // A flag counts as present only when the masked byte is greater than zero.
                        if ((type.toInt() and bit.toInt()).toByte() > 0) {
                            val systemTextView = findViewById<TextView>(systemTextViewIdx[idx])
                            val background = systemTextView.background
                            systemTextView.visibility = View.VISIBLE
                            background.setLevel(bit.toInt())

                            val text = this@ResultAdapter.context.getString(
                                R.string.find_shop_fm__etc_system_type_identifier,
                                bit
                            )
                            systemTextView.setText(
                                this@ResultAdapter.context.resources.getIdentifier(text, defFullType, packageName)
                            )
                            idx++
                        }
                    }

                    // The system views left after the set flags are hidden, and their level and
                    // text are cleared, so a recycled row shows no flags from its previous shop.
                    while (idx < 6) {
                        val systemTextView = findViewById<TextView>(systemTextViewIdx[idx])
                        val background = systemTextView.background
                        systemTextView.visibility = View.GONE
                        background.setLevel(0)
                        systemTextView.setText("")
                        idx++
                    }
                }

                val callButton = findViewById<Button>(R.id.find_shop_fm__btn_call)
                // The button is enabled only when the shop has a number and the device can dial.
                // Otherwise it is disabled and its listener is removed, so a recycled row cannot
                // call a stale number.
                if (tel.isNullOrBlank().not() && DeviceHelper.hasDialer(this@ResultAdapter.context)) {
                    callButton.isEnabled = true
                    callButton.setOnClickListener {
                        // The call is placed only after CALL_PHONE is granted. A denied request
                        // does nothing.
                        fragment.requestPermissions(
                            arrayOf("android.permission.CALL_PHONE"),
                            object : ShopSearchFragment.PermissionListener2 {
                                override fun onPermissionResult(
                                    result: Boolean,
                                    grantedPermissionSet: Set<String>,
                                    deniedPermissionSet: Set<String>?
                                ) {
                                    if (result) {
                                        // Passes the string resource that DeviceHelper.dialNumber
                                        // takes for the case where a phone call is not supported.
                                        DeviceHelper.dialNumber(context, shop.getTel(), R.string.etc__msg_not_support_phone_call)
                                    }
                                }
                            })
                    }
                } else {
                    callButton.isEnabled = false
                    callButton.setOnClickListener(null)
                }
            }

            return viewHolder
        }
    }

    companion object
}
