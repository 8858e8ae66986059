package event;

import android.os.Bundle;

/**
 * An event posted on the app's event bus: a numeric code saying what happened, an optional
 * payload (the object it happened to) and optional extras.
 */
public class BusEvent {

    private final int code;
    private Object data;
    private Bundle extras;
    private Object target;
    private Object arg2;

    public BusEvent(int code) {
        this(null, code);
    }

    public BusEvent(Object data, int code) {
        this.data = data;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public int getId() {
        return getCode();
    }

    public int getType() {
        return code;
    }

    public int getAction() {
        return code;
    }

    public int getEventCode() {
        return code;
    }

    public Object getData() {
        return data;
    }

    /** The conversation the event is about (its data). */
    public Object getBinder() {
        return data;
    }

    public Object getPayload() {
        return getData();
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** The file the event is about, carried as the payload. */
    public void setFile(Object file) {
        setData(file);
    }

    /** The code, for handlers that read it as the id of the action that posted the event. */
    public int getActionId() {
        return code;
    }

    /** The first argument: the payload. */
    public Object getArg1() {
        return data;
    }

    /** A second argument beside the payload (the picked files' binder, the picked URLs ...). */
    public Object getArg2() {
        return arg2;
    }

    public void setArg2(Object arg2) {
        this.arg2 = arg2;
    }

    public Object getTarget() {
        return target;
    }

    public void setTarget(Object target) {
        this.target = target;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public Bundle getBundle() {
        return extras;
    }

    public void setBundle(Bundle bundle) {
        this.extras = bundle;
    }

    public Bundle getArguments() {
        return extras;
    }

    public void setArguments(Bundle arguments) {
        this.extras = arguments;
    }

    /** A value beside the payload (a new title or name ...), or else the extras. */
    public Object getExtra() {
        return extra != null ? extra : extras;
    }

    public void setExtra(Object extra) {
        if (extra instanceof Bundle) {
            this.extras = (Bundle) extra;
        } else {
            this.extra = extra;
        }
    }

    private Object extra;

    public void setItem(Object item) {
        setData(item);
    }

    @Override
    public String toString() {
        return "BusEvent{code=" + code + ", data=" + data + '}';
    }

    /** The event's numeric type, as subscribers switch on it. */
    public int getEventType() {
        return getType();
    }
}
