package com.belrazo.binder.model.entity;

import app.model.Item;

/** The template an action was made from (a meeting request's settings), as its details show it. */
public class ActionTemplate extends Item {

    public ActionTemplate() {
    }

    public ActionTemplate(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getName() {
        return getString("name");
    }

    public String getDescription() {
        return getString("description");
    }
}
