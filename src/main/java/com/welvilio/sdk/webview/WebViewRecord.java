/*
 * Wraps one WebView record around a single kind of payload. Each constructor fills just one of the
 * bus data, timing, response, request or header fields and leaves the rest null.
 */
package com.welvilio.sdk.webview;

public class WebViewRecord {

    private WebViewBusData webViewData;
    private RequestInfo requestInfo;
    private ResponseInfo responseInfo;
    private PerformanceRecord timingInfo;
    private UrlInfo urlInfo;
    private HeaderInfo headerInfo;
    private ErrorInfo errorInfo;

    public WebViewRecord(PerformanceRecord timingInfo) {
        this.timingInfo = timingInfo;
    }

    public WebViewRecord(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public WebViewRecord(RequestInfo requestInfo) {
        this.requestInfo = requestInfo;
    }

    public WebViewRecord(WebViewBusData webViewData) {
        this.webViewData = webViewData;
    }

    public WebViewRecord(HeaderInfo headerInfo) {
        this.headerInfo = headerInfo;
    }

    /**
     * Starts with every field null; bus data can be added through setWebViewData, which returns
     * this, and error info through setErrorInfo.
     */
    public WebViewRecord() {
    }

    public void setErrorInfo(ErrorInfo errorInfo) {
        this.errorInfo = errorInfo;
    }

    public RequestInfo getRequestInfo() {
        return requestInfo;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public WebViewBusData getWebViewData() {
        return webViewData;
    }

    public UrlInfo getUrlInfo() {
        return urlInfo;
    }

    public WebViewRecord setWebViewData(WebViewBusData webViewData) {
        this.webViewData = webViewData;
        return this;
    }
}
