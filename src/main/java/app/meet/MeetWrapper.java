/*
 * Contract for the server endpoint: its URL, a check of a given server, and fetching its
 * ServerInfo.
 */
package app.meet;

import app.model.ServerInfo;

public interface MeetWrapper {
    String getServerUrl();

    void checkServer(String str, ResultCallback<Boolean> callback);

    void fetchServerInfo(String str, ResultCallback<ServerInfo> fetchServerInfo);

}
