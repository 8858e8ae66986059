package app.config;

/** Upload size limits of a place (a chat, a meeting, everything else); -1 means no limit. */
public class LimitSettings {
    private final long uploadLimit;
    private final long meetUploadLimit;
    private final long chatUploadLimit;

    public LimitSettings(long uploadLimit, long meetUploadLimit, long chatUploadLimit) {
        this.uploadLimit = uploadLimit;
        this.meetUploadLimit = meetUploadLimit;
        this.chatUploadLimit = chatUploadLimit;
    }

    public long getUploadLimit() {
        return uploadLimit;
    }

    public long getMeetUploadLimit() {
        return meetUploadLimit;
    }

    public long getChatUploadLimit() {
        return chatUploadLimit;
    }
}
