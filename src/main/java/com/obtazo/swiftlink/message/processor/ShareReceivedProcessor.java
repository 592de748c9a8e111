/*
 * Handles a share request pushed by the paired client. It parses a ShareEntity, builds an
 * ACTION_SEND intent, optionally aims it at a named app, and attaches either plain text or a file
 * downloaded into the external cache directory. For a file, an acknowledgement goes back over the
 * socket before the download starts. When everything succeeds, the share starts at once if the
 * device is unlocked, or waits behind a notification while the keyguard is up. Every path ends by
 * returning a feedback processor that carries the final error code.
 */
package com.obtazo.swiftlink.message.processor;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.R;
import com.obtazo.swiftlink.httpclient.FileTransferUtil;
import com.obtazo.swiftlink.message.entity.MessageProto.ShareEntity;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ToClientPackageEntity;
import com.obtazo.swiftlink.socket.SocketManager;
import com.obtazo.swiftlink.socket.SocketType;
import com.obtazo.swiftlink.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;
import com.obtazo.swiftlink.socket.processor.FeedbackRequestProcessor;
import com.obtazo.swiftlink.util.AppUtil;
import com.obtazo.swiftlink.util.PermissionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShareReceivedProcessor implements ReceivedProcessor {

    /**
     * The outcome rests on two flags: resultOK says content was attached, and errorCode stays Ok
     * only if no step failed. Both must hold for the share to be offered.
     */
    @Override
    public RequestProcessor onReceived(ToClientPackageEntity entity, SocketType socketType) {
        FeedbackError errorCode = FeedbackError.Ok;
        String logString = null;
        boolean resultOK = false;
        Intent shareIntent = null;
        Context appContext = APShareApplication.getInstance();

        try {
            // The package content is a serialized ShareEntity. Bad bytes land in the
            // InvalidProtocolBufferException handler.
            ShareEntity shareData = ShareEntity.parseFrom(entity.getContent());
            String mimeType = shareData.getMimeType();
            String content = shareData.getContent();

            // Both a MIME type and content are required. Without them no intent is built and
            // InvalidParam is returned.
            if (TextUtils.isEmpty(mimeType) || TextUtils.isEmpty(content)) {
                errorCode = FeedbackError.InvalidParam;
            } else {
                shareIntent = new Intent(Intent.ACTION_SEND);
                // Needed because the activity is started from the application context, not from an
                // activity.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setType(mimeType);
                boolean isTextData = true;

                String appPackage = shareData.getPackage();
                if (!TextUtils.isEmpty(appPackage)) {
                    // An app that can't be resolved sets InvalidOperation, but processing goes on.
                    // The later Ok check then stops the share from being offered.
                    if (!setPackageName(shareIntent, appPackage)) {
                        errorCode = FeedbackError.InvalidOperation;
                    } else {
                        String socialId = shareData.getContacts();
                        if (!TextUtils.isEmpty(socialId)) {
                            // Contacts are added only when a target package was set.
                            // setContactsExtra acts on WhatsApp alone.
                            setContactsExtra(shareIntent, appPackage, socialId);
                        }
                    }
                }

                String fileName = shareData.getFileName();
                if (!TextUtils.isEmpty(fileName)) {
                    // A file name switches the share from text to stream. In that case content is
                    // used as the download address, not as text.
                    isTextData = false;

                    // Without storage permission, the user gets a notification and NoPermission is
                    // returned. Nothing is downloaded.
                    if (!PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        errorCode = FeedbackError.NoPermission;
                        AppUtil.sendNoPermissionNotification(
                                APShareApplication.getInstance(),
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    } else {
                        File file = appContext.getExternalCacheDir();
                        // fileName comes from the remote side, so it may hold separators or "..".
                        // The check below confines it.
                        File destFile = new File(file, fileName);

                        // The path check runs first, so a name that escapes the cache directory
                        // touches no file. Any existing file is deleted and recreated, so the
                        // download starts empty.
                        boolean fileReady = isInsideDirectory(file, destFile) && (destFile.exists() ?
                                destFile.delete() && destFile.createNewFile() :
                                destFile.createNewFile());

                        if (fileReady) {
                            // Sent before the download, so the sender gets an early reply. The
                            // final FeedbackRequestProcessor returned at the end carries the real
                            // error code.
                            SocketManager.getInstance().sendResponse(
                                    new FeedbackRequestProcessor(
                                            false,
                                            entity.getId()));

                            // The share content holds the download address of the file
                            FileTransferUtil.FileTransferResult result =
                                    FileTransferUtil.downloadFile(
                                            content,
                                            0,
                                            new FileOutputStream(destFile),
                                            null,
                                            null);

                            // Only a successful transfer attaches the file as EXTRA_STREAM and
                            // marks the result usable.
                            if (FileTransferUtil.FileTransferError.Ok == result.mErrorCode) {
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(destFile));
                                resultOK = true;
                                logString = fileName;
                            } else {
                                errorCode = FeedbackError.Unknown;
                            }
                        } else {
                            errorCode = FeedbackError.Unknown;
                        }
                    }
                }

                // Reached only when no file name was given.
                if (isTextData) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                    logString = content;
                    resultOK = true;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            // A parse failure skips everything above and reports ParseProtoFailed.
            errorCode = FeedbackError.ParseProtoFailed;
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = FeedbackError.Unknown;
        }

        // A requested target package that isn't installed has already failed the share.
        if (resultOK && FeedbackError.Ok == errorCode) {
            // The share is shown only if content was attached and no earlier step set an error.
            KeyguardManager km = (KeyguardManager)appContext.getSystemService(Context.KEYGUARD_SERVICE);

            // While the screen is locked, offer the share through a notification instead of starting it
            if (km.inKeyguardRestrictedInputMode()) {
                Notification.Builder builder = new Notification.Builder(appContext);

                Intent myIntent = new Intent("com.obtazo.a2pshare.action.SHARE_FROM_COMPUTER");
                // The broadcast receiver must read the wrapped share intent under this same extra
                // key.
                myIntent.putExtra("key_share_intent", shareIntent);
                // intValue keeps the low 32 bits of the millisecond time. For example, 4294967297L
                // becomes 1. Ids differ between calls but may be negative. Each share's intent
                // keeps its own request code, so a later share doesn't replace its extras.
                int notificationId = (Long.valueOf(System.currentTimeMillis())).intValue();
                builder.setContentIntent(PendingIntent.getBroadcast(appContext, notificationId, myIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                builder.setTicker(logString);
                builder.setSmallIcon(R.mipmap.icon_app_notification);
                builder.setAutoCancel(true);
                builder.setDefaults(Notification.DEFAULT_ALL);

                // The title names the paired client. The body shows the file name or the shared
                // text.
                RemoteViews remoteViews = new RemoteViews(appContext.getPackageName(), R.layout.remote_view_message);
                remoteViews.setImageViewResource(R.id.avatar, R.drawable.paired_pc);
                remoteViews.setTextViewText(R.id.title,
                        appContext.getString(R.string.share_from_computer, PairManager.getInstance().getClientName()));
                remoteViews.setTextViewText(R.id.content, logString);

                builder.setContent(remoteViews);

                NotificationManager nm = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(notificationId, builder.build());
            } else {
                try {
                    // Any exception from startActivity, such as no app that can handle the intent,
                    // is reported as InvalidOperation.
                    appContext.startActivity(shareIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    errorCode = FeedbackError.InvalidOperation;
                }
            }
        }

        // Returned on every path, carrying Ok or the first failure recorded.
        return new FeedbackRequestProcessor(false, entity.getId(), errorCode);
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks. The trailing separator stops a
     * sibling like "/cache2" from matching "/cache". For example, dir "/data/cache" and target
     * "/data/cache/../x" resolve to "/data/x", which does not start with "/data/cache/", so the
     * result is false. A null dir falls back to the canonical current directory.
     */
    private static boolean isInsideDirectory(File dir, File target) throws IOException {
        String base = (dir == null ? new File("") : dir).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Returns true and sets the intent's package if the exact package is installed. If not, it
     * tries a loose substring match for a few known apps. Any other missing package gives false.
     */
    private boolean setPackageName(Intent intent, String packageName) {
        PackageManager manager = APShareApplication.getInstance().getPackageManager();
        boolean result = false;
        try {
            manager.getPackageInfo(packageName, 0);
            intent.setPackage(packageName);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

            // Fall back to any installed variant of the same app
            if (packageName.contains("skype")) {
                // Takes the first installed package whose name matches, in the order the
                // PackageManager lists them.
                List<PackageInfo> infos = manager.getInstalledPackages(0);
                for (PackageInfo info : infos) {
                    if (info.packageName.contains("skype")) {
                        result = true;
                        intent.setPackage(info.packageName);
                        break;
                    }
                }
            } else if (packageName.contains("tencent") && packageName.contains("qq")) {
                List<PackageInfo> infos = manager.getInstalledPackages(0);
                for (PackageInfo info : infos) {
                    if (info.packageName.contains("tencent") && info.packageName.contains("qq")) {
                        result = true;
                        intent.setPackage(info.packageName);
                        break;
                    }
                }
            }
        }

        return result;
    }

    private void setContactsExtra(Intent intent, String packageName, String id) {
        // Only WhatsApp gets a contact: the id is sent as a "jid" extra ending in
        // "@s.whatsapp.net". Other packages get no contact extra.
        if (packageName.toLowerCase().equals("com.whatsapp")) {
            intent.putExtra("jid", id + "@s.whatsapp.net");
        }
    }
}
