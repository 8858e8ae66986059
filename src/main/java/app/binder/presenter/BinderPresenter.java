package app.binder.presenter;

import event.BusEvent;

/**
 * The binder screen's presenter as the app's binder events reach it: each hook takes the event
 * (payload and extra as posted) about this binder.
 */
public interface BinderPresenter {

    void onContentLoaded(BusEvent event);

    void onEventIgnored(BusEvent event);

    void onBinderChangedEvent(BusEvent event);

    void onBinderCleared(BusEvent event);

    void onTitleChanged(BusEvent event);

    void onStartChatRequested(BusEvent event);

    void onMuteChanged(BusEvent event);

    void onNameChanged(BusEvent event);

    void onBinderRefreshed(BusEvent event);
}
