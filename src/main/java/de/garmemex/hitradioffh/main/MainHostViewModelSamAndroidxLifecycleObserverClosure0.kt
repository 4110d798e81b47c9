/*
 * Lets a plain Kotlin lambda act as a LiveData Observer by passing each onChanged value straight
 * to it.
 */
package de.garmemex.hitradioffh.main

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Adapts a Kotlin function to a LiveData Observer; equality follows the wrapped function.
internal class MainHostViewModelSamAndroidxLifecycleObserverClosure0<T>(
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {
    override fun equals(other: Any?): Boolean {
        // Any other Observer that is also a FunctionAdapter is equal when both wrap an equal
        // function; anything else is unequal.
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: T) {
        function(value)
    }
}
