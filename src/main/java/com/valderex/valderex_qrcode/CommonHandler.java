/*
 * Runs a camera scan loop: camera frames are decoded on a private background thread, and a
 * recognised code is sent back to this handler, which forwards it to the plugin. The constructor
 * starts the decode thread, starts the preview and asks for the first frame. Every decode outcome
 * calls restart, which hands the decode handler and a zoom value back to the camera operation so
 * scanning carries on. The mode given at construction picks bitmap decoding, synchronous frame
 * analysis or asynchronous frame analysis. The static sendData flag, shared by every instance,
 * lets only one result through while it stays false.
 */
package com.valderex.valderex_qrcode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.welvilio.sdk.agent.engine.external.AsynchronousInstrumentation;
import com.welvilio.sdk.agent.engine.external.BitmapFactoryInstrumentation;
import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzer;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * 主handler ，处理扫描 操作相关界面及扫码后的结果
 */
public final class CommonHandler extends Handler {
    private static final String TAG = "MainHandler";

    private CameraOperation cameraOperation;

    private Activity activity;

    private HandlerThread decodeThread;

    private Handler decodeHandle;

    private int mode;

    /**
     * 默认放大率
     */
    private static final double DEFAULT_ZOOM = 1.0;
    /**
     * Shared by every instance; handleMessage clears it after forwarding one result, and later
     * results are dropped until other code sets it back to true.
     */
    public static boolean sendData = true;

    public CommonHandler(Activity activity, CameraOperation cameraOperation, int mode) {
        this.cameraOperation = cameraOperation;
        this.activity = activity;
        this.mode = mode;

        // 解码线程
        decodeThread = new HandlerThread("DecodeThread");
        // The thread must be started before getLooper is called, because the decode handler below
        // is built on its looper.
        decodeThread.start();

        // Runs on the decode thread, so image conversion and recognition stay off this handler's
        // thread; msg.arg1 and msg.arg2 carry the width and height and msg.obj the NV21 frame
        // bytes, as decodeSyn and decodeAsyn read them.
        decodeHandle = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                AsynchronousInstrumentation.handlerMessageBegin(this, msg);
                if (msg == null) {
                    AsynchronousInstrumentation.handlerMessageEnd();
                    return;
                }

                // In MULTIPROCESSOR_SYN_CODE mode decodeSyn returns null unless the first result
                // has a value, so the zoom branch below can only be reached in BITMAP_CODE mode.
                if (mode == YZSacnAndroidHWView.BITMAP_CODE || mode == YZSacnAndroidHWView.MULTIPROCESSOR_SYN_CODE) {
                    // 同步方式识别，8191 为全部码制
                    HmsScan[] hmsScans = decodeSyn(msg.arg1, msg.arg2,
                            (byte[]) msg.obj, activity, ScanCodeHWActivity.ALL_SCAN_FORMATS, mode);
                    // Every branch ends in restart, so each frame leads to a request for the next
                    // one; a first result with an empty value and a zoom of exactly 1.0 falls
                    // through to the final else.
                    if (hmsScans != null) {
                        if (hmsScans.length == 0) {
                            // 未识别到码，恢复原图像画面
                            restart(DEFAULT_ZOOM);
                        } else if (hmsScans.length > 0 && TextUtils.isEmpty(hmsScans[0].getOriginalValue())
                                && hmsScans[0].getZoomValue() != DEFAULT_ZOOM) {
                            // 未识别到码，但识别到ZoomValue字段，修改图像画面
                            restart(hmsScans[0].getZoomValue());
                        } else if (!TextUtils.isEmpty(hmsScans[0].getOriginalValue())) {
                            // 识别到码，将结果发送给主handler
                            Message postMsg = new Message();
                            // The incoming what is copied over, and handleMessage forwards only
                            // when it is 0.
                            postMsg.what = msg.what;

                            /**
                             * 回传到flutter侧结果
                             */
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            hashMap.put("scanString", hmsScans[0].getOriginalValue());
                            hashMap.put("codeType", String.valueOf(hmsScans[0].getScanType()));
                            postMsg.obj = hashMap;

                            // Posts to this handler's looper instead of forwarding to the plugin
                            // from the decode thread.
                            CommonHandler.this.sendMessage(postMsg);
                            // 恢复原图像画面
                            restart(DEFAULT_ZOOM);
                        } else {
                            // 未识别到码，恢复原图像画面
                            restart(DEFAULT_ZOOM);
                        }
                    } else {
                        // 未识别到码，恢复原图像画面
                        restart(DEFAULT_ZOOM);
                    }

                }

                // A mode that matches none of the three constants only closes the instrumentation
                // bracket.
                if (mode == YZSacnAndroidHWView.MULTIPROCESSOR_ASYN_CODE) {
                    //异步接口识别
                    decodeAsyn(msg.arg1, msg.arg2,
                            (byte[]) msg.obj, activity, ScanCodeHWActivity.ALL_SCAN_FORMATS);
                }
                AsynchronousInstrumentation.handlerMessageEnd();
            }
        };
        // 启动CameraOperation中的预览操作
        cameraOperation.startPreview();
        // The preview starts first so the camera operation already has frames when it receives the
        // decode handler and the default zoom.
        restart(DEFAULT_ZOOM);

    }

    /**
     * Returns null for an unrecognised mode or when frame analysis gives no usable first value; in
     * BITMAP_CODE mode it returns whatever ScanUtil gives, which may be empty or hold only a zoom
     * hint.
     */
    private HmsScan[] decodeSyn(int w, int h, byte[] datas, Activity activity, int type, int mode) {

        Bitmap mBitmap = convertToBitmap(w, h, datas);
        if (mode == YZSacnAndroidHWView.BITMAP_CODE) {
            return ScanUtil.decodeWithBitmap(
                    activity,
                    mBitmap,
                    // 其中mBitmap为要解码的位图
                    new HmsScanAnalyzerOptions.Creator()
                            .setHmsScanTypes(type)
                            .setPhotoMode(false)
                            .create());

        } else if (mode == YZSacnAndroidHWView.MULTIPROCESSOR_SYN_CODE) {
            MLFrame frame = MLFrame.fromBitmap(mBitmap);
            HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(type).create();
            // The SparseArray values are copied in index order into a plain array, so both
            // synchronous modes return the same type.
            SparseArray<HmsScan> result = new HmsScanAnalyzer(options).analyseFrame(frame);
            if (result != null && result.size() > 0 && result.valueAt(0) != null && !TextUtils.isEmpty(result.valueAt(0).getOriginalValue())) {
                HmsScan[] hmsScans = new HmsScan[result.size()];
                for (int index = 0; index < result.size(); index++) {
                    hmsScans[index] = result.valueAt(index);
                }
                return hmsScans;
            }

        }

        return null;
    }

   /**
    * Turns an NV21 frame into a Bitmap by compressing the whole frame to JPEG at quality 100 and
    * decoding it again; for a 640x480 frame the rectangle is (0,0)-(640,480), so nothing is
    * cropped.
    */
   private Bitmap convertToBitmap(int w, int h, byte[] datas){

        YuvImage yuvImage = new YuvImage(datas, ImageFormat.NV21, w, h, null);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        yuvImage.compressToJpeg(new Rect(0, 0, w, h), 100, outputStream);
        return BitmapFactoryInstrumentation.decodeByteArray(outputStream.toByteArray(), 0, outputStream.toByteArray().length);
    }

    private void decodeAsyn(int w, int h, byte[] datas, Activity activity, int type) {

        Bitmap mBitmap = convertToBitmap(w, h, datas);
        MLFrame frame = MLFrame.fromBitmap(mBitmap);
        HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator().setHmsScanTypes(type).create();
        HmsScanAnalyzer analyzer = new HmsScanAnalyzer(options);

        // Returns at once, and results arrive in the listeners below, so the decode thread is free
        // for the next message.
        Task<List<HmsScan>> task = analyzer.analyzInAsyn(frame);
        task.addOnSuccessListener(
                new OnSuccessListener<List<HmsScan>>() {
                    @Override
                    public void onSuccess(List<HmsScan> hmsScans) {
                        if (hmsScans == null || hmsScans.size() <= 0 || hmsScans.get(0) == null
                                || TextUtils.isEmpty(hmsScans.get(0).getOriginalValue())) {
                            restart(DEFAULT_ZOOM);
                        } else {
                            // An empty or blank first result restarts without sending anything.
                            // The main handler forwards what == 0 with the same map as the sync path.
                            HashMap<String, String> hashMap = new HashMap<String, String>();
                            hashMap.put("scanString", hmsScans.get(0).getOriginalValue());
                            hashMap.put("codeType", String.valueOf(hmsScans.get(0).getScanType()));
                            Message message = new Message();
                            message.obj = hashMap;
                            sendMessage(message);

                            restart(DEFAULT_ZOOM);
                        }
                        // The bitmap is recycled on both success and failure, after the listener
                        // is done with it, so it must not be used once the task completes.
                        mBitmap.recycle();
                    }
                })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception exception) {
                                Log.w(TAG, exception);
                                restart(DEFAULT_ZOOM);
                                mBitmap.recycle();
                            }
                        });
    }

    @Override
    public void handleMessage(Message msg) {
        AsynchronousInstrumentation.handlerMessageBegin(this, msg);
        Log.e(TAG, String.valueOf(msg.what));
        // Drops any pending what == 1 messages each time a message arrives.
        removeMessages(1);
        Log.i("wenyuan", "handleMessage message.what" + msg.what);
        switch (msg.what) {
            case 0:
                // Only the first result after sendData is set to true reaches the plugin; later
                // ones are discarded here while scanning goes on.
                if (sendData) {
                    ValderexQrcodePlugin.sendEventOrResult((HashMap<String, Object>) msg.obj);
                    sendData = false;
                }
                break;
        }
        AsynchronousInstrumentation.handlerMessageEnd();
    }

    /**
     * Order matters: the preview stops before the decode looper quits, and then the caller waits
     * at most 500 ms for the decode thread to end; an interrupt during that wait is only logged.
     */
    public void quit() {
        // 当在Handler所在线程中执行了Quit操作时，CameraOperation中的相应操作也应该停止
        try {
            cameraOperation.stopPreview();
            decodeHandle.getLooper().quit();
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * The scale is passed through to the camera operation as the zoom; decode results pass either
     * DEFAULT_ZOOM or the zoom value the scanner suggests.
     */
    public void restart(double scale) {
        // 设置完成识别码的Handler为decodeHandler
        cameraOperation.callbackFrame(decodeHandle, scale);
    }
}
