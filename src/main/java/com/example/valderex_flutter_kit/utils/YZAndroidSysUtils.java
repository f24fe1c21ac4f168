package com.example.valderex_flutter_kit.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.sensorsdata.analytics.android.autotrack.aop.SensorsDataAutoTrackHelper;

/**
 * Reports GPS state and prompts the user to enable location, but only on API 28 and above.
 */
public class YZAndroidSysUtils {
    /**
     * 获取GPS 开启状态， android 28 以上获取到的实际结果， 否则默认返回 true
     * @param context
     * @return gps open status
     */
    public static boolean isGpsOpen(Context context) {
        // Above O_MR1 (27) means API 28 and above; on older versions no check is made and GPS counts
        // as open.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O_MR1){
            return GpsUtil.isOPen(context);
        }
        return true;
    }

    /**
     * 请求获取 GPS 开启状态，android 28 以上返回 实际结果，否则默认返回 true；android 28 以上定位未开启时，弹出开启定位的 alert 提示框
     * @param activity
     * @return gps open status
     */
    public static boolean isGpsOpenWithDialog(Activity activity){
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.O_MR1){
            // The dialog is shown and false is returned at once; the result does not wait for the
            // user, and the only button merely closes the dialog.
            if (!GpsUtil.isOPen(activity)){
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("请开启定位服务才能正常使用");
                builder.setCancelable(false);
                builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                return false;
            }else {
                return true;
            }
        }  else {
            return true;
        }
    }

}
