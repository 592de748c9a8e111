/*
 * Runs NetRequestUtil against a local JDK HttpServer to check its retries, how a failed answer
 * maps to an error, and the thread an async listener is called on.
 */
package com.obtazo.swiftlink.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetRequestUtilTest {
    @Test
    public void aRequestWithoutAnswerIsTriedRetryCountTimesMoreThenIsANetworkError() throws Exception {
        // Every 2nd request is answered, the others get an HTTP error.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 on the loopback address lets the system pick a free port, which is read back from
        // getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "{\"code\":7,\"result\":{\"a\":1}}".getBytes("UTF-8");
            // Odd-numbered requests get status 500 and even ones 200, always with the same JSON
            // body.
            ex.sendResponseHeaders(requests.incrementAndGet() % 2 == 0 ? 200 : 500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The counter only sees requests that reach this server, so the counts below rely on the
        // swiftlink.api property sending the given URL here.
        System.setProperty("swiftlink.api", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort());
        String url = "https://api.service.example/api/devices";
        try {
            // Retry count 1: request 1 gets 500 and the retry, request 2, gets 200, so the result
            // is Ok with code 7 and the inner result kept as raw JSON text.
            NetRequestResult result = NetRequestUtil.executeGetRequest(url, null, 1, false);
            assertEquals(NetRequestError.Ok, result.mNetErrorCode);
            assertEquals(7, result.mServerResponse.mCode);
            assertEquals("{\"a\":1}", result.mServerResponse.mJsonResult);

            // Retry count 0: request 3 gets 500 and nothing is retried, so the result is
            // NetworkError with no server response and the counter stands at 3.
            result = NetRequestUtil.executePostRequest(url, null, "{}", ContentType.App_Json, 0, false, false);
            assertEquals(NetRequestError.NetworkError, result.mNetErrorCode);
            assertNull(result.mServerResponse);
            assertEquals(3, requests.get());

            AtomicReference<Thread> listener = new AtomicReference<>();
            NetRequestUtil.executeGetRequestAsync(url, null, 0, false, false, r -> listener.set(Thread.currentThread()));
            // Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each
            // round so a callback posted to it can run; the listener must have run on the main
            // thread.
            for (int i = 0; i < 500 && listener.get() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertSame(Looper.getMainLooper().getThread(), listener.get());
        } finally {
            server.stop(0);
        }
    }
}
