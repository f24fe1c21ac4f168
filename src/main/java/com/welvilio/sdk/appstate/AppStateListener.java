/*
 * Receives each app state that AppStateCenter dispatches to it.
 */
package com.welvilio.sdk.appstate;

import com.welvilio.sdk.agent.business.entity.AppStateData;

public interface AppStateListener {

    void onAppStateChanged(AppStateData appStateData);
}
