/*
 * Submits a payment order for one chosen pay type and passes the server's answer to the matching
 * wallet SDK. launch posts the order's request body, with merPayType added, to the order's request
 * URL. The response callback checks retCode, then branches on the pay type to open a mini program
 * through the IWXAPI held by TellevikPayConfig, send a UnifyPayRequest, or call UPPayAssistEx. The
 * Callback reports success once the request is dispatched, and failure on a network error, a
 * non-success retCode, or an exception in a branch.
 */
package com.tellevik.upbc.cashier.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.welvilio.sdk.agent.engine.external.JSONObjectInstrumentation;
import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.chinaums.pppay.unify.UnifyPayRequest;
import com.tellevik.upbc.cashier.TellevikEnv;
import com.tellevik.upbc.cashier.TellevikPayConfig;
import com.tellevik.upbc.cashier.util.JsonHelper;
import com.tellevik.upbc.cashier.util.NetworkClient;
import com.tellevik.upbc.cashier.pay.model.CashierInfo;
import com.tellevik.upbc.cashier.pay.model.MerPayType;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.unionpay.UPPayAssistEx;

public class PayLauncher {

    /**
     * onSuccess means only that the wallet request was sent, not that the payment completed;
     * onFailure receives the server's retMsg, the network failure text, or an exception message.
     */
    public interface Callback {
        void onSuccess();
        void onFailure(String errMsg);
    }

    public static void launch(final Context context, final MerPayType payType,
                              final CashierInfo order,
                              final Callback callback) {
        final JsonHelper.Node reqNode = order.buildRequest();
        reqNode.put("merPayType", payType.getCode());
        NetworkClient.submitPayment(order.getRequestUrl(), reqNode.toJson(), new NetworkClient.Callback() {
            @Override
            public void onFailure(String result) {
                if (callback!=null) callback.onFailure(result);
            }

            @Override
            public void onResponse(String result) {
                JsonHelper.Node node = JsonHelper.parse(result);
                // Any retCode other than "00000", including a missing one, goes to onFailure with
                // retMsg and ends the callback before any wallet is touched.
                if (!TextUtils.equals("00000", node.getString("retCode"))) {
                    String errMsg = node.getString("retMsg");
                    if (callback!=null) callback.onFailure(errMsg);
                    return;
                }

                try {
                    if (payType==MerPayType.WX) {
                        TellevikEnv env = TellevikPayConfig.builder().getEnv();
                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                        req.userName = node.getString("qrCode");
                        // The WX branch takes the user name from qrCode, not from wcPayData, and
                        // the query string of the pay URL: "x?a=1&b=2" gives
                        // "pages/pay/index?a=1&b=2&env=" plus the env name. A URL with no '?'
                        // throws here and ends in onFailure.
                        String path = order.getPayUrl().split("[?]")[1];
                        req.path = "pages/pay/index?"+path+"&env="+env.name();//拉起小程序页面的可带参路径，不填默认拉起小程序首页
                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;//可选打开 开发版，体验版和正式版

                        // 拉起微信
                        PackageManager packageManager = context.getPackageManager();
                        // This brings the app with package com.tencent.mm to the front through its
                        // launcher component when it is installed. NEW_TASK lets a non-Activity
                        // context start it. The request below is sent whether or not the app was
                        // found.
                        Intent launchIntent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
                        if (launchIntent!=null) {
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setComponent(launchIntent.getComponent());
                            context.startActivity(intent);
                        }
                        TellevikPayConfig.builder().getIWXAPI().sendReq(req);
                        if (callback!=null) callback.onSuccess();
                    } else if (payType==MerPayType.ALIPAY) {
                        // The ALIPAY branch copies wcPayData into a new object with renamed keys,
                        // for example pkg to package, prepayId to prepayid, nonceStr to noncestr
                        // and timeStamp to timestamp.
                        JsonHelper.Node orderData = node.getNode("wcPayData");
                        JsonHelper.Node jsonObject = JsonHelper.create();
                        jsonObject.put("miniuser", orderData.getString("miniuser"));
                        jsonObject.put("msgType", orderData.getString("msgType"));
                        jsonObject.put("package", orderData.getString("pkg"));
                        jsonObject.put("minipath", orderData.getString("minipath"));
                        jsonObject.put("appScheme", orderData.getString("appScheme"));

                        jsonObject.put("sign", orderData.getString("sign"));
                        jsonObject.put("prepayid", orderData.getString("prepayId"));
                        jsonObject.put("noncestr", orderData.getString("nonceStr"));
                        jsonObject.put("timestamp", orderData.getString("timeStamp"));

                        final UnifyPayRequest request = new UnifyPayRequest();
                        request.payChannel = "04";
                        request.payData = JSONObjectInstrumentation.toString(jsonObject.toJson());

                        // The plugin is called on the main thread, directly if already there and
                        // otherwise posted with runOnUiThread. The post needs an Activity context,
                        // or the cast throws and the catch reports failure. onSuccess can fire
                        // before the posted call runs.
                        if (Looper.myLooper()==Looper.getMainLooper()) {
                            UnifyPayPlugin.getInstance(context).sendPayRequest(request);
                        } else {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UnifyPayPlugin.getInstance(context).sendPayRequest(request);
                                }
                            });
                        }

                        if (callback!=null) callback.onSuccess();
                    } else if (payType==MerPayType.CUPPAY) {
                        JsonHelper.Node orderData = node.getNode("wcPayData");
                        // The CUPPAY branch needs only prepayId, which goes to startPay with the
                        // same main-thread handling.
                        final String prepayId = orderData.getString("prepayId");

                        if (Looper.myLooper()==Looper.getMainLooper()) {
                            UPPayAssistEx.startPay(context, null, null, prepayId, "00");
                        } else {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    UPPayAssistEx.startPay(context, null, null, prepayId, "00");
                                }
                            });
                        }

                        if (callback!=null) callback.onSuccess();
                    }
                } catch (Exception e) {
                    // A missing response field or a failed cast in any branch lands here and is
                    // logged, and its message goes to onFailure.
                    Log.e("", e.getMessage(), e);
                    if (callback!=null) callback.onFailure(e.getMessage());
                }
            }
        });
    }
}
