/*
 * Single entry point for starting a payment.
 */
package com.tellevik.upbc.cashier.pay;

/**
 * 发起支付
 */
public interface PayStarter {

    void pay();
}
