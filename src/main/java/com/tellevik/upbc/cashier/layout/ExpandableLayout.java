package com.tellevik.upbc.cashier.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvilio.sdk.agent.engine.external.MethodInfo;
import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.tellevik.upbc.cashier.R;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

/**
 * Expandable layout
 *
 */
public class ExpandableLayout extends LinearLayout {

    /** List layout */
    private LinearLayout list;
    /** Bottom layout */
    private View bottomView;
    /** Text */
    private TextView textView;
    /** Icon */
    private ImageView iconView;

    /** Expanded flag */
    private boolean expanded = false;
    /** Default item count displaying when not expanded (default is 3) */
    private int defaultCount;
    /** Expand duration in millis seconds */
    private int duration;

    /** Height evaluator */
    private HeightEvaluator evaluator;
    /** Display height in expaned mode */
    private int expandedHeight;
    /** Display height in not-expanded model */
    private int collapsedHeight;

    /**
     * Inflates the layout and measures the still-empty list. The defCount attribute defaults to 3
     * and duration defaults to 250 ms.
     */
    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Any non-null inflater passes this instanceof check, so inflation goes through
        // XMLParseInstrumentation.
        if (!(inflater instanceof LayoutInflater)) {
            inflater.inflate(R.layout.tellevik_layout_expandable, this, true);
        } else {
            XMLParseInstrumentation.inflate(inflater, R.layout.tellevik_layout_expandable, this, true);
        }

        // List layout
        list = (LinearLayout) findViewById(R.id.tellevik_le_ll_list);

        // Bottom layout for collapsing and expanding
        bottomView = findViewById(R.id.tellevik_le_ll_bottom);
        textView = (TextView) findViewById(R.id.tellevik_le_tv_text);
        iconView = (ImageView) findViewById(R.id.tellevik_le_iv_icon);

        // Height evluator
        evaluator = new HeightEvaluator();

        // Initial list heights
        collapsedHeight = getListHeight();
        // Both heights start as the empty list's height, and addItem updates them.
        expandedHeight = getListHeight();

        // Read attribute values
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.tellevik_ExpandableLayout);
        defaultCount = a.getInt(R.styleable.tellevik_ExpandableLayout_tellevik_defCount, 3);
        duration = a.getInt(R.styleable.tellevik_ExpandableLayout_tellevik_duration, 250);
        a.recycle();

        // Set on cliockListener to add collapsing-expanding feature
        bottomView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MethodInfo.onClickEventEnter(v, ExpandableLayout.class);
                // Collapsing and expanding
                if (expanded) {
                    // When expanded, the list shrinks back to collapsedHeight and the label
                    // switches to the show text.
                    animateListHeight(R.string.tellevik_show_other_pay_type, expandedHeight, collapsedHeight);
                } else {
                    animateListHeight(R.string.tellevik_hide_other_pay_type, collapsedHeight, expandedHeight);
                }
                // rotateArrow picks its direction from expanded, so it must run before the flag is
                // toggled.
                rotateArrow();
                expanded = !expanded;
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                MethodInfo.onClickEventEnd();
            }
        });
    }

    /**
     * Get the list layout height
     *
     * @return height
     */
    private int getListHeight() {
        // UNSPECIFIED specs measure the list at its full content height, whatever the parent
        // allows.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        list.measure(widthSpec, heightSpec);
        return list.getMeasuredHeight();
    }

    /**
     * Rotates the arrow icon according to the current expanded state
     */
    private void rotateArrow(){
        float fromDegrees, toDegrees;
        if(expanded){
            fromDegrees = 180;
            toDegrees = 0;
        } else {
            fromDegrees = 0;
            toDegrees = 180;
        }
        // Rotates iconView, rotation anchor is center
        RotateAnimation r = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // This is a view animation, so without fill-after the icon would snap back to 0 degrees
        // when it ends.
        r.setFillAfter(true);
        r.setDuration(duration);
        iconView.startAnimation(r);
    }

    /**
     * Add item view to the list
     *
     * @param v item view
     */
    public void addItem(View v) {
        // expandedHeight follows every item. collapsedHeight stops updating once the count exceeds
        // defaultCount, so it stays the height of the first defaultCount items. For example, with
        // 3 as the default and 50 px items: after 3 items it is 150, and after 5 items
        // expandedHeight is 250 and the bottom bar shows.
        list.addView(v);
        expandedHeight = getListHeight();

        // Show bottom part if exceed defaultCount
        if (list.getChildCount() > defaultCount) {
            bottomView.setVisibility(View.VISIBLE);
        } else {
            collapsedHeight = getListHeight();
        }
    }

    /**
     * Collapses the list layout to {@code collapsedHeight}
     */
    public void collapse() {
        // Runs only when there are more items than defaultCount. It leaves expanded and the arrow
        // unchanged.
        if (list.getChildCount() > defaultCount) {
            animateListHeight(R.string.tellevik_show_other_pay_type, expandedHeight, collapsedHeight);
        }
    }

    /**
     * Animates the list layout from {@code startHeight} to {@code endHeight}
     */
    private void animateListHeight(int textId, int startHeight, int endHeight) {
        textView.setText(textId);
        final ViewGroup.LayoutParams startParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, startHeight);
        final ViewGroup.LayoutParams endParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, endHeight);
        // The "layoutParams" property calls setLayoutParams on list every frame, which relayouts
        // it.
        ObjectAnimator animator = ObjectAnimator.ofObject(list, "layoutParams", evaluator, startParams, endParams);
        AnimatorSet set = new AnimatorSet();
        set.play(animator);
        set.setDuration(duration);
        set.start();
    }

    /**
     * Interpolates only the height. The width from the start and end params is never applied.
     */
    class HeightEvaluator implements TypeEvaluator<ViewGroup.LayoutParams> {
        @Override
        public ViewGroup.LayoutParams evaluate(float fraction, ViewGroup.LayoutParams startValue, ViewGroup.LayoutParams endValue) {
            ViewGroup.LayoutParams lp = list.getLayoutParams();
            // The list's own params are changed in place. Example: start 150, end 250, fraction
            // 0.4 gives 190.
            lp.height = (int) (startValue.height + (endValue.height - startValue.height) * fraction);
            return lp;
        }
    }
}
