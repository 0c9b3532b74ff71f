/*
 * Checks that one packet queued by Loader.sendWord travels through DataSync as an HTTP POST, using
 * a local HttpServer in place of the game server. The handler records the request line and body,
 * then answers with an eight-byte reply. The test sets the URL and key fields on Loader and
 * DataSync, queues one word, then calls sendNext and receiveBatch in that order. Once the server
 * is stopped, it compares the captured request against the expected bytes.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class DataSyncTest {

    @Test
    public void queuedGamePacketIsLetThroughAndPostedWithTheSevenBytePrefix() throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A one-element array lets the anonymous handler pass the request line back to the test
        // method.
        final String[] request = new String[1];
        // Port 0 makes the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                request[0] = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
                InputStream in = exchange.getRequestBody();
                // The body is read to end of stream (-1) before any reply is sent.
                for (int c = in.read(); c != -1; c = in.read()) {
                    body.write(c);
                }
                byte[] reply = {5, 5, 5, 0, 0, 0, 1, 0};
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        try {
            DataSync.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/centralcity/cc";
            Loader.keyPart = 0x010203;
            Loader.timeKey = new byte[] {0, 0, 0, 0, 0, 0, 0, 9};
            // Cleared first, so the assertion after sendWord shows that queuing itself set it.
            Loader.pendingRead = false;

            Loader.sendWord(2 * 25 + 3); // 'P' (spy) on cell 53
            assertTrue("queuing must let the next send through", Loader.pendingRead);

            DataSync sync = new DataSync();
            assertTrue(sync.sendNext());
            assertTrue(sync.receiveBatch());
        } finally {
            // Stopping in finally frees the port even when a send or receive assertion fails.
            server.stop(0);
        }

        assertEquals("POST /centralcity/cc", request[0]);
        // The length 18 counts only the bytes after the seven-byte prefix: 5 header, 8 time key
        // and 5 command bytes.
        byte[] expected = {
            5, 5, 5, 0, 0, 0, 18,           // marker and packet length
            1, 1, 2, 3, 0,                  // type 1, 24-bit player key, pad
            0, 0, 0, 0, 0, 0, 0, 9,         // time key
            'P', 0, 2, 0, 53                // command, payload length, cell
        };
        assertArrayEquals(expected, body.toByteArray());
        assertTrue(DataSync.isOutEmpty());
        // The eight-byte reply from the handler lands whole as the first element of the inbound
        // queue.
        assertEquals(8, ((byte[]) DataSync.inQueue.firstElement()).length);
    }
}
