/*
 * Streams each regular file into one zip archive, copying in 8 KB chunks, and closes every input
 * and the archive even when a read or write fails.
 */
package com.obtazo.swiftlink.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files.
 */
public class ZipUtil {
    /**
     * Writes the files, each under its own name, into one zip file; null or missing files are
     * skipped.
     */
    public static void zipFiles(File[] files, File zipFile) throws IOException {
        // Creates or truncates zipFile before any input file is looked at.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            // Entries are named by file name alone, so two files with the same name from different
            // directories make a duplicate entry, which ZipOutputStream rejects with a
            // ZipException.
            for (File file : files) {
                if (file == null || !file.isFile()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // Closes this input even when copying it throws, before the exception leaves
                    // through the outer finally.
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            // Closing the ZipOutputStream also finishes the archive and closes the file stream
            // under it.
            out.close();
        }
    }
}
