/*
 * Handles the first page of a search started by runSearch. A reply is shown only while the
 * presenter is in search mode and its keyword and scope still equal the teamId and owner given at
 * construction. For external searches, a service-account current user is added when includeHidden
 * is set and they match the keyword, and the list is then sorted. Results go to updateList
 * directly or, when skipLookup is false, through ContactsLoadCallback so that matching binders are
 * merged in first.
 */
package app.contacts;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.meet.SessionManager;
import app.model.User;

import java.util.List;

// This callback will ignore response from old request
class SearchCallback extends AbstractTeamEntry {
    final ContactListPresenter presenter;
    final ContactScope requestedScope;
    final String keyword;
    /**
     * Copied from needCheckCache in runSearch. When true, the binder merge is skipped.
     */
    final boolean skipLookup;
    final boolean showInactive;

    SearchCallback(ContactListPresenter p, String curKeyword, ContactScope curType, ContactScope scope, String key, boolean skip, boolean showInactive) {
        super(curKeyword, curType);
        this.presenter = p;
        this.requestedScope = scope;
        this.keyword = key;
        this.skipLookup = skip;
        this.showInactive = showInactive;
    }

    /**
     * Errors are sent to the view without the staleness check, so an older search that fails can
     * still show its error.
     */
    @Override
    public void onError(int errCode, String errMsg) {
        if (presenter.view != null) {
            presenter.view.showError(errCode, errMsg);
        }
    }

    @Override
    public void onPage(List<User> contacts, boolean hasMore, long nextStartSequence) {
        if (!presenter.searchMode) {
            Log.d(ContactListPresenter.TAG, "searchByKeyword : mIsSearchModel" + presenter.searchMode);
            if (presenter.view != null) {
                presenter.view.hideLoading();
            }
            return;

        } else if (!TextUtils.equals(presenter.keyword, teamId)
                || presenter.contactType != owner) {
            Log.d(ContactListPresenter.TAG, "searchByKeyword : mKeyword + " + presenter.keyword + " mCurrentType = " + presenter.contactType);
            if (presenter.view != null) {
                presenter.view.hideLoading();
            }
            return;
        }

        List<User> items;
        if (requestedScope == ContactScope.EXTERNAL) {
            User owner = SessionManager.getInstance().getCurrentUser();
            if (presenter.includeHidden && owner.isServiceAccount() && ContactListPresenter.matchesKeyword(keyword, owner)) {
                // The reply's own list is modified before it is shown.
                contacts.add(owner);
            }

            if (owner.isServiceAccount()) {
                items = ContactListPresenter.sortAndUnwrap(contacts);
            } else {
                items = contacts;
            }
        } else {
            items = contacts;
        }

        if (skipLookup) {
            presenter.updateList(items, nextStartSequence, hasMore, keyword, showInactive);
        } else {
            SessionManager.getInstance().loadBinders(new ContactsLoadCallback(this, items, nextStartSequence, hasMore));
        }
    }
}
