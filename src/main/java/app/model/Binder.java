package app.model;

/** A board as a loader hands it back once it is loaded: a room known by its id. */
public class Binder extends Room {

    public Binder() {
    }

    public Binder(String binderId) {
        setBinderId(binderId);
    }
}
