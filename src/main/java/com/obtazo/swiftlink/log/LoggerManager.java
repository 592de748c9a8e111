package com.obtazo.swiftlink.log;

import android.content.Context;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

import java.io.File;
import java.io.IOException;

/**
 * Sends log4j output to rolling files in the app's files dir ("log" folder), one file set per
 * process, so the logs can be attached to feedback.
 */
public class LoggerManager {
    private static final String LOG_DIR = "log";

    /**
     * Adds this process's file appender to the root logger; calling it again for the same files
     * does nothing, for other files it moves the log there.
     */
    public static synchronized void init(Context context, String processName) {
        String name = "file-" + processName;
        File dir = new File(context.getFilesDir(), LOG_DIR);
        String path = new File(dir, processName.replaceAll("[^A-Za-z0-9._-]", "_") + ".log").getPath();
        Logger root = Logger.getRootLogger();
        Appender old = root.getAppender(name);
        if (old instanceof FileAppender && path.equals(((FileAppender) old).getFile())) {
            return;
        }
        if (old != null) {
            root.removeAppender(old);
            old.close();
        }
        dir.mkdirs();
        try {
            RollingFileAppender appender = new RollingFileAppender(
                    new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] %c{1}: %m%n"), path);
            appender.setName(name);
            appender.setMaxFileSize("1MB");
            appender.setMaxBackupIndex(2);
            root.addAppender(appender);
            root.setLevel(Level.DEBUG);
        } catch (IOException e) {
            Logger.getLogger(LoggerManager.class).error("log file not opened: " + e);
        }
    }

    /**
     * All log files of all processes, or an empty array.
     */
    public static File[] GetLogFiles(Context context) {
        File[] files = new File(context.getFilesDir(), LOG_DIR).listFiles();
        return files != null ? files : new File[0];
    }
}
