/*
 * Keeps one TCP connection to the chat server through a process-wide Netty singleton.
 * connectAndAuth and connectOnece open a channel whose pipeline cuts inbound bytes at CRLF and
 * decodes them as UTF-8, then authenticate through ClientService.auth. A success code saves the
 * login for auto-login, stores the user id, moves state to AUTH and resumes the shared ping
 * thread. Failures go to connectOnFailure, which can schedule a reconnect. setState keeps the
 * volatile state and the ACTION_AUTH response handler in step, and disconnect releases the event
 * loop group and channel before any new connection is built.
 */
package com.elritra.ailove.moe.network.client;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.elritra.ailove.MOEApplication;
import com.elritra.ailove.R;
import com.elritra.ailove.moe.handler.HandlerExecutor;
import com.elritra.ailove.moe.handler.message.ResSyncHandler;
import com.elritra.ailove.moe.handler.user.ResAuthHandler;
import com.elritra.ailove.moe.network.ClientService;
import com.elritra.ailove.moe.network.MConstant;
import com.elritra.ailove.moe.network.bean.UserInfoBean;
import com.elritra.ailove.moe.network.client.codec.ClientInHandler;
import com.elritra.ailove.moe.network.client.codec.InDecodeHandler;
import com.elritra.ailove.moe.network.client.codec.OutEncodeHandler;
import com.elritra.ailove.moe.network.client.codec.OutHandler;
import com.elritra.ailove.moe.network.client.feature.CommandFeature;
import com.elritra.ailove.moe.network.utils.Command;
import com.elritra.ailove.moe.network.v1.AuthUser;
import com.elritra.ailove.moe.network.v1.ImClient;
import com.elritra.ailove.moe.network.v1.MoeResponse;
import com.elritra.ailove.moe.network.v1.PingThread;
import com.elritra.ailove.utils.ThreadUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;

public class NettyClient {
    private static final int DEFAULT_BUFFER_MAX_SIZE = 20480000;  //20m
    private String host;
    private int port;
    public final static String TAG = "TCP-client";
    public final static String TAGE = "TCP-ERROR";
    public final static String TAGS = "TCP-SEND";
    // must be initialized before the singleton below is created
    private static final ByteBuf DEFAULT_DELIMITER = Unpooled.copiedBuffer(MConstant.DELIMITER.getBytes());

    /**
     * Changed only through incPingTimeOutCount and resetPingTimeOutCount; this class never acts on
     * its value.
     */
    private int pingTimeOutCount = 0;

    /**
     * connectOnFailure handles Ping and Physical the same way, does nothing for DisConn, and
     * reconnects at once for Exception.
     */
    public enum ConnectFailure {
        Physical, Ping, DisConn, Exception
    }

    public enum ClientDisconnectState {
        BeforeConnect,
        ResAuth,
        CheckPing,
        CheckActive,
        Logout,
        DISCONNECT,
        PushService,
        InLaunch
    }


    /**
     * Static fields initialize in textual order, so the ping thread has to be declared before the
     * singleton below, whose constructor starts it.
     */
    private static PingThread mPingThread = new PingThread();

    public static NettyClient instance() {
        return NettyClient.client;
    }

    public NettyClient() {
        this(MConstant.TCP_HOST, MConstant.TCP_PORT);
    }

    public void pausePing() {
        mPingThread.pauseThread();
    }

    private NettyClient(String host, int port) {
        this(host, port, DEFAULT_BUFFER_MAX_SIZE, DEFAULT_DELIMITER);
    }

    private EventLoopGroup group = new NioEventLoopGroup();
    private static NettyClient client = new NettyClient();

    /**
     * volatile so reads from other threads through getState see the latest value without taking
     * the lock that the connect methods hold.
     */
    private volatile ClientState state = ClientState.DISCONNECT;


    private Channel channel;


    private int bufferSize;
    private ByteBuf delimiter;

    private NettyClient(String host, int port, int maxBufferSize, ByteBuf delimiter) {
        ImClient.log(TAG, "create NettyClient-->" + MOEApplication.application.getString(R.string.app_name) +
                "(" + host + ":" + port + ")");

        this.host = host;
        this.port = port;
        this.bufferSize = maxBufferSize;
        this.delimiter = delimiter;
        try {
            // The ping thread starts once, with the singleton; any exception from start() is
            // printed and construction still completes.
            mPingThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Connects and authenticates once on the calling thread and reports the outcome instead of
     * retrying. A server response yields its code and msg: 100 leaves state AUTH, any other code
     * disconnects first. A failed connect, an exception or no auth response ends in DISCONNECT
     * with code -3.
     */
    public synchronized MoeResponse connectOnece(@NonNull AuthUser authUser) {

        try {
            disconnect();
            group = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
            bootstrap.group(group);
            // The connect times out after 2 s; sync() then throws, and the catch below handles it.
            bootstrap.channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 2 * 1000);
            bootstrap.handler(new ChannelInitializer() {
                protected void initChannel(Channel ch) throws Exception {
                    // Netty passes inbound data head to tail and outbound writes tail to head, so
                    // frames are split and decoded before the later handlers see them. Strings
                    // written by those handlers reach StringEncoder last.
                    ChannelPipeline pipeline = ch.pipeline();
                    // The CRLF is stripped from each frame; a frame over bufferSize (20480000
                    // bytes) is rejected by the decoder instead of being buffered.
                    pipeline.addLast(new DelimiterBasedFrameDecoder(bufferSize, delimiter));
                    pipeline.addLast(new StringDecoder(CharsetUtil.UTF_8));
                    pipeline.addLast(new StringEncoder(CharsetUtil.UTF_8));
                    // == handler
                    pipeline.addLast(new OutHandler());
                    pipeline.addLast(new OutEncodeHandler());
                    pipeline.addLast(new InDecodeHandler());
                    pipeline.addLast(new ClientInHandler());
                }
            });

            channel = bootstrap.connect(host, port).sync().channel();
            if (channel != null) {
                ImClient.log(TAG, "当前Channel已经建立，Channel id:" + channel.id());

                CommandFeature feature = ClientService.auth(authUser);
                if (feature.hasResponse()) {

                    int code = feature.getResponse().getIntParam("code");
                    if (code == MConstant.CODE_100) {
                        ImClient.log(TAG, "auth success");
                        Command response = feature.getResponse();

                        authUser.setAutoLogin(true);
                        authUser.save();
                        UserInfoBean.setId(response.getStringParam("id"));     //保存 userId
                        setState(ClientState.AUTH);
                        ResAuthHandler.loadUserInfo();

                        mPingThread.resumeThread();
                    } else {
                        disconnect();
                    }
                    return new MoeResponse(code, feature.getResponse().getStringParam("msg"));
                }
            }
        } catch (Exception ex) {
            ImClient.log(TAG, "connect with exception:" + ex.getMessage());
        }
        setState(ClientState.DISCONNECT);
        return new MoeResponse(-3, "网络连接失败");
    }

    /**
     * Starts only from DISCONNECT, so a call while authenticated is logged and ignored. An account
     * login with an empty password returns silently and is not retried. Failures go through
     * connectOnFailure rather than being returned.
     */
    public synchronized void connectAndAuth(@NonNull AuthUser authUser) {

        if (state != ClientState.DISCONNECT) {
            ImClient.log(TAG, "connectAndAuth fail:[" + state.name() + "] " + authUser.toString());
            return;
        }

        if (authUser.isAccount() && TextUtils.isEmpty(authUser.getPassword())) {
            return;
        }

        try {
            // State can be DISCONNECT while a channel or group from an earlier attempt is still
            // open, as after the exception path below, so they are released first.
            disconnect();
            group = new NioEventLoopGroup();
            Bootstrap bootstrap = new Bootstrap();
            bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
            bootstrap.group(group);
            bootstrap.channel(NioSocketChannel.class).option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 2 * 1000);
            bootstrap.handler(new ChannelInitializer() {
                protected void initChannel(Channel ch) throws Exception {
                    ChannelPipeline pipeline = ch.pipeline();
                    pipeline.addLast(new DelimiterBasedFrameDecoder(bufferSize, delimiter));
                    pipeline.addLast(new StringDecoder(CharsetUtil.UTF_8));
                    pipeline.addLast(new StringEncoder(CharsetUtil.UTF_8));
                    // == handler
                    pipeline.addLast(new OutHandler());
                    pipeline.addLast(new OutEncodeHandler());
                    pipeline.addLast(new InDecodeHandler());
                    pipeline.addLast(new ClientInHandler());
                }
            });

            channel = bootstrap.connect(host, port).sync().channel();
            if (channel == null) {
                connectOnFailure(ConnectFailure.Physical);
                return;
            } else {
                ImClient.log(TAG, "当前Channel已经建立，Channel id:" + channel.id());
            }
            doAuth(authUser);
        } catch (Exception ex) {
            // After an exception the thread waits 500 ms, then connectOnFailure releases the
            // connection and, with auto-login on, retries 2 s later on a new thread.
            setState(ClientState.DISCONNECT);
            ThreadUtils.sleep(500);
            connectOnFailure(ConnectFailure.Physical);
            ImClient.log(TAG, "connect with exception:" + ex.getMessage());
        }
    }

    /**
     * A code other than 100 turns auto-login off and saves it before disconnecting, so
     * connectOnFailure will not retry those credentials. No response at all counts as a Physical
     * failure and can retry.
     */
    private void doAuth(AuthUser authUser) {
        CommandFeature feature = ClientService.auth(authUser);
        if (feature.hasResponse()) {

            int code = feature.getResponse().getIntParam("code");
            if (code != MConstant.CODE_100) {
                authUser.setAutoLogin(false);
                authUser.save();
                disconnect();
                mPingThread.pauseThread();
                return;
            }
            ImClient.log(TAG, "auth success");
            Command response = feature.getResponse();

            authUser.setAutoLogin(true);
            authUser.save();
            UserInfoBean.setId(response.getStringParam("id"));     //保存 userId
            setState(ClientState.AUTH);
            ResAuthHandler.loadUserInfo();

            mPingThread.resumeThread();
        } else {
            setState(ClientState.DISCONNECT);
            connectOnFailure(ConnectFailure.Physical);
        }
    }

    /**
     * 连接异常
     */
    public void connectOnFailure(ConnectFailure fault) {
        ImClient.log(TAG, "connectOnFailure" + fault);
        // Ping has no body and falls through to Physical. Physical reads the saved AuthUser,
        // disconnects and pauses ping, then retries on a new thread after 2 s, so the synchronized
        // connect methods that call this are not held during the wait.
        switch (fault) {
            case Ping:

            case Physical: {
                // 自动登录判断
                AuthUser authUser = AuthUser.getAuthUser();
                disconnect();
                mPingThread.pauseThread();
                if (authUser != null && authUser.isAutoLogin()) {
                    new Thread(() -> {
                        ThreadUtils.sleep(2000);
                        connectAndAuth(AuthUser.getAuthUser());
                    }).start();
                }
            }
            break;
            // Reconnects at once on the calling thread, then falls into DisConn's break.
            case Exception: {
                mPingThread.pauseThread();
                setState(ClientState.DISCONNECT);
                connectAndAuth(AuthUser.getAuthUser());
            }
            case DisConn:
                break;
            default:
                break;
        }
    }

    public ClientState getState() {
        return state;
    }

    public void setState(ClientState state) {
        // The auth response handler is registered only while state is AUTH; setting any other
        // state removes it.
        if (state == ClientState.AUTH) {
            HandlerExecutor.addResHandler(MConstant.ACTION_AUTH, new ResAuthHandler());
        } else {
            HandlerExecutor.removeHandler(MConstant.ACTION_AUTH);
        }
        this.state = state;
    }

    /**
     * Pauses ping, clears the message-id filter and the saved token, disconnects, then clears push
     * notifications and deletes the push alias with sequence 0.
     */
    public synchronized void disConnectWithQuit() {
        pausePing();
        ResSyncHandler.msgIdFilter.evictAll();
        AuthUser.clearUserToken();
        disconnect();
        JPushInterface.clearAllNotifications(MOEApplication.application);
        JPushInterface.deleteAlias(MOEApplication.application, 0);

    }


    public synchronized void disconnect() {
        // Setting DISCONNECT first also removes the auth handler; both fields are nulled, so a
        // second call only resets the state.
        setState(ClientState.DISCONNECT);
        if (null != group) {
            group.shutdownGracefully();
            group = null;
        }
        if (channel != null) {
            channel.close();
            channel.eventLoop().shutdownGracefully();
            channel = null;
        }
    }

    /**
     * Both public write methods go straight to write without checking state.
     */
    public void writeWithAuth(String msg) {
        write(msg);
    }

    public void writeWithConnect(String msg) {
        write(msg);
    }

    private void write(String msg) {
        // writeAndFlush is asynchronous and its result is not awaited; with no channel the message
        // is only logged under TAGE and dropped.
        if (channel != null) {
            channel.writeAndFlush(msg);
            ImClient.log(TAGS, msg);
        } else {
            ImClient.log(TAGE, msg);
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public enum ClientState {
        DISCONNECT, AUTH
    }

    public int getPingTimeOutCount() {
        return pingTimeOutCount;
    }

    public void incPingTimeOutCount() {
        pingTimeOutCount++;
    }

    public void resetPingTimeOutCount() {
        pingTimeOutCount = 0;
    }

}
