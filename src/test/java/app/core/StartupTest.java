/*
 * Starts the game once for the class with GameHarness.start(false) and checks two things. A new
 * player, after answering no to sound, reaches registration screen 37 with sound off.
 * DataSync.transfer, given a code-3 reply that carries a text, returns 19 and stores no player id.
 * The second test serves that fixed reply from a local HttpServer that DataSync.fallbackUrl points
 * at.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.citycentral.AppMain;

public class StartupTest {

    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start(false);
    }

    @Test
    public void newPlayerReachesRegistrationAfterLogosAndSoundQuestion() throws Exception {
        GameHarness.answerSound(false);
        GameHarness.waitFor("registration screen 37", () -> Hud.screen == 37);
        assertFalse(AppMain.soundOn);
    }

    @Test
    public void codeRefusedWithATextIsNotTakenAsAPlayerId() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getRequestBody().close();
                // The 05 05 05 header, a 32-bit length, code 3, then a length byte and the four
                // text bytes.
                byte[] reply = {5, 5, 5, 0, 0, 0, 5, 3, 4, 'B', 'A', 'D', '!'};   // code 3 and a text
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        try {
            Loader.zedId = "12345678";                       // the code as typed
            DataSync.fallbackUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/pg/gw";
            assertEquals(19, new DataSync().transfer(0));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
        // No iDp record means the refused code left no player id behind.
        assertNull(AppMain.readRecordAll("iDp"));
    }
}
