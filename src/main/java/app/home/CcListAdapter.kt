/*
 * Shows recent course entries in a RecyclerView and reports item clicks to the supplied
 * ItemClickListener by adapter position. submitList pads lists of two or more entries with a copy
 * at each end, so a reported position indexes the padded list returned by getItems, not the list
 * that was passed in. Each holder fills its name, area, hole-count text and two rating views from
 * one RecentCcInfo.
 */
package app.home

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.core.SyLog
import app.download.RecentCcInfo
import app.ui.binding.CcItemBinding

class CcListAdapter(private val itemClickListener : ItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder> () {
    /**
     * Holds the padded list, so getItemCount, bindItem and click positions all count its extra end
     * entries.
     */
    private var items : List<RecentCcInfo> = mutableListOf<RecentCcInfo>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CcViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = CcItemBinding.inflate(inflater, parent, false)
        return CcViewHolder(binding, itemClickListener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder returns only CcViewHolder instances.
        bindItem(holder as CcViewHolder, position)
    }

    fun bindItem(holder: CcViewHolder, position: Int) {
        holder.bindCcInfo(items[position])
    }

    // Wraps the list with its last item in front and its first item at the end
    fun submitList(newList: List<RecentCcInfo>) {
        // For example [A, B, C] becomes [C, A, B, C, A] with size 5, while an empty or one-entry
        // list is kept as given.
        items = if(newList.size > 1) {
            listOf(newList.last()) + newList + listOf(newList.first())
        } else {
            newList
        }
    }

    /**
     * Returns the padded list, so callers can index it directly with the position from
     * onItemClick.
     */
    fun getItems() : List<RecentCcInfo> {
        return items;
    }

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class CcViewHolder(private val binding: CcItemBinding, private val itemClickListener : ItemClickListener) :
        RecyclerView.ViewHolder(binding.root) {
        fun bindCcInfo(ccInfo : RecentCcInfo) {
            binding.nameText.text = ccInfo.getIdWithName()
            binding.areaText.text = ccInfo.getLocalizedArea()
            // A holeCount of 18 shows as "18H".
            binding.holeCountText.text = "${ccInfo.holeCount}H"

            binding.ccLvlView.updateRating( ccInfo.ccLvl);
            binding.greenLvlView.updateRating( ccInfo.greenLvl);
        }

        init {
            itemView.setOnClickListener {
                // The position is NO_POSITION when the holder is not tied to a current adapter
                // position, so such clicks are logged and dropped.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    SyLog.debug("RecyclerView.NO_POSITION : recentCcList")
                    return@setOnClickListener
                }

                itemClickListener.onItemClick(position)
            }
        }
    }
}
