package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import app.model.Page;

/**
 * A page passed between screens by its ids: the binder (object id) and the page (item id).
 */
@Parcel
public class BinderPageVO extends EntityVO {

    public static final String NAME = "page";

    public void copyFrom(Page page) {
        setObjectId(page.getObjectId());
        setItemId(page.getId());
    }

    public Page toBinderPage() {
        Page page = new Page();
        page.setObjectId(getObjectId());
        page.setItemId(getItemId());
        return page;
    }
}
