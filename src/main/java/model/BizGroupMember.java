package model;

import app.model.BinderEntity;

/** A member of a business org (objectId: the org, itemId: the member), as sign-up prefills it. */
public class BizGroupMember extends BinderEntity {
    public BizGroupMember(String orgId, String memberId) {
        super(orgId, memberId);
    }

    public String getName() {
        return getString("name");
    }

    public String getEmail() {
        return getString("email");
    }

    public String getPhoneNumber() {
        return getString("phone_number");
    }

    public String getJobTitle() {
        return getString("title");
    }

    public String getUniqueId() {
        return getString("unique_id");
    }
}
