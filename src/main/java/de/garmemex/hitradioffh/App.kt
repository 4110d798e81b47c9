/*
 * Bootstraps the Android process: onCreate installs logging, prunes the album-art cache,
 * initialises the date-time and upload libraries, registers the shared dependencies and view
 * models with Koin, schedules background work and sets up notification channels. The steps run in
 * a fixed order, so Koin lookups only work after startKoin, and the static appContext is readable
 * only once onCreate has finished. Separately, the class builds one Matomo tracker on first access
 * and holds a startup-playback flag as plain in-memory state. Channel setup removes an older set
 * of channels once per installation, guarded by a stored preference, and then creates the push,
 * media and misc channels.
 */
package de.garmemex.hitradioffh

import android.app.Application
import com.squareup.picasso.Picasso
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.preference.PreferenceManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.bumptech.glide.RequestBuilder
import com.google.android.gms.cast.framework.CastContext
import com.jakewharton.threetenabp.AndroidThreeTen
import de.garmemex.hitradioffh.alarmclock.AlarmClockDao
import de.garmemex.hitradioffh.alarmclock.AlarmClockEntryDetailViewModel
import de.garmemex.hitradioffh.alarmclock.AlarmClockEntryListViewModel
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository
import de.garmemex.hitradioffh.alarmclock.RescheduleAlarmClocksWorker
import de.garmemex.hitradioffh.audio.api.auto.AutoTrafficNewsApi
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventApi
import de.garmemex.hitradioffh.audio.api.stations.StationsApi
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.audio.repository.UpdateStationsWorker
import de.garmemex.hitradioffh.auto.AndroidAutoApi
import de.garmemex.hitradioffh.auto.AutoRepository
import de.garmemex.hitradioffh.bookmarks.BookmarkApi
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.config.AppConfigApi
import de.garmemex.hitradioffh.config.AppConfigRepository
import de.garmemex.hitradioffh.launch.LaunchViewModel
import de.garmemex.hitradioffh.login.api.LoginApi
import de.garmemex.hitradioffh.login.repository.LoginDao
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.main.DeeplinkingRewriterApi
import de.garmemex.hitradioffh.main.MainHostViewModel
import de.garmemex.hitradioffh.menu.api.MenuApi
import de.garmemex.hitradioffh.menu.repository.MenuDao
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.menu.repository.RefreshWorker
import de.garmemex.hitradioffh.misc.repository.AppDatabase
import de.garmemex.hitradioffh.onboarding.OnboardingViewModel
import de.garmemex.hitradioffh.player.PlayerFragmentViewModel
import de.garmemex.hitradioffh.push.PushApi
import de.garmemex.hitradioffh.tracking.TrackingApi
import de.garmemex.hitradioffh.voting.VotingApi
import java.io.File
import java.util.concurrent.TimeUnit
import net.gotev.uploadservice.UploadServiceConfig
import net.gotev.uploadservice.okhttp.OkHttpStack
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import org.koin.dsl.module
import org.matomo.sdk.Matomo
import org.matomo.sdk.Tracker
import org.matomo.sdk.TrackerBuilder
import timber.log.Timber

open class App : Application() {

    /**
     * Backing field for the tracker getter. It stays null until the first read of tracker and is
     * never reset afterwards.
     */
    private var trackerInstance: Tracker? = null

    // This will run when the application is created
    override fun onCreate() {
        super.onCreate()

        // Planted before anything else so that the Timber calls later in onCreate already go
        // through this tree.
        Timber.plant(ReleaseTree())

        // removing old files that have timestamp of 14 days and older
        AlbumArtContentProvider.deleteOldFilesFirst(14L, cacheDir)

        // Loads the time-zone data for the ThreeTen backport; it must run before any code uses
        // zone-based date-time values.
        AndroidThreeTen.init(this)

        // This id belongs to the misc channel, which createNotificationChannels creates at the end
        // of onCreate, so the channel exists before onCreate returns.
        val defaultChannel: String = getString(R.string.default_misc_notification_channel_id)
        UploadServiceConfig.initialize(
            context = this,
            defaultNotificationChannel = defaultChannel,
            debug = false
        )
        // use OkHttpStack for uploads
        UploadServiceConfig.httpStack = OkHttpStack()

        // define all internal and external implementations for this application (DI)
        Timber.d("onCreate: start appModule definition")
        val appModule = module {
            // Koin creates each single lazily on its first request and then reuses that one
            // instance for the rest of the process. The definitions here pass the App instance to
            // the AppOnCreateAppModuleClosure1x2 and AppOnCreateAppModuleClosure1x3 closures; the
            // other closures receive nothing.
            single<RequestBuilder<File>>(definition = AppOnCreateAppModuleClosure1x1)

            single<AppDatabase>(definition = AppOnCreateAppModuleClosure1x2(this@App))
            single<CastContext>(definition = AppOnCreateAppModuleClosure1x3(this@App))
            single<ChromeCastManager>(definition = AppOnCreateAppModuleClosure1x4)

            single<StationDao>(definition = AppOnCreateAppModuleClosure1x5)
            single<AlarmClockDao>(definition = AppOnCreateAppModuleClosure1x6)
            single<MenuDao>(definition = AppOnCreateAppModuleClosure1x7)
            single<LoginDao>(definition = AppOnCreateAppModuleClosure1x8)

            single<StationsApi>(definition = AppOnCreateAppModuleClosure1x9)
            single<PlaylistEventApi>(definition = AppOnCreateAppModuleClosure1x10)
            single<AppConfigApi>(definition = AppOnCreateAppModuleClosure1x11)
            single<MenuApi>(definition = AppOnCreateAppModuleClosure1x12)
            single<VotingApi>(definition = AppOnCreateAppModuleClosure1x13)
            single<BookmarkApi>(definition = AppOnCreateAppModuleClosure1x14)
            single<PushApi>(definition = AppOnCreateAppModuleClosure1x15)
            single<LoginApi>(definition = AppOnCreateAppModuleClosure1x16)
            single<AndroidAutoApi>(definition = AppOnCreateAppModuleClosure1x17)
            single<AutoTrafficNewsApi>(definition = AppOnCreateAppModuleClosure1x18)

            single<StationRepository>(definition = AppOnCreateAppModuleClosure1x19)
            single<AlarmClockRepository>(definition = AppOnCreateAppModuleClosure1x20)
            single<MenuRepository>(definition = AppOnCreateAppModuleClosure1x21)
            single<TrackingApi>(definition = AppOnCreateAppModuleClosure1x22)
            single<DeeplinkingRewriterApi>(definition = AppOnCreateAppModuleClosure1x23)
            single<AppConfigRepository>(definition = AppOnCreateAppModuleClosure1x24)
            single<LoginRepository>(definition = AppOnCreateAppModuleClosure1x25)
            single<AutoRepository>(definition = AppOnCreateAppModuleClosure1x26)
            single<MediaQueueRepository>(definition = AppOnCreateAppModuleClosure1x27)
            // the player's ad and artist images (PlayerFragment injects it)
            single<Picasso> { Picasso.Builder(this@App).build() }

            // Koin's viewModel definitions give each ViewModelStoreOwner its own instance, which
            // survives configuration changes, unlike the process-wide singles above.
            viewModel<LaunchViewModel>(definition = AppOnCreateAppModuleClosure1x28)
            viewModel<MainHostViewModel>(definition = AppOnCreateAppModuleClosure1x29)
            viewModel<PlayerFragmentViewModel>(definition = AppOnCreateAppModuleClosure1x30)

            viewModel<AlarmClockEntryListViewModel>(definition = AppOnCreateAppModuleClosure1x31)
            viewModel<AlarmClockEntryDetailViewModel>(definition = AppOnCreateAppModuleClosure1x32)

            viewModel<OnboardingViewModel>(definition = AppOnCreateAppModuleClosure1x33)
        }
        // Koin can only be started once per process, and a second startKoin throws, so this is the
        // single place that registers appModule.
        startKoin {
            // Koin's own logging is limited to errors.
            androidLogger(Level.ERROR)
            androidContext(this@App)
            modules(appModule)
        }
        Timber.d("onCreate: Koin started")

        // This request is not unique, so every process start enqueues one more run of the
        // alarm-clock rescheduling.
        val rescheduleWork = OneTimeWorkRequest.from(RescheduleAlarmClocksWorker::class.java)
        WorkManager.getInstance(this).enqueue(rescheduleWork)
        // between the launches' own refreshes: the login (and after a logout everything else) and the station list
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("refresh", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<RefreshWorker>(1, TimeUnit.DAYS).setInitialDelay(1, TimeUnit.DAYS).build())
        // With KEEP, an already scheduled job of the same name is left as it is. Repeated app
        // starts therefore neither duplicate the job nor reset its timing. For example, the
        // station update first runs about 6 hours after the very first enqueue and then roughly
        // every 6 hours.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("updateStations", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<UpdateStationsWorker>(6, TimeUnit.HOURS).setInitialDelay(6, TimeUnit.HOURS).build())
        createNotificationChannels()

        // Assigned last. Reading App.appContext before this line throws
        // UninitializedPropertyAccessException, because the field is lateinit.
        appContext = this.applicationContext
    }

    /**
     * Not persisted, so every new process starts with false.
     */
    var shouldPlayAtStartup: Boolean = false

    val tracker: Tracker?
        get() {
            // Double-checked creation: the outer check skips locking once the tracker exists, and
            // the inner check stops two threads that both saw null from each building a tracker.
            if (trackerInstance == null) {
                synchronized(this) {
                    if (trackerInstance == null) {
                        val url = getString(R.string.matomo_url)
                        val siteId = getString(R.string.matomo_siteid)
                        // siteId.toInt() throws NumberFormatException if the resource string is
                        // not an integer. In that case trackerInstance stays null and the next
                        // read tries again.
                        trackerInstance = TrackerBuilder
                            .createDefault(url, siteId.toInt())
                            .build(Matomo.getInstance(this))
                    }
                }
            }
            return trackerInstance
        }

    /**
     * to make sure all old Notification channels will be deleted in its first version
     */
    private fun deleteOldNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {

                val sp = PreferenceManager.getDefaultSharedPreferences(this)
                // The flag starts as false on a fresh install, so the deletion block runs on the
                // first start and is then skipped until the app data is cleared.
                val oldchanneldeleted: Boolean = sp.getBoolean("OldNotifChannelsDeleted", false)
                if (!oldchanneldeleted) {
                    Timber.d("deleting Old NotificationChannels...")
                    val notificationManager =
                        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.deleteNotificationChannel(
                        getString(R.string.default_notification_channel_id)
                    )
                    notificationManager.deleteNotificationChannel(
                        getString(R.string.playback_channel_id)
                    )
                    notificationManager.deleteNotificationChannel(
                        getString(R.string.misc_notification_channel_id)
                    )

                    // The flag is written only after all three deletions succeed. If one of them
                    // throws, the catch below logs the error and the flag stays false, so the next
                    // app start tries again.
                    val editor = sp.edit()
                    editor.putBoolean("OldNotifChannelsDeleted", true)
                    editor.commit()
                    editor.apply()
                }

            } catch (e: Exception) {
                // Exceptions are logged and swallowed, so a failure here never stops
                // createNotificationChannels from building the new channels.
                Timber.e("Exception ::  " + e.message)
            }
        }
    }
    /**
     * Create Notification Channels which are required for Android 8.0 (Oreo) and above.
     * This is a no-op on prior versions of Android.
     */
    private fun createNotificationChannels() {
        // Runs before any creation so that the old channels are gone before the new ones are
        // registered.
        deleteOldNotificationChannels()

        // NotificationChannel exists only from API 26 on, so older devices skip channel setup
        // completely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the Notification Channels

            // Build the Notification Channels for different types of notifications.
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // PUSH Notifications
            val name: CharSequence = getString(R.string.push_notification_channel_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Android only updates the name and description when a channel id already exists; the
            // importance and sound are kept from the first creation. Changing those settings here
            // reaches existing installs only under a new channel id.
            val channel =
                NotificationChannel(
                    getString(R.string.default_push_notification_channel_id),
                    name,
                    importance
                )

            // set sound for default push notification
            val soundUri =
                Uri.parse("android.resource://" + packageName + "/" + R.raw.ffh_notification_sound)
            // Builds an android.resource URI from the package name and the raw resource id.
            // Passing null audio attributes leaves the system default attributes in place.
            channel.setSound(soundUri, null)

            notificationManager.createNotificationChannel(channel)

            // MEDIA
            val nameMedia: CharSequence = getString(R.string.media_notification_channel_name)
            val importanceMedia = NotificationManager.IMPORTANCE_LOW
            val mediachannel =
                NotificationChannel(
                    getString(R.string.default_media_notification_channel_id),
                    nameMedia,
                    importanceMedia
                )
            // A null sound keeps this channel silent, so the playback notification never makes a
            // sound of its own.
            mediachannel.setSound(null, null)
            notificationManager.createNotificationChannel(mediachannel)

            // Misc notifications
            val nameMisc: CharSequence = getString(R.string.misc_notification_channel)
            val importanceMisc = NotificationManager.IMPORTANCE_LOW
            val miscChannel =
                NotificationChannel(
                    getString(R.string.default_misc_notification_channel_id),
                    nameMisc,
                    importanceMisc
                )
            // Silent like the media channel. The upload service configured at the top of onCreate
            // uses this channel by default.
            miscChannel.setSound(null, null)
            notificationManager.createNotificationChannel(miscChannel)
        }
    }

    companion object {
        /**
         * Static handle to the application context for code that has no Context of its own. It is
         * set once at the end of onCreate.
         */
        lateinit var appContext: Context
    }
}
