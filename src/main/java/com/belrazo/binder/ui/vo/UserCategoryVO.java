/*
 * Converts between the Category model and a parcelable value that carries its object id and item
 * id.
 */
package com.belrazo.binder.ui.vo;

import app.model.Category;

import org.parceler.Parcel;

@Parcel
public class UserCategoryVO extends EntityVO {
    public static final String NAME = "UserCategoryVO";

    public void copyFrom(Category category) {
        setObjectId(category.getObjectId());
        setItemId(category.getId());
    }

    /**
     * Returns a new Category, so later edits to it do not reach this value.
     */
    public Category toUserCategory() {
        Category category = new Category();
        category.setObjectId(getObjectId());
        category.setId(getItemId());
        return category;
    }
}
