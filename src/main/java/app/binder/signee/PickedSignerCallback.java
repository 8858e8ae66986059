/*
 * Relays the result of an asynchronous reassignment check to the signer-selection fragment. On
 * success, the stored result and signer go to handlePickedSigner. On failure, the fragment opens
 * its error dialog, with the text chosen by whether the code is 3000.
 */
package app.binder.signee;

import androidx.activity.result.ActivityResult;

import app.model.User;

import app.meet.ResultCallback;

class PickedSignerCallback implements ResultCallback<Boolean> {
    final SelectSignersFragment fragment;
    final ActivityResult result;
    final User signer;

    PickedSignerCallback(SelectSignersFragment fragment, ActivityResult result, User signer) {
        this.fragment = fragment;
        this.result = result;
        this.signer = signer;
    }

    @Override
    public void onSuccess(Boolean inDocs) {
        fragment.handlePickedSigner(result, signer);
    }

    @Override
    public void onError3(int error, String reason) {
        fragment.setSignButtonEnabled(error == 3000);
    }
}
