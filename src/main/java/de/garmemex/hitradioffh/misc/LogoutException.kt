/*
 * Defines an exception type that carries no message or cause.
 */
package de.garmemex.hitradioffh.misc

class LogoutException : Exception()
