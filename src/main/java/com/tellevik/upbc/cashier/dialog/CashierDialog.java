/*
 * Shows a payment order's amount, merchant name and subject, together with a list of its pay
 * types, and launches payment for the selected type. setPayOrder must be called before the view is
 * created, because bindData reads the order right after inflation. The first pay type is selected
 * automatically. Tapping the pay button shows the loading dialog and hands the order to
 * PayLauncher, whose callback either reports success and closes the dialog or shows the error and
 * leaves it open. The close button and the back key both ask for confirmation before cancelling.
 */
package com.tellevik.upbc.cashier.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvilio.sdk.agent.engine.external.MethodInfo;
import com.tellevik.upbc.cashier.R;
import com.tellevik.upbc.cashier.layout.ConfirmDialogFragment;
import com.tellevik.upbc.cashier.layout.ExpandableLayout;
import com.tellevik.upbc.cashier.layout.ListItemView;
import com.tellevik.upbc.cashier.pay.PayLauncher;
import com.tellevik.upbc.cashier.pay.model.CashierInfo;
import com.tellevik.upbc.cashier.pay.model.MerPayType;
import com.tellevik.upbc.cashier.util.PayCallbacks;
import com.tellevik.upbc.cashier.util.ToastUtil;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 收银台DialogFragment
 */
public class CashierDialog extends BaseCashierDialog {

    /**
     * Set through setPayOrder and read during bindData and startPay.
     */
    private CashierInfo payOrder;

    private TextView amountView;
    private TextView busiMerNameView;
    private TextView subjectView;

    private ExpandableLayout payTypeLayout;

    /**
     * Stays null until a list item is clicked; bindData clicks the first one.
     */
    private MerPayType selectedPayType;

    /**
     * Keeps the same order as the order's pay types, so the click handler can update the selection
     * state of every row.
     */
    private List<ListItemView> payTypeViews;

    /**
     * 设置支付订单
     *
     * @param payOrder 支付订单
     */
    public void setPayOrder(CashierInfo payOrder) {
        this.payOrder = payOrder;
    }

    @Override
    void bindData() {

        amountView.setText(payOrder.getAmount());

        busiMerNameView.setText(payOrder.getBusiMerName());

        subjectView.setText(payOrder.getSubject());

        List<MerPayType> payTypes = payOrder.getPayTypes();
        // The list is sized to the number of pay types, because one row is built for each.
        payTypeViews = new ArrayList<>(payTypes.size());

        for (final MerPayType payType : payTypes) {
            ListItemView listItemView = new ListItemView<>(getActivity(), payType);
            listItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MethodInfo.onClickEventEnter(view, CashierDialog.class);
                    // A click stores this row's type and tells every row which type is now
                    // selected, so each row can update its own selected state.
                    selectedPayType = payType;

                    for (ListItemView payTypeView : payTypeViews) {
                        payTypeView.updateSelection(payType);
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(view);
                    MethodInfo.onClickEventEnd();
                }
            });
            payTypeViews.add(listItemView);
            // Each row is added both to the selection list and to the expandable container that
            // displays it.
            payTypeLayout.addItem(listItemView);
        }

        payTypeLayout.collapse();

        // Clicking the first row selects it by default; if the order has no pay types, get(0)
        // throws IndexOutOfBoundsException.
        payTypeViews.get(0).performClick();
    }

    @Override
    int getLayoutId() {
        return R.layout.tellevik_fragment_cashier;
    }

    @Override
    void initViews() {
        ImageView closeIv = findView(R.id.tellevik_fc_iv_close);
        amountView = findView(R.id.tellevik_fc_tv_amount);
        busiMerNameView = findView(R.id.tellevik_fc_tv_busi_mer_name);
        subjectView = findView(R.id.tellevik_fc_tv_subject);
        payTypeLayout = findView(R.id.tellevik_fc_el_pay_type);
        Button payBtn = findView(R.id.tellevik_fc_b_pay);

        closeIv.setOnClickListener(this);
        payBtn.setOnClickListener(this);
    }

    @Override
    protected int getContentHeight() {
        // Multiplying before dividing keeps the integer result exact enough, for example 1920 * 7
        // / 10 = 1344 px, whereas 7 / 10 alone would be 0.
        return getResources().getDisplayMetrics().heightPixels * 7 / 10;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tellevik_fc_iv_close) {
            confirmExit();
        } else if (id == R.id.tellevik_fc_b_pay) {
            // Repeat taps on the pay button within one second are ignored but still tracked, which
            // is why the early return calls the tracker itself.
            if (isRepeatClick(id)) {
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                return;
            }
            startPay();
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Reacting only to ACTION_UP makes one back press open the prompt once.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            confirmExit();
        }
        // Returning true for every key consumes all keys, so back never dismisses the dialog
        // directly.
        return true;
    }

    private void confirmExit() {
        final Activity activity = getActivity();
        // The prompt is shown only while the host activity is alive.
        if (activity != null && !activity.isFinishing()) {
            new ConfirmDialogFragment().setMessage(activity.getResources().getString(R.string.tellevik_exit_msg))
                    .setOkButton(activity.getResources().getString(R.string
                            .tellevik_continue_pay), null).setCancelListener(new ConfirmDialogFragment.CancelCallback
                    () {
                @Override
                public void onCancel() {
                    // Cancelling the prompt reports a cancel to the listener first and then closes
                    // the cashier; the OK button has no action.
                    PayCallbacks.notifyCancel(listener);
                    dismissAllowingStateLoss();
                }
            }).show(activity.getFragmentManager(), "TELLEVIK_ALERT");
        }
    }

    private void startPay() {
        try {
            // Without a selected pay type, the user sees a toast and no loading dialog is shown.
            if (selectedPayType == null) {
                ToastUtil.show(getActivity(), "请选择支付方式");
                return;
            }
            showLoading();
            switch (selectedPayType) {

                case WX:
                case ALIPAY:
                case CUPPAY:

                    // The three pay types share one launcher, and the result arrives
                    // asynchronously in the callback below.
                    PayLauncher.launch(getActivity(), selectedPayType, payOrder, new PayLauncher.Callback() {
                        @Override
                        public void onSuccess() {

                            dismissLoading();

                            // On success the listener gets the selected type's code before the
                            // cashier closes.
                            PayCallbacks.notifySuccess(listener, selectedPayType.getCode());

                            dismissAllowingStateLoss();
                        }

                        @Override
                        public void onFailure(String result) {

                            dismissLoading();

                            // On failure the message is shown and the dialog stays open, so the
                            // user can pick another type or try again.
                            ToastUtil.show(getActivity(), result);
                        }
                    });
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            // An exception thrown while launching is logged and reported to the listener as a
            // failure.
            Log.e("a", e.getMessage(), e);
            PayCallbacks.notifyFailure(listener);
        }
    }
}
