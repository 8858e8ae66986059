// Stand-in for the service's server (part of LocalService): a board's transactions.
package app.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): a board's
 * transactions (approvals, acknowledgements, file requests, forms). "CREATE_TRANSACTION" stores
 * one with its steps (each assigned to a user, waiting: status 10); "SUBMIT_TRANSCATION_STEP"
 * records the button the step's assignee pressed (status 20) and, once every step is done, marks
 * the transaction completed (status 40). "READ_CONTENT_LIBRARY_BOARDS" lists the user's boards
 * marked is_content_library (those under parent_board_id when given), where templates are kept;
 * "CREATE_TRANSACTION_ATTACHMENT_FROM_FILE" attaches files to a transaction as its references.
 * "COPY_TRANSACTION" copies one (its steps handed to the users given, in order) into the board
 * to_board_id; "UPDATE_TRANSACTION" changes its fields and patches its steps and step groups;
 * "RESET_TRANSACTION" and "REOPEN_TRANSACTION" set every step waiting again and open it.
 */
final class LocalTransactionHandlers {

    private LocalTransactionHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("CREATE_TRANSACTION", LocalTransactionHandlers::create);
        s.register("SUBMIT_TRANSCATION_STEP", LocalTransactionHandlers::submitStep);
        s.register("READ_CONTENT_LIBRARY_BOARDS", LocalTransactionHandlers::contentLibrary);
        s.register("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE", LocalTransactionHandlers::attach);
        s.register("COPY_TRANSACTION", LocalTransactionHandlers::copy);
        s.register("UPDATE_TRANSACTION", LocalTransactionHandlers::update);
        s.register("RESET_TRANSACTION", LocalTransactionHandlers::reopen);
        s.register("REOPEN_TRANSACTION", LocalTransactionHandlers::reopen);
    }

    /** Files of the board become references (attachments) of the transaction given by id or number. */
    private static ApiResponse attach(LocalService svc, LocalService.Call c) {
        // the files come from the request's board (e.g. an action's temporary board); the
        // transaction lives in to_board_id when given, and takes copies of them into its folder
        String from = LocalHandlers.boardIdOf(svc, c, null);
        String boardId = c.str("to_board_id").isEmpty() ? from : LocalHandlers.boardIdOf(svc, c, c.str("to_board_id"));
        String txId = c.request.getItemId();
        for (Map<String, Object> t : svc.items(boardId, "transactions")) {
            if (txId == null && String.valueOf(t.get("sequence")).equals(c.str("transaction_sequence"))) txId = String.valueOf(t.get("id"));
        }
        Map<String, Object> tx = txId == null ? null : svc.item(boardId, txId);
        if (tx == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such transaction");
        List<String> refs = new ArrayList<>(LocalService.asStringList(tx.get("references")));
        List<String> added = new ArrayList<>();
        for (String fileId : c.list("files")) {
            Map<String, Object> ref = new LinkedHashMap<>();
            ref.put("type", "FILE");
            ref.put("file", fileId);
            ref.put("reference_files", new ArrayList<>(Collections.singletonList(fileId)));
            ref.put("transaction", txId);
            ref.put("creator", c.userId);
            ref.put("is_original_file_deleted", svc.item(from, fileId) == null);
            if (!from.equals(boardId) && svc.item(from, fileId) != null && svc.item(boardId, fileId) == null) {
                Map<String, Object> copy = new LinkedHashMap<>(svc.item(from, fileId));
                copy.put("folder_id", txId); // kept in the transaction's own folder
                svc.addItem(boardId, "files", fileId, copy);
            }
            String refId = LocalService.newId();
            svc.addItem(boardId, "transaction_references", refId, ref);
            added.add(refId);
        }
        refs.addAll(added);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("references", refs);
        svc.updateItem(boardId, "transactions", txId, v);
        return ApiResponse.success(new ResponseData().put("transaction_references", added));
    }

    private static ApiResponse contentLibrary(LocalService svc, LocalService.Call c) {
        List<Object> result = new ArrayList<>();
        String parent = c.str("parent_board_id");
        for (Map<String, Object> ub : svc.items(c.userId, "boards")) {
            String boardId = String.valueOf(ub.get("board_id"));
            if (!Boolean.TRUE.equals(svc.readProperty(boardId, "", "is_content_library"))) continue;
            if (!parent.isEmpty() && !parent.equals(svc.readProperty(boardId, "", "parent_board_id"))) continue;
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("board_id", ub.get("id"));
            e.put("inner_board_id", boardId);
            result.add(e);
        }
        return ApiResponse.success(new ResponseData().put("result", result));
    }

    private static ApiResponse create(LocalService svc, LocalService.Call c) {
        String boardId = LocalHandlers.boardIdOf(svc, c, null);
        if (svc.obj(boardId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
        if (!LocalHandlers.isMember(svc, boardId, c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
        Object steps = v.remove("steps");
        List<String> stepIds = new ArrayList<>();
        try {
            JSONArray a = steps instanceof JSONArray ? (JSONArray) steps : new JSONArray(steps == null ? "[]" : String.valueOf(steps));
            for (int i = 0; i < a.length(); i++) {
                JSONObject s = a.getJSONObject(i);
                String stepId = LocalService.newId();
                Map<String, Object> step = new LinkedHashMap<>();
                step.put("assignee", s.optString("assignee"));
                step.put("type", s.optInt("type"));
                step.put("order_number", s.optDouble("order_number", i + 1));
                step.put("actions", String.valueOf(s.optJSONArray("actions") == null ? new JSONArray() : s.optJSONArray("actions")));
                step.put("status", 10);
                svc.addItem(boardId, "transaction_steps", stepId, step);
                stepIds.add(stepId);
            }
        } catch (JSONException e) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "malformed steps");
        }
        String id = LocalService.newId();
        v.put("steps", stepIds);
        v.put("sequence", (long) svc.items(boardId, "transactions").size() + 1);
        v.put("creator", c.userId);
        v.put("binder_id", boardId);
        v.put("is_open", !stepIds.isEmpty());
        v.put("is_completed", stepIds.isEmpty());
        svc.addItem(boardId, "transactions", id, v);
        // the chat's line of the action handed to its assignees (1220)
        LocalHandlers.addFeed(svc, boardId, c.userId, "TRANSACTION_ASSIGNED", id);
        return ApiResponse.success(new ResponseData().put("transaction_id", id).put("id", id));
    }

    private static ApiResponse submitStep(LocalService svc, LocalService.Call c) {
        String boardId = LocalHandlers.boardIdOf(svc, c, null);
        String id = c.request.getItemId();
        Map<String, Object> tx = id == null ? null : svc.item(boardId, id);
        Map<String, Object> step = svc.item(boardId, c.str("step_id"));
        if (tx == null || step == null || !LocalService.asStringList(tx.get("steps")).contains(c.str("step_id"))) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such step");
        }
        if (!c.userId.equals(step.get("assignee"))) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not the step's assignee");
        if (!Integer.valueOf(10).equals(step.get("status"))) return ApiResponse.error(ApiResponse.ERROR_CONFLICT, "step already submitted");
        Map<String, Object> done = new LinkedHashMap<>();
        done.put("status", 20);
        done.put("result", c.str("btn_id"));
        svc.updateItem(boardId, "transaction_steps", c.str("step_id"), done);
        boolean all = true;
        for (String stepId : LocalService.asStringList(tx.get("steps"))) {
            all &= Integer.valueOf(20).equals(svc.item(boardId, stepId).get("status"));
        }
        Map<String, Object> txv = new LinkedHashMap<>();
        txv.put("is_completed", all);
        txv.put("is_open", !all);
        txv.put("status", all ? 40 : 10);
        svc.updateItem(boardId, "transactions", id, txv);
        return ApiResponse.success(new ResponseData().put("id", id));
    }

    /**
     * The meeting request numbered sequence in the board is booked with the meeting scheduled from
     * it (SCHEDULE_MEET's transaction_board_id and transaction_sequence): its steps are done, it
     * reads booked (status 30) and names the meeting's board (meet_board_id).
     */
    static void book(LocalService svc, String boardId, String sequence, String meetBoardId) {
        for (Map<String, Object> t : svc.items(boardId, "transactions")) {
            if (!String.valueOf(t.get("sequence")).equals(sequence)) continue;
            for (String stepId : LocalService.asStringList(t.get("steps"))) {
                svc.updateItem(boardId, "transaction_steps", stepId, new LinkedHashMap<>(Map.of("status", 20)));
            }
            svc.updateItem(boardId, "transactions", String.valueOf(t.get("id")),
                    new LinkedHashMap<>(Map.of("status", 30, "is_open", false, "meet_board_id", meetBoardId)));
        }
    }

    private static String txIdOf(LocalService.Call c) {
        String id = c.request.getItemId();
        return id == null || id.isEmpty() ? c.str("transaction_id") : id;
    }

    private static JSONArray jsonArray(Object v) throws JSONException {
        if (v instanceof JSONArray) return (JSONArray) v;
        return new JSONArray(v == null || String.valueOf(v).isEmpty() ? "[]" : String.valueOf(v));
    }

    private static ApiResponse copy(LocalService svc, LocalService.Call c) {
        String from = LocalHandlers.boardIdOf(svc, c, null);
        String txId = c.str("transaction_id");
        Map<String, Object> t = svc.item(from, txId);
        if (t == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such transaction");
        String to = c.str("to_board_id").isEmpty() ? from : LocalHandlers.boardIdOf(svc, c, c.str("to_board_id"));
        if (svc.obj(to) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
        if (!LocalHandlers.isMember(svc, to, c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        Map<String, String> assignees = new LinkedHashMap<>();
        try {
            JSONArray mappings = jsonArray(c.request.getParam("steps"));
            for (int i = 0; i < mappings.length(); i++) {
                JSONObject m = mappings.getJSONObject(i);
                assignees.put(m.optString("step_id"), m.optString("assignee_user_id"));
            }
        } catch (JSONException e) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "malformed steps");
        }
        List<String> steps = new ArrayList<>();
        for (String stepId : LocalService.asStringList(t.get("steps"))) {
            Map<String, Object> step = svc.item(from, stepId);
            if (step == null) continue;
            Map<String, Object> v = new LinkedHashMap<>(step);
            v.remove("id");
            v.remove("sequence");
            v.remove("result");
            v.put("status", 10);
            if (assignees.containsKey(stepId)) v.put("assignee", assignees.get(stepId));
            String id = LocalService.newId();
            svc.addItem(to, "transaction_steps", id, v);
            steps.add(id);
        }
        List<String> refs = new ArrayList<>();
        String id = LocalService.newId();
        for (String refId : LocalService.asStringList(t.get("references"))) {
            Map<String, Object> ref = svc.item(from, refId);
            if (ref == null) continue;
            Map<String, Object> v = new LinkedHashMap<>(ref);
            v.remove("id");
            v.remove("sequence");
            v.put("transaction", id);
            String newRef = LocalService.newId();
            svc.addItem(to, "transaction_references", newRef, v);
            refs.add(newRef);
        }
        Map<String, Object> copy = new LinkedHashMap<>(t);
        copy.remove("id");
        copy.remove("created_time");
        copy.remove("is_template");
        copy.put("steps", steps);
        copy.put("references", refs);
        copy.put("creator", c.userId);
        copy.put("binder_id", to);
        copy.put("sequence", (long) svc.items(to, "transactions").size() + 1);
        copy.put("status", 10);
        copy.put("is_open", !steps.isEmpty());
        copy.put("is_completed", steps.isEmpty());
        svc.addItem(to, "transactions", id, copy);
        // the copy's steps are handed to their assignees: the chat's line of it (1220); a suppressed user
        // activity keeps it out of the sender's activity log only
        LocalHandlers.addFeed(svc, to, c.userId, "TRANSACTION_ASSIGNED", id);
        return ApiResponse.success(new ResponseData().put("id", id).put("transaction_id", id));
    }

    private static ApiResponse update(LocalService svc, LocalService.Call c) {
        String boardId = LocalHandlers.boardIdOf(svc, c, null);
        String txId = txIdOf(c);
        Map<String, Object> tx = svc.item(boardId, txId);
        if (tx == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such transaction");
        Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
        Object stepPatches = v.remove("steps");
        Object groupPatches = v.remove("step_groups");
        v.remove("transaction_id");
        v.remove("view_token");
        v.remove("supress_user_activity");
        try {
            List<String> steps = new ArrayList<>(LocalService.asStringList(tx.get("steps")));
            JSONArray patches = jsonArray(stepPatches);
            for (int i = 0; i < patches.length(); i++) {
                JSONObject p = patches.getJSONObject(i);
                String stepId = p.optString("step_id");
                Map<String, Object> sv = new LinkedHashMap<>();
                if (p.has("assignee_user_id")) sv.put("assignee", p.optString("assignee_user_id"));
                if (p.has("order_number")) sv.put("order_number", p.optDouble("order_number"));
                if (p.has("actions")) sv.put("actions", p.optString("actions"));
                if (p.has("step_group_id")) sv.put("step_group_id", p.optString("step_group_id"));
                if ("new-step".equals(stepId)) {
                    sv.put("status", 10);
                    String id = LocalService.newId();
                    svc.addItem(boardId, "transaction_steps", id, sv);
                    steps.add(id);
                } else if (p.optBoolean("is_deleted")) {
                    steps.remove(stepId);
                    svc.removeItem(boardId, "transaction_steps", stepId);
                } else if (steps.contains(stepId)) {
                    svc.updateItem(boardId, "transaction_steps", stepId, sv);
                }
            }
            if (patches.length() > 0) v.put("steps", steps);
            JSONArray groups = jsonArray(tx.get("step_groups"));
            JSONArray groupChanges = jsonArray(groupPatches);
            for (int i = 0; i < groupChanges.length(); i++) {
                JSONObject g = groupChanges.getJSONObject(i);
                JSONArray kept = new JSONArray();
                boolean found = false;
                for (int j = 0; j < groups.length(); j++) {
                    JSONObject old = groups.getJSONObject(j);
                    if (!old.optString("step_group_id").equals(g.optString("step_group_id"))) {
                        kept.put(old);
                    } else if (!g.optBoolean("is_deleted")) {
                        found = true;
                        kept.put(old.put("completion_type", g.optInt("completion_type", old.optInt("completion_type"))));
                    } else {
                        found = true;
                    }
                }
                if (!found && !g.optBoolean("is_deleted")) kept.put(g);
                groups = kept;
            }
            if (groupChanges.length() > 0) v.put("step_groups", groups.toString());
        } catch (JSONException e) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "malformed steps");
        }
        svc.updateItem(boardId, "transactions", txId, v);
        return ApiResponse.success(new ResponseData().put("id", txId));
    }

    private static ApiResponse reopen(LocalService svc, LocalService.Call c) {
        String boardId = LocalHandlers.boardIdOf(svc, c, null);
        String txId = txIdOf(c);
        Map<String, Object> tx = svc.item(boardId, txId);
        if (tx == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such transaction");
        for (String stepId : LocalService.asStringList(tx.get("steps"))) {
            Map<String, Object> step = svc.item(boardId, stepId);
            if (step == null) continue;
            step.remove("result");
            Map<String, Object> sv = new LinkedHashMap<>();
            sv.put("status", 10);
            svc.updateItem(boardId, "transaction_steps", stepId, sv);
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("status", 10);
        v.put("is_open", true);
        v.put("is_completed", false);
        svc.updateItem(boardId, "transactions", txId, v);
        return ApiResponse.success(new ResponseData().put("id", txId));
    }
}
