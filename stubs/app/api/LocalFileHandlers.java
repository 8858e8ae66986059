package app.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): the file
 * request types of BinderFileManager. BOARD_COPY_FILE copies files with their pages to another
 * board (or folder), IS_FILE_EXIST looks a name up in a folder, FILE_PAGE and
 * UPDATE_BOARD_SIGNATURE rename a file or a signature file, CANCEL_UPLOAD_FILE drops files.
 */
final class LocalFileHandlers {
    private LocalFileHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("BOARD_COPY_FILE", LocalFileHandlers::copyFiles);
        s.register("IS_FILE_EXIST", LocalFileHandlers::fileExists);
        s.register("FILE_PAGE", (svc, c) -> rename(svc, c, "files", c.str("new_name")));
        s.register("UPDATE_BOARD_SIGNATURE", (svc, c) -> rename(svc, c, "signatures", c.str("name")));
        s.register("CANCEL_UPLOAD_FILE", LocalFileHandlers::cancelUpload);
    }

    private static ApiResponse copyFiles(LocalService svc, LocalService.Call c) {
        String from = LocalHandlers.boardIdOf(svc, c, null);
        String to = LocalHandlers.boardIdOf(svc, c, c.str("to_board_id"));
        if (!LocalHandlers.isMember(svc, from, c.userId) || !LocalHandlers.isMember(svc, to, c.userId)) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        }
        List<String> ids = c.list("files");
        List<String> names = c.list("file_names");
        List<String> infos = c.list("custom_info");
        List<Object> copied = new ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Map<String, Object> file = svc.item(from, ids.get(i));
            if (file == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such file " + ids.get(i));
            String fileId = LocalService.newId();
            List<String> pageIds = new ArrayList<>();
            for (Map<String, Object> page : svc.items(from, "pages")) {
                if (!ids.get(i).equals(page.get("file_id"))) continue;
                Map<String, Object> p = new LinkedHashMap<>(page);
                p.put("file_id", fileId);
                String pageId = LocalService.newId();
                svc.addItem(to, "pages", pageId, p);
                pageIds.add(pageId);
            }
            Map<String, Object> f = new LinkedHashMap<>(file);
            f.put("pages", pageIds);
            f.put("folder_id", c.str("to_folder_id"));
            f.put("creator", c.userId);
            if (i < names.size()) f.put("name", names.get(i));
            if (i < infos.size()) f.put("custom_info", infos.get(i));
            svc.addItem(to, "files", fileId, f);
            if (!c.request.getBooleanParam("supress_feed")) LocalHandlers.addFeed(svc, to, c.userId, "FILE_UPLOAD", fileId);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", fileId);
            copied.add(entry);
        }
        return ApiResponse.success(new ResponseData().put("files", copied));
    }

    private static ApiResponse fileExists(LocalService svc, LocalService.Call c) {
        String boardId = LocalHandlers.boardIdOf(svc, c, null);
        String folder = c.str("parent_folder_id");
        boolean exists = false;
        for (Map<String, Object> f : svc.items(boardId, "files")) {
            exists |= c.str("name").equals(f.get("name")) && folder.equals(String.valueOf(f.getOrDefault("folder_id", "")));
        }
        return ApiResponse.success(new ResponseData().put("is_exist", exists));
    }

    private static ApiResponse rename(LocalService svc, LocalService.Call c, String collection, String name) {
        String boardId = LocalHandlers.boardIdOf(svc, c, null);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("name", name);
        return svc.updateItem(boardId, collection, c.request.getParentId(), v)
                ? ApiResponse.success(new ResponseData())
                : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such item");
    }

    private static ApiResponse cancelUpload(LocalService svc, LocalService.Call c) {
        String boardId = LocalHandlers.boardIdOf(svc, c, null);
        for (String id : c.list("files")) {
            svc.removeItem(boardId, "files", id);
        }
        return ApiResponse.success(new ResponseData());
    }
}
