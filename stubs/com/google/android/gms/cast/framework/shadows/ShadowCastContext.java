// Stand-in for the Cast device and Google Play services behind play-services-cast-framework's CastContext under
// Robolectric (registered for every run in robolectric.properties), as the app's callers use it (App's CastContext
// definition, chromecast/): CastContext.getSharedInstance works without Play services, and connectDevice() reports a
// Cast device in reach with a session connected to it, as the framework would tell its listeners. The Cast button's
// route selector is the Cast category of the receiver the app's OptionsProvider (manifest meta-data) names.
package com.google.android.gms.cast.framework.shadows;

import android.content.Context;
import android.content.pm.PackageManager;
import androidx.mediarouter.media.MediaRouteSelector;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.MediaNotificationManager;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

@Implements(CastContext.class)
public class ShadowCastContext {
    private static CastContext sharedInstance;
    private static SessionManager sessionManager;
    private static Context appContext;
    private static int castState = CastState.NO_DEVICES_AVAILABLE;
    private static final List<CastStateListener> castStateListeners = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context, CastOptions castOptions, List<?> sessionProviders,
                                   com.google.android.gms.internal.cast.zzbd router,
                                   com.google.android.gms.cast.internal.zzn client) {
    }

    /**
     * The real CastContext throws IllegalStateException when this is called off the main thread,
     * but this stub makes no thread check. It also reads no options here, so a missing options
     * provider fails only later, in getCastOptions.
     */
    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            sharedInstance = create(CastContext.class, appContext);
            sessionManager = create(SessionManager.class, appContext);
        }
        return sharedInstance;
    }

    @Implementation
    protected static CastContext getSharedInstance() {
        return sharedInstance;
    }

    @Implementation
    protected SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Looks up the provider class in the manifest meta-data and builds a new OptionsProvider on
     * every call, where the real CastContext returns the options it read once when it was created.
     * Lookup failures come out here as IllegalStateException.
     */
    @Implementation
    protected CastOptions getCastOptions() {
        try {
            String provider = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
            return ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance()).getCastOptions(appContext);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds only the Cast category for the configured receiver ID, where the real merged selector
     * also takes in the categories of any additional session providers.
     */
    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(getCastOptions().getReceiverApplicationId())).build();
    }

    @Implementation
    protected int getCastState() {
        return castState;
    }

    @Implementation
    protected void addCastStateListener(CastStateListener listener) {
        castStateListeners.add(listener);
    }

    @Implementation
    protected void removeCastStateListener(CastStateListener listener) {
        castStateListeners.remove(listener);
    }

    @Implementation
    protected MediaNotificationManager getMediaNotificationManager() {
        return null;
    }

    /** A Cast device named [friendlyName] comes into reach and a session connects to it; returns that session. */
    public static CastSession connectDevice(String friendlyName) {
        RemoteMediaClient remoteMediaClient = create(RemoteMediaClient.class, appContext);
        CastSession session = create(CastSession.class, appContext);
        ShadowCastSession shadowSession = Shadow.extract(session);
        shadowSession.connect(castDevice(friendlyName), remoteMediaClient);
        setCastState(CastState.CONNECTED);
        ((ShadowSessionManager) Shadow.extract(sessionManager)).start(session);
        return session;
    }

    static void setCastState(int state) {
        castState = state;
        for (CastStateListener listener : new ArrayList<>(castStateListeners)) {
            listener.onCastStateChanged(state);
        }
    }

    /** Creates a framework object without its Play services internals (its shadow's __constructor__ does nothing). */
    @SuppressWarnings("unchecked")
    static <T> T create(Class<T> type, Context context) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructors()[0];
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] args = new Object[parameterTypes.length];
            for (int i = 0; i < args.length; i++) {
                if (parameterTypes[i] == Context.class) args[i] = context;
                else if (parameterTypes[i] == String.class) args[i] = "";
            }
            constructor.setAccessible(true);
            return (T) constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static CastDevice castDevice(String friendlyName) {
        try {
            Constructor<?> constructor = CastDevice.class.getDeclaredConstructors()[0];
            for (Constructor<?> c : CastDevice.class.getDeclaredConstructors()) {
                if (c.getParameterTypes().length > constructor.getParameterTypes().length) constructor = c;
            }
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] args = new Object[parameterTypes.length];
            int strings = 0;
            for (int i = 0; i < args.length; i++) {
                Class<?> p = parameterTypes[i];
                if (p == String.class) args[i] = (strings++ == 2) ? friendlyName : (strings == 1 ? "cast-device" : null);
                else if (p == int.class) args[i] = 0;
                else if (p == boolean.class) args[i] = false;
                else if (p == List.class) args[i] = new ArrayList<>();
            }
            constructor.setAccessible(true);
            return (CastDevice) constructor.newInstance(args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    @Resetter
    public static void reset() {
        sharedInstance = null;
        sessionManager = null;
        appContext = null;
        castState = CastState.NO_DEVICES_AVAILABLE;
        castStateListeners.clear();
    }
}
