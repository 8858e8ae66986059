package app.model;

/** A board as a loader hands it back once it is loaded: a room known by its id. */
public class Binder extends Room {

    public Binder() {
    }

    public Binder(String binderId) {
        setBinderId(binderId);
    }

    /** The signed-in user's own entry among the board's members (self_member when the service gives it). */
    @Override
    public BinderMember getCurrentMember() {
        BinderMember self = super.getCurrentMember();
        if (self != null) {
            return self;
        }
        for (BinderMember member : getMembers()) {
            if (member.isMyself()) {
                return member;
            }
        }
        return null;
    }

    /** The id of the board's short workspace link (w?id=...), empty until one is made. */
    public String getLinkId() {
        return getString("workspace_id");
    }

    /**
     * How the board is shared: 10 shared with the user by someone else, 20 shared by the user,
     * 30 public (anyone with the link), 40 private (named people only); 0 not shared.
     */
    private int getShareType() {
        return getInt("share_type");
    }

    public boolean isSharedWithMe() {
        return getShareType() == 10;
    }

    public boolean isSharedByMe() {
        return getShareType() == 20;
    }

    public boolean isPublicShared() {
        return getShareType() == 30;
    }

    public boolean isPrivateShared() {
        return getShareType() == 40;
    }
}
