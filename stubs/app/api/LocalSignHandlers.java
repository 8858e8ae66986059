// Stand-in for the service's server (part of LocalService): the e-sign request types.
package app.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): the e-sign
 * request types that DocumentListLoader sends for a sign document (a "signatures" item): copy a
 * document with its signees and fields into another board, change its signees (each a "signee"
 * item whose actor is the signing user, in the document's ordered "signees" list, holding the ids
 * of its fields), and place or take away its fields (page "elements").
 */
final class LocalSignHandlers {
    private LocalSignHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("BOARD_COPY_SIGNATURE", LocalSignHandlers::copy);
        s.register("UPDATE_SIGNATURE_SIGNEES", LocalSignHandlers::signees);
        s.register("UPDATE_SIGNATURE_ELEMENTS", LocalSignHandlers::elements);
    }

    private static ApiResponse copy(LocalService svc, LocalService.Call c) {
        String from = c.request.getBinderId(), to = c.str("to_board_id");
        Map<String, Object> sig = svc.item(from, c.request.getItemId());
        if (sig == null || svc.obj(to) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such signature or board");
        if (!LocalHandlers.isMember(svc, from, c.userId) || !LocalHandlers.isMember(svc, to, c.userId)) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        }
        boolean fields = c.request.getBooleanParam("copy_annotations");
        String docId = LocalService.newId();
        List<String> signees = new ArrayList<>();
        for (String id : LocalService.asStringList(sig.get("signees"))) {
            Map<String, Object> signee = svc.item(from, id);
            if (signee == null) continue;
            Map<String, Object> copy = new LinkedHashMap<>(signee);
            copy.remove("is_submitted");
            List<String> elements = new ArrayList<>();
            for (String elementId : fields ? LocalService.asStringList(signee.get("elements")) : new ArrayList<String>()) {
                Map<String, Object> element = svc.item(from, elementId);
                if (element == null) continue;
                String newId = LocalService.newId();
                svc.addItem(to, "elements", newId, new LinkedHashMap<>(element));
                elements.add(newId);
            }
            copy.put("elements", elements);
            copy.put("current_signature", docId);
            String newId = LocalService.newId();
            svc.addItem(to, "signee", newId, copy);
            assign(svc, to, newId, elements);
            signees.add(newId);
        }
        Map<String, Object> doc = new LinkedHashMap<>(sig);
        doc.remove("sequence");
        doc.put("creator", c.userId);
        doc.put("status", 10L);
        doc.put("signees", signees);
        svc.addItem(to, "signatures", docId, doc);
        return ApiResponse.success(new ResponseData().put("id", docId).put("signature_id", docId));
    }

    private static ApiResponse signees(LocalService svc, LocalService.Call c) {
        String board = c.request.getBinderId(), sigId = c.request.getItemId();
        Map<String, Object> sig = svc.item(board, sigId);
        if (sig == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such signature");
        if (!LocalHandlers.isMember(svc, board, c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        List<String> order = LocalService.asStringList(sig.get("signees"));
        for (Map<String, Object> e : maps(c.request.getParam("remove"))) {
            String id = String.valueOf(e.get("signee_id"));
            if (order.remove(id)) svc.removeItem(board, "signee", id);
        }
        for (Map<String, Object> e : maps(c.request.getParam("update"))) {
            String id = String.valueOf(e.get("signee_id"));
            if (!order.contains(id)) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "not a signee of it " + id);
            svc.updateItem(board, "signee", id, signee(e));
            assign(svc, board, id, LocalService.asStringList(e.get("elements")));
        }
        for (Map<String, Object> e : maps(c.request.getParam("add"))) {
            String user = String.valueOf(e.get("user_id"));
            if (!LocalHandlers.isMember(svc, board, user)) return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "not a member " + user);
            Map<String, Object> v = signee(e);
            if (!v.containsKey("elements")) v.put("elements", new ArrayList<String>());
            v.put("current_signature", sigId);
            String id = LocalService.newId();
            svc.addItem(board, "signee", id, v);
            assign(svc, board, id, LocalService.asStringList(v.get("elements")));
            order.add(id);
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("signees", order);
        svc.updateItem(board, "signatures", sigId, v);
        return ApiResponse.success(new ResponseData());
    }

    /** The fields given now belong to the signee (each field names its signee). */
    private static void assign(LocalService svc, String board, String signeeId, List<String> elements) {
        for (String elementId : elements) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("element_signature_signee", signeeId);
            svc.updateItem(board, "elements", elementId, v);
        }
    }

    /** A signee's values from one entry: its signing user (actor), order number and fields. */
    private static Map<String, Object> signee(Map<String, Object> e) {
        Map<String, Object> v = new LinkedHashMap<>();
        if (e.get("user_id") != null) {
            v.put("actor", e.get("user_id"));
            v.put("user_id", e.get("user_id"));
        }
        if (e.get("order_number") != null) v.put("order_number", e.get("order_number"));
        if (e.get("elements") != null) {
            v.put("elements", LocalService.asStringList(e.get("elements")));
            v.put("elements_count", (long) LocalService.asStringList(e.get("elements")).size());
        }
        return v;
    }

    private static ApiResponse elements(LocalService svc, LocalService.Call c) {
        String board = c.request.getBinderId(), sigId = c.request.getItemId();
        Map<String, Object> sig = svc.item(board, sigId);
        if (sig == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such signature");
        if (!LocalHandlers.isMember(svc, board, c.userId)) return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        List<Object> added = new ArrayList<>();
        for (Map<String, Object> e : maps(c.request.getParam("add"))) {
            Map<String, Object> v = element(e, sigId);
            v.put("creator", c.userId);
            String id = LocalService.newId();
            svc.addItem(board, "elements", id, v);
            added.add(new ResponseData().put("element_id", id).put("page_id", e.get("page_id")).put("client_uuid", e.get("client_uuid")));
        }
        for (Map<String, Object> e : maps(c.request.getParam("update"))) {
            if (!svc.updateItem(board, "elements", String.valueOf(e.get("element_id")), element(e, sigId))) {
                return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such element " + e.get("element_id"));
            }
        }
        for (Map<String, Object> e : maps(c.request.getParam("remove"))) {
            String id = String.valueOf(e.get("element_id"));
            svc.removeItem(board, "elements", id);
            for (String signeeId : LocalService.asStringList(sig.get("signees"))) {
                Map<String, Object> signee = svc.item(board, signeeId);
                List<String> ids = signee == null ? new ArrayList<>() : LocalService.asStringList(signee.get("elements"));
                if (ids.remove(id)) {
                    Map<String, Object> v = new LinkedHashMap<>();
                    v.put("elements", ids);
                    v.put("elements_count", (long) ids.size());
                    svc.updateItem(board, "signee", signeeId, v);
                }
            }
        }
        return ApiResponse.success(new ResponseData().put("added", added));
    }

    /** A field's values from one entry: its page, SVG, type and client id, on the document. */
    private static Map<String, Object> element(Map<String, Object> e, String sigId) {
        Map<String, Object> v = new LinkedHashMap<>();
        for (String key : new String[]{"page_id", "svg_tag", "type", "client_uuid"}) {
            if (e.get(key) != null) v.put(key, e.get(key));
        }
        v.put("signature_id", sigId);
        return v;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> maps(Object v) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                if (o instanceof Map) out.add((Map<String, Object>) o);
            }
        }
        return out;
    }
}
