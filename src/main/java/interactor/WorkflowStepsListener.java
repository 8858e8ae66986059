package interactor;

import java.util.List;

import app.model.FlowStep;

/** Told when steps of a watched workflow are created, changed or deleted. */
public interface WorkflowStepsListener {
    void onStepsCreated(List<? extends FlowStep> steps);

    void onStepsUpdated(List<? extends FlowStep> steps);

    void onStepsDeleted(List<? extends FlowStep> steps);
}
