/*
 * Appends MConstant.DELIMITER to each outgoing string unless the string already ends with it, so
 * each write ends in exactly one delimiter.
 */
package com.elritra.ailove.moe.network.client.codec;

import com.elritra.ailove.moe.network.MConstant;

import java.util.List;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

/**
 * 发送的文本以 MConstant.DELIMITER 结尾
 */
public class OutEncodeHandler extends MessageToMessageEncoder<String> {
    @Override
    protected void encode(ChannelHandlerContext ctx, String msg, List<Object> out) {
        out.add(msg.endsWith(MConstant.DELIMITER) ? msg : msg + MConstant.DELIMITER);
    }
}
