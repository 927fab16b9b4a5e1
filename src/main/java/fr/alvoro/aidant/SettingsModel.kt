/*
 * Describes the box's numeric settings as an ordered list of fields, each with an inclusive range
 * and a display group, and checks what the user types for them. Text goes through parseSetting,
 * which settingProblem turns into a ready-to-show message and changedSettings uses to build the
 * map of values that differ from the current ones. The same file validates a new helper's login
 * and temporary password and the prompt sentence, names a set of rights after the profile it
 * matches exactly, and generates temporary passwords with SecureRandom.
 */
package fr.alvoro.aidant

import java.security.SecureRandom

/** Groupes des réglages du boîtier. */
const val GROUP_ENGINE = "Moteur"
/**
 * SETTING_GROUPS fixes the order in which these headings are shown, and each SettingField refers
 * to one of them through its group.
 */
const val GROUP_DEFAULTS = "Valeurs proposées à la création d'une tâche"
const val GROUP_MEDIA = "Médias"
const val GROUP_PROMPT = "Phrase lue après chaque question"

/** Longueur maximale de la phrase lue après chaque question. */
const val MAX_PROMPT_LENGTH = 120

/** Longueur minimale d'un mot de passe provisoire. */
const val MIN_PASSWORD_LENGTH = 8

/** Alphabet de génération : sans caractères ambigus (0/O, 1/l/I). */
private const val PASSWORD_ALPHABET = "abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"

/**
 * Anchored to the whole string, it accepts 3 to 40 characters among ASCII letters, digits, dot,
 * underscore and hyphen, so accented letters and inner spaces are refused.
 */
private val loginPattern = Regex("^[A-Za-z0-9._-]{3,40}$")

/** Ordre d'affichage des groupes. */
val SETTING_GROUPS = listOf(GROUP_ENGINE, GROUP_DEFAULTS, GROUP_MEDIA, GROUP_PROMPT)

/** Les réglages, dans l'ordre d'affichage. */
val SETTING_FIELDS = listOf(
    // Moteur
    SettingField("catchUpMinutes", "Rattrapage après un redémarrage du boîtier", "min", 1, 120, GROUP_ENGINE),
    SettingField("defaultAnswerWindowMinutes", "Attente de la réponse (tâche sans répétition)", "min", 1, 240, GROUP_ENGINE),
    SettingField("editLockMinutes", "Durée d'un verrou d'édition sans activité", "min", 1, 60, GROUP_ENGINE),
    SettingField("interventionTimeoutMinutes", "Fin de l'espace aidant sur une tablette (inactivité)", "min", 2, 240, GROUP_ENGINE),
    SettingField(
        "interventionAbsentTimeoutMinutes",
        "Fin de l'espace aidant quand la caméra de la tablette ne voit personne (doit être plus court)",
        "min", 2, 240, GROUP_ENGINE,
    ),
    SettingField("sensorDebounceSeconds", "Action par capteur : durée pendant laquelle l'état doit tenir", "s", 1, 300, GROUP_ENGINE),
    SettingField("sensorReadMinSeconds", "Console du capteur : délai minimum entre deux « Lire »", "s", 1, 600, GROUP_ENGINE),
    SettingField("journalRetentionDays", "Conservation du journal", "jours", 7, 3650, GROUP_ENGINE),
    SettingField("onceTaskRetentionDays", "Suppression d'une tâche unique après son jour", "jours", 1, 365, GROUP_ENGINE),
    // Valeurs proposées à la création d'une tâche
    SettingField("defaultRepeatCount", "Nombre de répétitions proposé", "fois", 0, 10, GROUP_DEFAULTS),
    SettingField("defaultRepeatDelayMinutes", "Délai proposé entre deux répétitions", "min", 1, 240, GROUP_DEFAULTS),
    SettingField("sensorLoopIntervalMinutes", "Boucle d'un capteur : intervalle", "min", 1, 1440, GROUP_DEFAULTS),
    SettingField("sensorLoopMaxRuns", "Boucle d'un capteur : passages au maximum", "fois", 1, 100, GROUP_DEFAULTS),
    SettingField("sensorActionIntervalMinutes", "Action par capteur : intervalle proposé (boucle ou répétition)", "min", 1, 1440, GROUP_DEFAULTS),
    SettingField("sensorActionMaxRuns", "Action par capteur : passages proposés au maximum", "fois", 1, 100, GROUP_DEFAULTS),
    // Médias
    SettingField("mediaMaxMb", "Taille maximale d'un média", "Mo", 1, 5000, GROUP_MEDIA),
    SettingField("mediaTrashDays", "Conservation d'un média dans la corbeille", "jours", 1, 365, GROUP_MEDIA),
)

/** Valide l'identifiant et le mot de passe provisoire d'un nouvel aidant ; le message est prêt à afficher. */
fun newAidantProblem(login: String, password: String): String? = when {
    // The login is trimmed before matching, so " bob " passes; because the login is checked first,
    // a bad login hides any password problem.
    !loginPattern.matches(login.trim()) -> "Identifiant : 3 à 40 caractères (lettres, chiffres, . _ -)."
    // The password is not trimmed, so spaces count towards the minimum length.
    password.length < MIN_PASSWORD_LENGTH -> "Mot de passe provisoire : $MIN_PASSWORD_LENGTH caractères minimum."
    else -> null
}

/** Valide la phrase lue après chaque question ; le message est prêt à afficher. */
fun promptProblem(text: String): String? =
    if (text.trim().length > MAX_PROMPT_LENGTH) "La phrase est trop longue (120 caractères au plus)." else null

/** Lit un champ ; null si vide, non numérique ou hors plage. */
fun parseSetting(field: SettingField, text: String): Int? {
    // " 15 " gives 15, while an empty text, "1.5" or a number beyond the Int range gives null.
    val n = text.trim().toIntOrNull() ?: return null
    // Both bounds are inclusive: for editLockMinutes (1 to 60), "60" is kept, and "61" or "0"
    // gives null.
    return n.takeIf { it in field.min..field.max }
}

/** Message d'erreur du champ, ou null si la valeur est acceptable. */
fun settingProblem(field: SettingField, text: String): String? =
    if (parseSetting(field, text) != null) null
    else "${field.label} : un nombre entier entre ${field.min} et ${field.max} (${field.unit})."

/**
 * Seuls les réglages modifiés ; null si l'un d'eux est invalide.
 * Entrée des réglages absente (null) = inchangée.
 */
fun changedSettings(current: Map<String, Int>, edited: Map<String, String>): Map<String, Int>? {
    // An empty map means nothing changed, which is different from the null returned on an invalid
    // entry.
    val changed = mutableMapOf<String, Int>()
    // Because the loop walks SETTING_FIELDS, keys in edited that match no field are ignored.
    for (field in SETTING_FIELDS) {
        val text = edited[field.key] ?: continue
        // One invalid entry voids the whole result, even when the other entries are valid.
        val value = parseSetting(field, text) ?: return null
        // A key missing from current compares as null and so always counts as changed; with
        // catchUpMinutes at 5, "5" is skipped and "6" is kept.
        if (current[field.key] != value) changed[field.key] = value
    }
    return changed
}

// ─── Droits des aidants ────────────────────────────────────────────────────────────────────────

/** Droits cochables par un responsable. */
val DELEGABLE_RIGHTS: List<RightInfo> = listOf(
    RightInfo("view", "Voir le fil, le planning, l'état des appareils"),
    RightInfo("edit", "Créer et modifier tâches, sous-tâches, modèles"),
    RightInfo("delete", "Supprimer tâches et modèles"),
    RightInfo("upload", "Déposer des vidéos et audios"),
    RightInfo("deleteMedia", "Supprimer des médias"),
    RightInfo("run", "Lancer une tâche à la main, supprimer un jour"),
    RightInfo("call", "Appeler la personne aidée"),
    RightInfo("cameras", "Voir les caméras"),
    RightInfo("journal", "Voir le journal des réponses"),
    RightInfo("alerts", "Recevoir les alertes et l'escalade"),
    RightInfo("calendars", "Gérer les calendriers externes"),
    RightInfo("sensors", "Gérer les capteurs et les pièces"),
    RightInfo("settings", "Modifier les réglages du boîtier"),
)

/** Libellés des trois profils préparés. */
val PROFILE_LABELS: Map<String, String> = linkedMapOf(
    "proche" to "Proche",
    "lecture" to "Lecture seule",
    "cogestionnaire" to "Co-gestionnaire",
)

/** Nom du profil correspondant exactement, « Personnalisé » sinon. */
fun profileLabel(rights: Set<String>, profiles: Map<String, Set<String>>): String =
    profiles.entries.firstOrNull { it.value == rights }?.key?.let { PROFILE_LABELS[it] ?: it } ?: "Personnalisé"

/** Bascule un droit, en renvoyant l'ensemble résultant. */
fun withRight(rights: Set<String>, key: String, granted: Boolean): Set<String> =
    if (granted) rights + key else rights - key

/** Génère un mot de passe provisoire lisible d'au moins [MIN_PASSWORD_LENGTH] caractères. */
fun generatePassword(length: Int = MIN_PASSWORD_LENGTH + 2, random: SecureRandom = SecureRandom()): String {
    // Sous la longueur minimale, le mot de passe ne passerait pas la validation.
    val size = length.coerceAtLeast(MIN_PASSWORD_LENGTH)
    // Each character is drawn independently from the alphabet without ambiguous characters; with
    // the default length of 10, the result always passes the length check in newAidantProblem.
    val chars = CharArray(size) {
        // nextInt with the alphabet length as its bound returns 0 up to the length minus one,
        // which is always a valid index.
        PASSWORD_ALPHABET[random.nextInt(PASSWORD_ALPHABET.length)]
    }
    return String(chars)
}
