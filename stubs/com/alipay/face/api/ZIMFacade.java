/*
 * Stand-in for Alipay's face SDK (ZIMFacade), which no package registry serves. It is a camera
 * device plus a cloud service, so this plain stand-in only lets the SDK's code run: it describes
 * the device in its meta info and, having no camera, reports code 1000 to the verify callback.
 * Compiled for the SDK and its runs; not packed into the SDK's jar.
 */
package com.alipay.face.api;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public class ZIMFacade {

    /** What the face check reports; code 1000 means it ended normally. */
    public static class Response {
        public int code;
    }

    public interface Callback {
        boolean onResult(Response response);
    }

    ZIMFacade() {
    }

    public static void install(Context context) {
        // Nothing to set up: there is no camera or cloud service behind this stand-in.
    }

    public static String getMetaInfos(Context context) {
        try {
            return new JSONObject()
                    .put("packageName", context.getPackageName())
                    .put("deviceType", "android")
                    .put("deviceModel", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("sdkInt", Build.VERSION.SDK_INT)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void verify(String certifyId, boolean useMsgBox, Map<String, String> extParams, Callback callback) {
        Response response = new Response();
        // Reports code 1000 at once and ignores certifyId, useMsgBox and extParams, unlike the
        // real ZIMFacade, which first runs a camera face check and then reports its outcome.
        response.code = 1000;
        callback.onResult(response);
    }

}
