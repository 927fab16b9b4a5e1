/*
 * Decides how the helper reaches the elder's box. It checks whether the phone is on Wi-Fi or
 * Ethernet, then may discover the box on the local network, and hands the result to
 * chooseBoxRoute. A discovered address is written back to session.boxUrl, so later calls skip
 * discovery.
 */
package fr.alvoro.aidant

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import fr.alvoro.core.BoxDiscovery
import fr.alvoro.creator.chooseBoxRoute

/** Le réseau local (Wi-Fi ou Ethernet) permet de joindre le boîtier directement ; ailleurs
 *  on passe par le serveur. Sans gestionnaire de connectivité, on suppose le réseau local. */
fun onLocalNetwork(context: Context): Boolean {
    // A missing connectivity service counts as local, but no active network or no capabilities
    // counts as remote.
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return true
    val active = manager.activeNetwork ?: return false
    val caps = manager.getNetworkCapabilities(active) ?: return false
    return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
}

/** Résout comment joindre le boîtier de l'aîné. Sur le réseau local sans adresse connue,
 *  on cherche le boîtier (3 s au plus) et on retient l'adresse trouvée. Sans accès
 *  créateur, le lien rendu n'a ni route ni accès. */
suspend fun resolveBoxLink(context: Context, session: AidantSession): BoxLink {
    // Without creator access there is no route, no access and no discovery; the stored address is
    // returned as it is.
    val access = session.creatorAccess() ?: return BoxLink(null, null, session.boxUrl)
    val onWlan = onLocalNetwork(context)
    var box = session.boxUrl
    // Discovery runs only on a local network with a blank address, so a stored address is never
    // checked again here.
    if (onWlan && box.isBlank()) {
        // Sur le réseau local mais sans adresse : on cherche le boîtier.
        val discovered = BoxDiscovery.discover(context, 3_000)
        if (discovered != null) {
            box = discovered
            // The address is saved only when discovery finds one; a failed search leaves it blank
            // for the next call.
            session.boxUrl = discovered
        }
    }
    val link = chooseBoxRoute(box, access.serverUrl, access.householdId, onLocalNetwork = onWlan)
    return BoxLink(link, access, box)
}
