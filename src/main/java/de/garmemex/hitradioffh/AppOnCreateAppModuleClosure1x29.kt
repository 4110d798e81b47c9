/*
 * Supplies MainHostViewModel with the menu and login repositories, the deeplink rewriter, the
 * media queue repository and the ChromeCastManager, each looked up by type in the Koin scope.
 */
package de.garmemex.hitradioffh

import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.main.DeeplinkingRewriterApi
import de.garmemex.hitradioffh.main.MainHostViewModel
import de.garmemex.hitradioffh.menu.repository.MenuRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x29 : (Scope, DefinitionParameters) -> MainHostViewModel {
    /**
     * Each scope.get call resolves whatever definition is registered for that exact type, so this
     * view model also needs the deeplink rewriter and Cast manager bindings to be registered.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MainHostViewModel =
        MainHostViewModel(scope.get<MenuRepository>(), scope.get<LoginRepository>(), scope.get<DeeplinkingRewriterApi>(), scope.get<MediaQueueRepository>(), scope.get<ChromeCastManager>())
}
