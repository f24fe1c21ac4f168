/*
 * Builds a fixed-size, non-cancellable dialog with a title, a content line and two buttons from
 * one layout. The constructor finds the views once in init, and each setter afterwards both stores
 * its value and pushes it to the view when the view exists. The two setData overloads route
 * everything through the same setters. The one-button overload blanks the left text and then hides
 * the left button.
 */
package com.example.valderex_flutter_lfeartag.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.example.valderex_flutter_lfeartag.R;

import java.util.Objects;

public class CommonTwoBtnDialog extends Dialog {
    private Context mContext;

    private TextView mTitleTv;
    private TextView mContentTv;
    private TextView mRightBtn;
    private TextView mLeftBtn;

    private CharSequence mRightText;
    private CharSequence mLeftText;

    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;

    /**
     * Public entry point; the theme is always R.style.CustomDialog.
     */
    public CommonTwoBtnDialog(Context context) {
        this(context,R.style.CustomDialog);
    }

    private CommonTwoBtnDialog(Context context, int theme){
        super(context, theme);
        init(context);
    }

    private void init(Context context){
        mContext = context;
        // The views are looked up once, right after inflation, and every setter below relies on
        // these references.
        View contentView = XMLParseInstrumentation.inflate(LayoutInflater.from(context), R.layout.common_dialog_common_two_btn_center, null);
        setContentView(contentView);
        mTitleTv = contentView.findViewById(R.id.titleTv);
        mContentTv = contentView.findViewById(R.id.contentTv);
        mRightBtn = contentView.findViewById(R.id.right_btn);
        mLeftBtn = contentView.findViewById(R.id.left_btn);
        // Applies any stored text and listeners to the new views; empty or null text keeps the
        // label from the layout.
        if (!TextUtils.isEmpty(mRightText)){
            mRightBtn.setText(mRightText);
        }
        if (!TextUtils.isEmpty(mLeftText)){
            mLeftBtn.setText(mLeftText);
        }
        if (leftListener!=null){
            mLeftBtn.setOnClickListener(leftListener);
        }
        if (rightListener!=null){
            mRightBtn.setOnClickListener(rightListener);
        }

        setCancelable(false); //Set the dialog cannot be cancelled by the back key
        Window dialogWindow = getWindow();
        // requireNonNull throws a NullPointerException if the dialog has no window, rather than
        // failing later on getAttributes.
        WindowManager.LayoutParams lp = Objects.requireNonNull(dialogWindow).getAttributes();
        lp.width = dp2px(context,280); //Set width
        lp.height = dp2px(context,145); //set height
        dialogWindow.setAttributes(lp);
    }

    public int dp2px(Context context, float dpVal)
    {
        // The cast truncates, so adding 0.5 rounds to the nearest pixel: 145 dp at density 1.5
        // gives 217.5 + 0.5 = 218 px.
        return (int) (dpVal * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Empty or null text is ignored, so the previous label stays.
     */
    public void setRightText(CharSequence rightText){
        if (!TextUtils.isEmpty(rightText)){
            this.mRightText = rightText;
            if (mRightBtn != null){
                mRightBtn.setText(rightText);
            }
        }
    }

    /**
     * Non-empty text also makes the left button visible again, undoing an earlier hideLeftBtn.
     */
    public void setLeftText(CharSequence leftText){
        if (!TextUtils.isEmpty(leftText)){
            this.mLeftText = leftText;
            if (mLeftBtn != null){
                mLeftBtn.setVisibility(View.VISIBLE);
                mLeftBtn.setText(leftText);
            }
        }
    }

    /**
     * A null title is shown as empty text; when hidden, the view is GONE and takes no space.
     */
    public void setTitleTv(boolean isShow,String title) {
        if (mTitleTv != null){
            if (isShow){
                mTitleTv.setVisibility(View.VISIBLE);
                if (title == null){
                    title = "";
                }
                mTitleTv.setText(title);
            }else {
                mTitleTv.setVisibility(View.GONE);
            }
        }
    }

    public void setTitleTvBold(){
        if (mTitleTv != null){
            mTitleTv.getPaint().setFakeBoldText(true);
        }
    }

    public void setContentText(CharSequence contentText) {
        if (mContentTv != null){
            mContentTv.setText(contentText);
        }
    }

    /**
     * Passing null removes any earlier listener from the button.
     */
    public void setLeftBtnClickLister(View.OnClickListener listener){
        this.leftListener = listener;
        if (mLeftBtn != null){
            mLeftBtn.setOnClickListener(listener);
        }
    }

    public void setRightBtnClickLister(View.OnClickListener listener){
        this.rightListener = listener;
        if (mRightBtn != null){
            mRightBtn.setOnClickListener(listener);
        }
    }

    public void showRightBtn(boolean isShow){
        if (mRightBtn != null){
            mRightBtn.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public void hideLeftBtn(){
        if (mLeftBtn != null){
            mLeftBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The empty left text is skipped by setLeftText, and the left listener is cleared.
     */
    public void setData(CharSequence contentText, CharSequence rigthText, View.OnClickListener rightListener){
        setData(contentText, "", rigthText,null, rightListener);
        // Runs after setData so the left button ends hidden whatever its earlier visibility.
        hideLeftBtn();
    }

    /**
     * Content, left and right are each set through the single-value setters, so their empty-text
     * and missing-view rules apply here too.
     */
    public void setData(CharSequence contentText, CharSequence leftText, CharSequence rigthText, View.OnClickListener leftListener, View.OnClickListener rightListener){
        setContentText(contentText);
        setLeftText(leftText);
        setLeftBtnClickLister(leftListener);
        setRightText(rigthText);
        setRightBtnClickLister(rightListener);
    }
}
