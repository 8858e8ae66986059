package api;

import com.google.gson.annotations.SerializedName;

/** What a new envelope is made from: a template and its signers. */
public class EnvelopeDefinition {

    /** A signer of the envelope, in the shape the integration server's "signers" list takes. */
    public static class Signer {
        @SerializedName("recipient_id")
        private final String recipientId;
        @SerializedName("name")
        private final String name;
        @SerializedName("email")
        private final String email;
        @SerializedName("client_user_id")
        private final String clientUserId;

        public Signer(String recipientId, String name, String email, String clientUserId) {
            this.recipientId = recipientId;
            this.name = name;
            this.email = email;
            this.clientUserId = clientUserId;
        }

        public String getRecipientId() {
            return recipientId;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getClientUserId() {
            return clientUserId;
        }
    }
}
