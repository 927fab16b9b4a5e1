package fr.alvoro.creator

/** Paramètres et rappels de l'écran d'édition d'une tâche. */
class EditorUi(
    val api: CreatorApi,
    val state: CreatorState,
    val existing: CreatorTask?,
    val parent: CreatorTask?,
    val form: TaskForm,
    val onForm: (TaskForm) -> Unit,
    val readOnly: Boolean,
    val busy: Boolean,
    val problems: List<String>,
    val failure: String?,
    val info: String?,
    val onSave: () -> Unit,
    val onOpenSuite: (CreatorTask) -> Unit,
    val onNewSuite: () -> Unit,
    val onSuiteFromTemplate: () -> Unit,
    val onRunNow: () -> Unit,
    val onSaveTemplate: () -> Unit,
    val onDelete: () -> Unit,
    val onKeyboardDone: () -> Unit = {},
    /** Crée des suites, une par [LinkKind] demandé. */
    val onCreateSuites: (List<LinkKind>) -> Unit = {},
    /** Vrai si l'enregistrement en brouillon est proposé. */
    val canDraft: Boolean = false,
    /** Enregistre le formulaire comme brouillon. */
    val onSaveDraft: () -> Unit = {},
    /** Problèmes signalés sur les étapes. */
    val stepProblems: List<StepProblem> = emptyList(),
    /** Vrai dès qu'un champ diffère de l'enregistré. */
    val dirty: Boolean = false,
    /** Restaure le jour indiqué. */
    val onRestoreDay: (String) -> Unit = {},
)
