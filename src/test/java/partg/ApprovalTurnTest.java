package partg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import app.model.BinderMember;
import app.model.Transaction;
import app.steps.ApprovalHelper;

/**
 * G1.4: an approval is my turn while a step waiting (status 10) is assigned to me, and once anyone
 * has pressed a step button (status 20 and up) it can no longer be edited.
 */
@RunWith(RobolectricTestRunner.class)
public class ApprovalTurnTest {

    private static BinderMember member(boolean me) {
        return new BinderMember("board", me ? "me" : "other") {
            @Override
            public boolean isMyself() {
                return me;
            }
        };
    }

    private static Transaction.TransactionStep step(int status, BinderMember assignee) {
        return new Transaction.TransactionStep("board", "step" + status) {
            @Override
            public int getStatus() {
                return status;
            }

            @Override
            public BinderMember getAssignee() {
                return assignee;
            }
        };
    }

    private static Transaction approval(boolean finished, Transaction.TransactionStep... steps) {
        List<Transaction.TransactionStep> list = Arrays.asList(steps);
        return new Transaction("board", "approval") {
            @Override
            public List<TransactionStep> getSteps() {
                return list;
            }

            @Override
            public boolean isFinished() {
                return finished;
            }
        };
    }

    @Test
    public void myWaitingStepMakesItMyTurn() {
        assertTrue(ApprovalHelper.isMyTurn(approval(false, step(20, member(false)), step(10, member(true)))));
    }

    @Test
    public void someoneElsesWaitingStepIsNotMyTurn() {
        assertFalse(ApprovalHelper.isMyTurn(approval(false, step(10, member(false)), step(0, member(true)))));
    }

    @Test
    public void aFinishedApprovalIsNobodysTurn() {
        assertFalse(ApprovalHelper.isMyTurn(approval(true, step(10, member(true)))));
    }

    @Test
    public void aPressedButtonLocksEditing() {
        assertFalse(ApprovalHelper.isActionButtonClicked(approval(false, step(10, member(true)), step(0, member(false)))));
        assertTrue(ApprovalHelper.isActionButtonClicked(approval(false, step(20, member(false)), step(10, member(true)))));
    }
}
