/*
 * Gates and cleans up type-75 transactions using only the transaction's custom JSON. prepare
 * reports whether that JSON holds a non-empty envelope_id. deleteEnvelope builds Credentials from
 * the same JSON and passes the id to DocuSignManager, only logging the outcome.
 */
package app.docusign

import app.model.Transaction
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import we.Credentials

class DocuSignUtil {
    companion object {
        /**
         * Checks a transaction before its step is sent: a DocuSign transaction (type 75) needs
         * its envelope. Any other transaction is ready as it is.
         */
        @JvmStatic
        fun prepare(scope: CoroutineScope?, transaction: Transaction): Boolean {
            if (transaction.getType() != 75) return true
            // A missing custom-data object and a missing key both become the empty string, so they
            // are handled alike.
            val envelopeId = transaction.getCustomData()?.optString("envelope_id", "") ?: ""
            if (envelopeId.isEmpty()) {
                Log.w("DocuSignUtil", "prepare: no envelope for transaction ${transaction.getId()}")
            }
            return envelopeId.isNotEmpty()
        }

        /**
         * Only type-75 transactions with custom data start a delete; all others do nothing. The
         * call returns before the delete finishes, and success or failure only reaches the log.
         */
        @JvmStatic
        fun deleteEnvelope(scope: CoroutineScope?, transaction: Transaction) {
            if (transaction.getType() == 75) {
                val json = transaction.getCustomData()
                if (json != null) {
                    val credentials = Credentials(json)
                    val envelopeId = json.optString("envelope_id", "")
                    val instance = DocuSignManager
                    // When no caller scope is given, a new MainScope is created for this request.
                    val fileScope = scope ?: MainScope()
                    instance.deleteEnvelope(fileScope, envelopeId, credentials, {
                        Log.d("DocuSignUtil", "deleteEnvelope success")
                    }, { errorCode: Int, message: String? ->
                        Log.e("DocuSignUtil", "deleteEnvelope failed errorCode=$errorCode,message=$message")
                    })
                }
            }
        }
    }
}
