package model

import com.google.gson.annotations.SerializedName

/** The reply to an envelope creation: status, the envelope, and the sender's view. */
class DocuSignResponse {
    @SerializedName("status")
    var responseCode: String? = null
    val status: String? get() = responseCode
    var message: String? = null
    var data: Envelope? = null
    @SerializedName("envelope_id")
    var envelopeId: String? = null
    @SerializedName("sender_view")
    var senderView: View? = null

    class Envelope {
        @SerializedName("envelope_id")
        var id: String? = null
    }

    class View {
        var url: String? = null
    }
}
