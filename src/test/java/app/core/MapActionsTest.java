package app.core;

import static app.core.GameHarness.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import app.citycentral.AppMain;
import app.stub.GameServer;

public class MapActionsTest {

    /** Moves the map cursor one cell and waits until the step has ended. */
    private static void step(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
            // canMove and phase 0 must both hold, or the next key is lost in the step.
            waitFor("the cursor step", () -> AppMain.gameData.canMove && CityGame.phase == 0);
        }
    }

    private static int cursorCell() {
        // Cells are 25 pixels square and the map is 25 cells wide, so cell = row * 25 + column.
        return CityGame.cursorPos[1] / 25 * 25 + CityGame.cursorPos[0] / 25;
    }

    /** On the home city: opens its action menu, takes row `row` and waits for the cell selection. */
    private static void homeAction(int row) throws Exception {
        key(FIRE);
        waitScreen(0);
        for (int i = 0; i < row; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("the cell selection", () -> GameCanvas.showSelection && GameCanvas.screenState == 12);
    }

    /** Back home from the new city, then home's attack on the second target, up to its troop picker. */
    private static void secondTargetPicker() throws Exception {
        step(RIGHT, 1);
        step(DOWN, 2);
        homeAction(1);
        step(RIGHT, 3);
        step(UP, 1);
        key(FIRE);
        waitScreen(16);
    }

    /** In a troop picker: adds the given counts of the four unit types. */
    private static void pick(int... counts) throws Exception {
        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < counts[t]; i++) {
                key(DOWN);
            }
            key(RIGHT);
        }
    }

    /** Waits for check, closing the attack reports (Hud screen 28) that show up meanwhile. */
    private static void waitPastReports(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            // Fire is pressed only once the report has stopped sliding (canvas 56 or 62). A press
            // during the slide would be lost.
            if (Hud.screen == 28 && GameCanvas.screenState != 56 && GameCanvas.screenState != 62) {
                key(FIRE);
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void homeCityOwnedAttackRefusedWithoutUnitsMoveRecordsRoute() throws Exception {
        // Set before registration, so every reply in this run uses it.
        GameServer.stepMillis = 100;
        registerAndReachMap("DAG");

        // The login's cell grid (frame 22, saved as record c) shows the home city as one's own.
        int home = cursorCell();
        // 3000 bytes are 500 cells of 6 bytes, which is 25 × 20 cells.
        assertEquals(3000, AppMain.readRecordAll("c").length);
        // The two low bits of byte 4 hold the owner, and 2 means the player's own city.
        assertEquals(2, CityGame.cellGrid[home * 6 + 4] & 3);
        assertEquals(0, CityGame.findOwnedIndex(home % 25, home / 25));

        // Switched off before any Save and exit, so with no "dibu" record, and started again (its city
        // slots as a new process's CityGame holds them): Play opens the map at home, City info opens.
        assertNull(AppMain.readRecordAll("dibu"));
        // Clearing the city slots and the cache and stopping the loop makes the game start over as
        // a new process would.
        CityGame.ownedCities = new byte[100];
        AppMain.hasCache = false;
        GameCanvas.running = false;
        answerSound(false);
        waitScreen(43);
        key(LEFT_SOFT);
        waitScreen(-18);
        key(FIRE);
        waitFor("the map", () -> GameCanvas.screenState == 12 && CityGame.screenState == 0);
        assertEquals(home, cursorCell());
        key(FIRE);
        waitScreen(0);
        for (int i = 0; i < 4; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitScreen(29);
        key(RIGHT_SOFT);
        waitFor("the map", () -> GameCanvas.screenState == 12 && CityGame.screenState == 0);

        // Attack the special cell two rows up and one left with no units: screen 50.
        homeAction(1);
        step(LEFT, 1);
        step(UP, 2);
        int first = cursorCell();
        key(FIRE);
        waitScreen(16);
        key(FIRE);
        waitScreen(50);
        key(LEFT_SOFT);
        waitFor("the map", () -> GameCanvas.screenState == 12 && !GameCanvas.showSelection);
        // A refused attack leaves no route on the map.
        assertEquals(0, GameCanvas.messages.size());

        // An empty message to another gang's city: notice 311, after which an arrow moves one cell.
        int other = home + 2;
        // Byte 4 becomes 11: the two low bits are 3, with 2 above them.
        CityGame.cellGrid[other * 6 + 4] = 2 << 2 | 3;
        step(RIGHT, 1);
        step(DOWN, 2);
        key(FIRE);
        waitScreen(0);
        for (int i = 0; i < 5; i++) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("the message's cell choice", () -> GameCanvas.coinBig && GameCanvas.screenState == 12);
        step(RIGHT, 2);
        key(FIRE);
        waitScreen(41);
        key(FIRE);
        waitScreen(38);
        assertEquals(311, Hud.headerTextId);
        key(LEFT_SOFT);
        waitFor("the map", () -> GameCanvas.screenState == 12 && CityGame.screenState == 0);
        step(LEFT, 1);
        Thread.sleep(1000);
        assertEquals(home + 1, cursorCell());
        step(LEFT, 1);
        // The byte is put back to 0, so the cell is no longer another gang's city for the steps
        // that follow.
        CityGame.cellGrid[other * 6 + 4] = 0;

        // The same attack with units wins the cell: a red route, then the conquest.
        homeAction(1);
        step(LEFT, 1);
        step(UP, 2);
        key(FIRE);
        waitScreen(16);
        pick(2, 3, 1, 0);
        key(FIRE);
        waitFor("the attack's route", () -> GameCanvas.messages.size() == 1);
        // Byte 4 of a route is 1 for an attack. The move below expects 0.
        assertEquals(1, ((byte[]) GameCanvas.messages.elementAt(0))[4]);
        Thread.sleep(1000);

        // A second attack's reply brings the first one's result. One unit loses this second battle.
        secondTargetPicker();
        pick(1, 0, 0, 0);
        key(FIRE);
        // An index above 0 means a city other than home, which sits in slot 0.
        waitFor("the conquest", () -> CityGame.findOwnedIndex(first % 25, first / 25) > 0);
        Thread.sleep(1000);
        waitPastReports("the report", () -> Hud.screen != 28);

        // Move one unit from home to the new city: a blue route saved in travels. The move's reply brings
        // the second battle's report, which ends that battle's route.
        step(LEFT, 3);
        step(DOWN, 1);
        homeAction(2);
        step(LEFT, 1);
        step(UP, 2);
        key(FIRE);
        waitScreen(8);
        pick(1, 0, 0, 0);
        key(FIRE);
        waitPastReports("the move's route and the report", () -> GameCanvas.messages.size() == 1
                && ((byte[]) GameCanvas.messages.elementAt(0))[4] == 0 && Hud.screen != 28);
        byte[] travels = AppMain.readRecordAll("travels");
        // The 7 bytes start with the from and to cells and a 0.
        assertEquals(7, travels.length);
        byte[] move = {(byte) (home % 25), (byte) (home / 25), (byte) (first % 25), (byte) (first / 25), 0};
        assertArrayEquals(move, Arrays.copyOfRange(travels, 0, 5));

        // After its report the place of the lost battle can be attacked again: the troop picker opens.
        secondTargetPicker();
    }
}
