package com.tellevik.upbc.cashier;

/**
 * 支付请求
 */
public class TellevikPayRequest {

    /**
     * 渠道地址：收银台请求地址，其查询参数标识订单
     */
    public String chnlUrl;

    /**
     * 支付渠道
     */
    public TellevikPayChannel payChannel;
}
