package com.belrazo.binder.ui.vo;

import app.model.User;

/** A person from the device's address book, known by name and phone number only. */
public class LocalContact extends User {
    public LocalContact() {
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setUserId(String userId) {
        put("user_id", userId);
    }

    public void setPhoneNum(String phoneNum) {
        put("phone_number", phoneNum);
    }

    public LocalContact(String name, String phoneNum) {
        put("name", name);
        put("phone_number", phoneNum);
    }

    public String getPhoneNum() {
        return getPhoneNumber();
    }
}
