/*
 * Supplies the fragment's host activity as the ViewModelStoreOwner, so the view model is shared at
 * activity scope; throws TypeCastException when no activity is attached.
 */
package de.garmemex.hitradioffh.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner

class AutoModeDialogFragmentSpecialInlinedSharedViewModelDefaultClosure(private val fragment: Fragment) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = fragment.activity ?: throw TypeCastException("null cannot be cast to non-null type androidx.lifecycle.ViewModelStoreOwner")
}
