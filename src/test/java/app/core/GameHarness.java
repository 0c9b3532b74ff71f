package app.core;

import org.microemu.app.Headless;

import app.citycentral.AppMain;
import app.stub.GameServer;

/** Runs the game in MicroEmulator's headless mode inside the test's JVM, and gives it keys. */
final class GameHarness {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameServer server;

    interface Check {
        boolean holds();
    }

    /** Starts the server's stand-in on the JAD's port when asked, then the MIDlet with the JAD. */
    static void start(boolean withServer) throws java.io.IOException {
        if (withServer) {
            server = GameServer.start(18765);
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                "citycentral.jad", "--logCallLocation", "false", "app.citycentral.AppMain"});
    }

    static void waitFor(String what, Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (Hud screen " + Hud.screen
                        + ", canvas state " + GameCanvas.screenState + ", mode " + CityGame.mode + ")");
            }
            Thread.sleep(20);
        }
    }

    static void key(int code) throws InterruptedException {
        AppMain.canvas.keyPressed(code);
        Thread.sleep(60);
        AppMain.canvas.keyReleased(code);
        Thread.sleep(60);
    }

    /** Waits for the sound question (mode 32) and answers it: left soft key for sound on. */
    static void answerSound(boolean on) throws InterruptedException {
        waitFor("the sound question", () -> AppMain.canvas != null && CityGame.mode == 32);
        key(on ? LEFT_SOFT : RIGHT_SOFT);
    }
}
