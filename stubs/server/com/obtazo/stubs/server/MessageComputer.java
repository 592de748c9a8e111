/*
 * The chat side of the stand-in computer: keeps the app's chat messages, the bytes of
 * each file or picture they carry (downloaded from the web API, as the desktop app does) and the
 * clipboard texts the app sends; sends the app text, files, pictures, shares and clipboard text.
 * A file it sends is first uploaded to the web API under the computer's own sign-in to its
 * account. install puts it on a Computer.
 */
package com.obtazo.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.message.entity.MessageProto.ClipboardEntity;
import com.obtazo.swiftlink.message.entity.MessageProto.MessageEntity;
import com.obtazo.swiftlink.message.entity.MessageProto.MessageType;
import com.obtazo.swiftlink.message.entity.MessageProto.ShareEntity;
import com.obtazo.swiftlink.socket.PackageProto.ClientEntityType;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.PackageProto.ToServerPackageEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageComputer {
    /** The app's chat messages, in order. */
    public final List<MessageEntity> messages = new CopyOnWriteArrayList<>();
    /** The bytes of each file the app sent, by its name. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** The clipboard texts the app sent, in order. */
    public final List<String> clipboard = new CopyOnWriteArrayList<>();
    private final Computer mComputer;
    private final CloudServer mServer;

    private MessageComputer(Computer computer, CloudServer server) {
        mComputer = computer;
        mServer = server;
    }

    /** Keeps what the computer receives from now on; the computer must be signed in to an account. */
    public static MessageComputer install(Computer computer, CloudServer server) {
        final MessageComputer chat = new MessageComputer(computer, server);
        computer.on(ServerEntityType.Message, new Computer.Handler() {
            @Override
            public FeedbackEntity handle(ToServerPackageEntity pkg) {
                try {
                    MessageEntity message = MessageEntity.parseFrom(pkg.getContent());
                    if (!message.getFileDownloadUrl().isEmpty()) {
                        String path = message.getFileOriginalPath();
                        chat.files.put(path.substring(path.lastIndexOf('/') + 1), read(new URL(message.getFileDownloadUrl()).openStream()));
                    }
                    chat.messages.add(message);
                    return null;
                } catch (IOException e) {
                    return FeedbackEntity.newBuilder().setError(FeedbackError.Unknown).build();
                }
            }
        });
        computer.on(ServerEntityType.Clipboard, new Computer.Handler() {
            @Override
            public FeedbackEntity handle(ToServerPackageEntity pkg) {
                try {
                    chat.clipboard.add(ClipboardEntity.parseFrom(pkg.getContent()).getContent());
                    return null;
                } catch (InvalidProtocolBufferException e) {
                    return FeedbackEntity.newBuilder().setError(FeedbackError.ParseProtoFailed).build();
                }
            }
        });
        return chat;
    }

    /** Sends a chat text; returns the package id (see Computer.push). */
    public ByteString sendText(String text) {
        return mComputer.push(ClientEntityType.ClientMessage, MessageEntity.newBuilder().setType(MessageType.Text)
                .setContent(text).setDatetime(System.currentTimeMillis()).build().toByteString());
    }

    /** Uploads the file and sends it as a chat file or picture from a folder of the computer. */
    public ByteString sendFile(String name, String mimeType, byte[] data) throws IOException {
        return mComputer.push(ClientEntityType.ClientMessage, MessageEntity.newBuilder()
                .setType(mimeType.startsWith("image/") ? MessageType.Picture : MessageType.File)
                .setFileOriginalPath("C:\\Users\\desk\\" + name).setMimeType(mimeType).setFileSize(data.length)
                .setFileDownloadUrl(upload(name, data)).setDatetime(System.currentTimeMillis()).build().toByteString());
    }

    /** Shares text with an app of the phone, or with a name the file of these bytes. */
    public ByteString share(String mimeType, String text, String fileName, byte[] data) throws IOException {
        ShareEntity.Builder share = ShareEntity.newBuilder().setMimeType(mimeType);
        if (fileName != null) {
            share.setFileName(fileName).setContent(upload(fileName, data));
        } else {
            share.setContent(text);
        }
        return mComputer.push(ClientEntityType.ClientShare, share.build().toByteString());
    }

    public ByteString sendClipboard(String text) {
        return mComputer.push(ClientEntityType.ClientClipboard, ClipboardEntity.newBuilder().setContent(text).build().toByteString());
    }

    /** Signs in to the computer's account and uploads the bytes; returns their download URL. */
    private String upload(String name, byte[] data) throws IOException {
        CloudServer.Account account = mComputer.account();
        String login = "{\"email\":\"" + account.email + "\",\"password\":\"" + account.password + "\"}";
        String token = post("/api/user/login/email", null, login.getBytes(StandardCharsets.UTF_8)).getAsJsonObject().get("access_token").getAsString();
        return post("/api/files/upload?kind=message&name=" + URLEncoder.encode(name, "UTF-8"), token, data).getAsString();
    }

    /** The result of a web API request. */
    private JsonElement post(String path, String token, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mServer.url() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body);
        }
        return JsonParser.parseString(new String(read(conn.getInputStream()), StandardCharsets.UTF_8)).getAsJsonObject().get("result");
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
