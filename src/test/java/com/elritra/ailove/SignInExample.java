/*
 * Signs in once with the account and password given as system properties, then prints the result.
 * If signed in, it prints the loaded profile and sends the message property as a raw line. It then
 * quits. Robolectric creates MOEApplication first, which AuthUser needs to reach
 * SharedPreferences.
 */
package com.elritra.ailove;

import com.elritra.ailove.moe.network.bean.UserInfoBean;
import com.elritra.ailove.moe.network.client.NettyClient;
import com.elritra.ailove.moe.network.v1.AuthUser;
import com.elritra.ailove.moe.network.v1.MoeResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example, not a test: the host (Robolectric) starts MOEApplication; this does the sign-in screen's part.
 * mvn -q test -Dtest=SignInExample -Daccount=alice -Dpassword=secret -Dmessage=hello
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {
    @Test
    public void run() {
        NettyClient client = NettyClient.instance();
        // connectOnece reports the outcome instead of retrying; NettyClientTest shows -3 when no
        // server answers.
        MoeResponse response = client.connectOnece(new AuthUser(System.getProperty("account"), System.getProperty("password")));
        System.out.println("sign in: " + response.getCode() + " " + response.getMsg());
        // Only AUTH means the sign-in went through; UserInfoBean holds the id and nickname that a
        // successful sign-in loaded.
        if (client.getState() == NettyClient.ClientState.AUTH) {
            System.out.println("profile: id " + UserInfoBean.getId() + ", nickname " + UserInfoBean.getNickname());
            // writeWithAuth takes plain text, so the message goes out as is, not wrapped in a
            // Command.
            client.writeWithAuth(System.getProperty("message"));
            System.out.println("sent: " + System.getProperty("message"));
        }
        // Runs whatever the outcome, so the client always ends disconnected.
        client.disConnectWithQuit();
        System.out.println("signed out: " + client.getState());
    }
}
