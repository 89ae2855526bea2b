/*
 * Keeps the running Application in a static field, which AuthUser and FileManager use to reach
 * SharedPreferences and the cache folder. If a saved user has auto-login on, onCreate starts a
 * connect and sign-in on a new thread.
 */
package com.elritra.ailove;

import android.app.Application;

import com.elritra.ailove.moe.network.client.NettyClient;
import com.elritra.ailove.moe.network.v1.AuthUser;

public class MOEApplication extends Application {
    public static MOEApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before getAuthUser, since getAuthUser reads SharedPreferences through this
        // field.
        application = this;
        final AuthUser authUser = AuthUser.getAuthUser();
        if (authUser != null && authUser.isAutoLogin()) {
            // connectAndAuth returns only after the sign-in attempt, as NettyClientTest checks, so
            // it runs here off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NettyClient.instance().connectAndAuth(authUser);
                }
            }).start();
        }
    }
}
