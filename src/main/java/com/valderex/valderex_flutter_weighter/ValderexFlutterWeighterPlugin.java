/*
 * Bridges Flutter channel calls to a Bluetooth LE scale helper and streams its results back as
 * events. registerWith keeps the registrar statically, installs the method handler and an event
 * channel whose listener is held in the static sEvents. Method calls drive the shared
 * BluetoochHelperBle from getIns, which only initBluetooth assigns. The helper's state, message
 * and search callbacks, plus a test timer, report through mHandler, which fills one shared
 * CallBackFlutterBean with a code and message and sends it converted to a map. Events are dropped
 * whenever no listener is attached.
 */
package com.valderex.valderex_flutter_weighter;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.os.HandlerCompat;

import com.valderex.valderex_flutter_weighter.bluetoochlibble.BluetoochHelperBle;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.bean.BLEDevice;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.bean.CallBackFlutterBean;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.inter.IBluetoochMessage;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.inter.IBluetoochSearchDevices;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.inter.IBluetoochState;
import com.valderex.selrelia.util.GsonUtil;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.util.MapUtil;
import com.valderex.valderex_flutter_weighter.bluetoochlibble.util.YZLogger;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashSet;
import java.util.Set;

public class ValderexFlutterWeighterPlugin implements MethodChannel.MethodCallHandler {
    /**
     * Set by each registerWith call; its context serves the helper, the logger and the failure
     * toast, so registerWith must run before any method call that uses it.
     */
    private static PluginRegistry.Registrar sRegistrar;
    private BluetoochHelperBle mBluetoochHelper;
    /**
     * Set once in result() and never cleared, so that helper answers at most one Result over the
     * plugin's life.
     */
    private boolean isResultSubmitted = false;
    private static String TAG = "WeighterPlugin_ValderexFlutterWeighterPlugin";

    private CallBackFlutterBean mCallBackFlutterBean = new CallBackFlutterBean();
    /**
     * Holds the Flutter event listener between onListen and onCancel; every send path checks it
     * for null at send time.
     */
    static EventChannel.EventSink sEvents;

    /**
     * Plugin registration.
     */
    public static void registerWith(PluginRegistry.Registrar registrar) {
        sRegistrar = registrar;
        final MethodChannel channel = new MethodChannel(registrar.messenger(),
                "com.valderex.method/valderex_flutter_weighter");
        channel.setMethodCallHandler(new ValderexFlutterWeighterPlugin());

        //注册事件的监听
        EventChannel eventChannel =
                new EventChannel(registrar.messenger(), "com.valderex.event/valderex_flutter_weighter");
        eventChannel.setStreamHandler(
                new EventChannel.StreamHandler() {
                    @Override
                    public void onListen(Object args, final EventChannel.EventSink events) {
                        Log.w(TAG, "android adding listener");
                        sEvents = events;
                    }

                    @Override
                    public void onCancel(Object args) {
                        Log.w(TAG, "android cancelling listener");
                        sEvents = null;
                    }
                });
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Every branch except initBluetooth, startTimer and stopTimer uses mBluetoochHelper, so
        // initBluetooth has to be called first.
        if (call.method.equals("initBluetooth")) {
            initBluetooth();
            result.success(null);
        } else if (call.method.equals("connectDevice")) {
            if (call.hasArgument("macAddress")) {
                String macAddress = call.argument("macAddress");
                connectDevice(macAddress);
                result.success(null);
            }
        } else if (call.method.equals("getMacAddress")) {
            result.success(getMacAddress());
        } else if (call.method.equals("hasConnected")) {
            // The logger is initialised with the application context before the connection state
            // is returned.
            YZLogger.getInstance().init(TAG, sRegistrar.context().getApplicationContext());
            result.success(hasConnected());
        } else if (call.method.equals("onDestroy")) {
            onDestroy();
            result.success(null);
        } else if (call.method.equals("disconnect")) {
            disconnect();
            result.success(null);
        } else if (call.method.equals("writeData")) {
            if (call.hasArgument("content")) {
                String content = call.argument("content");
                writeData(content);
                result.success(null);
            }
        } else if (call.method.equals("write16Data")) {
            if (call.hasArgument("content")) {
                String content = call.argument("content");
                write16Data(content);
                result.success(null);
            }
        } else if (call.method.equals("searchDevices")) {
            if (call.hasArgument("millis")) {
                // The first call starts a scan and clears isExecuting 6000 ms later; a call in
                // between does not scan but resends devicesMsg. For example, calls at 0 s, 3 s and
                // 7 s scan, resend, then scan again.
                if (!isExecuting) {
                    isExecuting = true;
                    Set<BLEDevice> devices = new HashSet<>();
                    int mili = (int) call.argument("millis");
                    Log.i("android", "=========== mili=" + mili);
                    mBluetoochHelper.searchDevices(mili, true, devices);
                    Log.i(TAG, "onMethodCall scanDevices  " + "run");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isExecuting = false;
                        }
                    }, 6000);
                } else {
                    YZLogger.getInstance().writeLog(TAG, "ValderexFlutterWeighterPlugin 6s 内重复扫描，做了去噪处理--发送上次扫描到的蓝牙列表数据");
                    YZLogger.getInstance().writeLog(TAG, "发送上次扫描到的蓝牙列表数据" + devicesMsg);
                    callBackToFlutter(CallBackFlutterBean.STATE_SEARCH_DEVICES, devicesMsg);
                }
                result.success(null);
            }
        } else if (call.method.equals("startTimer")) {
            startTimer();
            result.success("startTimer ok >> ");
        } else if (call.method.equals("stopTimer")) {
            stopTimer();
            result.success("stopTimer ok >> ");
        } else {
            result.notImplemented();
        }
    }

    /**
     * All three listeners are set before openBluetooth, so any callback it raises already finds
     * them.
     */
    public void initBluetooth() {
        mBluetoochHelper = BluetoochHelperBle.getIns(sRegistrar.context());
        mBluetoochHelper.setIBluetoochMessage(mIBluetoochMessage);
        mBluetoochHelper.setIBluetoochSearchDevices(mIBluetoochSearchDevices);
        mBluetoochHelper.setIBluetoochState(mIBluetoochState);
        mBluetoochHelper.openBluetooth();
    }

    public void connectDevice(String macAddress) {
        // When already connected, the new address is only stored and STATE_WEIGHTING is sent; no
        // new connection is made. Otherwise STATE_CONNECTING goes out first, and a throw from
        // connectDevice shows a toast with no Flutter event.
        if (!mBluetoochHelper.hasConnected()) {
            callBackToFlutter(CallBackFlutterBean.STATE_CONNECTING, "");
            try {
                mBluetoochHelper.connectDevice(macAddress);
            } catch (Exception e) {
                Toast.makeText(sRegistrar.context(), "native层连接蓝牙失败", Toast.LENGTH_LONG).show();
            }
        } else {
            mBluetoochHelper.setAddress(macAddress);
            callBackToFlutter(CallBackFlutterBean.STATE_WEIGHTING, "");
        }
    }

    public void disconnect() {
        // Stops any scan before dropping the connection.
        mBluetoochHelper.stopSearch();
        mBluetoochHelper.disconnect();
    }

    public String getMacAddress() {
        return mBluetoochHelper.getMacAddress();
    }

    public boolean hasConnected() {
        return mBluetoochHelper.hasConnected();
    }

    /**
     * Disconnects before destroying the helper; the helper field stays set.
     */
    public void onDestroy() {
        disconnect();
        mBluetoochHelper.onDestroy();
    }

    /**
     * The write runs on mHandler's thread after anything already queued there, while write16Data
     * calls the helper directly on the calling thread.
     */
    public void writeData(String content) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBluetoochHelper.writeData(content);
            }
        });
    }

    public void write16Data(String content) {
        mBluetoochHelper.write16Data(content);
    }

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the plugin; posted
     * events, writes and timer ticks run there one after another, which is what lets them share
     * mCallBackFlutterBean.
     */
    private Handler mHandler = new Handler();
    /**
     * True for 6000 ms after a scan starts; while set, searchDevices resends devicesMsg instead of
     * scanning.
     */
    private boolean isExecuting = false;
    private IBluetoochState mIBluetoochState = new IBluetoochState() {

        @Override
        public void callbackState(int state, String message) {
            YZLogger.getInstance().writeLog(TAG, "android state=" + state);
            // Connected sends STATE_CONNECT_OK now and STATE_WEIGHTING 1500 ms later, disconnected
            // sends STATE_CONNECT_FAIL, and any other state is only logged.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "android 蓝牙连接成功");
                callBackToFlutter(CallBackFlutterBean.STATE_CONNECT_OK, "");
                // This delayed runnable already runs on mHandler, so it fills the shared bean
                // itself instead of going through callBackToFlutter.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (sEvents != null) {
                            mCallBackFlutterBean.code = CallBackFlutterBean.STATE_WEIGHTING;
                            mCallBackFlutterBean.message = "";
                            sEvents.success(MapUtil.deepToMap(mCallBackFlutterBean));
                        }
                    }
                }, 1500);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "android 蓝牙连接失败");
                callBackToFlutter(CallBackFlutterBean.STATE_CONNECT_FAIL, "");
            }
        }
    };
    private IBluetoochMessage mIBluetoochMessage = new IBluetoochMessage() {

        @Override
        public void callbackState(String message) {
            callBackToFlutter(CallBackFlutterBean.STATE_MESSAGE, message);
        }
    };

    /**
     * Last device list string from the search callback, empty until the first one arrives; the
     * searchDevices debounce resends it.
     */
    private String devicesMsg = "";

    private IBluetoochSearchDevices mIBluetoochSearchDevices = new IBluetoochSearchDevices() {

        @Override
        public void callbackState(String str) {
            devicesMsg = str;
            callBackToFlutter(CallBackFlutterBean.STATE_SEARCH_DEVICES, str);
        }
    };

    /**
     * 返回数据结构
     * <p>
     * 扫描xx -> 连接xx -> 连接成功 ->称量
     */
    private void callBackToFlutter(final int state, final String message) {
        // state and message are captured at post time and written into the shared bean just before
        // conversion on the same thread, so each queued event keeps its own values.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (null != sEvents) {
                    mCallBackFlutterBean.code = state;
                    mCallBackFlutterBean.message = message;
                    sEvents.success(MapUtil.deepToMap(mCallBackFlutterBean));
                }
            }
        });
    }

    /**
     * Keeps counting across stopTimer and startTimer: ticks 1, 2, 3, then stop and start, give 4
     * next.
     */
    private int mIndex = 0;
    // marks the timer's pending tick on mHandler, so that stopTimer removes that tick alone
    private final Object mTimerToken = new Object();

    /**
     * Each tick fires 1000 ms after scheduling, sends the count as both code and message, and
     * schedules the next one; unlike the other events it is sent as a JSON string. If sEvents is
     * null at a tick, nothing is rescheduled and the chain ends. Calling startTimer twice runs two
     * chains, both tagged with mTimerToken.
     */
    void startTimer() {
        HandlerCompat.postDelayed(mHandler, new Runnable() {
            @Override
            public void run() {
                if (sEvents != null) {
                    mIndex++;
                    mCallBackFlutterBean.code = mIndex;
                    mCallBackFlutterBean.message = String.valueOf(mIndex);
                    sEvents.success(GsonUtil.toJson(MapUtil.deepToMap(mCallBackFlutterBean)));
                    startTimer();
                }
            }
        }, mTimerToken, 1000);
    }

    void stopTimer() {
        // Clears the timer's pending tick only. Queued events, writeData tasks, the delayed
        // weighing event and the scheduled isExecuting reset stay.
        mHandler.removeCallbacksAndMessages(mTimerToken);
    }

    /**
     * Answers with null or with the object converted to a map and then to JSON, but only on the
     * first call overall, because isResultSubmitted is never reset.
     */
    private void result(MethodChannel.Result result, Object cls) {
        if (result != null && !isResultSubmitted) {
            if (cls == null) {
                result.success(null);
            } else {
                result.success(GsonUtil.toJson(MapUtil.deepToMap(cls)));
            }
            isResultSubmitted = true;
        }
    }

}
