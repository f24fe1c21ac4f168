package com.example.yingzi_flutter_ddlogin.bean;

/**
 * flutter eventChannel 传出的钉钉结果：type 登录或分享，message 结果 JSON
 */
public class DDCallBackFlutterBean {
    public static final int TYPE_LOGIN = 1;
    public static final int TYPE_SHARE = 2;

    public int type;
    public String message;
}
