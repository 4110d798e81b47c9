/*
 * Builds the PlayerFragmentViewModel from eleven scope lookups: the bookmark and voting APIs, the
 * login, alarm clock, menu, media queue and station repositories, the Application, tracking, the
 * ChromeCastManager and the traffic news API.
 */
package de.garmemex.hitradioffh

import android.app.Application

import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository
import de.garmemex.hitradioffh.audio.api.auto.AutoTrafficNewsApi
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.bookmarks.BookmarkApi
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.player.PlayerFragmentViewModel
import de.garmemex.hitradioffh.tracking.TrackingApi
import de.garmemex.hitradioffh.voting.VotingApi

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x30 : (Scope, DefinitionParameters) -> PlayerFragmentViewModel {
    /**
     * This view model asks for an Application rather than a plain Context, so an Application
     * binding must exist in the scope. Lookups run left to right, and the first one that fails
     * stops construction.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PlayerFragmentViewModel =
        PlayerFragmentViewModel(scope.get<BookmarkApi>(), scope.get<VotingApi>(), scope.get<LoginRepository>(), scope.get<Application>(), scope.get<AlarmClockRepository>(), scope.get<MenuRepository>(), scope.get<MediaQueueRepository>(), scope.get<TrackingApi>(), scope.get<StationRepository>(), scope.get<ChromeCastManager>(), scope.get<AutoTrafficNewsApi>())
}
