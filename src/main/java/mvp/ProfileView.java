package mvp;

import android.graphics.Bitmap;

import app.meet.PresenceApi;
import app.model.Account2;
import app.model.Feed;
import app.model.UserBinder;
import app.mvp.BaseView;
import entry.ListEntry;
import flow.FlowItem;
import interactor.QuotaInteractor;

import java.util.Collection;
import java.util.List;

/** The signed-in user's profile screen as its presenter sees it. */
public interface ProfileView extends BaseView {
    void onStateChanged(Account2 me);

    void onPresenceChanged(PresenceApi.PresenceStatus status, Account2 user);

    void onImageLoaded(Bitmap logo, boolean corner);

    void onSessionExpired();

    void onSsoLoginCleared();

    void onBindersLoaded(Collection<UserBinder> binders);

    void onItemsLoaded(List<ListEntry> addedConvs);

    void onUsersLoaded(List<ListEntry> users);

    void onMembersLoaded(List<ListEntry> users);

    void onFeedsLoaded(List<Feed> feeds);

    void onPresenceLoaded(PresenceApi.PresenceStatus status);

    void onCountChanged(int size);

    void onStatusChanged(int flag);

    /** The profile was loaded or changed. */
    default void showMyProfile(Account2 me) {
        onStateChanged(me);
    }

    /** A QR code of the user's "qrcode_url" tag, or null to hide it. */
    default void showQrCode(Bitmap code, boolean visible) {
        onImageLoaded(code, visible);
    }

    default void setSubscriptionItems(List<FlowItem> items) {
        addFlowItems(items);
    }

    default void addFlowItems(List<FlowItem> items) {
    }

    default void updateFlowItems(List<FlowItem> items) {
        addFlowItems(items);
    }

    default void updateBinders(Collection<UserBinder> binders) {
        onBindersLoaded(binders);
    }

    default void setPendingFeeds(List<Feed> feeds) {
        onFeedsLoaded(feeds);
    }

    default void showQuotas(QuotaInteractor.Quotas quotas, Account2 me) {
        onStateChanged(me);
    }

    /** Signed out: leaves the screen as an expired session does. */
    default void onLoggedOut() {
        onSessionExpired();
    }

    default void onAccountSwitched() {
        onSsoLoginCleared();
    }

    default void updateCallDuration(int seconds) {
    }

    default void updateCallType(int callType) {
        onStatusChanged(callType);
    }
}
