/*
 * Operations the pending invites presenter calls on its screen: replace, append or redraw rows,
 * and close.
 */
package com.belrazo.binder.ui.chat;

import app.model.Feed;

import java.util.List;

import app.mvp.BaseView;

/**
 * View of Pending Invites Screen
 */
public interface PendingInvitesView extends BaseView {
    void refreshList(List<Feed> contacts);

    void setListItems(List<Feed> contacts);

    void addListItems(List<Feed> items);

    void close();
}
