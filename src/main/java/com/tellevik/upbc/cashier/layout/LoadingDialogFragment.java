/*
 * Shows a loading indicator in a dialog that the user cannot cancel. The constructor applies the
 * loading dialog theme, onCreateView inflates the loading layout, onViewCreated blocks
 * cancellation and caches the image view, and onStart sets the window flags and starts the frame
 * animation. onStart relies on onViewCreated having run first, because it reads loadingView. The
 * other lifecycle overrides pass each event to the analytics tracking helper.
 */
package com.tellevik.upbc.cashier.layout;

import android.app.DialogFragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.tellevik.upbc.cashier.R;
import com.sensorsdata.analytics.android.autotrack.aop.FragmentTrackHelper;

/**
 * Loading indicator dialog
 *
 */
public class LoadingDialogFragment extends DialogFragment {

    /** Loading animation view */
    private ImageView loadingView;

    public LoadingDialogFragment() {
        // The style is set in the constructor so that it is already in place when the dialog is
        // created.
        setStyle(STYLE_NORMAL, R.style.tellevikLoadingDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        if (!(inflater instanceof LayoutInflater)) {
            // attachToRoot is false because the view is returned and the dialog adds it to its own
            // window.
            view = inflater.inflate(R.layout.tellevik_layout_loading, container, false);
        } else {
            view = XMLParseInstrumentation.inflate(inflater, R.layout.tellevik_layout_loading, container, false);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Can not cancel the dialog
        setCancelable(false);

        // View settings
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            // With a dim amount of zero, the dim-behind flag leaves the content behind the dialog
            // at full brightness.
            params.dimAmount = 0.0f;
            // Dim behind flag with zero dim amount
            params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(params);
        }

        // Show loading indicator
        AnimationDrawable animDrawable = (AnimationDrawable) loadingView.getDrawable();
        animDrawable.start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Can not cancel the dialog
        getDialog().setCancelable(false);

        // Can not cancel dialog by touching out of window
        getDialog().setCanceledOnTouchOutside(false);

        // View init
        loadingView = (ImageView) view.findViewById(R.id.tellevik_ll_iv_loading);
        FragmentTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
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
