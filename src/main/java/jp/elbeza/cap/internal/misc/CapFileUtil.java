/*
 * Static helpers for a writable directory whose path comes from the public WRITABLE_DIR field,
 * plus recursive deletion of files and folders. getWritableDirFile builds a File from WRITABLE_DIR
 * on first use and caches it, so WRITABLE_DIR must be set before that call, and later changes to
 * the field are not seen. getFreeDiskSpaceOfResourceDir creates that directory when it is missing
 * and then reports its usable space. The three removal methods walk a tree depth-first and delete
 * children before their parent: one has no bound, one is capped by a count and one goes by
 * last-modified time.
 */
package jp.elbeza.cap.internal.misc;

import android.annotation.TargetApi;
import android.content.Context;

import java.io.File;

public class CapFileUtil {

    public static String EXTERNAL_DIR = "";
    public static String WRITABLE_DIR = "";
    private static File mWritableDir = null;

    public static String getApplicationResourceDir(Context activity) {
        return activity.getFilesDir().toString();
    }

    public static String getExternalDir() {
        return EXTERNAL_DIR;
    }

    /**
     * Returns the usable space of the directory, creating the directory if it does not exist.
     */
    @TargetApi(9)
    private static long getFreeDiskSpace(File dir) {
        // The directory is created first because getUsableSpace returns 0 for a path that does not
        // exist.
        CapFileUtil.isExistDirectory(dir, true);
        return dir.getUsableSpace();
    }

    public static long getFreeDiskSpaceOfResourceDir() {
        return getFreeDiskSpace(getWritableDirFile());
    }

    public static String getWritableDir() {
        return WRITABLE_DIR;
    }

    public static File getWritableDirFile() {
        if (mWritableDir == null) {
            mWritableDir = new File(getWritableDir());
        }
        return mWritableDir;
    }

    @SuppressWarnings("unused")
    private static boolean hasEnoughDiskSpace(File dir, long byteSize) {
        long freeByteSizeDirectory = getFreeDiskSpace(dir);
        return (freeByteSizeDirectory >= byteSize);
    }

    /**
     * ディレクトリの存在チェック 引数でディレクトリ作成
     * @param inFile 確認対象のディレクトリ
     * @param isCreate ディレクトリが存在しなければ作成する
     * @return true 対象のディレクトリが存在 false 対象のディレクトリが存在しない
     */
    public static boolean isExistDirectory(File inFile, boolean isCreate) {
        // The result reflects the state before any mkdir, so a call that has just created the
        // directory still returns false. mkdir creates only the last path element, and its result
        // is not checked.
        boolean bReturn = inFile.exists();
        if (isCreate && !bReturn) {
            inFile.mkdir();
        }

        return bReturn;
    }

    public static void removeDir(File dir) {
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                removeDir(f);
            }
        }
        dir.delete();
    }

    /**
     * Deletes at most limit files and directories, returning the remaining limit.
     */
    public static int removeDirLimited(File dir, int limit) {

        // Each deleted entry, file or directory, costs one unit of limit. For example, a directory
        // holding two files with limit 5 deletes both files (5 to 3), then itself, and returns 2.
        // With limit 2 the files use up the limit, and 0 is returned before the directory itself
        // is touched.
        if (limit <= 0) {
            return 0;
        }
        if (!dir.exists()) {
            return limit;
        }

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                limit = removeDirLimited(f, limit);
                if (limit <= 0) {
                    return 0;
                }
            }
        }
        // The count drops even when delete fails, for example on a directory that still holds
        // entries.
        dir.delete();
        limit--;
        return limit;
    }

    /**
     * Recursive delete files in Directory that were last modified before timeMsec.
     */
    public static void removeFilesInDirectory(File dir, long timeMsec) {
        boolean isDirectory = dir.isDirectory();
        if (isDirectory) {
            File[] files = dir.listFiles();
            for (File f : files) {
                removeFilesInDirectory(f, timeMsec);
            }
        }
        // Only plain files are deleted, and directories are kept even once emptied. A lastModified
        // of 0 means the time is unknown or the file is gone, so such entries are left alone.
        if (!isDirectory && dir.lastModified() > 0 && dir.lastModified() < timeMsec) {
            dir.delete();
        }
    }

}
