/*
 * The event editor's calls to the box: save creates or updates on the read version, delete removes
 * the whole event, and deleting one day skips that occurrence only.
 */
package fr.alvoro.creator

/** Crée l'événement, ou enregistre la modification sur la version lue. */
suspend fun saveEvent(existing: CreatorEvent?, api: CreatorApi, draft: EventDraft): CreatorEvent =
    if (existing == null) api.createEvent(draft)
    else api.updateEvent(existing.id, existing.version, draft)

/** Supprime l'événement entier (tous ses jours). */
suspend fun deleteEvent(api: CreatorApi, existing: CreatorEvent) {
    api.deleteEvent(existing.id)
}

/** Retire un seul jour (ISO `yyyy-MM-dd`) d'un événement récurrent. */
suspend fun deleteEventOnDay(api: CreatorApi, existing: CreatorEvent, date: String) {
    api.skipEventDay(existing.id, date)
}
