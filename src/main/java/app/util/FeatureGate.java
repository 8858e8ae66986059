package app.util;

import app.config.FeatureFlags2;
import app.config.FeatureFlags;
import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.Room;
import app.model.UserBinder;

/**
 * Checks whether application features are enabled.
 */
public class FeatureGate {


    /**
     * True when the feature is on, the member is given, a user is logged in
     * and the member is not the current user.
     */
    public static boolean isEligibleForSharing(BinderMember binder) {

        // The flag check runs first, and binder is checked for null before getId is called.
        return FeatureFlags.getInstance().isEnabled(FeatureFlags2.member_sharing)
                && binder != null
                && SessionManager.getInstance().isLoggedIn()
                && !LinkUtils.isEqualSequence(binder.getId(), SessionManager.getInstance().getUserId());
    }

    /**
     * True when the feature is on and the room's binder allows it.
     */
    public static boolean isFeatureEnabledForItem(Room type) {

        // False when the flag is off, the room is null or it has no user binder; otherwise the
        // binder decides.
        boolean featureTest = FeatureFlags.getInstance().isEnabled(FeatureFlags2.room_binder_feature);

        if ( featureTest ) {
            if ( type != null ) {
                UserBinder binder = type.getUserBinder();
                if (binder != null) {
                    return binder.isFeatureEnabled();
                }
            }
        }
        return false;
    }

    /** A badge marks a feed's author from outside the org (a client). */
    public static boolean shouldShowBadge(BinderMember actor) {
        return actor != null && (actor.isClientUser() || actor.isExternalUser());
    }
}
