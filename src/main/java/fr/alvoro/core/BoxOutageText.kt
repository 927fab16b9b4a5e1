package fr.alvoro.core

/** Textes des bandeaux et notifications de panne du boîtier. */
object BoxOutageText {

    /** Texte d'une panne détectée par le serveur. */
    const val NEUTRAL =
        "Plus de nouvelles du boîtier : coupure de courant ou d'internet"

    fun title(resolved: Boolean) = if (resolved) "✅ Boîtier de retour" else ""

    private fun tabletText(label: String) =
        if (label.isBlank()) "Une tablette ne joint plus le boîtier et fonctionne seule."
        else "La tablette « $label » ne joint plus le boîtier et fonctionne seule."

    /** « résolu : le boîtier est revenu à … » */
    fun resolvedText(resolvedAt: Long, time: (Long) -> String) =
        "résolu : le boîtier est revenu à ${time(resolvedAt)}"

    /** Texte pour une panne active ou résolue. */
    fun text(outage: BoxOutage, time: (Long) -> String): String = when {
        outage.resolved -> resolvedText(outage.resolvedAt ?: outage.startedAt, time)
        outage.byServer -> NEUTRAL + if (outage.reopened) " (de nouveau)" else ""
        else -> tabletText(outage.tabletLabels.firstOrNull().orEmpty())
    }

    /** Titre et texte d'une notification système selon le type de panne ;
     *  null pour un type inconnu. */
    fun notification(kind: String, label: String, detail: String, resolvedAt: Long, time: (Long) -> String): Pair<String, String>? = when (kind) {
        "box_down" -> title(false) to detail.ifBlank { tabletText(label) }
        "box_down_resolved" -> title(true) to resolvedText(resolvedAt, time)
        else -> null
    }

    /** Identifiant de notification stable pour une panne donnée. */
    fun notificationId(outageId: String): Int = "outage|$outageId".hashCode()
}
