/*
 * Serves a Flutter method channel for face verification and for Alibaba Cloud OSS resumable
 * uploads, plus an event channel for results that arrive later. install, getMetaInfos and verify
 * pass the attached activity to the face SDK. verify replies at once and sends the verification
 * outcome on the event stream through the static sink. init stores the bucket and builds the OSS
 * client on a background task; asyncResumableUpload needs both. Upload progress goes to the event
 * stream through the main-thread handler, and the final outcome comes back as the method reply.
 */
package com.example.yz_ali_financial_realperson;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadResult;
import com.alipay.face.api.ZIMCallback;
import com.alipay.face.api.ZIMFacade;
import com.alipay.face.api.ZIMFacadeBuilder;
import com.alipay.face.api.ZIMResponse;
import com.welvilio.sdk.agent.engine.external.AsynchronousInstrumentation;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class YzAliFinancialRealpersonPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    /**
     * Set by onListen and cleared by onCancel; while null, verify results and progress messages
     * are dropped. Being static, it is shared by every plugin instance.
     */
    private static EventChannel.EventSink sEvents;
    private static String EVENT_NAME = "com.valderex.event/yz_ali_financial_realperson";
    private static String METHOD_NAME = "com.valderex.method/yz_ali_financial_realperson";
    private MethodChannel channel;
    private Activity context;
    private OSS oss;
    private String bucket;
    /**
     * Runs on the main looper, where channel replies and events are sent. It delivers messages
     * tagged 100 from the progress callback and also runs the reply runnables posted from upload
     * callbacks.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            AsynchronousInstrumentation.handlerMessageBegin(this, msg);
            if (msg.what == 100) {
                if (sEvents != null) {
                    sEvents.success(msg.obj);
                }
            }
            super.handleMessage(msg);
            AsynchronousInstrumentation.handlerMessageEnd();
        }
    };

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Both channel names must match the names used on the Dart side.
        channel = new MethodChannel( flutterPluginBinding.getBinaryMessenger(), METHOD_NAME);
        channel.setMethodCallHandler(this);
        EventChannel eventChannel = new EventChannel( flutterPluginBinding.getBinaryMessenger(), EVENT_NAME);
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            public void onListen(Object arguments, EventChannel.EventSink events) {
                sEvents = events;
            }

            public void onCancel(Object arguments) {
                sEvents = null;
            }
        });
    }

    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
        if (call.method.equals("install")) {
            // context is the Activity given in onAttachedToActivity (again on reattaching after a
            // configuration change), so these calls rely on an attached activity.
            ZIMFacade.install(context);
            result.success(true);
        } else if (call.method.equals("getMetaInfos")) {
            Map map = ZIMFacade.getMetaInfos(context);
            result.success(map);
        } else if (call.method.equals("verify")) {
            String certifyId;
            if (call.hasArgument("certifyId")) {
                certifyId = call.argument("certifyId");
                if (TextUtils.isEmpty(certifyId)) {
                    result.success(false);
                    // Only one reply may be sent per call
                    return;
                }

                // The outcome is sent on the event stream, not as this call's reply, as a map of
                // code, reason, msg, deviceToken and videoFilePath, or as null when the SDK gives
                // no response.
                ZIMFacadeBuilder.create(context).verify(certifyId, true, new ZIMCallback() {
                    public boolean response(ZIMResponse response) {
                        if (sEvents == null) {
                            // No Dart listener on the event stream: the result has nowhere to go.
                        } else if (response == null) {
                            sEvents.success(null);
                        } else {
                            HashMap resultMap = new HashMap();
                            resultMap.put("code", response.code);
                            resultMap.put("reason", response.reason);
                            resultMap.put("msg", response.msg);
                            resultMap.put("deviceToken", response.deviceToken);
                            resultMap.put("videoFilePath", response.videoFilePath);
                            sEvents.success(resultMap);
                        }

                        return true;
                    }
                });
            }

            // This reply is true when certifyId is non-empty, and also when the argument is absent
            // and no verification starts; only the event stream shows the real outcome.
            result.success(true);
        } else {
            if (call.method.equals("asyncResumableUpload")) {
                Log.e("OssUpload", "asyncResumableUpload");
                // fileName becomes the object key in the bucket that init stored, and path is the
                // local file to upload.
                String objectKey = call.argument("fileName");
                String localPath = call.argument("path");
                ObjectMetadata metadata = new ObjectMetadata();
                // With these OSS headers the object is publicly readable, and the upload is
                // refused if the key already exists.
                metadata.setHeader("x-oss-object-acl", "public-read");
                metadata.setHeader("x-oss-forbid-overwrite", "true");
                final ResumableUploadRequest request = new ResumableUploadRequest(bucket, objectKey, localPath, metadata);
                // Uploaded parts are kept when the request is cancelled rather than deleted.
                request.setDeleteUploadOnCancelling(false);
                request.setProgressCallback(new OSSProgressCallback<ResumableUploadRequest>() {
                    public void onProgress(ResumableUploadRequest request, long currentSize, long totalSize) {
                        // The percentage is truncated: 4,000,000 of 10,000,000 bytes gives 40 and
                        // posts "progress:<key>/40", while 3,500,000 gives 35 and is skipped.
                        // Several callbacks can truncate to the same multiple of 10, so one step
                        // may be posted more than once.
                        int progress = (int) (100L * currentSize / totalSize);
                        if (progress % 10 == 0) {
                            Message message = mHandler.obtainMessage();
                            message.what = 100;
                            message.obj = "progress:" + request.getObjectKey() + "/" + progress;
                            AsynchronousInstrumentation.sendMessage(mHandler, message);
                        }

                    }
                });
                // The task only starts the SDK's asynchronous upload and returns at once; its
                // return value and onPostExecute are unused. The method reply comes from the
                // completion callback.
                class UploadTask extends AsyncTask<String, Integer, String> {
                    protected String doInBackground(String... params) {
                        if (oss != null) {
                            oss.asyncResumableUpload(request, new OSSCompletedCallback<ResumableUploadRequest, ResumableUploadResult>() {
                                public void onSuccess(ResumableUploadRequest request, final ResumableUploadResult uploadResult) {
                                    Log.e("OssUpload", "success");
                                    // Success replies with the object key; failure replies with
                                    // the string "fail" rather than an error, so callers must
                                    // compare the value. These callbacks run on the SDK's worker
                                    // thread, so the reply is posted to the platform thread.
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            result.success(uploadResult.getObjectKey());
                                        }
                                    });
                                }

                                public void onFailure(ResumableUploadRequest request, ClientException clientException, ServiceException serviceException) {
                                    Log.e("OssUpload", "onFailure!：clientExcepion" + clientException + ", serviceException" + serviceException);
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            result.success("fail");
                                        }
                                    });
                                }
                            });
                        }

                        return "";
                    }

                    protected void onPostExecute(String s) {
                    }
                }

                new UploadTask().execute();
            } else if (call.method.equals("init")) {
                // Temporary STS credentials from Dart, used only to build the credential provider;
                // the bucket is kept for later uploads.
                final String accessKeyId = call.argument("accessKeyId");
                final String secretKeyId = call.argument("secretKeyId");
                final String securityToken = call.argument("securityToken");
                final String endpoint = call.argument("endpoint");
                bucket = call.argument("bucket");
                final ClientConfiguration conf = new ClientConfiguration();
                // Both timeouts are 300000 ms, five minutes; the client runs at most 5 requests at
                // once and retries a failed one twice.
                conf.setConnectionTimeout(300000);
                conf.setSocketTimeout(300000);
                conf.setMaxConcurrentRequest(5);
                conf.setMaxErrorRetry(2);
                final OSSStsTokenCredentialProvider provider = new OSSStsTokenCredentialProvider(accessKeyId, secretKeyId, securityToken);
                // The client is built off the main thread. onPostExecute runs on the main thread
                // and replies with the string "true", not a boolean.
                class CreateClientTask extends AsyncTask<String, Integer, String> {
                    protected String doInBackground(String... params) {
                        // Reads context, so an activity must be attached before init. A later init
                        // replaces the client used by uploads.
                        oss = new OSSClient(context.getApplicationContext(), endpoint, provider, conf);
                        return "true";
                    }

                    protected void onPostExecute(String s) {
                        result.success(s);
                    }
                }

                new CreateClientTask().execute();
            }
        }

    }

    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    /**
     * The activity is kept for the SDK calls above. The detach callbacks below leave it unchanged,
     * and reattaching replaces it.
     */
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.context = binding.getActivity();
    }

    public void onDetachedFromActivityForConfigChanges() {
    }

    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        this.context = binding.getActivity();
    }

    public void onDetachedFromActivity() {
    }
}
