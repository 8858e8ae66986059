/*
 * Drives the pending invites screen from an invite service and the event bus. init must run first:
 * it creates the service, starts observing the binder's room with this object as listener and
 * registers for bus events. attachView then loads the current list into the view. Listener
 * callbacks reach the view only while one is attached. cleanup2 resets the service and unregisters
 * from the bus.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

import event.BusEvent;

import app.meet.InviteServiceImpl;
import app.meet.RelationService;
import app.meet.ResultCallback;

import app.model.BinderMember;
import app.model.Feed;
import app.model.Room;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.greenrobot.eventbus.EventBus;

public class PendingInvitesPresenterImpl implements PendingInvitesPresenter, RelationService.RelationListener {
    private static final String TAG = "f0";
    private RelationService service;
    private PendingInvitesView view;
    private Room binderQuery;

    @Override
    public void attachView(PendingInvitesView view) {
        this.view = view;
        if (service != null) {
            // Without init the service is null and the view stays empty. The result may arrive
            // after detachView, which is why the view is checked again.
            service.listContacts(new ResultCallback<Collection<Feed>>() {
                @Override
                public void onSuccess(Collection<Feed> feeds) {
                    Log.i(TAG, "subscribePendingInvites(), completed");
                    if (PendingInvitesPresenterImpl.this.view != null && feeds != null) {
                        // The result is copied into a list because the view takes a List, not a
                        // Collection.
                        PendingInvitesPresenterImpl.this.view.setListItems(new ArrayList<>(feeds));
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    // The {} placeholders are filled with the code and message. A failed load is
                    // only logged and the view is not told.
                    Log.e(TAG, "subscribePendingInvites(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void init(UserBinderVO configs) {
        this.service = new InviteServiceImpl();
        UserBinder binder = configs.toUserBinder();
        this.binderQuery = new Room();
        binderQuery.setId(binder.getBoardId());
        // From here on the service reports changes through onContactsAdded, onContactsRemoved,
        // onContactsUpdated and onComplete.
        service.observeGroups(binderQuery, this);
        // This must be paired with the unregister in cleanup2, or the bus keeps a reference to
        // this presenter.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onContactsAdded(List<Feed> contacts) {
        if (view != null) {
            view.addListItems(contacts);
        }
    }

    /**
     * Removals go to refreshList, the same call used for updates, not to a separate removal
     * method.
     */
    @Override
    public void onContactsRemoved(List<Feed> contacts) {
        if (view != null) {
            view.refreshList(contacts);
        }
    }

    /**
     * An answered request redraws its row, which then tells who approved or declined it.
     */
    @Override
    public void onContactsUpdated(List<Feed> contacts) {
        if (view != null) {
            view.refreshList(contacts);
        }
    }

    @Override
    public void onComplete() {
    }

    @Override
    public Room getBinderQuery() {
        return binderQuery;
    }

    @org.greenrobot.eventbus.Subscribe
    public void subscribeEvents(BusEvent event) {
        // For event 153 the payload is a BinderMember. A member who is neither owner nor editor
        // closes the screen; a null payload and other ids are ignored.
        switch (event.getId()) {
            case 153: {
                BinderMember member = (BinderMember) event.getData();
                if (member != null && !member.isOwner() && !member.isEditor()) {
                    if (this.view != null) {
                        this.view.close();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void cleanup2() {
        Log.i(TAG, "cleanup()");
        // service is set to null, so approve and deny calls made afterwards do nothing.
        if (service != null) {
            service.reset();
            service = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void approveInvite(Feed contact) {
        if (service != null) {
            // State 20 approves. The callback only logs, and the view is not updated from here.
            service.setContactState(contact, 20, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "approveInviteRequest(), completed.");
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.i(TAG, "approveInviteRequest(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void denyInvite(Feed contact) {
        if (service != null) {
            // State 30 denies. As with approval, the result is only logged.
            service.setContactState(contact, 30, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "denyInviteRequest(), completed.");
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.i(TAG, "denyInviteRequest(), errorCode={}, message={}", errorCode, errorMessage);
                }
            });
        }
    }

    @Override
    public void approveAll(List<Feed> contacts) {
        Log.i(TAG, "approveAllRequests()");
        if (contacts != null) {
            for (Feed contact : contacts) {
                approveInvite(contact);
            }
        }
    }

    @Override
    public void denyAll(List<Feed> contacts) {
        Log.i(TAG, "denyAllRequests()");
        if (contacts != null) {
            for (Feed contact : contacts) {
                denyInvite(contact);
            }
        }
    }
}
