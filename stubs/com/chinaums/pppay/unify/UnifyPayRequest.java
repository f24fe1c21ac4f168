// Stand-in for the chinaums UnifyPay SDK's UnifyPayRequest (a vendor SDK that no registry serves):
// the pay channel ("04" Alipay mini-program) and its pay data.
package com.chinaums.pppay.unify;

public class UnifyPayRequest {
    public String payChannel;
    public String payData;

    @Override
    public String toString() {
        return "payChannel=" + payChannel + " payData=" + payData;
    }
}
