package app.model

class ShareLink(objectId: String, itemId: String) : BinderEntity(objectId, itemId) {
    val token: String
        get() = this.getProperty("token") ?: "";


    val isShareToken: Boolean
        get() = this.getPropertyBoolean("is_share_token")

    val isMemberOnly: Boolean
        get() = this.getPropertyBoolean("member_only")

    /**
     * Read once on first access and cached; later property updates are not seen.
     */
    val sequence by lazy { getPropertyLong("sequence") }

}
