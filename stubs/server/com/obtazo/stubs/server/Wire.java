/*
 * Part of the stand-in relay and computer (stubs/server): the app's socket packages on the wire
 * (a 4-byte big-endian length, then the bytes), their content cipher with an
 * account key (as the app's SocketCipher: AES/CBC/PKCS5Padding, the key the SHA-256 of the account
 * key, a random 16-byte IV first) and one connection from the app.
 */
package com.obtazo.stubs.server;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.socket.PackageProto.ClientEntityType;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.PackageProto.ToClientPackageEntity;
import com.obtazo.swiftlink.socket.PackageProto.ToServerPackageEntity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Wire {
    private static final SecureRandom RANDOM = new SecureRandom();

    static ByteString newId() {
        UUID uuid = UUID.randomUUID();
        return ByteString.copyFrom(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
    }

    /** The UUID text of a 16-byte id, or null. */
    static String uuid(ByteString id) {
        if (id.size() != 16) {
            return null;
        }
        ByteBuffer buffer = id.asReadOnlyByteBuffer();
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }

    static byte[] cipher(byte[] accountKey, byte[] data, boolean encrypt) {
        if (data.length == 0) {
            return data;
        }
        try {
            SecretKeySpec key = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(accountKey), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (!encrypt) {
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, 16));
                return cipher.doFinal(data, 16, data.length - 16);
            }
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(data);
            byte[] result = Arrays.copyOf(iv, 16 + sealed.length);
            System.arraycopy(sealed, 0, result, 16, sealed.length);
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /** One socket from the app; account is the one its token named. */
    static class Conn {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        volatile CloudServer.Account account;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        ToServerPackageEntity read() throws IOException {
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            return ToServerPackageEntity.parseFrom(data);
        }

        synchronized void write(ToClientPackageEntity pkg) {
            try {
                byte[] data = pkg.toByteArray();
                out.writeInt(data.length);
                out.write(data);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        /**
         * Reads the token package and answers it, not encrypted: Ok when the token names an
         * account (one that the computer with this id is signed in to, if not null), else
         * InvalidToken. Returns the account, or null.
         */
        CloudServer.Account handshake(CloudServer server, String computerId) throws IOException {
            ToServerPackageEntity first = read();
            CloudServer.Account found = first.getType() == ServerEntityType.Token ? server.accountByToken(first.getContent().toStringUtf8()) : null;
            if (found != null && computerId != null && found != server.accountOfComputer(computerId)) {
                found = null;
            }
            FeedbackEntity answer = FeedbackEntity.newBuilder().setId(first.getId())
                    .setError(found != null ? FeedbackError.Ok : FeedbackError.InvalidToken).build();
            write(ToClientPackageEntity.newBuilder().setId(newId()).setType(ClientEntityType.ClientFeedback).setContent(answer.toByteString()).build());
            return account = found;
        }

        /** Sends a package with this plain content, encrypted with the account's key. */
        void push(ClientEntityType type, ByteString id, ByteString content) {
            write(ToClientPackageEntity.newBuilder().setId(id).setType(type)
                    .setContent(ByteString.copyFrom(cipher(account.key, content.toByteArray(), true))).build());
        }

        /** Answers the package with this id. */
        void answer(ByteString id, FeedbackEntity feedback) {
            push(ClientEntityType.ClientFeedback, newId(), feedback.toBuilder().setId(id).build().toByteString());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
