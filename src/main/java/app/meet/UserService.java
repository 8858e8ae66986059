/*
 * Declares a user and team service whose lookups answer through ResultCallback. Sessions come back
 * as Team collections, user fetches, lookups, creation and searches as BinderUpdate values, and a
 * team's rooms as UserBinder lists. setListener takes a SessionListener for teams being added,
 * removed or changed, and close ends the service.
 */
package app.meet;

import app.model.BinderUpdate;
import app.model.MembershipManager;
import app.model.OrderedBinder;
import app.model.Team;
import app.model.UserBinder;

import java.util.Collection;
import java.util.List;

public interface UserService {

        void listSessions(ResultCallback<Collection<Team>> callback);

        void setListener(SessionListener listener);

        void fetchUser(final String id, ResultCallback<BinderUpdate> callback);

        void lookupUser(final String id, ResultCallback<BinderUpdate> callback);

        void fetchUsers(final List<String> ids, ResultCallback<List<BinderUpdate>> callback);

        void listRooms(final Team team, ResultCallback<List<UserBinder>> callback);

        void listMembers(final Team team, ResultCallback<List<BinderUpdate>> callback);

        void createUser(final String id, final String name, ResultCallback<BinderUpdate> callback);

        void searchUsers(OrderedBinder scope, String query, int offset, int count, ResultCallback<List<BinderUpdate>> callback);

        void close();


        interface SessionListener {

                void onAdded(Collection<Team> teams);

                void onRemoved(Collection<Team> teams);

                void onChanged(Collection<Team> teams);
        }
}
