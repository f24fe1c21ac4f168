// Stand-in for the face-verification SDK's ZIMFacade (a sign-in service that is not rebuilt here):
// install() readies it for the context, getMetaInfos() gives this device's facts, and verify()
// cannot scan a face here, so it answers that verification is not available.
package com.alipay.face.api;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class ZIMFacade {
    /** The code verify() answers: no face verification on this host. */
    public static final int CODE_NOT_AVAILABLE = 1001;

    private static boolean installed;

    private final Context context;

    ZIMFacade(Context context) {
        this.context = context;
    }

    public static void install(Context context) {
        installed = context != null;
    }

    public static Map<String, Object> getMetaInfos(Context context) {
        Map<String, Object> infos = new HashMap<>();
        infos.put("model", Build.MODEL);
        infos.put("osVersion", Build.VERSION.RELEASE);
        infos.put("packageName", context.getPackageName());
        infos.put("installed", installed);
        return infos;
    }

    public void verify(String certifyId, boolean useVideo, ZIMCallback callback) {
        ZIMResponse response = new ZIMResponse();
        response.code = CODE_NOT_AVAILABLE;
        response.reason = installed ? "not available" : "not installed";
        response.msg = "face verification of " + certifyId + " is not available on this host";
        callback.response(response);
    }
}
