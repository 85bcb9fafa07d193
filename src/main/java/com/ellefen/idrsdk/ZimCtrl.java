/*
 * Runs two identity checks against the service: a face check using ZIMFacade, and a
 * name-plus-ID-number check. verifyFace installs the SDK and reads device meta info. It then makes
 * a blocking request for a certifyId, starts the SDK face capture, and on SDK codes 1000 or 2006
 * asks the server asynchronously for the final verdict. verifyID makes one blocking request. Both
 * flows report every outcome through ICommon.onError: 0 means passed, and server codes are mapped
 * by wrapErr. Because of the blocking calls, the calling thread waits until the server replies or
 * a timeout fires.
 */
package com.ellefen.idrsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.alipay.face.api.ZIMFacade;
import com.alipay.face.api.ZIMFacadeBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * description: 支付宝ZIM服务控制器
 */
public class ZimCtrl {

    /**
     * This is the same tag string as OcrCtrl's.
     */
    private static final String TAG = "-#- MoIDR";

    // 获取认证CertifyId
    private static final String API_FACE_VERIFY = "/model/api/face/initFaceVerify";

    // 查询刷脸结果
    private static final String API_GET_FACE_VERIFY_INFO = "/model/api/face/describeFaceVerify";

    // 二要素实人认证
    private static final String API_ID_VERIFY = "/model/api/face/id2MetaVerify";

    // 认证场景ID（占位值，需替换为实际配置）
    private static final long SCENE_ID = 0L;

    /**
     * One client serves all three endpoints: 10 seconds to connect and 60 seconds to read or
     * write, which also caps how long the blocking calls can hold the caller.
     */
    private final OkHttpClient mHttpClient;
    private final Gson mGson;

    private ZimCtrl() {
        mHttpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
        mGson = new Gson();
    }

    // 服务地址，系统属性 idr.api.url 可覆盖
    static String apiUrl() {
        // The property is read on every call, so setting it at runtime changes the very next
        // request, including OcrCtrl's requests. If the property is unset, the default address is
        // used.
        return System.getProperty("idr.api.url", "https://idr-api.example:8020");
    }

    public static ZimCtrl getInstance() {
        return Inner.INSTANCE;
    }

    private static class Inner {
        private static final ZimCtrl INSTANCE = new ZimCtrl();
    }

    /**
     * 支付宝刷脸身份核验
     * @param context activity或application级别context均可
     * @param certName 姓名
     * @param certNo 身份证号
     * @param landScreen 是否为横屏，true为横屏
     * @param iCommon 回调
     */
    public void verifyFace(Context context, String certName, String certNo, boolean landScreen, IdrCallback.ICommon iCommon) {
        // A null context gets 10001 before any SDK or network work starts.
        if (context == null) {
            Log.w(TAG, "verifyFace: context is null!");
            iCommon.onError(10001);
            return;
        }

        // The application context is used so the SDK calls below get a context that is not tied to
        // an Activity's lifetime.
        context = context.getApplicationContext();
        ZIMFacade.install(context);
        // This meta info is sent to the server as metaInfo in getCertifyIdFromServer.
        String metaInfos = ZIMFacade.getMetaInfos(context);

        // This call blocks the current thread and returns null on any network, body or parse
        // failure.
        ApiResult.FaceVerifyResult certResult = getCertifyIdFromServer(metaInfos, certName, certNo);

        // A null result, success=false or missing data all end in 10002 in the else branch.
        if (certResult != null && certResult.success && certResult.data != null) {
            String certifyId = null;
            if (certResult.data.resultObject != null) {
                certifyId = certResult.data.resultObject.certifyId;
            }
            // The server answered but gave no certifyId, so its code goes through wrapErr: "403"
            // becomes 403, and "abc" becomes 500.
            if (certifyId == null) {
                Log.w(TAG, "verifyFace: certifyId is null!");
                iCommon.onError(wrapErr(certResult.data.code));
                return;
            }

            Map<String,String> extParams = new HashMap<>();
            extParams.put("ext_params_key_use_video", "false"); // 不采集视频
            String orientation = landScreen ? "ext_params_val_screen_land" : "ext_params_val_screen_port";
            extParams.put("ext_params_key_screen_orientation", orientation); // 屏幕方向

            ZIMFacade zimFacade = ZIMFacadeBuilder.create(context);
            // The lambda needs an effectively final copy, because certifyId is reassigned above.
            final String finalCertifyId = certifyId;
            zimFacade.verify(certifyId, true, extParams, response -> {
                Log.d(TAG, "verifyFace: " + response.code);
                // Only SDK codes 1000 and 2006 lead to a server query. Every other code is
                // reported as 403 without asking the server.
                if (response.code == 1000 || response.code == 2006) {
                    getFinalResultInfo(finalCertifyId, iCommon);
                } else {
                    iCommon.onError(403);
                }
                return true;
            });
        } else {
            Log.w(TAG, "verifyFace: certResult is null!");
            iCommon.onError(10002);
        }

    }

    /**
     * 二要素实人认证
     * @param certName 姓名
     * @param certNo 身份证号
     * @param iCommon 回调
     */
    public void verifyID(String certName, String certNo, IdrCallback.ICommon iCommon) {
        // paramType is always "normal"; only the name and number vary.
        ApiParam.IDVerifyParam param = new ApiParam.IDVerifyParam();
        param.paramType = "normal";
        param.identifyNum = certNo;
        param.userName = certName;

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toJson());
        Request request = new Request.Builder()
                .url(apiUrl() + API_ID_VERIFY)
                .header("Api-Token", AESUtil.genAPIToken())
                .post(requestBody)
                .build();

        // execute() blocks, and try-with-resources closes the response on every path, including
        // the early returns.
        try (Response response = mHttpClient.newCall(request).execute()) {
            if (response.body() == null) {
                Log.w(TAG, "verifyID: response body is null!");
                iCommon.onError(10002);
                return;
            }
            String json = response.body().string();
            Log.d(TAG, String.format("verifyID: %s", json));
            ApiResult.IDVerifyResult result = mGson.fromJson(json, ApiResult.IDVerifyResult.class);
            // Gson returns null for an empty body, which lands here as 10002.
            if (result == null || !result.success || result.data == null) {
                Log.w(TAG, "verifyID: result is null!");
                iCommon.onError(10002);
                return;
            }

            // Only bizCode "1" counts as passed and is reported as 0. Anything else, including a
            // missing resultObject, goes through wrapErr.
            if (result.data.resultObject != null && "1".equals(result.data.resultObject.bizCode)) {
                iCommon.onError(0);
            } else {
                iCommon.onError(wrapErr(result.data.code));
            }

        } catch (Exception e) {
            // Any exception here, including a JSON syntax error, gives 99999. In
            // getFinalResultInfo the same parse error gives 10002.
            Log.e(TAG, "verifyID: ", e);
            iCommon.onError(99999);
        }
    }

    /**
     * This method never throws. It returns the parsed result, or null when the body is missing,
     * the request fails or parsing fails.
     */
    private ApiResult.FaceVerifyResult getCertifyIdFromServer(String metaInfos, String certName, String certNo) {
        ApiParam.FaceVerifyParam param = new ApiParam.FaceVerifyParam();
        param.sceneId = SCENE_ID;
        // The order number is "face" followed by the current epoch milliseconds, so two calls in
        // the same millisecond send the same value.
        param.outerOrderNo = "face" + System.currentTimeMillis();
        param.productCode = "ID_PRO";
        param.certType = "IDENTITY_CARD";
        param.certName = certName;
        param.certNo = certNo;
        param.metaInfo = metaInfos;

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toJson());
        Request request = new Request.Builder()
                .url(apiUrl() + API_FACE_VERIFY)
                .header("Api-Token", AESUtil.genAPIToken())
                .post(requestBody)
                .build();

        // The response is closed by try-with-resources after its body is read.
        try (Response response = mHttpClient.newCall(request).execute()) {
            if (response.body() == null) {
                Log.w(TAG, "getCertifyIdFromServer: response body is null!");
                return null;
            }
            String json = response.body().string();
            Log.d(TAG, String.format("getCertifyIdFromServer: %s", json));
            return mGson.fromJson(json, ApiResult.FaceVerifyResult.class);
        } catch (Exception e) {
            Log.e(TAG, "getCertifyIdFromServer: ", e);
            return null;
        }
    }

    // 查询刷脸结果
    private void getFinalResultInfo(String certifyId, IdrCallback.ICommon iCommon) {
        // This runs from the SDK verify callback with the certifyId that the server issued in
        // getCertifyIdFromServer.
        ApiParam.GetFaceInfoParam param = new ApiParam.GetFaceInfoParam();
        param.sceneId = SCENE_ID;
        param.certifyId = certifyId;

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toJson());
        Request request = new Request.Builder()
                .url(apiUrl() + API_GET_FACE_VERIFY_INFO)
                .header("Api-Token", AESUtil.genAPIToken())
                .post(requestBody)
                .build();

        // The request is asynchronous, so iCommon receives the final verdict on an OkHttp worker
        // thread.
        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "getFinalResultInfo: ", e);
                call.cancel();
                iCommon.onError(99999);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                if (response.body() == null) {
                    Log.w(TAG, "getFinalResultInfo: response body is null!");
                    iCommon.onError(10002);
                    return;
                }

                try {
                    String json = response.body().string();
                    Log.d(TAG, String.format("onResponse: getFinalResultInfo > %s", json));
                    ApiResult.GetFaceInfoResult result = mGson.fromJson(json, ApiResult.GetFaceInfoResult.class);

                    if (result == null || !result.success || result.data == null) {
                        Log.w(TAG, "getFinalResultInfo: response is not success!");
                        iCommon.onError(10002);
                        return;
                    }

                    // Only passed equal to "T" counts as success and is reported as 0. Any other
                    // value, or a missing resultObject, goes through wrapErr.
                    if (result.data.resultObject != null && "T".equals(result.data.resultObject.passed)) {
                        iCommon.onError(0);
                    } else {
                        iCommon.onError(wrapErr(result.data.code));
                    }
                } catch (IOException | JsonParseException e) {
                    Log.e(TAG, "onResponse: getFinalResultInfo ", e);
                    iCommon.onError(10002);
                }
            }
        });
    }

    /**
     * Only "400", "401", "403", "418" and "424" pass through as their integer values. Null, empty
     * or any other string, such as "404", becomes 500.
     */
    private int wrapErr(String code) {
        if (TextUtils.isEmpty(code)) {
            return 500;
        }

        switch (code) {
            case "401":
                return 401;
            case "403":
                return 403;
            case "400":
                return 400;
            case "418":
                return 418;
            case "424":
                return 424;
            default:
                return 500;
        }
    }

}
