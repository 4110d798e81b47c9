/*
 * Function object that asks Koin for the PlayerFragmentViewModel bound to a lifecycle owner, and
 * puts off resolution until it is invoked.
 */
package de.garmemex.hitradioffh.player

import androidx.lifecycle.LifecycleOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [PlayerFragmentViewModel] for [owner] through Koin.
 */
internal class PlayerFragmentSpecialInlinedViewModelClosure(
        val owner: LifecycleOwner,
        val qualifier: Qualifier?,
        val parameters: ParametersDefinition?
) : () -> PlayerFragmentViewModel {
    /**
     * getViewModel goes through the owner's ViewModelStore, so repeated calls for the same owner
     * and qualifier return the view model that already exists.
     */
    override fun invoke(): PlayerFragmentViewModel =
            owner.getViewModel(PlayerFragmentViewModel::class, qualifier, parameters)
}
