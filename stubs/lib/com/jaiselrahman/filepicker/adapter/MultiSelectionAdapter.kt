// Stand-in for the file picker's MultiSelectionAdapter (com.jaiselrahman:filepicker is not served by
// any registry): the gallery's selection. A click toggles an item (with single-click selection, or
// once something is selected), a long click always does; single choice keeps one item, a positive
// maximum stops at that many; each change is reported to the OnSelectionListener.
package com.jaiselrahman.filepicker.adapter

import androidx.recyclerview.widget.RecyclerView
import com.jaiselrahman.filepicker.model.MediaFile

abstract class MultiSelectionAdapter<VH : RecyclerView.ViewHolder>(protected val items: ArrayList<MediaFile>) :
    RecyclerView.Adapter<VH>() {

    interface OnSelectionListener<VH> {
        fun onSelectionBegin()
        fun onSelected(holder: VH, position: Int)
        fun onUnSelected(holder: VH, position: Int)
        fun onSelectAll()
        fun onUnSelectAll()
        fun onSelectionEnd()
        fun onMaxReached()
    }

    private val selected = ArrayList<MediaFile>()
    private var listener: OnSelectionListener<VH>? = null
    private var selectionEnabled = false
    private var singleClickSelection = false
    private var singleChoiceMode = false
    private var maxSelection = -1

    /** A copy: later selection changes do not alter it. */
    val selectedItems: ArrayList<MediaFile>
        get() = ArrayList(selected)

    fun enableSelection(enable: Boolean) { selectionEnabled = enable }
    fun enableSingleClickSelection(enable: Boolean) { singleClickSelection = enable }
    fun setSingleChoiceMode(single: Boolean) { singleChoiceMode = single }
    fun setMaxSelection(max: Int) { maxSelection = max }
    fun setOnSelectionListener(listener: OnSelectionListener<VH>?) { this.listener = listener }

    fun setSelectedItems(files: ArrayList<MediaFile>?) {
        selected.clear()
        files?.let { selected.addAll(it) }
    }

    fun isSelected(file: MediaFile) = file in selected

    fun selectAll() {
        if (maxSelection > 0 && items.size > maxSelection) {
            listener?.onMaxReached()
            return
        }
        selected.clear()
        selected.addAll(items)
        notifyDataSetChanged()
        listener?.onSelectAll()
    }

    fun unSelectAll() {
        selected.clear()
        notifyDataSetChanged()
        listener?.onUnSelectAll()
    }

    /** Called from the item's views by the subclass. */
    protected fun bindSelection(holder: VH, file: MediaFile) {
        holder.itemView.setOnClickListener { if (singleClickSelection || selected.isNotEmpty()) toggle(holder, file) }
        holder.itemView.setOnLongClickListener { toggle(holder, file); true }
    }

    private fun toggle(holder: VH, file: MediaFile) {
        if (!selectionEnabled) return
        val position = holder.bindingAdapterPosition
        if (selected.remove(file)) {
            notifyItemChanged(position)
            listener?.onUnSelected(holder, position)
            if (selected.isEmpty()) listener?.onSelectionEnd()
            return
        }
        if (singleChoiceMode && selected.isNotEmpty()) {
            selected.clear()
            notifyDataSetChanged()
        } else if (maxSelection > 0 && selected.size >= maxSelection) {
            listener?.onMaxReached()
            return
        }
        if (selected.isEmpty()) listener?.onSelectionBegin()
        selected.add(file)
        notifyItemChanged(position)
        listener?.onSelected(holder, position)
    }
}
