/*
 * Passes each outgoing write on unchanged and logs the cause when that write fails.
 */
package com.elritra.ailove.moe.network.client.codec;

import com.elritra.ailove.moe.network.client.NettyClient;
import com.elritra.ailove.moe.network.v1.ImClient;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

/**
 * 记录发送失败
 */
public class OutHandler extends ChannelOutboundHandlerAdapter {
    @Override
    public void write(ChannelHandlerContext ctx, final Object msg, ChannelPromise promise) {
        // unvoid swaps a void promise for a real one, since Netty's void promise rejects
        // listeners; without it, writes made with voidPromise would throw here.
        ctx.write(msg, promise.unvoid()).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                // A failure is only logged; the message is not retried and the caller's promise
                // just reports it.
                if (!future.isSuccess()) {
                    ImClient.log(NettyClient.TAGE, "send failed: " + future.cause());
                }
            }
        });
    }
}
