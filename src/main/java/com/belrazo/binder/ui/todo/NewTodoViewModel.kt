package com.belrazo.binder.ui.todo

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.api.ApiClient
import app.core.ClientFactory
import app.meet.BinderTodoListInteractor
import app.meet.ResultCallback
import app.model.Room
import app.model.Task
import app.model.User
import app.action.Assignee
import app.protocol.ApiRequest
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import ui.BinderViewModel
import java.util.UUID

/**
 * The to-do editor of the new-action screen (action type 200, the binder to-do): a new to-do in the destination
 * conversation, a to-do added as a step of its flow (pendingStep), or an edit of an existing one
 * (activeItem). The screen fills the inherited fields before the editor opens: activeItem,
 * sourceItem (a template), commitBinderId (a title to start from, a message's text or a file's
 * name) and binderViewToken (a description to start from).
 */
class NewTodoViewModel : BinderViewModel() {

    /** The title as typed. */
    val title = MutableLiveData<String?>()

    /** The description as typed. */
    val description = MutableLiveData<String?>()

    /**
     * Fills the title and description once: from the to-do being edited (with its assignee), else
     * from the template, else from the values the screen was opened with.
     */
    fun start(destBinderId: String?) {
        if (binder == null && !destBinderId.isNullOrEmpty()) {
            binder = Room(destBinderId)
        }
        if (title.value != null) return
        activeItem?.assignee?.let { assignTo(it) }
        val from = activeItem ?: sourceItem
        title.value = from?.title?.takeIf { it.isNotEmpty() } ?: commitBinderId ?: ""
        description.value = from?.description?.takeIf { it.isNotEmpty() } ?: binderViewToken ?: ""
    }

    /** The member picked to do it (TodoAssigneesFragment), if any. */
    val assignee: User?
        get() = assignees.firstOrNull()?.user

    /** The to-do goes to user (or to nobody with null). */
    fun assignTo(user: User?) {
        assignees.clear()
        if (user != null) assignees.add(Assignee(null, user))
    }

    /** A to-do needs a title; nothing is sent without one. */
    fun canCommit(): Boolean = !title.value.isNullOrBlank()

    override fun commit() {
        if (!canCommit()) {
            fail(400, "A to-do needs a title")
            return
        }
        commitStateEvents.value = CommitStatus.COMMITTING
        when {
            activeItem != null -> commitNewWorkflow()
            pendingStep != null -> commitPendingStep()
            else -> commitAll()
        }
    }

    /** A new to-do in the destination conversation. */
    override fun commitAll() {
        createTodo { committed() }
    }

    /** The edited to-do gets the typed title and description. */
    override fun commitNewWorkflow() {
        val todo = activeItem ?: return
        val boardId = binder?.objectId?.takeIf { it.isNotEmpty() } ?: todo.binderId
        val req = ApiRequest("UPDATE_TODO")
        req.setRequestId(UUID.randomUUID().toString())
        req.setBinderId(boardId)
        req.setItemId(todo.id)
        req.addParam("name", title.value!!.trim())
        req.addParam("note", description.value?.trim() ?: "")
        assignee?.let { req.addParam("assignee", it.userId) }
        val client: ApiClient = ClientFactory.getApiClient()
        client.send(req) { resp, _ ->
            if (resp.isSuccess) committed() else fail(resp.errorCode, resp.errorMessage)
        }
    }

    /** The to-do is made in the conversation, then added to the flow as the pending step. */
    override fun commitPendingStep() {
        createTodo { task ->
            viewModelScope.launch {
                if (addFlowStep(task, null, binder?.objectId)) committed() else fail(500, "The step was not added")
            }
        }
    }

    /** A template starts the editor with its title and description. */
    override fun createSourceItem() {
        val template = sourceItem ?: return
        title.value = template.title
        description.value = template.description
    }

    private fun createTodo(then: (Task) -> Unit) {
        val room = binder
        if (room == null || room.objectId.isNullOrEmpty()) {
            fail(404, "No conversation to add the to-do to")
            return
        }
        val interactor = BinderTodoListInteractor()
        interactor.init(room, null)
        interactor.createTodoWithOptions(
            title.value!!.trim(), description.value?.trim(), null, -1, -1, false,
            object : ResultCallback<Task> {
                override fun onSuccess(task: Task) {
                    Log.d(TAG, "createTodo: created " + task.id)
                    val user = assignee
                    if (user == null) {
                        then(task)
                        return
                    }
                    // The new to-do is then handed to the picked member.
                    val req = ApiRequest("UPDATE_TODO")
                    req.setRequestId(UUID.randomUUID().toString())
                    req.setBinderId(room.objectId)
                    req.setItemId(task.id)
                    req.addParam("assignee", user.userId)
                    ClientFactory.getApiClient().send(req) { resp, _ ->
                        if (resp.isSuccess) then(task) else fail(resp.errorCode, resp.errorMessage)
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    fail(errorCode, message)
                }
            })
    }

    private fun committed() {
        commitStateEvents.postValue(CommitStatus.COMMITTED)
    }

    private fun fail(errorCode: Int, message: String?) {
        commitStateEvents.postValue(CommitStatus.FAILED)
        errorEvents.postValue(ActionCommitError(errorCode, message))
    }

    companion object {
        private const val TAG = "NewTodoViewModel"
    }
}
