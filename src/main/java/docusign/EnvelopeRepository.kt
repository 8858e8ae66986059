package docusign

import app.docusign.DocuSignManager
import app.model.Transaction
import kotlinx.coroutines.CoroutineScope
import we.Credentials

/** The DocuSign envelopes of DocuSign actions. */
object EnvelopeRepository {

    /** Voids the action's envelope with the DocuSign link it was made with. */
    fun deleteEnvelope(scope: CoroutineScope, transaction: Transaction) {
        val credentials = transaction.getCredentialsData()?.let { Credentials(it) }
        DocuSignManager.deleteEnvelope(scope, transaction.getEnvelopeId(), credentials, null, null)
    }
}
