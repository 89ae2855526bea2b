/*
 * Routes each inbound command that no waiting request claimed to the handler registered under the
 * command's PARAM_RESPONSE value; ClientInHandler calls execute for those. The map is static and
 * concurrent, so handlers can be added or removed from any thread while lines arrive.
 */
package com.elritra.ailove.moe.handler;

import com.elritra.ailove.moe.network.MConstant;
import com.elritra.ailove.moe.network.client.NettyClient;
import com.elritra.ailove.moe.network.utils.Command;
import com.elritra.ailove.moe.network.v1.ImClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 服务器推送的响应按 PARAM_RESPONSE 交给注册的 handler
 */
public class HandlerExecutor {
    public interface ResHandler {
        void handle(Command command);
    }

    /**
     * One handler per action; adding under an action that already has one replaces it.
     */
    private static final Map<String, ResHandler> handlers = new ConcurrentHashMap<>();

    public static void addResHandler(String action, ResHandler handler) {
        handlers.put(action, handler);
    }

    public static void removeHandler(String action) {
        handlers.remove(action);
    }

    public static void execute(Command command) {
        ResHandler handler = handlers.get(command.getStringParam(MConstant.PARAM_RESPONSE));
        if (handler != null) {
            handler.handle(command);
        } else {
            ImClient.log(NettyClient.TAG, "no handler: " + command);
        }
    }
}
