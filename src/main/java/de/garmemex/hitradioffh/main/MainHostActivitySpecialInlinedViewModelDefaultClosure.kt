/*
 * Supplies a view model by asking Koin for a MainHostViewModel tied to the given lifecycle owner,
 * passing on the optional qualifier and parameter factory.
 */
package de.garmemex.hitradioffh.main

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel

import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class MainHostActivitySpecialInlinedViewModelDefaultClosure(
    private val owner: LifecycleOwner,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ViewModel {
    /**
     * Typed as ViewModel, so callers must cast to reach MainHostViewModel members.
     */
    override fun invoke(): ViewModel {
        return owner.getViewModel(
            MainHostViewModel::class, qualifier, parameters
        )
    }
}
