package app.core;

import static app.core.GameHarness.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.citycentral.AppMain;

public class RegistrationTest {

    @Test
    public void newPlayerRegistersWithIssuedCodeAfterMistakesAndReachesMap() throws Exception {
        start(true);
        answerSound(true);
        waitScreen(37);
        key(LEFT_SOFT);
        // R while "Please wait" slides in, then R on "Stop waiting and quit?": the step runs once and its
        // reply closes the panel.
        key(RIGHT_SOFT);
        waitScreen(59);
        key(RIGHT_SOFT);
        waitScreen(27);
        // The pause shows that the cancelled step stays stopped: the screen does not change and
        // the loader is back at state 0.
        Thread.sleep(1500);
        assertEquals(27, Hud.screen);
        assertEquals(0, Loader.state);
        // Two letters are too short for a name, so an error screen comes before the field returns.
        type("DA");
        key(LEFT_SOFT);
        waitScreen(62);
        key(LEFT_SOFT);
        waitScreen(27);
        type("DAG");
        key(LEFT_SOFT);
        waitScreen(23);
        // Issued codes run from 10000 to 99999, so "111" is always refused.
        type("111");
        key(LEFT_SOFT);
        waitScreen(26);
        key(FIRE);
        waitScreen(23);
        // R on the empty field asks to stop; L goes back to the field.
        key(RIGHT_SOFT);
        waitScreen(24);
        key(LEFT_SOFT);
        waitScreen(23);
        enterIssuedCode();
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        waitScreen(-28);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor("world map", () -> GameCanvas.screenState == 12);

        // The stored player id is the 3-byte id from the registration reply.
        assertEquals(3, AppMain.readRecordAll("iDp").length);
        // Two steps right on the carousel: entry 6, gang 3 with the first variant; scheme 2 is offset 12.
        assertEquals(1, CityGame.level);
        // The login after the colour carries the choice to the stand-in.
        assertEquals(3, server.gangOf(ZEDID));
        // The in-game menu's save and exit writes the gang and the colour scheme.
        key(RIGHT_SOFT);
        waitScreen(-41);
        key(DOWN);
        key(FIRE);
        waitFor("the MIDlet to end", () -> AppMain.state == -1);
        assertEquals(3, AppMain.readRecordAll("typeGang")[0]);
        assertEquals(12, AppMain.readRecordAll("color")[0]);
    }
}
