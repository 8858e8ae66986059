/*
 * Hosts a binder pager whose presenter is a MeetPagerPresenter and which receives BinderEvent
 * posts from the default EventBus. Registration and unregistration go through the base class's
 * register and unregister hooks.
 */
package com.belrazo.meetsdk.share;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.pager.BinderPager;

import qg.BinderEvent;
import app.melrovio.MeetPagerPresenter;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MeetBinderPager extends BinderPager {
    public MeetBinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void createPresenter() {
        presenter = new MeetPagerPresenter();
    }

    @Subscribe
    @Override
    public void onSubscribeEvent(BinderEvent event) {
        super.onSubscribeEvent(event);
    }

    @Override
    protected void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    @Override
    protected void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }
}
