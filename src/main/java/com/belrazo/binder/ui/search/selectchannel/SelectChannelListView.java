package com.belrazo.binder.ui.search.selectchannel;

import app.model.UserBinder;

import java.util.Collection;

/** The strip of channels picked so far; tapping one removes it and tells the listener. */
public interface SelectChannelListView {
    interface OnBinderItemListener {
        void onBinderItemRemoved(UserBinder binder);
    }

    void setOnBinderItemListener(OnBinderItemListener listener);

    void addChannel(UserBinder binder);

    void addChannels(Collection<UserBinder> binders);

    void removeChannel(UserBinder binder);
}
