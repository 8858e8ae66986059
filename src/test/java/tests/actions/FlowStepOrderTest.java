package tests.actions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.WorkflowStep;
import com.belrazo.binder.ui.action.AscendingStepOrderComparator;

/** A flow's steps are listed by order number; steps sharing a number keep their order. */
@RunWith(RobolectricTestRunner.class)
public class FlowStepOrderTest {

    private static WorkflowStep step(String id, float order) {
        return new WorkflowStep("flow-board", id) {
            @Override
            public float getOrderNumber() {
                return order;
            }
        };
    }

    @Test
    public void stepsSortByOrderNumberStably() {
        WorkflowStep review = step("review", 300f);
        WorkflowStep upload = step("upload", 100f);
        WorkflowStep sign = step("sign", 200f);
        WorkflowStep approve = step("approve", 100f);
        List<WorkflowStep> steps = new ArrayList<>(Arrays.asList(review, upload, sign, approve));

        steps.sort(new AscendingStepOrderComparator());

        assertEquals(Arrays.asList(upload, approve, sign, review), steps);
    }
}
