package com.obtazo.swiftlink.httpclient;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * File uploads to and downloads from the cloud service. Placeholder until the web API is written
 * (issue 4): every transfer ends with FileTransferError.NetworkError.
 */
public class FileTransferUtil {

    /**
     * Outcome of a transfer.
     */
    public enum FileTransferError {
        Ok,
        NetworkError
    }

    /**
     * Result of a transfer: its outcome and, for an upload, the value the server returned.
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

    public static FileTransferResult uploadFeedback(File file, String fileName) {
        return new FileTransferResult(FileTransferError.NetworkError, null);
    }

    public static FileTransferResult uploadAvatar(byte[] data) {
        return new FileTransferResult(FileTransferError.NetworkError, null);
    }

    /**
     * Downloads url from byte offset into out, which it closes. listener and cancel may be null.
     */
    public static FileTransferResult downloadFile(String url, long offset, OutputStream out, ProgressListener listener, AtomicBoolean cancel) {
        try {
            out.close();
        } catch (Exception e) {
        }
        return new FileTransferResult(FileTransferError.NetworkError, null);
    }

    /**
     * Uploads an icon under its name in the background; null data or name does nothing.
     */
    public static void uploadPermanentIconAsync(byte[] data, String name) {
    }
}
