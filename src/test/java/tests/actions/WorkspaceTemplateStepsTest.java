package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;
import java.util.Set;

import app.model.WorkflowStep;
import app.workspace.template.LocalCheckableStep;
import app.workspace.template.LocalFileRequest;

/**
 * Building a workspace from a template - a file request step counts as renamed only when
 * the typed name differs (blanks aside), and a step is chosen once however often it is ticked.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkspaceTemplateStepsTest {

    private static WorkflowStep step(String id, String name) {
        WorkflowStep s = new WorkflowStep("template-board", id);
        s.put("name", name);
        return s;
    }

    @Test
    public void fileRequestRenameIgnoresSurroundingBlanks() {
        WorkflowStep upload = step("s1", "Report");
        assertFalse(new LocalFileRequest(upload, " Report ", false).isNameChanged());
        assertTrue(new LocalFileRequest(upload, "Final report", false).isNameChanged());
    }

    @Test
    public void aStepIsChosenOnce() {
        WorkflowStep review = step("s2", "Review");
        Set<LocalCheckableStep> chosen = new LinkedHashSet<>();
        chosen.add(new LocalCheckableStep(review, false));
        chosen.add(new LocalCheckableStep(review, true));
        chosen.add(new LocalCheckableStep(step("s3", "Sign"), true));
        assertEquals(2, chosen.size());
    }
}
