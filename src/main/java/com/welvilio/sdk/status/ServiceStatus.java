package com.welvilio.sdk.status;

/**
 * The steps a service logs while it starts and stops.
 */
public class ServiceStatus {

    public enum State {
        START, STARTED, START_SUCCESSFUL, STOP, STOP_SUCCESSFUL
    }
}
