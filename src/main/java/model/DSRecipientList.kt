package model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import org.json.JSONObject

/** The recipients of a DocuSign envelope: signers, and carbon copies. */
class DSRecipientList {
    @SerializedName("status")
    var responseCode: String? = null
    var data: Response? = null

    class Response {
        /** The envelope's own recipients. */
        var recipients: List<Item>? = null
        /** Recipients from the user's favourites. */
        var items: List<Item>? = null
    }

    data class Item(
        @SerializedName("recipient_id") val recipientId: String? = null,
        val name: String? = null,
        var email: String? = null,
        @SerializedName("client_user_id") val clientUserId: String? = null,
        @SerializedName("routing_order") val routingOrder: Int? = null,
        @SerializedName("recipient_type") val recipientType: String? = null,
        val status: String? = null,
        var isFavorite: Boolean = false,
        var isUnassigned: Boolean = false,
        @SerializedName("display_name") var displayName: String? = name
    ) : Serializable {
        val isCarbonCopy: Boolean get() = recipientType == "carbon_copies"
        val isApprover: Boolean get() = recipientType == "certified_deliveries"
        val isInPerson: Boolean get() = recipientType == "in_person_signers"
        val isCompleted: Boolean get() = status == "completed"

        fun getId(): String? = recipientId

        /** The assigned member's user id once sent; until then the signer's key among the picks (its recipient id). */
        @SerializedName("user_id") var userId: String? = null
            get() = field ?: recipientId

        /** A completed recipient can no longer be reassigned. */
        fun isLocked(): Boolean = isCompleted

        fun toJson(): JSONObject = JSONObject()
            .put("recipient_id", recipientId)
            .put("name", name)
            .put("email", email)
            .put("client_user_id", clientUserId)
            .put("routing_order", routingOrder)
    }
}
