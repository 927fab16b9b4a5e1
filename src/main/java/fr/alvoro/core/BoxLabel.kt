package fr.alvoro.core

import java.util.Locale

/**
 * Étiquette du boîtier : un identifiant public (`labelId`) et un secret,
 * lus depuis un QR ou saisis à la main. Le secret peut être suivi d'un
 * caractère de contrôle qui détecte les fautes de saisie.
 */
data class BoxLabel(val labelId: String, val secret: String) {

    /** Identifiant groupé par 4 caractères séparés par des tirets, pour l'affichage. */
    val labelIdDisplay: String
        get() = labelId.chunked(4).joinToString("-")

    companion object {
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        const val LABEL_ID_LENGTH = 8
        const val SECRET_LENGTH = 20
        const val CHECK_LENGTH = 1

        /** Majuscules (Locale.ROOT), tirets et espaces retirés (saisie manuelle). */
        fun normalize(text: String): String = text.uppercase(Locale.ROOT)
            .filter { !it.isWhitespace() && it != '-' }

        private fun valid(s: String, length: Int): Boolean =
            s.length == length && s.all { it in ALPHABET }

        /** Caractère de contrôle mod 32 (poids alternés 2 et 1 depuis la droite). */
        fun checkCharacter(secret: String): Char {
            var sum = 0
            var weight = 2
            for (c in secret.reversed()) {
                val v = ALPHABET.indexOf(c) * weight
                sum += (v / 32) + (v % 32)
                weight = if (weight == 2) 1 else 2
            }
            return ALPHABET[(32 - sum % 32) % 32]
        }

        /** Secret normalisé suivi de son caractère de contrôle, groupé par 5. */
        fun printedSecret(secret: String): String =
            "${normalize(secret)}${checkCharacter(normalize(secret))}"
                .chunked(5).joinToString("-")

        /** Vrai quand le 21e caractère ne correspond pas au contrôle des 20 premiers. */
        fun hasTypo(secret: String): Boolean {
            val s = normalize(secret)
            return valid(s, SECRET_LENGTH + CHECK_LENGTH) &&
                checkCharacter(s.take(SECRET_LENGTH)) != s.last()
        }

        /** Secret lu ou saisi : 20 caractères, ou 21 avec un contrôle valide (le
         *  contrôle est alors retiré) ; null sinon. */
        private fun secretOf(s: String): String? = when {
            valid(s, SECRET_LENGTH) -> s
            valid(s, SECRET_LENGTH + CHECK_LENGTH) && !hasTypo(s) -> s.take(SECRET_LENGTH)
            else -> null
        }

        /** Saisie manuelle des deux blocs. */
        fun fromManual(labelId: String, secret: String): BoxLabel? {
            val id = normalize(labelId)
            val sec = secretOf(normalize(secret)) ?: return null
            return if (valid(id, LABEL_ID_LENGTH)) BoxLabel(id, sec) else null
        }

        /**
         * Contenu décodé du QR. Deux formes : identifiant et secret en paramètres
         * de requête, ou URL https avec l'identifiant dans le chemin et le secret
         * dans le fragment. Retourne null sur tout le reste.
         */
        fun fromPayload(payload: String): BoxLabel? {
            val p = payload.trim()
            if (p.startsWith("", ignoreCase = true)) {
                // Identifiant et secret dans la requête.
                val body = p.substringAfter('?').substringBefore('#')
                return fromManual(fields(body)[""].orEmpty(), fields(body)[""].orEmpty())
            }
            if (p.startsWith("https://", ignoreCase = true)) {
                // Identifiant dans le chemin, secret dans le fragment.
                val path = p.substringAfter("://").substringBefore('#').substringBefore('?')
                    .substringAfter('/', "")
                if (!path.startsWith("")) return null
                val id = path.removePrefix("").trimEnd(*charArrayOf())
                val sec = p.substringAfter('#', "")
                return fromManual(id, fields(sec)[""].orEmpty())
            }
            return null
        }

        private fun fields(fragment: String): Map<String, String> = fragment.split(*charArrayOf())
            .mapNotNull {
                val key = it.substringBefore('=', "")
                if (key.isEmpty() || !it.contains('=')) null else key to it.substringAfter('=')
            }
            .toMap()
    }
}
