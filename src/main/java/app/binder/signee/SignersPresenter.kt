/*
 * Runs a signing flow for one document. startSigning picks the destination binder (the user's
 * current binder, or a local binder loaded first), copies the signature file into it, and hands
 * the copy to dispatchSigners. Each later step runs in the success callback of the step before it:
 * copyFile, then optionally assignElements per page with sendAssignedSigners, then sendSigners,
 * resolveFileName and attachFile, after which the view shows the file. The copy is kept in file,
 * so a later startSigning first cancels its invitation through helper and clears it. attach must
 * run before startSigning, and detach unregisters from EventBus and disconnects helper.
 */
package app.binder.signee

import com.belrazo.util.Log
import app.model.BinderMember
import app.model.Document2
import app.model.Element2
import app.model.Room
import app.model.SigningRequest
import app.model.UserBinder
import com.belrazo.binder.ui.common.BinderController
import app.meet.BinderFileManager
import app.meet.BinderInteractor
import app.meet.DocumentListLoader
import app.meet.ResultCallback
import board.LocalBoardManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.meet.BinderService
import event.BusEvent
import com.belrazo.binder.ui.chat.ChatController
import app.mvp.Presenter
import app.util.ItemUtils

class SignersPresenter : Presenter<SignatureView, Void> {
    /**
     * Set only through attachView and detachView; it is null after detachView, so every callback
     * reads it with safe calls.
     */
    var view: SignatureView? = null
        private set
    /**
     * Created in attach; because it is lateinit, any signing call made before attach throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mInteractorImpl: DocumentListLoader
    /**
     * Document returned by the last copyFile. While it is non-null, startSigning cancels its
     * invitation and sets it back to null before copying again.
     */
    private var file: Document2? = null
    /**
     * Created lazily by ensureHelper or replaced by loadUserBinder, and disconnected in detach.
     */
    private var helper: BinderInteractor? = null

    /**
     * Sorts signers into those already submitted and the rest, then sends element assignments
     * (only if some were submitted) and the signer list for the copied attachment.
     */
    private fun dispatchSigners(requestId: String, attachment: Document2, signers: List<SigningRequest>, documentName: String) {
        val instances: List<SigningRequest> = attachment.orderedSignees

        val submitSigners = ArrayList<String>()
        val allSigners = ArrayList<String>()
        val allSigneesIds = ArrayList<String>()

        val assignedSignees = ArrayList<Element2>()

        // Each request is paired with the orderedSignees entry at the request's position in
        // signers, so both lists are expected to follow the same order and instances must be at
        // least as long as signers.
        for (s in signers) {
            val newSigner = instances[signers.indexOf(s)]
            // Submitted signers contribute their signee id and elements. The others contribute
            // their signee id, plus the user id of their tempActor at the same index in
            // allSigneesIds.
            if (s.isSubmittedFlag) {
                submitSigners.add(newSigner.id)
                assignedSignees.addAll(newSigner.elements)
            } else {
                allSigners.add(newSigner.id)
                allSigneesIds.add(s.tempActor.userId)
            }
        }

        // Example: with three signers of which none is submitted, the copy goes straight to
        // sendSigners with three ids in each list. If one is submitted, its elements are assigned
        // first and the other two follow through sendSignersList.
        if (submitSigners.isEmpty()) submitSigners(requestId, attachment, allSigners, allSigneesIds, documentName) else {

            // Groups the submitted signers' elements by page, comparing currentSignaturePage with
            // the page id, so assignElements is called once per page that has at least one
            // element.
            for (page in attachment.pages) {
                val elementList: MutableList<Element2> = ArrayList<Element2>()
                for (element in assignedSignees) {

                    if (element.currentSignaturePage.equals(page.id)) {
                        elementList.add(element)
                    }
                }
                if (!elementList.isEmpty()) {
                    // Success is not awaited. sendSignersList below starts right after the
                    // requests are issued, whatever their outcome.
                    mInteractorImpl.assignElements(
                        attachment.objectId, page.id, elementList,
                        object : ResultCallback<Void> {
                            override fun onSuccess(result: Void?) {
                            }

                            override fun onError2(errCode: Int, message: String?) {
                                val view: SignatureView? = view
                                view?.hideProgress()
                                // The progress indicator is hidden and then made visible again
                                // only when the error code is 3000. The same pair ends every error
                                // callback in this class.
                                view?.setProgressVisible(errCode == 3000)
                            }
                        })
                }
            }

            sendSignersList(submitSigners, attachment, requestId, allSigners, allSigneesIds, documentName)
        }
    }

    /**
     * Sends both signer lists for the copy. Only on success does it move on to naming and
     * attaching the file.
     */
    private fun submitSigners(requestId: String, attachment: Document2, allSigners: List<String>, allSigneesIds: List<String>, documentName: String) {
        mInteractorImpl.sendSigners(requestId, attachment.id, allSigners, allSigneesIds,
            object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) {
                    uploadSignatureFile(attachment, documentName)
                }

                override fun onError2(errCode: Int, message: String?) {
                    val view: SignatureView? = view
                    view?.hideProgress()
                    view?.setProgressVisible(errCode == 3000)
                }
            })
    }

    /**
     * Cancels the invitation for the stored file and reports through callback. The first time, it
     * must first connect a new BinderInteractor to requestId and wait for its state change.
     */
    private fun ensureHelper(requestId: String, callback: ResultCallback<Void>) {
        val helperVal: BinderInteractor? = helper
        if (helperVal == null) {
            helper = BinderInteractor()
            helper?.addListener(object : BinderController.BinderListener {
                override fun onStateChanged(connect: Boolean) {
                    val attachment = file
                    if (attachment != null) {
                        // Reads file when the state change arrives, so if file was cleared in the
                        // meantime, nothing is cancelled and callback is never called.
                        helper?.cancelInvitation(attachment, callback)
                    }
                }

                override fun onMembersAdded(members: List<BinderMember>?) {}

                override fun onBinderLoaded() {}

                override fun onBinderUpToDate() {}

                override fun onLoadFailed(errCode: Int, message: String?) {}

                override fun onMembersUpdated(members: List<BinderMember>?) {}

                override fun onUpdateFailed(errCode: Int, message: String?) {}

                override fun onEvent(event: BinderController.Event?) {}

                override fun onBinderDeleted() {}

                override fun onCloseFailed(errCode: Int, message: String?) {}

                override fun onBinderUpdated() {}

                override fun onBinderClosed() {}

                override fun onMembersDeleted(members: List<BinderMember>?) {}

                override fun onProgress(progress: Int) {}

                override fun onBinderRenamed() {}

                override fun onPagesChanged() {}

                override fun onMemberActivity(member: BinderMember?, timestamp: Long) {}
            })
            // Starts the connection; the cancellation above runs only once this produces a state
            // change.
            helper?.fetchDetails(requestId, null)
        } else {
            // When a helper already exists, it is reused directly without reconnecting.
            file?.let { attachment ->
                helperVal?.cancelInvitation(attachment, callback)
            }
        }
    }

    // Falls back to a unique name when the expected name is already used more than once
    private fun resolveFileName(binder: String, expectedName: String, callback: ResultCallback<String>) {
        // Lists the files of the given binder through a short-lived BinderFileManager and always
        // answers through callback.onSuccess, even when the listing fails.
        val room = Room(binder)
        val loader = BinderFileManager()

        loader.sendRequest(room, null, null)
        loader.listPending(object : ResultCallback<List<Document2>> {
            override fun onSuccess(existingFiles: List<Document2>) {
                val names = ArrayList<String>(existingFiles.size)
                for (file in existingFiles) {
                    names.add(file.name)
                }
                // Counting stops at two. For example, names [a, b, a] with expectedName a give 2,
                // so a unique name is built from the full list.
                var repeatedCount = 0
                for (name in names) {
                    if (name == expectedName) {
                        ++repeatedCount
                    }

                    if (repeatedCount > 1) {
                        break
                    }
                }

                if (repeatedCount > 1) {
                    val altName = ItemUtils.makeUniqueName(expectedName, names) as String
                    callback.onSuccess(altName)
                } else {
                    // With zero or one match, the first listed name is returned, or expectedName
                    // when the binder has no files.
                    callback.onSuccess(if (names.isEmpty()) expectedName else names[0])
                }

                // The loader is closed only after the callback has run, on both paths.
                loader.close()
            }

            // A failed listing falls back to the requested name.
            override fun onError2(errCode: Int, message: String) {
                callback.onSuccess(expectedName)
                loader.close()
            }
        })
    }

    /**
     * Connects a fresh helper to the user's current binder and, once connected, restarts
     * startSigning with that binder as the destination and useCurrentUserBinder false, so it does
     * not loop back here.
     */
    private fun loadUserBinder(binder: String, attachment: String, signers: List<SigningRequest>, file: String) {
        BinderService.getInstance().boardService.getCurrentBinder(object : ResultCallback<UserBinder> {
            override fun onSuccess(response: UserBinder?) {
                // Any earlier connection is disconnected before being replaced, so only one helper
                // stays live.
                helper?.disconnect()
                helper = BinderInteractor()
                helper?.addListener(object : BinderController.BinderListener {
                    override fun onStateChanged(connect: Boolean) {
                        // The listener is set on a successful response, but response is nullable,
                        // so a null result would throw here.
                        startSigning(binder, response!!.id, attachment, signers, file, false)
                    }

                    override fun onMembersAdded(members: List<BinderMember>?) {}

                    override fun onBinderLoaded() {}

                    override fun onBinderUpToDate() {}

                    override fun onLoadFailed(errCode: Int, message: String?) {}

                    override fun onMembersUpdated(members: List<BinderMember>?) {}

                    override fun onUpdateFailed(errCode: Int, message: String?) {}

                    override fun onEvent(event: BinderController.Event?) {}

                    override fun onBinderDeleted() {}

                    override fun onCloseFailed(errCode: Int, message: String?) {}

                    override fun onBinderUpdated() {}

                    override fun onBinderClosed() {}

                    override fun onMembersDeleted(members: List<BinderMember>?) {}

                    override fun onProgress(progress: Int) {}

                    override fun onBinderRenamed() {}

                    override fun onPagesChanged() {}

                    override fun onMemberActivity(member: BinderMember?, timestamp: Long) {}
                })
                helper?.fetchDetails(response!!.id, null)
            }

            override fun onError2(errCode: Int, message: String) {
                if (view != null) {
                    view!!.hideProgress()
                    view!!.setProgressVisible(errCode == 3000)
                }
            }
        })
    }

    /**
     * Sends the submitted signers first and then the remaining ones through submitSigners, so the
     * two steps never overlap.
     */
    private fun sendSignersList(submitSigners: List<String>, attachment: Document2, requestId: String, allSigners: List<String>, allSigneesIds: List<String>, documentName: String) {
        mInteractorImpl.sendAssignedSigners(submitSigners, attachment,
            object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) {
                    submitSigners(requestId, attachment, allSigners, allSigneesIds, documentName)
                }

                override fun onError2(errCode: Int, message: String?) {
                    val view: SignatureView? = view
                    view?.hideProgress()
                    view?.setProgressVisible(errCode == 3000)
                }
            })
    }

    /**
     * The attachment's objectId is used as the binder whose existing files are checked for name
     * clashes.
     */
    private fun uploadSignatureFile(attachment: Document2, documentName: String) {
        val requestId = attachment.objectId
        resolveFileName(requestId, documentName, object : ResultCallback<String> {
            override fun onSuccess(fileName: String?) {
                mInteractorImpl.attachFile(attachment, fileName, null,
                    object : ResultCallback<Void> {
                        override fun onSuccess(v: Void?) {
                            val view: SignatureView? = view
                            view?.hideProgress()
                            // The last step of the chain: progress ends and the attached file is
                            // shown.
                            view?.showFile(attachment)
                        }

                        override fun onError2(errCode: Int, message: String?) {
                            val view: SignatureView? = view
                            view?.hideProgress()
                            view?.setProgressVisible(errCode == 3000)
                        }
                    })
            }

            override fun onError2(errCode: Int, message: String?) {
                val view: SignatureView? = view
                view?.hideProgress()
                view?.setProgressVisible(errCode == 3000)
            }
        })
    }

    /**
     * Entry point that may restart itself. After a cancellation, after a local binder is resolved,
     * or after the current binder connects, it calls itself again until it reaches copyFile.
     */
    fun startSigning(originalBinderId: String, dstBinderId: String, signatureFileId: String, signers: List<SigningRequest>,
                     title: String, useCurrentUserBinder: Boolean) {
        if (useCurrentUserBinder) {
            loadUserBinder(originalBinderId, signatureFileId, signers, title)
            return
        }

        view?.showProgress()

        // A stored copy from an earlier run is cancelled first. The restart happens whether
        // cancelling succeeds or fails, and file is cleared in both cases.
        val currentFile = file
        if (currentFile != null) {
            ensureHelper(dstBinderId, object : ResultCallback<Void> {
                override fun onSuccess(result: Void?) {
                    file = null
                    startSigning(originalBinderId, dstBinderId, signatureFileId, signers, title, useCurrentUserBinder)
                }

                override fun onError2(errCode: Int, message: String?) {
                    file = null
                    startSigning(originalBinderId, dstBinderId, signatureFileId, signers, title, useCurrentUserBinder)
                }
            })
            return
        }

        // A local destination is loaded first, and signing restarts with the binder id returned by
        // the load instead of dstBinderId.
        if (Room(dstBinderId).isLocal) {
            LocalBoardManager.loadBinder(dstBinderId, object : ResultCallback<String> {
                override fun onSuccess(binderId: String?) {
                    val boardService = BinderService.getInstance().boardService
                    boardService.getBinderByName(binderId!!, object : ResultCallback<UserBinder> {
                        override fun onSuccess(userBinder: UserBinder) {
                            Log.i("c", "queryBinder: success==$userBinder")
                            // A ChatController for the resolved binder is posted on the default
                            // EventBus before signing restarts.
                            EventBus.getDefault().post(ChatController(null, dstBinderId, userBinder))
                            startSigning(originalBinderId, binderId, signatureFileId, signers, title, useCurrentUserBinder)
                        }

                        override fun onError2(errCode: Int, message: String) {
                            Log.e("SelectSignersForContentPresent", "queryBinder: errorCode={}, message={}", errCode, message)
                            val view: SignatureView? = view
                            view?.hideProgress()
                            view?.setProgressVisible(errCode == 3000)
                        }
                    })
                }

                override fun onError2(errCode: Int, message: String?) {
                    val view: SignatureView? = view
                    view?.hideProgress()
                    view?.setProgressVisible(errCode == 3000)
                }
            })
            return
        }

        // The copy's fourth argument is true. The copied document is stored in file before
        // dispatching, so a later run can cancel it. A null document stops the chain without
        // hiding progress.
        mInteractorImpl.copyFile(originalBinderId, dstBinderId, signatureFileId, true, object : ResultCallback<Document2> {
            override fun onSuccess(document: Document2?) {
                file = document
                if (document != null) {
                    dispatchSigners(dstBinderId, document, signers, title)
                }
            }

            override fun onError2(errCode: Int, errMsg: String?) {
                val view: SignatureView? = view
                view?.hideProgress()
                view?.setProgressVisible(errCode == 3000)
            }
        })
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Only bus events with code 213 are handled; all others are ignored.
        if (event.code != 213) return

        view?.refreshSignees()
    }

    override fun attach(view: Void?) {
        mInteractorImpl = DocumentListLoader()
        EventBus.getDefault().register(this)
    }

    override fun attachView(view: SignatureView?) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    /**
     * Unregisters from the bus and closes the helper connection. view is cleared separately by
     * detachView.
     */
    override fun detach() {
        EventBus.getDefault().unregister(this)

        helper?.disconnect()
    }
}
