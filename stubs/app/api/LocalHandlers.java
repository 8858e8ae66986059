// Stand-in for the service's server (part of LocalService): the work done for each request type.
package app.api;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.AppContext;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import sso.StandInIdentityProvider;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): the work
 * done for each request type. Boards keep their members in "users", their messages in
 * "comments", their activity in "feeds", and files, pages, folders, to-dos and transactions in
 * collections of those names; a user object keeps one entry per board in "boards"; an org keeps
 * its members in "group_users".
 */
final class LocalHandlers {

    /** Request types answered without a signed-in user. */
    static final Set<String> OPEN_TYPES = new HashSet<>(Arrays.asList(
            "LOGIN", "SIGN_UP", "REGISTER_ORG_WITH_VERIFICATION_CODE", "LOGOUT", "CHECK_DOMAIN_AVAILABLITY", "QUERY_ACCOUNT",
            "RETRIEVE_PROPERTY", "DOWNLOAD_RESOURCE", "CONTACT_US", "SEND_VERIFICATION_EMAIL", "SEND_VERIFICATION_SMS",
            "RESET_PASSWORD", "VERIFY_CODE", "USER_QUERY_USERBOARD_BY_MEET_KEY", "JOIN_MEET_AS_GUEST", "QUERY_QR_TOKEN"));

    static final String DEFAULT_ORG = "org";
    /** The name of the portal the default org stands for: the build's own portal. */
    static final String DEFAULT_ORG_NAME = "Summitven";
    /** The app version (the manifest's versionName) the stand-in's org settings are made for. */
    static final String SERVED_APP_VERSION = "1.0";

    private LocalHandlers() {
    }

    static void registerAll(LocalService s) {
        LocalCollectionHandlers.registerAll(s);
        LocalProfileHandlers.registerAll(s);
        LocalNotificationHandlers.registerAll(s);
        LocalSearchHandlers.registerAll(s);
        LocalSubscriptionHandlers.registerAll(s);
        LocalMentionHandlers.registerAll(s);
        LocalChatHandlers.registerAll(s);
        LocalVerificationHandlers.registerAll(s);
        LocalRelationHandlers.registerAll(s);
        LocalTeamHandlers.registerAll(s);
        LocalCapHandlers.registerAll(s);

        LocalFileHandlers.registerAll(s);
        LocalSignHandlers.registerAll(s);
        LocalCoreHandlers.registerAll(s);

        LocalTransactionHandlers.registerAll(s);
        s.register("SIGN_UP", LocalHandlers::signUp);
        // a new portal (org_domain, org_name) and its first user; the emailed code stands in for a password
        s.register("REGISTER_ORG_WITH_VERIFICATION_CODE", (svc, c) -> {
            c.request.addParam("org_id", c.str("org_domain")).addParam("password", c.str("verification_code"));
            ApiResponse r = signUp(svc, c);
            if (r.isSuccess()) {
                // as the server's console sets it: new portals of the app version served start from the
                // default org's shared templates, and their owner's tour shows them
                svc.obj(c.str("org_domain")).props.put("group_tags", "{\"Shared_Templates_" + SERVED_APP_VERSION + "\":\"" + DEFAULT_ORG + "\"}");
                svc.obj(r.getData().getString("user_id")).props.put("tour_org_id_" + SERVED_APP_VERSION, DEFAULT_ORG);
            }
            return r;
        });
        s.register("LIST_WORKFLOW_TEMPLATES", (svc, c) -> ApiResponse.success(new ResponseData()
                .put("workflow_templates", svc.items(c.str("org_id"), "workflow_templates"))));
        s.register("LOGIN", LocalHandlers::login);
        s.register("LOGOUT", (svc, c) -> {
            svc.closeSessions(c.userId);
            return ApiResponse.success(new ResponseData());
        });
        // the portals that hold the login (an org whose members have that email or phone); none for an unknown login
        s.register("QUERY_ACCOUNT", (svc, c) -> {
            String login = c.str("login").trim();
            Set<String> orgs = new LinkedHashSet<>();
            for (LocalService.Obj o : svc.allObjects()) {
                for (Map<String, Object> m : o.coll("group_users").values()) {
                    if (!login.isEmpty() && (login.equalsIgnoreCase(String.valueOf(m.get("email"))) || login.equals(m.get("phone_number")))) orgs.add(o.id);
                }
            }
            return ApiResponse.success(new ResponseData().put("orgs", new ArrayList<>(orgs)));
        });
        s.register("CHECK_DOMAIN_AVAILABLITY", (svc, c) -> {
            boolean taken = svc.obj("org:" + c.str("domain")) != null;
            return ApiResponse.success(new ResponseData().put("available", !taken));
        });

        s.register("CREATE_BOARD", (svc, c) -> createBoard(svc, c, c.str("name"), new ArrayList<>()));
        // a temporary board (a new action's files wait there) is named by the server when the app gives no name
        // and answered with the board's own id, which the app then opens
        s.register("CREATE_TEMP_BOARD", (svc, c) -> {
            ApiResponse r = createBoard(svc, c, c.str("name").isEmpty() ? "Temporary files" : c.str("name"), new ArrayList<>());
            if (r.isSuccess()) r.getData().put("id", r.getData().getString("board_id"));
            if (r.isSuccess()) svc.obj(r.getData().getString("board_id")).props.put("is_temp", true);
            return r;
        });
        s.register("CREATE_CONVERSATION", (svc, c) -> {
            List<String> invitees = resolveUsers(svc, c);
            return createBoard(svc, c, c.str("name"), invitees);
        });
        s.register("DUPLICATE_BOARD", LocalHandlers::duplicateBoard);
        s.register("UPDATE_BOARD", LocalHandlers::updateBoard);
        s.register("DELETE_BOARD", LocalHandlers::deleteBoard);
        s.register("DELETE_TEMP_BOARD", LocalHandlers::deleteBoard);
        s.register("ARCHIVE_BOARD", LocalHandlers::archiveBoards);
        s.register("BOARD_INVITE", LocalHandlers::invite);
        s.register("BOARD_EXPEL_USER", LocalHandlers::expel);
        s.register("BOARD_LEAVE", LocalHandlers::leave);
        s.register("BOARD_SET_OWNER", LocalHandlers::setOwner);
        s.register("UPDATE_NOTIFICATION_LEVEL", (svc, c) -> {
            Object level = c.request.hasParam("level") ? c.request.getParam("level") : c.request.getParam("push_notification_level");
            ApiResponse r = updateUserBoard(svc, c, "push_notification_level", level);
            return r.isSuccess() ? updateUserBoard(svc, c, "has_push_notification_level", true) : r;
        });
        s.register("USER_CLEAR_USERBOARD_UNREAD_BADGE", LocalHandlers::clearUnread);
        s.register("SUBSCRIBE_BOARD", LocalHandlers::subscribeBoard);
        s.register("UNSUBSCRIBE_BOARD", (svc, c) -> svc.closeSubscription(c, "SUBSCRIBE_BOARD"));

        s.register("RETRIEVE_LIST", LocalHandlers::retrieveList);
        s.register("RETRIEVE_TIMELINE_V1", LocalHandlers::retrieveTimeline);
        s.register("RETRIEVE_PROPERTY", LocalHandlers::retrieveProperty);
        s.register("DOWNLOAD_RESOURCE", LocalHandlers::downloadResource);

        s.register("CREATE_COMMENT", LocalHandlers::createComment);
        s.register("CREATE_TODO", LocalHandlers::createTodo);
        // a to-do's change is told by the code its feed carries: completed or reopened, due date, assignee, else changed
        s.register("UPDATE_TODO", (svc, c) -> updateItem(svc, c, "todos", c.request.hasParam("is_completed")
                ? (Boolean.TRUE.equals(c.request.getParam("is_completed")) ? "TODO_COMPLETE" : "TODO_REOPEN")
                : c.request.hasParam("due_date") ? "TODO_DUE_DATE" : c.request.hasParam("name") || !c.request.hasParam("assignee") ? "TODO_UPDATE" : "TODO_ASSIGN"));
        s.register("DELETE_TODO", (svc, c) -> deleteItems(svc, c, "todos"));
        s.register("DELETE_FEED", (svc, c) -> deleteItems(svc, c, "feeds"));
        s.register("UPDATE_FEED", (svc, c) -> updateItem(svc, c, "feeds", null));
        s.register("UPDATE_BOARD_USER", (svc, c) -> updateItem(svc, c, "users", null));
        s.register("UPDATE_COMMENT", (svc, c) -> updateItem(svc, c, "comments", "COMMENT_UPDATED"));
        s.register("UPDATE_GROUP_MEMBER", (svc, c) -> {
            String orgId = c.scope();
            Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
            return svc.updateItem(orgId, "group_users", c.request.getItemId(), v)
                    ? ApiResponse.success(new ResponseData())
                    : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such member");
        });
        s.register("CONTACT_US", (svc, c) -> {
            if (c.str("email").isEmpty() || c.str("message").isEmpty()) {
                return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "email and message are required");
            }
            if (svc.obj("support") == null) svc.createObj("support");
            String id = LocalService.newId();
            Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
            v.put("user_id", c.userId);
            svc.addItem("support", "messages", id, v);
            return ApiResponse.success(new ResponseData().put("id", id));
        });
        s.register("CREATE_FOLDER", LocalHandlers::createFolder);
        s.register("UPDATE_FOLDER", (svc, c) -> updateItem(svc, c, "folders", null));
        s.register("UPDATE_FILE", (svc, c) -> updateItem(svc, c, "files", null));
        s.register("DELETE_FOLDER", (svc, c) -> deleteItems(svc, c, "folders"));
        s.register("UPLOAD_FILE", LocalHandlers::uploadFile);
        s.register("BOARD_CREATE_FILE_WITH_PAGES", LocalHandlers::fileWithPages);
        s.register("DELETE_FILE", (svc, c) -> deleteItems(svc, c, "files"));
        s.register("BOARD_MOVE_FILE", LocalHandlers::moveFile);

        s.register("CREATE_USER_TAG", (svc, c) -> {
            String id = LocalService.newId();
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("key", c.str("key"));
            v.put("value", c.str("value"));
            svc.addItem(c.userId, "tags", id, v);
            return ApiResponse.success(new ResponseData().put("id", id));
        });
        s.register("UPDATE_USER_TAG", (svc, c) -> {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("value", c.str("value"));
            return svc.updateItem(c.userId, "tags", c.request.getItemId(), v)
                    ? ApiResponse.success(new ResponseData())
                    : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such tag");
        });
        s.register("DELETE_USER_TAG", (svc, c) -> svc.removeItem(c.userId, "tags", c.request.getItemId())
                ? ApiResponse.success(new ResponseData())
                : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such tag"));
        s.register("UPDATE_USER", (svc, c) -> {
            LocalService.Obj user = svc.obj(c.userId);
            // an email or phone number that is another user's sign-in is refused, and nothing is changed
            for (String key : Arrays.asList("email", "phone_number")) {
                String owner = svc.userIdForLogin(c.str(key));
                if (owner != null && !owner.equals(c.userId)) {
                    return ApiResponse.error(ApiResponse.ERROR_CONFLICT, "email".equals(key)
                            ? "This email address is already in use." : "This phone number is already in use.");
                }
            }
            for (Map.Entry<String, Object> e : c.request.getParams().entrySet()) {
                if (e.getValue() == null || "password".equals(e.getKey())) continue;
                // a changed email or phone number is the account's sign-in from now on
                if ("email".equals(e.getKey()) || "phone_number".equals(e.getKey())) {
                    svc.changeLogin(c.userId, (String) user.props.get(e.getKey()), String.valueOf(e.getValue()));
                }
                user.props.put(e.getKey(), "custom_presence_messages".equals(e.getKey())
                        ? withMessageIds(user, String.valueOf(e.getValue())) : e.getValue());
            }
            user.props.put("updated_time", svc.now());
            svc.pushObject(c.userId);
            return ApiResponse.success(new ResponseData());
        });
        s.register("UPDATE_USER_BOARD", (svc, c) -> {
            Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
            return svc.updateItem(c.userId, "boards", c.request.getItemId(), v)
                    ? ApiResponse.success(new ResponseData())
                    : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such entry");
        });
        s.register("UPDATE_ORG_PUBLIC_BOARD", (svc, c) -> {
            String ub = c.request.getRequestId() == null ? null : c.str("id");
            if (ub == null || svc.item(c.userId, ub) == null) ub = c.request.getObjectId();
            Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
            return ub != null && svc.updateItem(c.userId, "boards", ub, v)
                    ? ApiResponse.success(new ResponseData())
                    : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such entry");
        });
        s.register("ACCEPT_BOARD", (svc, c) -> {
            String boardId = c.str("id");
            if (svc.obj(boardId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
            if (!isMember(svc, boardId, c.userId)) {
                addMember(svc, boardId, c.userId, "member");
                addFeed(svc, boardId, c.userId, "BOARD_JOIN", c.userId);
            }
            return ApiResponse.success(new ResponseData().put("id", userBoardOf(svc, c.userId, boardId)));
        });
        s.register("DELETE_ACCOUNT", (svc, c) -> {
            svc.deleteAccount(c.userId);
            return ApiResponse.success(new ResponseData());
        });
        s.register("CREATE_FEEDBACK", (svc, c) -> {
            String orgId = String.valueOf(svc.readProperty(c.userId, "", "org_id"));
            if (svc.obj(orgId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no org");
            String id = LocalService.newId();
            Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
            v.put("user_id", c.userId);
            svc.addItem(orgId, "feedbacks", id, v);
            return ApiResponse.success(new ResponseData().put("id", id));
        });
        s.register("SEARCH_ORG_MEMBER", LocalHandlers::searchOrgMembers);
        s.register("UPDATE_USER_PRESENCE", LocalHandlers::updatePresence);
        s.register("QUERY_USER_PRESENCE", LocalHandlers::queryPresence);
    }

    // ---- accounts ----

    private static String loginName(LocalService.Call c) {
        String email = c.str("email");
        if (!email.isEmpty()) return email;
        String phone = c.str("phone_number");
        if (!phone.isEmpty()) return phone;
        return c.str("login");
    }

    private static ApiResponse signUp(LocalService svc, LocalService.Call c) {
        String login = loginName(c);
        String password = c.str("password");
        if (login.isEmpty() || password.isEmpty()) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "email or phone and password are required");
        }
        if (svc.userIdForLogin(login) != null || svc.userIdForLogin(c.str("phone_number")) != null) {
            return ApiResponse.error(ApiResponse.ERROR_CONFLICT, "account exists");
        }
        String orgId = c.str("org_id").isEmpty() ? DEFAULT_ORG : c.str("org_id");
        if (svc.obj(orgId) == null) {
            LocalService.Obj org = svc.createObj(orgId);
            org.props.put("name", !c.str("org_name").isEmpty() ? c.str("org_name") : DEFAULT_ORG.equals(orgId) ? DEFAULT_ORG_NAME : orgId);
            org.props.put("org_domain", orgId);
        }
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("email", c.str("email"));
        profile.put("phone_number", c.str("phone_number"));
        profile.put("first_name", c.str("first_name"));
        profile.put("last_name", c.str("last_name"));
        profile.put("name", (c.str("first_name") + " " + c.str("last_name")).trim());
        profile.put("org_id", orgId);
        profile.put("is_org_admin", svc.items(orgId, "group_users").isEmpty());
        String userId = svc.createAccount(login, password, profile);
        // a phone given beside the email signs in too
        svc.changeLogin(userId, null, c.str("phone_number"));
        Map<String, Object> member = new LinkedHashMap<>(profile);
        member.put("user_id", userId);
        member.put("role", svc.items(orgId, "group_users").isEmpty() ? "owner" : "member");
        svc.addItem(orgId, "group_users", userId, member);
        return session(svc, userId);
    }

    private static ApiResponse login(LocalService svc, LocalService.Call c) {
        String token = c.str("token").isEmpty() ? c.str("access_token") : c.str("token");
        if (!token.isEmpty() && svc.userOfSession(token) != null) {
            // a session's access token (a new portal's first sign-in) opens a session of that user
            return session(svc, svc.userOfSession(token));
        }
        if (!token.isEmpty()) {
            // SSO: the one-time token the identity provider gave the browser says who signed in.
            StandInIdentityProvider.Assertion who = StandInIdentityProvider.redeem(token);
            String ssoUser = who == null ? null : svc.userIdForLogin(who.email);
            if (ssoUser == null) {
                return ApiResponse.error(ApiResponse.ERROR_UNAUTHORIZED, "invalid or used sign-in token");
            }
            return session(svc, ssoUser);
        }
        String userId = svc.userIdForLogin(loginName(c));
        // no password: a code just verified for the person's email or phone signs in (password-free)
        boolean byCode = userId != null && c.str("password").isEmpty()
                && LocalVerificationHandlers.passSecondFactor(userId, c.str("verification_code"));
        if (userId == null || !byCode && !svc.checkPassword(userId, c.str("password"))) {
            return ApiResponse.error(ApiResponse.ERROR_UNAUTHORIZED, "wrong email, phone or password");
        }
        if (!byCode && Boolean.TRUE.equals(svc.obj(userId).props.get("two_factor"))
                && !LocalVerificationHandlers.passSecondFactor(userId, c.str("verification_code"))) {
            // a second factor is needed: where a code can go
            return ApiResponse.error(2087, new JSONObject(new LinkedHashMap<String, Object>() {{
                put("user_id", userId);
                put("email", svc.readProperty(userId, "", "email"));
                put("phone_number", svc.readProperty(userId, "", "phone_number"));
            }}).toString());
        }
        return session(svc, userId);
    }

    private static ApiResponse session(LocalService svc, String userId) {
        ResponseData d = new ResponseData();
        d.put("user_id", userId);
        String key = svc.openSession(userId);
        d.put("session_key", key);
        // the same key is the session's access token to the integration servers
        d.put("access_token", key);
        d.put("org_id", svc.readProperty(userId, "", "org_id"));
        d.put("email", svc.readProperty(userId, "", "email"));
        d.put("name", svc.readProperty(userId, "", "name"));
        return ApiResponse.success(d);
    }

    // ---- boards ----

    private static ApiResponse createBoard(LocalService svc, LocalService.Call c, String name, List<String> invitees) {
        String boardId = LocalService.newId();
        LocalService.Obj board = svc.createObj(boardId);
        board.props.put("name", name);
        board.props.put("board_id", boardId);
        board.props.put("board_type", c.request.getLongParam("type", 0));
        board.props.put("description", c.str("description"));
        board.props.put("owner", c.userId);
        board.props.put("is_temp", c.request.getBooleanParam("is_temp"));
        board.props.put("is_restricted", c.request.getBooleanParam("is_restricted"));
        board.props.put("isconversation", "CREATE_CONVERSATION".equals(c.request.getType()));
        addMember(svc, boardId, c.userId, "owner");
        for (String u : invitees) {
            if (!u.equals(c.userId)) addMember(svc, boardId, u, "member");
        }
        addFeed(svc, boardId, c.userId, "BOARD_CREATE", null);
        String userBoardId = userBoardOf(svc, c.userId, boardId);
        ResponseData d = new ResponseData();
        d.put("id", userBoardId);
        d.put("board_id", boardId);
        return ApiResponse.success(d);
    }

    private static ApiResponse duplicateBoard(LocalService svc, LocalService.Call c) {
        String sourceId = boardIdOf(svc, c, c.str("id"));
        LocalService.Obj source = svc.obj(sourceId);
        if (source == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
        ApiResponse created = createBoard(svc, c, c.str("name").isEmpty()
                ? String.valueOf(source.props.get("name")) : c.str("name"), new ArrayList<>());
        String newBoard = created.getData().getString("board_id");
        for (String coll : Arrays.asList("folders", "files", "pages")) {
            for (Map<String, Object> item : svc.items(sourceId, coll)) {
                svc.addItem(newBoard, coll, String.valueOf(item.get("id")), item);
            }
        }
        return created;
    }

    /** A board id given directly, or through the user's entry of it. */
    static String boardIdOf(LocalService svc, LocalService.Call c, String id) {
        if (id == null || id.isEmpty()) {
            // an object id that names no board of this user must not hide the board id given beside it
            for (String given : new String[]{c.request.getObjectId(), c.request.getBinderId(), c.request.getStringParam("board_id")}) {
                String board = given == null || given.isEmpty() ? null : boardIdOf(svc, c, given);
                if (board != null && svc.obj(board) != null) return board;
            }
            id = c.scope();
        }
        if (svc.obj(id) != null) return id;
        Map<String, Object> ub = svc.item(c.userId, id);
        return ub != null ? String.valueOf(ub.get("board_id")) : id;
    }

    private static ApiResponse updateBoard(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        LocalService.Obj board = svc.obj(boardId);
        if (board == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
        if (!isMember(svc, boardId, c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        for (Map.Entry<String, Object> e : c.request.getParams().entrySet()) {
            if (e.getValue() != null) board.props.put(e.getKey(), e.getValue());
        }
        board.props.put("updated_time", svc.now());
        if (c.request.hasParam("name")) addFeed(svc, boardId, c.userId, "BOARD_NAME_UPDATED", null);
        boardChanged(svc, boardId);
        // the board event, to every subscriber: the editor's own screens read it too
        svc.pushEvent(boardId, null, Map.of("name", "BOARD_UPDATED"));
        return ApiResponse.success(new ResponseData().put("id", boardId));
    }

    private static ApiResponse deleteBoard(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, c.str("object_id").isEmpty() ? c.str("id") : c.str("object_id"));
        if (svc.obj(boardId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
        for (Map<String, Object> m : svc.items(boardId, "users")) {
            String userId = String.valueOf(m.get("id"));
            String ub = userBoardOf(svc, userId, boardId);
            if (ub != null) svc.removeItem(userId, "boards", ub);
        }
        svc.removeObj(boardId);
        return ApiResponse.success(new ResponseData().put("id", boardId));
    }

    private static ApiResponse archiveBoards(LocalService svc, LocalService.Call c) {
        boolean archive = !c.request.hasParam("is_archive") || c.request.getBooleanParam("is_archive");
        List<String> done = new ArrayList<>();
        for (String id : c.list("boards")) {
            String boardId = boardIdOf(svc, c, id);
            String ub = userBoardOf(svc, c.userId, boardId);
            if (ub == null) continue;
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("is_archived", archive);
            // the user's entry of the board reads it as is_archive (UserBinder.isArchive)
            v.put("is_archive", archive);
            v.put("status", archive ? "archived" : "active");
            svc.updateItem(c.userId, "boards", ub, v);
            done.add(id);
        }
        return ApiResponse.success(new ResponseData().put("boards", done));
    }

    private static ApiResponse invite(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        if (svc.obj(boardId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
        if (!isMember(svc, boardId, c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        List<String> added = new ArrayList<>();
        // in an org with board owner delegates, a member's invitations wait for the owner's answer
        boolean ask = LocalChatHandlers.invitesNeedApproval(svc, boardId, c.userId);
        for (String u : resolveUsers(svc, c)) {
            if (ask && !isMember(svc, boardId, u)) {
                LocalChatHandlers.requestInvite(svc, boardId, c.userId, u);
            } else if (!isMember(svc, boardId, u)) {
                addMember(svc, boardId, u, "member");
                addFeed(svc, boardId, c.userId, "BOARD_INVITE", u);
                added.add(u);
            }
        }
        // invitees without an account are kept as pending members by email (a contact who has
        // none yet may be named by its relation's pending id)
        List<String> emails = new ArrayList<>(c.list("emails"));
        for (String u : c.list("user_ids")) {
            if (u.startsWith("pending:")) emails.add(u.substring("pending:".length()));
        }
        for (String email : emails) {
            if (svc.userIdForLogin(email) == null) {
                String pendingId = "pending:" + email.toLowerCase(Locale.ROOT);
                if (svc.item(boardId, pendingId) == null) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("email", email);
                    m.put("status", "invited");
                    m.put("access_type", c.request.getLongParam("access_type", 200));
                    // the inviter's relation with that email gives the invitee's name
                    for (Map<String, Object> r : svc.items(c.userId, "relations")) {
                        if (!email.equalsIgnoreCase(String.valueOf(r.get("email")))) continue;
                        for (String key : new String[]{"name", "first_name", "last_name"}) {
                            if (r.get(key) != null) m.put(key, r.get(key));
                        }
                    }
                    svc.addItem(boardId, "users", pendingId, m);
                    added.add(pendingId);
                }
            }
        }
        boardChanged(svc, boardId);
        return ApiResponse.success(new ResponseData().put("users", added));
    }

    /** The caller leaves the board: its member entry and the board in the caller's list go. */
    private static ApiResponse leave(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        if (svc.obj(boardId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
        // the owner leaving ends the conversation for everyone (the settings' Delete for the owner)
        if (c.userId.equals(svc.obj(boardId).props.get("owner"))) return deleteBoard(svc, c);
        if (!svc.removeItem(boardId, "users", c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        String ub = userBoardOf(svc, c.userId, boardId);
        if (ub != null) svc.removeItem(c.userId, "boards", ub);
        addFeed(svc, boardId, c.userId, "BOARD_LEAVE", c.userId);
        boardChanged(svc, boardId);
        return ApiResponse.success(new ResponseData().put("id", boardId));
    }

    private static ApiResponse expel(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        if (svc.obj(boardId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
        List<String> ids = new ArrayList<>(c.list("user_ids"));
        ids.addAll(c.list("user_id"));
        List<String> removed = new ArrayList<>();
        for (String u : ids) {
            if (svc.removeItem(boardId, "users", u)) {
                String ub = userBoardOf(svc, u, boardId);
                if (ub != null) svc.removeItem(u, "boards", ub);
                addFeed(svc, boardId, c.userId, "BOARD_EXPEL_USER", u);
                removed.add(u);
            }
        }
        boardChanged(svc, boardId);
        return ApiResponse.success(new ResponseData().put("users", removed));
    }

    private static ApiResponse setOwner(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        String newOwner = c.str("user_id").isEmpty() ? c.str("boarduser_id") : c.str("user_id");
        if (svc.item(boardId, newOwner) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "not a member");
        // the board names its new owner before its members' entries change, as one change
        svc.obj(boardId).props.put("owner", newOwner);
        Map<String, Object> member = new LinkedHashMap<>();
        member.put("role", "member");
        member.put("is_owner", false);
        member.put("is_admin", false);
        svc.updateItem(boardId, "users", c.userId, member);
        member.put("role", "owner");
        member.put("is_owner", true);
        member.put("is_admin", true);
        svc.updateItem(boardId, "users", newOwner, member);
        boardChanged(svc, boardId);
        return ApiResponse.success(new ResponseData());
    }

    private static ApiResponse updateUserBoard(LocalService svc, LocalService.Call c, String key, Object value) {
        String boardId = boardIdOf(svc, c, null);
        String ub = userBoardOf(svc, c.userId, boardId);
        if (ub == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "not a member");
        Map<String, Object> v = new LinkedHashMap<>();
        v.put(key, value);
        svc.updateItem(c.userId, "boards", ub, v);
        return ApiResponse.success(new ResponseData());
    }

    private static ApiResponse clearUnread(LocalService svc, LocalService.Call c) {
        String ub = c.str("userboard_id");
        if (svc.item(c.userId, ub) == null) ub = userBoardOf(svc, c.userId, boardIdOf(svc, c, null));
        if (ub == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such entry");
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("feed_unread_count", 0L);
        v.put("accessed_time", svc.now());
        svc.updateItem(c.userId, "boards", ub, v);
        return ApiResponse.success(new ResponseData());
    }

    private static ApiResponse subscribeBoard(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        LocalService.Obj board = svc.obj(boardId);
        if (board == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
        svc.openSubscription(c, boardId, null);
        ResponseData d = new ResponseData();
        d.put("board", new LinkedHashMap<>(board.props));
        d.put("id", boardId);
        d.put("state", "BOARD_STATE_UPTODATE");
        return ApiResponse.success(d);
    }

    // ---- lists and properties ----

    private static ApiResponse retrieveList(LocalService svc, LocalService.Call c) {
        String property = c.str("property");
        if (property.isEmpty()) return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "property is required");
        String objectId = c.scope();
        if (svc.obj(objectId) == null) objectId = boardIdOf(svc, c, objectId);
        if (svc.obj(objectId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such object");
        List<Map<String, Object>> items = svc.items(objectId, property);
        String itemId = c.request.getItemId();
        if (itemId != null && !itemId.isEmpty()) {
            // the list held by one item, e.g. the pages of a file
            List<Map<String, Object>> sub = new ArrayList<>();
            for (String id : LocalService.asStringList(svc.readProperty(objectId, itemId, property))) {
                Map<String, Object> m = svc.item(objectId, id);
                String coll = m == null || m.containsKey("type") ? null : svc.collectionOf(objectId, id);
                if ("files".equals(coll) || "pages".equals(coll)) {
                    // an item's list of files and pages (an attachment's) says which each one is
                    m = new LinkedHashMap<>(m);
                    m.put("type", "files".equals(coll) ? "FILE" : "PAGE");
                }
                if (m != null) sub.add(m);
            }
            if (!sub.isEmpty() || svc.item(objectId, itemId) != null) items = sub;
        }
        if ("signee".equals(property) && itemId != null && svc.item(objectId, itemId) != null) {
            // the signees of the one document asked about, in its order
            List<Map<String, Object>> its = new ArrayList<>();
            for (String id : LocalService.asStringList(svc.readProperty(objectId, itemId, "signees"))) {
                if (svc.item(objectId, id) != null) its.add(svc.item(objectId, id));
            }
            items = its;
        }
        if ((itemId == null || itemId.isEmpty()) && ("files".equals(property) || "folders".equals(property))) {
            // the files or sub-folders of one folder (parent id), or of the top level
            String key = "files".equals(property) ? "folder_id" : "parent_id";
            String parent = c.request.getParentId() == null ? "" : c.request.getParentId();
            List<Map<String, Object>> inFolder = new ArrayList<>();
            for (Map<String, Object> item : items) {
                if (parent.equals(String.valueOf(item.getOrDefault(key, "")))) inFolder.add(item);
            }
            items = inFolder;
        }
        for (String filter : c.request.getFilters()) {
            List<Map<String, Object>> kept = new ArrayList<>();
            for (Map<String, Object> item : items) {
                if (matches(item, filter)) kept.add(item);
            }
            items = kept;
        }
        svc.openSubscription(c, objectId, property);
        return ApiResponse.success(listData(property, items));
    }

    /** "is_open" keeps what is not completed; any other filter keeps items where it is set. */
    private static boolean matches(Map<String, Object> item, String filter) {
        if ("is_open".equals(filter)) {
            return !Boolean.TRUE.equals(item.get("is_completed"));
        }
        Object v = item.get(filter);
        return v != null && !Boolean.FALSE.equals(v) && !"".equals(v);
    }

    private static ResponseData listData(String property, List<Map<String, Object>> items) {
        List<Object> ids = new ArrayList<>();
        List<Object> entries = new ArrayList<>();
        for (Map<String, Object> item : items) {
            ids.add(item.get("id"));
            Map<String, Object> e = new LinkedHashMap<>(item);
            e.put("operation", "ADD");
            entries.add(e);
        }
        ResponseData d = new ResponseData();
        d.put("data", ids);
        d.put(property, entries);
        return d;
    }

    private static ApiResponse retrieveTimeline(LocalService svc, LocalService.Call c) {
        String userId = c.request.getUserId() != null && !c.request.getUserId().isEmpty() ? c.request.getUserId() : c.userId;
        if (svc.obj(userId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such user");
        svc.openSubscription(c, userId, "boards");
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Map<String, Object> ub : svc.items(userId, "boards")) {
            Map<String, Object> e = new LinkedHashMap<>(ub);
            String boardId = String.valueOf(ub.get("board_id"));
            for (String p : c.list("properties")) {
                Object v = svc.readProperty(userId, String.valueOf(ub.get("id")), p);
                if (v != null) e.put(p, v);
            }
            e.putIfAbsent("name", svc.readProperty(boardId, "", "name"));
            // the board the entry stands for, as the client reads it (UserBinder.getBoardId)
            e.putIfAbsent("real_board_id", boardId);
            entries.add(e);
        }
        return ApiResponse.success(listData("boards", entries));
    }

    private static ApiResponse retrieveProperty(LocalService svc, LocalService.Call c) {
        String objectId = c.scope();
        ResponseData d = new ResponseData();
        for (String p : c.list("properties")) {
            Object v = svc.readProperty(objectId, c.request.getItemId(), p);
            if (v != null) d.put(p, v);
        }
        return ApiResponse.success(d);
    }

    /**
     * Writes the resource a property names to a local file: a stored file path is copied, any
     * other stored value is written as text. A missing value is an error.
     */
    private static ApiResponse downloadResource(LocalService svc, LocalService.Call c) {
        String objectId = c.scope();
        String property = c.str("property");
        Object v = svc.readProperty(objectId, c.request.getItemId(), property);
        if (v == null || String.valueOf(v).isEmpty()) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no " + property);
        }
        String name = c.str("local_name").isEmpty() ? LocalService.newId() : c.str("local_name");
        byte[] content;
        File source = new File(String.valueOf(v));
        try {
            content = source.isFile() ? Files.readAllBytes(source.toPath()) : svc.textBytes(String.valueOf(v));
        } catch (IOException e) {
            return ApiResponse.error(500, e.getMessage());
        }
        File out = svc.writeFile(name, content);
        if (out == null) return ApiResponse.error(500, "cannot write " + name);
        return ApiResponse.success(new ResponseData().put("path", out.getAbsolutePath()).put("size", (long) content.length));
    }

    // ---- items ----

    private static ApiResponse createComment(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        if (!isMember(svc, boardId, c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        String id = LocalService.newId();
        Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
        v.put("creator", c.userId);
        v.put("actor", c.userId);
        svc.addItem(boardId, "comments", id, v);
        String feedId = addFeed(svc, boardId, c.userId, "COMMENT", id);
        svc.item(boardId, feedId).put("board_comment", id);
        LocalNotificationHandlers.onItemCreated(svc, c, boardId, id, "MBM", v);
        LocalMentionHandlers.onCommentCreated(svc, c, boardId, id, feedId, v);
        return ApiResponse.success(new ResponseData().put("id", id).put("feed_id", feedId));
    }

    private static ApiResponse createTodo(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        if (!isMember(svc, boardId, c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        String id = LocalService.newId();
        Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
        v.put("creator", c.userId);
        v.putIfAbsent("todo_type", "todo");
        v.putIfAbsent("is_completed", false);
        v.put("binder_id", boardId);
        svc.addItem(boardId, "todos", id, v);
        addFeed(svc, boardId, c.userId, "TO_DO_CREATED", id);
        LocalNotificationHandlers.onItemCreated(svc, c, boardId, id, "TASM", v);
        return ApiResponse.success(new ResponseData().put("id", id).put("todo_id", id));
    }

    private static ApiResponse updateItem(LocalService svc, LocalService.Call c, String collection, String feedType) {
        String boardId = boardIdOf(svc, c, null);
        String id = c.request.getItemId();
        if (id == null || id.isEmpty()) id = c.str("id");
        // a folder's rename names the folder as the request's parent
        if ((id == null || id.isEmpty()) && "folders".equals(collection)) id = c.request.getParentId();
        Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
        v.remove("id");
        if (!svc.updateItem(boardId, collection, id, v)) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such item");
        }
        if (feedType != null) addFeed(svc, boardId, c.userId, feedType, id);
        // a flow step's to-do is held on an object of its own, whose binder_id names its conversation: the to-do's
        // details follow the conversation, which is told of the change
        Object held = "todos".equals(collection) ? svc.obj(boardId).props.get("binder_id") : null;
        if (held != null) svc.push(String.valueOf(held), "todos", id, "UPDATE");
        return ApiResponse.success(new ResponseData().put("id", id));
    }

    private static ApiResponse deleteItems(LocalService svc, LocalService.Call c, String collection) {
        String boardId = boardIdOf(svc, c, null);
        List<String> ids = new ArrayList<>(c.list(collection));
        ids.addAll(c.list("ids"));
        if ("folders".equals(collection)) ids.addAll(c.list("folder_id"));
        if (c.request.getItemId() != null && !c.request.getItemId().isEmpty()) ids.add(c.request.getItemId());
        List<String> removed = new ArrayList<>();
        for (String id : ids) {
            if (svc.removeItem(boardId, collection, id)) removed.add(id);
        }
        if (removed.isEmpty()) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such item");
        boardChanged(svc, boardId);
        return ApiResponse.success(new ResponseData().put(collection, removed));
    }

    private static ApiResponse createFolder(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        if (!isMember(svc, boardId, c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        String id = LocalService.newId();
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("name", c.str("name"));
        v.put("parent_id", c.request.getParentId() == null ? "" : c.request.getParentId());
        v.put("creator", c.userId);
        svc.addItem(boardId, "folders", id, v);
        return ApiResponse.success(new ResponseData().put("id", id).put("folder_id", id));
    }

    /**
     * Stores an uploaded file with its pages and posts a feed. The content is read from the local
     * path or content URI given (or taken as text): its size, the extension of its name, and for a
     * PDF its pages as the platform's PdfRenderer counts them (otherwise page_count, default 1).
     */
    private static ApiResponse uploadFile(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        if (!isMember(svc, boardId, c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        String fileId = LocalService.newId();
        byte[] bytes;
        try {
            bytes = readUpload(svc, c.str("path"), c.str("content"));
        } catch (IOException e) {
            return ApiResponse.error(500, "cannot read " + c.str("path") + ": " + e.getMessage());
        }
        String name = c.str("name");
        String base = name.substring(name.lastIndexOf('/') + 1); // a web clip is named by its address
        String ext = base.lastIndexOf('.') > 0 ? base.substring(base.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        long pageCount = Math.max(1, "pdf".equals(ext) && bytes.length > 0 ? pdfPages(bytes) : c.request.getLongParam("page_count", 1));
        List<String> pageIds = new ArrayList<>();
        // an image's page is the image itself; no renderer here draws other files' pages
        boolean image = Arrays.asList("png", "jpg", "jpeg", "gif", "webp", "bmp").contains(ext);
        File pageImage = image ? svc.writeFile(LocalService.newId() + "." + ext, bytes) : placeholderPage(svc);
        for (int i = 0; i < pageCount; i++) {
            String pageId = LocalService.newId();
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("file_id", fileId);
            p.put("file", fileId);
            p.put("binder_id", boardId);
            p.put("page_number", (long) i + 1);
            // the kind sent, else the file's own: an image (10), a video (30), a sound (40), a document's page (50)
            p.put("page_type", c.request.getLongParam("page_type", image ? 10
                    : Arrays.asList("mp4", "m4v", "mov", "3gp", "webm", "mkv").contains(ext) ? 30
                    : Arrays.asList("mp3", "m4a", "aac", "wav", "ogg").contains(ext) ? 40 : 50));
            if (pageImage != null) p.put("background_path", pageImage.getAbsolutePath());
            p.put("url", c.str("url")); // a web address's page (a web clip) opens it
            p.put("creator", c.userId);
            svc.addItem(boardId, "pages", pageId, p);
            pageIds.add(pageId);
        }
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("name", c.str("name"));
        f.put("folder_id", c.str("folder_id"));
        f.put("pages", pageIds);
        f.put("page_count", pageCount);
        f.put("creator", c.userId);
        f.put("original", c.str("path").isEmpty() ? c.str("content") : c.str("path"));
        f.put("path", c.str("path"));
        f.put("size", (long) bytes.length);
        f.put("extension", ext);
        f.put("custom_info", c.str("custom_info"));
        f.put("url", c.str("url"));
        // the original resource: the bytes as uploaded (exports and downloads read its paths)
        String resId = LocalService.newId();
        File stored = svc.writeFile(resId + (ext.isEmpty() ? "" : "." + ext), bytes);
        if (stored == null) return ApiResponse.error(500, "cannot write " + name);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("name", name);
        r.put("content_path", stored.getAbsolutePath());
        r.put("resource_with_annotation_path", stored.getAbsolutePath());
        r.put("content_length", (long) bytes.length);
        svc.addItem(boardId, "resources", resId, r);
        f.put("original_resource", resId);
        svc.addItem(boardId, "files", fileId, f);
        addFeed(svc, boardId, c.userId, "FILE_UPLOAD", fileId);
        return ApiResponse.success(new ResponseData().put("id", fileId).put("pages", pageIds));
    }

    /** The image of the pages of a file that is not an image (no renderer here draws its content): a plain grey page. */
    private static File placeholderPage(LocalService svc) {
        Bitmap bitmap = Bitmap.createBitmap(85, 110, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFE0E0E0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return svc.writeFile(LocalService.newId() + ".png", png.toByteArray());
    }

    private static byte[] readUpload(LocalService svc, String path, String content) throws IOException {
        if (path.isEmpty()) return svc.textBytes(content);
        Uri uri = Uri.parse(path);
        if ("content".equals(uri.getScheme()) || "file".equals(uri.getScheme())) {
            try (InputStream in = AppContext.getContext().getContentResolver().openInputStream(uri)) {
                if (in == null) throw new FileNotFoundException(path);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toByteArray();
            }
        }
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * The pages of a PDF, as the platform's PdfRenderer counts them; where it can't open a file
     * descriptor (the host JVM under Robolectric lacks libcore's FileDescriptor members), the page
     * objects of the PDF are counted.
     */
    private static long pdfPages(byte[] pdf) {
        try {
            File f = File.createTempFile("upload", ".pdf");
            Files.write(f.toPath(), pdf);
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fd)) {
                return renderer.getPageCount();
            } finally {
                f.delete();
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            Matcher m = Pattern.compile("/Type\\s*/Page(?![A-Za-z])")
                    .matcher(new String(pdf, StandardCharsets.ISO_8859_1));
            long pages = 0;
            while (m.find()) pages++;
            return Math.max(1, pages);
        }
    }

    private static ApiResponse fileWithPages(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        String fileId = LocalService.newId();
        List<String> pageIds = new ArrayList<>();
        for (String source : c.list("pages")) {
            Map<String, Object> p = svc.item(boardId, source);
            if (p == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such page " + source);
            String pageId = LocalService.newId();
            Map<String, Object> copy = new LinkedHashMap<>(p);
            copy.put("file_id", fileId);
            copy.put("file", fileId);
            copy.put("page_number", (long) pageIds.size() + 1);
            svc.addItem(boardId, "pages", pageId, copy);
            pageIds.add(pageId);
        }
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("name", c.str("dest_file_name"));
        f.put("folder_id", c.str("dest_folder"));
        f.put("pages", pageIds);
        f.put("creator", c.userId);
        svc.addItem(boardId, "files", fileId, f);
        addFeed(svc, boardId, c.userId, "FILE_UPLOAD", fileId);
        return ApiResponse.success(new ResponseData().put("id", fileId).put("pages", pageIds));
    }

    /**
     * Moves files (named file_names, when given) to folder to_folder_id (root when absent) of board
     * to_board_id (this board when absent).
     */
    private static ApiResponse moveFile(LocalService svc, LocalService.Call c) {
        String boardId = boardIdOf(svc, c, null);
        String to = c.str("to_board_id").isEmpty() ? boardId : c.str("to_board_id");
        List<String> moved = new ArrayList<>();
        List<String> ids = c.list("files"), names = c.list("file_names");
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.get(i);
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("folder_id", c.str("to_folder_id").isEmpty() ? c.str("dest_folder") : c.str("to_folder_id"));
            if (i < names.size() && !names.get(i).isEmpty()) v.put("name", names.get(i));
            if (!to.equals(boardId)) {
                Map<String, Object> f = svc.item(boardId, id);
                if (f == null || !isMember(svc, to, c.userId)) continue;
                Map<String, Object> copy = new LinkedHashMap<>(f);
                copy.putAll(v);
                for (String pageId : LocalService.asStringList(f.get("pages"))) {
                    Map<String, Object> p = svc.item(boardId, pageId);
                    if (p != null && svc.removeItem(boardId, "pages", pageId)) svc.addItem(to, "pages", pageId, p);
                }
                svc.removeItem(boardId, "files", id);
                svc.addItem(to, "files", id, copy);
                moved.add(id);
            } else if (svc.updateItem(boardId, "files", id, v) || svc.updateItem(boardId, "signatures", id, v)) moved.add(id);
        }
        if (moved.isEmpty()) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "nothing moved");
        return ApiResponse.success(new ResponseData().put("files", moved));
    }

    // ---- people ----

    private static ApiResponse searchOrgMembers(LocalService svc, LocalService.Call c) {
        String orgId = String.valueOf(svc.readProperty(c.userId, "", "org_id"));
        String keyword = c.str("keyword").toLowerCase(Locale.ROOT);
        String email = c.str("email").toLowerCase(Locale.ROOT);
        String phone = c.str("phone_number");
        List<String> ids = c.list("user_ids");
        long start = c.request.getLongParam("start", 0);
        long limit = c.request.getLongParam("limit", Integer.MAX_VALUE);
        List<Object> found = new ArrayList<>();
        long index = 0;
        // A team as the request's object asks for that team's members only.
        String teamId = c.request.getObjectId();
        Map<String, Object> team = teamId == null || teamId.isEmpty() ? null : svc.item(orgId, teamId);
        List<String> teamMembers = team == null ? null : LocalService.asStringList(team.get("members"));
        for (Map<String, Object> m : svc.items(orgId, "group_users")) {
            if (teamMembers != null && !teamMembers.contains(String.valueOf(m.get("id")))) continue;
            String mEmail = String.valueOf(m.getOrDefault("email", "")).toLowerCase(Locale.ROOT);
            String mName = String.valueOf(m.getOrDefault("name", "")).toLowerCase(Locale.ROOT);
            if (!email.isEmpty() && !email.equals(mEmail)) continue;
            if (!phone.isEmpty() && !phone.equals(m.get("phone_number"))) continue;
            if (!ids.isEmpty() && !ids.contains(String.valueOf(m.get("id")))) continue;
            if (!keyword.isEmpty() && !mEmail.contains(keyword) && !mName.contains(keyword)) continue;
            if (index++ < start) continue;
            if (found.size() >= limit) break;
            found.add(new LinkedHashMap<>(m));
            // a team's members are read under the team, the group that lists them
            if (team != null) (svc.obj(teamId) == null ? svc.createObj(teamId) : svc.obj(teamId)).coll("group_users").put(String.valueOf(m.get("id")), new LinkedHashMap<>(m));
        }
        return ApiResponse.success(new ResponseData().put("group_users", found));
    }

    private static ApiResponse updatePresence(LocalService svc, LocalService.Call c) {
        LocalService.Obj user = svc.obj(c.userId);
        for (Map.Entry<String, Object> e : c.request.getParams().entrySet()) {
            if (e.getValue() != null) user.props.put(e.getKey(), e.getValue());
        }
        // a status the user sets is their own (customized), not one the service gave
        if (c.request.getParams().get("presence_status") != null) user.props.put("is_customized", true);
        svc.pushObject(c.userId);
        LocalCoreHandlers.pushPresence(svc, c.userId);
        return ApiResponse.success(new ResponseData());
    }

    /** The user's presence messages (a JSON list), each stored the first time given an id of its own. */
    private static String withMessageIds(LocalService.Obj user, String json) {
        try {
            JSONArray messages = new JSONArray(json);
            for (int i = 0; i < messages.length(); i++) {
                if (messages.getJSONObject(i).optLong("id") == 0) messages.getJSONObject(i).put("id", ++user.lastSequence);
            }
            return messages.toString();
        } catch (JSONException e) {
            return json;
        }
    }

    private static ApiResponse queryPresence(LocalService svc, LocalService.Call c) {
        List<Object> out = new ArrayList<>();
        for (String u : c.list("user_ids")) {
            if (svc.obj(u) != null) out.add(LocalCoreHandlers.presence(svc, u));
        }
        return ApiResponse.success(new ResponseData().put("contacts", out));
    }

    // ---- shared steps ----

    /** The users a request names by user_ids, unique_ids or emails that have accounts. */
    static List<String> resolveUsers(LocalService svc, LocalService.Call c) {
        List<String> out = new ArrayList<>();
        for (String u : c.list("user_ids")) {
            if (svc.obj(u) != null && !out.contains(u)) out.add(u);
        }
        List<String> logins = new ArrayList<>(c.list("emails"));
        logins.addAll(c.list("unique_ids"));
        logins.addAll(c.list("phone_numbers"));
        for (String login : logins) {
            String u = svc.userIdForLogin(login);
            if (u != null && !out.contains(u)) out.add(u);
        }
        return out;
    }

    static boolean isMember(LocalService svc, String boardId, String userId) {
        Map<String, Object> m = svc.obj(boardId) == null ? null : svc.obj(boardId).coll("users").get(userId);
        return m != null && !"invited".equals(m.get("status"));
    }

    /** Adds a member to a board and the board to the member's list. */
    static void addMember(LocalService svc, String boardId, String userId, String role) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("user_id", userId);
        m.put("role", role);
        m.put("is_owner", "owner".equals(role));
        m.put("is_editor", "owner".equals(role));
        // the owner administers the board (its members' roles and work)
        m.put("is_admin", "owner".equals(role));
        m.put("access_type", "owner".equals(role) ? 300L : 200L);
        m.put("status", "member");
        m.put("is_active", true);
        for (String p : Arrays.asList("name", "first_name", "last_name", "email", "phone_number", "user_type")) {
            Object v = svc.readProperty(userId, "", p);
            if (v != null) m.put(p, v);
        }
        // the member's org, where the board's owner's org capabilities are read (GET_ORG_GROUP_CAP)
        if (svc.readProperty(userId, "", "org_id") != null) m.put("user_group_id", svc.readProperty(userId, "", "org_id"));
        // and its name, the portal a member of another org is shown with
        if (m.containsKey("user_group_id")) m.put("user_group_name", svc.readProperty(String.valueOf(m.get("user_group_id")), "", "name"));
        svc.addItem(boardId, "users", userId, m);
        Map<String, Object> ub = new LinkedHashMap<>();
        ub.put("board_id", boardId);
        ub.put("inner_board_id", boardId);
        ub.put("is_owner", "owner".equals(role));
        ub.put("status", "active");
        ub.put("feed_unread_count", 0L);
        ub.put("accessed_time", svc.now());
        if (svc.obj(userId) != null) {
            svc.addItem(userId, "boards", LocalService.newId(), ub);
        }
    }

    static String userBoardOf(LocalService svc, String userId, String boardId) {
        for (Map<String, Object> ub : svc.items(userId, "boards")) {
            if (boardId.equals(ub.get("board_id"))) return String.valueOf(ub.get("id"));
        }
        return null;
    }

    private static final Map<String, Integer> FEED_TYPES = Map.of("COMMENT", 102, "BOARD_CREATE", 100,
            "BOARD_NAME_UPDATED", 101, "FILE_UPLOAD", 1201, "TO_DO_CREATED", 240, "BOARD_INVITE", 500,
            "BOARD_JOIN", 500, "BOARD_LEAVE", 501, "BOARD_EXPEL_USER", 503, "INVITE_REQUEST", 1100);
    /**
     * A sign document's events (1200, FeedAdapter draws the signature's status), an action handed to its assignees (1220)
     * and a flow started (700, the chat words it with the flow's title).
     */
    private static final Map<String, Integer> SIGN_AND_FLOW_FEED_TYPES = Map.of("SIGNATURE_STATUS", 1200,
            "TRANSACTION_ASSIGNED", 1220, "WORKFLOW_CREATED", 700);
    /** A to-do's changes (FeedAdapter lists 600-610 as a to-do's events; AbsFlowDetailsFragment reads 604 as its assignment). */
    private static final Map<String, Integer> TODO_FEED_TYPES = Map.of("TODO_UPDATE", 602, "TODO_ASSIGN", 604,
            "TODO_DUE_DATE", 607, "TODO_COMPLETE", 608, "TODO_REOPEN", 609);

    /** Posts an activity to the board's feed and counts it unread for the other members. */
    static String addFeed(LocalService svc, String boardId, String actor, String type, String ref) {
        String feedId = LocalService.newId();
        Map<String, Object> f = new LinkedHashMap<>();
        // Feed.getType reads a number: a message is 102 (the feed adapters'), a conversation's
        // events carry the codes the chat tells them by (ChatPresenterImpl.buildSpannableText)
        Integer code = FEED_TYPES.getOrDefault(type,
                SIGN_AND_FLOW_FEED_TYPES.getOrDefault(type, TODO_FEED_TYPES.get(type)));
        f.put("type", code != null ? (Object) code : type);
        f.put("actor", actor);
        if (ref != null) f.put("ref", ref);
        if (ref != null && code != null && code >= 500 && code < 600) f.put("effected_users", Arrays.asList(ref));
        if (ref != null && code != null && code == 1201) f.put("file", ref);
        if (ref != null && code != null && code == 1220) f.put("transaction", ref);
        // a to-do's events and the comments on it (its details' messages) are its feed (Feed.getTodo)
        if (ref != null && code != null && (code == 240 || TODO_FEED_TYPES.containsValue(code))) f.put("todo", ref);
        // the due date and the assignee the change set (Feed.getTodoDueDate, Feed.getAssignee)
        if (ref != null && code != null && code == 607) f.put("todo_due_date", svc.item(boardId, ref).get("due_date"));
        if (ref != null && code != null && code == 604) f.put("assignee", svc.item(boardId, ref).get("assignee"));
        if (ref != null && code != null && code == 102 && svc.item(boardId, ref) != null) f.put("todo", svc.item(boardId, ref).get("todo"));
        if ("BOARD_NAME_UPDATED".equals(type)) f.put("new_name", svc.readProperty(boardId, "", "name"));
        if (ref != null && code != null && code == 700) f.put("title", svc.item(boardId, ref).get("title"));
        f.put("feed_sequence", (long) svc.items(boardId, "feeds").size() + 1);
        // the time a feed tells (Feed.getTimestamp)
        f.put("timestamp", svc.now());
        Map<String, Object> added = svc.addItem(boardId, "feeds", feedId, f);
        LocalService.Obj board = svc.obj(boardId);
        board.props.put("last_feed", feedId);
        board.props.put("last_feed_timestamp", added.get("created_time"));
        for (Map<String, Object> m : svc.items(boardId, "users")) {
            String userId = String.valueOf(m.get("id"));
            String ub = userBoardOf(svc, userId, boardId);
            if (ub == null) continue;
            Map<String, Object> v = new LinkedHashMap<>();
            if (!userId.equals(actor)) {
                Object count = svc.readProperty(userId, ub, "feed_unread_count");
                long n = count instanceof Number ? ((Number) count).longValue() : 0;
                v.put("feed_unread_count", n + 1);
            }
            v.put("last_feed_timestamp", added.get("created_time"));
            svc.updateItem(userId, "boards", ub, v);
        }
        return feedId;
    }

    /** Tells the board's subscribers and each member's board list that the board changed. */
    static void boardChanged(LocalService svc, String boardId) {
        svc.pushObject(boardId);
        for (Map<String, Object> m : svc.items(boardId, "users")) {
            String userId = String.valueOf(m.get("id"));
            String ub = userBoardOf(svc, userId, boardId);
            if (ub != null) svc.push(userId, "boards", ub, "UPDATE");
        }
    }
}
