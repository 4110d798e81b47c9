/*
 * Tells RecyclerView's DiffUtil how two podcast lists differ. It matches items by audioId, then
 * compares their displayed fields to decide whether a matched item needs rebinding.
 */
package de.garmemex.hitradioffh.player

import androidx.recyclerview.widget.DiffUtil

import de.garmemex.hitradioffh.audio.repository.Podcast

class PodcastDiffCallback(private val oldList: List<Podcast>, private val newList: List<Podcast>) :
    DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return oldList.size
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Identity is audioId alone. For example, a podcast whose title changed but whose audioId
        // stayed the same counts as the same item, so DiffUtil reports a change rather than a
        // removal plus an insertion.
        return oldList[oldItemPosition].audioId == newList[newItemPosition].audioId
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // DiffUtil calls this only for pairs that areItemsTheSame matched. Any difference in these
        // nine fields marks the row changed, so a new field shown in the row must be added here or
        // edits to it won't refresh.
        return oldList[oldItemPosition].audioId == newList[newItemPosition].audioId
                && oldList[oldItemPosition].sound == newList[newItemPosition].sound
                && oldList[oldItemPosition].image == newList[newItemPosition].image
                && oldList[oldItemPosition].artist == newList[newItemPosition].artist
                && oldList[oldItemPosition].title == newList[newItemPosition].title
                && oldList[oldItemPosition].landingpage == newList[newItemPosition].landingpage
                && oldList[oldItemPosition].sharetext == newList[newItemPosition].sharetext
                && oldList[oldItemPosition].startColor == newList[newItemPosition].startColor
                && oldList[oldItemPosition].endColor == newList[newItemPosition].endColor

    }
}
