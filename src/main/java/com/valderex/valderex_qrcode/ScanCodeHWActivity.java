/*
 * Runs a full-screen camera barcode scanner built on ScanKit's RemoteView. It also has a torch
 * toggle, a gallery picker and an optional row of selectable categories. A decoded code, whether
 * from the live camera or a picked image, becomes a map with scanString, codeType and, when a
 * default category exists, categoryType. That map goes to ValderexQrcodePlugin either as a result
 * that closes the screen or, in stream mode, as an event that leaves it open. Live scanning pauses
 * after each hit and resumes on a startScan broadcast, a dialog confirm or a fully granted
 * permission result, while other broadcasts update the tips, show dialogs or a bottom hint, or
 * close the screen. The activity's onCreate, onStart, onResume, onPause, onStop and onDestroy are
 * each forwarded to the RemoteView.
 */
package com.valderex.valderex_qrcode;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.welvilio.sdk.agent.engine.external.ActivityInfo;
import com.welvilio.sdk.agent.engine.external.MethodInfo;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.aop.push.PushAutoTrackHelper;
import com.valderex.valderex_qrcode.dialog.CustomDialog;
import com.valderex.valderex_qrcode.entity.Category;
import com.valderex.valderex_qrcode.util.YZLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanCodeHWActivity extends Activity {
    private RemoteView remoteView;
    // 展示灯光按钮
    private ImageView lightImage;
    private ImageView iconPhoto;
    private boolean isLight = false;
    /**
     * Set once from the "isStream" extra, default false; true keeps the activity open after a scan
     * and sends events instead of a final result.
     */
    private boolean isStream = false;
    private TextView tipsText;
    /**
     * Created and registered in onCreate, then unregistered in onDestroy; the same instance must
     * be kept so the unregister call matches the registration.
     */
    private MyBroadcastReceiver myBroadcastReceiver = null;
    String[] permissions = {Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE};
    List<String> mPermissionList = new ArrayList<>();
    /**
     * Ties the gallery intent fired from the photo icon to the decoding branch in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY = 666;

    /**
     * The only request code handled in onRequestPermissionsResult; any other code is passed to the
     * superclass.
     */
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;

    // 所有码制：1 | 2 | 4 | ... | 4096
    static final int ALL_SCAN_FORMATS = 8191;

    /**
     * Holds at most one dialog at a time, because each dialog broadcast dismisses a showing dialog
     * before creating its replacement.
     */
    private CustomDialog customDialog;
    private LinearLayout bottomHintLayout, categoryLayout;
    private TextView bottomHintTitle, bottomHintContent;
    /**
     * Read from the "category" extra and may be null, in which case no category row is built and
     * no categoryType is sent; clicks flip each Category's default flag in place.
     */
    ArrayList<Category> categoryList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInfo.startTraceActivity(this.getClass().getName());
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.scancode_hw_activity);
        boolean showTitleBar = getIntent().getBooleanExtra("showTitleBar", true);
        String orientation = getIntent().getStringExtra("orientation");
        String tips = getIntent().getStringExtra("tips");
        isStream = getIntent().getBooleanExtra("isStream" , false);
        categoryList = getIntent().getParcelableArrayListExtra("category");
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        categoryLayout = findViewById(R.id.ll_category);
        bottomHintLayout = findViewById(R.id.ll_bottom_hint);
        bottomHintTitle = findViewById(R.id.tv_bottom_hint_title);
        bottomHintContent = findViewById(R.id.tv_bottom_hint_content);

        tipsText = findViewById(R.id.tips);
        tipsText.setText(tips);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        // Full display size in pixels, used only to centre the scan box below.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = getResources().getDisplayMetrics().heightPixels;

        Rect rect = new Rect();
        // The box is SCAN_FRAME_SIZE dp turned into pixels and centred on the screen. Example:
        // density 3 gives 900 px, so on a 1080 x 2340 screen left = 540 - 450 = 90, right = 990,
        // top = 1170 - 450 = 720 and bottom = 1620.
        rect.left = mScreenWidth / 2 - (int) (SCAN_FRAME_SIZE * density) / 2;
        rect.right = mScreenWidth / 2 + (int) (SCAN_FRAME_SIZE * density) / 2;
        rect.top = mScreenHeight / 2 - (int) (SCAN_FRAME_SIZE * density) / 2;
        rect.bottom = mScreenHeight / 2 + (int) (SCAN_FRAME_SIZE * density) / 2;

        // The bounding box limits recognition to that centred square, and ALL_SCAN_FORMATS has
        // each of the low 13 bits set so every format flag is on. The view gets the same
        // savedInstanceState so its lifecycle starts with the activity's.
        remoteView = new RemoteView.Builder().setContext(this).setBoundingBox(rect).setFormat(ALL_SCAN_FORMATS).build();
        // 加载lifecycle回调
        remoteView.onCreate(savedInstanceState);
        // 设置扫码结果回调
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // A hit needs a non-null first entry with non-empty text; anything else, including
                // an empty array, only shows a toast. Pausing on a hit stops repeat callbacks for
                // the same code until something calls resumeContinuouslyScan.
                YZLogger.getInstance().writeLog("remoteView  onResult ");
                //判断是否有识别到二维码
                if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                    //停止识别
                    remoteView.pauseContinuouslyScan();
                    //将识别后的结果返回
                    Map<String, Object> map = new HashMap<>();
                    // If several categories are flagged default, each put overwrites the last, so
                    // the final one in list order wins; after any tap the click handler leaves
                    // exactly one flagged.
                    if (categoryList != null) {
                        for (Category category : categoryList) {
                            if (category.isDefault()){
                                map.put("categoryType",category.getType());
                            }
                        }
                    }
                    map.put("scanString", result[0].getOriginalValue());
                    YZLogger.getInstance().writeLog("map.put(scanString） end");
                    // The numeric scan type is sent as a string, so the receiver gets text rather
                    // than an int.
                    map.put("codeType", String.valueOf(result[0].getScanType()));
                    YZLogger.getInstance().writeLog("map.put(codeType） end");
                    // In stream mode the activity stays open with scanning paused, so the next
                    // code needs a resume, such as the startScan broadcast; otherwise the result
                    // is sent once and the screen closes.
                    if (isStream){
                        YZLogger.getInstance().writeLog("remoteView  onResult isStream sendEvent" + map);
                        ValderexQrcodePlugin.sendEvent(map);
                    }else {
                        YZLogger.getInstance().writeLog("remoteView  onResult  sendEvent" + map);
                        ValderexQrcodePlugin.sendResult(map);
                        finish();
                    }
                } else {
                    Toast.makeText(ScanCodeHWActivity.this, "未发现二维码", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // 添加布局
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout fl = findViewById(R.id.rim);
        // RemoteView fills the rim frame with MATCH_PARENT on both axes, so the camera preview
        // covers the whole frame.
        fl.addView(remoteView, params);

        LinearLayout back = findViewById(R.id.back);
        // INVISIBLE keeps the back button's space so the row does not shift, and an invisible view
        // takes no taps.
        if (!showTitleBar) {
            back.setVisibility(View.INVISIBLE);
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The MethodInfo enter/end pair and the Sensors call wrap every click handler here
                // for tracing; the real work sits between them.
                MethodInfo.onClickEventEnter(v, ScanCodeHWActivity.class);
                finish();
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                MethodInfo.onClickEventEnd();
            }
        });
        // 获取灯按钮并设置监听器
        lightImage = findViewById(R.id.light_image);
        iconPhoto = findViewById(R.id.icon_photo);
        lightImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MethodInfo.onClickEventEnter(v, ScanCodeHWActivity.class);
                // The status is read before switching, so a lit torch turns off and shows
                // light_close, and an unlit one turns on and shows light_open.
                if (remoteView.getLightStatus()) {
                    remoteView.switchLight();
                    lightImage.setBackground(getResources().getDrawable(R.drawable.light_close));
                } else {
                    remoteView.switchLight();
                    lightImage.setBackground(getResources().getDrawable(R.drawable.light_open));
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                MethodInfo.onClickEventEnd();
            }
        });

        iconPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MethodInfo.onClickEventEnter(v, ScanCodeHWActivity.class);
                // The ACTION_PICK given to the constructor is replaced by ACTION_GET_CONTENT, so a
                // content picker limited to images opens; the chosen URI returns in
                // onActivityResult.
                Intent intentPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intentPhoto.setAction(Intent.ACTION_GET_CONTENT);
                intentPhoto.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(intentPhoto, REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY);
                SensorsDataAutoTrackHelper.trackViewOnClick(v);
                MethodInfo.onClickEventEnd();
            }
        });

        // These six actions are the only ones MyBroadcastReceiver handles, so every intent it
        // receives carries one of them.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.valderex.finish");
        mIntentFilter.addAction("com.valderex.startScan");
        mIntentFilter.addAction("com.valderex.setTips");
        mIntentFilter.addAction("com.valderex.showTitleDialog");
        mIntentFilter.addAction("com.valderex.showNoTitleDialog");
        mIntentFilter.addAction("com.valderex.showBottomHint");
        myBroadcastReceiver = new MyBroadcastReceiver();
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions; from API 33 the
        // platform call takes the flag directly, and below that ContextCompat applies it. Any
        // exception here is dropped and the screen runs on with no receiver.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(myBroadcastReceiver, mIntentFilter, RECEIVER_NOT_EXPORTED);
                } else {
                    ContextCompat.registerReceiver(this, myBroadcastReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
            } else {
                ContextCompat.registerReceiver(this, myBroadcastReceiver, mIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
        } catch (Exception e) {
        }
        // Needs categoryLayout, which is looked up near the top of onCreate.
        addCategory();
        ActivityInfo.endTraceActivity(this.getClass().getName());
    }

    /**
     * Links each Category to its label so a click can recolour every label; filled by addCategory.
     */
    Map<Category, TextView> categoryTvMap = new HashMap<>();

    /**
     * Builds one label per category, white for the default and grey for the rest, each with weight
     * 1 so the labels share the row's spare width evenly.
     */
    private void addCategory() {
        if (categoryList == null) {
            return;
        }
        categoryTvMap.clear();
        for (Category category : categoryList) {
            TextView textView = new TextView(this);
            textView.setText(category.getText());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setTextColor(Color.parseColor(category.isDefault() ? "#FFFFFF" : "#C9CACD"));
            textView.setGravity(Gravity.CENTER);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MethodInfo.onClickEventEnter(v, ScanCodeHWActivity.class);
                    // Compares by reference with the tapped category, so afterwards only that one
                    // is default and white. Tapping the second of three leaves the first and third
                    // false and grey.
                    for (Category c : categoryList) {
                        if (category == c) {
                            c.setDefault(true);
                            categoryTvMap.get(c).setTextColor(Color.parseColor("#FFFFFF"));
                        } else {
                            c.setDefault(false);
                            categoryTvMap.get(c).setTextColor(Color.parseColor("#C9CACD"));
                        }
                    }
                    SensorsDataAutoTrackHelper.trackViewOnClick(v);
                    MethodInfo.onClickEventEnd();
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.weight = 1;
            categoryTvMap.put(category, textView);
            categoryLayout.addView(textView, lp);
        }
    }

    int mScreenWidth;
    int mScreenHeight;
    /**
     * Field initialisers run before onCreate, so this value is already set when the scan box is
     * computed.
     */
    final int SCAN_FRAME_SIZE = 300; // 扫描框大小，单位：dp
    private ImageView mScanHorizontalLineImageView;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.w("wenyuan", "onWindowFocusChanged");
        AnimationSet animatorSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 5.5f);
        translateAnimation.setDuration(5000);
        translateAnimation.setRepeatCount(Animation.INFINITE);
        animatorSet.addAnimation(translateAnimation);

        mScanHorizontalLineImageView = findViewById(R.id.scanHorizontalLineImageView);
        mScanHorizontalLineImageView.startAnimation(animatorSet);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 当请求权限时 requestCode 为 REQUEST_STORAGE_READ_ACCESS_PERMISSION
        if (requestCode == REQUEST_STORAGE_READ_ACCESS_PERMISSION) {
            // One denied entry marks the whole request failed, while an empty grantResults leaves
            // this false and scanning resumes.
            boolean hasPermissionDismiss = false;
            for (int i = 0; i < grantResults.length; ++i) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    hasPermissionDismiss = true;
                }
            }
            if (!hasPermissionDismiss) {
                remoteView.resumeContinuouslyScan();
            } else {
                // On denial the activity closes with result code 5 and an "error" extra of
                // PERMISSION_NOT_GRANTED.
                Intent intent = new Intent();
                intent.putExtra("error", "PERMISSION_NOT_GRANTED");
                setResult(5, intent);
                finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /* * 从相册获取二维码图片*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with the gallery request code is handled; a cancelled pick does
        // nothing.
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("wenyuan", "onActivityResult");
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY) {
            Log.i("wenyuan", "onActivityResult2");
            try {
                // Loads the chosen image and decodes it in photo mode for every format. Any
                // failure, such as a null data intent, an unreadable URI or a decode error, lands
                // in the catch and shows the same toast as finding no code.
                Bitmap mImg = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(this, mImg,
                        new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(ALL_SCAN_FORMATS).setPhotoMode(true).create());
                Log.i("wenyuan", "onActivityResult3");
                if (hmsScans != null && hmsScans.length > 0 && hmsScans[0] != null && !TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                    Log.i("wenyuan", "onActivityResult4");
                    // Builds the same map as the live path, with the same category rule and stream
                    // behaviour; live camera scanning is not paused by this path.
                    Map<String, Object> map = new HashMap<>();
                    if (categoryList != null) {
                        for (Category category : categoryList) {
                            if (category.isDefault()){
                                map.put("categoryType",category.getType());
                            }
                        }
                    }
                    map.put("scanString", hmsScans[0].getOriginalValue());
                    map.put("codeType", String.valueOf(hmsScans[0].getScanType()));
                    if (isStream){
                        ValderexQrcodePlugin.sendEvent(map);
                    }else {
                        ValderexQrcodePlugin.sendResult(map);
                        finish();
                    }
                } else {
                    Toast.makeText(ScanCodeHWActivity.this, "未发现二维码", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.i("wenyuan", e.getMessage());
                Toast.makeText(ScanCodeHWActivity.this, "未发现二维码", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStart() {
        ActivityInfo.onStartTrace(this.getClass().getName());
        super.onStart();
        // Each lifecycle method calls the superclass first, then forwards to remoteView, so the
        // camera view follows the activity's state.
        remoteView.onStart();
        YZLogger.getInstance().writeLog("onStart");
        ActivityInfo.endStartTrace(this.getClass().getName());
    }

    @Override
    protected void onResume() {
        ActivityInfo.resumeActivity(this.getClass().getName());
        super.onResume();
        remoteView.onResume();
        YZLogger.getInstance().writeLog("onResume");
        ActivityInfo.endResumeTrace(this.getClass().getName());
    }

    @Override
    protected void onPause() {
        ActivityInfo.pauseActivity(this.getClass().getName());
        super.onPause();
        remoteView.onPause();
        YZLogger.getInstance().writeLog("onPause");
        ActivityInfo.endPauseActivity(this.getClass().getName());
    }

    @Override
    protected void onStop() {
        ActivityInfo.stopActivity();
        super.onStop();
        remoteView.onStop();
        YZLogger.getInstance().writeLog("onStop");
    }

    @Override
    protected void onDestroy() {
        // Sent on every destroy, even after a final result was already sent; what the plugin does
        // with null is decided in ValderexQrcodePlugin.
        ValderexQrcodePlugin.sendResult(null);
        ValderexQrcodePlugin.sendEvent(null);
        YZLogger.getInstance().writeLog("onDestroy");
        // Removes the receiver registered in onCreate so no broadcast reaches a destroyed
        // activity.
        unregisterReceiver(myBroadcastReceiver);
        super.onDestroy();
        remoteView.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Every close goes through here and is traced, whether from the back button, a final
        // result, a permission denial or the finish broadcast.
        ActivityInfo.finishActivity(this.getClass().getName());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Passes new intents to Sensors Analytics; nothing else in the activity reads them.
        PushAutoTrackHelper.onNewIntent(this, intent);
    }

    @Override
    public void onRestart() {
        ActivityInfo.onReStartTrace(this.getClass().getName());
        super.onRestart();
        ActivityInfo.endReStartTrace(this.getClass().getName());
    }

    /**
     * An inner class, so it reaches the activity's views, dialog and remoteView directly.
     * Registered without a handler, it runs on the main thread and may touch views.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            /*********Sensors Analytics 自动追踪 start*********/
            PushAutoTrackHelper.onBroadcastReceiver(this, context, intent);
            /*********Sensors Analytics 自动追踪 end*********/
            YZLogger.getInstance().writeLog("MyBroadcastReceiver onReceive intent.getAction() = " + intent.getAction());
            switch (intent.getAction()) {
                case "com.valderex.finish":
                    // Skips a second finish when the screen is already closing.
                    if (!isFinishing()) {
                        finish();
                    }
                    break;
                case "com.valderex.startScan":
                    // Resumes live scanning paused after a hit, which is how stream mode asks for
                    // the next code.
                    remoteView.resumeContinuouslyScan();
                    break;
                case "com.valderex.setTips":
                    tipsText.setText(intent.getStringExtra("tips"));
                    break;
                case "com.valderex.showTitleDialog":
                    // Both dialog cases hide the category row and the bottom hint before showing,
                    // and nothing here restores them afterwards.
                    categoryLayout.setVisibility(View.GONE);
                    bottomHintLayout.setVisibility(View.INVISIBLE);
                    // Dismisses any showing dialog first so only one is on screen.
                    if (customDialog != null && customDialog.isShowing()) {
                        customDialog.dismiss();
                        customDialog = null;
                    }
                    // Confirming resumes scanning, and outside touches do not cancel the dialog,
                    // so confirm is the way out. contentTextSize falls back to 14 when the extra
                    // is missing.
                    customDialog = new CustomDialog(ScanCodeHWActivity.this, R.layout.title_dialog_custom, new CustomDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            remoteView.resumeContinuouslyScan();
                        }
                    })
                            .setTitle(intent.getStringExtra("title"))
                            .setContent(intent.getStringExtra("content"))
                            .setContentTextSize(intent.getIntExtra("contentTextSize", 14))
                            .setSecContent(intent.getStringExtra("secContent"))
                            .setContentGravity(intent.getStringExtra("contentGravity"))
                            .setCanceledOnTouchOutsideByCustom(false);
                    customDialog.show();
                    break;
                case "com.valderex.showNoTitleDialog":
                    categoryLayout.setVisibility(View.GONE);
                    bottomHintLayout.setVisibility(View.INVISIBLE);
                    if (customDialog != null && customDialog.isShowing()) {
                        customDialog.dismiss();
                        customDialog = null;
                    }
                    // Same flow as the titled dialog but with a layout that has no title, so title
                    // and secContent are not read.
                    customDialog = new CustomDialog(ScanCodeHWActivity.this, R.layout.no_title_dialog_custom, new CustomDialog.OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            remoteView.resumeContinuouslyScan();
                        }
                    })
                            .setContent(intent.getStringExtra("content"))
                            .setContentTextSize(intent.getIntExtra("contentTextSize", 14))
                            .setContentGravity(intent.getStringExtra("contentGravity"))
                            .setCanceledOnTouchOutsideByCustom(false);
                    customDialog.show();
                    break;
                case "com.valderex.showBottomHint":
                    categoryLayout.setVisibility(View.GONE);
                    // Shows the bottom hint in place of the category row; a missing title or
                    // content extra leaves that text blank.
                    bottomHintLayout.setVisibility(View.VISIBLE);
                    bottomHintTitle.setVisibility(View.VISIBLE);
                    bottomHintContent.setVisibility(View.VISIBLE);
                    bottomHintTitle.setText(intent.getStringExtra("title"));
                    bottomHintContent.setText(intent.getStringExtra("content"));
                    break;
            }
        }
    }
}
