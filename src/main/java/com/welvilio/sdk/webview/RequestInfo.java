package com.welvilio.sdk.webview;

/**
 * A webview page's request part of a WebViewRecord.
 */
public class RequestInfo {
}
