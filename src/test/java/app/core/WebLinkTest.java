package app.core;

import static app.core.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import app.citycentral.AppMain;

public class WebLinkTest {

    /** Headless MicroEmulator hands each platformRequest to the browser as an info message. */
    static final String REQUEST = "MIDlet requests that the device handle the following URL: ";

    /**
     * Filled by the listener on the emulator's message thread; Vector keeps adding and reading
     * synchronized.
     */
    static final Vector<String> requested = new Vector<String>();

    @Test
    public void mainMenuEntrySixOpensTheResultPageWithTheAuthCodeAndEndsTheGame() throws Exception {
        // The listener is added before the game starts, so no browser request is missed.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                if (text != null && text.startsWith(REQUEST)) {
                    requested.addElement(text.substring(REQUEST.length()));
                }
            }
        });
        registerAndReachMap("WEB");

        // The server's "not purchased" notice 44/43 shows screen 60, then 61; its right soft key
        // goes to the main menu.
        DataSync.logQueue.addElement(new byte[] {44, 43, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        // The frame is queued before the flag is set, so it is already in the queue when the game
        // acts on the flag.
        CityGame.syncPending = true;
        waitFor("screen 60", () -> Hud.screen == 60 && GameCanvas.screenState == 102);
        key(FIRE);
        // Screen 61 opens at the end of the slide-out, then fades in on canvas 56 up to 74.
        waitFor("screen 61", () -> Hud.screen == 61 && GameCanvas.screenState == 74);
        key(RIGHT_SOFT);
        waitFor("the main menu", () -> Hud.screen == -18 && GameCanvas.screenState == 100);
        // Entry 6 of the 8 is two steps left of entry 0; a step takes keys once its slide ended.
        key(LEFT);
        // A screen that is no longer dirty means the slide has ended and the next key will be
        // taken.
        waitFor("entry 7", () -> Hud.selectedRow == 7 && !GameCanvas.screen.dirty);
        key(LEFT);
        waitFor("entry 6", () -> Hud.selectedRow == 6 && !GameCanvas.screen.dirty);
        key(FIRE);
        waitFor("the browser request", () -> requested.size() > 0);
        // notifyDestroyed hands the emulator back to its launcher.
        waitFor("the game's end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof AppMain));

        assertEquals(ZEDID, AppMain.zedId);
        String url = requested.elementAt(0);
        String prefix = AppMain.ccUrl + "/centralcity/new?dat=";
        assertTrue(url, url.startsWith(prefix));
        String dat = url.substring(prefix.length());
        // 48 upper-case hex digits encode a 24-byte code.
        assertTrue(dat, dat.matches("[0-9A-F]{48}"));
        assertEquals(AppMain.buildAuthCode(true), dat);
        // A second request would mean the entry fired twice.
        assertEquals(1, requested.size());
    }
}
