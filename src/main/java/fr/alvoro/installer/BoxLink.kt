/*
 * Declares the link to one box: connect by label id, then read and write characteristics named by
 * id string. Wi-Fi status arrives as raw bytes on a shared flow. sendTime builds on write to push
 * the phone's clock to the box.
 */
package fr.alvoro.installer

import fr.alvoro.core.InstallProtocol

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.SharedFlow

/**
 * Le lien avec UNE box posée sur la table : connexion, lecture et écriture de
 * caractéristiques, et l'état du Wi-Fi qu'elle remonte.
 */
interface BoxLink {
    @Throws(BoxLinkException::class)
    suspend fun connect(labelId: String)

    @Throws(BoxLinkException::class)
    suspend fun read(characteristic: String): ByteArray

    @Throws(BoxLinkException::class)
    suspend fun write(characteristic: String, value: ByteArray)

    val wifiStatus: SharedFlow<ByteArray>
    fun close()
}

/**
 * Met la box à l'heure du téléphone. Best-effort : une box qui n'a pas ce service
 * n'empêche pas la suite ; seule l'annulation remonte.
 */
suspend fun BoxLink.sendTime(now: () -> Long = System::currentTimeMillis) {
    try {
        write(InstallProtocol.TIME, InstallProtocol.timeMessage(now()))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Pas de service temps : on n'empêche pas l'appairage pour si peu.
    }
}
