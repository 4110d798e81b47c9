/*
 * Creates OnboardingViewModel from the menu and login repositories and a Context, each fetched
 * from the Koin scope.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.onboarding.OnboardingViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x33 : (Scope, DefinitionParameters) -> OnboardingViewModel {
    /**
     * The Context is looked up last, after both repositories, to follow the constructor's
     * parameter order.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OnboardingViewModel =
        OnboardingViewModel(scope.get<MenuRepository>(), scope.get<LoginRepository>(), scope.get<Context>())
}
