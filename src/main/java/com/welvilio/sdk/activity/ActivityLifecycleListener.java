/*
 * The callback the lifecycle center calls for each dispatched page event.
 */
package com.welvilio.sdk.activity;

public interface ActivityLifecycleListener {

    void onActivityEvent(ActivityEvent activityEvent);
}
