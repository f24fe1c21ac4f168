package com.valderex.selrelia.helper;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 权限申请辅助类
 */
public class EasyPermissionsHelper {

    /**
     * 接管申请权限的回调方法
     *
     * @param requestCode  回调码
     * @param permissions  权限
     * @param grantResults 权限申请结果
     * @param object       当前对象
     */
    public static void takeOverPermissionsResult(int requestCode, @NonNull String[] permissions,
                                                 @NonNull int[] grantResults, Object... object) {
        // Call from the host's onRequestPermissionsResult. The receivers passed in object get the
        // granted and denied lists for requestCode.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, object);
    }

    /**
     * 此方法将判断用户是否已经通过了此权限
     *
     * @param context 上下文
     * @param perms   权限集合
     * @return true=已通过；false=未通过
     */
    public static boolean hasPermissions(@NonNull Context context, @NonNull String... perms) {
        // True only when every permission in perms is already held.
        return EasyPermissions.hasPermissions(context, perms);
    }

    /**
     * 请求特定权限，要求来自一个Activity
     *
     * @param activity    申请权限的activity
     * @param rationale   申请权限失败后对用户提供的提示内容
     * @param requestCode 回调码
     * @param perms       需要申请的权限
     */
    public static void requestPermissions(@NonNull Activity activity, @NonNull String rationale,
                                          int requestCode, @NonNull String... perms) {
        // The rationale is shown to the user if the permission was refused before. The result
        // arrives with the same requestCode.
        EasyPermissions.requestPermissions(activity, rationale, requestCode, perms);
    }

    /**
     * 请求特定权限，要求来自一个Fragment
     *
     * @param fragment    申请权限的Fragment
     * @param rationale   申请权限失败后对用户提供的提示内容
     * @param requestCode 回调码
     * @param perms       需要申请的权限
     */
    public static void requestPermissions(@NonNull Fragment fragment,
                                          @NonNull String rationale, int requestCode, @NonNull String... perms) {
        // Same as the Activity version, but the result is delivered to the Fragment.
        EasyPermissions.requestPermissions(fragment, rationale, requestCode, perms);
    }

}
