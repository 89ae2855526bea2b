/*
 * Gathers the values the chat client shares: protocol action names, the HTTP, TCP and file server
 * endpoints, message, status and event codes, and static helpers. The helpers turn server-relative
 * paths into file-server URLs and build display names, QR payloads and trade ids. All members are
 * static and the class holds no state of its own. The QR and trade-id helpers read the user id
 * from UserInfoBean, so they need it to have been set by a successful auth.
 */
package com.elritra.ailove.moe.network;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.elritra.ailove.db.model.MFriend;
import com.elritra.ailove.moe.network.bean.UserInfoBean;
import com.elritra.ailove.utils.FileManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class MConstant {


    public static final String ACTION_AUTH = "auth";                                      //权限认证
    public static final String ACTION_PSH = "psh";
    public static final String ACTION_SYNC = "sync";
    public static final String ACTION_SUC = "suc";
    public static final String ACTION_ERR = "err";
    public static final String ACTION_MSG = "msg";
    public static final String ACTION_G_MSG = "gmsg";
    public static final String ACTION_FRIEND_LIST = "friendList";
    public static final String ACTION_FRIEND_LIST_V2 = "friendListV2";
    public static final String ACTION_USER_INFO = "userInfo"; //获取用户信息
    public static final String ACTION_FRIEND_ADD = "friendAdd"; //添加好友
    public static final String ACTION_FRIEND_DELETE = "friendDelete";
    public static final String ACTION_USER_PROFILE = "userProfile";
    public static final String ACTION_REGISTER = "register";
    public static final String ACTION_FRIEND_ALLOW_ADD = "friendAllowAdd";
    public static final String ACTION_USER_UP_DATE_PROFILE = "userUpdateProfile";
    public static final String ACTION_USER_UPDATE_PASSWORD_PROFILE = "userUpdatePasswordProfile";
    public static final String ACTION_RES = "res"; //响应公用
    public static final String PARAM_RESPONSE = "response"; //响应公用


    public static final String API_HOST = "http://203.0.113.10:5010/api";
    /**
     * Host and port can be overridden with the system properties moe.tcp.host and moe.tcp.port;
     * Integer.getInteger falls back to 5003 when the property is absent or not a valid integer.
     */
    public static final String TCP_HOST = System.getProperty("moe.tcp.host", "203.0.113.10");
    /**
     * NettyClient cuts inbound frames at this CRLF, so each protocol message is read up to the
     * next one.
     */
    public static final String DELIMITER = "\r\n";
    public static final int TCP_PORT = Integer.getInteger("moe.tcp.port", 5003);
    /**
     * The base ends in a slash, so the URL helpers below expect paths without a leading slash;
     * "/a.jpg" would give a double slash.
     */
    public static final String FILE_HOST = "http://203.0.113.10:5011/";

    /**
     * For group "g1" this gives FILE_HOST + "group/g1.jpg"; the extension is always .jpg.
     */
    public static String getGroupHeadUrlById(String groupId) {
        return FILE_HOST + "group/" + groupId + ".jpg";
    }

    public static class FileType {
        public static final String FILE = "f";
        public static final String CHAT_IMAGE = "c";
        public static final String USER_HEAD = "u";
        public static final String GIF = "g";
        public static final String VIDEO = "v";
    }

    /**
     * code
     */
    public static final int CODE_100 = 100;                           //认证成功
    public static final int CODE_401 = 401;
    public static final int CODE_402 = 402;

    /**
     * 群权限
     */
    public static final int GROUP_GRADE_MEMBER = 0;                     //普通成员
    public static final int GROUP_GRADE_OWNER = 1;                     //会长

    /**
     * 消息状态
     */
    public static class MSG {
        /**
         * Values below 100 give a message's kind and display side; values from 100 up are send and
         * friend-request statuses.
         */
        public static final int MSG_SYS = 0;
        public static final int MSG_OTHER = 1;
        public static final int MSG_ME = 2;
        public static final int MSG_ME_VOICE = 3;
        public static final int MSG_OTHER_VOICE = 4;
        public static final int MSG_OTHER_IMG = 5;
        public static final int MSG_ME_IMG = 6;
        public static final int MSG_PULL_BACK = 7;  //撤回
        public static final int MSG_OTHER_VIDEO = 9;  //视频发送方,消息向左
        public static final int MSG_ME_VIDEO = 8;  //接受方，消息向右
        public static final int MSG_NEW_FRIEND = 11;  //添加好友
        public static final int MSG_RECV_TRANS = 12;  //私聊接收到转账
        public static final int MSG_SEND_TRANS = 13;  //私聊主动转账
        public static final int MSG_NOTICE_RED = 16; //私聊接收到红包，发送对方领取时候通知给自己，消息向左
        public static final int MSG_STATUS_SENDING = 100;  //发送中
        public static final int MSG_STATUS_SEND_COMLETE = 101;  //发送完成
        public static final int MSG_STATUS_SEND_ERROR = 102;  //发送失败
        public static final int MSG_STATUS_ADD_FRIEND_REFUSE = 102;  //对方不接受任何人请求添加好友
        public static final int MSG_STATUS_ADD_FRIEND_WAITING = 103;  //等待对方接受好友
        public static final int MSG_RECV_RED_BAG = 14;  //私聊接收到红包,不向左
        public static final int MSG_SEND_RED_BAG = 15;  //私聊主动发红包，发送方消息向右
        public static final int MSG_STATUS_ADD_FRIEND_ALREADY = 104;  //已经是好友，不能再次添加，本地直接跳入聊天界面
        public static final int MSG_STATUS_PULL_BACK = 103;  //撤回动作
    }

    /*================事件=================*/

    public static final int TYPE_TEXT = 1;              //文本
    public static final int TYPE_IMAGE = 2;             //图片
    public static final int TYPE_AUDIO = 3;             //语音
    public static final int TYPE_MAP = 4;               //地图
    public static final int TYPE_RED_PACKAGE = 5;  //红包
    public static final int TYPE_EVENT = 6;               //事件
    public static final int TYPE_PULL_BACK = 7;  //撤回
    public static final int TYPE_ADD_FRIEND = 11;          //  添加好友
    public static final int TYPE_ACCRPT_ADD_FRIEND = 12;          //  添加好友
    public static final int TYPE_GROUP_NEW_MEMBER_JOIN = 101;//新成员加入 -通知群中其他人
    public static final int TYPE_GROUP_REMOVE_MEMBER = 102; //删除会员-通知群中其他人
    public static final int TYPE_GROUP_ADD_ADMIN = 111;     //增加管理员
    public static final int TYPE_GROUP_REMOVE_ADMIN = 112;  //删除管理员
    public static final int TYPE_GROUP_PROFILE = 120;  //群资料


    /**
     * Head, feed, image and video URLs are plain concatenation onto FILE_HOST, with no check of
     * the path.
     */
    public static String getUserHeadUrl(String url) {
        return FILE_HOST + url;
    }

    public static String getUserFeedUrl(String url) {
        return FILE_HOST + url;
    }


    /**
     * A thumbnail is built only for URLs with a query string: "img/a.jpg?t=1" splits into "img/a"
     * and "jpg", passes the check and becomes FILE_HOST + "img/a.jpg_s.jpg?t=1". A URL without "?"
     * or with another extension gets the full-size URL. A null url throws NullPointerException at
     * contains.
     */
    public static String getLittleImgUrl(String url) {
        if (url.contains("?")) {
            String urlData = url.substring(0, url.indexOf("?"));
            String[] postFix = urlData.split("\\.");
            // The test reads the piece after the first dot while the suffix uses the piece after
            // the last, so for "a.b.png?x" the check sees "b" and no thumbnail is built.
            if (postFix.length > 1 && (postFix[1].toLowerCase().equals("jpg") || postFix[1].toLowerCase().equals("jpeg") || postFix[1].toLowerCase().equals("png"))) {
                urlData = urlData + "_s." + postFix[postFix.length - 1];
                return FILE_HOST + urlData + url.substring(url.indexOf("?"));
            }
        }

        return FILE_HOST + url;
    }

    public static String getImgUrl(String url) {
        return FILE_HOST + url;
    }


    /**
     * QR payloads are a type prefix, an @ and the id, so a reader can tell users from groups by
     * the text before @.
     */
    public static String getUserQrCode() {
        return "user@" + UserInfoBean.getId();
    }

    public static String getGroupQrCode(String groupId) {
        return "group@" + groupId;
    }

    /**
     * Keeps only the last path segment, so "voice/2/x.amr" maps to the audio cache dir + "/x.amr";
     * a value without "/" is used unchanged. Remote paths that end in the same name share one
     * cache file.
     */
    public static String getAudioLocalPath(String voiceMsg) {
        String localName = voiceMsg;
        if (StringUtils.contains(voiceMsg, "/")) {
            String[] nameArray = voiceMsg.split("/");
            localName = nameArray[nameArray.length - 1];
        }
        return FileManager.getAudioCacheDirs() + "/" + localName;
    }

    /*==================权限=================*/
    public static final String[] permissions = new String[]{

            "android.permission.INTERNET",
            "android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.RECORD_AUDIO"

    };

    /**
     * Returns the alias when non-empty, else the nickname, which may itself be null or empty.
     */
    public static final String getName(MFriend mFriend) {
        String showName = mFriend.getAlias();
        String nickName = mFriend.getNickname();
        if (!TextUtils.isEmpty(showName)) {
            return showName;
        }
        return nickName;
    }

    /**
     * Same preference as getName, but an alias is shown with the nickname in brackets: alias "Al"
     * and nickname "Bob" give "Al (Bob)".
     */
    public static final String getShowName(MFriend mFriend) {
        String showName = mFriend.getAlias();
        String nickName = mFriend.getNickname();
        if (!TextUtils.isEmpty(showName)) {
            return showName + " (" + nickName + ")";
        }
        return nickName;
    }

    /**
     * 获取视频文件地址
     */
    public static final String getVideoUrl(String path) {
        return FILE_HOST + path;
    }

    /**
     * 获取视频缩略图
     */
    public static Bitmap getNetVideoBitmap(String videoUrl) {
        // Returns null when setDataSource rejects the URL with IllegalArgumentException; other
        // runtime exceptions propagate. Reading a remote source blocks the caller, and the
        // retriever is released in finally on every path.
        Bitmap bitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            //根据url获取缩略图
            retriever.setDataSource(videoUrl, new HashMap<String, String>());
            //获得第一帧图片
            bitmap = retriever.getFrameAtTime();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {   // release() throws IOException since API 29
                e.printStackTrace();
            }
        }
        return bitmap;
    }
    /**
     * Each call gives a new id: a random UUID, a "|" and the current user id.
     */
    public static  String makeTradeId(){
 return   UUID.randomUUID().toString()+"|"+ UserInfoBean.getId();
    }
}
