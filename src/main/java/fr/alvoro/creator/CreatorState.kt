/*
 * Holds the creator screen's Compose state and runs its actions. Every var is observable state the
 * UI reads, and actions launch their IO in a coroutine scope the caller supplies. Event changes go
 * through applyEventState, which calls the API and then refresh. Recurring events first park a
 * request in scopeAsk so the user can pick the scope. refresh reloads the tasks, secondary lists
 * and planning, then always reloads the unsent outbox and clears loading. Every failure is routed
 * to report, which sets error and unreachable.
 */
package fr.alvoro.creator

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.alvoro.core.ApiException
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * État Compose + actions du Créateur : les tâches (hors actions sondes),
 * les listes réf., les événements, l'outbox des envois en attente
 * (`unsent`), le refresh global.
 */
class CreatorState(
    val api: CreatorApi,
    val unsent: UnsentKeeper? = null,
) {
    var tasks by mutableStateOf<List<CreatorTask>>(emptyList())
    /** Actions sondes, séparées des tâches ordinaires. */
    var sensorTasks by mutableStateOf<List<CreatorTask>>(emptyList())
    /**
     * Recomputed on each read, with normal tasks first and sensor actions after; Compose still
     * tracks the two state reads inside it.
     */
    val allTasks: List<CreatorTask> get() = tasks + sensorTasks
    var aidants by mutableStateOf<List<BoxAidant>>(emptyList())
    var media by mutableStateOf<List<MediaItem>>(emptyList())
    var events by mutableStateOf<List<CreatorEvent>>(emptyList())
    /** Événements planifiés (de la veille à J+60) pour la liste du volet. */
    var planning by mutableStateOf<List<PlanningEvent>>(emptyList())
    /** Filtre catégorie : afficher/masquer les tâches ou les événements
     *  planifiés dans la liste du volet. */
    var showTasks by mutableStateOf(true)
    var showEvents by mutableStateOf(true)
    /** Un contrôle d'état d'un événement RÉCURRENT attend le choix
     *  « cet événement / tous ». Null = aucun. */
    var scopeAsk by mutableStateOf<EventScopeAsk?>(null)
    /**
     * Read once from the keeper at construction; empty when no keeper is given.
     */
    var unsentTasks by mutableStateOf(unsent?.list().orEmpty())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var unreachable by mutableStateOf(false)

    // ——— Actions (IO dans une coroutine) ———

    fun applyEventState(
        scope: CoroutineScope,
        event: PlanningEvent,
        date: String?,
        visible: Boolean?,
        enabled: Boolean?,
    ) {
        // Failures from both the API call and the refresh that follows are caught here and handed
        // to report, so the launched coroutine does not fail.
        scope.launch {
            try {
                api.setEventState(event, date, visible, enabled)
                refresh()
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    /** Un événement récurrent demande d'abord la portée du changement ;
     *  sinon l'état est appliqué directement. */
    fun toggleEvent(scope: CoroutineScope, event: PlanningEvent, visible: Boolean?, enabled: Boolean?) {
        // The direct path passes a null date, and nothing in this class clears scopeAsk once it is
        // set.
        if (event.recurring) {
            scopeAsk = EventScopeAsk(event, visible, enabled)
        } else {
            applyEventState(scope, event, null, visible, enabled)
        }
    }

    suspend fun refresh() {
        loading = true
        try {
            try {
                // If the task call throws, no other list is reloaded and every list keeps its
                // previous value.
                val (normal, sensor) = splitSensorActions(api.tasks())
                tasks = normal
                sensorTasks = sensor
                // Les listes secondaires gardent leur dernière valeur si leur
                // appel échoue.
                aidants = runCatching { api.aidants() }.getOrElse { aidants }
                media = runCatching { api.media() }.getOrElse { media }
                events = runCatching { api.events() }.getOrElse { events }
                val today = LocalDate.now()
                // The window runs from yesterday to 60 days ahead, sent as ISO yyyy-MM-dd strings
                // by LocalDate.toString.
                planning = runCatching {
                    api.planningEvents(today.minusDays(1).toString(), today.plusDays(60).toString())
                }.getOrElse { planning }
                // Reached only when tasks loaded, so a failed secondary call never sets error.
                error = null
                unreachable = false
            } catch (e: Exception) {
                report(e)
            }
        } finally {
            // Runs on success, failure or cancellation, so the outbox list and loading never stay
            // stale.
            reloadUnsent()
            loading = false
        }
    }

    fun reloadUnsent() {
        unsentTasks = unsent?.list().orEmpty()
    }

    /** Affiche le libellé d'erreur et marque la Box injoignable le cas échéant. */
    fun report(failure: Throwable) {
        error = creatorMessage(failure)
        // True only for an ApiException flagged unreachable; any other Throwable resets it to
        // false.
        unreachable = (failure as? ApiException)?.unreachable == true
    }

    /** Montre ou cache la tâche (`POST /tasks/{id}/flag`), puis recharge. */
    suspend fun setVisible(task: CreatorTask, visible: Boolean) = setFlag(task.id, "visible", visible)

    /** Active ou désactive la tâche (`POST /tasks/{id}/flag`), puis recharge. */
    suspend fun setEnabled(task: CreatorTask, enabled: Boolean) = setFlag(task.id, "enabled", enabled)

    private suspend fun setFlag(taskId: String, flag: String, value: Boolean) {
        try {
            api.setFlag(taskId, flag, value)
            refresh()
        } catch (e: Exception) {
            report(e)
        }
    }

    /** Les tâches ont changé sur le boîtier : recharge, puis [onDone]. */
    suspend fun onTasksChanged(onDone: () -> Unit) = refreshThenDone(this, onDone)

    /**
     * Renvoie une tâche non envoyée. Envoyée, elle quitte la file et les listes sont rechargées ;
     * en conflit, elle reste (marquée) et le renvoi compte comme abouti. Boîtier injoignable ou
     * refus : échec portant le message, la tâche reste.
     */
    suspend fun retryUnsent(task: UnsentTask): Result<RetryResult> {
        val keeper = checkNotNull(unsent)
        return when (val result = keeper.unsent.retry(task, api)) {
            is RetryResult.Sent -> { refresh(); Result.success(result) }
            is RetryResult.Conflict -> Result.success(result)
            is RetryResult.StillUnsent -> Result.failure(Exception(result.message))
            is RetryResult.Rejected -> Result.failure(Exception(result.message))
        }
    }
}

/**
 * Runs in the screen's scope without waiting for the result. For example, onScheduled(true) calls
 * setFlag(id, "is_periodic", true) and then refresh, so the row shows the box's stored value. Any
 * exception from either call goes to state.report.
 */
internal fun toggle(scope: CoroutineScope, state: CreatorState, taskId: String, flag: String, value: Boolean) {
    scope.launch {
        try {
            state.api.setFlag(taskId, flag, value)
            state.refresh()
        } catch (e: Exception) {
            state.report(e)
        }
    }
}
