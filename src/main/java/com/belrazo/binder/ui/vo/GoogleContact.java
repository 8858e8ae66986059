package com.belrazo.binder.ui.vo;

import app.model.User;

/** A person from the user's Google contacts, known by email only. */
public class GoogleContact extends User {
    public GoogleContact() {
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public GoogleContact(String email) {
        put("email", email);
    }
}
