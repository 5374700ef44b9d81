package dev.ad3ia.achaarawi.FileManager;

import android.os.Environment;

import java.io.File;

/**
 * Where downloaded surahs are kept: the public Downloads folder, which DownloadDialog copies into.
 */
public class FileManager {
    public static File getDownloadFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * This only checks that something by that name exists, not its size or content.
     */
    public static boolean isFileDownloaded(String fileName) {
        return new File(getDownloadFolder(), fileName).exists();
    }
}
