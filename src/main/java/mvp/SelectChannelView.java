package mvp;

import java.util.Collection;

import app.model.UserBinder;

/**
 * The channel picker: shows the channels the user can pick from.
 */
public interface SelectChannelView {
    void showChannels(Collection<UserBinder> channels);
}
