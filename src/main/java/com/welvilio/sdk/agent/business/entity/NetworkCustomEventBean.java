/*
 * Carries one network request that the app timed itself, as an immutable value. The constructor
 * takes every field in a fixed order and stores each one unchanged, with no checks, defaults or
 * unit conversion. The two nested enums name the request's protocol and HTTP method.
 */
package com.welvilio.sdk.agent.business.entity;

import java.util.List;
import java.util.Map;

/**
 * A network request the app measured itself. Times are in microseconds, sizes in bytes.
 */
public class NetworkCustomEventBean {
    public final String requestUrl;
    public final HttpMethod method;
    public final String targetIp;
    public final int targetPort;
    public final int dnsTimeUs;
    public final int connectTimeUs;
    public final int sslTimeUs;
    public final int requestTimeUs;
    public final int responseTimeUs;
    public final int downloadTimeUs;
    public final int responseDataSize;
    public final ProtocolType protocol;
    /**
     * The header maps and the cnames list are kept by reference, so a caller that changes them
     * afterwards changes this bean too. Final fixes only the reference, not the contents.
     */
    public final Map<String, String> requestHeader;
    public final Map<String, String> responseHeader;
    public final String errorName;
    public final int errorCode;
    public final String errorMessage;
    public final String resourceType;
    public final int requestDataSize;
    public final List<String> cnames;

    /**
     * Parameters of the same type sit side by side, ten ints among them and several Strings, so a
     * call that swaps two of them still compiles; match each argument to its position here.
     * Nothing is validated: nulls and negative numbers are kept as passed.
     */
    public NetworkCustomEventBean(String requestUrl, HttpMethod method, String targetIp, int targetPort,
                                  int dnsTimeUs, int connectTimeUs, int sslTimeUs, int requestTimeUs,
                                  int responseTimeUs, int downloadTimeUs, int responseDataSize,
                                  ProtocolType protocol, Map<String, String> requestHeader,
                                  Map<String, String> responseHeader, String errorName, int errorCode,
                                  String errorMessage, String resourceType, int requestDataSize,
                                  List<String> cnames) {
        this.requestUrl = requestUrl;
        this.method = method;
        this.targetIp = targetIp;
        this.targetPort = targetPort;
        this.dnsTimeUs = dnsTimeUs;
        this.connectTimeUs = connectTimeUs;
        this.sslTimeUs = sslTimeUs;
        this.requestTimeUs = requestTimeUs;
        this.responseTimeUs = responseTimeUs;
        this.downloadTimeUs = downloadTimeUs;
        this.responseDataSize = responseDataSize;
        this.protocol = protocol;
        this.requestHeader = requestHeader;
        this.responseHeader = responseHeader;
        this.errorName = errorName;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.resourceType = resourceType;
        this.requestDataSize = requestDataSize;
        this.cnames = cnames;
    }

    public enum ProtocolType {
        HTTP, HTTPS, HTTP2, WEBSOCKET, WEBSOCKETSSL, TCP, UDP, QUIC, OTHER
    }

    public enum HttpMethod {
        GET, POST, HEAD, OPTIONS, PUT, DELETE, TRACE, CONNECT;

        /**
         * Returns the constant's own name; for example, POST gives "POST".
         */
        public String value() {
            return name();
        }
    }
}
