/*
 * Feeds a RecyclerView of event banners. setItems pads the list so the first and last banners each
 * appear twice. Each row loads its banner image through Glide: an image already saved at the
 * banner's local path is shown directly. Otherwise the image is downloaded from its URL, written
 * to that path by a request listener, and then shown from the saved file. Row clicks report the
 * position in the padded list, not the original index.
 */
package banner

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.common.ImageResizer
import app.common2.ValueListener
import app.core.SyLog
import app.model.EventBannerInfo
import app.ui.binding.HomeEventBannerListItemBinding
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.io.File

class BannerAdapter(_itemClickListener: ValueListener) :
    RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {
    private val clickListener = _itemClickListener
    private var items: List<EventBannerInfo> = arrayListOf()
    fun getItems() = items
    // wraps the list with the last item in front and the first item at the end
    fun setItems(newList: List<EventBannerInfo>) {
        // Only lists of two or more are padded. For [A, B, C] the items become [C, A, B, C, A], so
        // the count is 5 and position 1 holds A. A single banner or an empty list is stored
        // unchanged.
        items =  if (newList.size > 1) { listOf(newList.last()) + newList + listOf(newList.first()) } else newList
    }

    class BannerViewHolder(
        bd: HomeEventBannerListItemBinding,
        _itemClickListener: ValueListener
    ) : RecyclerView.ViewHolder(bd.root) {
        val binding = bd
        /**
         * Target of the current network load, kept so that the next bind of this recycled holder
         * can clear it. It stays null when the image came from a local file.
         */
        var bannerTarget: CustomTarget<Bitmap>? = null
        private val clickListener = _itemClickListener
        init {
            itemView.setOnClickListener {
                val pos = adapterPosition
                if (pos == RecyclerView.NO_POSITION) {
                    SyLog.warn("RecyclerView.NO_POSITION : recentCcList")
                    return@setOnClickListener
                }
                // pos indexes the padded list. With three banners, position 0 is the copy of the
                // last banner and position 4 is the copy of the first.
                clickListener.onValueChanged(pos)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        bindBanner(holder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val binding = HomeEventBannerListItemBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return BannerViewHolder(binding, clickListener)
    }

    private fun bindBanner(holder: BannerViewHolder, position: Int) {
        val info = items[position]
        // Clearing the previous request first stops a late download for an earlier position from
        // landing in this recycled view.
        holder.bannerTarget?.let { Glide.with(holder.itemView).clear(it) }
        holder.bannerTarget = null
        // Both Glide caches are off, so the file at localFilePath is the only cache, and every
        // bind reads from disk or fetches again.
        val requestBuilder = Glide.with(holder.itemView)
            .asBitmap()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .skipMemoryCache(true)

        val file = File(info.localFilePath)
        if (file.exists()) {
            requestBuilder.load(file).into(holder.binding.ivMhebliEventBanner)
        } else {
            holder.bannerTarget = requestBuilder.load(info.bannerImgUrl)
                .addListener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>,
                        isFirstResource: Boolean
                    ): Boolean {
                        SyLog.debug("download fail")
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        model: Any,
                        target: Target<Bitmap>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        SyLog.debug("download onResourceReady")
                        SyLog.debug("save file path : ${info.localFilePath}")
                        // Glide calls this listener before the target, so the bitmap is written to
                        // localFilePath at quality 100 before the target's onResourceReady reads
                        // that file. Returning false lets the target still receive the resource.
                        ImageResizer.saveBitmap(resource, File(info.localFilePath), 100)
                        return false
                    }
                }).into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        SyLog.debug("into onResourceReady")
                        try {
                            // The view is set from the file just saved, not from the resource it
                            // was handed. Exceptions here are only printed, and the view is left
                            // as it was.
                            holder.binding.ivMhebliEventBanner.setImageURI(Uri.fromFile(File(info.localFilePath)))
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        SyLog.debug("image load clearted")
                        // Removes the bitmap when Glide clears the request, for example on the
                        // next bind, so the view does not keep a stale banner.
                        holder.binding.ivMhebliEventBanner.setImageDrawable(null)
                    }
                })
        }
    }
}
