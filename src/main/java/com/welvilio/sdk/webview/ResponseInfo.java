package com.welvilio.sdk.webview;

/**
 * A webview page's response part of a WebViewRecord.
 */
public class ResponseInfo {
}
