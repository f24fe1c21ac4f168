/*
 * Lists the payment channels a result can name, each with the display name that PayCallbacks puts
 * in front of failure and cancel messages.
 */
package com.tellevik.upbc.cashier;

/**
 * 支付渠道
 */
public enum TellevikPayChannel {

    /**
     * No MerPayType maps to CASHIER, so MerPayType.fromChannel returns null for it.
     */
    CASHIER("收银台"),
    WXPAY("微信支付"),
    ALIPAY("支付宝"),
    CUPPAY("银联支付");

    private final String channelName;

    TellevikPayChannel(String channelName) {
        this.channelName = channelName;
    }

    /**
     * 渠道名称，用于结果消息
     */
    public String getChannelName() {
        return channelName;
    }
}
