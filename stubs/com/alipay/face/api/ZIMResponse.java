// Stand-in for the face-verification SDK's ZIMResponse (a sign-in service that is not rebuilt here).
package com.alipay.face.api;

public class ZIMResponse {
    public int code;
    public String reason;
    public String msg;
    public String deviceToken;
    public String videoFilePath;
}
