package impl

import app.model.BinderEntity

/** A conversation as the host's chat policy is asked about it: the board it stands for. */
class ChatImpl(private val entity: BinderEntity) {
    fun getEntity(): BinderEntity = entity
}
