package de.garmemex.hitradioffh

import android.app.AppComponentFactory
import android.content.BroadcastReceiver
import android.content.Intent
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric creates the manifest's receivers before the Application or the test has started Koin, whose
 * inject() a receiver calls when it is created: a Koin that nothing serves stands in then (HostApp creates
 * them again once App's Koin runs).
 */
@Implements(AppComponentFactory::class)
class ShadowAppComponentFactory {
    @Implementation
    fun instantiateReceiver(cl: ClassLoader, className: String, intent: Intent?): BroadcastReceiver {
        // Only when no Koin runs; a running one is left as it is.
        val noKoin = GlobalContext.getOrNull() == null
        if (noKoin) startKoin { }
        try {
            return cl.loadClass(className).getDeclaredConstructor().newInstance() as BroadcastReceiver
        } finally {
            // Stopped even if construction throws, so the next startKoin does not find one
            // running.
            if (noKoin) stopKoin()
        }
    }
}
