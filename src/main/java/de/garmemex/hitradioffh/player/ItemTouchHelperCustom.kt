/*
 * Lets the user reorder podcast list rows by long-press drag and remove them by horizontal swipe.
 * Each move or swipe is applied first to the adapter and then to the view model, with the same
 * positions, so the screen and the model stay in step. When a drag or swipe ends, the view model
 * is asked to send an event to the web side. The row being handled gets a highlight background,
 * which is cleared when the gesture goes idle.
 */
package de.garmemex.hitradioffh.player

import android.view.View

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.ItemTouchHelper.ACTION_STATE_IDLE
import androidx.recyclerview.widget.ItemTouchHelper.DOWN
import androidx.recyclerview.widget.ItemTouchHelper.LEFT
import androidx.recyclerview.widget.ItemTouchHelper.RIGHT
import androidx.recyclerview.widget.ItemTouchHelper.UP
import androidx.recyclerview.widget.RecyclerView

import de.garmemex.hitradioffh.R

class ItemTouchHelperCustom(
    var viewModel: PlayerFragmentViewModel,
    var podcastItemAdapter:PodcastItemAdapter
): ItemTouchHelper.Callback() {
    /**
     * Remembers the row view that was last selected. The idle callback passes a null view holder,
     * so this field is the only way to clear that row's highlight.
     */
    private var dragView: View? = null


    /**
     * Every row allows vertical dragging and swiping in both horizontal directions.
     */
    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int = makeMovementFlags(UP or DOWN , LEFT or RIGHT)



    /**
     * Both positions must be read before the adapter is updated, because the move shifts the bound
     * positions. Returning true tells ItemTouchHelper the move was accepted.
     */
    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        val fromPos = viewHolder.bindingAdapterPosition
        val toPos =   target.bindingAdapterPosition


        podcastItemAdapter.updateItemMove(fromPos, toPos)
        viewModel.onPlayerMove(fromPos, toPos)

        return true
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // Idle fires once per finished drag or swipe, so the web event is sent once per gesture
        // rather than once per intermediate move.
        if (actionState == ACTION_STATE_IDLE){
            dragView?.background = null
            viewModel.sendEventToWeb()
        } else {
            dragView = viewHolder?.itemView
            dragView?.background =
                dragView?.context?.resources?.let {
                    ResourcesCompat.getDrawable(it,
                        R.drawable.rv_item_bg,null)
                }

        }
    }

    /**
     * Left and right swipes both delete. The position is read first, then removed from the adapter
     * and from the view model.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val pos = viewHolder.bindingAdapterPosition
        podcastItemAdapter.itemRemoved(pos)
        viewModel.onPlayerDelete(pos)
    }

    override fun isItemViewSwipeEnabled(): Boolean = true

    override fun isLongPressDragEnabled(): Boolean  = true

}
