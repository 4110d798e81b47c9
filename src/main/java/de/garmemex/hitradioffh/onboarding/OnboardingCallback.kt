package de.garmemex.hitradioffh.onboarding

/**
 * Callback interface for OnboardingSlideAdapter
 */
interface OnboardingCallback {
    /** Called when the next button is pressed */
    fun onNext(currentPosition: Int)
    /** Called when the login/register button is pressed */
    fun onLoginRegisterTapped()
    /** Called when the "don't show again" checkbox is pressed */
    fun onDoNotShowAgain(isChecked: Boolean)
    /** Called when the "continue without login" button is pressed */
    fun onContinueWithoutLogin()
}
