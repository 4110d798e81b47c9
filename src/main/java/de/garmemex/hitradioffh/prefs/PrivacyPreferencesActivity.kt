/*
 * Hosts a PreferenceFragmentCompat that builds its screen from R.xml.preferences_privacy inside
 * the activity_preferences container.
 */
package de.garmemex.hitradioffh.prefs

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import de.garmemex.hitradioffh.R

/**
 * The privacy settings: whether the app may track its use (trackingIsGaEnabled).
 */
class PrivacyPreferencesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferences)

        // Runs only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.prefs_container, PrivacyPreferencesFragment())
                .commit()
        }
    }

    class PrivacyPreferencesFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // rootKey is passed through, so a nested preference screen can be shown as the root.
            setPreferencesFromResource(R.xml.preferences_privacy, rootKey)
        }
    }
}
