/*
 * Holds the SDK's global settings in one shared instance: the WeChat API handle, the environment
 * and the set of channels the SDK can launch. builder() hands out that same instance, so chained
 * calls such as builder().env(...).createWXAPI(...) change global state that every later reader
 * sees.
 */
package com.tellevik.upbc.cashier;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.EnumSet;
import java.util.Set;

/**
 * SDK 配置，全局一份：微信 API、环境和所支持的支付渠道
 */
public final class TellevikPayConfig {

    /**
     * Created eagerly when the class loads.
     */
    private static final TellevikPayConfig INSTANCE = new TellevikPayConfig();

    private IWXAPI iwxapi;

    /**
     * Stays PRO until env() is called.
     */
    private TellevikEnv env = TellevikEnv.PRO;

    /**
     * 本 SDK 能拉起的渠道
     */
    private final Set<TellevikPayChannel> payChannelSet =
            EnumSet.of(TellevikPayChannel.WXPAY, TellevikPayChannel.ALIPAY, TellevikPayChannel.CUPPAY);

    private TellevikPayConfig() {
    }

    /**
     * Returns the shared instance, not a new builder.
     */
    public static TellevikPayConfig builder() {
        return INSTANCE;
    }

    /**
     * 创建微信 API 并向微信注册 appId
     */
    public TellevikPayConfig createWXAPI(Context context, String appId) {
        iwxapi = WXAPIFactory.createWXAPI(context, appId);
        // registerApp is called right after creation so the handle is registered before getIWXAPI
        // hands it out.
        iwxapi.registerApp(appId);
        return this;
    }

    /**
     * 未调用 createWXAPI 时为 null
     */
    public IWXAPI getIWXAPI() {
        return iwxapi;
    }

    public TellevikPayConfig env(TellevikEnv env) {
        this.env = env;
        return this;
    }

    public TellevikEnv getEnv() {
        return env;
    }

    public Set<TellevikPayChannel> getPayChannelSet() {
        // Returns the live set, so a caller's changes affect every later reader.
        return payChannelSet;
    }
}
