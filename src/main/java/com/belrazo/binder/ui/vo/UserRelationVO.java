/*
 * Maps a UserRelation to and from a parcelable value with its object id and item id.
 */
package com.belrazo.binder.ui.vo;

import app.model.UserRelation;

import org.parceler.Parcel;

@Parcel
public class UserRelationVO extends EntityVO {
    public static final String NAME = "UserRelationVO";

    public static UserRelationVO from(UserRelation userRelation) {
        UserRelationVO vo = new UserRelationVO();
        vo.setObjectId(userRelation.getObjectId());
        vo.setItemId(userRelation.getId());
        return vo;
    }

    public void copyFrom(UserRelation userRelation) {
        setObjectId(userRelation.getObjectId());
        setItemId(userRelation.getId());
    }

    public UserRelation toUserRelation() {
        // Uses the two-argument UserRelation constructor, passing the object id first, instead of
        // setters.
        return new UserRelation(getObjectId(),getItemId());
    }
}
