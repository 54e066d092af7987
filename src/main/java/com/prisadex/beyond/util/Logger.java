package com.prisadex.beyond.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps the app's log in files: while logging goes to file, a logcat process writes the log into
 * the logs folder of the app's files; zipLogFiles packs that folder for sending.
 */
public class Logger {
    public static final String TAG = "OMIBeyond";

    private static Logger _sharedInstance = null;

    private File logDirectory = null;
    private File usageDirectory = null;
    private Process logProcess = null;

    public static synchronized Logger sharedInstance() {
        if (_sharedInstance == null) {
            _sharedInstance = new Logger();
        }
        return _sharedInstance;
    }

    public synchronized void configure(Context context) {
        logDirectory = new File(context.getFilesDir(), "logs");
        usageDirectory = new File(context.getFilesDir(), "usage");
        logDirectory.mkdirs();
        redirectLogToFile();
    }

    /**
     * Starts logcat writing rotating files into the logs folder; does nothing before configure or
     * while it already runs.
     */
    public synchronized void redirectLogToFile() {
        if (logDirectory == null || logProcess != null) {
            return;
        }
        File logFile = new File(logDirectory, "omibeyond.log");
        try {
            logProcess = Runtime.getRuntime().exec(new String[] {
                    "logcat", "-f", logFile.getAbsolutePath(), "-r", "1024", "-n", "4", "-v", "time"});
        } catch (IOException e) {
            Log.e(TAG, "unable to redirect the log to " + logFile, e);
        }
    }

    public synchronized void redirectLogToConsole() {
        if (logProcess != null) {
            logProcess.destroy();
            logProcess = null;
        }
    }

    /**
     * Packs every file of the logs folder into one zip in the usage folder and returns its path;
     * null when there is no log file or the zip fails.
     */
    public synchronized String zipLogFiles() {
        File[] logFiles = logDirectory != null ? logDirectory.listFiles() : null;
        if (logFiles == null || logFiles.length == 0) {
            Log.i(TAG, "no log files to zip");
            return null;
        }
        usageDirectory.mkdirs();
        File zipFile = new File(usageDirectory, "usage_data.zip");
        byte[] buffer = new byte[8192];
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File logFile : logFiles) {
                zip.putNextEntry(new ZipEntry(logFile.getName()));
                try (InputStream input = new FileInputStream(logFile)) {
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        zip.write(buffer, 0, length);
                    }
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "unable to zip the log files", e);
            return null;
        }
        return zipFile.getAbsolutePath();
    }
}
