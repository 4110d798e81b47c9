/*
 * Declares one back-press hook whose Boolean result implementers define.
 */
package de.garmemex.hitradioffh.misc

interface OnBackPressed {
    fun onBackPressed(): Boolean
}
