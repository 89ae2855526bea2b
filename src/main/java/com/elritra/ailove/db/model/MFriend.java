/*
 * Holds a friend's alias and nickname; MConstantTest shows MConstant's name helpers preferring the
 * alias when it is not empty.
 */
package com.elritra.ailove.db.model;

public class MFriend {
    private String alias;       //备注
    private String nickname;

    public MFriend(String alias, String nickname) {
        this.alias = alias;
        this.nickname = nickname;
    }

    public String getAlias() {
        return alias;
    }

    public String getNickname() {
        return nickname;
    }
}
