package com.belrazo.binder.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.AppContext;
import app.model.RoutingChannel;
import app.util.RoutingChannelUtil;

/** The office hours of the org's live chat, with the routing channel (extra "channelId") they serve. */
public class OfficeHoursActivity extends AppCompatActivity {
    public static Intent createIntent(Activity activity) {
        return new Intent(activity, OfficeHoursActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RoutingChannel channel = RoutingChannelUtil.find(getIntent().getLongExtra("channelId", 0));
        String hours = AppContext.getInstance().getUserSession().getGroup().getOfficeHour();
        TextView text = new TextView(this);
        text.setText((channel == null ? "" : channel.getName() + "\n") + (hours == null ? "" : hours));
        setContentView(text);
    }
}
