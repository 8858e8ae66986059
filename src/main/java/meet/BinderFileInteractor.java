package meet;

import app.meet.ChatService;

/** A room's file service, as file watchers name it (see ChatService). */
public interface BinderFileInteractor extends ChatService {

    /** Told of a room's files, pages and attachments (ChatService.StateListener). */
    interface StateListener extends ChatService.StateListener {
    }
}
