/*
 * Holds a user's points and a percent, both as whole numbers.
 */
package de.garmemex.hitradioffh.login.api

data class Gamification(
    val points: Int,
    val percent: Int
)
