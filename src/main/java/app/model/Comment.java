/*
 * Models one comment on a conversation entity, reading its text, flags, timestamps and media
 * fields from the key-value data that BinderEntity holds. An offline flag decides where the
 * timestamp, media and custom-info values come from. Online, each getter reloads its backing field
 * from the stored data. Offline, those fields are local storage that only the setters fill, and
 * the setters throw unless the comment is offline. The actor and page are returned as lightweight
 * BinderMember and Page objects built from stored ids and cached until the id changes.
 */
package app.model;

import app.util.StringUtils;
import app.callback.LoadCallback;
import java.util.UUID;
import app.protocol.ApiResponse;

public class Comment extends BinderEntity {

    /**
     * Backing fields for the online/offline getters below: online they only hold the last value
     * read, offline they are the sole source of the value.
     */
    private long createdTime;
    private long updatedTime;
    private boolean hasMedia;
    private String customInfo;
    private long mediaDuration;

    private String mediaPath;

    private boolean offline;
    private Page page;

    private BinderMember actor;

    /**
     * Defaults to online, so getters read the stored data and the offline-only setters throw.
     */
    public Comment() {
        this(false);
    }

    public Comment(boolean offline) {
        this.offline = offline;
    }

    //
    // Field getter/setter
    //

    public String getRichText() {
        return super.getString("rich_text");
    }

    public String getText() {
        return super.getString("text");
    }

    public String getUrlPreview() {
        return getString("url_preview");
    }

    public boolean isModified() {
        return super.getBoolean("is_modified");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public BinderMember getActor() {
        String actorId = super.getString("actor");
        if (StringUtils.isNotEmpty(actorId)) {
            // Reuses the cached member while the stored id is unchanged; a different id rebuilds
            // it, carrying this comment's object id.
            if (this.actor == null || !StringUtils.equals(actor.getId(), actorId)) {
                this.actor = new BinderMember();
                this.actor.setItemId(actorId);
                this.actor.setObjectId(getObjectId());
            }
        } else {
            // With no actor id, every call replaces the cache with a fresh empty member.
            this.actor = new BinderMember();
        }
        return this.actor;
    }

    public Page getPage() {
        String pageId = super.getString("page");
        if (StringUtils.isNotEmpty(pageId)) {
            // Same caching as getActor: rebuilt only when the stored page id differs from the
            // cached page's id.
            if (this.page == null || !StringUtils.equals(page.getId(), pageId)) {
                this.page = new Page();
                this.page.setItemId(pageId);
                this.page.setObjectId(getObjectId());
            }
        } else {
            this.page = new Page();
        }
        return this.page;
    }

    public String getPin() {
        return getString("pin");
    }

    public long getMediaDuration() {
        // round the duration up to a multiple of 1000ms
        if(!offline){
            mediaDuration = super.getLong("media_duration");
        }
        // Offline, the last value read (or 0) is rounded instead. Example: 1500 gives ceil(1.5) *
        // 1000 = 2000, 3000 stays 3000 and 0 stays 0.
        mediaDuration = (long) (Math.ceil((double)mediaDuration / 1000.0) * 1000.0);

        return mediaDuration;
    }


    public long getCreatedTime() {
        // Online reads overwrite the field on every call, so a value set while offline is lost
        // after setOffline(false) and the next read.
        if(!offline){
            createdTime = super.getLong("created_time");
        }
        return createdTime;
    }


    public long getUpdatedTime() {
        if(!offline){
            updatedTime = super.getLong("updated_time");
        }
        return updatedTime;
    }

    public boolean hasMedia() {
        if(!offline){
            hasMedia = super.getBoolean("has_media");
        }
        return hasMedia;
    }

    public String getCustomInfo() {
        if(!offline){
            customInfo = super.getString("custom_info");
        }
        return customInfo;
    }

    public void setCreatedTime(long createdTime) {
        // Only local state changes; nothing is written to the stored data.
        if(offline){
            this.createdTime = createdTime;
        }else{
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public void setHasMedia(boolean hasMedia) {
        if(offline){
            this.hasMedia = hasMedia;
        }else{
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public void setOffline(boolean offline) {
        // Switching modes keeps the backing fields, so going offline starts from whatever the
        // online getters last read.
        if(this.offline != offline){
            this.offline = offline;
        }
    }

    public void setCustomInfo(String customInfo) {
        if(offline){
            this.customInfo = customInfo;
        }else{
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    public void setUpdatedTime(long updatedTime) {
        if(offline){
            this.updatedTime = updatedTime;
        }else{
            throw new UnsupportedOperationException("The operation is only supported in offline mode.");
        }
    }

    /** Fetches the message's clip (its media) to a local file; the callback hears the file's path. */
    public void setDownloadCallback(BinderEntity.DownloadCallback callback) {
        // Calling this starts the download of the "resource_path" resource at once, passing the
        // callback to download, rather than storing the callback for later.
        download("resource_path", callback);
    }

    /**
     * Init the media path by generating UUID.
     *
     * @param callback
     *            the callback for initializing the media path.
     */
    public void initMediaPath(final BinderEntity.DownloadCallback callback) {
        // A second call while a request is pending does nothing, because the path is still set;
        // the path is cleared once the response finishes, so a later call generates a new UUID.
        if(StringUtils.isEmpty(mediaPath)){
            mediaPath = UUID.randomUUID().toString();
            LoadCallback loadCallback = new LoadCallback("media_path",callback){
                @Override
                public void onLoad(ApiResponse resp, String content){
                    super.onLoad(resp,content);
                    if(resp.isFinished()){
                        mediaPath = null;
                    }
                }
            };
            // The generated UUID is written under "media_path" asynchronously, and the caller's
            // callback reaches LoadCallback under the same key.
            super.putAsync("media_path", mediaPath, loadCallback);
        }
    }
}
