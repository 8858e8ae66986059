package we

import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * The DocuSign link of the signed-in user, as stored in the user's integration tag (snake_case
 * JSON keys). Equal credentials mean an unchanged link.
 */
data class Credentials(
    @SerializedName("auth_id") val authId: String? = "",
    @SerializedName("account_id") val accountId: String? = "",
    @SerializedName("account_name") val accountName: String? = "",
    @SerializedName("base_uri") val baseUri: String? = "",
    @SerializedName("creator_user_id") val creatorUserId: String? = null,
    @SerializedName("user_id") val userId: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("refresh_token") val refreshToken: String? = null
) {
    constructor(json: JSONObject) : this(
        json.optString("auth_id", ""),
        json.optString("account_id", ""),
        json.optString("account_name", ""),
        json.optString("base_uri", ""),
        json.optString("creator_user_id").ifEmpty { null },
        json.optString("user_id").ifEmpty { null },
        json.optString("email").ifEmpty { null },
        json.optString("refresh_token").ifEmpty { null }
    )
}
