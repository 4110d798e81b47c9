package de.garmemex.hitradioffh

import android.content.ContentProvider
import android.content.pm.PackageManager
import androidx.work.impl.WorkManagerImpl
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric

/**
 * The app as Robolectric hosts it: before App.onCreate, the host does what Android does when it
 * starts the app's process. Each test starts as a fresh process (no Koin started, no WorkManager),
 * and the manifest's content providers are created (androidx.startup initialises WorkManager).
 */
class HostApp : App() {

    override fun onCreate() {
        stopKoin()
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        WorkManagerImpl.setDelegate(null)
        androidx.startup.AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)

        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
            .providers?.forEach { info ->
                Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider::class.java)).create(info)
            }
        super.onCreate()
    }
}
