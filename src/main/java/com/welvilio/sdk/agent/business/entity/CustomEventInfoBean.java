package com.welvilio.sdk.agent.business.entity;

/**
 * A custom event: mType 0 for a single event, 1 for a start and 2 for an end; an end carries its
 * start's id as correlationId and the time since it in mDuration (ms).
 */
public class CustomEventInfoBean {
    public String mId;
    public String mName;
    public String mParam;
    public int mType;
    public long mDuration;
    public String mLabel;
    public String mDescription;
    public String correlationId;
    public long startTime;
}
