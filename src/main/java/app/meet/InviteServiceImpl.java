package app.meet;

import app.model.Feed;

/**
 * The pending requests to join a conversation: the feeds of its board that carry a requesting
 * user, answered through setContactState (20 lets the user in, 30 turns the request down).
 */
public class InviteServiceImpl extends RelationServiceImpl {

    @Override
    protected boolean accept(Feed feed) {
        return feed.getRequestingUser() != null;
    }
}
