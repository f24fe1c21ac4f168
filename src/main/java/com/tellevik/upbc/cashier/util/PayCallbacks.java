/*
 * Funnels every payment outcome through one private notify, which builds the TellevikPayResult and
 * the message text. The overloads only choose the status, the default message and whether a
 * channel is known.
 */
package com.tellevik.upbc.cashier.util;

import com.tellevik.upbc.cashier.TellevikPayChannel;
import com.tellevik.upbc.cashier.TellevikPayListener;
import com.tellevik.upbc.cashier.TellevikPayResult;
import com.tellevik.upbc.cashier.pay.model.MerPayType;

/**
 * 向侦听器通知支付结果；侦听器可为 null。
 * 成功的消息为“支付成功”，失败或取消为渠道名称加原因。
 */
public final class PayCallbacks {

    private PayCallbacks() {
    }

    public static void notifySuccess(TellevikPayListener listener, TellevikPayChannel channel) {
        notify(listener, channel, TellevikPayResult.SUCCESS, "支付成功");
    }

    /**
     * @param code 支付方式编码 {@link MerPayType#getCode()}
     */
    public static void notifySuccess(TellevikPayListener listener, String code) {
        MerPayType type = MerPayType.fromCode(code);
        // An unknown code still reports success, just with a null channel.
        notifySuccess(listener, type == null ? null : type.getChannel());
    }

    public static void notifyFailure(TellevikPayListener listener) {
        // With no channel the message stays plain, with no name prefix.
        notifyFailure(listener, null, "支付失败");
    }

    public static void notifyFailure(TellevikPayListener listener, String message) {
        notifyFailure(listener, null, message);
    }

    public static void notifyFailure(TellevikPayListener listener, TellevikPayChannel channel, String message) {
        notify(listener, channel, TellevikPayResult.FAILURE, message);
    }

    public static void notifyCancel(TellevikPayListener listener) {
        notify(listener, null, TellevikPayResult.CANCEL, "取消支付");
    }

    /**
     * 意外异常，按失败通知
     */
    public static void notifyError(TellevikPayListener listener) {
        // Reported as FAILURE; there is no separate error status.
        notifyFailure(listener, null, "支付异常");
    }

    private static void notify(TellevikPayListener listener, TellevikPayChannel channel, String status,
                               String message) {
        if (listener == null) {
            return;
        }
        // Failure or cancel with a channel gets its name as a prefix, for example ALIPAY and
        // "支付失败" give "支付宝：支付失败"; success text never gets the prefix.
        String text = channel == null || TellevikPayResult.SUCCESS.equals(status)
                ? message : channel.getChannelName() + "：" + message;
        // The channel is passed on even when null.
        listener.onTellevikPayResult(channel, new TellevikPayResult(status), text);
    }
}
