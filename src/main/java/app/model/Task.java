package app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.util.StringUtils;
import app.api.ApiClient;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import com.belrazo.binder.model.entity.BaseObject;

/**
 * To-do item whose values come from stored properties. Related objects are built from stored ids.
 */
public class Task extends TodoListItem implements BaseObject {

    private WorkflowStep workflowStep;

    /**
     * Any two Tasks with the same sequence compare equal, even when super.equals returns false for
     * them.
     */
    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            return true;
        }
        if (!(obj instanceof Task)) {
            return false;
        }
        if (getSequence() != ((Task) obj).getSequence()) {
            return false;
        }
        return true;
    }

    /**
     * Caches one Feed per stored id. It is rebuilt only when base_object_feed changes and cleared
     * when that property is empty.
     */
    public Feed getFeed() {
        return getBaseObjectFeed();
    }

    public Feed getBaseObjectFeed() {
        String str = super.getStringProperty("base_object_feed");
        if (!StringUtils.isEmpty(str)) {
            Feed item = this.baseObjectFeed;
            if (item == null || !StringUtils.isEqual(str, item.getId())) {
                this.baseObjectFeed = new Feed();
                this.baseObjectFeed.setItemId(str);
                this.baseObjectFeed.setScopeId(this.scopeId);
            }
        } else {
            this.baseObjectFeed = null;
        }
        return this.baseObjectFeed;
    }

    /**
     * Returns only referenced binders that are not deleted and list at least one reference file. A
     * null property gives an empty list.
     */
    public List<Binder2> getTodoReferences() {
        ArrayList arrayList = new ArrayList();
        ArrayList references = super.getStringListProperty("todo_references");
        if (references != null) {
            Iterator it = references.iterator();
            while (it.hasNext()) {
                Binder2 binder = new Binder2();
                binder.setObjectId((String) it.next());
                binder.setScopeId(this.scopeId);
                // Reference files are listed for every binder, including deleted ones, before the
                // deletion check.
                List<Item> listReferenceFiles = binder.listReferenceFiles();
                if (!binder.isDeleted()) {
                    if (!(listReferenceFiles == null || listReferenceFiles.isEmpty())) {
                        arrayList.add(binder);
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Cached only after a step is found. A null result repeats the request on the next call.
     */
    public WorkflowStep getWorkflowStep() {
        if (this.workflowStep == null) {
            final List arrayList = new ArrayList();
            String uuid = UUID.randomUUID().toString();
            ApiRequest apiRequest = new ApiRequest("GET_WORKFLOW_STEP_BY_BASE_OBJECT");
            apiRequest.setRequestId(uuid);
            apiRequest.setScope(this.scopeId);
            apiRequest.addParam("base_object_id", this.objectId);
            this.apiClient.sendRequest(apiRequest, new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(ApiResponse apiResponse, String str) {
                    if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        ResponseData data = apiResponse.getData();
                        if (data != null) {
                            data.getString("workflow_id");
                            String stepId = data.getString("step_id");
                            if (!TextUtils.isEmpty(stepId)) {
                                arrayList.add(new WorkflowStep(Task.this.scopeId, stepId));
                            }
                        }
                    }
                }
            });
            if (arrayList.isEmpty()) {
                return null;
            }
            this.workflowStep = (WorkflowStep) arrayList.get(0);
        }
        return this.workflowStep;
    }

    /** Who owns the to-do: its owner, else its creator. */
    public BinderMember getOwner() {
        String userId = getStringProperty("owner");
        if (TextUtils.isEmpty(userId)) userId = getStringProperty("creator");
        return TextUtils.isEmpty(userId) ? null : new BinderMember(getBinderId(), userId);
    }

    /** The member the to-do is assigned to, or null when unassigned. */
    public BinderMember getAssignee() {
        String userId = getStringProperty("assignee");
        return TextUtils.isEmpty(userId) ? null : new BinderMember(getBinderId(), userId);
    }

    @Override
    public String getBinderId() {
        return super.getStringProperty("binder_id");
    }

    @Override
    public long getDueDate() {
        return super.getLongProperty("due_date");
    }

    @Override
    public long getCreatedTime() {
        return super.getLongProperty("created_time");
    }

    public int getCommentCount() {
        // Narrowing cast: a count above Integer.MAX_VALUE wraps. For example, 2147483648 becomes
        // -2147483648.
        return (int) super.getLongProperty("comment_count");
    }

    public int getCompletableEditorType() {
        return getIntProperty("completable_editor_type");
    }

    public int getEditableEditorType() {
        return getIntProperty("editable_editor_type");
    }

    public String getPin() {
        return getStringProperty("pin");
    }

    public final String getTemplateDescription() {
        return getStringProperty("template_description");
    }

    public String getTitle() {
        return getName();
    }

    /** The id of the board that holds the to-do. */
    public String getBinder() {
        return getBoardId();
    }

    public String getDescription() {
        return getNote();
    }

    public final String getTemplateName() {
        return getStringProperty("template_name");
    }

    public long getUpdatedTime() {
        return super.getLongProperty("updated_time");
    }

    public boolean isDeleted() {
        return super.getBooleanProperty("is_deleted");
    }

    public BinderMember getCreator() {
        String userId = getString("creator");
        return userId.isEmpty() ? null : new BinderMember(binderId, userId);
    }

    public boolean isFinished() {
        return isCompleted();
    }

    /** A to-do of a flow step not created yet (no sequence on its board). */
    @Override
    public boolean isMocked() {
        return getSequence() == 0;
    }

    /** The files and pages attached to the to-do. */
    public List<Binder2> getAttachments() {
        return getTodoReferences();
    }

    /** Nothing can be changed any more: the to-do is completed or deleted. */
    public boolean isReadOnly() {
        return isCompleted() || isDeleted();
    }

    /** A to-do of a flow step not started yet (kept in the step's temporary board). */
    public boolean isPreview() {
        return isTemp();
    }

    /** Who asked for the to-do: its creator. */
    public BinderMember getRequester() {
        return getCreator();
    }

    public String getSubtitle() {
        return getDescription();
    }

    /** When the signed-in user wants to be reminded of the to-do (0 when not set). */
    public long getReminderTime() {
        return getLongProperty("reminder_time");
    }

    /** The reminder the signed-in user set on the to-do, or null when none is set. */
    public Reminder getReminder() {
        long time = getReminderTime();
        return time > 0 ? new Reminder(time) : null;
    }

    /** A reminder of a to-do: when it goes off. */
    public static class Reminder {
        private final long time;

        public Reminder(long time) {
            this.time = time;
        }

        public long getTime() {
            return time;
        }

        /** Its time has passed. */
        public boolean isExpired() {
            return time <= System.currentTimeMillis();
        }
    }

    /** When the assignee is reminded of the to-do (0 for no reminder). */
    public long getReminderDate() {
        return getReminderTime();
    }
}
