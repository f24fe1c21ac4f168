/*
 * Receives each category and id that EventCodeCenter dispatches to it.
 */
package com.welvilio.sdk.event;

public interface EventCodeListener {

    void onEvent(int category, long id);
}
