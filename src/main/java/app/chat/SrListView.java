/*
 * Lets a presenter hand over the request list with its open and closed counts.
 */
package app.chat;

import app.model.UserBinder;

import java.util.List;

import app.mvp.BaseView;

public interface SrListView extends BaseView {
    void showSrList(List<UserBinder> list, int openCount, int closedCount);
}
