/*
 * Turns what the box reports about backups (status, last run, destinations, WebDAV, restore,
 * transfers) and the helper's form input into short French text and small choices for the screens.
 * Every function is pure and shares only the constants declared here. The checks that block a save
 * (problem, webdavFormProblem) test in a fixed order and return the first failing message or null,
 * so the user sees one problem at a time. Dated labels go through whenLabel with a caller-supplied
 * now and zone, so the caller controls the clock.
 */
package fr.alvoro.aidant

import fr.alvoro.core.ApiException
import fr.alvoro.creator.BackupDestination
import fr.alvoro.creator.BackupLast
import fr.alvoro.creator.BackupTransfer
import fr.alvoro.creator.BoxBackupStatus
import fr.alvoro.creator.RestoreProgress
import fr.alvoro.creator.UsbFormatInfo
import fr.alvoro.creator.WebDavInfo
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Espacement des relevés de statut du bandeau de sauvegarde (5 minutes). */
const val BACKUP_BANNER_REFRESH_MS = 300_000L

/**
 * Decimal units, not powers of 1024: 1_500_000_000 bytes rounds to 2 Go.
 */
private const val BYTES_PER_GB = 1_000_000_000.0
private const val BYTES_PER_MB = 1_000_000.0

/**
 * Exactly two digits for the hour (00 to 23) and two for the minutes (00 to 59), so "3:30" and
 * "24:00" both fail.
 */
private val TIME_PATTERN = Regex("""^([01]\d|2[0-3]):[0-5]\d$""")

/** Les fréquences proposées, avec leur libellé. */
val BACKUP_SCHEDULES = listOf(
    "daily" to "Tous les jours",
    "weekly" to "Toutes les semaines",
    "off" to "Désactivée (à la main)"
)

/** Libellé de fréquence pour l'aîné, quelle que soit la valeur reçue du boîtier. */
fun scheduleLabel(schedule: String): String =
    BACKUP_SCHEDULES.firstOrNull { it.first == schedule }?.second ?: schedule

/** On valide la forme, pas le sens : 24:00 n'existe pas, et c'est bien qu'on le dise. */
fun isValidBackupTime(text: String): Boolean = TIME_PATTERN.matches(text)

/** Masque de saisie : des chiffres seulement, et les deux points viennent tout seuls.
 *  "0330" devient "03:30". */
fun formatTimeInput(raw: String): String {
    // Non-digits are dropped and only the first four digits kept: "12h345" gives "1234", then
    // "12:34". Up to two digits come back without a colon, so "03" stays "03" and "033" becomes
    // "03:3".
    val digits = raw.filter { it.isDigit() }.take(4)
    return if (digits.length > 2) "${digits.substring(0, 2)}:${digits.substring(2)}" else digits
}

/**
 * The message in problem spells out 8, so that text must change along with this value.
 */
const val MIN_BACKUP_PASSWORD_LENGTH = 8

/** Ce qui bloque l'enregistrement des réglages, en français pour l'aîné. */
fun BackupForm.problem(passwordRequired: Boolean): String? = when {
    // The first failing check wins, in this order: destination, time, required password, password
    // length.
    destination.isBlank() -> "Choisis où ranger la sauvegarde."
    !isValidBackupTime(time) -> "L'heure doit être de la forme 03:30."
    // passwordRequired only forces a non-empty password; when it is false an empty password
    // passes, and the length rule only applies once something is typed.
    passwordRequired && password.isEmpty() ->
        "Choisis un mot de passe de sauvegarde : il protège ta configuration."
    password.isNotEmpty() && password.length < MIN_BACKUP_PASSWORD_LENGTH ->
        "Le mot de passe de sauvegarde doit faire 8 caractères au moins."
    else -> null
}

/**
 * "daily" is one of the BACKUP_SCHEDULES keys and DEFAULT_BACKUP_TIME passes isValidBackupTime, so
 * the defaults alone never trip problem's time check.
 */
const val DEFAULT_BACKUP_SCHEDULE = "daily"
const val DEFAULT_BACKUP_TIME = "03:00"

// ── Bandeau lisible ──

/** Émoji de repère, d'un coup d'œil :
 *  🔴 problème (rouge) · 🟠 à régler (orange) ·
 *  ℹ️ info (bleu) · ✅ ok (vert).
 */
fun severityEmoji(severity: Int): String = when {
    // Any value above 3 also counts as a problem, and 0 or a negative value falls to ok.
    severity >= 3 -> "🔴" // problème
    severity == 2 -> "🟠" // à régler
    severity == 1 -> "ℹ️" // info
    else -> "✅" // ok
}

/** On n'affiche le bandeau qu'à partir du cran 1 (info, avertissement ou problème). */
fun BoxBackupStatus.showBanner(): Boolean = severity >= 1

/** Titre du bandeau : l'émoji du cran pour ne pas crier au loup sur un simple à-faire. */
fun BoxBackupStatus.bannerTitle(): String =
    when {
        // Uses the same bands as severityEmoji; severity 1 gets the neutral title with ℹ️, and 0
        // would show ✅ but showBanner hides it.
        severity >= 3 -> "${severityEmoji(severity)} Problème de sauvegarde"
        severity == 2 -> "${severityEmoji(severity)} Sauvegarde à régler"
        else -> "${severityEmoji(severity)} Sauvegarde"
    }

/** Quand a eu lieu la dernière sauvegarde et si elle a réussi : jamais d'ISO brut à l'écran. */
fun lastBackupText(last: BackupLast?, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    // A null last run means no backup has happened yet.
    if (last == null) return "Aucune sauvegarde pour l'instant"
    val result = if (last.ok) "réussie" else "en échec"
    return "${whenLabel(last.at, now, zone)} : $result"
}

/** Le détail d'une sauvegarde, en mots simples, plafonné pour ne pas noyer l'écran. */
fun BackupLast.details(): List<String> {
    val lines = mutableListOf<String>()
    // The count line appears only on success, so a failed run shows just its problems. For
    // example, ok with 0 copied and 0 removed gives "Rien de nouveau à copier."
    if (ok) lines.add(
        if (videosCopied == 0 && videosRemoved == 0) "Rien de nouveau à copier."
        else "$videosCopied vidéo(s) copiée(s), $videosRemoved retirée(s)."
    )
    // Only the first three problems are kept; with five, the last two are dropped with no "more"
    // line.
    lines += problems.take(MAX_PROBLEMS_SHOWN)
    return lines
}

/**
 * A compile-time constant, so using it above its declaration in details is fine.
 */
private const val MAX_PROBLEMS_SHOWN = 3

/** Une erreur réseau n'est pas une erreur du serveur : l'aîné ne doit pas lire un code. */
fun backupErrorText(error: Throwable): String = when {
    // Reachability is tested before any code, so a network failure never shows a number. A 429
    // keeps the server's message when it has one, and other ApiExceptions fall back to "Erreur
    // <code>".
    error is ApiException && error.unreachable ->
        "Le boîtier ou le serveur est injoignable pour le moment. Réessaie dans un instant."
    error is ApiException && error.code == 429 ->
        error.message.orEmpty().ifEmpty { "Trop d'essais, réessaie dans quelques minutes." }
    error is ApiException -> error.message.orEmpty().ifEmpty { "Erreur ${error.code}" }
    else -> error.message ?: "Erreur inattendue."
}

// ── Destinations ──

/** La date de création d'une sauvegarde (millis), en mots que l'aîné comprend,
 *  « Date inconnue » si elle vaut 0 ou moins : jamais d'ISO brut à l'écran. */
fun backupDateText(createdAtMs: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    if (createdAtMs <= 0) "Date inconnue"
    else whenLabel(createdAtMs, now, zone)

/** L'endroit qui sera choisi tout seul : la cible déjà réglée si elle est encore là,
 *  à défaut une cible protégée, à défaut n'importe quelle cible disponible.
 *  Null s'il n'y a aucune cible disponible. */
fun defaultDestination(destinations: List<BackupDestination>): String? =
    destinations.firstOrNull { it.selected && it.available }?.id
        ?: destinations.firstOrNull { it.available && it.protected }?.id
        ?: destinations.firstOrNull { it.available }?.id

/** La ligne sous une cible, en mots d'usage plutôt qu'en champs bruts du relevé. */
fun destinationCaption(destination: BackupDestination): String = when {
    // Checks run in order, so an unavailable target shows only its reason (empty when there is
    // none), never the protection warning.
    !destination.available -> destination.reason ?: ""
    !destination.protected ->
        "Si le boîtier tombe en panne, ces sauvegardes tombent avec lui."
    // The copy count is shown only for available, protected targets.
    destination.copies > 0 -> "${destination.copies} sauvegarde(s) déjà présente(s)"
    else -> "Le dossier « sauvegarde_HAA » y sera créé"
}

/** Conseil quand aucune cible protégée n'est disponible ; null s'il y en a déjà une. */
fun unprotectedAdvice(destinations: List<BackupDestination>): String? = when {
    // One available protected target is enough to give no advice; otherwise any destination with a
    // format entry means a key is plugged in but unusable.
    destinations.any { it.available && it.protected } -> null
    destinations.any { it.format != null } ->
        "La clé branchée n'est pas utilisable telle quelle : formate-la (bouton sous la clé), ou règle un cloud WebDAV."
    else -> "Aucune clé USB détectée. Branche une clé ou un disque sur le boîtier, ou règle un cloud WebDAV : une sauvegarde gardée sur le boîtier lui-même ne protège pas d'une panne du boîtier."
}

/** Grossier à dessein : des Go à partir d'un milliard d'octets, des Mo en dessous,
 *  jamais arrondi à 0 Mo. Inconnu si le boîtier n'a pas pu mesurer. */
fun formatSizeText(bytes: Long): String = when {
    // At the boundary, 999_999_999 bytes takes the Mo branch and shows 1000 Mo, while
    // 1_400_000_000 shows 1 Go.
    bytes >= BYTES_PER_GB -> "${Math.round(bytes / BYTES_PER_GB)} Go"
    // 300_000 bytes would round to 0 and is raised to 1 Mo; 0 or a negative value means
    // unmeasured.
    bytes > 0 -> "${maxOf(1L, Math.round(bytes / BYTES_PER_MB))} Mo"
    else -> "taille inconnue"
}

/** L'étiquette de la clé, en mots : son nom (modèle, puis label disque), jamais un identifiant
 *  de périphérique ou un /dev/sdb1 qui ne dit rien à l'aîné. */
fun UsbFormatInfo.displayName(): String =
    when {
        // The model is preferred over the disk label; when both are blank the key is called "sans
        // nom".
        model.isNotBlank() -> model
        label.isNotBlank() -> label
        else -> "sans nom"
    }

/** Premier avertissement avant formatage : quelle clé, quelle taille, et ce qu'on fait dessus. */
fun formatWarningText(info: UsbFormatInfo): String =
    "Clé « ${info.displayName()} » (${formatSizeText(info.sizeBytes)}).\n\n" +
        "Tout le contenu de cette clé sera effacé. Elle sera préparée en exFAT, " +
        "lisible sur Windows, Mac et Linux, sous le nom HAA_SAUVE."

/** Dernière confirmation avant formatage, qui nomme de nouveau la clé. */
fun formatFinalText(info: UsbFormatInfo): String =
    "Dernière vérification : effacer définitivement la clé « ${info.displayName()} » " +
        "(${formatSizeText(info.sizeBytes)}) ?"

// ── WebDAV cloud ──

/** Ce qui bloque le formulaire WebDAV, et rien d'autre. Quand le mot de passe est déjà
 *  connu, on ne l'exige pas : ne rien ressaisir est tout l'intérêt. */
fun webdavFormProblem(url: String, username: String, password: String, passwordKnown: Boolean): String? =
    when {
        url.isBlank() -> "Saisis l'adresse WebDAV donnée par ton cloud."
        !url.trim().startsWith("https://") -> "L'adresse doit commencer par https://"
        username.isBlank() -> "Saisis ton identifiant."
        // The test is isEmpty, not isBlank, so a password made of spaces is accepted.
        password.isEmpty() && !passwordKnown -> "Saisis le mot de passe d'application."
        else -> null
    }

/** La ligne sous le formulaire, relue depuis le relevé : connexion vérifiée ou dernière
 *  erreur, datée en mots d'usage, jamais d'ISO brut. */
fun webdavStatusText(info: WebDavInfo?, now: Long, zone: ZoneId = ZoneId.systemDefault()): String =
    when {
        // A non-null testedAt wins over lastError, so a verified connection is shown even when an
        // older error is still present.
        info == null -> "Pas encore réglé."
        info.testedAt != null ->
            "✅ Connexion vérifiée (${whenLabel(info.testedAt, now, zone)}). Tu peux le choisir comme destination."
        else -> "⚠ ${info.lastError ?: "Connexion pas encore vérifiée"}"
    }

// ── Restauration ──

/** Avancement du téléchargement : le compte de vidéos quand le total est connu,
 *  sinon un message générique. */
fun restoreProgressText(progress: RestoreProgress): String =
    if (progress.total > 0)
        "⏳ Téléchargement depuis le cloud : ${progress.done} / ${progress.total} vidéo(s)…"
    else "⏳ Téléchargement de la sauvegarde depuis le cloud…"

// ── Passation entre appareils ──

/** Le compte rendu d'une copie entre appareils, en bon français. */
fun transferText(transfer: BackupTransfer): String =
    buildString {
        // The counts are written as they are, and "(s)" covers both singular and plural.
        append("${transfer.configs} sauvegarde(s) et ${transfer.videos} vidéo(s) recopiée(s)")
        // When the source copies were removed, the source label is not mentioned.
        if (transfer.removedFromSource) append(" ; les copies du boîtier ont été supprimées.")
        else append(" depuis ${transfer.fromLabel}.")
    }

/** Un nom de fichier d'export tout prêt, daté à la minute. */
fun suggestedExportName(now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    // The stamp uses the given zone with minute precision, so two exports in the same minute get
    // the same name.
    val stamp = Instant.ofEpochMilli(now).atZone(zone)
        .format(DateTimeFormatter.ofPattern(EXPORT_NAME_PATTERN))
    return "sauvegarde-HAA-$stamp.haabak"
}

private const val EXPORT_NAME_PATTERN = "yyyyMMdd-HHmm"

/** Mêmes mots simples que pour les erreurs de sauvegarde. */
fun exportErrorText(error: Throwable): String = backupErrorText(error)
