package com.belrazo.binder.ui.vo;

import app.model.User;

/** A person from the device's address book, known by name and phone number only. */
public class LocalContact extends User {
    public LocalContact(String name, String phoneNum) {
        put("name", name);
        put("phone_number", phoneNum);
    }

    public String getPhoneNum() {
        return getPhoneNumber();
    }
}
