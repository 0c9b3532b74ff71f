package app.core;

import static app.core.GameHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import app.citycentral.AppMain;
import app.stub.GameServer;

/** The city board with the stand-in: the sync question declined, recruiting, the bank, deals, building on a lot and its ageing. */
public class CityBoardTest {

    @Test
    public void boardRefusesRecruitsAndBankWithoutMoneyDealsByTheRuleAndBuildsOnALot() throws Exception {
        registerAndReachMap("BOSS");
        key(FIRE);                                   // the home city: its action menu
        waitScreen(0);
        key(FIRE);                                   // row 0: enter the city
        waitBoard();

        // R on the sync question goes back to the map and ends its event: later steps still run.
        waitFor("the timing frame", () -> Loader.timeSynced);
        // Setting nextTime to the game's clock makes the sync question due at once, so screen 20
        // opens without waiting out the poll delay.
        Loader.nextTime = CityGame.nowMillis;
        waitScreen(20);
        key(RIGHT_SOFT);
        waitFor("the map", () -> GameCanvas.screenState == 12 && CityGame.phase == 0);
        Thread.sleep(300);
        key(FIRE);
        waitScreen(0);
        key(FIRE);
        waitBoard();

        // Recruiting one unit (100) with 50: screen 66, nothing bought, nothing sent.
        assertEquals(0, CityGame.money);
        // 50 is below the 100 that one unit costs, so the recruit has to be refused on the phone.
        CityGame.money = 50;
        // The total is read before the attempt, so the assertion below shows that no unit was
        // added.
        int troops = totalTroops();
        goToCard(11);
        key(FIRE);
        waitScreen(7);
        key(DOWN);
        key(FIRE);
        waitScreen(66);
        assertEquals(50, CityGame.money);
        assertEquals(0, Hud.pendingCost);
        assertEquals(troops, totalTroops());
        key(LEFT_SOFT);
        waitScreen(7);
        // With the money, the recruit reaches the stand-in, whose reply brings the new totals. The sync
        // question, due while "Please wait" shows, comes after the panel has closed.
        CityGame.money = 5000;
        // This returns only once the total has grown by one, which means the reply has been
        // applied.
        recruitWithTheQuestionDue();
        // The question can still be pending after the recruit. Answering it here keeps it from
        // opening over the next card.
        beforeAction();
        waitBoard();
        CityGame.money = 50;

        // The bank's first product costs costTable[0] hundreds: 50 is not enough, screen 32.
        goToCard(4);
        key(FIRE);
        waitScreen(-32);
        key(FIRE);
        waitScreen(32);
        assertEquals(50, CityGame.money);
        key(LEFT_SOFT);
        waitScreen(-32);
        key(RIGHT_SOFT);
        waitBoard();

        // Deals on the first risk level, the roll fixed: a win adds the table's gain; a roll past
        // 100 - risk loses by chance (text 280 or 281 by its parity), and so does the same card
        // twice in a row or a fifth deal in one city (refused: the roll counts as 200, text 280).
        CityGame.money = 2000;
        deal(0, 0, -1);                              // the first deals card: a win
        deal(0, 0, 280);                             // the same card again: refused
        deal(1, 80, 280);                            // the second deals card: lost by chance
        deal(0, 79, 281);                            // the police, and a spy's report over its banner
        deal(1, 0, 280);                             // the city's fifth deal: refused

        // Building the first kind on a lot: its price leaves the money, a slot holds the building.
        CityGame.money = 5000;
        goToCard(0);
        // Cursor pixels map to board cells 77 wide and 97 tall. For example, x 154 and y 97 are
        // column 2, row 1.
        int col = CityGame.cursorPos[0] / 77, row = CityGame.cursorPos[1] / 97;
        key(FIRE);
        waitScreen(-12);
        key(DOWN);
        key(FIRE);                                   // row 1: the shop
        waitScreen(-14);
        key(FIRE);
        waitScreen(12);
        key(FIRE);
        waitFor("the price paid", () -> CityGame.money != 5000);
        assertEquals(5000 - AppMain.buildingPrices[0] * 100, CityGame.money);
        // Building records take 11 bytes each, and byte 8 holds the kind, with 0 for a free slot.
        // The scan ends at the first taken slot, and the purchase above ensures there is one.
        int slot = 0;
        while (CityGame.buildings[slot + 8] == 0) {
            slot += 11;
        }
        assertEquals(1, CityGame.buildings[slot + 8]);
        // Byte 0 holds the home's map column, at 25 pixels per map cell.
        assertEquals(CityGame.homePos[0] / 25, CityGame.buildings[slot]);
        assertEquals(col, CityGame.buildings[slot + 2]);
        assertEquals(row, CityGame.buildings[slot + 3]);
        waitBoard();
        assertEquals(1, GameCanvas.hoverType);

        // A recruit with the sync question due during its wait: the question waits for the board, and
        // the building ages by its step (here 1) once, when the question comes, not on each frame.
        int step = CityGame.buildings[slot + 6] * 6 + 1;
        AppMain.buildingTable[step] = 1;
        // Starting from 50, one step reads as 51. A step on every frame would give more than that.
        CityGame.buildings[slot + 10] = 50;
        goToCard(11);
        key(FIRE);
        waitScreen(7);
        recruitWithTheQuestionDue();
        waitScreen(20);
        AppMain.buildingTable[step] = 0;
        assertEquals(51, CityGame.buildings[slot + 10]);
    }

    /** A deal on the nth deals card with the game's random numbers fixed at roll; text -1 is a win. */
    private static void deal(int nth, final int roll, int text) throws Exception {
        goToCard(16, nth);
        // The home city's slot is found from its map cell, at 25 pixels per cell.
        int city = CityGame.findOwnedIndex(CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
        final int before = CityGame.money;
        int influence = CityGame.ownedCities[city * 10 + 2];
        // The game draws its random numbers from the private static field shuffler. A Random whose
        // nextInt() always returns roll fixes the outcome of the deal.
        Field shuffler = CityGame.class.getDeclaredField("shuffler");
        shuffler.setAccessible(true);
        Random random = (Random) shuffler.get(null);
        shuffler.set(null, new Random() {
            public int nextInt() {
                return roll;
            }
        });
        key(FIRE);
        waitScreen(-22);
        key(FIRE);                                   // the first risk level
        // A loss opens the banner (screen 35) and a win changes the money. Either one ends the
        // wait.
        waitFor("the deal's outcome", () -> Hud.screen == 35 || CityGame.money != before);
        // The game's own Random is put back as soon as the outcome is known, so later rolls are
        // random again.
        shuffler.set(null, random);
        if (text >= 0) {
            waitScreen(35);
            if (text == 281) {
                // The sync question comes due; its reply brings a spy's report, shown over the banner.
                // Back on the banner, its own text is wrapped and drawn.
                GameServer.spyMillis = 0;
                Loader.timeSynced = true;
                Loader.nextTime = CityGame.nowMillis;
                waitScreen(20);
                key(FIRE);
                waitFor("the sync's reply", () -> Hud.screen != 20 && Hud.screen != 21);
                Loader.timeSynced = false;           // its poll delay is short: no second question now
                GameServer.spyMillis = 300000;
                waitFor("the report's text", () -> Hud.screen == 28 && GameCanvas.screenState == 79);
                key(FIRE);
                waitScreen(35);
                // The banner's text is wrapped again at width 105, and the result must equal the
                // lines on screen.
                assertTrue(Arrays.deepEquals(AppMain.fontOne.wrapText(AppMain.langStrings[281], 105), GameCanvas.textLines));
            }
            assertEquals(text, Hud.headerTextId);
            // A loss takes 30 percent plus risk / 10 percent, in integer arithmetic. For example,
            // risk 50 and 2000 lose 35 percent, which is 700.
            assertEquals(before - before * (30 + CityGame.risk / 10) / 100, CityGame.money);
            key(FIRE);
            waitBoard();
        } else {
            waitBoard();
            // A win pays fileData1[0] hundreds plus half of fileData1[0] * influence / 100. For
            // example, 5 and influence 40 give 500 + (2 >> 1) = 501.
            int gain = AppMain.fileData1[0] * 100 + (AppMain.fileData1[0] * influence / 100 >> 1);
            assertEquals(before + gain, CityGame.money);
            // Each win also raises the city's influence by fileData1[1].
            assertEquals(influence + AppMain.fileData1[1], CityGame.ownedCities[city * 10 + 2]);
        }
    }

    /** On the recruit screen, recruits one with the sync question coming due while "Please wait" shows. */
    private static void recruitWithTheQuestionDue() throws Exception {
        final int troops = totalTroops();
        key(DOWN);
        key(FIRE);
        // Waiting for screen 21 first makes the question come due during the wait, not before the
        // recruit.
        waitFor("the wait", () -> Hud.screen == 21);
        Loader.timeSynced = true;
        Loader.nextTime = CityGame.nowMillis;
        waitFor("the recruit's reply", () -> totalTroops() == troops + 1);
    }

    private static int totalTroops() {
        int city = CityGame.findOwnedIndex(CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
        // cityLevels holds 6 bytes per city, and bytes 2 to 5 are the four unit counts.
        return CityGame.cityLevels[city * 6 + 2] + CityGame.cityLevels[city * 6 + 3] + CityGame.cityLevels[city * 6 + 4]
                + CityGame.cityLevels[city * 6 + 5];
    }

    private static void waitBoard() throws Exception {
        waitFor("the city board", () -> GameCanvas.screenState == 29 && CityGame.mode == 3);
        // This gives the board time to settle, because keys pressed before then are lost.
        Thread.sleep(300);
    }

    /** Answers the periodic sync question (screen 20) first when it is shown or due soon. */
    private static void beforeAction() throws Exception {
        // Work is needed if the question is shown, if an event is queued or running, or if a sync
        // is due within 15 seconds.
        if (Hud.screen == 20 || !CityGame.eventQueue.isEmpty() || CityGame.eventRunning
                || Loader.timeSynced && Loader.nextTime - CityGame.nowMillis < 15000) {
            // The wait ends when the question opens, or when nothing is pending any more.
            waitFor("the sync question", () -> Hud.screen == 20 && GameCanvas.screenState == 74
                    || !Loader.timeSynced && CityGame.eventQueue.isEmpty() && !CityGame.eventRunning);
            if (Hud.screen == 20) {
                Thread.sleep(300);
                key(FIRE);
                // The sync is over only when the board is back, Loader.state is 6 and no event
                // runs.
                waitFor("the sync", () -> GameCanvas.screenState == 29 && CityGame.mode == 3 && Loader.state == 6
                        && !CityGame.eventRunning);
                Thread.sleep(300);
            }
        }
    }

    private static void goToCard(int kind) throws Exception {
        goToCard(kind, 0);
    }

    /** Steps the board's cursor to the nth card (from 0) of this kind. */
    private static void goToCard(int kind, int nth) throws Exception {
        beforeAction();
        int at = -1;
        // The loop runs nth + 1 times, and each pass moves on to the next cell whose low 5 bits
        // equal kind. A kind that is not on the board runs past the end of cellTypes.
        for (int n = -1; n < nth; n++) {
            do {
                at++;
            } while ((GameCanvas.cellTypes[at] & 0x1f) != kind);
        }
        // Cells come in blocks of six, each two rows of three, with two blocks side by side. For
        // example, index 7 is column 4, row 0, and index 13 is column 1, row 2.
        final int col = at / 6 % 2 * 3 + at % 3, row = at / 12 * 2 + at % 6 / 3;
        while (CityGame.cursorPos[0] / 77 != col || CityGame.cursorPos[1] / 97 != row) {
            final int c = CityGame.cursorPos[0] / 77, r = CityGame.cursorPos[1] / 97;
            // Columns are matched first, then rows.
            key(c < col ? RIGHT : c > col ? LEFT : r < row ? DOWN : UP);
            // The cursor has up to 75 × 20 ms, or 1.5 s, to leave its cell before the key counts
            // as lost.
            for (int wait = 0; wait < 75 && CityGame.cursorPos[0] / 77 == c && CityGame.cursorPos[1] / 97 == r; wait++) {
                Thread.sleep(20);                    // a key pressed while the board settles is lost: press again
            }
            waitFor("the cursor at rest", () -> CityGame.phase == 0);
            Thread.sleep(200);
        }
        assertEquals(kind, GameCanvas.hoverType);
    }
}
