/*
 * Maps each server pay-type code to a channel and an icon, and looks the entries up either by code
 * or by channel. The display name comes from the channel, not from this enum.
 */
package com.tellevik.upbc.cashier.pay.model;

import com.tellevik.upbc.cashier.R;
import com.tellevik.upbc.cashier.TellevikPayChannel;

/**
 * 商户支付方式：服务端 merPayType 编码、渠道和收银台中的图标与名称
 */
public enum MerPayType implements PayType {

    WX("WX", TellevikPayChannel.WXPAY, R.mipmap.tellevik_pay_type_wxpay),
    ALIPAY("ALIPAY", TellevikPayChannel.ALIPAY, R.mipmap.tellevik_pay_type_alipay),
    CUPPAY("CUPPAY", TellevikPayChannel.CUPPAY, R.mipmap.tellevik_pay_type_cuppay);

    private final String code;
    private final TellevikPayChannel channel;
    private final int iconResId;

    /**
     * 服务端给出的排序号
     */
    private int seq;

    MerPayType(String code, TellevikPayChannel channel, int iconResId) {
        this.code = code;
        this.channel = channel;
        this.iconResId = iconResId;
    }

    /**
     * 未知编码返回 null
     */
    public static MerPayType fromCode(String code) {
        for (MerPayType type : values()) {
            // Case-sensitive exact match: "wx" finds nothing, and a null code also falls through
            // to null.
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 收银台或未知渠道返回 null
     */
    public static MerPayType fromChannel(TellevikPayChannel channel) {
        for (MerPayType type : values()) {
            // Returns the first constant whose channel matches; each channel appears at most once
            // here.
            if (type.channel == channel) {
                return type;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    public TellevikPayChannel getChannel() {
        return channel;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public int getIconResId() {
        return iconResId;
    }

    @Override
    public String getName() {
        // For example WX gives "微信支付".
        return channel.getChannelName();
    }
}
