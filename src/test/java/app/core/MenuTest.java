package app.core;

import static app.core.GameHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.citycentral.AppMain;

/**
 * Drives one running game from the map through the in-game menu, the sound list and the colour
 * options to save and exit, then checks the stored records.
 */
public class MenuTest {

    @Test
    public void optionsFromTheInGameMenuThenSaveAndExit() throws Exception {
        registerAndReachMap("DAG");
        key(RIGHT_SOFT);
        waitScreen(-41);
        // A down key moves the selection bar onto the chosen row.
        key(DOWN);
        // The scroll target moves one row height per row, so row 1 scrolls to Hud.rowHeight and
        // row 0 back to 0.
        waitFor("the bar on row 1", () -> Hud.selectedRow == 1 && CityGame.scrollTarget == Hud.rowHeight);
        key(UP);
        waitFor("the bar on row 0", () -> Hud.selectedRow == 0 && CityGame.scrollTarget == 0);
        // In-game menu row 3: sound list, row 0 turns it on and returns to the in-game menu.
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitScreen(-20);
        key(UP);
        key(FIRE);
        waitScreen(-41);
        assertTrue(AppMain.soundOn);
        // Row 4: the main menu carousel, entry 2: options, row 0: colour schemes, scheme 2.
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitScreen(-18);
        entry(2);
        key(FIRE);
        waitScreen(-40);
        // Back from options returns to this main menu, not to the map.
        key(RIGHT_SOFT);
        waitScreen(-18);
        entry(2);
        key(FIRE);
        waitScreen(-40);
        // Kept so the check after the scheme change can tell whether the panel image was replaced.
        Image panel = GameCanvas.panelImage;
        key(FIRE);
        waitScreen(-34);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitScreen(-40);
        // Scheme 2 is stored as its offset, 12.
        assertArrayEquals(new byte[] {12}, AppMain.readRecordAll("color"));
        // The stand-in 28/34/33.png are alike, so the swap shows as a newly loaded image.
        assertNotSame(panel, GameCanvas.panelImage);
        assertNotNull(GameCanvas.panelImage);
        assertSame(AppMain.images[21], GameCanvas.rowImage);
        // Row 1: sound, row 1 turns it off and returns to the main menu, whose entry 7 saves and exits.
        key(DOWN);
        key(FIRE);
        waitScreen(-20);
        key(DOWN);
        key(FIRE);
        waitScreen(-18);
        assertFalse(AppMain.soundOn);
        entry(7);
        key(FIRE);
        waitScreen(42);
        assertEquals(107, GameCanvas.screenState);
        key(LEFT_SOFT);
        // Once the game thread has ended, the exit path has run and the records below are final.
        waitFor("the MIDlet to end", () -> !((AppMain) AppMain.gameData.host).gameThread.isAlive());
        // The sound setting is stored as text, so "off" reads back as the string "0".
        assertEquals("0", new String(AppMain.readRecordAll("son")));
        assertArrayEquals(new byte[] {0}, AppMain.readRecordAll("goodexit"));
    }

    /** Turns the main menu carousel right to entry n, one finished step at a time. */
    private static void entry(int n) throws InterruptedException {
        // At most 8 steps, one turn of the 8-entry carousel, so a missing entry ends the loop
        // instead of hanging the test.
        for (int i = 0; i < 8 && Hud.selectedRow != n; i++) {
            key(RIGHT);
            // Each step must finish its slide before the next key is taken.
            waitScreen(-18);
        }
    }
}
