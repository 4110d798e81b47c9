/*
 * Holds the arguments for a Koin shared view-model lookup and runs it only when invoked, yielding
 * the PlayerFragmentViewModel from the owner that from supplies.
 */
package de.garmemex.hitradioffh.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import de.garmemex.hitradioffh.player.PlayerFragmentViewModel
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AutoModeDialogFragmentSpecialInlinedSharedViewModelDefaultClosure2(private val fragment: Fragment, private val qualifier: Qualifier?, private val from: () -> ViewModelStoreOwner, private val parameters: ParametersDefinition?) : () -> PlayerFragmentViewModel {
    /**
     * Nothing is cached here, so every call runs the lookup again with the stored qualifier and
     * parameters.
     */
    override fun invoke(): PlayerFragmentViewModel = fragment.getSharedViewModel(PlayerFragmentViewModel::class, qualifier, from, parameters)
}
