package com.valderex.valderex_qrcode;

import android.content.Context;
import android.view.View;

import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

/**
 * Makes the CustomScanView platform view: a YZSacnAndroidHWView built in the context Flutter gives
 * (the activity that hosts the view) from the creation params, torn down when Flutter disposes it.
 */
public class ScanAndroidViewFactory extends PlatformViewFactory {

    public ScanAndroidViewFactory(BinaryMessenger messenger, Context context) {
        super(StandardMessageCodec.INSTANCE);
    }

    @Override
    @SuppressWarnings("unchecked")
    public PlatformView create(Context context, int viewId, Object args) {
        final YZSacnAndroidHWView scanView = new YZSacnAndroidHWView();
        final View view = scanView.getScanView(context, (Map<String, Object>) args);
        return new PlatformView() {
            @Override
            public View getView() {
                return view;
            }

            @Override
            public void dispose() {
                scanView.onDestroy();
                scanView.unRegisterReceiver();
            }
        };
    }
}
