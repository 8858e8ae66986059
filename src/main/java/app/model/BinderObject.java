package app.model;

import java.util.ArrayList;
import java.util.List;

public class BinderObject extends Item {

    public BinderObject() {
    }

    public BinderObject(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public User getCreator() {
        String id = getString("creator");
        return id == null || id.isEmpty() ? null : new User(getObjectId(), id);
    }

    public User getOwner() {
        String id = getString("owner");
        return id == null || id.isEmpty() ? null : new User(getObjectId(), id);
    }

    public int getType() {
        return getInt("type");
    }

    public UserBinder getUserBinder() {
        return new UserBinder(getObjectId(), getString("user_binder"));
    }

    public String getWorkflow() {
        return getString("workflow");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isOriginalFileDeleted() {
        return getBoolean("is_original_file_deleted");
    }

    public boolean isWorkflow() {
        return getBoolean("is_workflow");
    }

    /** The people of the board the object lives in. */
    public List<Attendee> getMembers(boolean excludeOwner) {
        List<Attendee> members = new ArrayList<>();
        for (BinderMember m : new Room(getObjectId()).getMembers(excludeOwner)) {
            members.add(new Attendee(m.getObjectId(), m.getItemId()));
        }
        return members;
    }

    /** The roles of the board's workflow (a flow's "${role}" assignees). */
    public RoleConfig getRoleConfig() {
        Workflow workflow = new Room(getObjectId()).getWorkflow();
        List<Role> roles = new ArrayList<>();
        if (workflow != null) {
            for (WorkflowRole role : workflow.getRoles()) {
                roles.add(new Role(role.getRoleName(), role.getRoleLabel()));
            }
        }
        return new RoleConfig(roles);
    }

    public static class RoleConfig {
        private final List<Role> roles;

        public RoleConfig(List<Role> roles) {
            this.roles = roles;
        }

        public List<Role> getRoles() {
            return roles;
        }
    }

    /** A workflow role: the id its placeholder assignees carry and the name shown. */
    public static class Role {
        private final String roleId;
        private final String name;

        public Role(String roleId, String name) {
            this.roleId = roleId;
            this.name = name;
        }

        public String getRoleId() {
            return roleId;
        }

        public String getName() {
            return name;
        }
    }
}
