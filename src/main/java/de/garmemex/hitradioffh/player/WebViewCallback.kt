package de.garmemex.hitradioffh.player

interface WebViewCallback {
  /** Sets the current url which is shown in the webview. */
  fun setCurrentUrl(url: String)

  /** Start the progress indicator. */
  fun startProgressIndicator()
  /** Stop the progress indicator. */
  fun stopProgressIndicator()
}
