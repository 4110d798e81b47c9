/*
 * Compares an old and a new station list for DiffUtil. Items count as the same when their keys
 * match. Their contents count as the same only when the key, both stream fields, the logo and the
 * first two color entries all agree.
 */
package de.garmemex.hitradioffh.player

import androidx.recyclerview.widget.DiffUtil

import de.garmemex.hitradioffh.audio.repository.StationEntity

class AutoStationsDiffCallback(
    private val oldList: List<StationEntity>,
    private val newList: List<StationEntity>
) : DiffUtil.Callback() {

    /**
     * Identity rests on the key alone. A station whose streams change at the same key is therefore
     * reported as a changed item, not as a removal plus an insertion.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].key == newList[newItemPosition].key
    }

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    /**
     * Colors are read through getOrNull, so a missing entry counts as null and entries past index
     * 1 are ignored; e.g. ["a"] against ["a","b"] differs at index 1, while ["a","b","c"] against
     * ["a","b"] is treated as equal.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].key == newList[newItemPosition].key
                && oldList[oldItemPosition].hqstream == newList[newItemPosition].hqstream
                && oldList[oldItemPosition].lqstream == newList[newItemPosition].lqstream
                && oldList[oldItemPosition].logo == newList[newItemPosition].logo
                && oldList[oldItemPosition].color.getOrNull(0) == newList[newItemPosition].color.getOrNull(0)
                && oldList[oldItemPosition].color.getOrNull(1) == newList[newItemPosition].color.getOrNull(1)
    }

}
