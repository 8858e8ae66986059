package app.conversation;

import com.belrazo.util.Log;

import app.meet.ResultCallback;

import java.util.Map;

/**
 * Shows the owner-delegate prompt only when the settings hold this key with value true and a view
 * is attached (the member list's or the settings screen's, whichever presenter removed the
 * member). Errors are ignored.
 */
class OwnerCapCallback implements ResultCallback<Map<String, Object>> {
    final RemoveMemberCallback callback;

    @Override
    public void onSuccess(Map<String, Object> result) {
        String OWNER_DELEGATE = "has_board_owner_delegate";
        if (result.containsKey(OWNER_DELEGATE)) {
            // The value must be a non-null Boolean for this cast to succeed.
            boolean hasDelegate = (Boolean) result.get(OWNER_DELEGATE);
            if (callback.settingsPresenter != null) {
                Log.i("ConversationSettings", "fetchOwnerCap: value={}", hasDelegate);
                if (callback.settingsPresenter.view != null && hasDelegate) {
                    callback.settingsPresenter.view.showOwnerDelegate();
                }
                return;
            }
            Log.i(MemberListPresenter.TAG, "fetchOwnerCap: value={}", hasDelegate);
            if (callback.presenter.view != null && hasDelegate) {
                callback.presenter.view.showOwnerDelegate();
            }
        }
    }

    OwnerCapCallback(RemoveMemberCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError3(int errorCode, String errorMsg) {

    }
}
