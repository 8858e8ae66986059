package app.contacts;

import app.model.BinderMember;
import app.model.Item;
import app.model.Team;
import app.model.User;

import java.util.Objects;

import app.text.StringUtil;

/**
 * Wraps a User or Team with selection, enabled and cached-name state. The no-argument constructor
 * leaves the entity null, as used for footer rows.
 */
public class ContactItem<T extends Item> {
    private boolean selected = false;
    private boolean enabled = true;
    private boolean checkable = false;
    private String nameCache = "";

    private T entity;

    public ContactItem() {
    }

    /**
     * Returns null for a null entity or for any Item that is neither a User nor a Team.
     */
    public static ContactItem fromEntity(Item entity) {

        if (entity == null) {
            return null;
        }

        if (entity instanceof User) {
            return new ContactItem<User>((User) entity);
        } else if (entity instanceof Team) {
            return new ContactItem<Team>((Team) entity);
        }

        return null;
    }

    public ContactItem(T entity) {
        setEntity(entity);
    }

    public static ContactItem<BinderMember> of(BinderMember member) {
        return new ContactItem<>(member);
    }

    /** The person picked (a user, a role), or null for a team. */
    public app.model.Participant getParticipant() {
        return entity instanceof app.model.Participant ? (app.model.Participant) entity : null;
    }

    public String getName() {

        // The name is recomputed unless caching is on and the cache is non-empty, so an empty name
        // is rebuilt on every call. A null entity yields the initial empty string.
        if (!checkable || StringUtil.isEmpty(this.nameCache)) {
            if (entity instanceof User) {
                nameCache = ContactListPresenter.SortableContact.buildSortName((User) this.entity);
            } else if (entity instanceof Team) {
                nameCache = ((Team) this.entity).getName();
            }
        }
        return nameCache;
    }

    private void setEntity(T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return entity;
    }

    public T getValue() {
        return getEntity();
    }

    public Object getObject() {
        return entity;
    }

    public T getItem() {
        return entity;
    }

    public String getPhoneNumber() {
        return entity instanceof User ? ((User) entity).getPhoneNumber() : null;
    }

    /** The person's email; a team has none. */
    public String getEmail() {
        return entity instanceof User ? ((User) entity).getEmail() : null;
    }

    @Override
    public boolean equals(Object anObject) {
        // If the object is compared with itself then return true
        if (this == anObject) {
            return true;
        }

        // Items are equal when they share a user id or a team id; a user never equals a team.
        // Items without an entity equal only themselves.
        if (anObject instanceof ContactItem) {
            T ObjEntity = getEntity();
            T entity = (T) ((ContactItem) anObject).entity;
            if ((ObjEntity instanceof User) && entity instanceof User) {
                String userId = ((User) ObjEntity).getUserId();
                String objectId = ((User) entity).getUserId();
                if (Objects.equals(userId, objectId)) {
                    return true;
                }
            } else if ((ObjEntity instanceof Team) && entity instanceof Team) {
                String userId = ((Team) ObjEntity).getTeamId();
                String objectId = ((Team) entity).getTeamId();
                if (Objects.equals(userId, objectId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Controls whether getName may reuse nameCache.
     */
    public void setNameCached(boolean cached) {
        this.checkable = cached;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
