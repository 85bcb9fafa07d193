/*
 * Stand-in for Alipay's face SDK (ZIMFacadeBuilder), which no package registry serves: it only
 * hands out the ZIMFacade stand-in. Compiled for the SDK and its runs; not packed into its jar.
 */
package com.alipay.face.api;

import android.content.Context;

public final class ZIMFacadeBuilder {

    private ZIMFacadeBuilder() {
    }

    public static ZIMFacade create(Context context) {
        return new ZIMFacade();
    }

}
