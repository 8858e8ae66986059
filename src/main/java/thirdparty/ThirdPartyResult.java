package thirdparty;

import app.meet.ResultCallback;

/**
 * Handed to the embedding app when it takes over an action (see callback.ThirdPartyCallback); it
 * reports the outcome of the action through this callback.
 */
public interface ThirdPartyResult extends ResultCallback<Void> {
}
