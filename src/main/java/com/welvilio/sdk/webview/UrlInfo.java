package com.welvilio.sdk.webview;

/**
 * A webview page's URL part of a WebViewRecord.
 */
public class UrlInfo {
}
