/*
 * Creates AlarmClockEntryDetailViewModel from AlarmClockRepository and StationRepository, resolved
 * from the Koin scope in that order.
 */
package de.garmemex.hitradioffh

import de.garmemex.hitradioffh.alarmclock.AlarmClockEntryDetailViewModel
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository
import de.garmemex.hitradioffh.audio.repository.StationRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x32 : (Scope, DefinitionParameters) -> AlarmClockEntryDetailViewModel {
    /**
     * The argument list mirrors the list view model's, so whether the two share repository
     * instances depends on how those repositories are bound.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AlarmClockEntryDetailViewModel =
        AlarmClockEntryDetailViewModel(scope.get<AlarmClockRepository>(), scope.get<StationRepository>())
}
