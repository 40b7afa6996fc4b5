/*
 * Implements ResolveAccessToken by handing the token and refresh flag directly to the client's
 * resolveAccessToken, adding no logic of its own.
 */
package io.github.jan.supabase.auth

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.annotations.SupabaseInternal
import io.github.jan.supabase.auth.api.ResolveAccessToken

@OptIn(SupabaseInternal::class)
internal class DefaultResolveAccessToken(
    private val supabaseClient: SupabaseClient
) : ResolveAccessToken {
    override suspend fun resolve(accessToken: String?, forceRefresh: Boolean): String? {
        // Whatever the client returns, null included, is passed back unchanged.
        return supabaseClient.resolveAccessToken(accessToken, forceRefresh)
    }
}
