/*
 * Shows a full-width, 180 dp high bar holding two inflated child layouts and slides them apart or
 * back with a short property animation. The view starts hidden: startAnim makes it visible and
 * moves the back layout left and the select layout right, and stopAnim moves both back and hides
 * the bar again. Callers reach the two child layouts directly through the public fields, for
 * example to attach click listeners.
 */
package com.example.yz_video.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.example.yz_video.R;
import com.example.yz_video.Utils;

public class SendView extends RelativeLayout {

    public SendView(Context context) {
        // Each constructor forwards to the matching super constructor and then runs the same init,
        // so every inflation path builds the same content.
        super(context);
        init(context);
    }

    public SendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SendView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // 布局参数
        LayoutParams layoutParams = new LayoutParams(Utils.getInstance(context).getWidthPixels(), Utils.getInstance(context).dp2px(180.0F));
        // The width comes from the screen width in pixels, and the height is 180 dp converted to
        // pixels, for example 540 px at 3x density.
        setLayoutParams(layoutParams);

        // 加载布局
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        if (!(inflater instanceof LayoutInflater)) {
            view = inflater.inflate(R.layout.widget_view_send_btn, null, false);
        } else {
            view = XMLParseInstrumentation.inflate(inflater, R.layout.widget_view_send_btn, null, false);
        }
        RelativeLayout root = (RelativeLayout) view;
        // The inflated root gets the same size parameters as this view before it is added, so the
        // two match.
        root.setLayoutParams(layoutParams);
        // Both ids are looked up in the inflated root, so the animation methods depend on the
        // layout defining them.
        backLayout = root.findViewById(R.id.return_layout);
        selectLayout = root.findViewById(R.id.select_layout);
        addView(root);
        // The bar stays hidden until startAnim is called.
        setVisibility(GONE);
    }

    public RelativeLayout backLayout;
    public RelativeLayout selectLayout;

    public void startAnim(){
        setVisibility(VISIBLE);
        // 创建属性动画集合
        ObjectAnimator leftAnim = ObjectAnimator.ofFloat(backLayout, "translationX", 0, -360);
        ObjectAnimator rightAnim = ObjectAnimator.ofFloat(selectLayout, "translationX", 0, 360);
        // Both animators run at the same time for 250 ms, and a new set is built on each call.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(leftAnim, rightAnim);
        animatorSet.setDuration(250).start();
    }

    public void stopAnim(){
        // 创建属性动画集合
        ObjectAnimator leftAnim = ObjectAnimator.ofFloat(backLayout, "translationX", -360 , 0);
        ObjectAnimator rightAnim = ObjectAnimator.ofFloat(selectLayout, "translationX", 360 , 0);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(leftAnim, rightAnim);
        animatorSet.setDuration(250).start();
        setVisibility(GONE);
    }
}
