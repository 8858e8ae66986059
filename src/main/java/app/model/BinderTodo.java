package app.model;

/**
 * A to-do as a flow step carries it: a Task with who may edit it and who may complete it.
 */
public class BinderTodo extends Task {

    public BinderTodo() {
    }

    public int getEditableEditorType() {
        return getInt("editable_editor_type");
    }

    public int getCompletableEditorType() {
        return getInt("completable_editor_type");
    }

    public FlowStep getFlowStep() {
        String stepId = getString("flow_step");
        return stepId == null || stepId.isEmpty() ? null : new FlowStep(getObjectId(), stepId);
    }
}
