/*
 * Declares the pending invites presenter: single and bulk approve or deny of invite feeds, plus
 * access to the binder room it was initialised with.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.ui.vo.UserBinderVO;

import app.model.Feed;
import app.model.Room;

import java.util.List;

import app.mvp.Presenter;

/**
 * Presenter for Pending Invites Screen
 */
public interface PendingInvitesPresenter extends Presenter<PendingInvitesView, UserBinderVO> {
    void approveInvite(Feed contact);

    void denyInvite(Feed contact);

    void approveAll(List<Feed> contacts);

    void denyAll(List<Feed> contacts);

    Room getBinderQuery();
}
