/*
 * Offers a quiet close and a filtered recursive delete; deleteFile and deletePath accept every
 * entry, while deleteFiltered applies the given FileFilter to files and directories alike.
 */
package com.vivo.contentcatcher.capture;

import java.io.File;
import java.io.FileFilter;

public class IoUtils {

    public static void closeQuietly(AutoCloseable resource) {
        // Null is ignored, and any exception from close is logged instead of thrown.
        if (resource != null) {
            try {
                resource.close();
            } catch (Exception e) {
                LogUtils.error("ContentCatcher-IOUtils", "[closeStream] Exception " + e);
            }
        }
    }

    public static void deleteFile(File desc) {
        deleteAll(desc);
    }

    public static void deleteFiltered(File desc, FileFilter fileFilter) {
        deleteRecursive(desc, fileFilter);
    }

    public static void deletePath(String pathname) {
        deleteFile(new File(pathname));
    }

    private static void deleteAll(File desc) {
        deleteRecursive(desc, new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return true;
            }
        });
    }

    /**
     * 递归删除file下的所有文件和文件夹
     */
    private static void deleteRecursive(File target, FileFilter fileFilter) {
        // A path that does not exist is left alone without a log line.
        if (!target.exists()) {
            return;
        }
        // A file the filter rejects is kept, and no log line is written for it.
        if (target.isFile() && fileFilter.accept(target)) {
            boolean result = target.delete();
            LogUtils.info("ContentCatcher-IOUtils", "[deleteFileImpl] delete file(" + target.getAbsolutePath() + ") succeed ? " + result);
        } else if (target.isDirectory()) {
            // Children are handled first, so a directory can be empty by the time its own delete
            // is tried; a null listing skips straight to that step.
            File files[] = target.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteFiltered(file, fileFilter);
                }
            }

            // A directory is deleted only if the filter accepts it and its content is gone; with a
            // filter for ".txt" names, a folder holding a.txt and b.log loses a.txt, while b.log
            // and the folder stay.
            boolean result = fileFilter.accept(target) && target.delete();
            LogUtils.info("ContentCatcher-IOUtils", "[deleteFileImpl] delete file(" + target.getAbsolutePath() + ") succeed ? " + result);
        }
    }
}
