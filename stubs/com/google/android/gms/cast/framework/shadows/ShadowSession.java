// Stand-in for play-services-cast-framework's Session under Robolectric (see ShadowCastContext): constructing a
// session does not reach Google Play services.
package com.google.android.gms.cast.framework.shadows;

import android.content.Context;
import com.google.android.gms.cast.framework.Session;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Session.class)
public class ShadowSession {
    @Implementation
    protected void __constructor__(Context context, String category, String sessionId) {
    }
}
