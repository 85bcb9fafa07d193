/*
 * Request bodies for the ID and face calls. Each subclass of Base serializes itself through one
 * shared Gson, so field names become the JSON keys in declared order, and null fields are left
 * out.
 */
package com.ellefen.idrsdk;

import com.google.gson.Gson;

/**
 * description: 接口请求参数
 */
final class ApiParam {

    private static final Gson GSON = new Gson();

    abstract static class Base {
        String toJson() {
            return GSON.toJson(this);
        }
    }

    static class IDVerifyParam extends Base {
        String paramType;
        String identifyNum;
        String userName;
    }

    static class FaceVerifyParam extends Base {
        long sceneId;
        String outerOrderNo;
        String productCode;
        String certType;
        String certName;
        String certNo;
        String metaInfo;
    }

    static class GetFaceInfoParam extends Base {
        long sceneId;
        String certifyId;
    }

}
