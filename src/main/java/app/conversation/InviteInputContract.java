/*
 * Presenter contract: it submits the chosen invite channel and reports which channels the settings
 * allow.
 */
package app.conversation;

import app.mvp.Presenter;

public interface InviteInputContract extends Presenter<InviteEditView, Object> {
    void submitInvite(boolean isEmailSelected, String email, String phoneNumber);

    boolean isSmsEnabled();

    boolean isEmailEnabled() ;

}
