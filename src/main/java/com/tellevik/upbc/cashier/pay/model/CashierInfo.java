/*
 * Holds one cashier order: the channel address it came from plus the merchant, amount, subject and
 * pay types filled in by setters. The address is split three ways: its query parameters become the
 * request body, the address without them is the base that NetworkClient appends /queryOrder or
 * /submitPayment to, and the full address is the pay address.
 */
package com.tellevik.upbc.cashier.pay.model;

import android.net.Uri;

import com.tellevik.upbc.cashier.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 收银台订单：渠道地址及查询所得的订单信息和支付方式
 */
public class CashierInfo {

    private String chnlUrl;
    private String busiMerName;
    private String trxCurr;
    private String quickAmt;
    private String subject;
    private String ordrDesc;
    /**
     * Empty list, never null, until setPayTypes replaces it.
     */
    private List<MerPayType> payTypes = new ArrayList<MerPayType>();

    public void setChnlUrl(String chnlUrl) {
        this.chnlUrl = chnlUrl;
    }

    /**
     * 请求报文：渠道地址的查询参数，如 orderNo
     */
    public JsonHelper.Node buildRequest() {
        JsonHelper.Node node = JsonHelper.create();
        // For an address ending in ?orderNo=A1&sign=x the body becomes
        // {"orderNo":"A1","sign":"x"}; a name that repeats keeps only its first value.
        Uri uri = Uri.parse(chnlUrl);
        for (String name : uri.getQueryParameterNames()) {
            node.put(name, uri.getQueryParameter(name));
        }
        return node;
    }

    /**
     * 请求地址：渠道地址去掉查询参数
     */
    public String getRequestUrl() {
        // An address ending in /cashier?orderNo=A1 gives one ending in /cashier; without a '?' the
        // address is returned unchanged.
        int query = chnlUrl.indexOf('?');
        return query < 0 ? chnlUrl : chnlUrl.substring(0, query);
    }

    /**
     * 支付地址：渠道地址本身，其查询参数带入小程序路径
     */
    public String getPayUrl() {
        return chnlUrl;
    }

    public List<MerPayType> getPayTypes() {
        return payTypes;
    }

    public void setPayTypes(List<MerPayType> payTypes) {
        this.payTypes = payTypes;
    }

    /**
     * 金额与币种，如 "128.00 CNY"
     */
    public String getAmount() {
        // trim drops the joining space when the currency is empty, for example "128.00" and ""
        // give "128.00".
        return (quickAmt + " " + trxCurr).trim();
    }

    public String getBusiMerName() {
        return busiMerName;
    }

    public void setBusiMerName(String busiMerName) {
        this.busiMerName = busiMerName;
    }

    public void setTrxCurr(String trxCurr) {
        this.trxCurr = trxCurr;
    }

    public void setQuickAmt(String quickAmt) {
        this.quickAmt = quickAmt;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setOrdrDesc(String ordrDesc) {
        this.ordrDesc = ordrDesc;
    }
}
