/*
 * Constructs the LaunchViewModel from seven dependencies pulled out of the Koin scope: the
 * station, menu, app config, alarm clock, login and media queue repositories, plus a Context.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.config.AppConfigRepository
import de.garmemex.hitradioffh.launch.LaunchViewModel
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.menu.repository.MenuRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x28 : (Scope, DefinitionParameters) -> LaunchViewModel {
    /**
     * The constructor is positional, so the lookups must keep this order. Swapping two of them
     * would no longer match the parameter types. Resolution runs top to bottom, so the
     * StationRepository is fetched first, and a failed lookup stops the ones after it.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LaunchViewModel =
        LaunchViewModel(
            scope.get<StationRepository>(),
            scope.get<MenuRepository>(),
            scope.get<AppConfigRepository>(),
            scope.get<AlarmClockRepository>(),
            scope.get<LoginRepository>(),
            scope.get<MediaQueueRepository>(),
            scope.get<Context>()
        )
}
