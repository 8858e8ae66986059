/*
 * Wraps a page item as typed accessors over its stored properties, turning referenced ids into
 * lightweight BinderFile, Document2, Attachment2 and BinderMember objects that share this page's
 * session key. Some values are cached on the instance: the page type after its first read, the
 * creator until its id changes, and each generated upload path until a failed response clears it.
 * JSON-valued properties (page_tags and ddrs) are parsed anew on each call, and parse errors are
 * printed instead of thrown. The four upload methods store a fresh random path through the
 * inherited setString and leave reporting to LoadCallback.
 */
package app.model;

import app.util.StringUtils;

import app.callback.LoadCallback;

import app.text.StringUtil;

import app.protocol.ApiResponse;
import com.belrazo.binder.model.entity.BaseObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Page extends Item implements BaseObject {

    public int getPageType() {
        // Read from page_type on the first call and kept in pageType, so later calls here and in
        // isDocumentPageType, isPageType80, getFileType and toString reuse that first value.
        if (pageType == null) {
            pageType = super.getInt("page_type");
        }
        return pageType;
    }

    public boolean isDocumentPageType() {
        int pt = getPageType();
        // Only types 30, 40 and 70 count; for example 80 returns false here and is tested on its
        // own by isPageType80.
        return pt == 30 || pt == 40 || pt == 70;
    }

    public boolean isPageType80() {
        return 80 == getPageType();
    }

    public boolean isGif() {
        Attachment2 att = getOriginalResource();
        // A page with no original_resource id has no attachment and so returns false without
        // checking any content type.
        return att != null && StringUtils.equals("image/gif", att.getContentType());
    }

    public boolean isAutoSaveNote() {
        Map<String, String> pageTag = getPageTags();
        // Auto-save defaults to on: a missing tag returns true, and only the exact string "0"
        // turns it off, so a value such as "false" or null still returns true.
        if (pageTag.containsKey("auto_save_note")) {
            String valStr = pageTag.get("auto_save_note");
            if (!"0".equals(valStr)) {
                return true;
            }
            return false;
        }
        return true;
    }

    public boolean isTiff() {
        Attachment2 att = getOriginalResource();
        // Both the "image/tif" and "image/tiff" spellings count, and no original resource means
        // false.
        return att != null && (StringUtils.equals("image/tif", att.getContentType()) ||
                StringUtils.equals("image/tiff", att.getContentType()));
    }

    public boolean isServerPage() {
        return super.getBoolean("is_server_page");
    }

    public boolean hasOriginalImage() {
        return super.getBoolean("has_original_image");
    }

    public boolean hasOriginalImageExist() {
        return super.getBoolean("original_image_exist");
    }

    public boolean hasThumbnail() {
        return super.getBoolean("has_thumbnail");
    }

    public Map<String, String> getPageTags() {
        // A new map is built on every call, empty when page_tags is empty; if parsing fails
        // partway, the entries read before the error are kept.
        Map<String, String> additionalInfo = new HashMap<>();
        String another = super.getString("page_tags");
        if (!StringUtils.isEmpty(another)) {
            try {
                JSONObject obj = new JSONObject(another);
                Iterator<String> it = obj.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String next = it.next();
                        // Each value is read with getString, so every tag comes back as a string
                        // keyed by its JSON name.
                        additionalInfo.put(next, obj.getString(next));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return additionalInfo;
    }

    public long getCreatedTime() {
        return super.getLong("created_time");
    }

    public String getCard() {
        // A non-empty card held in the instance field wins over the stored card property.
        if (StringUtil.isEmpty(card)) {
            return super.getString("card");
        } else {
            return card;
        }
    }

    /** The PDF form fields found on the page, as the converter's JSON (PdfFormData). */
    public String getFormFields() {
        return super.getString("form_fields");
    }

    public boolean hasCard() {
        // Goes through getCard, so a card from either the field or the property makes this true.
        return !StringUtil.isEmpty(getCard());
    }

    public String getBackgroundPath() {
        return super.getString("background_path");
    }

    public long getBackground() {
        return super.getLong("background");
    }

    /** The binder that owns the page. */
    public String getOwnerId() {
        // Delegates to the inherited getBoardId, not to the binder_id property that getBinderId
        // reads.
        return getBoardId();
    }

    public String getBinderId() {
        return super.getString("binder_id");
    }

    public int getCommentsCount() {
        return (int) super.getLong("comments_count");
    }

    public String getDescription() {
        return super.getString("description");
    }

    public int getEditorType() {
        return getInt("editor_type");
    }

    public int getElementsCount() {
        return (int) super.getLong("elements_count");
    }

    public boolean hasElements() {
        // Decided from elements_count alone; no element objects are loaded.
        return getElementsCount() > 0;
    }

    /** The file the page is a page of. */
    public BinderFile getBinderFile() {
        return getFile();
    }

    /** What the page shows (its page type: 0 whiteboard, 10 image, 20 web, 60 link ...). */
    public int getFileType() {
        // Returns the same value as getPageType, including its first-read caching.
        return getPageType();
    }

    public BinderFile getFile() {
        // getFile and getDocument read the same file property and differ only in the wrapper type;
        // each call builds a new object with only its id and session key set, or returns null for
        // an empty id.
        String fileId = super.getString("file");
        if (StringUtils.isNotEmpty(fileId)) {
            BinderFile file = new BinderFile();
            file.setId(fileId);
            file.setSessionKey(sessionKey);
            return file;
        }
        return null;
    }

    public Document2 getDocument() {
        // The same file id as getFile, wrapped as a Document2 instead.
        String documentId = super.getString("file");
        if (StringUtils.isNotEmpty(documentId)) {
            Document2 document = new Document2();
            document.setId(documentId);
            document.setSessionKey(sessionKey);
            return document;
        }
        return null;
    }

    public long getHeight() {
        return super.getLong("height");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public String getName() {
        return super.getString("name");
    }

    public String getOriginalResourceName() {
        return super.getString("original_resource_name");
    }

    public Attachment2 getOriginalResource() {
        // A new Attachment2 on each call, so isGif and isTiff each build their own; null when no
        // original resource id is stored.
        String attachmentId = super.getString("original_resource");
        if (StringUtils.isNotEmpty(attachmentId)) {
            Attachment2 attachment = new Attachment2();
            attachment.setId(attachmentId);
            attachment.setSessionKey(sessionKey);
            return attachment;
        }
        return null;
    }

    @Override
    public String toString() {
        // Appends the cached page type and width:height to the base text, e.g. " pageType=30
        // size=(800:600)".
        return super.toString() + " pageType=" + getPageType() + " size=(" + getWidth() + ":" + getHeight() + ")";
    }

    public BinderMember getCreator() {
        String creatorId = super.getString("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            // The BinderMember is rebuilt only when the creator id differs from the cached
            // member's id; an empty id clears the cache and returns null.
            if (creator == null || !StringUtils.equals(creator.getId(), creatorId)) {
                creator = new BinderMember(sessionKey, creatorId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    public String getPageTypeString() {
        return super.getString("page_type_string");
    }

    public int getPositionCommentsCount() {
        return (int) super.getLong("position_comments_count");
    }

    public String getPageId() {
        return getId();
    }

    /** Where the page's converted form (for documents and web pages) is stored. */
    public String getAlternatePath() {
        return super.getString("alternate_path");
    }

    /** Where the page's own resource is stored. */
    public String getResourcePath() {
        return super.getString("resource_path");
    }

    public long getRotate() {
        return super.getLong("rotate");
    }

    /** A page not stored in its board yet (no sequence). */
    @Override
    public boolean isMocked() {
        // Only a sequence of exactly 0 counts; any other value, negative included, means the page
        // is not mocked.
        return getSequence() == 0;
    }

    public long getSequence() {
        return super.getLong("sequence");
    }

    public int getPageNumber() {
        return super.getInt("page_number");
    }

    public String getThumbnailPath() {
        return super.getString("thumbnail_path");
    }

    public long getThumbnail() {
        return super.getLong("thumbnail");
    }

    public long getUpdatedTime() {
        return super.getLong("updated_time");
    }

    public String getUrl() {
        return super.getString("url");
    }

    public String getVectorResourceName() {
        return super.getString("vector_resource_name");
    }

    public String getVectorPath() {
        return super.getString("vector_path");
    }

    public long getVector() {
        return super.getLong("vector");
    }

    public String getVectorUrl() {
        return super.getString("vector_url");
    }

    public long getWidth() {
        return super.getLong("width");
    }

    /**
     * Null until getPageType first reads page_type; a boxed Integer so that "not read yet" can be
     * told apart from a type of 0.
     */
    private Integer pageType = null;
    /**
     * The four path fields hold the random path made by their upload method; while one is
     * non-empty, that upload does not run again until a failed response resets it to null.
     */
    private String thumbnailPath;
    private String originalImagePath;
    private String vectorPath;
    private String backgroundPath;
    private String card;
    /**
     * The member built by getCreator, reused while its id matches the stored creator id.
     */
    private BinderMember creator;

    public void uploadThumbnail(final DownloadCallback callback) {
        // Runs only when no thumbnail path is held, so a repeat call while a request is pending,
        // or after a success, does nothing and its callback is never called.
        if (StringUtils.isEmpty(thumbnailPath)) {
            // Assigned before the request is sent, which is what makes an overlapping second call
            // skip the upload.
            thumbnailPath = UUID.randomUUID().toString();
            super.setString("thumbnail_path", thumbnailPath, new LoadCallback("thumbnail_path", callback) {
                @Override
                public void onResponse(ApiResponse response, final String path) {
                    // LoadCallback handles the response first; clearing the path only on failure
                    // lets a later call retry with a new random path.
                    super.onResponse(response, path);
                    if (response.isFailed()) {
                        thumbnailPath = null;
                    }
                }
            });
        }
    }

    public void uploadOriginalImage(final DownloadCallback callback) {
        // Same guard-then-assign pattern as uploadThumbnail, applied to original_image_path.
        if (StringUtils.isEmpty(originalImagePath)) {
            originalImagePath = UUID.randomUUID().toString();
            super.setString("original_image_path", originalImagePath, new LoadCallback("original_image_path", callback) {
                @Override
                public void onResponse(ApiResponse response, final String path) {
                    super.onResponse(response, path);
                    if (response.isFailed()) {
                        // Reset only on failure, so a successful upload keeps blocking further
                        // calls on this instance.
                        originalImagePath = null;
                    }
                }
            });
        }
    }

    public void uploadVector(final DownloadCallback callback) {
        // Same pattern as uploadThumbnail, for vector_path.
        if (StringUtils.isEmpty(vectorPath)) {
            vectorPath = UUID.randomUUID().toString();
            super.setString("vector_path", vectorPath, new LoadCallback("vector_path", callback) {
                @Override
                public void onResponse(ApiResponse response, final String path) {
                    super.onResponse(response, path);
                    if (response.isFailed()) {
                        vectorPath = null;
                    }
                }
            });
        }
    }

    public void uploadBackground(final DownloadCallback callback) {
        // Same pattern as uploadThumbnail, for background_path.
        if (StringUtils.isEmpty(backgroundPath)) {
            backgroundPath = UUID.randomUUID().toString();
            super.setString("background_path", backgroundPath, new LoadCallback("background_path", callback) {
                @Override
                public void onResponse(ApiResponse response, final String path) {
                    super.onResponse(response, path);
                    if (response.isFailed()) {
                        backgroundPath = null;
                    }
                }
            });
        }
    }

    public List<DdrPair> getDdrs() {
        String data = super.getString("ddrs");
        // Returns null rather than an empty list when ddrs is empty, and also when parsing fails,
        // so callers must check for null.
        if (StringUtil.isEmpty(data)) {
            return null;
        } else {
            try {
                List<DdrPair> list = new ArrayList<>();
                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    // optString tolerates a missing id, but getString makes value required: an
                    // entry without one throws JSONException and the whole result becomes null.
                    DdrPair pair = new DdrPair(jsonObject.optString("id"), jsonObject.getString("value"));
                    list.add(pair);
                }
                return list;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /** The sign document the page belongs to (the page's file as a document), or null. */
    public Document2 getSignFile() {
        // Returns what getDocument returns, a Document2 built from the file property, or null
        // without one.
        return getDocument();
    }
}
