/*
 * Static helpers answer questions about a workflow and its steps: whether the current user may
 * edit a flow, add or remove steps, or change step content; which step is next or first and where
 * a step sits; due dates; role-variable usage; and whose turn it is. Every edit check ends in
 * canUserEdit, which builds a Room from the binder id. That check grants rights to the room owner,
 * an org admin, or a service account in a room whose isAlwaysFalse() holds. The ordering helpers
 * sort steps by order number. Due-date and turn checks only look at flows and steps with status
 * 10, and branch on step type: supported transaction steps first, then 50 for documents and 60 for
 * tasks.
 */
package app.util;

import android.content.Context;

import com.belrazo.util.Log;

import app.config.StringRes;
import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.Document2;
import app.model.Item;
import app.model.WorkflowMilestoneKt;
import app.model.Room;
import app.model.SigningRequest;
import app.model.Task;
import app.model.Transaction;
import app.model.User;
import app.model.Workflow;
import app.model.WorkflowMilestone;
import app.model.WorkflowRole;
import app.model.WorkflowStep;
import app.steps.ApprovalHelper;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkflowUtil {

    private static final String TAG_LOG = "WorkflowUtil";

    /**
     * A null flow is logged and yields false. Otherwise the answer comes from canUserEdit on a
     * Room built from the flow's binder id.
     */
    public static boolean isFlowEditable(Workflow flow) {
        if (flow == null) {
            Log.w(TAG_LOG, "allowUserToEdit: invalid flow!!");
            return false;
        }

        Room chat = new Room(flow.getBinderId());
        return canUserEdit(chat);
    }

    /**
     * Same rule as isFlowEditable, applied to the room of the step's binder.
     */
    public static boolean isStepEditable(WorkflowStep step) {
        if (step == null) {
            Log.w(TAG_LOG, "allowUserToEdit: invalid step!!");
            return false;
        }

        Room chat = new Room(step.getBinderId());
        return canUserEdit(chat);
    }

    /**
     * Any one of three grants is enough: the room owner is the current user, the current user is
     * an org admin, or the room's isAlwaysFalse() holds and the session user is a service account.
     */
    private static boolean canUserEdit(Room chat) {
        boolean isOwner = chat.getOwner().isMyself2();
        boolean isOrgAdmin = BinderActionUtil.isCurrentUserAdmin();

        return isOwner || isOrgAdmin ||
                (chat.isAlwaysFalse() && SessionManager.getInstance().getCurrentUser().isServiceAccount());
    }

    /**
     * Adding is allowed only when the flow is editable and its status is at most 20, so status 10
     * or 20 passes and 30 fails.
     */
    public static boolean canAddStepAfter(Workflow workflow) {
        if (workflow == null) {
            Log.w(TAG_LOG, "canAddStepAfter: invalid flow!");
            return false;
        }

        final int flowStatus = workflow.getStatus();
        Log.d(TAG_LOG, "canAddStepAfter: flowStatus={}", flowStatus);
        return isFlowEditable(workflow) && flowStatus <= 20;
    }

    /**
     * Rules differ by entity: transactions of type 77 can never be edited. For Task and Document2
     * the action-button flag stays false. For any other Item type no step is found and the
     * finished flag stays false.
     */
    public static boolean canEditContent(Item entity) {
        boolean actionBtnClicked = false;
        boolean entityFinished = false;

        WorkflowStep step = null;
        if (entity instanceof Transaction) {
            final Transaction transaction = ((Transaction) entity);
            step = transaction.getWorkflowStep();
            final int transactionType = transaction.getTransactionType();
            if (transactionType == 77) {
                return false;
            }

            // Only transactions can have a clicked action button, and a click blocks editing in
            // both branches below.
            actionBtnClicked = ApprovalHelper.isActionButtonClicked(transaction);
            entityFinished = transaction.isFinished();
        } else if (entity instanceof Task) {
            Task task = (Task) entity;
            step = task.getWorkflowStep();
            entityFinished = task.isCompleted();
        } else if (entity instanceof Document2) {
            Document2 document = (Document2) entity;
            step = document.getWorkflowStep();
            entityFinished = document.isClosed();
        }
        Log.d(TAG_LOG, "canEditContent: actionBtnClicked={}", actionBtnClicked);

        Room chat = new Room(entity.getBinderId());
        boolean isOwner = chat.getOwner().isMyself2();
        // When the entity belongs to a workflow step, the workflow rules replace the entity's own
        // finished flag. The step must be editable, the flow status must be exactly 10, no action
        // button may be clicked, and the step status must be 10 or 0.
        if (step != null) {
            final Workflow workflow = new Workflow(step.getBinderId(), step.getWorkflow());
            int flowStatus = workflow.getStatus();
            final int stepStatus = step.getStatus();
            Log.d(TAG_LOG, "canEditContent: flowStatus={}, stepStatus={}", flowStatus, stepStatus);

            return isStepEditable(step) &&
                    flowStatus == 10 &&
                    !actionBtnClicked &&
                    (stepStatus == 10 ||
                            stepStatus == 0);
        }

        // Entities outside a workflow fall back to the generic permission check, using the
        // room-owner flag computed above.
        return BinderActionUtil.canActOnEntity(isOwner, entity) &&
                !entityFinished && !actionBtnClicked;
    }

    /**
     * Removal needs an editable step and a flow status below 30. For example, status 20 allows
     * removal and 30 does not.
     */
    public static boolean canRemoveStep(WorkflowStep step) {
        if (step == null) {
            Log.w(TAG_LOG, "canRemoveStep: invalid step!");
            return false;
        }

        if (isStepEditable(step)) {
            final Workflow workflow = new Workflow(step.getBinderId(), step.getWorkflow());
            int flowStatus = workflow.getStatus();
            final int stepStatus = step.getStatus();
            Log.d(TAG_LOG, "canRemoveStep: flowStatus={}, stepStatus={}", flowStatus, stepStatus);

            return flowStatus < 30;
        }

        return false;
    }

    /**
     * Collects the pending assignees of every step; the set keeps each user id once even when the
     * user is pending on several steps.
     */
    public static Set<String> collectUserIds(Workflow workflow) {
        final Set<String> userIds = new ArraySet<>();
        for (WorkflowStep ws : workflow.getSteps()) {
            for (BinderMember member : ws.getPendingAssignees()) {
                userIds.add(member.getUserId());
            }
        }

        return userIds;
    }

    /**
     * Sorts the list getSteps returns by ascending order number, then finds the step with indexOf,
     * which relies on equals. For example, with orders 1, 2, 3 and the step of order 2, the step
     * of order 3 comes back. The result is null when the step is absent or already last.
     */
    public static WorkflowStep getNextStep(final Workflow workflow, WorkflowStep step) {
        List<WorkflowStep> steps = workflow.getSteps();
        Collections.sort(steps, (r1, r2) -> compareStepsByOrder(r1, r2));

        final int currentIdx = steps.indexOf(step);
        if (currentIdx == -1 || currentIdx >= steps.size()-1) {
            return null;
        }

        return steps.get(currentIdx+1);
    }

    /**
     * Ascending comparator; equal order numbers compare as 0, so Collections.sort, being stable,
     * keeps tied steps in their existing relative order.
     */
    private static int compareStepsByOrder(WorkflowStep left, WorkflowStep right) {
        if (left.getOrderNumber() == right.getOrderNumber()) {
            return 0;
        }

        return left.getOrderNumber() > right.getOrderNumber() ? 1 : -1;
    }

    /**
     * Works on a copy of the steps and appends each milestone converted to a step, so milestones
     * count in the ranking. The result is the zero-based index after sorting by order number, or
     * -1 when the step is not found.
     */
    public static int getStepOrder(final Workflow workflow, WorkflowStep step) {
        List<WorkflowStep> steps = new ArrayList<>(workflow.getSteps());
        for (WorkflowMilestone milestone : workflow.getMilestones()) {
            steps.add(WorkflowMilestoneKt.toWorkflowStep(milestone));
        }
        Collections.sort(steps, (r1, r2) -> compareStepsByRank(r1, r2));

        return steps.indexOf(step);
    }

    /**
     * Sorting an empty list is harmless. The emptiness check only guards get(0), and the step with
     * the lowest order number comes back.
     */
    public static WorkflowStep getFirstStep(final Workflow workflow) {
        List<WorkflowStep> steps =workflow.getSteps();
        Collections.sort(steps, (r1, r2) -> compareStepsByScore(r1, r2));

        if (steps.isEmpty()) {
            return null;
        }

        return steps.get(0);
    }

    private static int compareStepsByPosition(WorkflowStep left, WorkflowStep right) {
        if (left.getOrderNumber() == right.getOrderNumber()) {
            return 0;
        }

        return left.getOrderNumber() > right.getOrderNumber() ? 1 : -1;
    }

    /**
     * Float.compare orders NaN above every number and -0.0 below 0.0, unlike the == and >
     * comparison used by the order-number comparators above.
     */
    private static int compareStepsByScore(WorkflowStep left, WorkflowStep right) {
        return Float.compare(left.getOrderNumber(), right.getOrderNumber());
    }

    private static int compareStepsByRank(WorkflowStep left, WorkflowStep right) {
        return Float.compare(left.getOrderNumber(), right.getOrderNumber());
    }

    /**
     * Returns -1 for a null room, a room that is not a user type, no last workflow, or no step
     * whose base object equals the given item. It returns 0 when the last workflow is deleted.
     * Otherwise it returns a 1-based position, so a match on the second step by order number gives
     * 2.
     */
    public static int getStepPosition(Room chat, Item baseObject) {
        if (chat == null) {
            return -1;
        }

        if (chat.isUserType()) {
            Workflow workflow = chat.getLastWorkflow();
            if (workflow != null) {
                if (workflow.isDeleted()) {
                    return 0;
                }

                List<WorkflowStep> steps = workflow.getSteps();
                Collections.sort(steps, (r1, r2) -> compareStepsByPosition(r1, r2));
                for (int i=0; i<steps.size(); i++) {
                    WorkflowStep step = steps.get(i);
                    if (step.getBaseObject().equals(baseObject)) {
                        return i+1;
                    }
                }
            }
        }

        return -1;
    }

    /**
     * A result of 0 means no due date. It is returned for a null flow and whenever the flow or the
     * step status is not 10. Supported transaction steps are tested before the type 50 and 60
     * branches, and each branch casts the base object to the type it expects.
     */
    public static long getStepDueDate(Workflow flow, WorkflowStep step) {
        long dueDate = 0;
        if (flow == null) {
            Log.w(TAG_LOG, "getStepDueDate: invalid workflow!");
            return dueDate;
        }

        if (flow.getStatus() != 10 ||
                step.getStatus() != 10) {
            return dueDate;
        }

        if (BinderActionUtil.isSupportedStep(step)) {
            if (step.getBaseObject() != null) {
                dueDate = ((Transaction) step.getBaseObject()).getDueDate();
            }
        } else if (step.getType() == 50) {
            if (step.getBaseObject() != null && step.getBaseObject() != null) {
                dueDate = ((Document2) step.getBaseObject()).getDueDate();
            }
        } else if (step.getType() == 60) {
            if (step.getBaseObject() != null && step.getBaseObject() != null) {
                dueDate = ((Task) step.getBaseObject()).getDueDate();
            }
        }

        return dueDate;
    }

    /**
     * Picks the earliest non-zero step due date, with 0 meaning none; only flows with status 10
     * are scanned. The first step's value is always taken, and later non-zero smaller values
     * replace it. For example, the sequence 0, 500, 300 yields 0, then 500, then 300. A trailing 0
     * never replaces a non-zero minimum.
     */
    public static long getFlowDueDate(Workflow flow) {
        long minDueDate = 0;
        final int flowStatus = flow.getStatus();
        if (flowStatus == 10) {
            for (WorkflowStep step : flow.getSteps()) {
                long stepDueDate = getStepDueDate(flow, step);
                if (minDueDate == 0 || (minDueDate > stepDueDate && stepDueDate != 0)) {
                    minDueDate = stepDueDate;
                }
            }
        }

        return minDueDate;
    }

    /** How many people sign the file (each counted once, however many fields they have). */
    public static int countSigners(Room binder, Document2 signFile) {
        // Signees without an actor are skipped, and the set collapses repeat user ids.
        Set<String> signers = new ArraySet<>();
        for (SigningRequest signee : signFile.getSignees()) {
            if (signee.getActor() != null) signers.add(signee.getActor().getUserId());
        }
        return signers.size();
    }

    /**
     * Counts, per role placeholder, how many steps with status 0 reference it as an assignee or
     * signer. Each step counts at most once per placeholder, and roles that are never referenced
     * still appear with a count of 0.
     */
    public static Map<WorkflowRole, Integer> countVariableUsage(final Workflow workflow) {
        final Map<String, WorkflowRole> mapping = new ArrayMap<>();
        final Map<String, Integer> usageCountMap = new ArrayMap<>();
        // Only roles where isStringValueEmpty() is true get a placeholder entry; every other role
        // is skipped and left out of the result.
        for (WorkflowRole role : workflow.getRoles()) {
            if (!role.isStringValueEmpty()) {
                continue;
            }

            // The placeholder key is the role name wrapped as ${name}, so a role named Approver is
            // matched by the user id "${Approver}".
            final String userId = "${"+role.getRoleName()+'}';
            mapping.put(userId, role);
            usageCountMap.put(userId, 0);
        }

        for (WorkflowStep step : workflow.getSteps()) {
            // Only steps with status 0 are counted
            if (step.getStatus() != 0) {
                continue;
            }

            Set<String> userIds = new ArraySet<>(); //Counts each user once per step
            final int stepType = step.getType();
            Item baseObject = step.getBaseObject();
            if (baseObject == null) {
                continue;
            }

            if (BinderActionUtil.isSupportedStepType(stepType)) {
                Transaction transaction = (Transaction)baseObject;
                for (Transaction.TransactionStep tstep : transaction.getTransactionSteps()) {
                    userIds.add(tstep.getAssignee().getUserId());
                }
            } else if (stepType == 50) {
                Document2 document = (Document2)baseObject;
                for (SigningRequest request : document.getSignees()) {
                    if (request.getActor() != null) {
                        userIds.add(request.getActor().getUserId());
                    }
                }
            } else if (stepType == 60) {
                Task task = (Task)baseObject;
                User assignee = task.getAssignee();
                if (assignee != null) {
                    userIds.add(assignee.getUserId());
                }
            }

            // User ids that are not registered placeholders are ignored. For example, two status-0
            // steps both assigning "${Approver}" give that role a count of 2.
            for (String userId : userIds) {
                Integer countObj = usageCountMap.get(userId);
                if (countObj != null) {
                    usageCountMap.put(userId, countObj + 1);
                }
            }
        }

        // Rebuilds the counts keyed by the role object through the placeholder-to-role mapping.
        Map<WorkflowRole, Integer> rs = new ArrayMap<>(usageCountMap.size());
        for (String userId : usageCountMap.keySet()) {
            rs.put(mapping.get(userId), usageCountMap.get(userId));
        }

        return rs;
    }

    /**
     * Returns the display name of the first role whose user id equals the given id. A null
     * workflow or no match yields the localized unknown string. The userId argument must not be
     * null, since equals is called on it.
     */
    public static String getVariableLabel(Context context, Workflow workflow, String userId) {
        WorkflowRole variableRole = null;
        if (workflow != null) {
            for (WorkflowRole role : workflow.getRoles()) {
                if (userId.equals(role.getUserId())) {
                    variableRole = role;
                    break;
                }
            }
        }

        if (variableRole != null) {
            return variableRole.getDisplayName();
        } else {
            return context.getString(StringRes.unknown);
        }
    }

    /**
     * True for text wrapped as ${...}; for example, "${Approver}" gives true and "Approver" gives
     * false.
     */
    public static boolean isVariableName(String userName) {
        return userName.startsWith("${") && userName.endsWith("}");
    }

    /**
     * Uses the status code rather than getStatus; any code of 200 or more counts as finished.
     */
    public static boolean isFlowFinished(Workflow workflow) {
        return workflow.getStatusCode() >= 200;
    }

    /**
     * False unless the flow and the step both have status 10. After that, the turn comes from
     * ApprovalHelper for transactions, from the first pending signee's actor for documents, and
     * from the assignee for tasks.
     */
    public static boolean isStepYourTurn(Workflow workflow, WorkflowStep step) {
        if (workflow == null) {
            Log.w(TAG_LOG, "isStepYourTurn: invalid workflow!");
            return false;
        }

        if (workflow.getStatus() != 10) {
            return false;
        }

        boolean yourTurn = false;
        if (step.getStatus() == 10) {
            if (BinderActionUtil.isSupportedStep(step)) {
                if (step.getBaseObject() != null) {
                    yourTurn = ApprovalHelper.isMyTurn((Transaction) step.getBaseObject());
                }
            } else if (step.getType() == 50) {
                if (step.getBaseObject() != null) {
                    Document2 document = (Document2)step.getBaseObject();
                    SigningRequest request = document.getFirstPendingSignee();
                    if (request != null) {
                        yourTurn = request.getActor().isMyself2();
                    }
                }
            } else if (step.getType() == 60) {
                if (step.getBaseObject() != null && ((Task) step.getBaseObject()).getAssignee() != null) {
                    yourTurn = ((Task) step.getBaseObject()).getAssignee().isMyself2();
                }
            }
        }

        return yourTurn;
    }

    /**
     * Stops at the first step that is the current user's turn. The status check up front skips the
     * loop for flows not in status 10.
     */
    public static boolean isAnyStepYourTurn(Workflow workflow) {
        if (workflow.getStatus() != 10) {
            return false;
        }

        for (WorkflowStep step : workflow.getSteps()) {
            if (isStepYourTurn(workflow, step)) {
                return true;
            }
        }
        return false;
    }

    /** A step can be sent (started) while it has not started yet (status 0). */
    public static boolean isSendable(WorkflowStep step) {
        // A null step is never sendable.
        return step != null && step.getStatus() == 0;
    }
}
