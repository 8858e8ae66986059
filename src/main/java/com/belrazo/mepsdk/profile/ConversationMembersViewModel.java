package com.belrazo.mepsdk.profile;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.Collections;
import java.util.List;

import app.data.Resource;
import app.meet.BinderInteractor;
import app.meet.ResultCallback;
import app.meet.UserBinderInteractorImpl;
import app.model.BinderMember;
import app.model.Room;
import app.model.UserBinder;

/**
 * The conversation a profile or a page was opened from, as its screen's view model: its members,
 * adding one, and how ending its meet went.
 */
public class ConversationMembersViewModel extends ViewModel {
    private final MutableLiveData<List<BinderMember>> roster = new MutableLiveData<>();
    private final MutableLiveData<Resource<Boolean>> endMeetStatus = new MutableLiveData<>();
    private Room binder;

    public LiveData<List<BinderMember>> getRoster() {
        return roster;
    }

    public LiveData<Resource<Boolean>> getEndMeetStatus() {
        return endMeetStatus;
    }

    /** Loads the conversation (by its meet's session key or its id) and publishes its members. */
    public void loadBinder(String sessionKey) {
        new UserBinderInteractorImpl().queryMeet(sessionKey, null, null, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                binder = userBinder == null ? null : userBinder.getBinderObject();
                if (binder != null) {
                    roster.postValue(binder.getAllUsers());
                }
            }
        });
    }

    /** Adds the user to the loaded conversation, then publishes its members again. */
    public void addMember(String userId) {
        if (binder == null) {
            return;
        }
        new BinderInteractor(binder).inviteUsers(Collections.singletonList(userId), false, true, false, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                loadBinder(binder.getId());
            }
        });
    }

    private final MutableLiveData<Resource<Boolean>> progressState = new MutableLiveData<>();

    /** The conversation shown (its members are loaded and published). */
    public void setBinderId(String binderId) {
        loadBinder(binderId);
    }

    public LiveData<List<BinderMember>> getMembers() {
        return roster;
    }

    /** How adding a mentioned user went (REQUESTING, then COMPLETED or FAILED). */
    public LiveData<Resource<Boolean>> getProgressState() {
        return progressState;
    }

    /** A user mentioned who is not in the conversation is added to it. */
    public void insertMention(String userId) {
        if (binder == null || userId == null) {
            return;
        }
        for (BinderMember member : binder.getAllUsers()) {
            if (userId.equals(member.getUserId())) {
                return;
            }
        }
        progressState.postValue(new Resource<>(Resource.Status.REQUESTING));
        new BinderInteractor(binder).inviteUsers(Collections.singletonList(userId), false, true, false, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                progressState.postValue(new Resource<>(true, Resource.Status.COMPLETED));
                loadBinder(binder.getId());
            }

            @Override
            public void onError(int errorCode, String message) {
                progressState.postValue(new Resource<>(Resource.Status.FAILED, errorCode, message));
            }
        });
    }
}
