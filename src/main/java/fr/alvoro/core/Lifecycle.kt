/*
 * Turns lifecycle journal data into display text. Journal kinds map to French labels, and each
 * entry's data becomes sorted "label : value" lines in which any number above the millisecond
 * threshold is shown as a date. The date helpers build a new SimpleDateFormat on every call, set
 * to the given zone, which defaults to the device zone. The closure helpers give the banner title
 * and the number of days left before the scheduled purge.
 */
package fr.alvoro.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** Traduction du journal de vie pour l'affichage. */
private val JOURNAL_LABELS = mapOf(
    "household.created" to "Maison créée",
    "household.box_replaced" to "Boîtier remplacé",
    "household.principal_changed" to "Aidant principal changé",
    "household.closure_requested" to "Fermeture de la maison demandée",
    "household.closure_cancelled" to "Fermeture de la maison annulée",
    "household.purged" to "Maison purgée",
    "box.prepared" to "Boîtier préparé",
    "box.state_changed" to "État du boîtier modifié",
    "box.auth_failed" to "Authentification du boîtier refusée",
    "box.clone_suspected" to "Copie du boîtier soupçonnée",
    "box.physical_reset" to "Réinitialisation physique",
    "box.key_rotation_requested" to "Renouvellement de la clé demandé",
    "box.key_rotation_started" to "Nouvelle clé présentée par le boîtier",
    "box.key_rotated" to "Clé du boîtier renouvelée",
    "box.wifi_reconfiguration_authorized" to "Changement de Wi-Fi autorisé",
    "installation.cancelled" to "Installation annulée",
    "installation.stale" to "Installation à moitié faite depuis trop longtemps",
    "invitation.renewed" to "Invitation renouvelée",
    "installer.totp_reset" to "Double authentification réinitialisée",
    "maintenance.requested" to "Maintenance demandée",
    "maintenance.granted" to "Maintenance accordée",
    "maintenance.refused" to "Maintenance refusée",
    "maintenance.ended" to "Maintenance terminée",
    "maintenance.expired" to "Maintenance expirée",
    "maintenance.blocked" to "Installateur bloqué",
    "maintenance.unblocked" to "Installateur débloqué",
    "principal.activated" to "Compte principal activé",
    "tech.reminder_sent" to "Rappel envoyé",
    "tech.notice_sent" to "Rappel de texte envoyé",
    "tech.tablet_offline" to "Tablette hors ligne",
    "tech.no_answer" to "Sans réponse",
    "tech.escalation_sent" to "Escalade envoyée",
    "tech.escalation_failed" to "Escalade en échec",
    "tech.escalation_suspended" to "Escalade suspendue",
)

/**
 * Flattens a JSON object into string values by calling toString on each value, so nested objects
 * and arrays become their JSON text and numbers become their decimal form. A null receiver yields
 * an empty map rather than failing.
 */
internal fun JSONObject?.toStringMap(): Map<String, String> {
    if (this == null) return emptyMap()
    val out = mutableMapOf<String, String>()
    // JSONObject exposes keys() as an Iterator rather than an Iterable, so the loop walks it by
    // hand.
    val keys = keys()
    while (keys.hasNext()) {
        val k = keys.next()
        // A JSON null value is stored as the text "null", which is how JSONObject.NULL prints.
        out[k] = get(k).toString()
    }
    return out
}

/**
 * A kind missing from the table is shown as its raw key instead of failing, so the journal still
 * lists it.
 */
fun journalLabel(kind: String): String = JOURNAL_LABELS[kind] ?: kind

/** Date civile en dd/MM/yyyy, affichée dans le fuseau donné. */
fun formatDay(ms: Long, zone: TimeZone = TimeZone.getDefault()): String =
    SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).apply { timeZone = zone }.format(Date(ms))

/**
 * Same as formatDay, with hours and minutes on a 24-hour clock; for example, 0 ms in UTC gives
 * 01/01/1970 00:00.
 */
fun formatDayTime(ms: Long, zone: TimeZone = TimeZone.getDefault()): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).apply { timeZone = zone }.format(Date(ms))

/** Libellés des données d'une entrée du journal. */
private val DATA_LABELS = mapOf(
    "reason" to "Raison",
    "from" to "De",
    "to" to "Vers",
    "role" to "Rôle",
    "by" to "Par",
    "formerName" to "Ancien principal",
    "newName" to "Nouveau principal",
    "scheduledAt" to "Purge prévue le",
    "tablet" to "Tablette",
    "attempt" to "Essai",
    "attempts" to "Essais",
    "mode" to "Mode",
)

/** Lignes « libellé : valeur » d'une entrée du journal, triées par clé. */
fun journalDetails(entry: JournalEntry, zone: TimeZone = TimeZone.getDefault()): List<String> =
    entry.data.entries.sortedBy { it.key }.map { (k, v) ->
        val shown = v.toLongOrNull()?.takeIf { it > MILLISECONDS_THRESHOLD }
            ?.let { formatDay(it, zone) } ?: v
        "${DATA_LABELS[k] ?: k} : $shown"
    }

/** Au-delà, un nombre est une date (ms) et non un décompte. */
private const val MILLISECONDS_THRESHOLD = 1_000_000_000_000L

/** Titre de la bannière de fermeture de la maison. */
fun closureBannerTitle(closing: HouseholdClosing, zone: TimeZone = TimeZone.getDefault()): String =
    "⏳ Maison fermée le ${formatDay(closing.scheduledAt, zone)}"

/**
 * One day in milliseconds. closureDaysLeft adds DAY_MS - 1 before dividing, so a partial day
 * counts as a whole one: 1 ms left gives 1 day, 86_400_000 ms gives 1, and 86_400_001 ms gives 2.
 * A purge date already passed is clamped to 0 first, so the result is never negative.
 */
private const val DAY_MS = 86_400_000L

/** Jours restants avant la purge, arrondis au jour supérieur et jamais négatifs. */
fun closureDaysLeft(closing: HouseholdClosing, now: Long): Long =
    (((closing.scheduledAt - now).coerceAtLeast(0) + DAY_MS - 1) / DAY_MS)

/** Taille d'une page du journal. */
const val JOURNAL_PAGE_SIZE = 30
