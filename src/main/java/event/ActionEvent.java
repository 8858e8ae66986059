package event;

/**
 * A bus event about an action (a flow step changed, an action saved ...): BusEvent's code says
 * which.
 */
public class ActionEvent extends BusEvent {

    public ActionEvent(int code) {
        super(code);
    }

    public ActionEvent(Object data, int code) {
        super(data, code);
    }

    public static ActionEvent create(Object data, int code) {
        return new ActionEvent(data, code);
    }
}
