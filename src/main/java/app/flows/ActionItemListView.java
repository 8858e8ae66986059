/*
 * View contract for the action-item list screen, driven by a presenter that pushes titles, counts,
 * item collections and section data. Rows change through separate add, update, insert, remove and
 * replace calls, plus clearItems, and the screen can also show grouped lists such as today, done,
 * later, overdue, pending and completed. showBusy and hideBusy have default bodies that forward to
 * the progress methods.
 */
package app.flows;

import android.graphics.Bitmap;

import app.model.BinderMember;
import app.model.Contact;
import app.model.Feed;
import app.model.UserBinder;

import app.mvp.BaseView;

import java.util.Collection;
import java.util.List;

public interface ActionItemListView extends BaseView {
    void showTitle(String binder2);

    void showBinder(BinderMember binder2);

    void showCount(int size);

    void showProgress();

    void hideProgress();

    /** Busy while a call or meet request runs: the progress state. */
    default void showBusy() {
        showProgress();
    }

    /**
     * Mirrors showBusy, so an implementation that overrides one should override the other to keep
     * the two states paired.
     */
    default void hideBusy() {
        hideProgress();
    }

    /** Adds rows for new items. */
    void addItems(Collection<UserBinder> items);

    /** The org's capabilities changed: redraw what depends on them. */
    void updateCapabilities();

    void updateItems(Collection<UserBinder> items);

    void insertItems(Collection<UserBinder> items);

    void removeItems(Collection<UserBinder> items);

    void replaceItems(Collection<UserBinder> items);

    void showRefresh();

    void setLoading(boolean loading);

    void clearItems();

    void showItem(UserBinder item);

    /**
     * Takes the page entries together with a size and a range value, as showRange does for
     * UserBinder lists.
     */
    void showPage(List<PageEntry> documents, int size, int range);

    void showSignatures(List<QuickLink> actionsState);

    void showRequests(List<QuickLink> actionsState);

    void showThumbnail(Bitmap bitmap, boolean visible);

    void showAction(String status, UserBinder binder2, BinderMember user);

    void showMembers(List<QuickLink> actionsState);

    void showTransactions(List<QuickLink> actionsState);

    void showEmptyState();

    /**
     * Receives the per-section lists and their counts bundled in one ActionItemSections object.
     */
    void showSections(ActionItemSections sections);

    void showToday(List<UserBinder> userBinders);

    void showDone(List<UserBinder> userBinders);

    void showLater(List<UserBinder> userBinders);

    void showAttachments(List<Contact> attachments);

    void showFiles(List<Feed> attachments);

    void showLinks(List<Contact> attachments);

    void showEvents(List<Feed> attachments);

    void showHistory(List<QuickLink> actionsState);

    void showFilters(List<UserBinder> items);

    void showReplies(List<QuickLink> actionsStates);

    void showOverdue(List<UserBinder> items);

    void showRange(List<UserBinder> items, int size, int range);

    void showPending(List<UserBinder> items);

    void showCompleted(List<UserBinder> items);

    /**
     * Takes three separate counts, in this order: overdue, today, week.
     */
    void showCounts(int overdue, int today, int week);

    void showGroup(List<UserBinder> items, boolean group, int size);

    void showNotes(List<Contact> notes);

    void showChats(List<Contact> notes);
}
