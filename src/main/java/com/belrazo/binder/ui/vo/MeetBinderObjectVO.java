package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

import model.MeetBinderObject;

/** Carries a ringing meet to the ringer screen (extra "MeetBinderObjectVO"). */
@Parcel
public class MeetBinderObjectVO {
    public String meetId;
    public String binderId;
    public String topic;
    public boolean call;

    public MeetBinderObjectVO() {
    }

    public MeetBinderObjectVO(String meetId, String binderId, String topic, boolean call) {
        this.meetId = meetId;
        this.binderId = binderId;
        this.topic = topic;
        this.call = call;
    }

    public MeetBinderObject toMeetBinderObject() {
        return new MeetBinderObject(meetId, binderId, topic, call);
    }
}
