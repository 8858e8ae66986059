package app.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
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
 */
final class LocalTransactionHandlers {

    private LocalTransactionHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("CREATE_TRANSACTION", LocalTransactionHandlers::create);
        s.register("SUBMIT_TRANSCATION_STEP", LocalTransactionHandlers::submitStep);
        s.register("READ_CONTENT_LIBRARY_BOARDS", LocalTransactionHandlers::contentLibrary);
        s.register("CREATE_TRANSACTION_ATTACHMENT_FROM_FILE", LocalTransactionHandlers::attach);
    }

    /** Files of the board become references (attachments) of the transaction given by id or number. */
    private static ApiResponse attach(LocalService svc, LocalService.Call c) {
        String boardId = LocalHandlers.boardIdOf(svc, c, null);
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
            ref.put("transaction", txId);
            ref.put("creator", c.userId);
            ref.put("is_original_file_deleted", svc.item(boardId, fileId) == null);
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
        LocalHandlers.addFeed(svc, boardId, c.userId, "TRANSACTION_CREATED", id);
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
}
