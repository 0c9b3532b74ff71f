package app.core;

import static app.core.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import app.citycentral.AppMain;

public class IncomeSyncTest {

    @Test
    public void incomeRankingsAndRestart() throws Exception {
        registerAndReachMap("DAG");
        waitFor("the home city", () -> CityGame.ownedCities[0] != -1);

        // A minute of game time: the game's clock is the wall clock less CityGame.timeStamp.
        aMinutePasses();
        // A building of kind 1 is placed on the home city's cell. The condition starts at d3[6] +
        // d3[10].
        byte[] d3 = AppMain.buildingTable;
        int cond = d3[6] + d3[6 + 4];
        byte[] b = CityGame.buildings;
        b[0] = CityGame.ownedCities[0];
        b[1] = CityGame.ownedCities[1];
        b[2] = 0;
        b[3] = 0;
        b[6] = 1;
        b[7] = 1;
        b[10] = (byte) cond;
        b[9] = 1;
        // Income is d3[9] * condition - d3[8] * 10, and terrain 1 adds half of that. For example,
        // condition 10, 5 and 2 give 30, or 45 on terrain 1.
        int income = d3[6 + 3] * cond - d3[6 + 2] * 10;
        int terrain = CityGame.cellGrid[(b[1] * 25 + b[0]) * 6 + 5] & 0x0F;
        income += terrain == 1 ? income / 2 : 0;
        assertTrue(income > 0);
        int before = CityGame.money;
        // The kind is written last, after the money was read, so the building's income lands only
        // on the next tick.
        b[8] = 1;
        aMinutePasses();
        // Money never goes above 99999.
        assertEquals(Math.min(99999, before + income), CityGame.money);
        // The tick also writes the money to the "money" record.
        assertEquals(CityGame.money, CityGame.readIntAt(AppMain.readRecordAll("money")));

        // Rankings from the in-game menu: list -39, 'Y', grid 58 from the stand-in's frame 53.
        key(RIGHT_SOFT);
        waitScreen(-41);
        select(2);
        key(FIRE);
        waitScreen(-39);
        key(FIRE);
        // Frame 53 opens 58 while the wait panel (canvas 76) is still up; the grid is canvas 99.
        waitFor("the ranking grid", () -> Hud.screen == 58 && GameCanvas.screenState == 99);
        Thread.sleep(300);
        assertEquals(7, Hud.gridCols);
        assertEquals(1, Hud.gridRows);
        assertEquals("DAG", String.valueOf(Hud.lines[0]));

        // Restart: back to the main menu, entry 1, confirm 57.
        key(RIGHT_SOFT);
        waitScreen(-39);
        key(RIGHT_SOFT);
        waitScreen(-41);
        select(4);
        key(FIRE);
        waitScreen(-18);
        // The carousel slides between entries: one step right is entry 1.
        Thread.sleep(1000);
        key(RIGHT);
        Thread.sleep(1000);
        assertEquals(1, Hud.selectedRow);
        key(FIRE);
        waitScreen(57);
        key(LEFT_SOFT);
        waitFor("the restart", () -> AppMain.readRecordAll("iDp") == null);
        // The stand-in's reply to 'X' (frame 52) starts the game afresh, up to sign-up. Its reset
        // puts back the clock this test moved on: the loop's catch-up mark goes back with it.
        waitFor("the reset", () -> CityGame.timeStamp == 0);
        GameCanvas.lastUpdate = System.currentTimeMillis();
        answerSound(false);
        waitScreen(37);
        assertEquals(25, Hud.headerTextId);
        assertNull(AppMain.readRecordAll("iDp"));
        // The reset marks every city slot free, as on the way in.
        assertEquals(-1, CityGame.cityLevels[0]);
        assertEquals(-1, CityGame.cityLevels[1]);
        // A store cleared before it was ever written, then read, is left closed: it can be deleted.
        AppMain.clearRecord("never");
        assertNull(AppMain.readRecordAll("never"));
        RecordStore.deleteRecordStore("never");
    }

    /** Moves the game's clock on by a minute and waits for the next per-minute tick. */
    private static void aMinutePasses() throws InterruptedException {
        // nextSaveTime changes on each per-minute tick, so it is read before the clock moves.
        final long next = AppMain.gameData.nextSaveTime;
        // One millisecond more than a minute ensures the tick falls due.
        CityGame.timeStamp -= 60001L;
        waitFor("the minute's tick", () -> AppMain.gameData.nextSaveTime != next);
        Thread.sleep(100);
    }

    private static void select(int row) throws InterruptedException {
        // The count is bounded at 10 presses. The list wraps, so any row of a short list is
        // reached.
        for (int i = 0; i < 10 && Hud.selectedRow != row; i++) {
            key(DOWN);
        }
        Thread.sleep(300);
    }
}
