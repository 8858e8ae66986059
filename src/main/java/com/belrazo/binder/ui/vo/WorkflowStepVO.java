package com.belrazo.binder.ui.vo;

import app.model.BinderEntity;
import app.model.WorkflowStep;

import org.parceler.Parcel;

/** The parcelable handle of a WorkflowStep: its binder (objectId) and its id there (itemId). */
@Parcel
public class WorkflowStepVO extends EntityVO {
    public static final String NAME = "WorkflowStepVO";

    public static WorkflowStepVO from(BinderEntity entity) {
        WorkflowStepVO vo = new WorkflowStepVO();
        vo.copyFrom(entity);
        return vo;
    }

    public void copyFrom(BinderEntity entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
    }

    public WorkflowStep toWorkflowStep() {
        WorkflowStep entity = new WorkflowStep();
        entity.setObjectId(getObjectId());
        entity.setItemId(getItemId());
        return entity;
    }
}
