/*
 * Gets the AlarmClockDao from the scope's AppDatabase via alarmClockDao(). The alarm clock
 * repository definition asks the scope for this DAO.
 */
package de.garmemex.hitradioffh

import de.garmemex.hitradioffh.alarmclock.AlarmClockDao
import de.garmemex.hitradioffh.misc.repository.AppDatabase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x6 : (Scope, DefinitionParameters) -> AlarmClockDao {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AlarmClockDao =
        scope.get<AppDatabase>().alarmClockDao()
}
