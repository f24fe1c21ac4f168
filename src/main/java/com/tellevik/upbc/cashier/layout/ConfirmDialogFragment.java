package com.tellevik.upbc.cashier.layout;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.welvilio.sdk.agent.engine.external.MethodInfo;
import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.tellevik.upbc.cashier.R;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

/**
 * Prompt dialog
 *
 */
public class ConfirmDialogFragment extends DialogFragment {

    /* Callback interfaces */
    public interface OkCallback {

        public void onOk();
    }
    public interface CancelCallback {

        public void onCancel();
    }

    /** Message string */
    private String message;
    /** Okay button text */
    private String okText;
    /** Cancel button text */
    private String cancelText;
    /** Okay callback */
    private OkCallback okCallback;
    /** Cancel callback */
    private CancelCallback cancelCallback;

    /* UI views */
    /** Message view */
    private TextView messageView;
    /** Ok or Confirm */
    private TextView okView;
    /** Cancel */
    private TextView cancelView;

    /**
     * getDialog() is null when the fragment is not shown as a dialog, so the window setup is
     * skipped in that case.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Do not show the titlebar
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The dialog's content is set after onCreateView, and a window feature must be
            // requested before content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Do not cancel on touch out of window
            dialog.setCanceledOnTouchOutside(false);
            // Show dialog with style
            final Window window = dialog.getWindow();
            if (window != null) {
                window.setWindowAnimations(R.style.tellevikDialogTheme);

            }
        }
        View view;
        if (!(inflater instanceof LayoutInflater)) {
            // The two-argument inflate attaches to container when it is non-null and then returns
            // container instead of the inflated view.
            view = inflater.inflate(R.layout.tellevik_dialog_alert, container);
        } else {
            view = XMLParseInstrumentation.inflate(inflater, R.layout.tellevik_dialog_alert, container);
        }
        return view;
    }

    /**
     * Text and listeners are applied here, after onViewCreated has found the views. Setters called
     * before show take effect at the next start. Null fields keep the layout's default text.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Set message string
        if (message != null) {
            messageView.setText(message);
        }

        // Set okay text and listener
        if (okText != null) {
            okView.setText(okText);
        }
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MethodInfo.onClickEventEnter(v, ConfirmDialogFragment.class);
                // The dialog is dismissed before the callback runs, so the callback may open
                // another dialog.
                dismiss();
                // Callback
                if (okCallback == null) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    MethodInfo.onClickEventEnd();
                    return;
                }
                okCallback.onOk();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                MethodInfo.onClickEventEnd();
            }
        });

        // Set cancel text and listener
        if (cancelText != null) {
            cancelView.setText(cancelText);
        }
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MethodInfo.onClickEventEnter(v, ConfirmDialogFragment.class);
                dismiss();
                // Callback
                if (cancelCallback == null) {
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    MethodInfo.onClickEventEnd();
                    return;
                }
                cancelCallback.onCancel();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                MethodInfo.onClickEventEnd();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Init UI views
        messageView = (TextView) view.findViewById(R.id.tellevik_da_tv_msg);
        okView = (TextView) view.findViewById(R.id.tellevik_da_tv_ok);
        cancelView = (TextView) view.findViewById(R.id.tellevik_da_tv_cancel);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    /**
     * Sets the message for the dialog
     *
     * @param message message string
     *
     * @return this object
     */
    public ConfirmDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    /**
     * Sets the okay button string and the callback
     *
     * @param text Okay button string
     * @param callback Okay callback
     *
     * @return this object
     */
    public ConfirmDialogFragment setOkButton(String text, OkCallback callback) {
        // Null or empty text keeps the previous button text. The callback is always replaced, even
        // with null.
        if (!TextUtils.isEmpty(text)) {
            this.okText = text;
        }
        this.okCallback = callback;
        return this;
    }

    /**
     * Sets the cancel callback, keeping the current cancel button string
     *
     * @param cancelCallback Cancel callback
     *
     * @return this object
     */
    public ConfirmDialogFragment setCancelListener(CancelCallback cancelCallback) {
        // Passing null text keeps whatever cancel string is already set.
        return setCancelButton(null, cancelCallback);
    }
    
    /**
     * Sets the cancel button string and the callback
     *
     * @param text Cancel button string
     * @param callback Cancel callback
     *
     * @return this object
     */
    public ConfirmDialogFragment setCancelButton(String text, CancelCallback callback) {
        if (!TextUtils.isEmpty(text)) {
            this.cancelText = text;
        }
        this.cancelCallback = callback;
        return this;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The lifecycle overrides below only forward events to the Sensors tracking helper.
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
