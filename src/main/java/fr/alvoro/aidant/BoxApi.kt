/*
 * Builds a CreatorApi client from the resolved box link, using the route's base address and the
 * access token.
 */
package fr.alvoro.aidant

import android.content.Context
import fr.alvoro.creator.CreatorApi

/** API Creator vers le boîtier ; lève une erreur si la session a expiré ou si le boîtier est injoignable. */
internal suspend fun boxApi(context: Context, session: AidantSession): CreatorApi {
    val link = resolveBoxLink(context, session)
    // Access is checked before the route, so an expired session is reported even when the box is
    // also unreachable.
    val access = link.access ?: error("Ta session a expiré : reconnecte-toi.")
    val route = link.route ?: error(
        "Impossible de joindre le boîtier : ni sur le Wi-Fi de la maison, ni par le serveur.",
    )
    return CreatorApi(route.base, access.token)
}
