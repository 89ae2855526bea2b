/*
 * Stand-in for the chat server, which can't be had: listens on 127.0.0.1 and answers auth, ping and userInfo
 * for the accounts it is given (account, password, nickname; ids 1, 2, ... in that order). When an account
 * signs in again, the older connection gets a pushed auth 402. Prints (and queues) every line it receives.
 * Run: ChatServer <port> <account> <password> <nickname> ...
 */
package chatserver;

import com.elritra.ailove.moe.network.MConstant;
import com.elritra.ailove.moe.network.utils.Command;

import org.json.JSONException;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;

public class ChatServer extends Thread {
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final ServerSocket server;
    private final String[] accounts;
    private final Map<String, Writer> online = new ConcurrentHashMap<>();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public ChatServer(int port, String... accounts) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.accounts = accounts;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("chat server listening on 127.0.0.1:" + args[0]);
        new ChatServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length)).run();
    }

    @Override
    public void run() {
        try {
            while (true) {
                final Socket socket = server.accept();
                sockets.add(socket);
                new Thread(() -> serve(socket)).start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    public void close() throws IOException, InterruptedException {
        server.close();
        join();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    private void serve(Socket socket) {
        String signedIn = null;
        Writer out = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("received: " + line);
                received.add(line);
                Command request;
                try {
                    request = Command.parse(line);
                } catch (JSONException notACommand) {
                    continue;
                }
                String action = request.getAction();
                Command reply = new Command(MConstant.ACTION_RES).put(MConstant.PARAM_RESPONSE, action)
                        .put("seq", request.getStringParam("seq"));
                if (action.equals(MConstant.ACTION_AUTH)) {
                    String account = request.getStringParam("account");
                    int i = indexOf(account);
                    if (i < 0 || !accounts[i + 1].equals(request.getStringParam("password"))) {
                        reply.put("code", MConstant.CODE_401).put("msg", "wrong account or password");
                    } else {
                        Writer older = online.put(account, out);
                        if (older != null && older != out) {
                            send(older, new Command(MConstant.ACTION_RES).put(MConstant.PARAM_RESPONSE, action)
                                    .put("code", MConstant.CODE_402).put("msg", account + " signed in elsewhere"));
                        }
                        signedIn = account;
                        reply.put("code", MConstant.CODE_100).put("id", String.valueOf(i / 3 + 1))
                                .put("msg", "welcome " + accounts[i + 2]);
                    }
                } else if (action.equals("ping")) {
                    reply.put("code", MConstant.CODE_100);
                } else if (action.equals(MConstant.ACTION_USER_INFO)) {
                    int i = (request.getIntParam("id") - 1) * 3;
                    if (i < 0 || i + 2 >= accounts.length) {
                        reply.put("code", 404).put("msg", "no such user");
                    } else {
                        reply.put("code", MConstant.CODE_100).put("id", request.getStringParam("id"))
                                .put("nickname", accounts[i + 2]);
                    }
                } else {
                    continue;
                }
                send(out, reply);
            }
        } catch (IOException e) {
            // connection closed
        } finally {
            sockets.remove(socket);
            if (signedIn != null) {
                online.remove(signedIn, out);
            }
        }
    }

    private int indexOf(String account) {
        for (int i = 0; i + 2 < accounts.length; i += 3) {
            if (accounts[i].equals(account)) {
                return i;
            }
        }
        return -1;
    }

    private static void send(Writer out, Command command) {
        synchronized (out) {
            try {
                out.write(command + MConstant.DELIMITER);
                out.flush();
            } catch (IOException closed) {
                // that connection is gone
            }
        }
    }
}
