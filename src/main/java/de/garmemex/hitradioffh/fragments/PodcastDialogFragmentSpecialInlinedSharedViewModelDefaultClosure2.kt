/*
 * Supplies the PlayerFragmentViewModel through Koin, shared through a ViewModelStoreOwner chosen
 * by the from function rather than by the fragment itself.
 */
package de.garmemex.hitradioffh.fragments

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import de.garmemex.hitradioffh.player.PlayerFragmentViewModel
import kotlin.jvm.functions.Function0
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PodcastDialogFragmentSpecialInlinedSharedViewModelDefaultClosure2(
    private val thisSharedViewModel: Fragment,
    private val qualifier: Qualifier?,
    private val from: Function0<ViewModelStoreOwner>,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<PlayerFragmentViewModel> {
    /**
     * The view model lives in the store of the owner that from returns, so fragments using the
     * same owner receive the same instance.
     */
    override fun invoke(): PlayerFragmentViewModel =
        thisSharedViewModel.getSharedViewModel(
            PlayerFragmentViewModel::class,
            qualifier,
            from,
            parameters,
        )
}
