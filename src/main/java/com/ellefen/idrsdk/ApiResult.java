/*
 * Gson targets for the server's replies: each result pairs the success flag with a Data envelope
 * whose code is text and whose resultObject type depends on the call.
 */
package com.ellefen.idrsdk;

/**
 * description: 接口返回结果，{"success":true,"data":{"code":"200","resultObject":{...}}}
 */
final class ApiResult {

    static class Data<T> {
        String code;
        T resultObject;
    }

    static class FaceVerifyResult {
        boolean success;
        Data<CertifyInfo> data;
    }

    static class IDVerifyResult {
        boolean success;
        Data<BizInfo> data;
    }

    static class GetFaceInfoResult {
        boolean success;
        Data<PassInfo> data;
    }

    static class CertifyInfo {
        String certifyId;
    }

    static class BizInfo {
        String bizCode;
    }

    static class PassInfo {
        String passed;
    }

}
