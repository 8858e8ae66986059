package app.model;

import app.steps.ApprovalHelper;
import com.belrazo.binder.model.entity.BaseObject;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transaction extends Item implements BaseObject {

    public Transaction() {
    }

    public Transaction(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public static Transaction create(String objectId, String itemId) {
        return new Transaction(objectId, itemId);
    }

    public static Transaction of(String objectId, String itemId) {
        return new Transaction(objectId, itemId);
    }

    /** One button of a transaction step, as stored in the step's "actions" JSON. */
    public static class ApprovalAction {
        public String id;
        public String type;
        public String title;
        public String payload;
        public String feedMessage;
        public boolean selected;
        public boolean primary;
        public boolean disabled;
        public String actionType;
        /** How the button is drawn ("branding": in the brand colour). */
        public String style;

        public ApprovalAction(String id, String style, String title, String payload, String feedMessage,
                              boolean selected, boolean primary, boolean disabled, String actionType) {
            this.id = id;
            this.style = style;
            this.type = actionType;
            this.title = title;
            this.payload = payload;
            this.feedMessage = feedMessage;
            this.selected = selected;
            this.primary = primary;
            this.disabled = disabled;
            this.actionType = actionType;
        }

        public static ApprovalAction fromJson(JSONObject o) {
            return new ApprovalAction(o.optString("id"), o.optString("style"), o.optString("title"),
                    o.optString("payload"), o.optString("feed_msg"), o.optBoolean("selected"),
                    o.optBoolean("primary"), o.optBoolean("disabled"), o.optString("action_type"));
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id).put("style", style).put("title", title).put("payload", payload)
                        .put("feed_msg", feedMessage).put("selected", selected).put("primary", primary)
                        .put("disabled", disabled).put("action_type", actionType);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return o;
        }

        public String getId() {
            return id;
        }

        /** An acknowledgement that must be read through first: the constructor's third flag. */
        public boolean isForceReading() {
            return disabled;
        }

        public void setForceReading(boolean forceReading) {
            disabled = forceReading;
        }

        /** The button's text. */
        public String getLabel() {
            return title;
        }

        /** Whether the attachments must be read before acknowledging. */
        public boolean getReadRequired() {
            return isForceReading();
        }

        /** The inputs an integration app's button sends, as JSON text. */
        public String getInput() {
            return payload == null || payload.isEmpty() ? "{}" : payload;
        }
    }

    /** A step as a template holds it: how many must act, its kind by name, and its buttons. */
    public static class BinderStep extends Item {
        public BinderStep() {
        }

        public BinderStep(String objectId, String itemId) {
            super(objectId, itemId);
        }

        public int getApprovalCount() {
            return getInt("approval_count");
        }

        /** "button" or "checkbox". */
        public String getTypeName() {
            return getString("type_name");
        }

        public List<ApprovalAction> getActions() {
            List<ApprovalAction> out = new ArrayList<>();
            String raw = getString("actions");
            if (raw.isEmpty()) return out;
            try {
                JSONArray a = new JSONArray(raw);
                for (int i = 0; i < a.length(); i++) {
                    out.add(ApprovalAction.fromJson(a.getJSONObject(i)));
                }
            } catch (JSONException e) {
                return out;
            }
            return out;
        }
    }

    /** One step of a transaction: who acts, and the buttons they may press. */
    public static class TransactionStep extends BinderStep {
        public TransactionStep() {
        }

        public TransactionStep(String objectId, String itemId) {
            super(objectId, itemId);
        }

        public String getStepType() {
            return getString("type");
        }

        public int getType() {
            return getInt("type");
        }

        public long getSequence() {
            return getLong("sequence");
        }

        public float getOrderNumber() {
            return getFloat("order_number", 0f);
        }

        public String getProvider() {
            return getString("provider");
        }

        public BinderMember getAssignee() {
            String userId = getString("assignee");
            return userId.isEmpty() ? null : new BinderMember(binderId, userId);
        }

        public int getStatus() {
            return getInt("status");
        }

        public boolean isDeleted() {
            return getBoolean("is_deleted");
        }

        public int getOrder() {
            return (int) getOrderNumber();
        }

        /** 100 for an in-person signer of an e-sign step, else 0. */
        public int getFlag() {
            return getInt("flag");
        }

        /** What the step's kind keeps beside its buttons, as stored. */
        public String getExtra() {
            return getString("extra");
        }

        /** The assignee has pressed one of the step's buttons (status 20). */
        public boolean isCompleted() {
            return getStatus() == 20;
        }

        /** Not acted on yet (below status 20). */
        public boolean isPending() {
            return getStatus() < 20;
        }

        /** The step can be acted on now: pending and not deleted. */
        public boolean isActive() {
            return isPending() && !isDeleted();
        }

        /** The group of steps this one acts with ("" when alone). */
        public String getStepGroupId() {
            return getString("step_group");
        }

        /** Whether an internal user may mark the step done without its assignee. */
        public boolean isManualCompleteEnabled() {
            return getBoolean("enable_manual_complete");
        }

        /** The step's custom data as JSON text (the attachments its assignee read ...). */
        public String getStepCustomData() {
            return getString("custom_data");
        }

        public String getStepId() {
            return getId();
        }

        /** Who acts on the step (its assignee). */
        public BinderMember getActor() {
            return getAssignee();
        }

        /** The member who acts on the step (its assignee). */
        public BinderMember getMember() {
            return getAssignee();
        }

        /** The step's kind as a number (see getType). */
        public int getKind() {
            return getType();
        }
    }

    /** A titled section of a transaction: the steps of one order number, and how many must act. */
    public static class TransactionSection {
        private final int order;
        private final String title;
        private final int count;

        public TransactionSection(int order, String title, int count) {
            this.order = order;
            this.title = title;
            this.count = count;
        }

        public int getOrder() {
            return order;
        }

        public String getTitle() {
            return title;
        }

        /** How many steps of the section must act; 0 means all of them. */
        public int getCount() {
            return count;
        }
    }

    /**
     * A group of parallel steps and how many of them must act: completion type 10 anyone, 20 a
     * majority, else all.
     */
    public static class StepGroup {
        private final String groupId;
        private final String name;
        private final int completionType;

        public StepGroup(String groupId, String name, int completionType) {
            this.groupId = groupId;
            this.name = name;
            this.completionType = completionType;
        }

        public String getId() {
            return getGroupId();
        }

        public String getGroupId() {
            return groupId;
        }

        public int getCompletionType() {
            return completionType;
        }

        /** The group as the service takes it. */
        public JSONObject getJson() {
            try {
                return new JSONObject().put("step_group_id", groupId).put("name", name)
                        .put("completion_type", completionType);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The step groups as stored ("step_groups", a JSON array). */
    public List<StepGroup> getStepGroups() {
        List<StepGroup> groups = new ArrayList<>();
        Object v = getValue("step_groups");
        if (v == null || String.valueOf(v).isEmpty()) return groups;
        try {
            JSONArray a = v instanceof JSONArray ? (JSONArray) v : new JSONArray(String.valueOf(v));
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                if (o.optBoolean("is_deleted")) continue;
                groups.add(new StepGroup(o.optString("step_group_id"), o.optString("name"), o.optInt("completion_type")));
            }
        } catch (JSONException e) {
            return groups;
        }
        return groups;
    }

    /** Steps acting side by side (in a step group) rather than one after another. */
    public boolean isParallel() {
        return !getStepGroups().isEmpty();
    }

    /** A transaction of a flow step not started yet, kept in the step's temporary board. */
    @Override
    public boolean isTemp() {
        return super.isTemp() || hasTmpBoard();
    }

    public String getDescription() {
        return getString("sub_title");
    }

    public int getDueTimeFrame() {
        return getInt("due_in_timeframe");
    }

    public long getReminderTime() {
        return getLong("reminder_time");
    }

    /** The DocuSign data of the transaction (see getCustomData), or null. */
    public JSONObject getExtraData() {
        return getCustomData();
    }

    public long getTimestamp() {
        return getCreatedTime();
    }

    public boolean isActionDeleted() {
        return isDeleted();
    }

    /** Completed (status 40) or declined (status 50 and over). */
    public boolean isCompletedOrDeclined() {
        return isCompleted() || getStatus() >= 40;
    }

    /** The references (attachments), in the order added. */
    public List<BinderReference> getReferences() {
        List<BinderReference> refs = new ArrayList<>();
        for (String refId : getStringList("references")) {
            refs.add(new BinderReference(binderId, refId));
        }
        return refs;
    }

    /** A record of one action taken on a step. */
    public static class TransactionStepLog extends Item {
        public TransactionStepLog() {
        }

        public TransactionStepLog(String objectId, String itemId) {
            super(objectId, itemId);
        }

        public String getStepId() {
            return getString("step_id");
        }

        public String getActionId() {
            return getString("action_id");
        }

        /** What was done ("MANUAL_COMPLETE_ACTION" ...). */
        public String getAction() {
            return getString("action");
        }

        public long getCreatedTime() {
            return getLong("created_time");
        }
    }

    public String getBinder() {
        return getString("binder");
    }

    /** The board the transaction lives in. */
    public Room getBinderObject() {
        return new Room(getObjectId());
    }

    public String getBinderObjectId() {
        return getObjectId();
    }

    /** A DocuSign envelope action. */
    public boolean isEnvelopeTransaction() {
        return getType() == 75;
    }

    /** The DocuSign data of the transaction (envelope, template, documents, creator), or null. */
    public JSONObject getDataJson() {
        return getCustomData();
    }

    /** The DocuSign link the envelope was made with, as the data keeps it. */
    public JSONObject getCredentialsData() {
        JSONObject data = getDataJson();
        return data == null ? null : data.optJSONObject("credentials") != null ? data.optJSONObject("credentials") : data;
    }

    public String getEnvelopeId() {
        JSONObject data = getDataJson();
        return data == null ? "" : data.optString("envelope_id");
    }

    /** When the assignees are reminded (0: no reminder). */
    public long getRemindTime() {
        return getReminderTime();
    }

    /** The integration app (or ID check provider, "Jumio") of an integration action. */
    public String getProviderId() {
        String provider = getString("provider_id");
        return provider.isEmpty() ? getIntegrationService() : provider;
    }

    /** The integration app's settings of the action ("integration" in the custom data), or null. */
    public JSONObject getIntegrationConfig() {
        String data = getString("custom_data");
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(data).optJSONObject("integration");
        } catch (JSONException e) {
            return null;
        }
    }

    public long getRevision() {
        return getLong("revision");
    }

    /** How long a requested meeting lasts (ms). */
    public long getDuration() {
        return getLong("duration");
    }

    /** A workflow step whose flow hasn't started yet. */
    public boolean isNotStarted() {
        WorkflowStep step = getWorkflowStep();
        return step != null && step.getStatus() == 0;
    }

    public String getCallbackUrl() {
        return getString("callback_url");
    }

    /** The DocuSign data ("docusign" in the custom data) of a DocuSign transaction, or null. */
    public JSONObject getCustomData() {
        String data = getString("custom_data");
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(data).optJSONObject("docusign");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getCoverUrl() {
        return getString("cover_url");
    }

    public long getCreatedTime() {
        return getLong("created_time");
    }

    /** Who owns the transaction: its owner, else its creator. */
    public BinderMember getOwner() {
        String userId = getString("owner").isEmpty() ? getCreator() : getString("owner");
        return userId.isEmpty() ? null : new BinderMember(binderId, userId);
    }

    public String getCreator() {
        return getString("creator");
    }

    public long getDueDate() {
        return getLong("due_date");
    }

    /** The due date (getDueDate), as the feed texts read it. */
    public long getExpiryDate() {
        return getDueDate();
    }

    public long getDueTime() {
        return getDueDate();
    }

    /** What a form asks (its fields), as stored ("card"). */
    public String getCard() {
        return getString("card");
    }

    /**
     * The action's name: createTransaction stores it as "title". Where another action of the
     * conversation has the same title, its sequence follows ("Approve the quote #2"), so that the
     * name (what the overview's row passes) finds this action.
     */
    public String getName() {
        String title = getString("title");
        if (getSequence() <= 0) return title;
        for (String other : getApiClient().getStringListProperty(getBinderId(), "", "transactions")) {
            if (!other.equals(getItemId()) && title.equals(new Transaction(getBinderId(), other).getTitle())) return title + " #" + getSequence();
        }
        return title;
    }

    /** The sections as stored ("sections", a JSON array of order_number, title, count). */
    public List<TransactionSection> getSections() {
        List<TransactionSection> sections = new ArrayList<>();
        String raw = getString("sections");
        if (raw.isEmpty()) return sections;
        try {
            JSONArray a = new JSONArray(raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                sections.add(new TransactionSection(o.optInt("order_number"), o.optString("title"), o.optInt("count")));
            }
        } catch (JSONException e) {
            return sections;
        }
        return sections;
    }

    public long getSequence() {
        return getLong("sequence");
    }

    /** A step's placeholder that the board has not created yet (no sequence). */
    @Override
    public boolean isMocked() {
        return getSequence() == 0;
    }

    /** The number of the transaction in its board, as the web form pages address it. */
    public long getTransactionSeq() {
        return getSequence();
    }

    /** Whether the transaction lives in its workflow step's temporary board (a template's). */
    public boolean hasTmpBoard() {
        WorkflowStep step = getWorkflowStep();
        return step != null && !step.getTmpBoardId().isEmpty();
    }

    /** The file made from the transaction (a filled form's PDF), or null. */
    public Attachment2 getAttachment() {
        String id = getString("attachment");
        if (id.isEmpty()) return null;
        Attachment2 file = new Attachment2();
        file.setObjectId(binderId);
        file.setId(id);
        return file;
    }

    public int getStatus() {
        return getInt("status");
    }

    /** The transaction's steps, in order. */
    /** Completed, declined or deleted: nobody acts on it any more. */
    public boolean isClosed() {
        return isCompletedOrDeclined() || isActionDeleted();
    }

    /** The first step, by order, still to act; the last step once all have acted (null without steps). */
    public TransactionStep getCurrentStep() {
        TransactionStep current = null;
        TransactionStep last = null;
        for (TransactionStep step : getSteps()) {
            if (last == null || step.getOrderNumber() >= last.getOrderNumber()) last = step;
            if (!step.isCompleted() && (current == null || step.getOrderNumber() < current.getOrderNumber())) current = step;
        }
        return current != null ? current : last;
    }

    public List<TransactionStep> getSteps() {
        List<TransactionStep> steps = new ArrayList<>();
        for (String stepId : getStringList("steps")) {
            steps.add(new TransactionStep(binderId, stepId));
        }
        return steps;
    }

    /** The kind within the type, as the integration names it ("Jumio" ...). */
    public String getSubType() {
        return getString("sub_type");
    }

    public String getTitle() {
        return getString("title");
    }

    /** The integration the transaction runs (its sub type, e.g. "Jumio"). */
    public String getIntegrationService() {
        return getSubType();
    }

    public String getTemplateName() {
        return getString("template_name");
    }

    public String getTemplateDescription() {
        return getString("template_description");
    }

    /** The title a template gives the editor's header. */
    public String getHeaderTitle() {
        return getString("header_title");
    }

    public List<TransactionStep> getTransactionSteps() {
        return getSteps();
    }

    /** Its kind (10 approval ... 50 form): the "type" it is created with. */
    public int getTransactionType() {
        return getInt("type");
    }

    public int getType() {
        return getInt("type");
    }

    public String getWorkflow() {
        return getString("workflow");
    }

    public WorkflowStep getWorkflowStep() {
        String stepId = getString("workflow_step");
        return stepId.isEmpty() ? null : new WorkflowStep(binderId, stepId);
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isFinished() {
        return getBoolean("is_finished");
    }

    /** Withdrawn by its creator before everyone acted. */
    public boolean isCanceled() {
        return getBoolean("is_canceled");
    }

    /** Whether the transaction is waiting on the signed-in user (see ApprovalHelper). */
    public boolean isMyTurn() {
        return ApprovalHelper.isMyTurn(this);
    }

    public boolean isOpen() {
        return getBoolean("is_open");
    }

    public boolean isPriority() {
        return getBoolean("is_priority");
    }

    public boolean isTemplate() {
        return getBoolean("is_template");
    }

    public boolean isWaiting() {
        return getBoolean("is_waiting");
    }

    /** The transaction's content as stored: a JSON array of its rows. */
    public String getJsonData() {
        return getString("json_data");
    }

    public String getSubtitle() {
        return getString("sub_title");
    }

    public long getUpdatedTime() {
        return getLong("updated_time");
    }
}
