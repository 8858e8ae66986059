/*
 * Wraps the process-wide default greenrobot EventBus behind static register, unregister and post
 * methods. It also defines a family of event classes, each carrying an int code and loosely typed
 * fields. registeredObjects mirrors what was registered through this class: register skips objects
 * already known here or to the bus, and unregister acts only on objects this class added. The
 * singleton instance also exposes the current one-to-one call from CallStateManager.
 */
package com.belrazo.binder.ui.meet;

import app.model.SessionParticipant;
import app.session.MeetResult;

import java.util.ArrayList;
import org.greenrobot.eventbus.EventBus;
import ui.call.CallStateManager;

public final class MeetEventBus {

    private static final EventBus eventBus;
    /**
     * Tracks subscribers added through register. Both it and eventBus are set in the static block
     * below, which finishes before any static method can be called.
     */
    private static ArrayList<Object> registeredObjects;

    public static void register(Object obj) {
        // Checking both keeps a second register call from reaching the bus, which throws when the
        // same subscriber is registered twice.
        if (!registeredObjects.contains(obj) && !MeetEventBus.getEventBus().isRegistered(obj)) {
            MeetEventBus.getEventBus().register(obj);
            registeredObjects.add(obj);
        }

    }

    public static void unregister(Object obj) {
        // Objects registered on the bus by other code are left alone here, since only those in
        // registeredObjects are unregistered.
        if (registeredObjects.contains(obj)) {
            MeetEventBus.getEventBus().unregister(obj);
            registeredObjects.remove(obj);
        }

    }

    public static final MeetEventBus instance = new MeetEventBus();

    public static MeetEventBus getInstance() {
        return instance;
    }

    /** The one-to-one call going on, or null. */
    public MeetResult getActiveCall() {
        return CallStateManager.getInstance().getSession();
    }

    private static EventBus getEventBus() {
        return eventBus;
    }

    public static void post(Object event) {
        MeetEventBus.getEventBus().post(event);
    }

    static {
        eventBus = EventBus.getDefault();
        registeredObjects = new ArrayList<>();
    }


    /**
     * Base of every event here. The code is set once in the constructor and returned by both
     * getCode and getType. The payload is optional and is set only through setPayload.
     */
    private static class MeetEvent {
        private int code;
        private Object payload;

        protected MeetEvent(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public int getType() {
            return code;
        }


        public Object getPayload() {
            return payload;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }
    }

    public static class ObjectMeetEvent extends MeetEvent {
        public Object data;
        public Object first;

        public ObjectMeetEvent(int eventType) {
            super(eventType);

        }
    }

    public static class PairMeetEvent extends MeetEvent {
         public Object first;
         public Object second;

        protected PairMeetEvent(int eventType) {
            super(eventType);

        }
    }

    public static class DualMeetEvent extends MeetEvent {
        /**
         * AnonymousJoinListener puts the joined session id here.
         */
        public Object first;
        public Object second;

        public DualMeetEvent(int eventType) {
            super(eventType);
        }
    }

    public static class FlagMeetEvent extends MeetEvent {
        public Object first;

        public FlagMeetEvent(int eventType) {
            super(eventType);
        }
    }

    public static class QuadMeetEvent extends MeetEvent {
        public Object first;
        public Object second;
        public Object third;
        public Object fourth;

        public QuadMeetEvent(int eventType) {
            super(eventType);
        }
    }

    /** An event whose payload is the new value (e.g. the recording state, code 1281). */
    public static class EventMeetEvent extends MeetEvent {
        public EventMeetEvent(int eventType, Object payload) {
            super(eventType);
            setPayload(payload);
        }
    }

    public static class SimpleMeetEvent extends MeetEvent {
        public SimpleMeetEvent(int eventType) {
            super(eventType);
        }
    }

    public static class TargetMeetEvent extends MeetEvent {
        public Object data;
        public TargetMeetEvent(int eventType) {
            super(eventType);
        }
    }

    public static class ParticipantMeetEvent extends MeetEvent {
        public Object data;
        public SessionParticipant participant;

        public ParticipantMeetEvent(int eventType) {
            super(eventType);
        }
    }


}
