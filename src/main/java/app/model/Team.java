package app.model;

import java.util.ArrayList;
import java.util.List;
import model.TeamMember;

public class Team extends Item {

    public Team() {
    }

    public Team(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public String getAvatarPath() {
        return getString("avatar_path");
    }

    public String getDescription() {
        return getString("description");
    }

    public int getMemberCount() {
        return getInt("member_count");
    }

    /** The team's members, in the order stored. */
    public List<TeamMember> getMembers() {
        List<TeamMember> out = new ArrayList<>();
        for (String userId : getStringList("members")) out.add(new TeamMember(getId(), userId));
        return out;
    }

    public String getName() {
        return getString("name");
    }

    public String getTeamId() {
        return getString("team_id");
    }

    public void setTeamId(String teamId) {
        put("team_id", teamId);
    }

    public int getTeamType() {
        return getInt("team_type");
    }

    public int getType() {
        return getInt("type");
    }

    public boolean hasAvatar() {
        return getBoolean("has_avatar");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    public boolean isHidden() {
        return getBoolean("is_hidden");
    }

    public void setDeleted(boolean value) {
        put("is_deleted", value);
    }

    public void downloadAvatar(DownloadCallback callback) {
        download("picture", callback);
    }
    /** Names one of the org's teams. */
    public boolean isTeam() {
        String id = getTeamId();
        return id != null && !id.isEmpty();
    }
}
