package com.welvilio.sdk.webview;

/**
 * A webview page's headers part of a WebViewRecord.
 */
public class HeaderInfo {
}
