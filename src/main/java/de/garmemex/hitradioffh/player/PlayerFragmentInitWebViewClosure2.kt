package de.garmemex.hitradioffh.player

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.core.content.ContextCompat

/**
 * [WebChromeClient] that enables fullscreen playback support for contained web pages.
 *
 */
class PlayerFragmentInitWebViewClosure2(
        internal val fragment: PlayerFragment
) : WebChromeClient() {
    /**
     * [FrameLayout] that contains a web page's custom video view.
     *
     * Will be `null` if no presentation is active.
     */
    private var fullscreenContainer: FrameLayout? = null

    /**
     * The [View] that contains the content displayed in a custom view.
     *
     * Will be `null` if no presentation is active.
     */
    private var customView: View? = null

    /**
     * The [CustomViewCallback] used to inform the client when the custom WebView
     * has exited fullscreen mode.
     *
     * Will be `null` if no presentation is active.
     */
    private var customViewCallback: CustomViewCallback? = null

    /**
     * The layout params to use for each layout that should cover the entire screen.
     *
     */
    private val COVER_SCREEN_PARAMS = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
    )

    /**
     * Enter or exit fullscreen.
     *
     * @param enable `true` to enter fullscreen mode or `false` to exit.
     */
    private fun setFullscreen(enable: Boolean) {
        val window = fragment.requireActivity().window
        val layoutParams = window.attributes

        if (enable) {
            layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        } else {
            layoutParams.flags = layoutParams.flags and (
                    WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                    )
            // Clears any system UI hiding that the page applied to its custom view, so bars return
            // on exit.
            customView?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }

        // Changes to the attributes object take effect only once it is assigned back to the
        // window.
        window.attributes = layoutParams
    }

    /**
     * Tell the client that the current web page wishes to use the user's location.
     *
     * @param origin The URL whose origin wishes to use location services.
     * @param callback An object through which the prompt can be interacted with.
     */
    override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback?
    ) {
        if (ContextCompat.checkSelfPermission(
                        this.fragment.requireActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                )
                != PackageManager.PERMISSION_GRANTED
        ) {
            // The page gets its answer later, from the permission result. Passing retain = false
            // means the choice is not remembered, so the page will prompt again next time.
            this.fragment.geolocationPermissionCallback = { allowed: Boolean ->
                callback?.invoke(origin, allowed, false)
            }

            this.fragment.requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_ACCESS_LOCATION_REQUEST_CODE
            )
        } else {
            // Permission is already held, so access is granted at once. It is not retained for
            // later prompts.
            callback?.invoke(origin, true, false)
        }
    }

    /**
     * Retrieve a [Bitmap] containing the default poster for `<video>` elements
     * that do not specify one.
     *
     * @return A 10px square [Bitmap].
     */
    override fun getDefaultVideoPoster(): Bitmap? {
        // Pixels start at zero, so the poster is a transparent 10x10 square.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
    }

    /**
     * Invoked when an element in the document attempts to enter fullscreen mode, such
     * as `<video>` clicking the fullscreen button.
     *
     */
    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        val window = this.fragment.requireActivity().window
        val decorView = window.decorView as ViewGroup

        // A holder from an earlier presentation is torn down, and its callback told, before a new
        // one replaces it. This keeps at most one holder on the decor view.
        this.fullscreenContainer?.let {
            decorView.removeView(it)
            this.fullscreenContainer = null
            this.customView = null
            this.customViewCallback?.onCustomViewHidden()
            this.customViewCallback = null
        }

        // Create the fullscreen holder
        this.fullscreenContainer = FullscreenHolder(this, this.fragment.requireActivity())
        this.fullscreenContainer?.setBackgroundColor(
                ContextCompat.getColor(
                        this.fragment.requireContext(),
                        android.R.color.black
                )
        )
        // The same params object serves both the video inside the holder and the holder on the
        // decor view. Both fill their parent.
        this.fullscreenContainer?.addView(view, COVER_SCREEN_PARAMS)

        // Finally show the custom view container.
        decorView.addView(
                this.fullscreenContainer,
                COVER_SCREEN_PARAMS
        )
        this.customView = view
        this.setFullscreen(true)
        // Stored last. onHideCustomView acts only while customView is set, and this is the
        // callback it will notify.
        this.customViewCallback = callback
    }

    /**
     * Delegates to the base two-argument [onShowCustomView].
     */
    override fun onShowCustomView(
            view: View?,
            requestedOrientation: Int,
            callback: CustomViewCallback?
    ) {
        // requestedOrientation is not passed on.
        super.onShowCustomView(view, callback)
    }

    /**
     * Tell the client to hide the custom video layout (e.g. the fullscreen player).
     *
     */
    override fun onHideCustomView() {
        // Does nothing when no presentation is active, so repeated calls are harmless.
        this.customView?.let {
            this.setFullscreen(false)
            val decorView = this.fragment.requireActivity().window.decorView as ViewGroup

            decorView.removeView(this.fullscreenContainer)

            this.fullscreenContainer = null
            this.customView = null

            // The callback is told only after the holder has left the decor view and the state is
            // cleared.
            this.customViewCallback?.onCustomViewHidden()

            this.customViewCallback = null
        }
    }

    /**
     * [FrameLayout] that contains the custom view and consumes all touch events.
     */
    class FullscreenHolder : FrameLayout {
        private val chromeClient: PlayerFragmentInitWebViewClosure2

        @JvmOverloads
        constructor(
                chromeClient: PlayerFragmentInitWebViewClosure2,
                context: Context,
                attrs: AttributeSet? = null,
                defStyleAttr: Int = 0
        ) : super(context, attrs, defStyleAttr) {
            this.chromeClient = chromeClient
        }

        /**
         * Consuming every touch keeps events from reaching the views beneath the fullscreen
         * holder.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean = true
    }
}
