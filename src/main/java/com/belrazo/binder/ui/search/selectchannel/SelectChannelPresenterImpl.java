/*
 * Builds the channel list for the selection screen when a view attaches. It always loads the
 * user's own channels. When includeContacts is set, it also asks the item service for contacts and
 * matches each contact's binder id to a channel's board id. The combined list is passed to the
 * view through showChannels.
 */
package com.belrazo.binder.ui.search.selectchannel;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.meet.ItemService;
import app.meet.ResultCallback;
import app.model.Contact;
import app.model.UserBinder;

import app.core.ChannelManager;

import mvp.SelectChannelPresenter;
import mvp.SelectChannelView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SelectChannelPresenterImpl implements SelectChannelPresenter {
    private final ChannelManager channelManager;
    private final ItemService itemService;
    /**
     * Set from the fragment's ACD argument.
     */
    private final boolean includeContacts;
    private SelectChannelView view;

    SelectChannelPresenterImpl(
            ChannelManager channelManager,
            ItemService itemService,
            boolean
                    includeContacts) {

        this.channelManager = channelManager;
        this.itemService = itemService;
        this.includeContacts = includeContacts;
    }

    @Override
    public void initialize(Void args) {
    }

    @Override
    public void start() {
    }

    /**
     * Own channels come first, followed by contact channels, and the array is sized to hold both.
     */
    private void loadChannels() {
        final List<UserBinder> myChannels = channelManager.getMyChannels();

        // Filled inside the listAll callback with the channels that matched contacts.
        final Collection<UserBinder> contactChannels = new ArrayList<>(64);

        if (includeContacts) {
            final Collection<UserBinder> allChannels = channelManager.getAllChannels();
            itemService.listAll(new ResultCallback<List<Contact>>() {

                @Override
                public void onSuccess(List<Contact> result) {
                    // Contacts without a binder id are skipped. For the rest, only the first
                    // channel whose board id matches is added.
                    for (Contact contact : result) {
                        final String binderId = contact.getBinderId();
                        if (TextUtils.isEmpty(binderId)) {
                            continue;
                        }
                        for (UserBinder channel : allChannels) {
                            if (binderId.equals(channel.getBoardId())) {
                                contactChannels.add(channel);
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                }
            });
        }

        ArrayList<UserBinder> channels = new ArrayList<>(myChannels.size() + contactChannels.size());
        channels.addAll(myChannels);
        channels.addAll(contactChannels);

        view.showChannels(channels);
    }

    @Override
    public void attachView(@NonNull SelectChannelView view) {
        // The view is stored before loading because loadChannels calls showChannels on it.
        this.view = view;
        loadChannels();
    }

    @Override
    public void detachView() {
        this.view = null;
    }
}
