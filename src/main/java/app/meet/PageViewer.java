package app.meet;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.Item;
import app.model.Page;
import app.model.Room;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * The pages of one file of a room, for the page pager: loadPages answers them in order (the file
 * itself when it has none), then follows the room's pages and tells the listener of the file's
 * pages added (onMembersAdded), changed (onMembersUpdated) and deleted (onMembersRemoved).
 */
public class PageViewer {
    private final ApiClient client = ClientFactory.getApiClient();
    private Room room;
    private ChatService.EventListener listener;
    private String fileId;
    private final List<String> pageIds = new ArrayList<>();
    private String subscriptionId;

    public void init(Room room, ChatService.EventListener listener) {
        this.room = room;
        this.listener = listener;
    }

    /** The pages of file; callback (may be null) gets them, and later changes go to the listener. */
    public void loadPages(Attachment file, ResultCallback<List<Item>> callback) {
        String roomId = room != null ? room.getId() : null;
        List<BinderFile> inFolder = filesOf(file == null || TextUtils.isEmpty(file.getBinderId()) ? roomId : file.getBinderId(),
                file == null ? "" : file.getId());
        if (file == null || TextUtils.isEmpty(file.getId()) || !inFolder.isEmpty()) {
            // a folder (the top level when none is given): the pages of each of its files, in order
            List<Item> items = new ArrayList<>();
            pageIds.clear();
            for (BinderFile each : inFolder) {
                List<Page> pages = each.getPages();
                for (Page page : pages) {
                    pageIds.add(page.getId());
                }
                if (pages.isEmpty()) {
                    items.add(each);
                } else {
                    items.addAll(pages);
                }
            }
            if (items.isEmpty()) {
                if (callback != null) {
                    callback.onError(ApiResponse.ERROR_NOT_FOUND, "no file");
                }
                return;
            }
            follow(roomId);
            if (callback != null) {
                callback.onSuccess(items);
            }
            return;
        }
        String binderId = !TextUtils.isEmpty(file.getBinderId()) ? file.getBinderId() : room != null ? room.getId() : null;
        BinderFile binderFile = new BinderFile(binderId, file.getId());
        fileId = file.getId();
        List<Page> pages = binderFile.getPages();
        pageIds.clear();
        List<Item> items = new ArrayList<>();
        for (Page page : pages) {
            pageIds.add(page.getId());
            items.add(page);
        }
        if (items.isEmpty()) {
            items.add(binderFile);
        }
        follow(binderId);
        if (callback != null) {
            callback.onSuccess(items);
        }
    }

    private void follow(String binderId) {
        if (subscriptionId != null || TextUtils.isEmpty(binderId)) {
            return;
        }
        subscriptionId = UUID.randomUUID().toString();
        client.subscribe(subscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onUpdate(ApiResponse resp, String requestId) {
                onPagesChanged(binderId, resp);
            }
        });
        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD");
        req.setRequestId(subscriptionId);
        req.setBinderId(binderId);
        client.subscribe(req);
    }

    private void onPagesChanged(String binderId, ApiResponse resp) {
        if (listener == null || resp == null || !resp.isSuccess() || resp.getData() == null) {
            return;
        }
        List<Page> added = new ArrayList<>(), updated = new ArrayList<>(), removed = new ArrayList<>();
        for (ResponseData d : resp.getData().getList("pages")) {
            String id = d.getString("id");
            String op = d.getString("operation");
            Page page = new Page();
            page.setBinderId(binderId);
            page.setItemId(id);
            if ("DELETE".equals(op)) {
                if (pageIds.remove(id)) {
                    removed.add(page);
                }
            } else if (fileId != null && (fileId.equals(d.getString("file_id")) || fileId.equals(d.getString("file")))) {
                if (pageIds.contains(id)) {
                    updated.add(page);
                } else {
                    pageIds.add(id);
                    added.add(page);
                }
            }
        }
        if (!added.isEmpty()) listener.onMembersAdded(added);
        if (!updated.isEmpty()) listener.onMembersUpdated(updated);
        if (!removed.isEmpty()) listener.onMembersRemoved(removed);
    }

    /** Stops following the pages and forgets the listener. */
    public void reset() {
        if (subscriptionId != null) {
            client.unsubscribe(subscriptionId);
            subscriptionId = null;
        }
        listener = null;
        pageIds.clear();
    }

    /** The files directly in the folder (folderId "" for the top level) of the room, in the order stored. */
    private List<BinderFile> filesOf(String binderId, String folderId) {
        List<BinderFile> files = new ArrayList<>();
        if (TextUtils.isEmpty(binderId) || folderId == null) {
            return files;
        }
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setBinderId(binderId);
        req.addParam("property", "files");
        req.setParentId(folderId);
        ApiResponse resp = client.send(req, null);
        if (resp == null || !resp.isSuccess()) {
            return files;
        }
        for (ResponseData d : resp.getData().getList("files")) {
            files.add(new BinderFile(binderId, d.getString("id")));
        }
        return files;
    }
}
