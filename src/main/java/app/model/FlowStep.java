package app.model;

import java.util.Objects;

/**
 * One step of a workflow: an item of the workflow's "steps" collection, read by its ids.
 */
public class FlowStep extends WorkflowStep {
    public FlowStep(String workflowId, String stepId) {
        super(workflowId, stepId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FlowStep)) return false;
        FlowStep other = (FlowStep) o;
        return Objects.equals(getObjectId(), other.getObjectId())
                && Objects.equals(getId(), other.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getObjectId(), getId());
    }
}
