/*
 * Bridges a Bluetooth low-frequency ear tag reader (BlueManager) to Flutter. Method-channel calls
 * start scans, connect, disconnect and show a confirm dialog, while BlueManager observer callbacks
 * send coded events back through a static event sink. The fields mDevices (latest scan list),
 * currentDeviceAddress (a tapped target), lastDeviceAddress (a remembered MAC to auto-connect),
 * cunnectDevice and isConnected are shared by both directions. Each scan result is sent as a list,
 * then matched first against the tapped target and then against the remembered MAC. A delayed
 * errorRunnable reports failure when no match arrives. init must run after an Activity is
 * attached, because it builds BlueManager and the preferences from mContext.
 */
package com.example.yingzi_flutter_lfeartag;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.example.yingzi_flutter_lfeartag.bean.LFCallBackFlutterBean;
import com.example.yingzi_flutter_lfeartag.util.HandlerUtil;
import com.example.yingzi_flutter_lfeartag.util.MapUtil;
import com.example.valderex_flutter_lfeartag.widget.CommonTwoBtnDialog;
import com.org.smartbluekit.BlueDevice;
import com.org.smartbluekit.BlueManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ValderexFlutterLfeartagPlugin LF低频耳标插件
 */
public class ValderexFlutterLfeartagPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, BlueManager.BlueManagerCallback {
  /**
   * Used both as the SharedPreferences file name and as the suffix of the two channel names.
   */
  private static String LFNAME = "valderex_flutter_lfeartag";
  /**
   * Preferences key holding the MAC of the most recently connected device, read by
   * connectLastDevice.
   */
  private static String ANDROID_LAST_LF_BLUE_MAC = "ANDROID_LAST_LF_BLUE_MAC";

  private MethodChannel channel;
  // 蓝牙管理核心类
  private BlueManager mBlueManager = null;
  // 当前连接的设备
  private BlueDevice cunnectDevice = null;

  /**
   * Only set in init; connectLastDevice and onManagerDeviceConnected read it.
   */
  private SharedPreferences preferences;

  // flutter eventChannel传出的bean对象
  private LFCallBackFlutterBean mLFCallBackFlutterBean = new LFCallBackFlutterBean();
  // 事件接收
  private static EventChannel.EventSink sEvents;
  // 当前是否连接
  private boolean isConnected = false;

  /**
   * Activity from the ActivityAware callbacks; it is null between detach and reattach, and
   * BlueManager, preferences and the dialog are all built from it.
   */
  private Activity mContext;

  // 点击需要连接的设备
  private String currentDeviceAddress;
  // 上一次连接的设备
  private String lastDeviceAddress;

  private final static String TAG = ">>>>>>>>>>>> android";

  /**
   * before runs on every execRepeat call; run runs only when a scan already started within the
   * last six seconds.
   */
  public interface RepeatCallBack {
    void before();

    void run();
  }

  /**
   * 6秒内重复调用时不再重新扫描，直接执行 back.run()
   *
   * @param back 回调
   */
  private void execRepeat(RepeatCallBack back) {
    // before runs even when a new scan is started, so a tapped target is recorded before the scan
    // result can arrive.
    if (back != null) {
      back.before();
    }
    // Example: calls at 0 s and 4 s scan once, and the second call runs back.run() instead; a call
    // at 7 s scans again because mHandler has reset the flag at 6 s.
    if (!isExecuting) {
      isExecuting = true;
      scanDevices();
      Log.e(TAG, "execRepeat scanDevices  run");
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          isExecuting = false;
        }
      }, 6000);
    } else if (back != null) {
      back.run();
    }
  }

  /**
   * Dispatches on the method name; connectDevice, setBTips and showTipsDialog reply only when
   * their required arguments are present.
   */
  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("init")) {
      init();
      result.success(null);
    } else if (call.method.equals("destroy")) {
      destroy();
      result.success(null);
    } else if (call.method.equals("scanDevices")) {
      // A repeated scan within the window resends the cached list instead of restarting the scan.
      execRepeat(new RepeatCallBack() {
        @Override
        public void before() {

        }

        @Override
        public void run() {
          Log.e(TAG, "scanDevices 6s 内重复扫描，做了去噪处理--" +
                  "发送上次扫描到的蓝牙列表数据");
          sendDevicesList();
        }
      });
      result.success(null);
    } else if (call.method.equals("connectLastDevice")) {
      connectLastDevice();
      result.success(null);
    } else if (call.method.equals("hasConnected")) {
      result.success(hasConnected());
    } else if (call.method.equals("disconnect")) {
      // When a device is connected, passing false also turns mBTips off; with no device it starts
      // a scan instead.
      disconnect(false);
      result.success(null);
    } else if (call.method.equals("getCurConnectedDevice")) {
      result.success(getCurConnectedDevice());

      // 连接设备
    } else if (call.method.equals("connectDevice")) {
      if (call.hasArgument("deviceName") && call.hasArgument("deviceMac")) {
        String deviceName = call.argument("deviceName");
        final String deviceMac = call.argument("deviceMac");


        // If the window is open, run connects from the cached mDevices at once; otherwise the
        // fresh scan's onManagerDevicesFound will look for currentDeviceAddress.
        execRepeat(new RepeatCallBack() {
          @Override
          public void before() {
            Log.e(TAG, "begin() currentDeviceAddress = " + deviceMac);

            currentDeviceAddress = deviceMac;

            // The address is cleared when a connection is started or succeeds, so a non-null value
            // after 4 s arms the 5 s failure timer, giving a failure event about 9 s after the
            // tap.
            mHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (currentDeviceAddress != null) {
                  Log.e(TAG, "postDelayed connectDevic showConnectError");
                  showConnectError();
                }
              }
            }, 4000);

          }

          @Override
          public void run() {
            Log.e(TAG, "connectDevice  6s 内重复扫描，做了去噪处理");
            connectCurrentDevice(mDevices);
          }
        });
        result.success(null);
      }

      // 获取并设置是否绑定弹窗
    } else if (call.method.equals("getBTips")) {
      result.success(getBTips());
    } else if (call.method.equals("setBTips")) {
      if (call.hasArgument("btips")) {
        boolean btips = call.argument("btips");
        setBTips(btips);
        result.success(null);
      }
    } else if (call.method.equals("showTipsDialog")) {
      if (call.hasArgument("content")) {
        String content = call.argument("content");
        String rightBtnText = call.argument("rightBtnText");
        showTipsDialog(content, rightBtnText);
        result.success(null);
      }
    } else if (call.method.equals("cancelTipsDialog")) {
      cancelTipsDialog();
      result.success(null);
    } else if (call.method.equals("test")) {
      result.success(test());
    } else {
      result.notImplemented();
    }
  }

  public String test() {
    return "666";
  }

  /**
   * 回调方法给flutter
   *
   * @param code       状态码
   * @param jsonString 消息内容
   */
  private void callBackToFlutter(final int code, final String jsonString) {
    // EventSink calls must happen on the platform main thread, so the send is posted there. The
    // single bean is overwritten and converted inside the same runnable, and events are dropped
    // while no Dart listener is attached.
    HandlerUtil.postMainThread(new Runnable() {
      @Override
      public void run() {
        if (sEvents != null) {
          mLFCallBackFlutterBean.code = code;
          mLFCallBackFlutterBean.message = jsonString;
          sEvents.success(MapUtil.deepToMap(mLFCallBackFlutterBean));
        }
      }
    });
  }

  /**
   * Registers this plugin as the observer that receives every scan, connection and reading
   * callback below.
   */
  public void init() {
    mBlueManager = BlueManager.getInstance(mContext);
    mBlueManager.registerObserver(this);
    preferences = mContext.getSharedPreferences(LFNAME, Context.MODE_PRIVATE);
  }

  /**
   * Stops callbacks before disconnecting; when no device is connected, disconnect then starts a
   * new scan.
   */
  public void destroy() {
    mBlueManager.deregisterObserver(this);
    mBlueManager.cancelScan();
    this.disconnect(false);
  }


  /**
   * Gates showTipsDialog and whether a disconnected device is dropped from the list;
   * disconnect(false) clears it, and connecting or a found target sets it back to true.
   */
  private boolean mBTips = true;// 是否显示绑定提示

  public boolean getBTips() {
    return mBTips;
  }

  public void setBTips(boolean btips) {
    mBTips = btips;
  }

  /**
   * The dialog currently shown, kept so cancelTipsDialog and a new showTipsDialog can close it.
   */
  CommonTwoBtnDialog commonTwoBtnDialog;

  /**
   * 显示提示框
   *
   * @param content      提示内容
   * @param rightBtnText 右侧按钮文字
   */
  public void showTipsDialog(String content, String rightBtnText) {

    // 如果设置不显示，则不提示
    if (!mBTips) {
      return;
    }

    // Closes any previous dialog so at most one is open.
    cancelTipsDialog();

    commonTwoBtnDialog = new CommonTwoBtnDialog(mContext);
    commonTwoBtnDialog.setContentText(content);
    commonTwoBtnDialog.showRightBtn(true);
    commonTwoBtnDialog.setRightText(rightBtnText);
    commonTwoBtnDialog.setLeftBtnClickLister(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The left button closes the dialog itself, while the right button only reports confirm
        // and leaves closing to Flutter via cancelTipsDialog.
        commonTwoBtnDialog.cancel();
        callBackToFlutter(LFCallBackFlutterBean.STATE_BTN_CANCEL, "");
      }
    });
    commonTwoBtnDialog.setRightBtnClickLister(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        callBackToFlutter(LFCallBackFlutterBean.STATE_BTN_CONFIRM, "");
      }
    });
    commonTwoBtnDialog.show();
  }

  /**
   * 关闭提示框
   */
  public void cancelTipsDialog() {

    // The reference is cleared only when the dialog was still showing.
    if (commonTwoBtnDialog != null && commonTwoBtnDialog.isShowing()) {
      commonTwoBtnDialog.cancel();
      commonTwoBtnDialog = null;
    }
  }

  /**
   * 是否连接
   */
  public boolean hasConnected() {
    return isConnected;
  }

  /**
   * 断开连接
   */
  public void disconnect(boolean btips) {
    // cunnectDevice is cleared at once, but isConnected stays true until
    // onManagerDeviceDisconnected arrives.
    Log.e(TAG, "disconnect begin");
    if (mBlueManager == null) {
      mBlueManager = BlueManager.getInstance(mContext);
    }
    if (cunnectDevice == null) {
      Log.e(TAG, "disconnect cunnectDevice == null");
      scanDevices();
      return;
    }

    if (mBlueManager != null) {
      if (cunnectDevice != null) {
        Log.e(TAG, "disconnect mac=" + cunnectDevice.getDeviceMAC());
        mBTips = btips;
        mBlueManager.disconnectDevice(cunnectDevice);
        cunnectDevice = null;
        Log.e(TAG, "disconnect end");
      }
    }
  }

  /**
   * 扫描附近的蓝牙设备
   */
  public void scanDevices() {
    // Clearing lastDeviceAddress keeps a plain scan from auto-connecting; cancelScan first
    // restarts any running scan, and exceptions are only logged.
    if (mBlueManager == null) {
      mBlueManager = BlueManager.getInstance(mContext);
    }
    lastDeviceAddress = null;
    try {
      mBlueManager.cancelScan();
      mBlueManager.scanForDevice(0);
    } catch (Exception e) {
      Log.e(TAG, "************** scanDevices Exception *************");
      Log.e(TAG, e.toString());
    }
  }

  /**
   * 连接最后一次连接的设备
   */
  public void connectLastDevice() {
    if (mBlueManager == null) {
      mBlueManager = BlueManager.getInstance(mContext);
    }
    // Null when nothing was ever connected, in which case the scan result triggers no
    // auto-connect.
    lastDeviceAddress = preferences.getString(ANDROID_LAST_LF_BLUE_MAC, null);

    Log.e(TAG, "connectLastDevice lastDeviceAddress=" + lastDeviceAddress);
    try {
      mBlueManager.cancelScan();
      mBlueManager.scanForDevice(0);
    } catch (Exception e) {
      Log.e(TAG, "************** connectLastDevice Exception *************");
    }
  }

  /**
   * 记录需要连接的设备并重新扫描
   */
  public void connectCurrentDevice(String deviceName, String deviceMac) {

    if (mBlueManager == null) {
      mBlueManager = BlueManager.getInstance(mContext);
    }
    // The scan result handled in onManagerDevicesFound performs the actual connect for this
    // address.
    currentDeviceAddress = deviceMac;
    Log.e(TAG, "connectCurrentDevice currentDeviceAddress=" + currentDeviceAddress);
    try {
      mBlueManager.cancelScan();
      mBlueManager.scanForDevice(0);
    } catch (Exception e) {
      Log.e(TAG, "************** connectLastDevice Exception *************");
    }
  }

  /**
   * 连接指定设备
   *
   * @param deviceName 设备名称
   * @param deviceMac  设备 MAC
   */
  public void connectDevice(String deviceName, final String deviceMac) {

    // Connects from the cached list. An empty MAC reports failure at once. With no list yet, the
    // MAC is stored as lastDeviceAddress and a scan started, so the auto-connect path in
    // onManagerDevicesFound connects it. The loop keeps the last entry whose MAC matches.
    Log.e(TAG, "connectDevice deviceMac=" + deviceMac);

    if (TextUtils.isEmpty(deviceMac)) {
      callBackToFlutter(LFCallBackFlutterBean.STATE_CONNECT_FAIL, "");
      return;
    }

    if (mDevices == null || mDevices.size() == 0) {
      Log.e(TAG, "connectDevice mDevices == null || mDevices.size() == 0");
      lastDeviceAddress = deviceMac;
      if (mBlueManager != null) {
        try {
          mBlueManager.scanForDevice(0);
        } catch (Exception e) {
          Log.e(TAG, "************** connectDevice Exception *************");
        }
      }
      return;
    }

    BlueDevice device = null;
    for (int i = 0; i < mDevices.size(); i++) {
      if (mDevices.get(i).getDeviceMAC().equals(deviceMac)) {
        device = mDevices.get(i);
      }
    }

    if (device == null) {
      callBackToFlutter(LFCallBackFlutterBean.STATE_CONNECT_FAIL, "");
      return;

    } else {

      Log.e(TAG, "connectDevice isConnected=" + isConnected);
      if (isConnected) {
        // Devices are compared by reference here, not by MAC; disconnect(false) also switches
        // mBTips off.
        if (cunnectDevice != null && cunnectDevice != device) {
          Log.e(TAG, "connectDevice disconnect");
          this.disconnect(false);
        }
      }
      Log.e(TAG, "connectDevice connectDevice start");
      if (mBlueManager != null) {
        try {
          mBlueManager.connectDevice(device);
        } catch (Exception e) {
          Log.e(TAG, "************** connectDevice Exception *************");
        }
      }

      // 2秒后恢复绑定提示
      HandlerUtil.postDelay(new Runnable() {
        @Override
        public void run() {
          Log.e(TAG, "connectDevice Runnable setBTips(true)");
          setBTips(true);
        }
      }, 2000);
    }
  }


  @Override
  public void onManagerBLEAvailable(boolean available) {
    Log.e(TAG, "onManagerBLEAvailable available: " + available);
    // When Bluetooth is unavailable, the library is asked to open the system Bluetooth settings.
    if (!available) {
      if (mBlueManager != null) {
        try {
          mBlueManager.openBleSetting(mContext);
        } catch (Exception e) {
          Log.e(TAG, "************** onManagerBLEAvailable Exception *************");
        }
      }
    }
  }

  /**
   * The list object handed over by the latest scan callback, held by reference, so
   * removeDeviceFromList changes that same list.
   */
  List<BlueDevice> mDevices;

  /**
   * 扫描后回调方法
   *
   * @param devices 掃描到的設備
   */
  @Override
  public void onManagerDevicesFound(List<BlueDevice> devices) {

    // Order matters: store and send the list, try the tapped target, then the remembered MAC.
    // Example: remembered "AA", scan returns [BB, AA]: the list is sent, no target is pending, AA
    // matches, the pending error is cancelled and the connect starts.
    if (mBlueManager == null) {
      mBlueManager = BlueManager.getInstance(mContext);
    }
    Log.e(TAG, "onManagerDevicesFound: " + devices.size());

    // 显示日志
    for (int i = 0; i < devices.size(); i++) {
      Log.e(TAG, "onManagerDevicesFound devices mac=: " + devices.get(i).getDeviceMAC());
    }


    mDevices = devices;
    sendDevicesList();

    // This clears currentDeviceAddress once it starts a connection, so the check below then also
    // lets the remembered-MAC path run.
    connectCurrentDevice(devices);


    // 如果currentDeviceAddress不为空，表示当前是手动点击连接，自动忽视自动连接
    if (TextUtils.isEmpty(currentDeviceAddress)) {

      // 自动连接
      if (!TextUtils.isEmpty(lastDeviceAddress)) {

        Log.e(TAG, "onManagerDevicesFound lastDeviceAddress=" + lastDeviceAddress);

        for (BlueDevice temp : devices) {

          if (temp.getDeviceMAC().equals(lastDeviceAddress)) {

            Log.e(TAG, "onManagerDevicesFound ok ^_^");

            // Cancels a failure timer armed by an earlier scan or by the 4 s check.
            HandlerUtil.removeCallbacks(errorRunnable);

            setBTips(true);
            if (isConnected) {
              if (cunnectDevice != null && cunnectDevice != temp) {
                Log.e(TAG, "connectDevice disconnect");
                this.disconnect(false);
              }
            }
            Log.e(TAG, "connectDevice  start");
            if (mBlueManager != null) {
              try {
                mBlueManager.connectDevice(temp);
                // Cleared only when connectDevice did not throw, so a later scan can retry the
                // same MAC.
                lastDeviceAddress = null;
              } catch (Exception e) {
                Log.e(TAG, "************** connectDevice Exception *************");
              }
            }
            return;
          }
        }

        // 如果lastDeviceAddress有值并且没有搜索到lastDeviceAddress，5秒后提示连接失败
        showConnectError();
      }
    }

    Log.e(TAG, "onManagerDevicesFound end\n\n");
  }

  /**
   * 点击连接电子标设备
   *
   * @param devices 扫描到的设备
   */
  private void connectCurrentDevice(List<BlueDevice> devices) {

    // Every caller passes mDevices, so checking mDevices checks the argument. It is null until the
    // first scan has reported a list.
    if (mDevices == null || mDevices.size() == 0) {
      Log.e(TAG, "onManagerDevicesFound devices 为空，直接return 跳过");
      return;
    }
    // If the target is already the connected device, success is reported immediately when the
    // device still reports connected, otherwise the failure timer is armed. If the target is
    // absent from the list, the address stays set for the 4 s check in onMethodCall.
    if (!TextUtils.isEmpty(currentDeviceAddress)) {
      Log.e(TAG, "onManagerDevicesFound currentDeviceAddress=" + currentDeviceAddress);

      // 需要连接的设备是否已经连接 ？
      if (isConnected && cunnectDevice != null) {

        // 如果需要连接的设备和已经连接的设备一致，则直接返回
        if (TextUtils.equals(currentDeviceAddress, cunnectDevice.getDeviceMAC())) {
          Log.e(TAG, "点击的是当前已经连接的设备，则直接返回连接成功");

          // Asks the device object itself, since the isConnected field can still be true after
          // cunnectDevice lost its link.
          if (cunnectDevice.isConnected()) {

            currentDeviceAddress = null;
            callBackToFlutter(LFCallBackFlutterBean.STATE_CONNECT_OK, blueDeviceToJsonString(cunnectDevice));
          } else {
            Log.e(TAG, "点击的是当前已经连接的设备，但是已经断开，则返回断开");
            showConnectError();
          }

          return;
        }
      }

      for (BlueDevice temp : devices) {
        if (temp.getDeviceMAC().equals(currentDeviceAddress)) {
          Log.e(TAG, "onManagerDevicesFound currentDeviceAddress ok ^_^");

          HandlerUtil.removeCallbacks(errorRunnable);

          setBTips(true);
          if (isConnected) {
            if (cunnectDevice != null && cunnectDevice != temp) {
              Log.e(TAG, "connectDevice disconnect");
              this.disconnect(false);
            }
          }
          Log.e(TAG, "connectDevice  start");
          if (mBlueManager != null) {
            try {
              mBlueManager.connectDevice(temp);
              currentDeviceAddress = null;
              Log.e(TAG, "currentDeviceAddress = null success");
            } catch (Exception e) {
              Log.e(TAG, "************** connectDevice Exception *************");
            }
          }
          break;
        }
      }
    }
  }


  /**
   * Uses the looper of the thread that constructs the plugin; it runs only the execRepeat reset
   * and the 4 s check, while errorRunnable goes through HandlerUtil.
   */
  private Handler mHandler = new Handler();
  private Runnable errorRunnable = new Runnable() {
    // The failure event carries the tapped address, or else lastDeviceAddress, wrapped as a device
    // with an empty type. Tips are then re-enabled and both addresses cleared.
    @Override
    public void run() {
      Log.e(TAG, "onManagerDevicesFound error errorRunnable");
      BlueDevice device = new BlueDevice();
      device.setDeviceMAC(currentDeviceAddress != null ? currentDeviceAddress : lastDeviceAddress);
      device.setDeviceType("");
      String value = blueDeviceToJsonString(device);
      callBackToFlutter(LFCallBackFlutterBean.STATE_CONNECT_FAIL, value);
      setBTips(true);
      lastDeviceAddress = null;
      currentDeviceAddress = null;
    }
  };

  /**
   * Removing before posting keeps a single timer: calls at 0 s and 3 s yield one failure event at
   * 8 s.
   */
  private void showConnectError() {
    Log.e(TAG, "onManagerDevicesFound showConnectError");
    HandlerUtil.removeCallbacks(errorRunnable);
    HandlerUtil.postDelay(errorRunnable, 5 * 1000);
  }

  /**
   * True for six seconds after execRepeat starts a scan.
   */
  private boolean isExecuting = false;

  /**
   * Each entry is {deviceName: device type, deviceMAC}. The connected device is placed first when
   * the scan missed it, so Flutter still lists it. While mDevices is null the exception is caught
   * and no list is sent.
   */
  private void sendDevicesList() {
    try {
      JSONArray jsonArray = new JSONArray();
      // 如果是当前已经连接的设备，但是列表中没有，则加进去列表
      if (isAddCurDevice()) {
        JSONObject obj = new JSONObject();
        obj.putOpt("deviceName", cunnectDevice.getDeviceType());
        obj.putOpt("deviceMAC", cunnectDevice.getDeviceMAC());
        jsonArray.put(obj);
      }

      for (int i = 0; i < mDevices.size(); i++) {
        JSONObject obj = new JSONObject();
        obj.putOpt("deviceName", mDevices.get(i).getDeviceType());
        obj.putOpt("deviceMAC", mDevices.get(i).getDeviceMAC());
        jsonArray.put(obj);
      }

      String jsrs = jsonArray.toString();

      Log.e(TAG, "android sendDevicesList:" + jsrs);
      callBackToFlutter(LFCallBackFlutterBean.STATE_DEVICE_LIST, jsrs);

    } catch (Exception e) {

    }
  }

  /**
   * 判断当前连接的电子标是否需要添加到搜索出来的列表中去
   */
  private boolean isAddCurDevice() {
    // True only when a device is connected and its MAC appears nowhere in mDevices.
    if (cunnectDevice == null) {
      return false;
    }
    for (int i = 0; i < mDevices.size(); i++) {
      if (cunnectDevice.getDeviceMAC().equals(mDevices.get(i).getDeviceMAC())) {
        return false;
      }
    }
    return true;
  }

  /**
   * 获取当前连接的设备 json字符串
   */
  public String getCurConnectedDevice() {
    // Returns an empty string when nothing is connected.
    Log.e(TAG, "getCurConnectedDevice cunnectDevice=" + blueDeviceToJsonString(cunnectDevice));
    return blueDeviceToJsonString(cunnectDevice);
  }

  /**
   * 设备转成 json 字符串
   *
   * @param device 设备对象
   */
  private String blueDeviceToJsonString(BlueDevice device) {
    // The deviceName key carries the device type, matching the entries built in sendDevicesList.
    if (device == null) {
      return "";
    }
    try {

      JSONObject obj = new JSONObject();
      obj.putOpt("deviceName", device.getDeviceType());
      obj.putOpt("deviceMAC", device.getDeviceMAC());
      String jsrs = obj.toString();
      return jsrs;
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * 连接成功后回调
   *
   * @param device 设备对象
   */
  @Override
  public void onManagerDeviceConnected(BlueDevice device) {

    Log.e(TAG, "onManagerDeviceConnected begin getDeviceMAC=" + device.getDeviceMAC());

    // 记住最后一次连接的 MAC
    SharedPreferences.Editor editor = preferences.edit();
    // commit writes synchronously, so a later connectLastDevice reads this MAC.
    editor.putString(ANDROID_LAST_LF_BLUE_MAC, device.getDeviceMAC());
    editor.commit();

    isConnected = true;
    cunnectDevice = device;
    // Clearing the target stops the 4 s check in onMethodCall from arming a failure.
    currentDeviceAddress = null;
    callBackToFlutter(LFCallBackFlutterBean.STATE_CONNECT_OK, blueDeviceToJsonString(device));

    Log.e(TAG, "onManagerDeviceConnected end");
  }

  /**
   * 连接失败后回调
   *
   * @param device 设备对象
   */
  @Override
  public void onManagerDeviceConnectFailed(BlueDevice device) {
    Log.e(TAG, "onManagerDeviceConnectFailed begin getDeviceMAC=" + device.getDeviceMAC());

    // cunnectDevice keeps whatever device it held before.
    isConnected = false;
    callBackToFlutter(LFCallBackFlutterBean.STATE_CONNECT_FAIL, blueDeviceToJsonString(device));

    Log.e(TAG, "onManagerDeviceConnectFailed end");
  }

  /**
   * 从发现的列表中移除设备
   *
   * @param device 设备对象
   */
  void removeDeviceFromList(BlueDevice device) {
    // Removes only the first entry with a matching MAC, changing the list the scan callback handed
    // over.
    for (int i = 0; i < mDevices.size(); i++) {
      if (mDevices.get(i).getDeviceMAC().equals(device.getDeviceMAC())) {
        mDevices.remove(i);
        break;
      }
    }
  }

  /**
   * 连接丢失
   *
   * @param device 设备对象
   */
  @Override
  public void onManagerDeviceDisconnected(BlueDevice device) {
    Log.e(TAG, "onManagerDeviceDisconnected begin getDeviceMAC=" + device.getDeviceMAC());
    // State is reset before the event so a hasConnected query made in response already sees false.
    isConnected = false;
    cunnectDevice = null;
    callBackToFlutter(LFCallBackFlutterBean.STATE_CONNECT_LOST, blueDeviceToJsonString(device));

    // 从蓝牙列表中移除该设备，不显示绑定提示时除外
    if (mBTips ) {
      removeDeviceFromList(device);
    }

    sendDevicesList();

    Log.e(TAG, "onManagerDeviceDisconnected end");
  }

  /**
   * 设备测量状态
   *
   * @param device 设备对象
   * @param state  测量状态
   */
  @Override
  public void onScanStateWithDevice(BlueDevice device, String state) {
    // The state string is forwarded unchanged; the device argument is not sent.
    callBackToFlutter(LFCallBackFlutterBean.STATE_DEVICE_STATE, state);
  }

  /**
   * 背膘测量结果
   *
   * @param device 设备对象
   * @param value  测量结果
   */
  @Override
  public void onBackFatWithDevice(BlueDevice device, String value) {
    // The backfat value is forwarded as the event message without parsing.
    callBackToFlutter(LFCallBackFlutterBean.STATE_BACKFAT, value);
  }


  /**
   * 低频电子标读取结果
   *
   * @param device 设备对象
   * @param value  数据读取结果
   */
  @Override
  public void onEarTagWithDevice(BlueDevice device, String value) {
    Log.e(TAG, "onEarTagWithDevice earTag=" + value);
    // The ear tag string is forwarded as the event message without parsing.
    callBackToFlutter(LFCallBackFlutterBean.STATE_EARTAG, value);
  }

  /**
   * 插件依附到flutter engine
   *
   * @param flutterPluginBinding 插件绑定对象
   */
  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    // The method channel is "com.valderex.method/" plus LFNAME and the event channel
    // "com.valderex.event/" plus LFNAME. The sink is static and set only while Dart listens.
    final BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();

    // method channel
    channel = new MethodChannel(messenger, "com.valderex.method/" + LFNAME);
    channel.setMethodCallHandler(this);

    // event channel
    final EventChannel eventChannel = new EventChannel(messenger, "com.valderex.event/" + LFNAME);
    eventChannel.setStreamHandler(
            new EventChannel.StreamHandler() {
              @Override
              public void onListen(Object o, EventChannel.EventSink eventSink) {
                Log.w(TAG, "android adding listener");
                sEvents = eventSink;
              }

              @Override
              public void onCancel(Object o) {
                Log.w(TAG, "android cancelling listener");
                sEvents = null;
              }
            }
    );
  }

  /**
   * 插件从flutter engine中移除
   *
   * @param binding 插件绑定对象
   */
  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel = null;
  }

  // 关联到activity
  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    // Must be set before init, since init builds BlueManager and preferences from it.
    mContext = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // Until reattach, code paths that create BlueManager or the dialog receive a null context.
    mContext = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    mContext = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    mContext = null;
  }
}
