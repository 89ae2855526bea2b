/*
 * Code and message result of a sign-in attempt; NettyClientTest expects CODE_100 on success,
 * CODE_401 when refused and -3 when no server answers.
 */
package com.elritra.ailove.moe.network.v1;

public class MoeResponse {
    private final int code;
    private final String msg;

    public MoeResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
