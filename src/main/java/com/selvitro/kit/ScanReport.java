package com.selvitro.kit;

/**
 * What DeviceHub.postReport hands to its handlers (MSG_REPORT); RawImage is the report.
 */
public interface ScanReport {
}
