package app.meet;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import app.core.ClientFactory;
import app.model.Page;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

public class RequestConfig {

    /** Turns a note page's auto-save on or off: its auto_save_note page tag, "1" or "0". */
    public void updateNoteAutoSave(Page page, boolean enabled, ResultCallback<Void> callback) {
        JSONObject tags = new JSONObject((Map<?, ?>) page.getPageTags());
        try {
            tags.put("auto_save_note", enabled ? "1" : "0");
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        ApiRequest req = new ApiRequest("BOARD_UPDATE_PAGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setBinderId(page.getObjectId());
        req.setItemId(page.getId());
        req.put("page_tags", tags.toString());
        ClientFactory.get().send(req, (resp, msg) -> {
            if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                callback.onSuccess(null);
            } else {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        });
    }
}
