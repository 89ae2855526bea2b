/*
 * Turns each received text line into a Command. A line that is not a JSON object, or that has no
 * action, is logged and dropped, and nothing is passed on for it.
 */
package com.elritra.ailove.moe.network.client.codec;

import com.elritra.ailove.moe.network.client.NettyClient;
import com.elritra.ailove.moe.network.utils.Command;
import com.elritra.ailove.moe.network.v1.ImClient;

import org.json.JSONException;

import java.util.List;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

/**
 * 收到的一行 -> Command，不是 Command 的行丢弃
 */
public class InDecodeHandler extends MessageToMessageDecoder<String> {
    @Override
    protected void decode(ChannelHandlerContext ctx, String line, List<Object> out) {
        try {
            // parse throws JSONException for both cases; for example {"code":1} is dropped, as
            // NettyClientTest checks.
            out.add(Command.parse(line));
        } catch (JSONException e) {
            ImClient.log(NettyClient.TAGE, "not a command: " + line);
        }
    }
}
