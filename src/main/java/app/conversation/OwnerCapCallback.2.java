package app.conversation;

import com.belrazo.util.Log;

import app.meet.ResultCallback;

import java.util.Map;

/**
 * Shows the owner delegate option only when the fetched settings report it as true. Errors are
 * ignored.
 */
class OwnerCapCallback implements ResultCallback<Map<String, Object>> {
    final RemoveMemberCallback parent;

    OwnerCapCallback(RemoveMemberCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onSuccess(Map<String, Object> data) {
        if (data.containsKey("has_board_owner_delegate")) {
            // The value must be a non-null Boolean for this cast to succeed.
            boolean value = (boolean) data.get("has_board_owner_delegate");
            Log.i("ConversationSettings", "fetchOwnerCap: value={}", value);

            if (parent.presenter.view != null && value) {
                parent.presenter.view.showOwnerDelegate();
            }
        }
    }

    @Override
    public void onError3(int errorCode, String message) {

    }
}
