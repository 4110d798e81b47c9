/*
 * Returns the fragment's hosting activity as the ViewModelStoreOwner, so view models fetched
 * through it live at activity scope; if no activity is attached, invoke throws TypeCastException.
 */
package de.garmemex.hitradioffh.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.TypeCastException
import kotlin.jvm.functions.Function0

class PodcastDialogFragmentSpecialInlinedSharedViewModelDefaultClosure(
    private val fragment: Fragment,
) : Function0<ViewModelStoreOwner> {
    override fun invoke():
        ViewModelStoreOwner = fragment.activity
        ?: throw TypeCastException("null cannot be cast to non-null type androidx.lifecycle.ViewModelStoreOwner")
}
