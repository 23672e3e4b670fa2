// Stand-in for the file picker's FileGalleryAdapter (com.jaiselrahman:filepicker is not served by any
// registry): a grid of square cells, first a camera cell per enabled capture kind, then one cell per
// file (thumbnail by Glide, name and play time, a check box while selected).
package com.jaiselrahman.filepicker.adapter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.jaiselrahman.filepicker.model.MediaFile
import java.io.File
import java.util.Locale

/**
 * A grid adapter whose positions begin with one camera cell per enabled capture kind (image before
 * video) and continue with the files, so a file's index is its position minus the camera count. A
 * camera cell's click asks the OnCameraClickListener and starts the system capture intent unless a
 * listener returns false. File cells show a Glide thumbnail, the name and an m:ss time, and leave
 * clicks to the selection base class.
 */
class FileGalleryAdapter(
    private val activity: Activity, files: ArrayList<MediaFile>, private val imageSize: Int,
    showImageCapture: Boolean, showVideoCapture: Boolean
) : MultiSelectionAdapter<FileGalleryAdapter.ViewHolder>(files) {

    fun interface OnCameraClickListener {
        /** True lets the adapter start the system camera. */
        fun onCameraClick(isVideo: Boolean): Boolean
    }

    class ViewHolder(itemView: FrameLayout) : RecyclerView.ViewHolder(itemView) {
        val thumbnail = ImageView(itemView.context)
        val label = TextView(itemView.context)
        val check = CheckBox(itemView.context)

        init {
            val match = FrameLayout.LayoutParams.MATCH_PARENT
            val wrap = FrameLayout.LayoutParams.WRAP_CONTENT
            thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
            itemView.addView(thumbnail, FrameLayout.LayoutParams(match, match))
            label.setTextColor(Color.WHITE)
            label.setShadowLayer(2f, 0f, 0f, Color.BLACK)
            itemView.addView(label, FrameLayout.LayoutParams(match, wrap, Gravity.BOTTOM))
            check.isClickable = false
            check.isFocusable = false
            itemView.addView(check, FrameLayout.LayoutParams(wrap, wrap, Gravity.TOP or Gravity.END))
        }
    }

    private val captures = listOfNotNull(false.takeIf { showImageCapture }, true.takeIf { showVideoCapture })
    private var cameraListener: OnCameraClickListener? = null
    private var capturedFile: File? = null
    private var capturedUri: Uri? = null
    val lastCapturedFile: File?
        get() = capturedFile
    val lastCapturedUri: Uri?
        get() = capturedUri

    fun setLastCapturedFile(file: File?) { capturedFile = file }
    fun setLastCapturedUri(uri: Uri?) { capturedUri = uri }
    fun setOnCameraClickListener(listener: OnCameraClickListener?) { cameraListener = listener }

    override fun getItemCount() = captures.size + items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val cell = FrameLayout(parent.context)
        cell.layoutParams = RecyclerView.LayoutParams(imageSize, imageSize)
        return ViewHolder(cell)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if (position < captures.size) {
            val isVideo = captures[position]
            Glide.with(activity).clear(holder.thumbnail)
            holder.thumbnail.scaleType = ImageView.ScaleType.CENTER
            holder.thumbnail.setImageResource(android.R.drawable.ic_menu_camera)
            holder.label.text = ""
            holder.check.visibility = View.GONE
            holder.itemView.setOnLongClickListener(null)
            holder.itemView.setOnClickListener {
                if (cameraListener?.onCameraClick(isVideo) != false) {
                    activity.startActivity(Intent(if (isVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE))
                }
            }
            return
        }
        val file = items[position - captures.size]
        holder.thumbnail.scaleType = ImageView.ScaleType.CENTER_CROP
        Glide.with(activity).load(file.uri).into(holder.thumbnail)
        val seconds = file.duration / 1000
        holder.label.text = String.format(Locale.US, "%s  %d:%02d", file.name, seconds / 60, seconds % 60)
        holder.check.visibility = if (isSelected(file)) View.VISIBLE else View.GONE
        holder.check.isChecked = isSelected(file)
        bindSelection(holder, file)
    }
}
