// Stand-in for the face-verification SDK's ZIMCallback (a sign-in service that is not rebuilt here).
package com.alipay.face.api;

public interface ZIMCallback {
    boolean response(ZIMResponse response);
}
