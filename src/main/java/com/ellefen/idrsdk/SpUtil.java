/*
 * Stores a token and its expiry value in a private SharedPreferences file named "MoIDR". Writes
 * use apply, so they reach disk asynchronously, but reads through the same preferences see the new
 * value at once. If nothing has been saved, the token reads as an empty string and the expiry as
 * 0.
 */
package com.ellefen.idrsdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * description: 数据存储工具
 */
final class SpUtil {

    private static final String KEY_TOKEN = "key_token";
    private static final String KEY_TOKEN_EXPIRE = "key_token_expire";

    private final SharedPreferences mPreferences;

    public SpUtil(Context context) {
        mPreferences = context.getSharedPreferences("MoIDR", Context.MODE_PRIVATE);
    }

    public void saveToken(String token) {
        mPreferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public String getToken() {
        return mPreferences.getString(KEY_TOKEN, "");
    }

    public void saveTokenExpire(long expire) {
        mPreferences.edit().putLong(KEY_TOKEN_EXPIRE, expire).apply();
    }

    public long getTokenExpire() {
        return mPreferences.getLong(KEY_TOKEN_EXPIRE, 0);
    }

}
