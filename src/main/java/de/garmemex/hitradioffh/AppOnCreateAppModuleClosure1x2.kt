/*
 * Builds the Room AppDatabase named hitradioffh_database from the constructor's Application, not
 * from a scope lookup. The DAO definitions here get their DAOs from this database.
 */
package de.garmemex.hitradioffh

import android.app.Application

import androidx.room.Room

import de.garmemex.hitradioffh.misc.repository.AppDatabase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal class AppOnCreateAppModuleClosure1x2(private val app: Application) : (Scope, DefinitionParameters) -> AppDatabase {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AppDatabase =
        Room.databaseBuilder(app, AppDatabase::class.java, "hitradioffh_database").build()
}
