package com.welvilio.sdk.webview;

/**
 * A webview page's error part of a WebViewRecord.
 */
public class ErrorInfo {
}
