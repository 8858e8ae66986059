/*
 * Holds the chat-list filter checkboxes plus whether the member-type and conversation-type
 * sections are enabled, and can travel in a Parcel. The section flags are fixed at construction;
 * the checkbox flags are mutable. canSearch turns false as soon as unread or any checkbox in an
 * enabled section is checked, which BaseSearchState reports as isFiltered. equals, hashCode and
 * the parcel format all cover the same eight booleans in the same order, so a new field must be
 * added to all of them.
 */
package app.chatsearch

import android.os.Parcel
import android.os.Parcelable

class SearchFilterData(
    val isMemberTypeEnabled: Boolean = true,
    val isConversationTypeEnabled: Boolean = true,
    var isUnreadChecked: Boolean = false,
    var isClientChecked: Boolean = false,
    var isInternalChecked: Boolean = false,
    var isDirectChecked: Boolean = false,
    var isGroupChecked: Boolean = false,
    var isFlowChecked: Boolean = false,
) : Parcelable {

    /**
     * These constructors set only the section flags, so every checkbox starts unchecked; the
     * one-argument form leaves the conversation section enabled.
     */
    constructor(isMemberType: Boolean) : this(isMemberTypeEnabled = isMemberType)

    constructor(isMemberType: Boolean, isConversationType: Boolean) : this(
        isMemberTypeEnabled = isMemberType,
        isConversationTypeEnabled = isConversationType
    )

    fun canSearch() : Boolean {
        if (isUnreadChecked) return false
        if (isMemberTypeEnabled && (isClientChecked || isInternalChecked)) return false
        if (isConversationTypeEnabled && (isDirectChecked || isGroupChecked || isFlowChecked)) return false
        return true
    }

    /**
     * Only enabled sections are printed, e.g. member section only with nothing checked gives
     * "[unread=false,client=false,internal=false]".
     */
    override fun toString(): String {
        return StringBuilder("[").apply {
            append("unread=").append(isUnreadChecked)

            if (isMemberTypeEnabled) {
                append(",client=").append(isClientChecked)
                append(",internal=").append(isInternalChecked)
            }
            if (isConversationTypeEnabled) {
                append(",direct=").append(isDirectChecked)
                append(",group=").append(isGroupChecked)
                append(",flow=").append(isFlowChecked)
            }
            append("]")
        }.toString()
    }

    fun isUnreadOnly() = isUnreadChecked
    fun setUnreadOnly(value: Boolean) { isUnreadChecked = value }
    fun reset() = clearFilters()
    fun isTypeSectionEnabled() = isConversationTypeEnabled
    fun isMemberSectionEnabled() = isMemberTypeEnabled
    /**
     * Direct and group both count as chats; flow is reported separately by isIncludeMeets.
     */
    fun isIncludeChats() = isDirectChecked || isGroupChecked
    fun isIncludeMeets() = isFlowChecked
    fun isIncludeInternal() = isInternalChecked
    fun isIncludeClients() = isClientChecked

    /**
     * Section flags are left as they are, so enabled sections stay enabled after a reset.
     */
    fun clearFilters() {
        isUnreadChecked = false
        isClientChecked = false
        isInternalChecked = false
        isDirectChecked = false
        isGroupChecked = false
        isFlowChecked = false
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SearchFilterData) return false

        if (isMemberTypeEnabled != other.isMemberTypeEnabled) return false
        if (isConversationTypeEnabled != other.isConversationTypeEnabled) return false
        if (isUnreadChecked != other.isUnreadChecked) return false
        if (isClientChecked != other.isClientChecked) return false
        if (isInternalChecked != other.isInternalChecked) return false
        if (isDirectChecked != other.isDirectChecked) return false
        if (isGroupChecked != other.isGroupChecked) return false
        if (isFlowChecked != other.isFlowChecked) return false

        return true
    }

    override fun hashCode(): Int {
        // Each boolean folds in as 1 or 0 with factor 31; for the defaults the value is 1, then 32
        // after the second step, and further steps may wrap on Int overflow.
        var result: Int = if (isMemberTypeEnabled) 1 else 0
        result = 31 * result + if (isConversationTypeEnabled) 1 else 0
        result = 31 * result + if (isUnreadChecked) 1 else 0
        result = 31 * result + if (isClientChecked) 1 else 0
        result = 31 * result + if (isInternalChecked) 1 else 0
        result = 31 * result + if (isDirectChecked) 1 else 0
        result = 31 * result + if (isGroupChecked) 1 else 0
        result = 31 * result + if (isFlowChecked) 1 else 0

        return result
    }

    /**
     * Each boolean is written as 1 or 0, in the primary constructor's parameter order, which
     * createFromParcel relies on.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(if (isMemberTypeEnabled) 1 else 0)
        out.writeInt(if (isConversationTypeEnabled) 1 else 0)
        out.writeInt(if (isUnreadChecked) 1 else 0)
        out.writeInt(if (isClientChecked) 1 else 0)
        out.writeInt(if (isInternalChecked) 1 else 0)
        out.writeInt(if (isDirectChecked) 1 else 0)
        out.writeInt(if (isGroupChecked) 1 else 0)
        out.writeInt(if (isFlowChecked) 1 else 0)
    }

    class ParcelCreator : Parcelable.Creator<SearchFilterData> {
        override fun createFromParcel(source: Parcel): SearchFilterData {
            // Reads back positionally into the primary constructor, and any nonzero int counts as
            // true.
            return SearchFilterData(
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<SearchFilterData?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SearchFilterData> = ParcelCreator()
    }
}
