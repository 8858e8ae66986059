package com.belrazo.meetsdk;

/** The end of an action of the meet client: done with its result, or failed. */
public interface ActionListener<T> {
    void onCompleted(T result);

    void onError(ActionError error);
}
