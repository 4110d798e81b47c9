/*
 * Supplies a Glide request that downloads a resource to a File rather than decoding it. It uses
 * the Context that the same Koin scope resolves.
 */
package de.garmemex.hitradioffh

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

import java.io.File

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x1 : (Scope, DefinitionParameters) -> RequestBuilder<File> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): RequestBuilder<File> =
        Glide.with(scope.get<Context>()).downloadOnly()
}
