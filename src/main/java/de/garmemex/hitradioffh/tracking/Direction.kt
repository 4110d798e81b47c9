/*
 * Defines two directions, each carrying the lowercase action name used for tracking.
 */
package de.garmemex.hitradioffh.tracking

enum class Direction(val actionName: String) {
    LEFT("left"), RIGHT("right")
}
