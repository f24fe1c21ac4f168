/*
 * Base for bottom-sheet style cashier dialogs, which subclasses fill in through four hooks.
 * onCreateView inflates getLayoutId, then calls initViews and then bindData, so subclasses must
 * look up their views before any data is bound to them. onStart stretches the dialog window to
 * full width, sets its height to getContentHeight, pins it to the bottom and routes key events to
 * the subclass. A debounce timestamp is static and shared by every instance, and each lifecycle
 * callback is also forwarded to an analytics tracking helper.
 */
package com.tellevik.upbc.cashier.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.tellevik.upbc.cashier.TellevikPayListener;
import com.tellevik.upbc.cashier.R;
import com.tellevik.upbc.cashier.layout.LoadingDialogFragment;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;

/**
 * 收银台基础DialogFragment
 */
public abstract class BaseCashierDialog extends DialogFragment implements DialogInterface.OnKeyListener, View
        .OnClickListener {

    /**
     * Holds the uptime of the last accepted click across all dialogs; 0 means no click has been
     * recorded yet.
     */
    private static long lastClickTime;

    /**
     * Holds the id of the last accepted click; -1 means none.
     */
    private static int lastClickId = -1;

    /**
     * The listener may be null, and subclasses pass it to the result notifications as is.
     */
    protected TellevikPayListener listener;

    private View rootView;

    /**
     * One loading dialog is created per cashier dialog and reused by both showLoading and
     * dismissLoading.
     */
    private LoadingDialogFragment loadingDialog = new LoadingDialogFragment();

    public BaseCashierDialog() {
        // The theme is set in the constructor so it is already in place when the framework creates
        // the dialog.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.tellevikCashierTheme);
    }

    protected void dismissLoading() {
        // This checks the loading dialog's own activity, which is null while it is not attached,
        // so dismissing without a previous show does nothing.
        Activity activity = loadingDialog.getActivity();
        if (activity != null && !activity.isFinishing()) {
            try {
                loadingDialog.dismissAllowingStateLoss();
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }

    protected void showLoading() {
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            try {
                // The loading dialog is shown on the host activity's fragment manager, and any
                // exception is logged, not thrown.
                loadingDialog.show(activity.getFragmentManager(), "TELLEVIK_LOADING");
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), e.getMessage(), e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId = getLayoutId();
        if (!(inflater instanceof LayoutInflater)) {
            // The root is kept so that findView can search it later.
            rootView = inflater.inflate(layoutId, container);
        } else {
            rootView = XMLParseInstrumentation.inflate(inflater, layoutId, container);
        }

        // initViews must run before bindData, because bindData writes into the views that
        // initViews looks up.
        initViews();

        bindData();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Routing keys to this dialog lets a subclass override back-press handling through
            // onKey.
            dialog.setOnKeyListener(this);
            Window window = dialog.getWindow();
            if (window != null) {
                // These attributes are changed after super.onStart, once the dialog and its window
                // exist.
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = getContentHeight();
                params.gravity = Gravity.BOTTOM;
                window.setAttributes(params);
                window.setWindowAnimations(R.style.tellevikCashierAnimStyle);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This and the lifecycle overrides below call super first and then report the event to the
        // tracking helper.
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    /**
     * 获取内容区域的高度
     *
     * @return 高度
     */
    protected abstract int getContentHeight();

    /**
     * 初始化布局之后绑定数据
     */

    abstract void bindData();

    /**
     * 初始化布局
     */
    abstract void initViews();

    /**
     * 获取布局文件id
     *
     * @return id
     */
    abstract int getLayoutId();

    /**
     * 查找子View
     *
     * @param id 控件id
     * @param <T> view类型 {@link View}的子类即可
     * @return view
     */
    <T extends View> T findView(int id) {
        // This is an unchecked cast, so a wrong target type fails with ClassCastException at the
        // caller's assignment. It only works after onCreateView has set rootView.
        return (T) rootView.findViewById(id);
    }

    /**
     * 同一控件1秒内的重复点击
     */
    protected static boolean isRepeatClick(int id) {
        // Uses uptime, which is not affected by wall-clock changes.
        long currentTime = SystemClock.uptimeMillis();
        long time = currentTime - lastClickTime;
        // Example: with clicks on the same id at 5000 and 5600, 600 < 1000 so the second click is
        // rejected. The stored time stays 5000, so a click at 6100 is accepted. A click on a
        // different id is always accepted and resets the window.
        if (id == lastClickId && lastClickTime > 0 && time < 1000) {
            return true;
        }

        // Only accepted clicks update the shared state.
        lastClickTime = currentTime;
        lastClickId = id;

        return false;
    }

    public void setListener(TellevikPayListener listener) {
        // Must be set before a result arrives; otherwise subclasses pass null on to the
        // notifications.
        this.listener = listener;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        FragmentTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public void onPause() {
        super.onPause();
        FragmentTrackHelper.trackFragmentPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentTrackHelper.trackFragmentResume(this);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        FragmentTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
