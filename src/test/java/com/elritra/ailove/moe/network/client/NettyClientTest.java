/*
 * Drives the real NettyClient singleton against a local ChatServer on MConstant.TCP_PORT that
 * knows two accounts, with ids 1 and 2. The tests cover sign-in results, saved credentials,
 * auto-login at startup, reconnects after missed pings, pausing the heartbeat, forced sign-out
 * when the account signs in elsewhere, sign-out cleanup, and line decoding. Each test starts a
 * fresh server and quits the client afterwards. Because the client is a singleton, that quit is
 * what keeps one test's state out of the next.
 */
package com.elritra.ailove.moe.network.client;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import chatserver.ChatServer;

import com.elritra.ailove.MOEApplication;
import com.elritra.ailove.moe.handler.HandlerExecutor;
import com.elritra.ailove.moe.handler.message.ResSyncHandler;
import com.elritra.ailove.moe.network.MConstant;
import com.elritra.ailove.moe.network.bean.UserInfoBean;
import com.elritra.ailove.moe.network.client.NettyClient.ClientState;
import com.elritra.ailove.moe.network.client.codec.InDecodeHandler;
import com.elritra.ailove.moe.network.utils.Command;
import com.elritra.ailove.moe.network.v1.AuthUser;
import com.elritra.ailove.moe.network.v1.MoeResponse;

import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NettyClientTest {
    private ChatServer server;
    /**
     * Same instance in every test, so state carries over unless stop resets it.
     */
    private final NettyClient client = NettyClient.instance();

    @Before
    public void startServer() throws Exception {
        // Accounts come in triples of account, password and nickname; the first triple gets id 1
        // and the second id 2.
        server = new ChatServer(MConstant.TCP_PORT, "alice", "secret", "Alice", "bob", "pw", "Bob");
        server.start();
    }

    @After
    public void stop() throws Exception {
        client.disConnectWithQuit();
        server.close();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms for up to 300 tries, about 30 seconds, then asserts once more so that
        // a timeout fails the test.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    private boolean serverGets(String part, int seconds) throws InterruptedException {
        // Takes received lines in order, consuming them, until one contains part or none arrives
        // within the given seconds; the timeout restarts for each line.
        for (String line; (line = server.received.poll(seconds, TimeUnit.SECONDS)) != null; ) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private void signIn() {
        assertEquals(MConstant.CODE_100, client.connectOnece(new AuthUser("bob", "pw")).getCode());
        // Drops the lines sent while signing in, so later checks see only what follows.
        server.received.clear();
    }

    @Test
    public void appStartsAndSignsTheSavedUserInAgain() throws Exception {
        // Robolectric has already created the application, so onCreate ran once and set the static
        // field.
        assertSame(RuntimeEnvironment.getApplication(), MOEApplication.application);
        AuthUser saved = new AuthUser("alice", "secret");
        saved.setAutoLogin(true);
        saved.save();
        // Calling onCreate again takes the auto-login path, which connects on its own thread,
        // hence the polling wait.
        MOEApplication.application.onCreate();
        await(() -> client.getState() == ClientState.AUTH);
    }

    @Test
    public void signInOnce() throws Exception {
        MoeResponse response = client.connectOnece(new AuthUser("alice", "secret"));
        assertEquals(MConstant.CODE_100, response.getCode());
        assertEquals("welcome Alice", response.getMsg());
        assertEquals(ClientState.AUTH, client.getState());
        // A successful connectOnece saves the user with auto-login on, even though the AuthUser
        // passed in had it off.
        assertTrue(AuthUser.getAuthUser().isAutoLogin());
        // The first account in the server's list gets id 1, and its nickname arrives through the
        // profile request after sign-in.
        assertEquals("1", UserInfoBean.getId());
        assertEquals("Alice", UserInfoBean.getNickname());
        // The heartbeat starts after sign-in, and its first ping has to reach the server within
        // five seconds.
        assertTrue(serverGets("\"ping\"", 5));
    }

    @Test
    public void signInOnceReportsRefusalAndNoServer() throws Exception {
        MoeResponse refused = client.connectOnece(new AuthUser("alice", "wrong"));
        assertEquals(MConstant.CODE_401, refused.getCode());
        assertEquals("wrong account or password", refused.getMsg());
        // A refused sign-in saves nothing, so no user is stored afterwards.
        assertNull(AuthUser.getAuthUser());
        server.close();
        assertEquals(-3, client.connectOnece(new AuthUser("alice", "secret")).getCode());
        assertEquals(ClientState.DISCONNECT, client.getState());
    }

    @Test
    public void connectAndAuthSignsInOnlyFromDisconnect() throws Exception {
        // connectAndAuth returns only after signing in, so the state can be checked at once.
        client.connectAndAuth(new AuthUser("bob", "pw"));
        assertEquals(ClientState.AUTH, client.getState());
        assertEquals("2", UserInfoBean.getId());
        server.received.clear();
        // A second call while already signed in must send nothing; the server gets no auth line
        // within one second.
        client.connectAndAuth(new AuthUser("alice", "secret"));
        assertFalse(serverGets("\"auth\"", 1));
    }

    @Test
    public void refusedConnectAndAuthTurnsAutoLoginOff() {
        AuthUser authUser = new AuthUser("bob", "wrong");
        authUser.setAutoLogin(true);
        // A refusal turns auto-login off in the saved user, so MOEApplication's next start does
        // not retry with this password.
        client.connectAndAuth(authUser);
        assertEquals(ClientState.DISCONNECT, client.getState());
        assertFalse(AuthUser.getAuthUser().isAutoLogin());
    }

    @Test
    public void retryWhileTheServerIsDownLetsTheCallerReturn() throws Exception {
        server.close();
        AuthUser saved = new AuthUser("alice", "secret");
        saved.setAutoLogin(true);
        saved.save();
        // Runs on its own thread, so the test can see whether the call returns within five seconds
        // while the server is down.
        Thread caller = new Thread(() -> client.connectAndAuth(saved));
        caller.start();
        caller.join(5000);
        boolean returned = !caller.isAlive();
        AuthUser.clearUserToken();
        // Waits for the call to end, so it cannot reach the next test's server.
        caller.join();
        Thread.sleep(3000);
        assertTrue(returned);
    }

    @Test
    public void pingRepliesResetTheCountAndMissedPingsReconnect() throws Exception {
        signIn();
        // One fake miss; the next ping reply has to bring the count back to 0.
        client.incPingTimeOutCount();
        await(() -> client.getPingTimeOutCount() == 0);
        server.close();
        // Restarts the server on the same port, knowing only the signed-in account.
        server = new ChatServer(MConstant.TCP_PORT, "bob", "pw", "Bob");
        server.start();
        // Two fake misses on top of what the closed server caused; the test expects an auth line
        // at the new server within 30 seconds and the state back at AUTH.
        client.incPingTimeOutCount();
        client.incPingTimeOutCount();
        assertTrue(serverGets("\"auth\"", 30));
        await(() -> client.getState() == ClientState.AUTH);
    }

    @Test
    public void pausePingStopsPinging() throws Exception {
        signIn();
        client.pausePing();
        // Lets a ping already in flight finish before the queue is cleared.
        Thread.sleep(500);
        server.received.clear();
        // Four seconds is longer than one answered ping round, so a running heartbeat would have
        // sent a ping.
        assertFalse(serverGets("\"ping\"", 4));
    }

    @Test
    public void signingInElsewhereSignsOut() throws Exception {
        signIn();
        try (Socket other = new Socket("127.0.0.1", MConstant.TCP_PORT)) {
            // A second connection signs in the same account, so the server pushes auth 402 to the
            // client's connection and ResAuthHandler quits.
            other.getOutputStream().write("{\"action\":\"auth\",\"account\":\"bob\",\"password\":\"pw\"}\r\n".getBytes());
            await(() -> client.getState() == ClientState.DISCONNECT);
        }
        // The quit clears the saved password but keeps the account.
        assertNull(AuthUser.getAuthUser().getPassword());
    }

    @Test
    public void sendWritesOneLine() throws Exception {
        signIn();
        client.writeWithAuth("hello");
        // writeWithAuth sends the text as is, so the server receives the raw line.
        assertTrue(serverGets("hello", 5));
    }

    @Test
    public void signOutClearsTheCredentialAndNotifications() throws Exception {
        signIn();
        // Seeds the message-id cache and a notification to check that quitting clears both.
        ResSyncHandler.msgIdFilter.put("m1", true);
        NotificationManager notifications = (NotificationManager) MOEApplication.application
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(1, new Notification());
        client.disConnectWithQuit();
        assertEquals(0, ResSyncHandler.msgIdFilter.size());
        assertEquals(0, notifications.getActiveNotifications().length);
        // With the password cleared, connectAndAuth for the saved user stays disconnected and
        // sends no auth.
        client.connectAndAuth(AuthUser.getAuthUser());
        assertEquals(ClientState.DISCONNECT, client.getState());
        assertFalse(serverGets("\"auth\"", 1));
    }

    @Test
    public void disconnectDropsTheChannelAndTheAuthHandler() {
        signIn();
        // Unlike disConnectWithQuit, disconnect keeps the saved password, as the next steps show.
        client.disconnect();
        assertEquals(ClientState.DISCONNECT, client.getState());
        // An auth 402 arriving after disconnect must find no handler, which shows in the password
        // still being saved.
        HandlerExecutor.execute(new Command(MConstant.ACTION_RES).put(MConstant.PARAM_RESPONSE, MConstant.ACTION_AUTH)
                .put("code", MConstant.CODE_402));
        assertEquals("pw", AuthUser.getAuthUser().getPassword());
        // Writing with no channel logs the text under TAGE instead of sending it.
        client.writeWithConnect("lost");
        assertTrue(ShadowLog.getLogsForTag(NettyClient.TAGE).stream().anyMatch(log -> log.msg.equals("lost")));
    }

    @Test
    public void linesThatAreNotCommandsAreDropped() {
        EmbeddedChannel channel = new EmbeddedChannel(new InDecodeHandler());
        // Three lines: one that is not JSON, one JSON object with no action, and one valid
        // command; only the last comes out.
        channel.writeInbound("not a command", "{\"code\":1}", "{\"action\":\"res\",\"code\":100}");
        assertEquals(MConstant.CODE_100, ((Command) channel.readInbound()).getIntParam("code"));
        assertNull(channel.readInbound());
    }
}
