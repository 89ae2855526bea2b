/*
 * Builds request commands and sends them, each tagged with a new sequence number. Each call
 * returns a CommandFeature that waits for the reply carrying the same seq. The feature is
 * registered before the line is written, so a reply that comes back at once still finds its
 * waiter.
 */
package com.elritra.ailove.moe.network;

import com.elritra.ailove.moe.network.client.NettyClient;
import com.elritra.ailove.moe.network.client.feature.CommandFeature;
import com.elritra.ailove.moe.network.utils.Command;
import com.elritra.ailove.moe.network.v1.AuthUser;

import java.util.concurrent.atomic.AtomicLong;

public class ClientService {
    /**
     * Shared by all requests and starting at 0, so the first seq is "1".
     */
    private static final AtomicLong seq = new AtomicLong();

    public static CommandFeature auth(AuthUser authUser) {
        return send(new Command(MConstant.ACTION_AUTH).put("account", authUser.getAccount())
                .put("password", authUser.getPassword()));
    }

    public static CommandFeature ping() {
        return send(new Command("ping"));
    }

    public static CommandFeature userInfo(String id) {
        return send(new Command(MConstant.ACTION_USER_INFO).put("id", id));
    }

    private static CommandFeature send(Command command) {
        String id = String.valueOf(seq.incrementAndGet());
        // The constructor puts the feature in the waiting map; this has to happen before the write
        // below.
        CommandFeature feature = new CommandFeature(id);
        // put adds the seq to the same command and returns it, so the line sent carries the id the
        // feature waits for.
        NettyClient.instance().writeWithConnect(command.put("seq", id).toString());
        return feature;
    }
}
