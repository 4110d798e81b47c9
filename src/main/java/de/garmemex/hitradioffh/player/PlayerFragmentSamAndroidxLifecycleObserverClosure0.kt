/*
 * Adapts a Kotlin function to a lifecycle Observer and forwards each changed value to that
 * function. Equality and the hash code follow the wrapped function. Two adapters around the same
 * function therefore count as the same observer, e.g. when one is removed.
 */
package de.garmemex.hitradioffh.player

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

internal class PlayerFragmentSamAndroidxLifecycleObserverClosure0<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?) = when {
        this === other -> true
        other is Observer<*> && other is FunctionAdapter -> functionDelegate == other.functionDelegate
        else -> false
    }

    override fun hashCode() = functionDelegate.hashCode()
}
