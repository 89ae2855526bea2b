/*
 * Returns the path of the audio folder under the app's cache directory, creating the folder on
 * each call when it is missing.
 */
package com.elritra.ailove.utils;

import com.elritra.ailove.MOEApplication;

import java.io.File;

public class FileManager {
    /**
     * 语音缓存目录
     */
    public static String getAudioCacheDirs() {
        File dir = new File(MOEApplication.application.getCacheDir(), "audio");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
