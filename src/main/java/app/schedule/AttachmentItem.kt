package app.schedule

import app.model.Binder2

/** A file recently attached to an action, offered again when attaching. */
class AttachmentItem(val attachment: Binder2)
