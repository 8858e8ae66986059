/*
 * Finishes setting up the action view model after a binder sync. It copies the loaded binder's id
 * into the view model's temporary binder, binds services, registers items with the content service
 * and starts chat requests. It then attaches or copies a pending target binder, caches the next
 * step if one is pending, and calls commitAll. The result flag is never read. tempBinder.objectId
 * is set first because the registration, chat and copy calls below all read it.
 */
package com.belrazo.binder.ui.action

import app.content.ContentCustomDataProvider
import app.meet.BinderFileManager
import app.meet.ChatService
import app.meet.RemoteApi
import app.meet.ResultCallback
import app.model.BinderFile
import app.model.UserBinder
import app.selectaction.StepSelectViewModel
import app.meet.BinderService
import com.belrazo.util.Log

internal class BinderLoadSuccessCallback(
    private val viewModel: ActionViewModel<*>,
    private val tempBinder: UserBinder
) : RemoteApi.EmptySyncListener() {
    companion object {
        private const val TAG = "ActionViewModel"
    }

    override fun onSyncCompleted(result: Boolean) {
        Log.d(TAG, "onBinderLoadSuccess: ")
        viewModel.tempBinder.objectId = tempBinder.id
        viewModel.bindUserService(BinderService.getInstance().userService)
        // The !! throws NullPointerException if bindUserService has left contentService null; the
        // same holds for chatService below.
        val contentService = viewModel.contentService!!
        contentService.registerItem(viewModel.tempBinder)
        contentService.setListener(viewModel)
        contentService.registerItemWithCallback(viewModel.binder, ContentCustomDataProvider.DEFAULT)
        viewModel.setFileManager(BinderFileManager())
        val chatService = viewModel.chatService!!
        chatService.sendRequest(viewModel.tempBinder, viewModel, null as ChatService.ResultListener?)
        // A successful listing is ignored, and an error is only logged.
        chatService.listItems(null, object : ResultCallback<List<BinderFile>> {
            override fun onSuccess(subFiles: List<BinderFile>) {
            }

            override fun onError3(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
            }
        })

        // The target becomes an attachment owned by the current binder, with an empty owner id if
        // there is no binder. It is added directly when lastError.errorCode is 200 and copied into
        // the temporary binder otherwise. The id is cleared afterwards in every case.
        val targetBinderId = viewModel.targetBinderId
        if (targetBinderId != null) {
            val attachment = BinderFile().apply {
                binderId = targetBinderId
                ownerId = viewModel.binder?.objectId ?: ""
            }
            if (viewModel.lastError.errorCode == 200) {
                viewModel.addAttachmentFrom(attachment)
            } else {
                viewModel.copyFilesFrom(viewModel.binder?.objectId ?: "", listOf(attachment), null, viewModel.tempBinder.objectId, null)
            }
        }
        viewModel.targetBinderId = null

        if (viewModel.pendingStep != null) {
            // cache current step (next step to be executed) info
            val singleItem = StepSelectViewModel.getInstance()
            viewModel.orderNumber = singleItem?.progress ?: 0f
            viewModel.cachedWorkflow = singleItem?.cachedKey
            viewModel.cachedStep = singleItem?.resolveStep()
            viewModel.cachedStepIndex = singleItem?.cachedStepIndex
            Log.d(
                TAG, "onBinderLoadSuccess: cachedStepOrder=${viewModel.orderNumber}, cachedFlow=${viewModel.cachedWorkflow}, cachedNextStep=${viewModel.cachedStep}"
            )
        }
        Log.d(TAG, "onBinderLoadSuccess: actionTemplate=${viewModel.sourceItem}")
        viewModel.commitAll()
    }
}
