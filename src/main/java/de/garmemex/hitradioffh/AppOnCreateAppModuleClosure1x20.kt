/*
 * Builds AlarmClockRepositoryImpl with the AlarmClockDao first and the Context second, both from
 * the scope. The DAO comes from the database's alarmClockDao(), so this also needs the
 * AppDatabase.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.alarmclock.AlarmClockDao
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepositoryImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x20 : (Scope, DefinitionParameters) -> AlarmClockRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AlarmClockRepository =
        AlarmClockRepositoryImpl(scope.get<AlarmClockDao>(), scope.get<Context>())
}
