/*
 * Shows a modal dialog whose layout is chosen by the caller, filling its title, main text,
 * optional second text and confirm button from values stored by chained setters. The setters only
 * record strings, a size and a gravity word; onCreate reads them when the dialog is first built.
 * So they must be called before the dialog is first shown, or the views keep their old values.
 * Pressing confirm dismisses the dialog and then runs the confirm listener. The cancel listener is
 * registered only by the four-argument constructor.
 */
package com.valderex.valderex_qrcode.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.welvilio.sdk.agent.engine.external.MethodInfo;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.valderex.valderex_qrcode.R;
import com.valderex.valderex_qrcode.util.YZLogger;

public class CustomDialog extends Dialog {

    private TextView mTitle;
    private TextView mContent;
    private TextView mSecContent;
    private TextView mConfirm;
    private OnConfirmListener mConfirmListener;
    private OnCancleListener mCancelListener;
    private String mTitleString;
    private String mContentString;
    private String mSecContentString;
    /**
     * Only the exact words "left", "right" and "center" change gravity; null or any other word
     * keeps the layout's gravity.
     */
    private String mContentGravity;
    private float mContentTextSize;

    private int mLayoutId;

    /**
     * Cancel fires on back or, if enabled, an outside touch; a confirm press calls dismiss(), so
     * it does not reach this listener.
     */
    public CustomDialog(Context context, int layoutId, OnConfirmListener confirmListener, OnCancleListener cancelListener) {
        super(context, R.style.MyDialog);
        this.mConfirmListener = confirmListener;
        this.mCancelListener = cancelListener;
        mLayoutId = layoutId;
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCancelListener != null) {
                    mCancelListener.onCancle();
                }
            }
        });
    }

    /**
     * Without a cancel listener, cancelling just closes the dialog.
     */
    public CustomDialog(Context context, int layoutId, OnConfirmListener confirmListener) {
        super(context, R.style.MyDialog);
        YZLogger.getInstance().writeLog("CustomDialog  super(context, R.style.MyDialog) end ");
        this.mConfirmListener = confirmListener;
        mLayoutId = layoutId;
    }

    public CustomDialog(Context context, int layoutId) {
        super(context, R.style.MyDialog);
        mLayoutId = layoutId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any of the views below may be absent from the given layout, so each use except the
        // confirm button is null-checked.
        setContentView(mLayoutId);

        mTitle = findViewById(R.id.title);
        mContent = findViewById(R.id.content);
        mSecContent = findViewById(R.id.contentSec);
        mConfirm = findViewById(R.id.confirm);

        if (mTitle != null) {
            // An empty or null title keeps whatever text the layout defines.
            if (!TextUtils.isEmpty(mTitleString)) {
                mTitle.setText(mTitleString);
            }
        }

        if (mContent != null) {
            if (!TextUtils.isEmpty(mContentString)) {
                mContent.setText(mContentString);
            }
            // A size never set (0) keeps the layout's text size.
            if (mContentTextSize > 0) {
                mContent.setTextSize(mContentTextSize);
            }
            if (TextUtils.equals(mContentGravity, "left")) {
                mContent.setGravity(Gravity.LEFT);
            } else if (TextUtils.equals(mContentGravity, "right")) {
                mContent.setGravity(Gravity.RIGHT);
            } else if (TextUtils.equals(mContentGravity, "center")) {
                mContent.setGravity(Gravity.CENTER);
            }
        }

        // The second text shares the main text's size and gravity, and its view is hidden with
        // GONE when its string is empty or null, so it takes no space.
        if (mSecContent != null) {
            if (!TextUtils.isEmpty(mSecContentString)) {
                mSecContent.setText(mSecContentString);
                if (mContentTextSize > 0) {
                    mSecContent.setTextSize(mContentTextSize);
                }
                if (TextUtils.equals(mContentGravity, "left")) {
                    mSecContent.setGravity(Gravity.LEFT);
                } else if (TextUtils.equals(mContentGravity, "right")) {
                    mSecContent.setGravity(Gravity.RIGHT);
                } else if (TextUtils.equals(mContentGravity, "center")) {
                    mSecContent.setGravity(Gravity.CENTER);
                }
            } else {
                mSecContent.setVisibility(View.GONE);
            }
        }

        mConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MethodInfo.onClickEventEnter(v, CustomDialog.class);
                // Dismiss runs before the callback, so a listener that opens another dialog does
                // so after this one is gone.
                dismiss();
                if (mConfirmListener != null) {
                    mConfirmListener.onConfirm();
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                MethodInfo.onClickEventEnd();
            }
        });
    }

    /**
     * Each setter returns this so calls can be chained, for example new CustomDialog(ctx,
     * id).setTitle(t).setContent(c).show().
     */
    public CustomDialog setTitle(String title) {
        mTitleString = title;
        return this;
    }

    public CustomDialog setContentTextSize(float textSize) {
        mContentTextSize = textSize;
        return this;
    }

    public CustomDialog setContentGravity(String gravity) {
        mContentGravity = gravity;
        return this;
    }

    public CustomDialog setContent(String content) {
        mContentString = content;
        return this;
    }

    public CustomDialog setSecContent(String secContent) {
        mSecContentString = secContent;
        return this;
    }

    /**
     * Wraps the platform setter so it can take part in the same chain.
     */
    public CustomDialog setCanceledOnTouchOutsideByCustom(boolean isCancel) {
        setCanceledOnTouchOutside(isCancel);
        return this;
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnCancleListener {
        void onCancle();
    }
}
