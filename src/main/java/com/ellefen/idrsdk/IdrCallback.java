/*
 * ICommon gets only a status code; IOcr gets either the reply text or an error code.
 */
package com.ellefen.idrsdk;

/**
 * 回调接口
 */
public interface IdrCallback {

    interface ICommon {
        /** 0 means passed, any other value is an error code. */
        void onError(int code);
    }

    interface IOcr {
        void onResult(String json);

        void onError(int code);
    }

}
