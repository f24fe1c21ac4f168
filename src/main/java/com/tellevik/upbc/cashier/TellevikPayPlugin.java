package com.tellevik.upbc.cashier;

import android.content.Context;

import com.tellevik.upbc.cashier.pay.PaymentController;

/**
 * 支付插件
 */
public final class TellevikPayPlugin {

    private TellevikPayPlugin() {

    }

    /**
     * 发起支付请求
     *
     * @param context 上下文
     * @param request 请求
     */
    public static void sendPayRequest(Context context, TellevikPayRequest request) {
        // The context also serves as the result listener, but only if it implements
        // TellevikPayListener. Otherwise null is passed.
        TellevikPayListener listener = context instanceof TellevikPayListener ? (TellevikPayListener) context : null;
        new PaymentController(context, request, listener).pay();
    }
}
