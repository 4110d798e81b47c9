/*
 * Creates AlarmClockEntryListViewModel from the alarm clock repository and the station repository
 * found in the Koin scope.
 */
package de.garmemex.hitradioffh

import de.garmemex.hitradioffh.alarmclock.AlarmClockEntryListViewModel
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository
import de.garmemex.hitradioffh.audio.repository.StationRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x31 : (Scope, DefinitionParameters) -> AlarmClockEntryListViewModel {
    /**
     * Both dependencies are the same pair the detail view model receives, and they are resolved by
     * type on every invoke.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AlarmClockEntryListViewModel =
        AlarmClockEntryListViewModel(scope.get<AlarmClockRepository>(), scope.get<StationRepository>())
}
