package com.belrazo.binder.ui.common;

import java.util.List;

import app.model.BinderMember;

/** Keeps one binder loaded for a files or signing screen and tells its listeners of its state. */
public class BinderController {

    /** Told of the loaded binder's state, members and pages. */
    public interface BinderListener {
        void onStateChanged(boolean connect);

        void onMembersAdded(List<BinderMember> members);

        void onBinderLoaded();

        void onBinderUpToDate();

        void onLoadFailed(int errCode, String message);

        void onMembersUpdated(List<BinderMember> members);

        void onUpdateFailed(int errCode, String message);

        void onEvent(Event event);

        void onBinderDeleted();

        void onCloseFailed(int errCode, String message);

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
