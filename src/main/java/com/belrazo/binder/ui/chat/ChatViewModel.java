package com.belrazo.binder.ui.chat;

import android.text.TextUtils;

import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.core.ChannelManager;
import app.model.BinderMember;
import app.model.Room;
import app.util.BinderUtil;

/**
 * One instance is shared process-wide through getInstance. Switching to another binder resets the
 * unread count; the references that screens still hold are kept.
 */
public class ChatViewModel extends ViewModel {
    private static ChatViewModel instance;

    private MutableLiveData<Integer> unreadCount;
    private int refCount = 0;
    private Room binder = null;

    private ObservableBoolean expanded = new ObservableBoolean();

    private ChatViewModel(Room binder) {
        setBinder(binder);
    }

    /**
     * The same binder id returns the instance untouched. A null binder on either side never
     * matches, so each such call resets the state.
     */
    public synchronized static ChatViewModel getInstance(Room binder) {
        if (instance == null) {
            instance = new ChatViewModel(binder);
        } else if (!instance.isSameBinder(binder)) {
            instance.setBinder(binder);
        }
        return instance;
    }

    private void setBinder(Room binder) {
        this.binder = binder;
        if (unreadCount == null) {
            unreadCount = new MutableLiveData<>();
        }
        unreadCount.setValue(0);
    }

    private boolean isSameBinder(Room binder) {
        if (binder == null || this.binder == null) {
            return false;
        }
        return TextUtils.equals(binder.getBinderId(), this.binder.getBinderId());
    }

    /**
     * For a channel, this returns 10 when the member role is 10 and 0 for any other role. It
     * returns -1 with no binder or no own member.
     */
    public int getRole() {
        if (binder == null) {
            return -1;
        }
        if(BinderUtil.isChannel(binder)){
            BinderMember binderMember = ChannelManager.getMyMember(binder);
            if (binderMember == null)
                return -1;
            if (binderMember.getRole() == 10) {
                return 10;
            } else {
                return 0;
            }
        }
        return BinderUtil.getRole(binder);
    }

    public long getLastUpdateTime() {
        if (binder != null) {
            return BinderUtil.getLastUpdateTime(binder);
        }
        return 0;
    }

    public MutableLiveData<Integer> getUnreadCount() {
        if (unreadCount == null) {
            unreadCount = new MutableLiveData<>();
        }
        return unreadCount;
    }

    /**
     * Every acquire needs a matching onCleared. At zero the singleton is dropped, so the next
     * getInstance creates a fresh one. Extra clears clamp the count at 0.
     */
    @Override
    public void onCleared() {
        --refCount;
        if (refCount <= 0) {
            refCount = 0;
            binder = null;
            instance = null;
        }
    }

    public boolean isExpanded() {
        return expanded.get();
    }

    public void setExpanded(boolean expanded) {
        this.expanded.set(expanded);
    }

    public void acquire() {
        ++refCount;
    }

    private final ObservableBoolean readOnly = new ObservableBoolean();

    /** The shared model for the room, handed to ChatViewModelFactory. */
    public static ChatViewModel createSource(Room room) {
        return getInstance(room);
    }

    /** Takes a reference on the shared model; released by onCleared. */
    public void load() {
        acquire();
    }

    public void setReadOnly(boolean value) {
        readOnly.set(value);
    }

    public ObservableBoolean getReadOnly() {
        return readOnly;
    }
}
