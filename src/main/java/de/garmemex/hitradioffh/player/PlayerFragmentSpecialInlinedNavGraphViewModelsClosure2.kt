/*
 * Describes a local variable named backStackEntry for Kotlin reflection, so a delegated local can
 * carry property metadata; each of its three overrides returns a fixed value.
 */
package de.garmemex.hitradioffh.player

import kotlin.jvm.internal.LocalVariableReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Reference to the local `backStackEntry` delegate used by `navGraphViewModels`.
 */
internal object PlayerFragmentSpecialInlinedNavGraphViewModelsClosure2 : LocalVariableReference() {
    override val name: String
        get() = "backStackEntry"

    /**
     * The owner class is looked up by name at call time, and Class.forName throws
     * ClassNotFoundException if it is not on the classpath.
     */
    override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinPackage(
                    Class.forName("androidx.navigation.NavGraphViewModelLazyKt"),
                    "navigation-fragment-ktx_release"
            )

    /**
     * Returned as a constant and not derived from the name.
     */
    override fun getSignature(): String = "<v#0>"
}
