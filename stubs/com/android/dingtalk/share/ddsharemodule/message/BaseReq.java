// Stand-in for the DingTalk share SDK's request type (see DDShareApiFactory); only passed to onReq.
package com.android.dingtalk.share.ddsharemodule.message;

public class BaseReq {
}
