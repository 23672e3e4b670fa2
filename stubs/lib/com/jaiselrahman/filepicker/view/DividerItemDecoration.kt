// Stand-in for the file picker's DividerItemDecoration (com.jaiselrahman:filepicker is not served by
// any registry): a 1 dp gap around each gallery cell.
package com.jaiselrahman.filepicker.view

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class DividerItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val gap = (context.resources.displayMetrics.density + 0.5f).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(gap, gap, gap, gap)
    }
}
