/*
 * Runs a heartbeat on a daemon thread that starts paused. While resumed, each round sends ping,
 * waits up to three seconds for the reply and then sleeps PING_INTERVAL. NettyClient keeps the
 * miss count: a reply resets it, and a miss that brings it to MAX_TIME_OUT resets it and calls
 * connectOnFailure(Ping). pauseThread and resumeThread switch the flag under the thread's own
 * monitor, which the wait in run uses.
 */
package com.elritra.ailove.moe.network.v1;

import com.elritra.ailove.moe.network.ClientService;
import com.elritra.ailove.moe.network.client.NettyClient;
import com.elritra.ailove.utils.ThreadUtils;

/**
 * 心跳：登录后每隔 PING_INTERVAL 发送 ping，连续 MAX_TIME_OUT 次无响应则重连
 */
public class PingThread extends Thread {
    /**
     * Milliseconds; with a three-second reply wait, an unanswered round takes about six seconds.
     */
    private static final int PING_INTERVAL = 3000;
    private static final int MAX_TIME_OUT = 3;
    /**
     * Starts true, so nothing is sent until resumeThread.
     */
    private volatile boolean paused = true;

    public PingThread() {
        super("PingThread");
        setDaemon(true);
    }

    public synchronized void pauseThread() {
        paused = true;
    }

    public synchronized void resumeThread() {
        paused = false;
        // Wakes the wait in run; without it the thread stays blocked even after the flag is
        // cleared.
        notifyAll();
    }

    @Override
    public void run() {
        while (true) {
            synchronized (this) {
                // A loop rather than an if, so a spurious wakeup, or a pause set again before the
                // thread runs, goes back to waiting.
                while (paused) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // Interrupting a paused thread ends it; an interrupt during a ping round
                        // is absorbed by hasResponse or sleep instead.
                        return;
                    }
                }
            }
            boolean answered = ClientService.ping().hasResponse();
            NettyClient client = NettyClient.instance();
            if (answered) {
                client.resetPingTimeOutCount();
            } else if (!paused) {
                client.incPingTimeOutCount();
                // Three misses in a row give counts 1, 2 and 3; the third resets the count to 0
                // and reconnects.
                if (client.getPingTimeOutCount() >= MAX_TIME_OUT) {
                    client.resetPingTimeOutCount();
                    client.connectOnFailure(NettyClient.ConnectFailure.Ping);
                }
            }
            ThreadUtils.sleep(PING_INTERVAL);
        }
    }
}
