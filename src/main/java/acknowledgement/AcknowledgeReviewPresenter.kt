/*
 * Connects the review screen to a TransactionSession for one transaction. initWith must run first:
 * it creates the session and forwards item additions, changes and removals to the view. bindView
 * attaches the view and loads the initial list through listMembers, dropping attachments whose
 * original file was deleted. detachView closes the session.
 */
package acknowledgement

import app.meet.TransactionSession
import app.meet.ResultCallback
import app.meet.SessionApi
import app.model.Binder2
import app.model.Transaction
import mvp.BasePresenter
import com.belrazo.util.Log

class AcknowledgeReviewPresenter : BasePresenter<AcknowledgeReviewView, Transaction>() {
    private var binderTransaction: Transaction? = null
    lateinit var interactor: SessionApi

    override fun detachView() {
        super.detachView()
        // interactor is set only by initWith, so that call must precede detachView.
        interactor.close()
    }

    fun initWith(transaction: Transaction?) {
        binderTransaction = transaction
        val session = TransactionSession()
        interactor = session
        // Step callbacks are left empty. Only attachment changes reach the view.
        session.setItemsListener(transaction, object : SessionApi.ItemsListener {
            override fun onStepsAdded(items: MutableList<Transaction.TransactionStep>?) {
            }

            override fun onStepsChanged(items: MutableList<Transaction.TransactionStep>?) {
            }

            override fun onStepsRemoved(items: MutableList<Transaction.TransactionStep>?) {
            }

            override fun onItemsAdded(list: MutableList<Binder2>?) {
                view.addAttachments(list)
            }

            override fun onItemsChanged(list: MutableList<Binder2>?) {
                view.refreshAttachments(list)
            }

            override fun onItemsRemoved(list: MutableList<Binder2>?) {
                view.removeAttachments(list)
            }
        })
    }

    override fun bindView(view: AcknowledgeReviewView?) {
        super.attachView(view)
        // Fetching starts right after attaching, so the result always has a view to deliver to
        // unless it is detached meanwhile.
        fetchAttachments()
    }

    private fun fetchAttachments() {
        interactor.listMembers(object : ResultCallback<List<Binder2>> {
            // Failures are only logged. The view keeps whatever list it already had.
            override fun onError3(errCode: Int, message: String) {
                Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errCode, message)
            }

            override fun onSuccess(item: List<Binder2>?) {
                Log.i(TAG, "fetchFlowAttachments: success")
                val acks: MutableList<Binder2> = ArrayList<Binder2>()
                if (item != null && !item.isEmpty()) {
                    // Skip attachments whose original file was deleted
                    for (ack in item) {
                        if (!ack.isOriginalFileDeleted) {
                            acks.add(ack)
                        }
                    }
                }
                // A null or empty result still sends an empty list, which clears the view's
                // attachments.
                view?.setAttachments(acks)
            }
        })
    }

    companion object {
        private var TAG: String = "AcknowledgeReviewContract.Presenter"
    }
}
