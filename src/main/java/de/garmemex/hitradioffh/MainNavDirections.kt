/*
 * Builds the NavDirections for the global player action, carrying an optional web URL and station
 * key.
 */
package de.garmemex.hitradioffh

import android.os.Bundle
import androidx.navigation.NavDirections

class MainNavDirections private constructor() {
  private data class ActionGlobalPlayer(
    val webUrl: String? = null,
    val stationKey: String? = null
  ) : NavDirections {
    override fun getActionId(): Int = R.id.action_global_player

    override fun getArguments(): Bundle {
      val result = Bundle()
      // Both keys are put even when null, so actionGlobalPlayer() yields a Bundle with two null
      // entries rather than an empty Bundle.
      result.putString("webUrl", this.webUrl)
      result.putString("stationKey", this.stationKey)
      return result
    }
  }

  companion object {
    fun actionGlobalPlayer(webUrl: String? = null, stationKey: String? = null): NavDirections =
        ActionGlobalPlayer(webUrl, stationKey)
  }
}
