package com.tellevik.upbc.cashier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chinaums.pppay.unify.UnifyPayPlugin;
import com.unionpay.UPPayAssistEx;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;

import host.PayStandIns;
import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class TellevikPayPluginTest {
    /** C1 offers three pay types, listed out of order; C2 only WeChat; C3 only a type the SDK lacks. */
    private static final String ORDERS = "{miniUser:'gh_test', appScheme:'test', orders:["
            + "{orderNo:'C1', busiMerName:'Farm shop', subject:'Feed', trxCurr:'CNY', quickAmt:'12.50', merPayTypeDtl:"
            + "[{merPayType:'CUPPAY', seq:3}, {merPayType:'WX', seq:1}, {merPayType:'ALIPAY', seq:2}]},"
            + "{orderNo:'C2', merPayTypeDtl:[{merPayType:'WX', seq:1}]},"
            + "{orderNo:'C3', merPayTypeDtl:[{merPayType:'BANKCARD', seq:1}]}]}";

    private PayServer server;

    @Before
    public void setUp() throws Exception {
        server = new PayServer(0, new StringReader(ORDERS));
        PayStandIns.RESULTS.clear();
        UnifyPayPlugin.REQUESTS.clear();
        UPPayAssistEx.REQUESTS.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A merchant screen pays the order through the SDK; the SDK's answers come back to it. */
    private Activity pay(TellevikPayChannel channel, String orderNo) throws InterruptedException {
        Activity caller = Robolectric.buildActivity(PayStandIns.MerchantScreen.class, PayStandIns.merchantScreenIntent(channel,
                "http://127.0.0.1:" + server.port() + "/cashier?orderNo=" + orderNo)).setup().get();
        PayStandIns.idleUntil(() -> caller.isFinishing() || cashier(caller) != null);
        return caller;
    }

    private static View cashier(Activity caller) {
        DialogFragment dialog = (DialogFragment) caller.getFragmentManager().findFragmentByTag("TELLEVIK_CASHIER");
        return dialog == null ? null : dialog.getView();
    }

    private static String[] result(Activity caller) throws InterruptedException {
        PayStandIns.idleUntil(caller::isFinishing);
        return PayStandIns.RESULTS.get(0);
    }

    /** Y5: the sheet shows the order and its pay types by seq; close, then cancel, tells the caller. */
    @Test
    public void cashierShowsTheOrderAndCancelsOnConfirm() throws Exception {
        Activity caller = pay(TellevikPayChannel.CASHIER, "C1");
        View sheet = cashier(caller);

        assertEquals("12.50 CNY", ((TextView) sheet.findViewById(R.id.tellevik_fc_tv_amount)).getText().toString());
        assertEquals("Farm shop", ((TextView) sheet.findViewById(R.id.tellevik_fc_tv_busi_mer_name)).getText().toString());
        ViewGroup rows = sheet.findViewById(R.id.tellevik_le_ll_list);
        String[] names = new String[rows.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.tellevik_li_tv_name)).getText().toString();
        }
        assertArrayEquals(new String[]{"微信支付", "支付宝", "银联支付"}, names);

        sheet.findViewById(R.id.tellevik_fc_iv_close).performClick();
        PayStandIns.idleUntil(() -> caller.getFragmentManager().findFragmentByTag("TELLEVIK_ALERT") != null);
        View confirm = ((DialogFragment) caller.getFragmentManager().findFragmentByTag("TELLEVIK_ALERT")).getView();
        confirm.findViewById(R.id.tellevik_da_tv_cancel).performClick();

        assertArrayEquals(new String[]{"null", "CANCEL", "取消支付"}, result(caller));
    }

    /** Y5: paying with the chosen type sends that type's launch data to its SDK. */
    @Test
    public void cashierPaysWithTheChosenType() throws Exception {
        Activity caller = pay(TellevikPayChannel.CASHIER, "C1");
        ViewGroup rows = cashier(caller).findViewById(R.id.tellevik_le_ll_list);
        rows.getChildAt(1).performClick();
        cashier(caller).findViewById(R.id.tellevik_fc_b_pay).performClick();

        assertArrayEquals(new String[]{"ALIPAY", "SUCCESS", "支付成功"}, result(caller));
        assertEquals("04", UnifyPayPlugin.REQUESTS.get(0).payChannel);
        assertTrue(UnifyPayPlugin.REQUESTS.get(0).payData.contains("\"prepayid\":\"PPC1"));
    }

    /** Y6: a direct UnionPay payment starts the UnionPay client with the server's trade number. */
    @Test
    public void unionPayStartsWithTheTradeNumber() throws Exception {
        Activity caller = pay(TellevikPayChannel.CUPPAY, "C1");

        assertArrayEquals(new String[]{"CUPPAY", "SUCCESS", "支付成功"}, result(caller));
        assertTrue(UPPayAssistEx.REQUESTS.get(0)[0].startsWith("PPC1"));
        assertEquals("00", UPPayAssistEx.REQUESTS.get(0)[1]);
    }

    /** An order no longer awaiting payment is refused with its status. */
    @Test
    public void paidOrderIsRefused() throws Exception {
        server.setTradeStatus("C1", "00");

        Activity caller = pay(TellevikPayChannel.CASHIER, "C1");

        assertArrayEquals(new String[]{"null", "FAILURE", "订单状态[交易成功，支付成功]，不允许支付"}, result(caller));
        assertNull(cashier(caller));
    }

    /** An order with one pay type is paid with it at once, without the sheet. */
    @Test
    public void singlePayTypeSkipsTheSheet() throws Exception {
        PayStandIns.installWeChat();
        TellevikPayConfig.builder().createWXAPI(RuntimeEnvironment.getApplication(), "wx0123456789abcdef")
                .env(TellevikEnv.PRO);

        Activity caller = pay(TellevikPayChannel.CASHIER, "C2");

        assertArrayEquals(new String[]{"WXPAY", "SUCCESS", "支付成功"}, result(caller));
    }

    /** Pay types the SDK does not know are dropped; with none left the order cannot be paid. */
    @Test
    public void orderWithoutKnownPayTypesIsRefused() throws Exception {
        Activity caller = pay(TellevikPayChannel.CASHIER, "C3");

        assertArrayEquals(new String[]{"null", "FAILURE", "支付方式未配置，请联系客户经理"}, result(caller));
    }

    /** With the pay server down, the network failure is reported. */
    @Test
    public void unreachableServerFails() throws Exception {
        server.stop();

        Activity caller = pay(TellevikPayChannel.CASHIER, "C1");

        assertTrue(result(caller)[2].startsWith("网络请求失败"));
    }
}
