/*
 * Maps a User to and from a parcelable value holding its object id and item id.
 */
package com.belrazo.binder.ui.vo;

import app.model.User;

import org.parceler.Parcel;

@Parcel
public class UserObjectVO extends EntityVO {
    public static final String NAME = "UserObjectVO";

    /**
     * Builds a new value with the same effect as calling copyFrom on an empty instance.
     */
    public static UserObjectVO from(User user) {
        UserObjectVO vo = new UserObjectVO();
        vo.setObjectId(user.getObjectId());
        vo.setItemId(user.getId());
        return vo;
    }

    public void copyFrom(User user) {
        setObjectId(user.getObjectId());
        setItemId(user.getId());
    }

    public User toUserObject() {
        User user = new User();
        user.setId(getItemId());
        user.setObjectId(getObjectId());
        return user;
    }
}
