/*
 * Keeps the app's link to the paired computer: in the UI process each public method forwards to
 * the SocketService binder, and in the core process two Link workers own the sockets. Outgoing
 * requests go through send, which picks a link, keeps those waiting for an answer in mPending
 * under the package id and arms a time-out on the callback executor. Incoming packages leave the
 * worker through received: feedback completes its pending entry, anything else runs in order on
 * the received executor and its answer is sent back. Each socket's status and error sit in
 * two-slot arrays guarded by the manager's lock and are broadcast to listeners on every change.
 */
package com.obtazo.swiftlink.socket;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.APShareApplication;
import com.obtazo.swiftlink.MainActivity;
import com.obtazo.swiftlink.account.AccountManager;
import com.obtazo.swiftlink.coreprocess.RemoteCoreManager;
import com.obtazo.swiftlink.pair.PairManager;
import com.obtazo.swiftlink.pair.processor.DeviceStatusReceivedProcessor;
import com.obtazo.swiftlink.socket.PackageProto.ClientEntityType;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackEntity;
import com.obtazo.swiftlink.socket.PackageProto.FeedbackError;
import com.obtazo.swiftlink.socket.PackageProto.ServerEntityType;
import com.obtazo.swiftlink.socket.PackageProto.ToClientPackageEntity;
import com.obtazo.swiftlink.socket.PackageProto.ToServerPackageEntity;
import com.obtazo.swiftlink.socket.impl.ReceivedProcessor;
import com.obtazo.swiftlink.socket.impl.RequestProcessor;
import com.obtazo.swiftlink.socket.processor.FeedbackRequestProcessor;
import com.obtazo.swiftlink.util.CommonUtil;
import com.obtazo.swiftlink.util.NetStateUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The two sockets to the paired computer, split across two processes like PairManager. In the UI
 * process every call goes to the remote core's SocketService. In the core process each socket
 * (Local straight to the computer, Remote through the relay) has a worker that connects, sends the
 * access token as the first package and waits for its answer, then reads packages until the socket
 * drops, and retries by itself (1, 2, 4, then every 8 seconds; at once after notifySocket). Each
 * package is a 4-byte big-endian length and the bytes; its content is encrypted with SocketCipher.
 * A refused token stops the link and sends the main screen To_Login.
 */
public class SocketManager {
    /**
     * Used both as the connect time-out for each address and as the read time-out while waiting
     * for the token's answer.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    /**
     * How long a request that needs an answer stays in mPending before the callback executor fails
     * it.
     */
    private static final int RESPONSE_TIMEOUT = 30000;
    /** How often a connected socket checks that the account's token is still the one it sent. */
    private static final int IDLE_TICK = 1000;
    /**
     * Largest body readFrame accepts, 64 MiB; a longer or negative length ends the session as an
     * IOException.
     */
    private static final int MAX_FRAME = 64 * 1024 * 1024;
    private Logger mLogger;

    private static volatile SocketManager _instance;
    public static SocketManager getInstance() {
        // Double-checked locking; the field is volatile, so a second thread never sees a
        // half-built instance.
        if (_instance == null) {
            synchronized (SocketManager.class) {
                if (_instance == null) {
                    _instance = new SocketManager();
                }
            }
        }

        return _instance;
    }

    private SocketManager() {
        mLogger = Logger.getLogger(getClass());
    }

    private RemoteCoreManager.SocketService mSocketService = null;
    private RemoteCallbackList<SocketStatusListener> mLocalListeners = null;
    private RemoteCallbackList<SocketStatusListener> mRemoteListeners = null;
    /**
     * Fixed when the instance is built, so the branch every method takes never changes afterwards.
     */
    private boolean mIsInUIProcess = APShareApplication.getInstance().isInUIProcess();
    /** Core process: runs the received packages in order. */
    private ExecutorService mReceivedExecutor;
    /** Core process: runs the answers' onResponse and onFailed, and the answers' time-outs. */
    private ScheduledExecutorService mCallbackExecutor;

    /**
     * Must run before the other methods: the UI process fetches the service proxy, the core
     * process builds the listener lists, both executors and the device status processor.
     */
    public void init(Context context) {
        if (mIsInUIProcess) {
            mSocketService = RemoteCoreManager.getInstance().getService(RemoteCoreManager.SocketService.class);
        } else {
            mLocalListeners = new RemoteCallbackList<SocketStatusListener>();
            mRemoteListeners = new RemoteCallbackList<SocketStatusListener>();
            // One thread each, so received packages are processed in arrival order and callbacks
            // never run at the same time.
            mReceivedExecutor = Executors.newSingleThreadExecutor(daemon("socket-received"));
            mCallbackExecutor = Executors.newSingleThreadScheduledExecutor(daemon("socket-callback"));
            registerReceivedProcessor(ClientEntityType.ClientDeviceStatus, new DeviceStatusReceivedProcessor());
        }
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /**
     * start and stop replace these together under the manager's lock; notifySocket and pick read
     * the volatile fields without it.
     */
    private volatile boolean mRunning;
    private volatile Link mLocalLink;
    private volatile Link mRemoteLink;
    private volatile String mLocalIps;
    private volatile int mLocalPort;

    /**
     * Core process: (re)starts both sockets with the account's current token.
     */
    public void start() {
        if (mIsInUIProcess) {
            return;
        }
        mLogger.debug("start");
        // stop runs first, so the old workers end and pending requests fail before the new pair
        // starts.
        synchronized (this) {
            stop();
            mRunning = true;
            mLocalLink = new Link(true);
            mRemoteLink = new Link(false);
            mLocalLink.start();
            mRemoteLink.start();
        }
    }

    public void stop() {
        if (mIsInUIProcess) {
            return;
        }
        mLogger.debug("stop");
        synchronized (this) {
            // Links are cleared before they are stopped, so pick and notifySocket no longer reach
            // them.
            mRunning = false;
            Link[] links = {mLocalLink, mRemoteLink};
            mLocalLink = null;
            mRemoteLink = null;
            for (Link link : links) {
                if (link != null) {
                    link.stop();
                }
            }
            // changeStatus reports only a socket whose status or error differs, so a second stop
            // broadcasts nothing.
            changeStatus(true, SocketStatus.Disconnected, SocketError.None);
            changeStatus(false, SocketStatus.Disconnected, SocketError.None);
        }
        // Outside the lock; the onFailed calls themselves run on the callback executor.
        failPending(null);
    }

    public boolean isRunning() {
        return mRunning;
    }

    public SocketStatus getStatus(boolean local) {
        if (mIsInUIProcess) {
            return mSocketService.getStatus(local);
        }
        synchronized (this) {
            return mStatus[local ? 0 : 1];
        }
    }

    public SocketError getError(boolean local) {
        if (mIsInUIProcess) {
            return mSocketService.getError(local);
        }
        synchronized (this) {
            return mError[local ? 0 : 1];
        }
    }

    private final SocketStatus[] mStatus = {SocketStatus.Disconnected, SocketStatus.Disconnected};
    private final SocketError[] mError = {SocketError.None, SocketError.None};

    /**
     * Core process: keeps a socket's new status and error and tells its listeners.
     */
    private void setStatus(boolean local, SocketStatus status, SocketError error) {
        synchronized (this) {
            mStatus[local ? 0 : 1] = status;
            mError[local ? 0 : 1] = error;
            RemoteCallbackList<SocketStatusListener> listeners = local ? mLocalListeners : mRemoteListeners;
            // Every beginBroadcast needs its finishBroadcast; a RemoteException from one listener
            // is printed and the rest are still told.
            int cnt = listeners.beginBroadcast();
            for (int i = 0; i < cnt; i++) {
                try {
                    listeners.getBroadcastItem(i).onStatusChanged(status, error);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            listeners.finishBroadcast();
        }
    }

    /**
     * Core process: setStatus, only when the status or the error differs from the current one.
     */
    private synchronized void changeStatus(boolean local, SocketStatus status, SocketError error) {
        // Example: Disconnected with ServerNetworkDown twice in a row sends nothing the second
        // time; Disconnected with ClientNetworkDown after it is reported.
        if (mStatus[local ? 0 : 1] != status || mError[local ? 0 : 1] != error) {
            setStatus(local, status, error);
        }
    }

    public void registerStatusListener(SocketStatusListener listener, boolean local, boolean reportNow) {
        if (mIsInUIProcess) {
            mSocketService.registerStatusListener(listener, local, reportNow);
        } else if (listener != null) {
            synchronized (this) {
                (local ? mLocalListeners : mRemoteListeners).register(listener);
                // Reported under the lock, so no change can be broadcast between the register and
                // this first report.
                if (reportNow) {
                    try {
                        listener.onStatusChanged(getStatus(local), getError(local));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void unregisterStatusListener(SocketStatusListener listener, boolean local) {
        if (mIsInUIProcess) {
            mSocketService.unregisterStatusListener(listener, local);
        } else if (listener != null) {
            synchronized (this) {
                (local ? mLocalListeners : mRemoteListeners).unregister(listener);
            }
        }
    }

    /**
     * A socket that is not connected tries again at once.
     */
    public void notifySocket() {
        if (mIsInUIProcess) {
            mSocketService.notifySocket();
        } else {
            // A connected link is left alone; a waiting worker leaves pause at once, and one not
            // yet waiting skips its next pause because the wake flag stays set.
            for (Link link : new Link[]{mLocalLink, mRemoteLink}) {
                if (link != null && !link.isConnected()) {
                    link.wake();
                }
            }
        }
    }

    /**
     * The paired computer's addresses (separated by commas, semicolons or spaces, tried in turn)
     * and port for the local socket; with reconnect, the local socket drops its connection and
     * connects to them at once.
     */
    public void setLocalIpsAndPort(String ips, int port, boolean reconnect) {
        if (mIsInUIProcess) {
            mSocketService.setLocalIpsAndPort(ips, port, reconnect);
        } else {
            mLogger.debug("local address:" + ips + " " + port);
            mLocalIps = ips;
            mLocalPort = port;
            Link link = mLocalLink;
            if (reconnect && link != null) {
                // Closing makes the worker's read fail, the session ends as ServerClosed, and wake
                // cuts the pause after it, so the new address is used at once.
                link.close();
                link.wake();
            }
        }
    }

    private final Map<PackageProto.ClientEntityType, ReceivedProcessor> mReceivedProcessors = new ConcurrentHashMap<>();

    /**
     * Core process: received packages of this type go to the processor.
     */
    public void registerReceivedProcessor(PackageProto.ClientEntityType type, ReceivedProcessor processor) {
        // A later processor for the same type replaces the earlier one.
        mReceivedProcessors.put(type, processor);
    }

    /**
     * Core process: sends the request's package on Local when it is connected and the package is
     * for the paired computer, else on Remote (so a heartbeat, which has no target). When the package
     * can't be written, or its answer doesn't come in time, the processor's onFailed is called.
     */
    public void sendRequest(RequestProcessor processor) {
        send(null, processor);
    }

    /**
     * Core process: sends the answer to a received package.
     */
    public void sendResponse(RequestProcessor processor) {
        send(null, processor);
    }

    /**
     * Remembers the link a request went out on, so failPending can fail only the requests of the
     * socket that dropped.
     */
    private static class Pending {
        final RequestProcessor mProcessor;
        final Link mLink;

        Pending(RequestProcessor processor, Link link) {
            mProcessor = processor;
            mLink = link;
        }
    }

    /**
     * Keyed by package id; an entry leaves at most once, by its answer, its time-out, a failed
     * write or failPending, and only the remover calls the processor.
     */
    private final Map<ByteString, Pending> mPending = new ConcurrentHashMap<>();

    /**
     * A null or disconnected link is replaced by pick's choice; received passes its own link, so
     * an answer goes back on the socket it came from while that one is connected.
     */
    private void send(Link link, RequestProcessor processor) {
        ToServerPackageEntity pkg = processor.buildPackage();
        if (link == null || !link.isConnected()) {
            link = pick(pkg);
        }
        final ByteString id = pkg.getId();
        // The entry and its time-out are set before the write, so an answer that comes back at
        // once still finds its request.
        if (processor.isNeedResponse() && link != null) {
            mPending.put(id, new Pending(processor, link));
            mCallbackExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    Pending pending = mPending.remove(id);
                    if (pending != null) {
                        mLogger.debug("no answer to " + pending.mProcessor.getType());
                        pending.mProcessor.onFailed();
                    }
                }
            }, RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        // Only the content is encrypted; id, type and target stay readable in the package.
        byte[] content = SocketCipher.getInstance().encrypt(pkg.getContent().toByteArray());
        if (link == null || !link.write(pkg.toBuilder().setContent(ByteString.copyFrom(content)).build())) {
            // Without a wanted answer or without a link, onFailed is called here; otherwise only
            // if this remove wins, so the time-out or failPending can't call it a second time.
            if (!processor.isNeedResponse() || link == null || mPending.remove(id) != null) {
                processor.onFailed();
            }
        }
    }

    private Link pick(ToServerPackageEntity pkg) {
        Link local = mLocalLink;
        byte[] client = PairManager.getInstance().getClientIdBytes();
        // Local only when connected and the target equals the paired client id; otherwise Remote,
        // which may be null or disconnected, making the write fail.
        if (local != null && local.isConnected() && client != null && pkg.getTarget().equals(ByteString.copyFrom(client))) {
            return local;
        }
        return mRemoteLink;
    }

    /**
     * Fails the requests still waiting for an answer on this link (on every link for null).
     */
    private void failPending(Link link) {
        // ConcurrentHashMap's iterator supports remove and tolerates concurrent change; an entry
        // removed here can no longer be answered or timed out.
        Iterator<Pending> it = mPending.values().iterator();
        while (it.hasNext()) {
            final Pending pending = it.next();
            if (link == null || pending.mLink == link) {
                it.remove();
                mCallbackExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        pending.mProcessor.onFailed();
                    }
                });
            }
        }
    }

    /**
     * A package read from a link: an answer goes to its waiting request, anything else to the
     * ReceivedProcessor of its type, whose answer is sent back.
     */
    private void received(final Link link, ToClientPackageEntity pkg) {
        byte[] content = SocketCipher.getInstance().decrypt(pkg.getContent().toByteArray());
        // Without an account key decrypt hands the bytes back unchanged, so null only comes from
        // content that fails under the current key.
        if (content == null) {
            mLogger.warn("package " + pkg.getType() + " dropped: not for this account key");
            return;
        }
        final ToClientPackageEntity entity = pkg.toBuilder().setContent(ByteString.copyFrom(content)).build();
        if (entity.getType() == ClientEntityType.ClientFeedback) {
            try {
                final FeedbackEntity feedback = FeedbackEntity.parseFrom(entity.getContent());
                // An answer whose request already timed out or failed finds no entry and is
                // dropped.
                final Pending pending = mPending.remove(feedback.getId());
                if (pending != null) {
                    mCallbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            pending.mProcessor.onResponse(feedback);
                        }
                    });
                }
            } catch (InvalidProtocolBufferException e) {
                mLogger.warn("bad feedback: " + e.getMessage());
            }
            return;
        }
        // Runs off the worker thread, so processing never stalls reading.
        mReceivedExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ReceivedProcessor processor = mReceivedProcessors.get(entity.getType());
                try {
                    // A processor may return null for no answer; a type with no processor gets an
                    // InvalidOperation feedback for its id.
                    RequestProcessor answer = processor != null ? processor.onReceived(entity, link.mType)
                            : new FeedbackRequestProcessor(false, entity.getId(), FeedbackError.InvalidOperation);
                    if (answer != null) {
                        send(link, answer);
                    }
                } catch (RuntimeException e) {
                    // A runtime failure is logged and sends no answer; the thread goes on with the
                    // next package.
                    mLogger.error("processing " + entity.getType() + " failed", e);
                }
            }
        });
    }

    /**
     * Core process: the account's token was refused; the link stops and the main screen is asked
     * for the sign-in screen.
     */
    private void onTokenRefused(Link link) {
        synchronized (this) {
            // A link already stopped, by stop or by a newer start, changes nothing and opens no
            // screen.
            if (link.mStopped) {
                return;
            }
            stop();
            // After stop set both sockets to Disconnected with no error, only the refusing socket
            // gets InvalidToken.
            changeStatus(link.mType == SocketType.Local, SocketStatus.Disconnected, SocketError.InvalidToken);
        }
        Context context = APShareApplication.getInstance();
        context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.ACTION_TO_LOGIN, true));
    }

    private List<InetSocketAddress> addresses(boolean local) {
        List<InetSocketAddress> addresses = new ArrayList<>();
        // Local entries all take mLocalPort; relay entries, from the swiftlink.relay system
        // property or its default, carry host:port each.
        String ips = local ? mLocalIps : System.getProperty("swiftlink.relay", "relay.service.example:8300");
        // An empty list or a local port of zero or less yields no address, and the worker waits a
        // second and checks again.
        if (!TextUtils.isEmpty(ips) && (!local || mLocalPort > 0)) {
            for (String ip : ips.trim().split("[,;\\s]+")) {
                int colon = ip.lastIndexOf(':');
                try {
                    addresses.add(local ? new InetSocketAddress(ip, mLocalPort)
                            : new InetSocketAddress(ip.substring(0, colon), Integer.parseInt(ip.substring(colon + 1))));
                } catch (RuntimeException e) {
                    mLogger.warn("bad address: " + ip);
                }
            }
        }
        return addresses;
    }

    private static void writeFrame(OutputStream out, byte[] data) throws IOException {
        // Locked on the stream so header and body from two threads never interleave; a 300-byte
        // package goes out as 00 00 01 2C and then its bytes.
        synchronized (out) {
            out.write(ByteBuffer.allocate(4).putInt(data.length).array());
            out.write(data);
            out.flush();
        }
    }

    /**
     * Returns null when the socket's read time-out passes before a package begins.
     */
    private static byte[] readFrame(InputStream in) throws IOException {
        byte[] head = new byte[4];
        if (!readFully(in, head, true)) {
            return null;
        }
        int length = ByteBuffer.wrap(head).getInt();
        if (length < 0 || length > MAX_FRAME) {
            throw new IOException("bad package length " + length);
        }
        byte[] body = new byte[length];
        // The body read ignores time-outs, so once a header arrives the call waits for the whole
        // body or the end of the stream.
        readFully(in, body, false);
        return body;
    }

    private static boolean readFully(InputStream in, byte[] buffer, boolean idle) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            try {
                // A time-out returns false only before the first header byte; part way through,
                // the loop keeps reading, and end of stream throws EOFException.
                int n = in.read(buffer, offset, buffer.length - offset);
                if (n < 0) {
                    throw new EOFException();
                }
                offset += n;
            } catch (SocketTimeoutException e) {
                if (idle && offset == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One socket and the worker thread that keeps it connected while the link runs.
     */
    private class Link implements Runnable {
        /**
         * mStopped is only ever set to true; a stopped Link never runs again, start builds new
         * ones.
         */
        private final SocketType mType;
        private final Object mLock = new Object();
        private volatile boolean mStopped;
        /**
         * Guarded by mLock; it keeps a wake that came while the worker wasn't waiting.
         */
        private boolean mWake;
        /**
         * mSocket is set once a connect succeeds, so close can drop it from other threads; mOut
         * only after the token is accepted, keeping isConnected false during the handshake.
         */
        private volatile Socket mSocket;
        private volatile OutputStream mOut;

        Link(boolean local) {
            mType = local ? SocketType.Local : SocketType.Remote;
        }

        void start() {
            Thread thread = new Thread(this, "socket-" + mType);
            thread.setDaemon(true);
            thread.start();
        }

        void stop() {
            // The flag is set first, so the worker, freed by the closed socket or by wake, sees it
            // and leaves its loop.
            mStopped = true;
            close();
            wake();
        }

        void wake() {
            synchronized (mLock) {
                mWake = true;
                mLock.notifyAll();
            }
        }

        /**
         * Drops the connection; the worker then connects anew.
         */
        void close() {
            Socket socket = mSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    mLogger.debug("close: " + e.getMessage());
                }
            }
        }

        boolean isConnected() {
            return mOut != null;
        }

        /**
         * A failed write closes the socket, so the worker's read fails and it reconnects; the
         * caller just sees false.
         */
        boolean write(ToServerPackageEntity pkg) {
            OutputStream out = mOut;
            if (out == null) {
                return false;
            }
            try {
                writeFrame(out, pkg.toByteArray());
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        private void status(SocketStatus status, SocketError error) {
            synchronized (SocketManager.this) {
                // A stopped link reports nothing, so an old worker can't overwrite the status that
                // stop or its replacement has set.
                if (!mStopped) {
                    changeStatus(mType == SocketType.Local, status, error);
                }
            }
        }

        private void pause(long millis) throws InterruptedException {
            synchronized (mLock) {
                // After an earlier wake there is no wait at all; the flag is cleared either way,
                // so one wake shortens one pause.
                if (!mWake) {
                    mLock.wait(millis);
                }
                mWake = false;
            }
        }

        @Override
        public void run() {
            int failures = 0;
            try {
                while (!mStopped) {
                    String token = AccountManager.getInstance().getAccessToken();
                    List<InetSocketAddress> addresses = addresses(mType == SocketType.Local);
                    // No token or no address: check again each second without connecting or
                    // changing the status.
                    if (TextUtils.isEmpty(token) || addresses.isEmpty()) {
                        pause(IDLE_TICK);
                        continue;
                    }
                    SocketError error = session(token, addresses);
                    // The worker ends here; onTokenRefused stops both links, so nothing reconnects
                    // until start runs again.
                    if (error == SocketError.InvalidToken) {
                        onTokenRefused(this);
                        return;
                    }
                    status(SocketStatus.Disconnected, error);
                    // ServerClosed and None reset the count; example: three ServerNetworkDown in a
                    // row pause 2, 4, then 8 seconds, and 8 stays the longest.
                    failures = error == SocketError.ServerClosed || error == SocketError.None ? 0 : failures + 1;
                    pause(1000L << Math.min(failures, 3));
                }
            } catch (InterruptedException e) {
                mLogger.debug(mType + " socket interrupted");
            }
        }

        /**
         * Connects, sends the token, then reads packages until the socket ends; returns why it
         * ended (None when the link stopped or the account's token changed).
         */
        private SocketError session(String token, List<InetSocketAddress> addresses) {
            // Without network there is no connect and no Connecting status; ClientNetworkDown
            // counts as a failure.
            if (!NetStateUtil.getInstance().isNetAvailable()) {
                return SocketError.ClientNetworkDown;
            }
            // Connecting shows only when the last session ended without error, so after a failed
            // try the error stays until a connect succeeds.
            if (getError(mType == SocketType.Local) == SocketError.None) {
                status(SocketStatus.Connecting, SocketError.None);
            }
            Socket socket = null;
            // Tried in list order; the first that connects within five seconds is used and each
            // failed one is closed.
            for (InetSocketAddress address : addresses) {
                Socket candidate = new Socket();
                try {
                    candidate.connect(address, CONNECT_TIMEOUT);
                    socket = candidate;
                    break;
                } catch (IOException e) {
                    try {
                        candidate.close();
                    } catch (IOException ignored) {
                        // nothing more to close
                    }
                }
            }
            if (socket == null) {
                return SocketError.ServerNetworkDown;
            }
            // Published before the stop check, so a later stop can close it; an earlier stop is
            // caught by the check and the finally closes the socket.
            mSocket = socket;
            try {
                if (mStopped) {
                    return SocketError.None;
                }
                socket.setSoTimeout(CONNECT_TIMEOUT);
                InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                // The token goes out before mOut is set, so no other package can be written ahead
                // of it.
                writeFrame(out, ToServerPackageEntity.newBuilder()
                        .setId(ByteString.copyFrom(CommonUtil.getUUIDBytes(UUID.randomUUID())))
                        .setType(ServerEntityType.Token)
                        .setContent(ByteString.copyFromUtf8(token))
                        .build().toByteArray());
                byte[] answer = readFrame(in);
                if (answer == null) {
                    return SocketError.ServerNetworkDown;
                }
                // A malformed answer throws InvalidProtocolBufferException, an IOException, and
                // the session ends as ServerClosed.
                FeedbackError result = FeedbackEntity.parseFrom(ToClientPackageEntity.parseFrom(answer).getContent()).getError();
                if (result != FeedbackError.Ok) {
                    // Any refusal other than InvalidToken ends as ServerClosed, which resets the
                    // back-off to one second.
                    return result == FeedbackError.InvalidToken ? SocketError.InvalidToken : SocketError.ServerClosed;
                }
                // Reads now time out each second, so the loop checks mStopped and the token
                // regularly.
                socket.setSoTimeout(IDLE_TICK);
                mOut = out;
                status(SocketStatus.Connected, SocketError.None);
                while (!mStopped) {
                    byte[] frame = readFrame(in);
                    if (frame != null) {
                        received(this, ToClientPackageEntity.parseFrom(frame));
                    } else if (!token.equals(AccountManager.getInstance().getAccessToken())) {
                        return SocketError.None;
                    }
                }
                return SocketError.None;
            } catch (IOException e) {
                // A read broken by stop's close reports None; any other I/O failure, including a
                // package that doesn't parse, is ServerClosed.
                return mStopped ? SocketError.None : SocketError.ServerClosed;
            } finally {
                // mOut is cleared first so writers see the link as disconnected before the socket
                // closes; requests sent on this link then fail on the callback executor.
                mOut = null;
                close();
                mSocket = null;
                failPending(this);
            }
        }
    }
}
