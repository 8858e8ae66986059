package app.model;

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
        return java.util.Objects.equals(getObjectId(), other.getObjectId())
                && java.util.Objects.equals(getId(), other.getId());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(getObjectId(), getId());
    }
}
