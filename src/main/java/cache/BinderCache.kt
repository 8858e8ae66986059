package cache

import app.model.Room
import java.util.concurrent.ConcurrentHashMap

/** Conversations kept in memory by id once loaded; a conversation left is dropped from it. */
class BinderCache private constructor() {
    private val rooms = ConcurrentHashMap<String, Room>()

    fun get(binderId: String): Room? = rooms[binderId]

    fun put(room: Room) {
        room.id?.let { rooms[it] = room }
    }

    fun remove(binderId: String?): Room? = binderId?.let { rooms.remove(it) }

    companion object {
        private val INSTANCE = BinderCache()

        @JvmStatic
        fun getInstance(): BinderCache = INSTANCE
    }
}
