package api;

import com.google.gson.annotations.SerializedName;

/**
 * Asks the identity-verification service for the auth tokens of one integration action: the
 * action's inputs and where the action sits (binder, transaction, step, button).
 */
public class AuthTokenRequest {
    @SerializedName("inputs")
    private final String inputs;
    @SerializedName("board_id")
    private final String binderId;
    @SerializedName("transaction_sequence")
    private final long transactionSequence;
    @SerializedName("step_id")
    private final String stepId;
    @SerializedName("button_id")
    private final String buttonId;

    public AuthTokenRequest(String inputs, String binderId, long transactionSequence, String stepId, String buttonId) {
        this.inputs = inputs;
        this.binderId = binderId;
        this.transactionSequence = transactionSequence;
        this.stepId = stepId;
        this.buttonId = buttonId;
    }
}
