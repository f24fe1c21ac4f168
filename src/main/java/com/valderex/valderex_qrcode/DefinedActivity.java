/*
 * Shows the scan kit's RemoteView inside a full-screen layout and limits recognition to a square
 * box centred on the screen, closing the activity as soon as a code is read. A successful read
 * goes back to the calling activity as the first HmsScan under SCAN_RESULT, with RESULT_OK. The
 * back image closes the activity without setting a result. Each lifecycle callback is passed on to
 * the RemoteView, as that view requires, and most of them sit between tracing calls.
 */
package com.valderex.valderex_qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welvilio.sdk.agent.engine.external.ActivityInfo;
import com.welvilio.sdk.agent.engine.external.MethodInfo;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.ml.scan.HmsScan;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

/**
 * 结果监听直接对摄像头大小进行识别
 */
public class DefinedActivity extends Activity {

    /**
     * 识别返回值
     */
    public static final String SCAN_RESULT = "scanResult";

    /**
     * Side of the scan box in density-independent pixels; onCreate multiplies it by the screen
     * density.
     */
    final int SCAN_FRAME_SIZE = 300;
    private static final String TAG = "DefinedActivity2";
    private RemoteView remoteView;

    int mScreenWidth;

    int mScreenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(getClass().getName());
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_defined);

        float density = getResources().getDisplayMetrics().density;
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        // 设置扫描区域，以屏幕中心为中心
        Rect rect = new Rect();
        // The scaled size is truncated before it is halved: at density 2.625 and width 1080, 300 *
        // 2.625 = 787.5 becomes 787, half of that is 393, so left is 147, right is 933 and the box
        // is 786 pixels wide.
        rect.left = mScreenWidth / 2 - (int) (SCAN_FRAME_SIZE * density) / 2;

        rect.right = mScreenWidth / 2 + (int) (SCAN_FRAME_SIZE * density) / 2;

        rect.top = mScreenHeight / 2 - (int) (SCAN_FRAME_SIZE * density) / 2;
        rect.bottom = mScreenHeight / 2 + (int) (SCAN_FRAME_SIZE * density) / 2;

        // 初始化RemoteView，同时为RemoteView设置传入的参数，8191 为全部码制
        remoteView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(ScanCodeHWActivity.ALL_SCAN_FORMATS).build();
        // 加载ActivityOnCreate
        remoteView.onCreate(savedInstanceState);

        // 监听扫描结果的回调
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // 判断扫描结果是否为空
                if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                    Intent intent = new Intent();
                    // HmsScan is stored directly as an extra, so the caller reads it back as a
                    // parcelable under SCAN_RESULT.
                    intent.putExtra(SCAN_RESULT, result[0]);
                    setResult(RESULT_OK, intent);
                    DefinedActivity.this.finish();
                }
            }
        });
        // 添加view
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        FrameLayout frameLayout = findViewById(R.id.rim);
        // 将RemoteView添加进FrameLayout中
        frameLayout.addView(remoteView, params);

        ImageView backImg = findViewById(R.id.back_img);

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MethodInfo.onClickEventEnter(v, DefinedActivity.class);
                // No result is set here, so the caller receives the default cancelled result.
                DefinedActivity.this.finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                MethodInfo.onClickEventEnd();
            }
        });
        ActivityInfo.endTraceActivity(getClass().getName());
    }

    @Override
    protected void onStart() {
        ActivityInfo.onStartTrace(getClass().getName());
        super.onStart();
        // 加载ActivityonStart()
        remoteView.onStart();
        ActivityInfo.endStartTrace(getClass().getName());
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(getClass().getName());
        super.onResume();
        // 加载ActivityonResume()
        remoteView.onResume();
        ActivityInfo.endResumeTrace(getClass().getName());
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(getClass().getName());
        super.onPause();
        // 加载ActivityonPause()
        remoteView.onPause();
        ActivityInfo.endPauseActivity(getClass().getName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 加载ActivityonDestroy()
        remoteView.onDestroy();
    }

    @Override
    protected void onStop() {
        ActivityInfo.stopActivity();
        super.onStop();
        // 加载ActivityonStop()
        remoteView.onStop();
    }
    @Override
    public void finish(){
        super.finish();
        ActivityInfo.finishActivity(getClass().getName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PushAutoTrackHelper.onNewIntent(this, intent);
    }
    @Override
    public void onRestart(){
        ActivityInfo.onReStartTrace(getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(getClass().getName());
    }
}
