package com.selvitro.kit;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.smartkit.R;
import com.mimero.smartkit.view.usview.USImageView;
import com.mimero.smartkit.view.usview.USScaleView;

/**
 * Base of the overlays that draw a frame with its labels into a layout of their own (rootView),
 * e.g. for a video frame: the subclasses inflate it in attachActivity and draw in showFrame.
 * attach puts an overlay into a container; the last one attached is getInstance().
 */
public class OverlayBase {
    private static OverlayBase current;

    public Activity activity;
    public Context context;
    public View rootView;
    public ViewGroup parentView;
    public Object listener;
    public USImageView imageView;
    public USScaleView scaleView;
    public ImageView grayBarsView;
    public LinearLayout informationLayout;
    public LinearLayout patientLayout;
    public TextView liveLabel;
    public TextView countLabel;
    public ImageViewer imageViewer;
    public boolean useRevert;
    public boolean reversed;
    public int anchorType;
    public int frozen;

    public static OverlayBase getInstance() {
        return current;
    }

    /**
     * Puts the overlay's view into the container, in place of what it held, laid out at the
     * container's size, with the patient view in the overlay's patient area.
     */
    public static void attach(ViewGroup container, OverlayBase overlay, View patient) {
        if (overlay.rootView == null) {
            overlay.attachActivity((Activity) container.getContext());
        }
        container.removeAllViews();
        if (overlay.rootView.getParent() != null) {
            ((ViewGroup) overlay.rootView.getParent()).removeView(overlay.rootView);
        }
        overlay.parentView = container;
        container.addView(overlay.rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // laid out at once at the container's size, so that showFrame has a size to draw at
        overlay.rootView.measure(View.MeasureSpec.makeMeasureSpec(container.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(container.getHeight(), View.MeasureSpec.EXACTLY));
        overlay.rootView.layout(0, 0, container.getWidth(), container.getHeight());
        if (patient != null && overlay.patientLayout != null) {
            if (patient.getParent() != null) {
                ((ViewGroup) patient.getParent()).removeView(patient);
            }
            overlay.patientLayout.removeAllViews();
            overlay.patientLayout.addView(patient);
        }
        current = overlay;
    }

    public void attachActivity(Activity activity) {
        this.activity = activity;
        this.context = activity;
    }

    public void release() {
        if (current == this) {
            current = null;
        }
    }

    public void showFrame(RawImage frame) {
    }

    public void onRawImage(RawImage frame) {
        showFrame(frame);
    }

    public void setFrozen(int frozen) {
        this.frozen = frozen;
    }

    public boolean isFreezable() {
        return false;
    }

    /** Shows or hides the text layer (the information lines). */
    public void setVisible(boolean visible) {
        if (informationLayout != null) {
            informationLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** The frame counter, e.g. "3/12". */
    public void setProgress(int current, int total) {
        if (countLabel != null) {
            countLabel.setText(current + "/" + total);
        }
    }

    /** 1: the frames play (live label), 0: still (freeze label). */
    public void setStatus(int status) {
        if (liveLabel != null && activity != null) {
            liveLabel.setText(activity.getString(status == 1 ? R.string.live : R.string.freeze));
        }
    }
}
