package app.model;

public class TodoListItem extends Item {

    public TodoListItem() {
    }

    public TodoListItem(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }

    public boolean isDone() {
        return isCompleted();
    }

    /** The feed that the to-do is based on, once read. */
    protected Feed baseObjectFeed;

    public long getDueDate() {
        return getLong("due_date");
    }

    public long getCreatedTime() {
        return getLong("created_time");
    }

    public String getNote() {
        return getString("note");
    }

    public String getName() {
        return getString("name");
    }


    /** The member the to-do is assigned to, or null when unassigned. */
    public BinderMember getAssignee() {
        String userId = getString("assignee");
        return userId.isEmpty() ? null : new BinderMember(getBinderId(), userId);
    }
}
