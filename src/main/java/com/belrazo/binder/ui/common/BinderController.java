package com.belrazo.binder.ui.common;

import java.util.List;

import app.model.BinderMember;

/** Keeps one binder loaded for a files or signing screen and tells its listeners of its state. */
public class BinderController {

    /**
     * Told of the loaded binder's state, members and pages. It is the binder interactor's sync
     * listener (BinderInteractor.addListener): the interactor's load and member callbacks reach
     * the names below.
     */
    public interface BinderListener extends app.meet.RemoteApi.SyncListener {
        @Override
        void onStateChanged(boolean connect);

        @Override
        default void onBinderLoadSuccess(boolean upToDate) {
            onBinderLoaded();
            if (upToDate) onBinderUpToDate();
        }

        @Override
        default void onLoadError(int code, String message) {
            onLoadFailed(code, message);
        }

        @Override
        default void onBinderMembersAdded(List<BinderMember> members) {
            onMembersAdded(members);
        }

        @Override
        default void onBinderMembersRemoved(List<BinderMember> members) {
            onMembersDeleted(members);
        }

        @Override
        default void onMemberJoined(BinderMember member, long lastSeen) {
            onMemberActivity(member, lastSeen);
        }

        void onMembersAdded(List<BinderMember> members);

        void onBinderLoaded();

        void onBinderUpToDate();

        void onLoadFailed(int errCode, String message);

        void onMembersUpdated(List<BinderMember> members);

        void onUpdateFailed(int errCode, String message);

        void onEvent(Event event);

        void onBinderDeleted();

        void onCloseFailed(int errCode, String message);

        @Override
        void onBinderUpdated();

        void onBinderClosed();

        void onMembersDeleted(List<BinderMember> members);

        void onProgress(int progress);

        void onBinderRenamed();

        void onPagesChanged();

        void onMemberActivity(BinderMember member, long timestamp);
    }

    /** One change of the loaded binder. */
    public static class Event {
    }
}
