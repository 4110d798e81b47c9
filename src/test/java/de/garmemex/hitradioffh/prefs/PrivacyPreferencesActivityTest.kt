/*
 * Robolectric test that starts PrivacyPreferencesActivity through setup(), takes the
 * PreferenceFragmentCompat from R.id.prefs_container and checks that the trackingIsGaEnabled
 * switch starts on. It then clicks that switch's row in the list. Afterwards the preference must
 * read false and the activity title must be the privacy preferences title.
 */
package de.garmemex.hitradioffh.prefs

import android.preference.PreferenceManager
import android.widget.TextView
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import de.garmemex.hitradioffh.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PrivacyPreferencesActivityTest {

    @Test
    fun switchTogglesTrackingIsGaEnabled() {
        val activity = Robolectric.buildActivity(PrivacyPreferencesActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.prefs_container) as PreferenceFragmentCompat
        val switch = fragment.findPreference<SwitchPreferenceCompat>("trackingIsGaEnabled")!!
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        assertTrue(switch.isChecked)

        // tap the switch's row in the list
        val list = fragment.listView
        // The list builds no child rows until it is measured and laid out, so without these two
        // calls childCount would be 0 and first() would throw NoSuchElementException.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(android.R.id.title)?.text == activity.getString(R.string.prefs_privacy_trackingIsGaEnabled_title) }
        row.performClick()
        ShadowLooper.idleMainLooper()

        // The default true means a key that was never written would fail this check, so it passes
        // only when the click stored false.
        assertFalse(prefs.getBoolean("trackingIsGaEnabled", true))
        assertEquals(activity.getString(R.string.title_preferences_privacy), activity.title)
    }
}
