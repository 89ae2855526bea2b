/*
 * Process-wide holder for the signed-in user's id and nickname. The fields are volatile, so a
 * value written on one thread is seen by reads on another.
 */
package com.elritra.ailove.moe.network.bean;

public class UserInfoBean {
    private static volatile String id;
    private static volatile String nickname;

    public static String getId() {
        return id;
    }

    public static void setId(String id) {
        UserInfoBean.id = id;
    }

    public static String getNickname() {
        return nickname;
    }

    public static void setNickname(String nickname) {
        UserInfoBean.nickname = nickname;
    }
}
