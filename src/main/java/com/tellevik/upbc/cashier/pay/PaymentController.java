/*
 * Drives one payment from the caller's TellevikPayRequest to a result on its TellevikPayListener.
 * The constructor creates a CashierInfo holding the request's channel URL. For a fixed channel,
 * pay goes straight to payWith. For the CASHIER channel, pay queries the order, checks retCode and
 * tradeStatus, filters and sorts the offered pay types, then either pays directly or opens a
 * CashierDialog so the user can choose. payWith hands the order to PayLauncher, and a loading
 * dialog is shown around each network step.
 */
package com.tellevik.upbc.cashier.pay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tellevik.upbc.cashier.TellevikPayChannel;
import com.tellevik.upbc.cashier.TellevikPayConfig;
import com.tellevik.upbc.cashier.TellevikPayListener;
import com.tellevik.upbc.cashier.TellevikPayRequest;
import com.tellevik.upbc.cashier.util.JsonHelper;
import com.tellevik.upbc.cashier.util.NetworkClient;
import com.tellevik.upbc.cashier.util.PayCallbacks;
import com.tellevik.upbc.cashier.util.ToastUtil;
import com.tellevik.upbc.cashier.dialog.CashierDialog;
import com.tellevik.upbc.cashier.layout.LoadingDialogFragment;
import com.tellevik.upbc.cashier.pay.model.CashierInfo;
import com.tellevik.upbc.cashier.pay.model.MerPayType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class PaymentController implements PayStarter {

    // trade status code -> description
    private static final Map<String,String> statusMessages = new HashMap<String, String>() {{
        // Only "02", waiting for the buyer to pay, lets payment continue. The other entries fill
        // the rejection message, and a status missing from this map prints as "null" in it.
        put("00", "交易成功，支付成功");
        put("01", "交易完结，不可退款");
        put("02", "交易创建，等待买家付款");
        put("03", "交易关闭，未付款交易超时关闭，或支付完成后全额退款");
        put("04", "交易失败，支付失败");
        put("05", "交易已撤消（包含条码冲正）");
        put("06", "已转退款");
        put("07", "已冲正");
    }};

    private Context context;
    private TellevikPayRequest request;
    private TellevikPayListener listener;

    /**
     * cashierInfo is shared by the order query, loadPayTypes, the cashier dialog and PayLauncher.
     * It starts with only chnlUrl and is then filled with pay types and display fields from the
     * query response.
     */
    private CashierInfo cashierInfo;
    /**
     * A single fragment instance is reused for every show and dismiss in this controller.
     */
    private LoadingDialogFragment loadingDialog;

    public PaymentController(Context context, TellevikPayRequest request, TellevikPayListener listener) {
        this.context = context;
        this.request = request;
        this.listener = listener;
        this.loadingDialog = new LoadingDialogFragment();

        this.initCashier();
    }

    private void showLoading() {
        // The spinner appears only for an unfinished Activity context. Show failures are logged
        // and swallowed, so payment goes on without the spinner.
        if (this.context==null) return;
        if (this.context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) return;
            try { this.loadingDialog.show(activity.getFragmentManager(), "TELLEVIK_LOADING"); } catch (Exception e) { Log.e("c", e.getMessage(), e); }
        }
    }

    private void initCashier() {
        this.cashierInfo = new CashierInfo();
        this.cashierInfo.setChnlUrl(this.request.chnlUrl);
    }

    private void dismissLoading() {
        // getActivity is null when the dialog was never attached, so a dismiss after a skipped
        // show simply returns.
        Activity activity = this.loadingDialog.getActivity();
        if (activity==null||activity.isFinishing()) return;
        try { this.loadingDialog.dismissAllowingStateLoss(); } catch (Exception e) { Log.e("c", e.getMessage(), e); }
    }

    private void showCashierDialog() {
        CashierDialog dialog = new CashierDialog();
        dialog.setPayOrder(this.cashierInfo);
        dialog.setListener(this.listener);
        // This needs an Activity context. The dialog gets the order with its sorted pay types and
        // the caller's listener.
        dialog.show(((Activity)this.context).getFragmentManager(), "TELLEVIK_CASHIER");
    }

    /**
     * Exceptions thrown while starting the query or payWith are logged and reported through
     * notifyError. Failures inside the response callback report through their own branches.
     */
    public void pay() {
        try {
            if (this.request.payChannel==TellevikPayChannel.CASHIER) {
                this.showLoading();
                final JsonHelper.Node reqNode = this.cashierInfo.buildRequest();
                NetworkClient.queryOrder(this.cashierInfo.getRequestUrl(), reqNode.toJson(), new NetworkClient.Callback() {
                    @Override
                    public void onFailure(String result) {
                        dismissLoading();
                        ToastUtil.show(context, result);
                        PayCallbacks.notifyFailure(listener, result);
                    }

                    @Override
                    public void onResponse(String result) {
                        dismissLoading();
                        JsonHelper.Node node = JsonHelper.parse(result);
                        if (!TextUtils.equals("00000", node.getString("retCode"))) {
                            String errMsg = node.getString("retMsg");
                            ToastUtil.show(context, errMsg);
                            PayCallbacks.notifyFailure(listener, errMsg);
                            return;
                        }

                        String status = node.getString("tradeStatus");
                        // Only tradeStatus "02" continues. For example, "00" produces the
                        // rejection message with the "交易成功，支付成功" description and a failure
                        // notification.
                        if (!TextUtils.equals("02", status)) {
                            String statusDesc = statusMessages.get(status);
                            String errMsg = String.format("订单状态[%s]，不允许支付", statusDesc);
                            ToastUtil.show(context, errMsg);
                            PayCallbacks.notifyFailure(listener, errMsg);
                            return;
                        }

                        // An empty merPayTypeDtl, and a list whose entries are all filtered out by
                        // loadPayTypes, give the same failure message.
                        JSONArray jsonArray = node.getArray("merPayTypeDtl");
                        if (jsonArray.length()==0) {
                            ToastUtil.show(context, "支付方式未配置，请联系客户经理");
                            PayCallbacks.notifyFailure(listener, "支付方式未配置，请联系客户经理");
                            return;
                        }
                        loadPayTypes(jsonArray);
                        if (cashierInfo.getPayTypes().isEmpty()) {
                            ToastUtil.show(context, "支付方式未配置，请联系客户经理");
                            PayCallbacks.notifyFailure(listener, "支付方式未配置，请联系客户经理");
                        } else if (cashierInfo.getPayTypes().size()==1) {
                            payWith(cashierInfo.getPayTypes().get(0));
                        } else {
                            cashierInfo.setBusiMerName(node.getString("busiMerName"));
                            cashierInfo.setTrxCurr(node.getString("trxCurr"));
                            cashierInfo.setQuickAmt(node.getString("quickAmt"));
                            cashierInfo.setSubject(node.getString("subject"));
                            cashierInfo.setOrdrDesc(node.getString("ordrDesc"));
                            showCashierDialog();
                        }
                    }
                });
            } else {
                payWith(MerPayType.fromChannel(this.request.payChannel));
            }
        } catch (Exception e) {
            Log.e("c", e.getMessage(), e);
            PayCallbacks.notifyError(this.listener);
        }
    }

    /**
     * Keeps entries whose code maps to a MerPayType and whose channel is in the configured set,
     * sets each one's seq, then sorts ascending by seq: seqs 3, 1, 2 come out as 1, 2, 3.
     * Collections.sort is stable, so equal seqs keep server order, and comparing instead of
     * subtracting cannot overflow.
     */
    private void loadPayTypes(JSONArray jsonArray) {
        List<MerPayType> payTypeList = new ArrayList<MerPayType>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JsonHelper.Node node = JsonHelper.fromArray(jsonArray, i);
            String payType = node.getString("merPayType");
            int seq = node.getInt("seq");

            MerPayType merPayType = MerPayType.fromCode(payType);
            if (merPayType!=null&&isChannelSupported(merPayType.getChannel())) {
                merPayType.setSeq(seq);
                payTypeList.add(merPayType);
            }
        }

        Collections.sort(payTypeList, new Comparator<MerPayType>() {
            @Override
            public int compare(MerPayType m1, MerPayType m2) {
                int i1 = m1.getSeq();
                int i2 = m2.getSeq();
                if (i1>i2) {
                    return 1;
                } else if (i1<i2) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        this.cashierInfo.setPayTypes(payTypeList);
    }

    /**
     * A null type is reported as unsupported with no network call. Otherwise loading is shown, and
     * only the WXPAY, ALIPAY and CUPPAY channels reach PayLauncher; its result dismisses loading
     * and notifies the listener together with the channel.
     */
    private void payWith(final MerPayType payType) {
        if (payType==null) {
            ToastUtil.show(this.context, "支付方式不支持，请联系客户经理");
            PayCallbacks.notifyFailure(this.listener, "支付方式不支持，请联系客户经理");
            return;
        }

        this.showLoading();
        final TellevikPayChannel channel = payType.getChannel();
        if (channel==TellevikPayChannel.WXPAY||channel==TellevikPayChannel.ALIPAY||channel==TellevikPayChannel.CUPPAY) {
            PayLauncher.launch(this.context, payType, this.cashierInfo, new PayLauncher.Callback() {
                @Override
                public void onSuccess() {
                    dismissLoading();
                    PayCallbacks.notifySuccess(listener, channel);
                }

                @Override
                public void onFailure(String errMsg) {
                    dismissLoading();
                    ToastUtil.show(context, errMsg);
                    PayCallbacks.notifyFailure(listener, channel, errMsg);
                }
            });
        }
    }

    /**
     * Checks membership in the channel set held by TellevikPayConfig's builder.
     */
    private boolean isChannelSupported(TellevikPayChannel payChannel) {
        return TellevikPayConfig.builder().getPayChannelSet().contains(payChannel);
    }
}
