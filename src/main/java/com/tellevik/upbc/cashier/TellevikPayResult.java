/*
 * Wraps a payment status string; PayCallbacks builds it from the three constants below.
 */
package com.tellevik.upbc.cashier;

/**
 * 支付结果
 */
public class TellevikPayResult {

    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    public static final String CANCEL = "CANCEL";

    private final String status;

    /**
     * Any string is accepted; nothing checks it against the constants.
     */
    public TellevikPayResult(String status) {
        this.status = status;
    }

    /**
     * SUCCESS、FAILURE 或 CANCEL
     */
    public String getStatus() {
        return status;
    }
}
