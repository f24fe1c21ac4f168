/*
 * One row in the cashier's pay-type list: an icon and a name.
 */
package com.tellevik.upbc.cashier.pay.model;

/**
 * 收银台列表中的一种支付方式
 */
public interface PayType {

    int getIconResId();

    String getName();
}
