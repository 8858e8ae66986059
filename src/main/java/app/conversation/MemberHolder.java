/*
 * Wraps a BinderMember for display, giving null-safe status flags and a name that can be cached.
 * Identity depends on the kind of member: user-members are compared by member key, others by user
 * id.
 */
package app.conversation;

import app.model.BinderMember;
import app.model.Item;
import app.util.UserNameUtil;
import app.text.StringUtil;

import java.util.Objects;

public class MemberHolder<T extends BinderMember> {

    private T user;
    private boolean resolved = false;
    private boolean active = true;
    private boolean nameCached = false;
    private String cachedName = "";

    public MemberHolder() {}

    /**
     * Returns null both for a null item and for an item that is not a BinderMember.
     */
    public static MemberHolder wrap(Item item) {
        if (item == null) {
            return null;
        }
        return item instanceof BinderMember ? new MemberHolder<>((BinderMember) item) : null;
    }

    private MemberHolder(T user) {
        setUser(user);
    }

    private void setUser(T user) {
        this.user = user;
    }

    public T getUser() {
        return user;
    }

    /**
     * The cache is used only when enabled and holding a non-empty name; otherwise the name is
     * recomputed and stored on each call, using getUserName for user-members and the preferred
     * name for others. With no user, the last stored value is returned.
     */
    public String getName() {
        if (nameCached && !StringUtil.isEmpty(cachedName)) {
            return cachedName;
        }
        if (user instanceof BinderMember) {
            if (user.isUserMember()) {
                cachedName = user.getUserName();
            } else {
                cachedName = UserNameUtil.getPreferredName(user);
            }
        }
        return cachedName;
    }

    public boolean isOnline() {
        if (user instanceof BinderMember) {
            return user.isOnlineMember();
        }
        return false;
    }

    /**
     * User-members are never reported as muted, or as external below, whatever their own flags
     * say.
     */
    public boolean isMuted() {
        if (user instanceof BinderMember && !user.isUserMember()) {
            return user.isMuted();
        }
        return false;
    }

    public boolean isExternal() {
        if (user instanceof BinderMember && !user.isUserMember()) {
            return user.isExternalMember();
        }
        return false;
    }

    /**
     * A member counts as present when it is not disabled.
     */
    public boolean isPresent() {
        if (user instanceof BinderMember) {
            return !user.isDisabled();
        }
        return false;
    }

    public void setNameCacheEnabled(boolean nameCached) {
        this.nameCached = nameCached;
    }

    /**
     * Hashes the same field that equals compares, so holders that are equal by member key or user
     * id share a hash; a null user hashes to 0.
     */
    @Override
    public int hashCode() {
        if (user == null) {
            return 0;
        }
        return user.isUserMember() ? Objects.hashCode(user.getMemberKey()) : Objects.hashCode(user.getUserId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof MemberHolder)) {
            return false;
        }

        T other = ((MemberHolder<T>) obj).getUser();
        BinderMember member = user;
        if (member == null || other == null) {
            return false;
        }
        // A user-member and a non-user member never match, even when their ids are equal.
        if (member.isUserMember() && other.isUserMember()) {
            return Objects.equals(member.getMemberKey(), other.getMemberKey());
        } else if (!member.isUserMember() && !other.isUserMember()) {
            return Objects.equals(member.getUserId(), other.getUserId());
        } else {
            return false;
        }
    }
}
