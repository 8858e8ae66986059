package app.docusign.model;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks for an embedded signing view of an envelope; the server fills in who signs. */
public class RecipientViewRequest {
    /** Where the signing view returns when it is done. */
    public String returnUrl = "about:blank";

    public String toJson() {
        try {
            return new JSONObject().put("return_url", returnUrl).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
