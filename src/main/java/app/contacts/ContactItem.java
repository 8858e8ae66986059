/*
 * Wraps a user, team or other Item as one selectable list row, carrying selection and enabled
 * flags plus a cached name. Equality and hashing follow the wrapped user id or team id, so
 * separate wrappers of the same person or team match in lists and sets. The name cache is honoured
 * only while setNameCached(true) is in force, as during ContactAdapter's sort. Parcelling writes
 * the flags and either the parcelable entity or its class and two ids, and CREATOR reads them back
 * in the same order.
 */
package app.contacts;

import app.core.AppContext;
import app.model.BinderMember;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.model.Item;
import app.model.Team;
import app.model.User;

import java.util.Objects;

import app.text.StringUtil;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;

public class ContactItem<T extends Item> implements Parcelable {
    private boolean selected = false;
    /**
     * In ContactAdapter a disabled row is dimmed and ignores clicks.
     */
    private boolean enabled = true;
    /**
     * Gates the name cache: getName reuses nameCache only while this is true.
     */
    private boolean checkable = false;
    private String nameCache = "";

    private T entity;

    public ContactItem() {
    }

    public static <T extends Item> ContactItem<T> wrap(T entity) {
        return new ContactItem<>(entity);
    }

    public static ContactItem fromEntity(Item entity) {

        // Returns null for null and for any type other than User or Team.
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

    public static ContactItem<BinderMember> from(BinderMember member) {
        return of(member);
    }

    public static ContactItem<User> from(User user) {
        return new ContactItem<>(user);
    }

    /** The name shown for the contact; null when it has none. */
    public String getDisplayName() {
        String name = getName();
        return name == null || name.isEmpty() ? null : name;
    }

    /** What the item stands for: a user, a team, a local contact ... */
    public Object getTarget() {
        return entity;
    }

    public T getData() {
        return entity;
    }

    public String getUserId() {
        return entity instanceof User ? ((User) entity).getUserId() : null;
    }

    /** The picked person's user id (what a new private chat is started with). */
    public String getId() {
        return getUserId();
    }

    /** The entity the row stands for (a user, a team, a device contact ...). */
    public T getSource() {
        return entity;
    }

    /** What tells two rows apart when they are not the same entity: the user's unique id. */
    public String getKey() {
        // Null for teams and any other non-user entity.
        return getUniqueId();
    }

    /** How many people the row counts for: a team's members, otherwise one. */
    public int getCount() {
        return entity instanceof Team ? ((Team) entity).getMemberCount() : 1;
    }

    public String getUniqueId() {
        return entity instanceof User ? ((User) entity).getUniqueId() : null;
    }

    public String getName() {

        // Recomputes on each call unless caching is on and a name is stored; an entity that is
        // neither User nor Team leaves nameCache as it was.
        if (!checkable || StringUtil.isEmpty(this.nameCache)) {
            if (entity instanceof User) {
                nameCache = ContactListPresenter.SortableContact.buildSortName((User) this.entity);
            } else if (entity instanceof Team) {
                nameCache = ((Team) this.entity).getName();
            }
        }
        return nameCache;
    }

    /** A picked user, as the choosers hand it back in their result. */
    public static ContactItem<User> fromUser(User user) {
        return new ContactItem<>(user);
    }

    public T getUser() {
        return entity;
    }

    public T getParticipant() {
        return entity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** A parcelable entity goes as itself; any other by its class and ids. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // CREATOR reads flags, marker and fields in exactly this order; nameCache and the cache
        // flag are not written, so the copy rebuilds its name.
        dest.writeInt(selected ? 1 : 0);
        dest.writeInt(enabled ? 1 : 0);
        if (entity instanceof Parcelable) {
            dest.writeInt(1);
            dest.writeParcelable((Parcelable) entity, flags);
        } else {
            dest.writeInt(0);
            // A null entity writes three nulls and reads back as a null entity.
            dest.writeString(entity == null ? null : entity.getClass().getName());
            dest.writeString(entity == null ? null : entity.getObjectId());
            dest.writeString(entity == null ? null : entity.getItemId());
        }
    }

    public static final Creator<ContactItem> CREATOR = new Creator<ContactItem>() {
        @Override
        public ContactItem createFromParcel(Parcel in) {
            ContactItem<Item> item = new ContactItem<>();
            item.selected = in.readInt() == 1;
            item.enabled = in.readInt() == 1;
            if (in.readInt() == 1) {
                item.entity = in.readParcelable(ContactItem.class.getClassLoader());
            } else {
                String type = in.readString();
                String objectId = in.readString();
                String itemId = in.readString();
                if (type != null) {
                    try {
                        // Rebuilds through a public (String, String) constructor of the recorded
                        // class; if the class or constructor is missing or construction fails, a
                        // User is built from the same two ids instead.
                        item.entity = (Item) Class.forName(type).getConstructor(String.class, String.class).newInstance(objectId, itemId);
                    } catch (ReflectiveOperationException e) {
                        item.entity = new User(objectId, itemId);
                    }
                }
            }
            return item;
        }

        @Override
        public ContactItem[] newArray(int size) {
            return new ContactItem[size];
        }
    };

    private void setEntity(T entity) {
        this.entity = entity;
    }

    /** This contact stands for member (an existing member picked again). */
    @SuppressWarnings("unchecked")
    public void setMember(BinderMember member) {
        setEntity((T) member);
    }

    /** Opens the directory entry behind this contact: the person's profile. */
    public void openLibrary() {
        if (getEntity() instanceof User) {
            Context context = AppContext.getContext();
            context.startActivity(ProfileDetailsActivity.createIntent(context,
                    (User) getEntity()));
        }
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

        // Users match by user id and teams by team id, two null ids counting as equal; a user
        // never equals a team, and footers or other entities equal only themselves.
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

    public void setNameCached(boolean cached) {
        // Set around a sort so the comparator reuses names; see ContactAdapter.sortWithTeams.
        this.checkable = cached;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int hashCode() {
        // Hashes the same id that equals compares, so equal items hash alike; other entities fall
        // back to identity.
        if (entity instanceof User) {
            return Objects.hashCode(((User) entity).getUserId());
        } else if (entity instanceof Team) {
            return Objects.hashCode(((Team) entity).getTeamId());
        }
        return super.hashCode();
    }
}
