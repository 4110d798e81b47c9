/*
 * Models a closed set of effects, each a singleton or a data class carrying the data one screen
 * switch needs; since the class is sealed, a when over it can be exhaustive without an else
 * branch.
 */
package de.garmemex.hitradioffh.main

sealed class ViewEffect {

    object Init : ViewEffect()
    object SwitchToAppLaunchUrl : ViewEffect()

    /**
     * Only this variant allows a null tracking item.
     */
    data class SwitchToWebView(
        val url: String,
        val menuItemForTracking: String?,
        val shouldCollapseFullPlayer: Boolean = false,
    ) : ViewEffect()

    data class SwitchToPreferencesPrivacy(
        val menuItemForTracking: String
    ) : ViewEffect()

    data class SwitchToAlarms(
        val menuItemForTracking: String
    ) : ViewEffect()

    data class SwitchToPlayStation(
        val stationKey: String,
        val isFromOnNewIntent: Boolean,
    ) : ViewEffect()

    data class SwitchToPreferencesNotifications(
        val url: String,
        val shouldCollapseFullPlayer: Boolean = false,
    ) : ViewEffect()
}
