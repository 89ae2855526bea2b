/*
 * Checks MConstant's helpers under Robolectric: file URLs built on FILE_HOST, the rule for
 * small-image names, QR codes and trade ids based on UserInfoBean's id, local audio paths in
 * FileManager's cache folder, display names from MFriend, and the first video frame read through
 * MediaMetadataRetriever.
 */
package com.elritra.ailove.moe.network;

import static com.elritra.ailove.moe.network.MConstant.FILE_HOST;
import static org.junit.Assert.*;

import android.graphics.Bitmap;

import com.elritra.ailove.db.model.MFriend;
import com.elritra.ailove.moe.network.bean.UserInfoBean;
import com.elritra.ailove.utils.FileManager;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MConstantTest {
    @Test
    public void fileUrls() {
        assertEquals(FILE_HOST + "group/7.jpg", MConstant.getGroupHeadUrlById("7"));
        assertEquals(FILE_HOST + "u/1.jpg", MConstant.getUserHeadUrl("u/1.jpg"));
        assertEquals(FILE_HOST + "f/1.jpg", MConstant.getUserFeedUrl("f/1.jpg"));
        assertEquals(FILE_HOST + "c/1.png", MConstant.getImgUrl("c/1.png"));
        assertEquals(FILE_HOST + "v/1.mp4", MConstant.getVideoUrl("v/1.mp4"));
    }

    @Test
    public void littleImgUrlOnlyForImagesWithAQuery() {
        // The cases show that a JPG path with a query gets _s plus the extension again before the
        // query, so c/1.JPG?w=1 becomes c/1.JPG_s.JPG?w=1. A gif with a query and a png without
        // one are only prefixed.
        assertEquals(FILE_HOST + "c/1.JPG_s.JPG?w=1", MConstant.getLittleImgUrl("c/1.JPG?w=1"));
        assertEquals(FILE_HOST + "c/1.gif?w=1", MConstant.getLittleImgUrl("c/1.gif?w=1"));
        assertEquals(FILE_HOST + "c/1.png", MConstant.getLittleImgUrl("c/1.png"));
    }

    @Test
    public void qrCodesAndTradeId() {
        // The QR code and the trade id both read the id set here, so it must be set first.
        UserInfoBean.setId("5");
        assertEquals("user@5", MConstant.getUserQrCode());
        assertEquals("group@9", MConstant.getGroupQrCode("9"));
        // A trade id is 36 lowercase hex digits and dashes, a pipe, then the user id.
        assertTrue(MConstant.makeTradeId().matches("[0-9a-f-]{36}\\|5"));
    }

    @Test
    public void audioLocalPathIsInTheAudioCache() {
        // getAudioCacheDirs creates the folder, so it exists even on a fresh run.
        String dir = FileManager.getAudioCacheDirs();
        assertTrue(new File(dir).isDirectory());
        // Folders in the remote path are dropped, and only the file name is joined to the cache
        // folder.
        assertEquals(dir + "/a.amr", MConstant.getAudioLocalPath("voice/2024/a.amr"));
        assertEquals(dir + "/b.amr", MConstant.getAudioLocalPath("b.amr"));
    }

    @Test
    public void namesPreferTheAlias() {
        // An alias wins over the nickname, and getShowName adds the nickname in parentheses; an
        // empty or null alias falls back to the nickname alone.
        assertEquals("Al", MConstant.getName(new MFriend("Al", "Alice")));
        assertEquals("Al (Alice)", MConstant.getShowName(new MFriend("Al", "Alice")));
        assertEquals("Bob", MConstant.getName(new MFriend("", "Bob")));
        assertEquals("Bob", MConstant.getShowName(new MFriend(null, "Bob")));
    }

    @Test
    public void videoThumbnailIsTheFirstFrameOrNull() {
        Bitmap frame = Bitmap.createBitmap(2, 3, Bitmap.Config.ARGB_8888);
        // The shadow returns this 2x3 frame for the URL at time 1, so a height of 3 proves the
        // frame came back.
        ShadowMediaMetadataRetriever.addFrame("http://v/1.mp4", new HashMap<>(), 1, frame);
        assertEquals(3, MConstant.getNetVideoBitmap("http://v/1.mp4").getHeight());
        // Registering an exception makes reading the second URL fail, and getNetVideoBitmap has to
        // turn that into null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://v/2.mp4", new HashMap<>()),
                new IllegalArgumentException());
        assertNull(MConstant.getNetVideoBitmap("http://v/2.mp4"));
    }
}
