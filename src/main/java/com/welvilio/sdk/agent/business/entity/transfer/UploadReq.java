package com.welvilio.sdk.agent.business.entity.transfer;

/**
 * An upload body.
 */
public interface UploadReq {
}
