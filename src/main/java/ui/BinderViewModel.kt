package ui

import app.model.Task
import com.belrazo.binder.ui.action.ActionViewModel

/**
 * The view model of a binder to-do editor (the legacy to-do: one assignee, none needed outside a
 * user binder), as the assignee pages tell it apart from transaction actions.
 */
abstract class BinderViewModel : ActionViewModel<Task>() {
    /** 10 when the assignees must be checked for service accounts (they can't take the to-do). */
    var memberCheckMode = 0
}
