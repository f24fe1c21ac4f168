/*
 * Holds one WebView event's data: a JSON array string of events with its event type, plus request
 * details (url, method, headers, body), an imd value and a uuid. The constructor fills only the
 * events and type, so the other fields stay null and imd stays 0 until set. The setters for
 * events, body, url, headers and type return this for chaining. setUuid, setImd and setMethod
 * return void, so they must be called as separate statements.
 */
package com.welvilio.sdk.webview;

import java.util.Map;

public class WebViewBusData {

    private String url;

    private int imd;

    private String method;

    private String body;

    /**
     * setHeaders stores the caller's map itself, so later changes to that map show through
     * getHeaders and toString.
     */
    private Map<String, String> headers;

    private String eventType;

    private String jsonArrayEvents;

    private String uuid;

    public WebViewBusData setJsonArrayEvents(String jsonArrayEvents) {
        this.jsonArrayEvents = jsonArrayEvents;
        return this;
    }

    public String getJsonArrayEvents() {
        return jsonArrayEvents;
    }

    public WebViewBusData setBody(String body) {
        this.body = body;
        return this;
    }

    public WebViewBusData setUrl(String url) {
        this.url = url;
        return this;
    }

    public WebViewBusData setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public WebViewBusData setEventType(String eventType) {
        this.eventType = eventType;
        return this;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public WebViewBusData(String jsonArrayEvents, String eventType) {
        this.jsonArrayEvents = jsonArrayEvents;
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    public String getUuid() {
        return uuid;
    }

    public void setImd(int imd) {
        this.imd = imd;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getImd() {
        return imd;
    }

    public String getMethod() {
        return method;
    }


    /**
     * Prints every field, with headers shown through the map's own toString and null fields
     * printed as null.
     */
    @Override
    public String toString() {
        return "WebViewBusData{" +
                "jsonArrayEvents='" + jsonArrayEvents + '\'' +
                ", eventType='" + eventType + '\'' +
                ", headers=" + headers +
                ", body='" + body + '\'' +
                ", url='" + url + '\'' +
                ", imd=" + imd +
                ", method='" + method + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
