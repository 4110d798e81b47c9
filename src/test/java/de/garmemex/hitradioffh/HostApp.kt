package de.garmemex.hitradioffh

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Binder
import androidx.media3.session.MediaSessionService
import de.garmemex.hitradioffh.audio.MediaPlayerService
import androidx.work.impl.WorkManagerImpl
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The app as Robolectric hosts it: before App.onCreate, the host does what Android does when it
 * starts the app's process. Each test starts as a fresh process (no Koin started, no WorkManager),
 * and the manifest's content providers are created (androidx.startup initialises WorkManager).
 * A MediaController's bind creates MediaPlayerService on first use and connects to its session.
 * The manifest's receivers are created after App.onCreate, with App's Koin, as Android creates them
 * for a broadcast (Robolectric creates them before, with no Koin or the previous test's).
 */
class HostApp : App() {

    /**
     * Forwards to MediaPlayerService's binder, which is created on the first queryLocalInterface,
     * that is, on the first bind rather than at app start.
     */
    private val mediaPlayerServiceBinder = object : Binder() {
        val binder by lazy {
            val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClass(this@HostApp, MediaPlayerService::class.java)
            val service = Robolectric.buildService(MediaPlayerService::class.java, intent).create()
            // Kept so that the next test's onCreate can destroy it.
            boundService = service
            service.get().onBind(intent)!!
        }

        override fun queryLocalInterface(descriptor: String) = binder.queryLocalInterface(descriptor)
    }

    private var created = false
    private val manifestReceivers = mutableListOf<Triple<Class<out BroadcastReceiver>, IntentFilter?, Int>>()

    // Robolectric registers the manifest's receivers before onCreate; they are created again once App has started
    override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?, flags: Int): Intent? {
        // Once created, or for a null receiver, registration passes straight through.
        if (created || receiver == null) return super.registerReceiver(receiver, filter, flags)
        manifestReceivers += Triple(receiver.javaClass, filter, flags)
        // Deferred registrations return null, as no sticky intent applies.
        return null
    }

    override fun onCreate() {
        // Set first so that registrations made during App.onCreate pass through.
        created = true
        // the previous test's service ends with its process (its receivers are gone already)
        // Android names the main process after the package (WorkManager runs work only there)
        applicationInfo.processName = packageName
        runCatching { boundService?.destroy() }
        boundService = null
        stopKoin()
        // Clears WorkManager's static default instance so that it initialises anew for this app.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        // Firebase starts afresh with the process (its topic store keeps the previous app's prefs otherwise)
        com.google.firebase.FirebaseApp.clearInstancesForTest()
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredField("topicsStoreWeakReference").apply { isAccessible = true }.set(null, null)
        // Cleared so that the providers created below run their startup initialisers again.
        androidx.startup.AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)

        // Providers are created before App.onCreate, as Android creates them.
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            .providers?.forEach { info ->
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider::class.java)).create(info)
            }
        // Set up before super.onCreate so that any bind made from App.onCreate reaches this
        // binder.
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, MediaPlayerService::class.java), mediaPlayerServiceBinder)
        super.onCreate()
        // Created after super.onCreate, so App's Koin is running when the receivers inject.
        manifestReceivers.forEach { (type, filter, flags) -> super.registerReceiver(type.getDeclaredConstructor().newInstance(), filter, flags) }
    }

    companion object {
        internal var boundService: ServiceController<MediaPlayerService>? = null
    }
}
