// Stand-in for the DingTalk share SDK's auth (login) message (see DDShareApiFactory).
package com.android.dingtalk.share.ddsharemodule.message;

public class SendAuth {
    public static final int TYPE = 100;

    /** The login answer: the auth code and the state the request carried. */
    public static class Resp extends BaseResp {
        public String code;
        public String state;

        public Resp() {
            super(TYPE);
        }
    }
}
