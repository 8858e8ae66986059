/*
 * Wraps a UserBinder as a meet entry. Each binder property is read lazily on first access, and
 * that value is kept for the wrapper's lifetime. Derived values such as isLimitReached, isJoinable
 * and the elapsed time combine these cached reads. The Factory companion offers a static create
 * method for Java callers.
 */
package com.belrazo.mepsdk.timeline

import app.model.UserBinder
import app.util.UserNameUtil

class MeetWrapper(userBinder: UserBinder) : ChatBase(userBinder) {
    private val typeCode = lazy { chat.status }
    private val firstTimestamp = lazy { chat.reminderInterval }
    val endTime by lazy { chat.createdTime }
    val unreadCount by lazy { (chat.dismissedTime).toLong() }
    val displayName by lazy { chat.owner?.let { UserNameUtil.getShortName(it) }.orEmpty() }
    val isPending by lazy { getStatus() == 20 }
    /**
     * unreadCount must be positive. In read-only mode with a positive last activity time,
     * unreadCount is compared with the smaller of limit and last activity: unread 5, limit 10,
     * activity 4 gives min 4, and 5 >= 4 is true. With no positive activity time, unreadCount must
     * strictly exceed limit. When not read-only, it needs a positive activity time and unreadCount
     * >= that time.
     */
    val isLimitReached by lazy {
        unreadCount > 0 && if (isReadOnly) {
            if (getLastActivityTime() > 0) {
                unreadCount >= Math.min(getLimit(), getLastActivityTime())
            } else {
                unreadCount > getLimit()
            }
        } else {
            getLastActivityTime() > 0 && unreadCount >= getLastActivityTime()
        }
    }
    val isPinned by lazy { chat.isMeetEnded }
    val isArchived2 by lazy { chat.isHostJoined }
    val isLocked by lazy { chat.isOwner }
    val isHidden by lazy { chat.isRecurringMeet }
    val isReadOnly by lazy { chat.isMeetStarted }
    private val remainingTime = lazy { chat.lastModifiedTime.toLong() }
    /**
     * Last activity minus first timestamp: 500 - 200 gives 300. The result is negative if the
     * first timestamp is later.
     */
    private val elapsedStart = lazy { getLastActivityTime() - getFirstTimestamp() }
    private val status = lazy { chat.rsvpStatus }
    private val lastMessageTime = lazy { chat.scheduledEndTime }
    private val lastActivityTime = lazy { chat.scheduledStartTime }
    private val sessionKeyValue = lazy { chat.meetSessionKey }
    private val limit = lazy { chat.meetStartTime }
    var selectedIndex = 1

    companion object Factory {
        @JvmStatic
        fun create(userBinder: UserBinder): MeetWrapper {
            return MeetWrapper(userBinder)
        }
    }

    val isJoinable: Boolean
        get() = getType() == 10 && !isLocked && getStatus() == 0

    private fun getType(): Int {
        return typeCode.value
    }

    fun getMeet(): UserBinder = chat

    fun getFirstTimestamp(): Long {
        // The cached value is widened to Long on each call.
        return firstTimestamp.value.toLong()
    }

    fun hasRemainingTime(): Boolean {
        return getRemainingTime() > 0L
    }

    fun hasFirstTimestamp(): Boolean {
        // Zero counts as present; only negative values count as absent.
        return getFirstTimestamp() >= 0
    }

    fun getRemainingTime(): Long {
        return remainingTime.value
    }

    fun getStatus(): Int {
        return status.value
    }

    fun getElapsedTime(): Long {
        return elapsedStart.value
    }

    fun getLastMessageTime(): Long {
        return lastMessageTime.value
    }

    fun getLastActivityTime(): Long {
        return lastActivityTime.value
    }

    fun getSessionKey(): String {
        return sessionKeyValue.value
    }

    fun getLimit(): Long {
        return limit.value
    }

    /**
     * Output shows only the board id and title.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("MeetWrapper[")
        sb.append("id=")
        sb.append(chat.boardId)
        sb.append(", ")
        sb.append("name=")
        sb.append(title)
        sb.append("]")
        return sb.toString()
    }
}
