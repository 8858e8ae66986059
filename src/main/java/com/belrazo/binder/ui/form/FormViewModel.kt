/*
 * Holds the form that a form screen shows and builds the web URLs for it. initForm must run first,
 * because it sets the form that viewUrl, fillFormUrl and shareAsPdf read. It also sets the
 * subscriber that onCleared unsubscribes. viewType is set by callers and read by viewUrl.
 */
package com.belrazo.binder.ui.form

import androidx.lifecycle.ViewModel
import app.config.FeatureFlags
import app.meet.BinderInteractor
import app.meet.Reporter
import app.model.Attachment2
import app.model.Room
import app.model.Transaction
import app.action.ActionObjectSubscriber
import util.Logger

class FormViewModel : ViewModel() {
    private lateinit var objSubscriber: ActionObjectSubscriber
    lateinit var viewType: ViewType
    lateinit var form: Transaction
    var templatePreview: Boolean = false
    val viewUrl: String
        get() {
            // A form with a temporary board is opened by that board's id and view token, with the
            // preview flag taken from templatePreview. Otherwise the form's own boardId is used,
            // and the flag is added only when viewType is TEMPLATE_PREVIEW.
            if (form.hasTmpBoard()) {
                val workflowStep = form.workflowStep
                val boardId = workflowStep?.tmpBoardId ?: ""
                var url = "https://${FeatureFlags.domain()}/web/form/?boardId=${boardId}&view_token=${workflowStep?.tmpBoardViewToken}&transactionSeq=${form.transactionSeq}&requestType=VIEW_FORM"
                url = if (templatePreview) {
                    "$url&previewMode=isTemplatePreview"
                } else {
                    url
                }
                return url
            }
            return "https://${FeatureFlags.domain()}/web/form/?boardId=${form.boardId}&transactionSeq=${form.transactionSeq}&requestType=VIEW_FORM" + if (viewType == ViewType.TEMPLATE_PREVIEW) "&previewMode=isTemplatePreview" else ""
        }
    val fillFormUrl: String
        get() = "https://${FeatureFlags.domain()}/web/form/?boardId=${form.boardId}&transactionSeq=${form.transactionSeq}&requestType=FILL_FORM"

    fun initForm(form: Transaction) {
        Logger.d(TAG, "init: form=$form")
        this.form = form
        objSubscriber = ActionObjectSubscriber()
        objSubscriber.subscribe(form)
    }

    fun shareAsPdf(onSuccess: ((Attachment2) -> Unit)?, onError: ((Int, String?) -> Unit)?) {
        val attachment = form.attachment
        // With no attachment nothing happens, and neither callback is called.
        if (attachment != null) {
            Logger.d(TAG, "shareAsPdf: ")
            val room = Room(form.binder)
            val interactor = BinderInteractor(room)
            interactor.bindEvent(attachment, PublicViewUrlCallback(onSuccess, attachment, onError))
        }
    }

    /**
     * Ignores the three URLs it receives and passes the stored attachment to onSuccess. On error
     * it forwards the code and message to onError.
     */
    class PublicViewUrlCallback(private val onSuccess: ((Attachment2) -> Unit)?, private val attachment: Attachment2, private val onError: ((Int, String?) -> Unit)?) : Reporter {
        override fun reportEvent(viewUrl: String, pictureUrl: String, downloadUrl: String) {
            Logger.d(TAG, "onRequestPublicViewUrlSuccess: ")
            onSuccess?.invoke(attachment)
        }

        override fun reportError(code: Int, message: String?) {
            Logger.e(TAG, "onRequestPublicViewUrlFailed() called with: code = $code, message = $message")
            onError?.invoke(code, message)
        }
    }

    override fun onCleared() {
        objSubscriber.unsubscribe()
        super.onCleared()
    }

    companion object {
        private const val TAG = "FormViewModel"
    }
}
