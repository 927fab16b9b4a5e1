/*
 * Builds the JSON body a tablet sends to prove its pairing, picking the QR shape or the code shape
 * from whichever fields are filled. The companion factories fill only one of the two shapes.
 */
package fr.alvoro.core

import org.json.JSONObject

/**
 * La preuve qu'une tablette présente au serveur pour valider son jumelage.
 *
 * Deux formes : `{requestId, secret}` pour un jumelage né d'un **QR**, `{code}` pour un **code**
 * saisi à la main.
 *
 * L'aiguillage part de ce qui est vraiment rempli plutôt que d'un booléen indépendant : un appelant
 * qui choisissait « code » sans avoir effacé un `requestId` résiduel ne doit pas refaire un QR périmé.
 */
data class PairingProof(
    val requestId: String?,
    val secret: String?,
    val code: String?,
) {
    /** Corps JSON de la preuve. */
    fun toJson(): JSONObject {
        val body = JSONObject()
        // Both fields must be non-blank, so a request id without a secret falls through to the
        // code form.
        if (!requestId.isNullOrBlank() && !secret.isNullOrBlank()) {
            return body.put("requestId", requestId).put("secret", secret)
        }
        // A null code is passed to normalizeCode as an empty string.
        return body.put("code", TabletPairing.normalizeCode(code.orEmpty()))
    }

    companion object {
        /** La preuve d'un jumelage né d'un QR. */
        fun qr(request: TabletPairing.Link) = PairingProof(request.requestId, request.secret, null)

        /** La preuve d'un jumelage né d'un code saisi à la main. */
        fun code(code: String) = PairingProof(null, null, code)
    }
}
