/*
 * Receives each decoded Command and first offers it to CommandFeature.complete, which takes it if
 * a request waits on its seq. Anything else goes to HandlerExecutor. A closed channel and a caught
 * exception both hand over to NettyClient.connectOnFailure, each with its own reason.
 */
package com.elritra.ailove.moe.network.client.codec;

import com.elritra.ailove.moe.handler.HandlerExecutor;
import com.elritra.ailove.moe.network.client.NettyClient;
import com.elritra.ailove.moe.network.client.feature.CommandFeature;
import com.elritra.ailove.moe.network.utils.Command;
import com.elritra.ailove.moe.network.v1.ImClient;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * 响应交给等待它的 CommandFeature，其余交给 HandlerExecutor
 */
public class ClientInHandler extends SimpleChannelInboundHandler<Command> {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Command command) {
        ImClient.log(NettyClient.TAG, "receive: " + command);
        // complete removes the waiter, so a second reply with the same seq, or one after the
        // three-second wait, goes to HandlerExecutor instead.
        if (!CommandFeature.complete(command)) {
            HandlerExecutor.execute(command);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Netty calls this on every close of the channel, whichever side closed it;
        // connectOnFailure decides what follows.
        NettyClient.instance().connectOnFailure(NettyClient.ConnectFailure.DisConn);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ImClient.log(NettyClient.TAGE, "exception: " + cause);
        // The exception is only logged here; recovery is left to connectOnFailure.
        NettyClient.instance().connectOnFailure(NettyClient.ConnectFailure.Exception);
    }
}
