package app.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.microemu.app.Headless;

import app.citycentral.AppMain;
import app.stub.GameServer;

/** Runs the game in MicroEmulator's headless mode inside the test's JVM, and gives it keys. */
final class GameHarness {

    /**
     * Negative codes go straight to keyPressed. Digit keys use the character codes '0' to '9'
     * instead (see type).
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** The JAD's zedid: the phone that registers. */
    static final String ZEDID = "3105f3a9c0e12b44d7e8a6b0c2d9e1f4a37";

    /** The characters of keys 0 to 9 in text entry, as AppMain hands them to MultiTapInput. */
    static final String[] KEYS = " 0^.-\u00bf?\u00a1!\\:;/()1^ABC\u00c1\u00c42^DEF\u00c9\u00cb3^GHI\u00cd\u00cf4^JKL5^MNO\u00d1\u00d3\u00d66^PQRS7^TUV\u00da\u00dc8^WXYZ9".split("\\^");

    static GameServer server;

    interface Check {
        boolean holds();
    }

    /**
     * Starts the server's stand-in when asked, then the MIDlet with the JAD's properties. Both use a
     * free port in place of the JAD's, so that test runs never meet on one port.
     */
    static void start(boolean withServer) throws IOException {
        int port;
        // The port is closed again so that GameServer and the game can bind it.
        ServerSocket probe = new ServerSocket(0);
        port = probe.getLocalPort();
        probe.close();
        // ISO-8859-1 maps every byte to one char and back, so the copy differs from the JAD only
        // in the port.
        String jad = new String(Files.readAllBytes(Paths.get("citycentral.jad")), "ISO-8859-1");
        File copy = File.createTempFile("citycentral", ".jad");
        copy.deleteOnExit();
        FileOutputStream out = new FileOutputStream(copy);
        // Only ":18765" is rewritten. A JAD without it keeps its own port.
        out.write(jad.replace(":18765", ":" + port).getBytes("ISO-8859-1"));
        out.close();
        if (withServer) {
            server = GameServer.start(port);
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                copy.getPath(), "--logCallLocation", "false", "app.citycentral.AppMain"});
    }

    static void waitFor(String what, Check check) throws InterruptedException {
        // Each wait has 30 seconds. The failure message carries the screen, canvas state and mode
        // at that moment.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (Hud screen " + Hud.screen
                        + ", canvas state " + GameCanvas.screenState + ", mode " + CityGame.mode + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until Hud screen id is open and no slide or wait screen has run for 300 ms. */
    static void waitScreen(final int id) throws InterruptedException {
        Check open = () -> Hud.screen == id && GameCanvas.screenState != 56 && GameCanvas.screenState != 60
                && GameCanvas.screenState != 61 && GameCanvas.screenState != 62 && GameCanvas.screenState != 76
                && GameCanvas.screenState != 78 && !GameCanvas.screen.dirty;
        // A screen can be open briefly before a slide starts. The loop ends only when it is still
        // open 300 ms later.
        do {
            Thread.sleep(150);
            waitFor("Hud screen " + id, open);
            Thread.sleep(300);
        } while (!open.holds());
    }

    static void key(int code) throws InterruptedException {
        AppMain.canvas.keyPressed(code);
        // The 60 ms pauses let the game loop see the press and the release as separate events.
        Thread.sleep(60);
        AppMain.canvas.keyReleased(code);
        Thread.sleep(60);
    }

    /** Waits for the sound question (mode 32) and answers it: left soft key for sound on. */
    static void answerSound(boolean on) throws InterruptedException {
        waitFor("the sound question", () -> AppMain.canvas != null && CityGame.mode == 32);
        key(on ? LEFT_SOFT : RIGHT_SOFT);
    }

    /** Types text by multi-tap, waiting out the one-second cycle between two letters on one key. */
    static void type(String text) throws InterruptedException {
        int last = -1;
        for (int i = 0; i < text.length(); i++) {
            int key = 0;
            // The character's key is the first group holding it. A character that is in no group
            // runs past the end of KEYS.
            while (KEYS[key].indexOf(text.charAt(i)) < 0) {
                key++;
            }
            if (key == last) {
                // Waiting longer than the one-second cycle makes the next press start a new letter
                // rather than change the last one.
                Thread.sleep(1100);
            }
            // The character's place in its group is the number of extra presses. For example, 'B'
            // in "ABC..." takes two presses of '2'.
            for (int n = 0; n <= KEYS[key].indexOf(text.charAt(i)); n++) {
                key('0' + key);
            }
            last = key;
        }
    }

    /** On code entry, types the stand-in's code and waits for the gang carousel. */
    static void enterIssuedCode() throws InterruptedException {
        type(server.codeFor(ZEDID));
        key(LEFT_SOFT);
        waitScreen(-27);
        // The code's check ends by bringing the carousel back: let it finish.
        waitFor("the code's check", () -> Loader.state == 0);
        waitScreen(-27);
    }

    /** From the start, registers a new player with the code the stand-in issues, up to the map. */
    static void registerAndReachMap(String name) throws Exception {
        start(true);
        // The sound is switched off.
        answerSound(false);
        waitScreen(37);
        key(LEFT_SOFT);
        waitScreen(27);
        type(name);
        key(LEFT_SOFT);
        waitScreen(23);
        enterIssuedCode();
        key(FIRE);
        waitScreen(-28);
        key(FIRE);
        waitFor("world map", () -> GameCanvas.screenState == 12);
    }
}
