package app.docusign.model

import com.google.gson.annotations.SerializedName

/** The DocuSign account of the user who linked it. */
class AccountsResponse {
    @SerializedName("account_id")
    var accountId: String? = null
    @SerializedName("account_name")
    var accountName: String? = null
    var account: Account? = null

    class Account {
        @SerializedName("base_uri")
        var baseUri: String? = null
    }
}
