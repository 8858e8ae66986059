// Stand-in for the service's server (part of LocalService): an org's teams and their members.
package app.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): an org's
 * teams (its "org_public_teams"; type 20 is a client group) and their members. Teams
 * are made by the org's admin (CREATE_ORG_TEAM, the admin console's request); GROUP_INVITE and
 * GROUP_REMOVE_MEMBER change a team's "members" (and its "member_count"); GROUP_SET_MANAGER moves a member into (or out of)
 * the team's "managers".
 */
final class LocalTeamHandlers {
    private LocalTeamHandlers() {
    }

    /** The ids of the client groups (org teams of type 20) the user is in. */
    static List<String> clientTeamIds(LocalService svc, String userId) {
        List<String> ids = new ArrayList<>();
        Object orgId = svc.readProperty(userId, "", "org_id");
        if (orgId == null || svc.obj(String.valueOf(orgId)) == null) return ids;
        for (Map<String, Object> team : svc.items(String.valueOf(orgId), "org_public_teams")) {
            Object members = team.get("members");
            if (Long.valueOf(20).equals(team.get("type")) && members instanceof List && ((List<?>) members).contains(userId)) {
                ids.add(String.valueOf(team.get("team_id")));
            }
        }
        return ids;
    }

    static void registerAll(LocalService s) {
        // a business card's QR token (LocalOrgConsole.issueQrToken): the org and the member it names;
        // a token no member holds is not found
        s.register("QUERY_QR_TOKEN", (svc, c) -> {
            for (String id : svc.accountIds()) {
                if (!c.str("token").isEmpty() && c.str("token").equals(svc.readProperty(id, "", "qr_token"))) {
                    return ApiResponse.success(new ResponseData().put("group_id", svc.readProperty(id, "", "org_id")).put("group_user_id", id));
                }
            }
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such QR token");
        });
        s.register("CREATE_ORG_TEAM", (svc, c) -> {
            String orgId = orgOf(svc, c);
            if (!isAdmin(svc, c)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not an org admin");
            String id = LocalService.newId();
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("team_id", id);
            v.put("name", c.str("name"));
            v.put("type", c.request.getLongParam("type", 0));
            v.put("members", new ArrayList<String>());
            svc.addItem(orgId, "org_public_teams", id, v);
            return ApiResponse.success(new ResponseData().put("id", id));
        });
        s.register("GROUP_INVITE", (svc, c) -> changeMembers(svc, c, true));
        s.register("GROUP_REMOVE_MEMBER", (svc, c) -> changeMembers(svc, c, false));
        s.register("GROUP_SET_MANAGER", LocalTeamHandlers::setManager);
    }

    private static String orgOf(LocalService svc, LocalService.Call c) {
        return String.valueOf(svc.readProperty(c.userId, "", "org_id"));
    }

    private static boolean isAdmin(LocalService svc, LocalService.Call c) {
        return Boolean.TRUE.equals(svc.readProperty(c.userId, "", "is_org_admin"));
    }

    private static ApiResponse changeMembers(LocalService svc, LocalService.Call c, boolean add) {
        String orgId = orgOf(svc, c);
        String teamId = c.str("team_id").isEmpty() ? c.request.getItemId() : c.str("team_id");
        Map<String, Object> team = teamId == null ? null : svc.item(orgId, teamId);
        if (team == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such team");
        if (!isAdmin(svc, c)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not an org admin");
        List<String> users = new ArrayList<>(c.list("user_ids"));
        if (!c.str("user_id").isEmpty()) users.add(c.str("user_id"));
        List<String> members = new ArrayList<>(LocalService.asStringList(team.get("members")));
        for (String u : users) {
            if (add && !members.contains(u)) {
                members.add(u);
                // the one added is told ("GIM": the admin's name, the team's name)
                Map<String, Object> extra = new LinkedHashMap<>();
                extra.put("team_id", teamId);
                LocalNotificationHandlers.notify(svc, u, "GIM", null, teamId, Arrays.asList(
                        String.valueOf(svc.readProperty(c.userId, "", "name")), String.valueOf(team.get("name"))), extra);
                // and has the team among their own teams
                if (svc.obj(u) != null && svc.item(u, teamId) == null) {
                    Map<String, Object> mine = new LinkedHashMap<>();
                    for (String key : new String[]{"team_id", "name", "type"}) mine.put(key, team.get(key));
                    svc.addItem(u, "teams", teamId, mine);
                }
            }
            if (!add && members.remove(u) && svc.obj(u) != null) svc.removeItem(u, "teams", teamId);
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("members", members);
        v.put("member_count", (long) members.size());
        svc.updateItem(orgId, "org_public_teams", teamId, v);
        return ApiResponse.success(new ResponseData());
    }

    private static ApiResponse setManager(LocalService svc, LocalService.Call c) {
        String orgId = orgOf(svc, c);
        String teamId = c.str("team_id").isEmpty() ? c.request.getItemId() : c.str("team_id");
        Map<String, Object> team = teamId == null ? null : svc.item(orgId, teamId);
        if (team == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such team");
        if (!isAdmin(svc, c)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not an org admin");
        String user = c.str("user_id");
        List<String> managers = new ArrayList<>(LocalService.asStringList(team.get("managers")));
        managers.remove(user);
        if (Boolean.TRUE.equals(c.request.getParam("is_manager"))) managers.add(user);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("managers", managers);
        svc.updateItem(orgId, "org_public_teams", teamId, v);
        return ApiResponse.success(new ResponseData());
    }
}
