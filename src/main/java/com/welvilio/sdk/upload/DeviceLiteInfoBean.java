/*
 * Carries the device block of an upload request, adding a device id, brand, model, major OS
 * version and OS type to DeviceInfoBase, each written by Gson under a short key.
 */
package com.welvilio.sdk.upload;

import com.welvilio.sdk.agent.business.entity.DeviceInfoBase;
import com.google.gson.annotations.SerializedName;

public class DeviceLiteInfoBean extends DeviceInfoBase {

    @SerializedName("di")
    public String deviceId;

    // 品牌名称
    @SerializedName("bn")
    public String brandName;

    // 设备型号
    @SerializedName("m")
    public String model;

    // 系统版本
    @SerializedName("omv")
    public String osMajorVersion;

    // 系统类型
    @SerializedName("ot")
    public int osType;

    @Override
    public String toString() {
        // Only this class's five fields are printed; nothing inherited from DeviceInfoBase appears
        // in the text.
        final StringBuffer sb = new StringBuffer("DeviceLiteInfoBean{");
        sb.append("deviceId='").append(deviceId).append('\'');
        sb.append(", mBrandName='").append(brandName).append('\'');
        sb.append(", mModel='").append(model).append('\'');
        sb.append(", osMajorVersion='").append(osMajorVersion).append('\'');
        // Appended without quotes because it is an int.
        sb.append(", osType=").append(osType);
        sb.append('}');
        return sb.toString();
    }
}
