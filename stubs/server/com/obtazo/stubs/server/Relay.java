/*
 * Stand-in for the relay that the app's remote socket connects to (swiftlink.relay).
 * The first package of a connection must carry a token that the cloud stand-in knows
 * (CloudServer.accountByToken); else it is answered with FeedbackError.InvalidToken and closed.
 * Then the relay carries packages between the app and the computers online on it (Computer.start):
 * a package goes to the computer that its target names, and that computer's answers and pushes go
 * to the app connections of its account. The envelope is read, the content (encrypted with the
 * account key) is not. It counts heartbeats, and tells the account's apps (ClientDeviceStatus)
 * when its computers come and go, and right after an app connects. Started by stubs/host and by
 * CloudServer.main.
 */
package com.obtazo.stubs.server;

import com.google.gson.JsonObject;
import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.socket.PackageProto.ClientEntityType;
import com.obtazo.swiftlink.socket.PackageProto.DeviceStatusEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.PackageProto.ToServerPackageEntity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Relay {
    private final CloudServer mServer;
    private ServerSocket mListener;
    private Thread mAcceptor;
    private int mPort;
    private final List<Wire.Conn> mApps = new CopyOnWriteArrayList<>();
    private final Map<String, Computer> mComputers = new ConcurrentHashMap<>();
    private final AtomicInteger mHeartbeats = new AtomicInteger();

    public Relay(CloudServer server) {
        mServer = server;
    }

    /** Listens on a loopback port (0: a free one, or the port it had before). */
    public synchronized Relay open(int port) throws IOException {
        final ServerSocket listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port != 0 ? port : mPort));
        mListener = listener;
        mPort = listener.getLocalPort();
        mAcceptor = accept(listener, "relay", new Serve() {
            @Override
            public void serve(Socket socket) throws IOException {
                serveApp(new Wire.Conn(socket));
            }
        });
        return this;
    }

    /** Stops listening and drops every app connection, as a relay that went down. */
    public synchronized void close() {
        stop(mListener, mAcceptor);
        for (Wire.Conn app : mApps) {
            app.close();
        }
    }

    /** host:port, to give the app as swiftlink.relay. */
    public String address() {
        return InetAddress.getLoopbackAddress().getHostAddress() + ":" + mPort;
    }

    /** The heartbeats received so far. */
    public int heartbeats() {
        return mHeartbeats.get();
    }

    interface Serve {
        void serve(Socket socket) throws IOException;
    }

    /**
     * Closes the listener and waits for its accepting thread to end: only then is the port free
     * to listen on again.
     */
    static void stop(ServerSocket listener, Thread acceptor) {
        try {
            if (listener != null) {
                listener.close();
                acceptor.join(5000);
            }
        } catch (IOException | InterruptedException e) {
            // already closed
        }
    }

    /** Accepts connections on a daemon thread, each served on its own daemon thread. */
    static Thread accept(final ServerSocket listener, final String name, final Serve serve) {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!listener.isClosed()) {
                    try {
                        final Socket socket = listener.accept();
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    serve.serve(socket);
                                } catch (IOException e) {
                                    // the connection ended
                                } finally {
                                    try {
                                        socket.close();
                                    } catch (IOException e) {
                                        // already closed
                                    }
                                }
                            }
                        }, name + "-connection");
                        thread.setDaemon(true);
                        thread.start();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        }, name);
        acceptor.setDaemon(true);
        acceptor.start();
        return acceptor;
    }

    private void serveApp(Wire.Conn app) throws IOException {
        if (app.handshake(mServer, null) == null) {
            return;
        }
        mApps.add(app);
        try {
            List<String> computers;
            synchronized (mServer) {
                computers = new ArrayList<>(app.account.computers.keySet());
            }
            for (String id : computers) {
                app.push(ClientEntityType.ClientDeviceStatus, Wire.newId(), status(id, mComputers.containsKey(id)));
            }
            while (true) {
                ToServerPackageEntity pkg = app.read();
                String target = Wire.uuid(pkg.getTarget());
                Computer computer = target != null ? mComputers.get(target) : null;
                if (pkg.getType() == ServerEntityType.Heartbeat) {
                    mHeartbeats.incrementAndGet();
                } else if (computer != null) {
                    computer.receive(app, pkg);
                } else if (pkg.getType() != ServerEntityType.Feedback) {
                    app.answer(pkg.getId(), FeedbackEntity.newBuilder().setError(FeedbackError.InvalidOperation).build());
                }
            }
        } finally {
            mApps.remove(app);
        }
    }

    private static ByteString status(String id, boolean online) {
        return DeviceStatusEntity.newBuilder().setUniqueId(id).setOnline(online).build().toByteString();
    }

    /** Sends the apps of the account a package with this plain content; false when none is connected. */
    boolean toApps(CloudServer.Account account, ClientEntityType type, ByteString id, ByteString content) {
        boolean sent = false;
        for (Wire.Conn app : mApps) {
            if (app.account == account) {
                app.push(type, id, content);
                sent = true;
            }
        }
        return sent;
    }

    void attach(Computer computer) {
        mComputers.put(computer.uniqueId, computer);
        announce(computer);
    }

    void detach(Computer computer) {
        mComputers.remove(computer.uniqueId, computer);
        announce(computer);
    }

    /** Tells the apps of the computer's account whether it is online here, and keeps it in its ClientInfo. */
    void announce(Computer computer) {
        CloudServer.Account account = mServer.accountOfComputer(computer.uniqueId);
        if (account == null) {
            return;
        }
        boolean online = mComputers.get(computer.uniqueId) == computer;
        synchronized (mServer) {
            JsonObject json = account.computers.get(computer.uniqueId);
            json.addProperty("online", online);
        }
        toApps(account, ClientEntityType.ClientDeviceStatus, Wire.newId(), status(computer.uniqueId, online));
    }
}
