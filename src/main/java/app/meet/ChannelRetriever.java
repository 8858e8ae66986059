/*
 * Contract for asynchronously loading a group's channels as Contact items through a
 * ResultCallback.
 */
package app.meet;

import app.model.Contact;

import java.util.List;

public interface ChannelRetriever {

    void retrieveChannels2(String groupId,
                          final ResultCallback<List<Contact>> resultCallback);
}
