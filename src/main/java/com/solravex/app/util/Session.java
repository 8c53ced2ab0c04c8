/*
 * Keeps the login token and a snapshot of user fields in a private SharedPreferences file and
 * reads each back with an empty-string or zero default. save writes everything in one edit;
 * updateVip changes only the VIP fields; clear wipes all keys. Writes use apply, so they are
 * visible in memory at once and reach disk later.
 */
package com.solravex.app.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** 本地保存 token 与用户信息 */
public class Session {
    private static final String SP = "solravex_session";
    private final SharedPreferences sp;

    public Session(Context ctx) {
        sp = ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    /**
     * user must be non-null. Fields missing from it are stored as 0 or "" through the opt getters.
     */
    public void save(String token, JSONObject user) {
        sp.edit()
                .putString("token", token)
                .putInt("user_id", user.optInt("user_id"))
                .putString("user_name", user.optString("user_name"))
                .putString("user_avatar", user.optString("user_avatar"))
                .putInt("vip", user.optInt("vip"))
                .putString("vip_end_time", user.optString("vip_end_time"))
                .apply();
    }

    public String token() { return sp.getString("token", ""); }
    /**
     * Logged in means a non-empty token, so clear() logs the user out.
     */
    public boolean isLogin() { return !token().isEmpty(); }
    public String userName() { return sp.getString("user_name", ""); }
    public String userAvatar() { return sp.getString("user_avatar", ""); }
    /**
     * Only the stored value 1 counts as VIP; 0, 2 or a missing key do not.
     */
    public boolean isVip() { return sp.getInt("vip", 0) == 1; }
    public String vipEndTime() { return sp.getString("vip_end_time", ""); }

    /** 仅更新 VIP 状态 */
    public void updateVip(int vip, String endTime) {
        sp.edit().putInt("vip", vip).putString("vip_end_time", endTime).apply();
    }

    public void clear() { sp.edit().clear().apply(); }
}
