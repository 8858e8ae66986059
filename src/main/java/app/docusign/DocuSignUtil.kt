package app.docusign

import app.model.Transaction
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import we.Credentials

class DocuSignUtil {
    companion object {
        @JvmStatic
        fun deleteEnvelope(scope: CoroutineScope?, transaction: Transaction) {
            // Only type 75 transactions that have custom data send a request; all others return
            // silently.
            if (transaction.getType() == 75) {
                val json = transaction.getCustomData()
                if (json != null) {
                    val credentials = Credentials(json)
                    val envelopeId = json.optString("envelope_id", "")
                    val instance = DocuSignManager
                    val fileScope = scope ?: MainScope()
                    // Success and failure are only logged; the caller gets no result either way.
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
