package com.belrazo.mepsdk.timeline;

import android.text.TextUtils;

import app.model.BinderMember;
import app.model.UserBinder;

import app.util.BinderUtil;
import app.util.ChatCodeUtil;
import app.util.DateFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatWrapper extends ChatBase {

    private JSONObject info;

    private String code;
    private String token;

    private List<BinderMember> members;
    private List<BinderMember> legacyMembers;
    private ArrayMap<String, BinderMember> membersById;

    private Long timestamp = null;
    private Integer count = null;
    private Integer total = null;

    private final List<BinderMember> pendingMembers = new ArrayList<>();

    ChatWrapper(UserBinder chat) {
        super(chat);
    }

    static ChatWrapper create(UserBinder chat, boolean immediate) {
        ChatWrapper chatWrapper = new ChatWrapper(chat);
        if (immediate) {
            chatWrapper.init();
        }
        return chatWrapper;
    }

    private JSONObject getInfo() {
        if (info == null) {
            String json = chat.getClientsAndTeams();
            if (json == null) {
                info = new JSONObject();
            } else {
                try {
                    info = new JSONObject(json);
                } catch (JSONException e) {
                    info = new JSONObject();
                }
            }
        }

        return info;
    }

    @Override
    void init() {
        super.init();

        if (code == null) {
            code = ChatCodeUtil.generateCode(chat);
        }

        if (TextUtils.isEmpty(token)) {
            token = DateFormatUtils.formatRelativeFlags(getTimestamp(), true, true);
        }
    }

    public BinderMember findMember(String userId) {
        getAllMembers();

        return membersById.get(userId);
    }

    /**
     * get the teams and clients id
     *
     * return a map like this:
     *
     * e123: {t456, t789}  // Client with id=e123 and has two team id t456 & t789
     */
    public Map<String, Set<String>> getClientTeams() {
        JSONArray array = getInfo().optJSONArray("clients");
        if (array == null) {
            return Collections.emptyMap();
        }

        Map<String, Set<String>> map = new ArrayMap<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }

            String clientId = obj.optString("id", "");
            if (clientId.isEmpty()) {
                continue;
            }

            boolean deleted = obj.optBoolean("is_deleted", false);
            boolean disabled = obj.optBoolean("is_disabled", false);
            if (deleted && (!disabled || !BinderUtil.isChatBinder(chat))) {
                continue;
            }

            Set<String> set = map.get(clientId);
            if (set == null) {
                set = new ArraySet<>();
                map.put(clientId, set);
            }
            JSONArray teamArray = obj.optJSONArray("teams");
            if (teamArray != null) {
                for (int j = 0; j < teamArray.length(); ++j) {
                    String teamId = teamArray.optString(j, "");
                    if (!teamId.isEmpty()) {
                        set.add(teamId);
                    }
                }
            }
        }

        return map;
    }

    public List<BinderMember> getAllMembers() {
        if (membersById == null) {
            membersById = new ArrayMap<>();

            if (BinderUtil.isChatBinder(chat)) {
                List<BinderMember> privileged = chat.getBoard().getPrivilegedMembers();
                for (BinderMember member : privileged) {
                    if (member.isActive()) {
                        membersById.put(member.getIdentifier(), member);
                    }
                }
            }

            for (BinderMember member : getMembers()) {
                if (member.isActive()) {
                    membersById.put(member.getIdentifier(), member);
                }
            }
        }

        return new ArrayList<>(membersById.values());
    }

    final String getToken() {
        if (TextUtils.isEmpty(token)) {
            token = DateFormatUtils.formatRelativeFlags(getTimestamp(), true, true);
        }

        return token;
    }

    final String getCode() {
        if (code == null) {
            code = ChatCodeUtil.generateCode(chat);
        }

        return code;
    }

    public List<BinderMember> getMembers() {
        if (members == null) {
            members = chat.getBoard().getMemberList();
        }

        return members;
    }

    public List<String> getTeamIds() {
        JSONArray array = getInfo().optJSONArray("teams");
        if (array == null) {
            return Collections.emptyList();
        }

        List<String> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null) {
                String id = obj.optString("id");
                if (!TextUtils.isEmpty(id)) {
                    list.add(id);
                }
            }
        }

        return list;
    }

    public String getTeamName(String teamId) {
        JSONArray array = getInfo().optJSONArray("teams");
        if (array == null) {
            return null;
        }

        for (int i = 0; i < array.length(); ++i) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }

            String id = obj.optString("id");
            if (teamId.equals(id)) {
                return obj.optString("name", "");
            }
        }

        return null;
    }

    @Deprecated
    public List<BinderMember> getLegacyMembers() {
        if (legacyMembers == null) {
            legacyMembers = chat.getBoard().getLegacyMemberList();
        }

        return legacyMembers;
    }

    final long getTimestamp() {
        if (timestamp == null) {
            long time = chat.getLastFeedTimestamp();
            if (time > 0) {
                timestamp = time;
            } else {
                time = chat.getBoard().getOriginalSessionKey();
                if (time > 0) {
                    timestamp = time;
                } else {
                    timestamp = chat.getUpdatedTime();
                }
            }
        }
        return timestamp;
    }

    final int getCount() {
        if (count == null) {
            count = chat.getFeedUnreadCount();
        }
        return count;
    }

    public boolean isInviteByTeam(String team) {
        JSONArray array = getInfo().optJSONArray("teams");
        if (array == null) {
            return false;
        }

        for (int i = 0; i < array.length(); ++i) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }

            String id = obj.optString("id");
            if (team.equals(id)) {
                return obj.optBoolean("is_invite_by_team");
            }
        }

        return false;
    }

    public int getUnreadCount() {
        return getCount();
    }

    /** Active members from outside the org (clients). */
    public List<BinderMember> getClientMembers() {
        List<BinderMember> clients = new ArrayList<>();
        for (BinderMember member : getAllMembers()) {
            if (member.isClientUser()) {
                clients.add(member);
            }
        }
        return clients;
    }

    public void setPendingMembers(List<BinderMember> members) {
        pendingMembers.clear();

        pendingMembers.addAll(members);
    }

    public List<BinderMember> getPendingMembers() {
        return new ArrayList<>(pendingMembers);
    }

    @Override
    public String toString() {
        return "ChatWrapper[" +
                "id=" + chat.getBoardId() +
                ", name=" + getName() +
                ", isConversation=" + chat.isConversation() +
                ']';
    }
}
