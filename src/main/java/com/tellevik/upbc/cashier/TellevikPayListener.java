/*
 * Callback for a finished payment, fed through PayCallbacks.
 */
package com.tellevik.upbc.cashier;

/**
 * 支付结果侦听器
 */
public interface TellevikPayListener {

    /**
     * payChannel may be null when no channel is known.
     */
    void onTellevikPayResult(TellevikPayChannel payChannel, TellevikPayResult result, String message);
}
