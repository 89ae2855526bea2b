/*
 * Handles the auth result that the server pushes after sign-in, and loads the signed-in user's
 * profile. handle quits the connection on any code other than CODE_100, such as the 402 pushed
 * when the same account signs in on another connection. loadUserInfo asks for the profile of
 * UserInfoBean's id and stores the nickname.
 */
package com.elritra.ailove.moe.handler.user;

import com.elritra.ailove.moe.handler.HandlerExecutor;
import com.elritra.ailove.moe.network.ClientService;
import com.elritra.ailove.moe.network.MConstant;
import com.elritra.ailove.moe.network.bean.UserInfoBean;
import com.elritra.ailove.moe.network.client.NettyClient;
import com.elritra.ailove.moe.network.client.feature.CommandFeature;
import com.elritra.ailove.moe.network.utils.Command;
import com.elritra.ailove.moe.network.v1.ImClient;

/**
 * 登录后服务器推送的认证结果：非 CODE_100（如在别处登录）则退出
 */
public class ResAuthHandler implements HandlerExecutor.ResHandler {
    @Override
    public void handle(Command command) {
        // optInt gives 0 for a missing code, so a push without a code also signs out.
        if (command.getIntParam("code") != MConstant.CODE_100) {
            ImClient.log(NettyClient.TAG, "auth lost: " + command.getStringParam("msg"));
            // NettyClientTest expects this quit to leave the saved password cleared while the
            // account stays.
            NettyClient.instance().disConnectWithQuit();
        }
    }

    public static void loadUserInfo() {
        // hasResponse below blocks this thread for up to three seconds.
        CommandFeature feature = ClientService.userInfo(UserInfoBean.getId());
        // On timeout or any code other than CODE_100, the stored nickname keeps its old value.
        if (feature.hasResponse() && feature.getResponse().getIntParam("code") == MConstant.CODE_100) {
            UserInfoBean.setNickname(feature.getResponse().getStringParam("nickname"));
        }
    }
}
