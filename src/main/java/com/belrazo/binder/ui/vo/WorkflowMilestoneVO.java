/*
 * Maps a WorkflowMilestone to and from a parcelable value holding its object id and item id.
 */
package com.belrazo.binder.ui.vo;

import app.model.WorkflowMilestone;

import org.parceler.Parcel;

@Parcel
public class WorkflowMilestoneVO extends EntityVO {
    public static final String NAME = "WorkflowMilestoneVO";

    /**
     * The wrapper's read calls this no-argument constructor before filling in the ids.
     */
    public WorkflowMilestoneVO() {
    }

    public WorkflowMilestoneVO(String objectId, String itemId) {
        setObjectId(objectId);
        setItemId(itemId);
    }

    /**
     * This is private, so outside callers reach it only through from, which returns a new instance
     * on every call.
     */
    private void copyFrom(WorkflowMilestone milestone) {
        setObjectId(milestone.getObjectId());
        setItemId(milestone.getId());
    }

    public static WorkflowMilestoneVO from(WorkflowMilestone milestone) {
        WorkflowMilestoneVO vo = new WorkflowMilestoneVO();
        vo.copyFrom(milestone);
        return vo;
    }

    public WorkflowMilestone toMilestone() {
        WorkflowMilestone Milestone = new WorkflowMilestone();
        Milestone.setObjectId(getObjectId());
        Milestone.setId(getItemId());
        return Milestone;
    }
}
