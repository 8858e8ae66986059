package app.model;

import java.util.ArrayList;
import java.util.List;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

public class Attachment extends Item {

    public Attachment() {
    }

    public Attachment(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /** The folders directly in this one, as the binder lists them now. */
    public List<Attachment> getChildren() {
        List<Attachment> folders = new ArrayList<>();
        for (String id : listIn("folders")) folders.add(new Attachment(getBinderId(), id));
        return folders;
    }

    /** The files directly in this folder, as the binder lists them now. */
    public List<BinderFile> getFiles() {
        List<BinderFile> files = new ArrayList<>();
        for (String id : listIn("files")) files.add(new BinderFile(getBinderId(), id));
        return files;
    }

    private String[] listIn(String property) {
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setBinderId(getBinderId());
        req.setParentId(getItemId());
        req.put("property", property);
        ApiResponse resp = getApiClient().send(req, null);
        String[] ids = resp == null || !resp.isSuccess() ? null : resp.getStringArray("data");
        return ids == null ? new String[0] : ids;
    }

    public int getFolderType() {
        return getInt("folder_type");
    }

    public String getName() {
        return getString("name");
    }

    /** The folder that holds this one, or null for a folder at the top level. */
    public Attachment getParent() {
        String parentId = getString("parent_id");
        return parentId == null || parentId.isEmpty() ? null : new Attachment(getBinderId(), parentId);
    }

    public String getTitle() {
        return getString("title");
    }

    public int getType() {
        return getInt("type");
    }

    public boolean isEmpty() {
        return getBoolean("is_empty");
    }
}
