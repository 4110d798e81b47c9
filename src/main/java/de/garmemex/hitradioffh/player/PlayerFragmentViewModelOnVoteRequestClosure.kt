/*
 * Shared no-argument callback for vote requests whose body is empty.
 */
package de.garmemex.hitradioffh.player

internal object PlayerFragmentViewModelOnVoteRequestClosure : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing.
    }
}
