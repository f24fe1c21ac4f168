/*
 * Reports whether location is on: true when the GPS provider or the network provider is enabled.
 */
package com.example.valderex_flutter_kit.utils;

import android.content.Context;
import android.location.LocationManager;

/**
 * 定位服务状态
 */
public class GpsUtil {

    /**
     * 定位服务是否开启：GPS 卫星定位或 WLAN/移动网络定位任一开启即为开启
     */
    public static boolean isOPen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The check short-circuits, so the network provider is queried only when GPS is off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
