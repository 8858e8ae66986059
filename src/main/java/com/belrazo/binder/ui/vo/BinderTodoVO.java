package com.belrazo.binder.ui.vo;

import app.model.BinderEntity;
import app.model.Task;

import org.parceler.Parcel;

/** The parcelable handle of a Task: its binder (objectId) and its id there (itemId). */
@Parcel
public class BinderTodoVO extends EntityVO {
    public static final String NAME = "BinderTodoVO";

    public static BinderTodoVO from(BinderEntity entity) {
        BinderTodoVO vo = new BinderTodoVO();
        vo.copyFrom(entity);
        return vo;
    }

    public void copyFrom(BinderEntity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public Task toBinderTodo() {
        Task entity = new Task();
        entity.setObjectId(getObjectId());
        entity.setItemId(getItemId());
        return entity;
    }
}
