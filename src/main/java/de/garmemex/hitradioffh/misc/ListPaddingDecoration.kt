package de.garmemex.hitradioffh.misc

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing of a list: [paddingTop] above the first item, [paddingBottom] below every item.
 */
class ListPaddingDecoration(
    context: Context,
    private val paddingTop: Int,
    private val paddingBottom: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = paddingTop
        }
        outRect.bottom = paddingBottom
    }
}
