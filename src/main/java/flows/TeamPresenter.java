package flows;

import java.util.List;

import app.model.UserBinder;
import app.model.UserRelation;
import app.mvp.Presenter;
import model.TeamMember;

/** Lists the client's team (the peers of their direct conversations) and opens chats with them. */
public interface TeamPresenter extends Presenter<TeamView, Void> {
    /** Archived direct conversations instead of the active ones. */
    void setArchivedModel(boolean archived);

    /** Asks for the presence of these members (the rows shown now). */
    void fetchPresence(List<TeamMember> members);

    /** Opens the direct conversation with the member (chat), or starts one through the relation. */
    void openChat(UserBinder chat, UserRelation relation);
}
