/*
 * Runs a Java-WebSocket server on a free loopback port and drives the websocket Weex module
 * against it. create opens a socket. Calling onopen, onmessage, onclose or onerror with a callback
 * registers that handler, and send and close act on the current socket. The server echoes each
 * text with an echo: prefix and records open, close and error events in serverSaw, which waitFor
 * polls. setUp waits for onStart before opening the page, so create never races the server's bind.
 */
package com.dortator.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.taobao.weex.WXSDKInstance;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The websocket module through the app's adapter, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
    /**
     * Copy-on-write because the server's threads append while the test thread reads.
     */
    private final List<String> serverSaw = new CopyOnWriteArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private WebSocketServer server;
    private String url;
    private WXSDKInstance page;

    @Before
    public void setUp() throws Exception {
        server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                serverSaw.add("open");
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                serverSaw.add("close " + code + " " + reason);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                conn.send("echo:" + message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                serverSaw.add("error " + ex);
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        // Fails the test rather than connecting to a server that never bound.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        url = "ws://127.0.0.1:" + server.getPort();
        Pages.openMain();
        page = Pages.page();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(1000);
    }

    /**
     * Calls the named module method with only a callback, which registers that handler; every
     * invocation collects in the Answers.
     */
    private Pages.Answers handler(String name) throws Exception {
        Pages.Answers answers = new Pages.Answers();
        page.callModuleMethod("websocket", name, answers);
        return answers;
    }

    @Test
    public void createSendAndClose() throws Exception {
        // onopen is registered after create, so this relies on the handshake finishing after
        // registration.
        page.callModuleMethod("websocket", "create", url, "");
        Pages.Answers open = handler("onopen");
        Pages.Answers message = handler("onmessage");
        Pages.Answers close = handler("onclose");
        assertEquals("{}", open.await(1));

        page.callModuleMethod("websocket", "send", "hello");
        assertEquals("{\"data\":\"echo:hello\"}", message.await(1));

        // The code and reason go in as strings. The onclose answer carries 4000 as a number with
        // wasClean true. The JSON objects are compared so that key order does not matter.
        page.callModuleMethod("websocket", "close", "4000", "bye");
        assertEquals(JSON.parseObject("{\"code\":4000,\"reason\":\"bye\",\"wasClean\":true}"),
                JSON.parseObject(close.await(1)));
        waitFor("close 4000 bye");
    }

    /** A message with no onmessage handler becomes the global event; a second create closes the first socket. */
    @Test
    public void messageWithoutHandlerBecomesGlobalEventAndCreateAgainClosesTheFirst() throws Exception {
        Pages.Answers event = new Pages.Answers();
        page.addEventListener("websocketEvent", event);
        page.callModuleMethod("websocket", "create", url, "");
        handler("onopen").await(1);
        page.callModuleMethod("websocket", "send", "hi");
        // With no onmessage handler, the echo arrives through the websocketEvent global event
        // instead.
        assertEquals("{\"data\":\"echo:hi\"}", event.await(1));

        page.callModuleMethod("websocket", "create", url, "");
        handler("onopen").await(1);
        // The second create closes the first socket with 1001 and CLOSE_GOING_AWAY, as the server
        // records.
        waitFor("close 1001 CLOSE_GOING_AWAY");
    }

    @Test
    public void failedConnectionReachesOnError() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so
        // connects are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The page registers onerror after create; a refusal that comes before it goes unheard, so try again.
        String error = null;
        for (int attempt = 0; attempt < 5 && error == null; attempt++) {
            page.callModuleMethod("websocket", "create", "ws://127.0.0.1:" + closedPort, "");
            Pages.Answers answers = handler("onerror");
            // Each attempt waits up to 2 s (100 times 20 ms) for onerror to hear anything.
            for (int i = 0; i < 100 && answers.got.isEmpty(); i++) {
                Thread.sleep(20);
            }
            error = answers.got.isEmpty() ? null : answers.got.get(0);
        }
        assertTrue(String.valueOf(error), error != null && error.contains("Connection refused"));
    }

    private void waitFor(String event) throws InterruptedException {
        // Polls up to 10 s (500 times 20 ms); the failure message lists everything the server saw.
        for (int i = 0; i < 500 && !serverSaw.contains(event); i++) {
            Thread.sleep(20);
        }
        assertTrue(serverSaw.toString(), serverSaw.contains(event));
    }
}
