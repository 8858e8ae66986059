/*
 * Presenter for action-item settings over an ActionItemDetailView: boolean settings, messages,
 * guide visibility.
 */
package app.flows;

import app.mvp.Presenter;

public interface ActionItemSettingsView extends Presenter<ActionItemDetailView, Void> {

    void setSetting(String key, Boolean value);

    void showMessage(String message);

    void setGuideVisible(boolean visible);
}
