/*
 * Builds the camera scan view shown by the custom scan platform view and listens for the commands
 * the plugin broadcasts. getScanView inflates the layout and reads orientation, tips, isStream and
 * showTitleBar from the creation map. It then sizes the SurfaceView, wires the torch and photo
 * buttons, registers the receiver and starts the scan-line animation. The camera opens only once
 * the surface exists: SurfaceCallBack sets isShow and calls initCamera, which opens
 * CameraOperation and creates one CommonHandler. The owner must call onDestroy and
 * unRegisterReceiver when the view goes away.
 */
package com.valderex.valderex_qrcode;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welvilio.sdk.agent.engine.external.MethodInfo;
import com.welvilio.sdk.agent.engine.external.XMLParseInstrumentation;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YZSacnAndroidHWView {
    /**
     * Assigned first in getScanView, which every other method depends on. It is cast to Activity
     * for orientation and the handler, so it must be an Activity.
     */
    public Context context;
    private TextView tipsText;
    private SurfaceHolder surfaceHolder;
    private SurfaceCallBack surfaceCallBack;
    private CameraOperation cameraOperation;
    private CommonHandler handler;
    public static final String RESULT = "SCAN_RESULT";
    private static final int REQUEST_CODE_SCAN_ONE = 1;
    public static final int REQUEST_CODE_PHOTO = 0x1113;
    private static final int REQUEST_CODE_SCAN_MULTI = 17;
    private static final int REQUEST_CODE_DEFINE = 273;

    public static final String DECODE_MODE = "decode_mode";
    public static final int DECODE = 1;

    public static final int GENERATE = 2;
    public static final int CAMERA_REQ_CODE = 111;
    public static final int BITMAP_CODE = 333;
    public static final int DEFINED_CODE = 222;
    public static final int MULTIPROCESSOR_ASYN_CODE = 555;
    public static final int MULTIPROCESSOR_SYN_CODE = 444;
    public static final int GENERATE_CODE = 666;
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

    private boolean isStream = false;
    private MyBroadcastReceiver myBroadcastReceiver = null;
    String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    List<String> mPermissionList = new ArrayList<>();

    private ImageView lightImage;
    private ImageView iconPhoto;
    final int SCAN_FRAME_SIZE = 300;
    /**
     * True while the surface exists. It decides whether getScanView opens the camera at once or
     * waits for surfaceCreated.
     */
    private boolean isShow = false;
    /**
     * Tracks the torch as shown on the button; each click flips it.
     */
    private boolean isLight = false;
    int mScreenHeight;
    int mScreenWidth;
    /**
     * Handles the three actions added to the filter in getScanView; any other action matches no
     * case.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            PushAutoTrackHelper.onBroadcastReceiver(this, context,intent);
            String action = intent.getAction();
            switch (action){
                case "com.valderex.finish":
                    // The injected back press goes to the focused window, so the screen closes
                    // through its normal back handling.
                    new Thread() { //sendKeyDownUpSync不能在主线程中调用
                        @Override
                        public void run() {
                            new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK); //模拟返回键
                        }
                    }.start();

                    break;
                case "com.valderex.startScan":
                    // The flag is static on CommonHandler, so it is shared by every handler in the
                    // process, not just this view's.
                    CommonHandler.sendData = true;
                    break;

                case "com.valderex.setTips":
                    // Without a handler argument, receivers run on the main thread, so the
                    // TextView can be updated directly.
                    tipsText.setText(intent.getStringExtra("tips"));
                    break;
            }
        }
    }

    /**
     * 获取一维码和二维码扫描View
     *
     * @Param context
     */
    View getScanView(final Context context, Map<String, Object> obj) {
        this.context = context;
        View view = XMLParseInstrumentation.inflate(context, R.layout.scancode_hw_custom_activity, null);
        // String concatenation turns a missing value into the four letters null. An absent
        // orientation then matches no case and leaves the screen as it was, and an absent tips is
        // shown as that text.
        String orientation = obj.get("orientation") + "";
        String tips = obj.get("tips") + "";
        if (obj.get("isStream") != null) {
            // Parsing the toString form accepts both a Boolean and the string true; any other
            // value gives false.
            isStream = Boolean.parseBoolean(obj.get("isStream").toString());
        }
        boolean showTitleBar = false;
        if (obj.get("showTitleBar") != null) {
            showTitleBar = Boolean.parseBoolean(obj.get("showTitleBar").toString());
        }
        // LandscapeLeft and LandscapeRight both request plain landscape, and Portrait requests
        // portrait. All or any other value leaves the activity's setting unchanged.
        if (orientation != null) {
            if (orientation.equals("LandscapeLeft")) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation.equals("Portrait")) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation.equals("LandscapeRight")) {
                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (orientation.equals("All")) {
            }
        }
        this.tipsText = view.findViewById(R.id.tips);
        this.tipsText.setText(tips);
        cameraOperation = new CameraOperation();
        surfaceCallBack = new SurfaceCallBack();
        SurfaceView surfaceView = view.findViewById(R.id.surfaceView);
        // adjustSurface reads this.context, so it relies on the assignment at the top of this
        // method.
        adjustSurface(surfaceView);
        surfaceHolder = surfaceView.getHolder();
        // isShow starts false, so a new view normally waits for surfaceCreated. It is true only
        // when this instance's surface already exists from an earlier call.
        if (isShow) {
            initCamera();
        } else {
            surfaceHolder.addCallback(surfaceCallBack);
        }
        LinearLayout backLayout = view.findViewById(R.id.back);
        backLayout.setVisibility(View.INVISIBLE);
        lightImage = view.findViewById(R.id.light_image);
        iconPhoto = view.findViewById(R.id.icon_photo);
        this.lightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MethodInfo.onClickEventEnter(v, YZSacnAndroidHWView.class);
                Log.i("wenyuan ", "lightImage");
                // Each click swaps the icon, flips isLight and asks CameraOperation to set the
                // torch to the new state.
                if (isLight) {
                    lightImage.setBackground(context.getResources().getDrawable(R.drawable.light_close));
                    isLight = false;
                    cameraOperation.doSetTorch(false);
                } else {
                    lightImage.setBackground(context.getResources().getDrawable(R.drawable.light_open));
                    isLight = true;
                    cameraOperation.doSetTorch(true);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                MethodInfo.onClickEventEnd();
            }
        });

        this.iconPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MethodInfo.onClickEventEnter(v, YZSacnAndroidHWView.class);
                // Starts ImageActivity from this view's context without requesting a result.
                Intent intent = new Intent(context, ImageActivity.class);
                context.startActivity(intent);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                MethodInfo.onClickEventEnd();
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.valderex.finish");
        filter.addAction("com.valderex.startScan");
        filter.addAction("com.valderex.setTips");

        myBroadcastReceiver = new MyBroadcastReceiver();
        try {
            // NOT_EXPORTED limits delivery to broadcasts from this app, which is where
            // ValderexQrcodePlugin sends them. A registration failure is ignored and leaves the view
            // without remote commands. The caller must later call unRegisterReceiver.
            ContextCompat.registerReceiver(context, myBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {

        }

        final ImageView scanHorizontalLineImageView =  view.findViewById(R.id.scanHorizontalLineImageView);

        // The line moves down by 5.5 times its own height over 5 seconds, then restarts from the
        // top without end. For example, a 40 px line travels 220 px per sweep.
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 5.5f);
        translateAnimation.setDuration(5000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(translateAnimation);

        scanHorizontalLineImageView.startAnimation(animationSet);
        return view;
    }

    /**
     * The camera opens only on the first surfaceCreated. surfaceDestroyed resets isShow, so a
     * recreated surface opens it again.
     */
    class SurfaceCallBack implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            if (!isShow) {
                isShow = true;
                initCamera();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            isShow = false;
        }
    }

    /**
     * 调整surfaceView的大小
     */
    private void adjustSurface(SurfaceView surface) {

        FrameLayout.LayoutParams paramSurface = (FrameLayout.LayoutParams) surface.getLayoutParams();
        if (context.getSystemService(context.WINDOW_SERVICE) != null) {
            Display currentDisplay = ((WindowManager) context.getSystemService(context.WINDOW_SERVICE)).getDefaultDisplay();

            Point point = new Point();
            currentDisplay.getRealSize(point);
            int dw = point.x, dh = point.y;

            // Scales a 1080x1920 reference to the real screen size. For a 1080x2340 screen, scaleX
            // is 1.0 and scaleY is 1.21875, so the else branch runs: width = (int)(1080*1.21875) =
            // 1316, and leftMargin = -(1316-1080)/2 = -118.
            float scaleX = (float) dw / 1080;
            float scaleY = (float) dh / 1920;
            // For a 1200x1920 screen, scaleX is about 1.111 and beats scaleY of 1.0. So height =
            // (int)(1920*1.111) = 2133, and topMargin = (int)(-213/2) = -106.
            if (scaleX > scaleY) {
                int height = (int) (1920 * scaleX);
                paramSurface.width = -1;
                paramSurface.height = height;
                float value = -(height - dh);
                int topMargin = (int) ((value / 2));
                // A negative margin centres the oversized surface by cropping equal amounts from
                // both edges. A zero result leaves the margin from the layout untouched.
                if (topMargin < 0) {
                    paramSurface.topMargin = topMargin;
                }
            } else {
                int width = (int) (1080 * scaleY);
                paramSurface.width = width;
                paramSurface.height = -1;
                float value = -(width - dw);
                int leftMargin = (int) ((value / 2));
                if (leftMargin < 0) {
                    paramSurface.leftMargin = leftMargin;
                }
            }
            paramSurface.width = ViewGroup.LayoutParams.MATCH_PARENT;
            paramSurface.height = ViewGroup.LayoutParams.MATCH_PARENT;

            Log.i("wenyuan", "paramSurface.width " + paramSurface.width);
            Log.i("wenyuan", "paramSurface.height " + paramSurface.height);
            Log.i("wenyuan", "paramSurface.leftMargin " + paramSurface.leftMargin);
        }


    }


    /**
     * 当Activity被销毁时需要调用此方法
     */
    public void onDestroy() {
        // handler is null if the surface never appeared, because only initCamera creates it.
        // Clearing it lets a later initCamera build a new one.
        if (handler != null) {
            handler.quit();
            handler = null;
        }
        // cameraOperation is created in getScanView, so onDestroy must not run before that method.
        cameraOperation.close();
        if (!isShow) {
            surfaceHolder.removeCallback(surfaceCallBack);
        }
    }


    private void initCamera() {
        try {
            cameraOperation.open(surfaceHolder);
            // The null check keeps a single handler across repeated surface creations until
            // onDestroy clears it. The context cast requires an Activity.
            if (handler == null) {
                handler = new CommonHandler((Activity) context, cameraOperation, BITMAP_CODE);
            }
        } catch (IOException e) {

        }
    }

    /**
     * 取消广播注册
     */
    public void unRegisterReceiver() {
        // Unregistering a receiver that was never registered, or was already removed, throws
        // IllegalArgumentException. The catch absorbs it, so repeated calls have no effect.
        try {
            context.unregisterReceiver(myBroadcastReceiver);
        } catch (Exception e) {

        }
    }
}
