// Stand-in for INFOnline's de.infonline.lib.IOLWebView (not served by any registry), as its callers use it (the
// player's layouts and closures): a plain WebView; the audience measurement it adds is not rebuilt.
package de.infonline.lib

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class IOLWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    WebView(context, attrs, defStyleAttr)
