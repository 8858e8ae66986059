package routing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model.RoutingChannel;
import app.util.RoutingChannelUtil;

/** The live-chat routing channel (argument "channelId") an agent works in: its name. */
public class RoutingChannelFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView name = new TextView(inflater.getContext());
        long channelId = getArguments() == null ? 0 : getArguments().getLong("channelId");
        RoutingChannel channel = RoutingChannelUtil.find(channelId);
        name.setText(channel == null ? "" : channel.getName());
        return name;
    }
}
