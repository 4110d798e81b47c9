package de.garmemex.hitradioffh.player

import androidx.recyclerview.widget.DiffUtil

import de.garmemex.hitradioffh.audio.repository.Video

class VideoDiffCallback(
    private val oldList: List<Video>,
    private val newList: List<Video>
) : DiffUtil.Callback() {
    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    // DiffUtil.Callback() - Called by the DiffUtil to decide whether two object represent the same Item.
    // We will only compare the audioId.
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].audioId == newList[newItemPosition].audioId
    }

    // DiffUtil.Callback() - Called by the DiffUtil when it wants to check whether two items have the same data.
    // We will compare every single field. The contents are the same only if every single field is equal.
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return (oldList[oldItemPosition].audioId == newList[newItemPosition].audioId
                && oldList[oldItemPosition].sound == newList[newItemPosition].sound
                && oldList[oldItemPosition].image == newList[newItemPosition].image
                && oldList[oldItemPosition].artist == newList[newItemPosition].artist
                && oldList[oldItemPosition].title == newList[newItemPosition].title
                && oldList[oldItemPosition].landingpage == newList[newItemPosition].landingpage
                && oldList[oldItemPosition].sharetext == newList[newItemPosition].sharetext
                && oldList[oldItemPosition].startColor == newList[newItemPosition].startColor
                && oldList[oldItemPosition].endColor == newList[newItemPosition].endColor)
    }
}
