/*
 * Holds a titled list of items and a selected index. The index starts at 0 unless the
 * three-argument constructor sets it.
 */
package app.geometry

open class ItemGroup(
    prGroupTitle: String,
    prItemList: List<Any>
) {
    private var selectedIndex = 0
    private val title = prGroupTitle
    private val items = ArrayList<Any>()

    constructor(
        selectedIndex: Int,
        prGroupTitle: String,
        prItemList: List<Any>
    ) : this(prGroupTitle, prItemList) {
        this.selectedIndex = selectedIndex
    }

    init {
        // Copies the items into a list the group owns, so later changes to the caller's list are
        // not seen. selectedIndex is never checked against this list's size.
        this.items.addAll(prItemList)
    }

    fun getTitle(): String = title

    fun getSelectedIndex(): Int = selectedIndex

    fun getItem(position: Int): Any = items[position]

    fun getItemCount(): Int = items.size

    fun setSelectedIndex(selectedIndex: Int) {
        this.selectedIndex = selectedIndex
    }
}
