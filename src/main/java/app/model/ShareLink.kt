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

    fun getCreatedTime(): Long = getPropertyLong("created_time")

    /** A link that still opens the board: it has a token and is not revoked. */
    fun isValid(): Boolean = token.isNotEmpty() && !getPropertyBoolean("is_deleted")

    /** Anyone with the link may view the board, not only its members. */
    fun isViewOnly(): Boolean = !isMemberOnly

}
