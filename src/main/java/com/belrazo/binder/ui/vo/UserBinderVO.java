/*
 * Holds a user binder's object id and item id for the parcelable wrapper, and converts both ways
 * with the UserBinder model.
 */
package com.belrazo.binder.ui.vo;

import app.model.UserBinder;

import org.parceler.Parcel;

@Parcel
public class UserBinderVO extends EntityVO {
    public static final String NAME = "UserBinderVO";

    public UserBinderVO(String objectId, String itemId) {
        setObjectId(objectId);
        setItemId(itemId);
    }

    /**
     * The wrapper's read calls this, building an empty instance and then setting the item id and
     * object id.
     */
    public UserBinderVO() {

    }

    public static UserBinderVO fromUserBinder(UserBinder userBinder) {
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(userBinder);
        return vo;
    }

    public void copyFrom(UserBinder binder) {
        setObjectId(binder.getObjectId());
        setItemId(binder.getId());
    }

    public UserBinder toUserBinder() {
        UserBinder binder = new UserBinder();
        binder.setObjectId(getObjectId());
        binder.setId(getItemId());
        return binder;
    }
}
