package com.welvilio.sdk.agent.business.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One collected event: its type, its time and its type's info bean.
 */
public class EventBean extends BaseEvent {

    @SerializedName("t")
    public String mEventType;

    @SerializedName("ent")
    public long mEventTime;

    @SerializedName("v")
    public Object mEventInfo;

    public EventViewInfoBean eviForJs;

    public List<EventBean> mRelatedEvents;

    public EventBean() {
    }

    public EventBean(String eventType, Object eventInfo) {
        mEventType = eventType;
        mEventInfo = eventInfo;
    }
}
