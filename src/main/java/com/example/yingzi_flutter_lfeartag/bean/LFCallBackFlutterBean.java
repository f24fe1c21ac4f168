package com.example.yingzi_flutter_lfeartag.bean;

/**
 * An event of the LF ear-tag plugin to Flutter: a state code and its message.
 */
public class LFCallBackFlutterBean {
  // 扫描到的设备列表 (JSON array of {deviceName, deviceMAC})
  public static final int STATE_DEVICE_LIST = 0;
  // 连接成功 / 连接失败 / 连接丢失 (device JSON)
  public static final int STATE_CONNECT_OK = 1;
  public static final int STATE_CONNECT_FAIL = 2;
  public static final int STATE_CONNECT_LOST = 3;
  // 设备测量状态
  public static final int STATE_DEVICE_STATE = 4;
  // 背膘测量结果 "a/b"
  public static final int STATE_BACKFAT = 5;
  // 耳标读取结果 "ddd-dddddddddddd"
  public static final int STATE_EARTAG = 6;
  // 提示框按钮
  public static final int STATE_BTN_CANCEL = 7;
  public static final int STATE_BTN_CONFIRM = 8;

  public int code;
  public String message;
}
