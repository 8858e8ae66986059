package clientgroup;

import app.mvp.Presenter;

/** Presenter of the profile detail screen. */
public interface SignatureHelper extends Presenter<MentionUtils, Void> {

    boolean isNotifySettingAvailable();

    void clearView();

    /** The screen a document is signed on: told of signers, fields and the signing state. */
    interface SignatureListener extends choice.ChoiceListener {
        void onSignatureStateChanged(boolean allSigned);

        void onSignatureChanged(app.model.Element2 element);

        void onSignNowClicked(app.model.Document2 document);

        void onSelected(app.model.SigningRequest signingRequest, int position, boolean showCancel);

        void updateSigner();

        void onSignersUpdated(java.util.List<app.model.Element2> elements);

        float getSignBarHeight();

        void onReviewClosed();

        void saveTouchPosition(float x, float y);

        void onClearRequested();

        boolean onTextEntered(String text);

        boolean isEditable();

        int getBrandingColor();

        void onFitPage();
    }
}
