/*
 * Stand-in for the user's computer running the desktop app. While started it listens for the app's
 * local socket on loopback and is online on the relay. It shows a pairing QR payload
 * {"unique_id","timestamp"} (qrCode) that expires after qrLifetimeMs, and signs in to the account
 * of the app that sends QRCodeLogin with the current QR's timestamp (else it answers code 101).
 * Every other package from the app is kept with its content decrypted (received) and answered with
 * a Feedback package: by the Handler added for its type (on), else Ok; packages of an account the
 * computer is not signed in to are answered NoPermission. push sends the app a package of any
 * ClientEntityType, over the local socket when the app has one, else through the relay; feedback
 * gives the app's answer to it. stubs/host makes one per start (Host.computer()).
 */
package com.obtazo.stubs.server;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.socket.PackageProto.ClientEntityType;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.PackageProto.ToServerPackageEntity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Computer {
    /** Code of the answer to a QRCodeLogin whose QR code is not the current one or has expired. */
    public static final int QR_EXPIRED = 101;

    /** What the computer does with the app's packages of one type. */
    public interface Handler {
        /**
         * Gets the package with its content decrypted (the serialized entity of its type); returns
         * the answer (its id is set by the computer), or null for Ok.
         */
        FeedbackEntity handle(ToServerPackageEntity pkg);
    }

    public final String uniqueId = UUID.randomUUID().toString();
    public final String name;
    public volatile long qrLifetimeMs = 60000;
    private final CloudServer mServer;
    private final Relay mRelay;
    private ServerSocket mListener;
    private Thread mAcceptor;
    private int mPort;
    private final List<Wire.Conn> mLocal = new CopyOnWriteArrayList<>();
    private final Map<ServerEntityType, Handler> mHandlers = new ConcurrentHashMap<>();
    private final List<ToServerPackageEntity> mReceived = new CopyOnWriteArrayList<>();
    private final Map<ByteString, FeedbackEntity> mFeedback = new ConcurrentHashMap<>();
    private volatile long mQrTimestamp;

    public Computer(CloudServer server, Relay relay, String name) {
        mServer = server;
        mRelay = relay;
        this.name = name;
    }

    /** Listens for the local socket and goes online on the relay. */
    public synchronized Computer start() throws IOException {
        setLocal(true);
        mRelay.attach(this);
        return this;
    }

    /** Goes offline: leaves the relay and closes the local socket. */
    public synchronized void stop() throws IOException {
        mRelay.detach(this);
        setLocal(false);
    }

    /**
     * Opens the local listener (on the same port each time), or closes it with the app's local
     * socket, as when the phone leaves the computer's network.
     */
    public synchronized void setLocal(boolean on) throws IOException {
        if (on && mListener == null) {
            ServerSocket listener = new ServerSocket();
            listener.setReuseAddress(true);
            listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), mPort));
            mListener = listener;
            mPort = listener.getLocalPort();
            mAcceptor = Relay.accept(listener, "computer", new Relay.Serve() {
                @Override
                public void serve(Socket socket) throws IOException {
                    serveLocal(new Wire.Conn(socket));
                }
            });
        } else if (!on && mListener != null) {
            Relay.stop(mListener, mAcceptor);
            mListener = null;
            for (Wire.Conn app : mLocal) {
                app.close();
            }
        }
    }

    /** A new pairing QR payload; the earlier one is no longer accepted. */
    public String qrCode() {
        mQrTimestamp = System.currentTimeMillis();
        return "{\"unique_id\":\"" + uniqueId + "\",\"timestamp\":" + mQrTimestamp + "}";
    }

    /** Signs in to the account, as after a QR pairing, and tells the account's apps it is online. */
    public void pair(CloudServer.Account account) {
        mServer.addComputer(account, uniqueId, name, InetAddress.getLoopbackAddress().getHostAddress(), mPort);
        mRelay.announce(this);
    }

    /** The account the computer is signed in to, or null. */
    public CloudServer.Account account() {
        return mServer.accountOfComputer(uniqueId);
    }

    /** Sets what the computer does with the app's packages of this type. */
    public void on(ServerEntityType type, Handler handler) {
        mHandlers.put(type, handler);
    }

    /** The packages of this type received so far, contents decrypted. */
    public List<ToServerPackageEntity> received(ServerEntityType type) {
        List<ToServerPackageEntity> list = new ArrayList<>();
        for (ToServerPackageEntity pkg : mReceived) {
            if (pkg.getType() == type) {
                list.add(pkg);
            }
        }
        return list;
    }

    /**
     * Sends the app a package of this type with this plain content (encrypted here with the
     * account key). Returns its id, or null when the app is reachable neither way.
     */
    public ByteString push(ClientEntityType type, ByteString content) {
        ByteString id = Wire.newId();
        for (Wire.Conn app : mLocal) {
            app.push(type, id, content);
            return id;
        }
        CloudServer.Account account = account();
        return account != null && mRelay.toApps(account, type, id, content) ? id : null;
    }

    /** The app's latest answer to the pushed package with this id, or null so far. */
    public FeedbackEntity feedback(ByteString id) {
        return id != null ? mFeedback.get(id) : null;
    }

    private void serveLocal(Wire.Conn app) throws IOException {
        if (app.handshake(mServer, uniqueId) == null) {
            return;
        }
        mLocal.add(app);
        try {
            while (true) {
                receive(app, app.read());
            }
        } finally {
            mLocal.remove(app);
        }
    }

    /** A package from the app, over the local socket or through the relay. */
    void receive(Wire.Conn app, ToServerPackageEntity pkg) throws InvalidProtocolBufferException {
        byte[] content = Wire.cipher(app.account.key, pkg.getContent().toByteArray(), false);
        if (pkg.getType() == ServerEntityType.Feedback) {
            if (content != null) {
                FeedbackEntity feedback = FeedbackEntity.parseFrom(content);
                mFeedback.put(feedback.getId(), feedback);
            }
            return;
        }
        FeedbackEntity answer = null;
        if (content == null) {
            answer = FeedbackEntity.newBuilder().setError(FeedbackError.ParseProtoFailed).build();
        } else if (pkg.getType() == ServerEntityType.QRCodeLogin) {
            answer = qrCodeLogin(app.account, content);
        } else if (app.account != account()) {
            answer = FeedbackEntity.newBuilder().setError(FeedbackError.NoPermission).build();
        } else {
            ToServerPackageEntity plain = pkg.toBuilder().setContent(ByteString.copyFrom(content)).build();
            mReceived.add(plain);
            Handler handler = mHandlers.get(pkg.getType());
            answer = handler != null ? handler.handle(plain) : null;
        }
        app.answer(pkg.getId(), answer != null ? answer : FeedbackEntity.newBuilder().setError(FeedbackError.Ok).build());
    }

    private FeedbackEntity qrCodeLogin(CloudServer.Account account, byte[] content) {
        long timestamp = content.length == 8 ? ByteBuffer.wrap(content).getLong() : -1;
        if (timestamp != mQrTimestamp || System.currentTimeMillis() - timestamp > qrLifetimeMs) {
            return FeedbackEntity.newBuilder().setError(FeedbackError.InvalidOperation).setCode(QR_EXPIRED).build();
        }
        mQrTimestamp = 0;
        pair(account);
        return null;
    }
}
