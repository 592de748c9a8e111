package com.obtazo.swiftlink.httpclient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obtazo.swiftlink.server.APShareWebServer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * File uploads to and downloads from the cloud service. An upload posts the bytes to
 * /api/files/upload with the signed-in account's headers; the server's result is the file's
 * download URL. A download reads a URL from a byte offset on (an HTTP Range).
 */
public class FileTransferUtil {
    private static final Logger Log4j = Logger.getLogger(FileTransferUtil.class);
    private static final String UPLOAD_URL = "https://api.service.example/api/files/upload?kind=%s&name=%s";

    /**
     * Outcome of a transfer.
     */
    public enum FileTransferError {
        Ok,
        NetworkError,
        ServerError,
        Canceled,
        /** The web API's code 107: the file is larger than the service takes. */
        FileTooLarge,
        /** The web API's code 108: the account has no traffic left for the file. */
        LackOfTraffic
    }

    /**
     * Result of a transfer: its outcome and, for an upload, the download URL the server returned.
     */
    public static class FileTransferResult {
        public FileTransferError mErrorCode;
        public String mResult;

        public FileTransferResult(FileTransferError errorCode, String result) {
            mErrorCode = errorCode;
            mResult = result;
        }
    }

    /**
     * Told how many bytes of a transfer are done.
     */
    public interface ProgressListener {
        void onProgress(long done, long total);
    }

    public static FileTransferResult uploadFeedback(File file, String fileName) throws IOException {
        return upload("feedback", fileName, new FileInputStream(file), file.length(), null, null);
    }

    public static FileTransferResult uploadAvatar(byte[] data) {
        return upload("avatar", "avatar.png", new ByteArrayInputStream(data), data.length, null, null);
    }

    /**
     * Uploads a file of a chat message; listener and cancel may be null.
     */
    public static FileTransferResult uploadMessageFile(File file, ProgressListener listener, AtomicBoolean cancel) throws IOException {
        return upload("message", file.getName(), new FileInputStream(file), file.length(), listener, cancel);
    }

    /**
     * Uploads an icon under its name in the background; null data or name does nothing.
     */
    public static void uploadPermanentIconAsync(final byte[] data, final String name) {
        if (data == null || name == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload("icon", name, new ByteArrayInputStream(data), data.length, null, null);
            }
        }).start();
    }

    /**
     * Posts length bytes of in, which it closes.
     */
    private static FileTransferResult upload(String kind, String name, InputStream in, long length, ProgressListener listener, AtomicBoolean cancel) {
        HttpURLConnection conn = null;
        try {
            conn = NetRequestUtil.open(String.format(UPLOAD_URL, kind, URLEncoder.encode(name, "UTF-8")), APShareWebServer.getDefaultHeader(), false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(length);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = conn.getOutputStream();
            if (!copy(in, out, 0, length, listener, cancel)) {
                return new FileTransferResult(FileTransferError.Canceled, null);
            }
            out.close();
            JsonObject answer = NetRequestUtil.readAnswer(conn);
            JsonElement result = answer.get("result");
            int code = answer.get("code").getAsInt();
            if (code != 0 || result == null || !result.isJsonPrimitive()) {
                return new FileTransferResult(code == 107 ? FileTransferError.FileTooLarge
                        : code == 108 ? FileTransferError.LackOfTraffic : FileTransferError.ServerError, null);
            }
            return new FileTransferResult(FileTransferError.Ok, result.getAsString());
        } catch (IOException e) {
            Log4j.warn("upload " + name + " failed: " + e);
            return new FileTransferResult(FileTransferError.NetworkError, null);
        } finally {
            close(in);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Downloads url from byte offset into out, which it closes. listener and cancel may be null.
     */
    public static FileTransferResult downloadFile(String url, long offset, OutputStream out, ProgressListener listener, AtomicBoolean cancel) {
        HttpURLConnection conn = null;
        try {
            conn = NetRequestUtil.open(url, null, false);
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            if (conn.getResponseCode() != (offset > 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK)) {
                return new FileTransferResult(FileTransferError.ServerError, null);
            }
            InputStream in = conn.getInputStream();
            try {
                if (!copy(in, out, offset, offset + conn.getContentLength(), listener, cancel)) {
                    return new FileTransferResult(FileTransferError.Canceled, null);
                }
            } finally {
                in.close();
            }
            return new FileTransferResult(FileTransferError.Ok, null);
        } catch (IOException e) {
            Log4j.warn("download " + url + " failed: " + e);
            return new FileTransferResult(FileTransferError.NetworkError, null);
        } finally {
            close(out);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Copies in to out, telling the listener the bytes done from done on; false when cancelled.
     */
    private static boolean copy(InputStream in, OutputStream out, long done, long total, ProgressListener listener, AtomicBoolean cancel) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            if (cancel != null && cancel.get()) {
                return false;
            }
            out.write(buffer, 0, n);
            done += n;
            if (listener != null) {
                listener.onProgress(done, total);
            }
        }
        return true;
    }

    private static void close(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}
