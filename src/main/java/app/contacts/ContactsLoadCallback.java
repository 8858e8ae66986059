/*
 * Handles the second stage of a search that needs binders. When the session's binders load, those
 * whose plain name contains the search keyword, ignoring case, are appended to the search results.
 * The combined list then goes to the presenter's updateList with the paging values saved from the
 * search reply. On failure, the results are passed on unchanged.
 */
package app.contacts;

import app.meet.ResultCallback;
import app.model.BinderUpdate;
import app.util.UserNameUtil;
import app.util.StringUtils;

import java.util.List;

class ContactsLoadCallback implements ResultCallback<List<BinderUpdate>> {
    final SearchCallback searchCallback;
    final List results;
    final long sequence;
    final boolean hasMore;

    ContactsLoadCallback(SearchCallback callback, List results, long seq, boolean more) {
        this.searchCallback = callback;
        this.results = results;
        this.sequence = seq;
        this.hasMore = more;
    }

    @Override
    public void onSuccess(List<BinderUpdate> teams) {
        for (BinderUpdate team : teams) {
            if (StringUtils.containsIgnoreCase(UserNameUtil.getPlainName(team), searchCallback.keyword)) {
                results.add(team);
            }
        }
        searchCallback.presenter.updateList(results, sequence, hasMore, searchCallback.keyword, searchCallback.showInactive);
    }

    @Override
    public void onError3(int errCode, String errMsg) {
        searchCallback.presenter.updateList(results, sequence, hasMore, searchCallback.keyword, searchCallback.showInactive);
    }
}
