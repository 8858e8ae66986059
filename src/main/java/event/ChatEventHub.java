package event;

import app.model.BinderFile;
import app.model.UserBinder;
import callback.ThirdPartyCallback;
import chat.ChatBinderUpdate;

/**
 * Where a screen's picks go (a search result's chat, file, to-do or meeting). A hub hands out
 * only the channels it handles; the others are null.
 */
public interface ChatEventHub {
    ThirdPartyCallback<ChatBinderUpdate> getBinderEvents();

    ThirdPartyCallback<BinderFile> getFileEvents();

    ThirdPartyCallback<TodoEvent> getTodoEvents();

    ThirdPartyCallback<UserBinder> getMeetEvents();
}
