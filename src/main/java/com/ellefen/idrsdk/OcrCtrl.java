/*
 * Sends an image to the service's OCR endpoint and passes the raw JSON reply to the caller's
 * callback. One shared instance owns a single OkHttpClient. startOcr checks the parameters and
 * builds a multipart form holding either a URL or the file, with the file's MIME type guessed from
 * its extension. It then adds an Api-Token header and posts the form asynchronously, so the result
 * callbacks run on OkHttp's worker threads rather than the caller's thread.
 */
package com.ellefen.idrsdk;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 文字识别控制器，用于识别图片中的文字信息
 */
public final class OcrCtrl {

    /**
     * This tag string is the same as ZimCtrl's, so output from both controllers can be filtered
     * together.
     */
    private static final String TAG = "-#- MoIDR";

    // OCR url
    private static final String URL_RECOGNIZE = "/model/api/ocr/recognizeGeneral";

    /**
     * This client has default timeouts and is reused for every OCR call, so connections and its
     * thread pool are shared.
     */
    private final OkHttpClient mHttpClient;

    private OcrCtrl() {
        mHttpClient = new OkHttpClient();
    }

    /**
     * The JVM initializes Inner once, on the first call here, so INSTANCE is created lazily and
     * without explicit locking.
     */
    public static OcrCtrl getInstance() {
        return Inner.INSTANCE;
    }

    private static class Inner {

        private static final OcrCtrl INSTANCE = new OcrCtrl();

    }

    /**
     * 开启ocr识别，优先使用url，否则上传文件
     * @param ocrParam OCR参数
     * @param iOcr  ocr回调
     */
    public void startOcr(OcrParam ocrParam, IdrCallback.IOcr iOcr) {
        // A null param, or one with neither a non-empty url nor a file, gets 10001 right away on
        // the caller's thread, and no request is sent.
        if (!checkParams(ocrParam)) {
            iOcr.onError(10001);
            return;
        }

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        MultipartBody body;
        // A non-empty url takes priority, and the file is ignored even if it is also set.
        if (!TextUtils.isEmpty(ocrParam.url)) {
            body = builder.addFormDataPart("url", ocrParam.url).build();
        } else {
            String mimeType = getMimeType(ocrParam.file.getName());
            // If MediaType.parse returned null, requireNonNull would throw NullPointerException
            // here on the caller's thread instead of reaching the callback.
            RequestBody fileBody = RequestBody.create(Objects.requireNonNull(MediaType.parse(mimeType)),ocrParam.file);
            body = builder.addFormDataPart("file", ocrParam.file.getName(), fileBody).build();
        }

        // The base address comes from ZimCtrl.apiUrl, and a fresh token is generated for each
        // request.
        Request request = new Request.Builder()
                .url(ZimCtrl.apiUrl() + URL_RECOGNIZE)
                .header("Api-Token", AESUtil.genAPIToken())
                .post(body)
                .build();

        mHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "onFailure: ", e);
                // Transport failures such as no connection or a timeout all map to 99999.
                iOcr.onError(99999);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    // Any HTTP status that has a body, error statuses included, goes to onResult
                    // unparsed, so the caller has to read success from the JSON itself.
                    if (response.body() != null) {
                        // string() reads the whole body into memory and can throw IOException,
                        // which is reported as 10002.
                        String json = response.body().string();
                        Log.i(TAG, "onResponse: " + json);
                        iOcr.onResult(json);
                    } else {
                        iOcr.onError(10002);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "onResponse: ", e);
                    iOcr.onError(10002);
                }
            }
        });
    }

    private boolean checkParams(OcrParam param) {
        return param != null && (!TextUtils.isEmpty(param.url) || param.file != null);
    }

    private String getMimeType(String fileName) {
        if (fileName.endsWith(".png")) {
            return "image/png";
        } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (fileName.endsWith(".gif")) {
            return "image/gif";
        } else if (fileName.endsWith(".webp")) {
            return "image/webp";
        } else {
            return "image/*";
        }
    }

}
