// Stand-in for the service's server (part of LocalService): the file request types.
package app.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import org.json.JSONObject;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): the file
 * request types that BinderFileManager sends: copy files (with their pages) to a folder
 * or another board, rename a file or a signature file, ask whether a name is taken, update a
 * page's fields (its page_tags), and make public links to files, pages and folders (kept on the
 * board as public_links, with the addresses they were emailed to); one resource's link, email and
 * copy; a signature's start, decline, signee order and each signer's submission, each step
 * posted to the board's feed as the signature's status (1200).
 */
final class LocalFileHandlers {
    private LocalFileHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("BOARD_COPY_FILE", LocalFileHandlers::copyFiles);
        s.register("FILE_PAGE", (svc, c) -> rename(svc, c, "files", c.str("new_name")));
        // a rename names the signature as the parent; otherwise the item's settings (name, order, sign by order) change
        s.register("UPDATE_BOARD_SIGNATURE", (svc, c) -> c.request.getParentId() == null || c.request.getParentId().isEmpty()
                ? (svc.updateItem(c.request.getBinderId(), "signatures", c.request.getItemId(), LocalService.stripNulls(c.request.getParams()))
                        ? ApiResponse.success(new ResponseData()) : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such signature"))
                : rename(svc, c, "signatures", c.str("name")));
        s.register("IS_FILE_EXIST", LocalFileHandlers::fileExists);
        s.register("GET_PAGES_FILES_FOLDERS_PUBLIC_URL", (svc, c) -> publicLink(svc, c, null));
        s.register("EMAIL_PAGES_FILES_FOLDERS_PUBLIC_URL", (svc, c) -> c.list("emails").isEmpty()
                ? ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "emails are required")
                : publicLink(svc, c, c.list("emails")));
        // one resource: the same link, copy and signing work as for the lists of files
        s.register("GET_RESOURCE_PUBLIC_URL", (svc, c) -> publicLink(svc, one(c, "files", "resource_id"), null));
        s.register("EMAIL_RESOURCE_PUBLIC_URL", (svc, c) -> c.list("emails").isEmpty()
                ? ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "emails are required")
                : publicLink(svc, one(c, "files", "resource_id"), c.list("emails")));
        s.register("BOARD_COPY_RESOURCE", (svc, c) -> copyFiles(svc, one(one(c, "files", "resource_id"), "file_names", "new_file_name")));
        s.register("START_SIGNATURE", (svc, c) -> signatureStatus(svc, c, 20, true));
        s.register("DECLINE_SIGNATURE_ELEMENTS", (svc, c) -> signatureStatus(svc, c, 30, false));
        s.register("REORDER_SIGNATURE_SIGNEE", (svc, c) -> {
            Map<String, Object> sig = svc.item(c.request.getBinderId(), c.request.getItemId());
            if (sig == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such signature");
            List<String> order = c.list("signees");
            if (!new HashSet<>(order).equals(new HashSet<>(LocalService.asStringList(sig.get("signees"))))) {
                return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "not the signature's signees");
            }
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("signees", order);
            svc.updateItem(c.request.getBinderId(), svc.collectionOf(c.request.getBinderId(), c.request.getItemId()), c.request.getItemId(), v);
            return ApiResponse.success(new ResponseData());
        });
        s.register("SUBMIT_SIGNED_SIGNATURE_ELEMENTS", LocalFileHandlers::submitSigned);
        s.register("BOARD_UPDATE_PAGE", (svc, c) -> svc.updateItem(c.request.getBinderId(), "pages", c.request.getItemId(),
                LocalService.stripNulls(c.request.getParams()))
                ? ApiResponse.success(new ResponseData())
                : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such page"));
    }

    private static ApiResponse copyFiles(LocalService svc, LocalService.Call c) {
        String from = c.request.getBinderId();
        String to = c.str("to_board_id").isEmpty() ? from : c.str("to_board_id");
        if (!LocalHandlers.isMember(svc, from, c.userId) || !LocalHandlers.isMember(svc, to, c.userId)) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        }
        List<String> ids = c.list("files");
        List<String> names = c.list("file_names");
        List<Object> copied = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Map<String, Object> file = svc.item(from, ids.get(i));
            if (file == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such file " + ids.get(i));
            String fileId = LocalService.newId();
            List<String> pageIds = new ArrayList<>();
            for (String pageId : LocalService.asStringList(file.get("pages"))) {
                Map<String, Object> page = svc.item(from, pageId);
                if (page == null) continue;
                Map<String, Object> p = new LinkedHashMap<>(page);
                p.put("file_id", fileId);
                p.put("file", fileId);
                String newPageId = LocalService.newId();
                svc.addItem(to, "pages", newPageId, p);
                pageIds.add(newPageId);
            }
            Map<String, Object> f = new LinkedHashMap<>(file);
            f.put("pages", pageIds);
            f.put("folder_id", c.str("to_folder_id"));
            f.put("creator", c.userId);
            if (i < names.size() && !names.get(i).isEmpty()) f.put("name", names.get(i));
            // a copy made as a sign file is a sign document of the board
            svc.addItem(to, c.request.getBooleanParam("as_sign_file") ? "signatures" : "files", fileId, f);
            copied.add(new ResponseData().put("id", fileId));
        }
        return ApiResponse.success(new ResponseData().put("files", copied));
    }

    private static ApiResponse rename(LocalService svc, LocalService.Call c, String collection, String name) {
        if (name.isEmpty()) return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "name is required");
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("name", name);
        return svc.updateItem(c.request.getBinderId(), collection, c.request.getParentId(), v)
                ? ApiResponse.success(new ResponseData())
                : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such item");
    }

    private static ApiResponse publicLink(LocalService svc, LocalService.Call c, List<String> emails) {
        String boardId = c.request.getBinderId();
        if (!LocalHandlers.isMember(svc, boardId, c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        Map<String, Object> link = new LinkedHashMap<>();
        for (String key : new String[]{"files", "pages", "folders"}) {
            for (String id : c.list(key)) {
                if (svc.item(boardId, id) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such item " + id);
            }
            link.put(key, c.list(key));
        }
        link.put("creator", c.userId);
        if (emails != null) {
            link.put("emails", emails);
            link.put("message", c.str("message"));
        }
        String id = LocalService.newId();
        svc.addItem(boardId, "public_links", id, link);
        String url = "https://summitven.local/view/" + id;
        return ApiResponse.success(new ResponseData().put("url", url).put("picture_url", url + "/picture")
                .put("download_url", url + "/download"));
    }

    /** The call with one more list parameter made of a single value it already names. */
    private static LocalService.Call one(LocalService.Call c, String listKey, String key) {
        if (!c.str(key).isEmpty()) c.request.addParam(listKey, Collections.singletonList(c.str(key)));
        return c;
    }

    /** Starts (creator only) or declines a signature: status 20 in progress, 30 declined. */
    private static ApiResponse signatureStatus(LocalService svc, LocalService.Call c, long status, boolean creatorOnly) {
        String boardId = c.request.getBinderId();
        Map<String, Object> sig = svc.item(boardId, c.request.getItemId());
        if (sig == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such signature");
        if (creatorOnly ? !c.userId.equals(sig.get("creator")) : !LocalHandlers.isMember(svc, boardId, c.userId)) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not allowed");
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("status", status);
        if (status == 30) {
            v.put("declined_by", c.userId);
            v.put("decline_message", c.str("message"));
            // the decliner's own signee entry is done with nothing signed, and holds the reason
            String mine = signeeOf(svc, boardId, sig, c.userId);
            Map<String, Object> signee = mine == null ? null : svc.item(boardId, mine);
            if (signee != null && c.userId.equals(String.valueOf(signee.get("actor")))) {
                Map<String, Object> declined = new LinkedHashMap<>();
                declined.put("is_submitted", true);
                declined.put("submitted_elements_count", 0L);
                declined.put("msg", c.str("message"));
                svc.updateItem(boardId, svc.collectionOf(boardId, mine), mine, declined);
            }
        }
        svc.updateItem(boardId, svc.collectionOf(boardId, c.request.getItemId()), c.request.getItemId(), v);
        signFeed(svc, boardId, c.userId, sig, signeeOf(svc, boardId, sig, c.userId), status == 20 ? "%s sent %s for signing" : "%s declined %s");
        return ApiResponse.success(new ResponseData());
    }

    /** The user's own signee entry of the signature, else its first signee (null without one). */
    private static String signeeOf(LocalService svc, String boardId, Map<String, Object> sig, String userId) {
        List<String> signees = LocalService.asStringList(sig.get("signees"));
        for (String id : signees) {
            Map<String, Object> signee = svc.item(boardId, id);
            if (signee != null && (userId.equals(String.valueOf(signee.get("actor"))) || userId.equals(String.valueOf(signee.get("user_id"))))) return id;
        }
        return signees.isEmpty() ? null : signees.get(0);
    }

    /**
     * Posts a status feed (1200) of the signature: its document, the signee it is about, and the
     * line it shows (display_status): what the actor did to the document.
     */
    private static void signFeed(LocalService svc, String boardId, String actor, Map<String, Object> sig, String signee, String what) {
        String sigId = String.valueOf(sig.get("id"));
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("feed_signature_file", sigId);
        v.put("feed_signature_signee", signee);
        v.put("display_status", new JSONObject(Collections.singletonMap("text",
                String.format(what, svc.readProperty(actor, "", "name"), sig.get("name")))).toString());
        svc.updateItem(boardId, "feeds", LocalHandlers.addFeed(svc, boardId, actor, "SIGNATURE_STATUS", sigId), v);
    }

    /** The signer's own signee entry is submitted; once every signee has, the signature is finished (40). */
    private static ApiResponse submitSigned(LocalService svc, LocalService.Call c) {
        String boardId = c.request.getBinderId(), sigId = c.request.getItemId();
        Map<String, Object> sig = svc.item(boardId, sigId);
        if (sig == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such signature");
        String mine = null;
        boolean all = true;
        for (String id : LocalService.asStringList(sig.get("signees"))) {
            Map<String, Object> signee = svc.item(boardId, id);
            if (signee == null) continue;
            if (mine == null && (c.userId.equals(String.valueOf(signee.get("actor"))) || c.userId.equals(String.valueOf(signee.get("user_id")))) && !Boolean.TRUE.equals(signee.get("is_submitted"))) {
                mine = id;
            } else if (!Boolean.TRUE.equals(signee.get("is_submitted"))) {
                all = false;
            }
        }
        if (mine == null) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a signer of it");
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("is_submitted", true);
        v.put("submitted_elements_count", (long) LocalService.asStringList(svc.item(boardId, mine).get("elements")).size());
        svc.updateItem(boardId, svc.collectionOf(boardId, mine), mine, v);
        signFeed(svc, boardId, c.userId, sig, mine, "%s signed %s");
        if (all) {
            Map<String, Object> done = new LinkedHashMap<>();
            done.put("status", 40L);
            svc.updateItem(boardId, svc.collectionOf(boardId, sigId), sigId, done);
            signFeed(svc, boardId, c.userId, sig, mine, "%2$s is completed: every signer signed");
        }
        return ApiResponse.success(new ResponseData());
    }

    private static ApiResponse fileExists(LocalService svc, LocalService.Call c) {
        String folder = c.str("parent_folder_id");
        boolean exists = false;
        for (Map<String, Object> f : svc.items(c.request.getBinderId(), "files")) {
            exists |= c.str("name").equals(f.get("name")) && folder.equals(String.valueOf(f.getOrDefault("folder_id", "")));
        }
        return ApiResponse.success(new ResponseData().put("is_exist", exists));
    }
}
