/*
 * Holds sign-in credentials and the auto-login flag, and stores them in the private
 * SharedPreferences file auth_user. getAuthUser rebuilds a user from that file, save writes all
 * three values, and clearUserToken removes only the password. All storage goes through
 * MOEApplication.application, so these calls work only after onCreate has set that field.
 */
package com.elritra.ailove.moe.network.v1;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elritra.ailove.MOEApplication;

/**
 * 登录账号，保存在 SharedPreferences
 */
public class AuthUser {
    private static final String PREFS = "auth_user";
    private final String account;
    private final String password;
    /**
     * Not final: set through setAutoLogin or by getAuthUser, and false for a user made with the
     * constructor.
     */
    private boolean autoLogin;

    public AuthUser(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public static AuthUser getAuthUser() {
        SharedPreferences prefs = prefs();
        String account = prefs.getString("account", null);
        // Without a saved account there is no user, even if a password or flag is still stored.
        if (account == null) {
            return null;
        }
        // After clearUserToken the password comes back as null, while the account and the flag
        // remain.
        AuthUser authUser = new AuthUser(account, prefs.getString("password", null));
        authUser.autoLogin = prefs.getBoolean("autoLogin", false);
        return authUser;
    }

    /**
     * 清除保存的密码，之后不再自动登录
     */
    public static void clearUserToken() {
        // commit writes synchronously, so a getAuthUser right after it already sees the change.
        prefs().edit().remove("password").commit();
    }

    public void save() {
        // All three values go in one commit, so a user saved with auto-login off overwrites a
        // stored true.
        prefs().edit().putString("account", account).putString("password", password)
                .putBoolean("autoLogin", autoLogin).commit();
    }

    private static SharedPreferences prefs() {
        return MOEApplication.application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isAccount() {
        // True only for a non-null, non-empty account.
        return !TextUtils.isEmpty(account);
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    @Override
    public String toString() {
        // The password is left out, so logging a user does not show it.
        return "AuthUser{account=" + account + ", autoLogin=" + autoLogin + "}";
    }
}
