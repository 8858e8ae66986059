/*
 * View contract for the action-item detail screen: a presenter pushes UserBinder lists for items,
 * lists, links, diffs and changes, and closes the screen with finishDetail.
 */
package app.flows;

import app.model.UserBinder;

import app.mvp.BaseView;

import java.util.List;

public interface ActionItemDetailView extends BaseView {
    void showDetailItems(List<UserBinder> items);

    void showDetailList(List<UserBinder> list);

    void showDetailLinks(List<UserBinder> links);

    void showDiff(List<UserBinder> changes, List<UserBinder> items);

    void showDetailChanges(List<UserBinder> changes);

    void finishDetail();
}
