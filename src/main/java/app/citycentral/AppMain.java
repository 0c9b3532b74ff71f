/*
 * Runs the MIDlet's lifecycle on a worker thread started in the constructor. run() steps through
 * state 0 (read app properties, the sound flag and the input map, and build the DataSync URLs),
 * state 2 (startGame) and state 6 (write every RMS record), then saves the sound flag and exits
 * once state is -1. startGame shows the canvas, then calls loadResources, loadGameRecords and
 * loadSaveData in that order, because the later steps draw into or reconfigure images and sheets
 * the earlier ones create. Game state lives in public static fields shared with CityGame,
 * GameCanvas and Hud. The RMS helpers keep one record per store, and an XTEA block routine with
 * hex helpers builds an encoded auth code.
 */
package app.citycentral;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.core.MultiTapInput;
import app.core.ResourceLoader;
import app.core.SoundPlayer;
import app.core.GameCanvas;
import app.core.DataSync;
import app.core.Hud;
import app.core.CityGame;
import app.core.Loader;
import app.core.MidiPlayer;
import app.core.NFont;

/*
=============================================================================
 AppMain.java  --  Application entry point and global services
=============================================================================

 This class is the MIDlet root: it owns the display, the worker thread that
 runs the start-up / shutdown state machine in run(), the shared resources
 (fonts, images, music, sprite frame tables) and the RMS persistence
 helpers used by the rest of the game.
=============================================================================
*/
public class AppMain extends MIDlet implements Runnable {

    /** Thread driving the state machine. */
    public Thread         gameThread;
    /** Display this MIDlet draws to. */
    private Display       display = Display.getDisplay(this);

    // Shared resources held for the lifetime of the game.
    public static MidiPlayer  pictureSheet, portraitSheet, troopSheet, backdropSheet;
    /**
     * Set at the end of loadResources so a later startGame skips reloading; this also keeps
     * initFrameTables from running twice, since it scales the shared frame arrays in place.
     */
    public static boolean     resourcesLoaded = false;
    public static NFont       fontOne, fontBlack, fontGraffiti;

    /**
     * Filled from 0.png to 33.png by loadResources; index 28 may later be swapped for a
     * colour-scheme variant by loadSaveData, and indices 4, 23 and 28 are drawn into the border
     * strips and the minimap.
     */
    public static Image[] images = new Image[34];
    public static Image   sideBorder   = Image.createImage(  8, 220);
    public static Image   topBorder    = Image.createImage(176,   8);
    public static Image   minimap      = Image.createImage( 82,  83);
    public static Image   screenBuffer = Image.createImage(176, 220);
    public static final int[] stepCounts = { 0, 1, 3, 9 };
    private static final int[] baseSteps = { 1, 3, 9 };

    // References to larger helpers.
    public static GameCanvas canvas;
    public static Loader     loader;
    public static CityGame   gameData;
    /**
     * Created in run state 0; pauseApp and clearCache reset it and set pressMode to -100.
     */
    public static MultiTapInput charMap;

    // Lifecycle flags.
    public static boolean running    = true;
    public static boolean pausedFlag  = false;
    /**
     * Set only by loadCityData once the c store was opened; reading past the end of the record
     * does not prevent it, because read() returns -1 instead of throwing.
     */
    public static boolean dataLoaded = false;
    /** Current entry in the {@link #run()} state machine. */
    public static int state = 0;
    public static boolean hasCache   = false;
    /**
     * True when the goodexit record held 0 at load, which only state 6 writes; loadSaveData
     * immediately writes 1, so a session that ends without reaching state 6 loads as false next
     * time.
     */
    public static boolean goodExit = true;
    public static boolean soundOn = true;
    public static boolean hasMinimap = false;
    /** Id of the g.mid tune loaded through {@link SoundPlayer}. */
    public static int  menuMusicId;
    /** Last error string surfaced to the player. */
    public static String errorText = " ";
    /** Written by Hud only (dialog -39 and the main menu); nothing reads them. */
    public static boolean queryPending, redrawCanvas;
    /** Line break Hud puts between lang 313 and 314 on screen 51. */
    public static String separator = "\n";

    /**
     * Eighteen big-endian ints from set.t; a short file leaves the trailing entries 0, and an
     * unreadable one leaves the array null.
     */
    public static int[] settings;
    /** Selected colour scheme; divided by 6 it picks the palette variant. */
    public static int colorScheme = 0;
    /**
     * Each holds the body of one .d file as returned by readBlock, or null when the file could not
     * be read.
     */
    public static byte[] fileData1, buildingTable, troopPrices, buildingPrices, tierThresholds, investPrices, fileData9;
    public static int logoTimer = 0;
    /**
     * Rows of lang.dat from loadTextLines; row 36, column 5 is overwritten with the spy count
     * digit in loadSaveData.
     */
    public static char[][] langStrings;

    public static Image logoCentralCity, lzImage, logoPw;

    /**
     * Guards startLoader so it creates and starts at most one Loader.
     */
    public static boolean initialized;
    public static String appVersion, zedId;
    public static String ccUrl = "http://203.0.113.11";
    public static String pgUrl = "http://203.0.113.11";

    /** Sprite part tables: each row holds an index followed by x, y, width and height. */
    public static final int[][] walkFrames  = new int[][]{{0,0,0,31,36},{0,11,-31,20,46}};
    /**
     * Like walkFrames above, these tables are given in pixels; initFrameTables multiplies every
     * column except the index by 100 in place, so afterwards they hold hundredths of a pixel.
     */
    public static final int[][] idleFrames  = new int[][]{{0,0,0,12,72}};
    public static final int[][] jumpFrames  = new int[][]{{0,0,0,21,48},{0,0,-48,16,42}};
    public static final int[][] runFrames   = new int[][]{{0,0,0,27,50},{0,6,-50,16,34},{0,3,-84,24,15},{0,13,-99,2,11}};
    public static final int[][] crouchFrames = new int[][]{{0,0,0,25,52},{0,0,-52,17,30}};
    public static final int[][] attackFrames = new int[][]{{0,0,0,20,87},{0,-3,-87,28,4},{0,20,-20,12,12},{0,31,0,17,45},{0,48,-20,12,12},{0,60,0,19,83},{1,60,-83,19,16}};
    public static final int[][] hitFrames    = new int[][]{{0,0,0,15,77},{3,0,-77,17,17}};
    public static final int[][] fallFrames   = new int[][]{{0,0,0,21,89},{0,4,-89,13,10},{0,4,-89,13,10},{0,7,-98,7,11}};
    public static final int[][] guardFrames  = new int[][]{{0,0,0,19,90},{1,0,-90,19,16}};
    public static final int[][] deathFrames  = new int[][]{{0,0,0,19,85},{2,0,-85,19,24}};
    private static final int[][] battleFrames = new int[][]{{0,0,0,16,85}};
    /**
     * Spacing factors between neighbouring slots in layoutFrames, one per slot of the matching
     * order table; entry 0 is never read because the first slot has no predecessor.
     */
    public static final int[] gapsA = {10,20,15,30,25,15,10,20,30,15,25,30,20,25,35,50,50,30};
    public static final int[] gapsB = {3,5,7,4,3,7,6,3,4,3,3,6,4,3,3,4,3,4,7,6,7,5,8,9};
    public static final int[] gapsC = {5,5,2,5,3,8,4,6,5,3,4,6,7,3,5,3,2,3,2,6,3,1,5,5};
    /**
     * Indices into frameTables picking the pose for each slot; the values run 0 to 9, the ten
     * entries initFrameTables fills.
     */
    public static final int[] orderA = {0,1,2,3,4,5,6,7,8,9,8,3,5,8,2,3,8,4,8,7,6,2,1,2};
    public static final int[] orderB = {1,4,5,7,6,3,1,5,8,4,4,2,2,4,3,2,6,6,8,3,9,6,2,7};
    public static final int[] orderC = {6,5,3,3,7,1,6,4,9,7,4,6,2,6,2,3,8,6,7,3,6,2,8,4};
    /**
     * Per-slot copies of the chosen pose tables, sized to the 18 and 24 slots layoutFrames fills
     * for the three categories.
     */
    public static int[][][] frameSetsA = new int[18][][];
    public static int[][][] frameSetsB = new int[24][][];
    public static int[][][] frameSetsC = new int[24][][];
    public static int[][][] frameTables = new int[12][][];
    /**
     * Indexed [row][slot][x or y]; layoutFrames writes category 0 to row 2, category 1 to row 1
     * and any other category to row 0.
     */
    public static int[][][] layoutPositions = new int[3][24][2];

    /**
     * Four 32-bit words used by xteaBlock, picked by the running round sum.
     */
    public static int[] xteaKey;

    public AppMain() {
        // Filling the key before start() means the worker thread sees it from its first step.
        xteaKey = new int[4];
        xteaKey[0] = 0x00000000;
        xteaKey[1] = 0x00000000;
        xteaKey[2] = 0x00000000;
        xteaKey[3] = 0x00000000;
        // Starting the thread here runs run() from state 0 without waiting for startApp.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void startLoader() {
        if (initialized) return;
        initialized = true;
        loader = new Loader(this);
        // initialize is called before startThread, so the loader is set up before its thread
        // begins.
        loader.initialize();
        loader.startThread();
    }


    /**
     * Move the list cursor one step back (key codes 5/50) or forward (6/56),
     * optionally wrapping at the list ends, and update the scroll window.
     */
    public static int moveCursor(int totalItems, int cursorPos, int keyDir, boolean wrap) {
        // Steps cursorPos by one, then adjusts firstVisibleRow so three rows from it stay on
        // screen, and sets CityGame.scrollCurrent (and on some paths scrollTarget) in units of
        // Hud.rowHeight. Keys other than 5, 50, 6 and 56 return cursorPos unchanged. Without wrap
        // the cursor stops at 0 and at totalItems - 1.
        int target;
        switch (keyDir) {
            case 5:
            case 50: {
                int old = cursorPos;
                int next = cursorPos - 1;
                // With wrap, stepping back from 0 lands on the last item, e.g. totalItems 5,
                // cursor 0 gives 4; without wrap the cursor stays at 0.
                if (wrap && next == -1) cursorPos = totalItems - 1;
                else if (next >= 0) cursorPos = next;
                CityGame.scrollCurrent = cursorPos * Hud.rowHeight;
                // The cursor moved above the window: the three cases below decide whether the
                // window follows the cursor or only the scroll offset changes.
                if (cursorPos < GameCanvas.screen.firstVisibleRow) {
                    if ((GameCanvas.screen.firstVisibleRow + 1) % totalItems == old) {
                        GameCanvas.screen.firstVisibleRow = cursorPos;
                        return cursorPos;
                    }
                    if ((GameCanvas.screen.firstVisibleRow - 1) % totalItems == cursorPos) {
                        GameCanvas.screen.firstVisibleRow = cursorPos;
                        CityGame.scrollCurrent = GameCanvas.screen.firstVisibleRow * Hud.rowHeight;
                        return cursorPos;
                    }
                    CityGame.scrollCurrent = (cursorPos + GameCanvas.screen.firstVisibleRow + 1) * Hud.rowHeight;
                    return cursorPos;
                }
                // The cursor is below the three-row window, as after a backward wrap: the window
                // jumps so the cursor is its first row. Tracing totalItems 5, firstVisibleRow 0,
                // cursor 0 with wrap: cursor becomes 4, firstVisibleRow 4, target 5, so
                // scrollTarget ends as 5 * rowHeight.
                if (cursorPos >= GameCanvas.screen.firstVisibleRow + 3) {
                    GameCanvas.screen.firstVisibleRow = cursorPos;
                    target = GameCanvas.screen.firstVisibleRow + 1;
                    break;
                }
                return cursorPos;
            }
            case 6:
            case 56: {
                int old = cursorPos;
                int next = cursorPos + 1;
                // Forward wrap returns to item 0 after the last one; without wrap the cursor stays
                // on totalItems - 1.
                if (wrap && next == totalItems) cursorPos = 0;
                else if (next < totalItems) cursorPos = next;
                CityGame.scrollCurrent = cursorPos * Hud.rowHeight;
                // The cursor passed the bottom of the window: the window advances one row, modulo
                // Hud.itemCount, and scrollTarget is left alone. E.g. firstVisibleRow 0, cursor 2
                // to 3: 3 >= 0 + 3, so firstVisibleRow becomes 1.
                if (cursorPos >= GameCanvas.screen.firstVisibleRow + 3) {
                    GameCanvas.screen.firstVisibleRow = (GameCanvas.screen.firstVisibleRow + 1) % Hud.itemCount;
                    return cursorPos;
                }
                // The cursor is now before the window, which happens after wrapping from the last
                // item to 0; each branch sets scrollCurrent and a target one row apart.
                if (cursorPos < GameCanvas.screen.firstVisibleRow) {
                    if (old == (GameCanvas.screen.firstVisibleRow + 1) % Hud.itemCount) {
                        CityGame.scrollCurrent = (GameCanvas.screen.firstVisibleRow + 3 - 1) * Hud.rowHeight;
                        target = GameCanvas.screen.firstVisibleRow + 3 - 2;
                        break;
                    }
                    if (old == totalItems - 1 && GameCanvas.screen.firstVisibleRow == totalItems - 1) {
                        CityGame.scrollCurrent = (GameCanvas.screen.firstVisibleRow + 1) * Hud.rowHeight;
                        target = GameCanvas.screen.firstVisibleRow;
                        break;
                    }
                    GameCanvas.screen.firstVisibleRow = (GameCanvas.screen.firstVisibleRow + 1) % Hud.itemCount;
                    CityGame.scrollCurrent = (GameCanvas.screen.firstVisibleRow + 3 - 1) * Hud.rowHeight;
                    target = GameCanvas.screen.firstVisibleRow + 3 - 2;
                    break;
                }
                return cursorPos;
            }
            default:
                return cursorPos;
        }
        // Only paths that break out of the switch move scrollTarget; early returns keep its
        // previous value.
        CityGame.scrollTarget = target * Hud.rowHeight;
        return cursorPos;
    }




    /**
     * Reads every record store and rehydrates the in-memory game model.
     * Called from {@link #startGame()}.
     */
    public final void loadSaveData() {
        // phase records how far loading got, so a failure reports the step that threw, e.g.
        // "Error: 5" when the colour record could not be applied.
        int phase = 0;
        try {
            phase = 1;
            byte[] cityStatus;
            // readRecordAll returns null when a store is missing, so each record below is optional
            // and the current in-memory value is kept.
            if ((cityStatus = readRecordAll("bm")) != null)
                CityGame.cityStatus = cityStatus;
            phase = 2;
            byte[] countryName;
            if ((countryName = readRecordAll("cna")) != null)
                CityGame.countryName = new String(countryName);
            phase = 3;
            byte[] goodExitData;
            if ((goodExitData = readRecordAll("goodexit")) != null) {
                goodExit = goodExitData[0] == 0;
            } else {
                // A missing goodexit record counts as an unclean exit.
                goodExit = false;
            }
            phase = 4;
            byte[] pr;
            if ((pr = readRecordAll("pr")) != null)
                CityGame.pendingPurchase = pr[0] == 1;
            phase = 5;
            byte[] color;
            if ((color = readRecordAll("color")) != null) {
                colorScheme = color[0];
                // Schemes 0 to 5 use 28.png, 6 to 11 use 34.png, 12 to 17 use 33.png; any other
                // quotient leaves images[28] as loadResources loaded it.
                switch (colorScheme / 6) {
                    case 0: images[28] = ResourceLoader.getInstance().loadImage("28.png"); break;
                    case 1: images[28] = ResourceLoader.getInstance().loadImage("34.png"); break;
                    case 2: images[28] = ResourceLoader.getInstance().loadImage("33.png"); break;
                }
            }
            phase = 6;
            CityGame.schemeIndex = colorScheme / 6;
            // backdropSheet comes from loadResources, which must already have run, or this call
            // throws and loading fails at phase 6.
            backdropSheet.setVariant(colorScheme / 6);
            phase = 7;
            // normal is read before goodexit is rewritten, but it is applied only at phase 14.
            byte[] cityLevelData = readRecordAll("normal");
            byte[] exitFlag;
            (exitFlag = new byte[1])[0] = 1;
            // Marking the session as running (1) now means that a session ending before state 6
            // writes 0 shows up as goodExit false on the next load.
            saveRecord("goodexit", exitFlag, 0);
            phase = 8;
            CityGame.resetCities();
            // dibu fills ownedCities and then buildings, matching how saveRecordPair joined them
            // in state 6.
            readRecordInto("dibu", CityGame.ownedCities, CityGame.buildings);
            phase = 9;
            byte[] moneyData;
            if ((moneyData = readRecordAll("money")) != null) {
                // Values above 99999 are clamped, e.g. a stored 120000 loads as 99999.
                CityGame.money = CityGame.readIntAt(moneyData);
                if (CityGame.money > 99999) CityGame.money = 99999;
            }
            phase = 10;
            byte[] gangData;
            if ((gangData = readRecordAll("typeGang")) != null) {
                CityGame.gangType = gangData[0];
                // The gang type picks the troop sheet file by number: type 0 loads 4.aej and type
                // 2 loads 6.aej; without a record 4.aej is used.
                troopSheet = new MidiPlayer(ResourceLoader.getInstance().readBytes((4 + CityGame.gangType) + ".aej"), new int[]{0}, false, 5000);
            } else {
                troopSheet = new MidiPlayer(ResourceLoader.getInstance().readBytes("4.aej"), new int[]{0}, false, 5000);
            }
            phase = 11;
            loadMenuMusic();
            byte[] factionData = readRecordAll("fm");
            phase = 12;
            if (factionData != null)
                CityGame.factionMark = factionData[0];
            phase = 13;
            byte[] sexData;
            if ((sexData = readRecordAll("sex")) != null) {
                CityGame.level = sexData[0];
            }
            phase = 14;
            // The spy count and owned cells are restored only when a normal record exists.
            if (cityLevelData != null) {
                CityGame.cityLevels = cityLevelData;
                byte[] spiesData;
                if ((spiesData = readRecordAll("spies")) != null)
                    CityGame.spyCount = CityGame.readIntAt(spiesData);
                // Counts above 15 are reset to 0; the count is then written into lang row 36 at
                // column 5 as the character '0' plus the count, e.g. 7 gives '7'.
                if (CityGame.spyCount > 15) CityGame.spyCount = 0;
                if (CityGame.spyCount >= 0) langStrings[36][5] = (char)(CityGame.spyCount + 48);
                CityGame.markOwnedCells();
            }
            phase = 15;
            // Without saved levels a zeroed 60-byte table is used, so the field is not null past
            // this point on the normal path.
            if (CityGame.cityLevels == null) {
                CityGame.cityLevels = new byte[60];
            }
        } catch (Exception e) {
            // Any exception wipes saved progress through resetGame, stops the canvas loop and sets
            // state -1, so run() leaves its loop and saveAndExit ends the MIDlet; startGame sees
            // the changed errorText and returns early.
            errorText = "Error: " + phase;
            resetGame();
            GameCanvas.running = false;
            state = -1;
        }
    }


    /**
     * Load a plain-text file (such as lang.dat) and return its
     * lines as a 2-D char array indexed by [line][col].
     */
    public static char[][] loadTextLines(String resourceName) {
        // Lines end at byte 10, and the byte just before each LF is dropped, so CRLF files lose
        // their CR: bytes 'a','b',13,10 give one row "ab". Bytes after the last LF are not
        // returned, and a line with nothing before its LF leaves its row null.
        byte[] data = ResourceLoader.getInstance().readBytes(resourceName);
        int lineCount = 0;
        for (int j = 0; j < data.length; j++)
            if (data[j] == 10) lineCount++;

        char lines[][] = new char[lineCount][];
        int line = 0;
        int lineStart = 0;
        for (int pos = 0; pos < data.length; pos++) {
            if (data[pos] != 10) continue;
            if (pos - lineStart - 1 >= 0) {
                lines[line] = new char[pos - lineStart - 1];
                for (int col = 0; col < lines[line].length; col++) {
                    // byte 0xAC marks a line break inside an entry
                    if (data[lineStart + col] == -84)
                        lines[line][col] = '\n';
                    else
                        lines[line][col] = (char) (data[lineStart + col] & 0xff);
                }
                lineStart = pos + 1;
            }
            line++;
        }
        return lines;
    }

    public static void loadMenuMusic() {
        SoundPlayer.getInstance();
        menuMusicId = SoundPlayer.load("g.mid");
    }


    /** Load the 18-int settings table from "set.t". */
    public static void loadSettings() {
        try {
            ByteArrayInputStream byteInputStream = new ByteArrayInputStream(ResourceLoader.getInstance().readBytes("set.t"));
            DataInputStream dataInputStream = new DataInputStream(byteInputStream);
            // The array is allocated before reading, so a file shorter than 72 bytes leaves the
            // trailing entries 0 and the exception is swallowed.
            settings = new int[18];
            for (int j = 0; j < 18; j++) {
                settings[j] = dataInputStream.readInt();
            }
        } catch (Exception e) {
        }
    }


    /** Load the numbered .d data files from the JAR. */
    public final void loadDataFiles() {
        // These tables are read only after loadSaveData succeeds, just before startGame builds the
        // CityGame.
        fileData1 = readBlock("1.d");
        buildingTable = readBlock("3.d");
        troopPrices = readBlock("5.d");
        buildingPrices = readBlock("6.d");
        tierThresholds = readBlock("7.d");
        investPrices = readBlock("8.d");
        fileData9 = readBlock("9.d");
    }

    /** Read a block whose size is the product of its first two bytes. */
    public static byte[] readBlock(String resourceName) {
        byte[] buffer = null;
        ByteArrayInputStream byteInputStream = null;
        try {
            byteInputStream = new ByteArrayInputStream(ResourceLoader.getInstance().readBytes(resourceName));
            DataInputStream dataInputStream = new DataInputStream(byteInputStream);
            // The two header bytes give the size as a product, e.g. 10 and 6 give a 60-byte body.
            // Reading past the end stores -1 for each missing byte instead of throwing, and an
            // exception before allocation returns null.
            buffer = new byte[dataInputStream.read() * dataInputStream.read()];
            for (int j = 0; j < buffer.length; j++)
                buffer[j] = (byte) dataInputStream.read();
        } catch (Exception ex) {}
        return buffer;
    }


    /**
     * Loads the server tables from RMS; if any of them is missing the stored
     * server time is cleared so the tables are fetched again. Then redraws
     * the minimap.
     */
    public static void loadGameRecords() {
        try {
            loadPlaceData();
            loadPlayerData();
            loadPartyData();
            loadQuestData();
            loadCityData();
            // Each loader catches its own errors, leaving a null first entry or a null field when
            // its store is missing or ends early.
            if (CityGame.spriteData[0] == null || CityGame.spriteImages[0] == null || CityGame.mapData == null || CityGame.tileImages[0] == null || CityGame.cellGrid == null) {
                for (int j = 0; j < Loader.timeKey.length; j++)
                    Loader.timeKey[j] = 0;
                saveRecord("timeServer", Loader.timeKey, 0);
            }
            // drawMinimap uses images[23], images[28] and cellGrid, so this must follow
            // loadResources; the minimap is redrawn even after the time key was cleared.
            drawMinimap();
        } catch (Exception e) { }
    }

    /** Bootstrap the CityGame object -- called after records are loaded. */
    public final void startGame() {
        // Dropping the old gameData and canvas before the new canvas is made lets them be
        // collected, and the canvas is painted before the loading below starts.
        gameData = null;
        canvas = null;
        canvas = new GameCanvas();
        display.setCurrent(canvas);
        canvas.repaint();
        canvas.serviceRepaints();
        clearCache();
        // Order matters: loadResources creates the images and backdropSheet that loadGameRecords
        // draws with and loadSaveData reconfigures.
        loadResources();
        loadGameRecords();
        loadSaveData();
        // errorText starts as a single space; any other value means loadSaveData failed, so the
        // error is painted and no CityGame is built.
        if (errorText.compareTo(" ") != 0) {
            canvas.repaint();
            canvas.serviceRepaints();
            return;
        }
        loadDataFiles();
        // The resource loader is released only after every file read above, the .d tables
        // included.
        ResourceLoader.getInstance().release();
        gameData = new CityGame(this);
        System.gc();
        canvas.init(this);
        // runLoop is entered last, after init has handed the canvas this MIDlet and the new
        // CityGame exists.
        GameCanvas.startRunning();
        canvas.runLoop();
    }

    public static void clearCache() {
        // Does nothing unless hasMinimap is set; it then clears the flag and resets the multi-tap
        // input with pressMode -100, as pauseApp does.
        if (!hasMinimap) return;
        hasMinimap = false;
        charMap.reset();
        charMap.pressMode = -100;
        System.gc();
    }

    public static DataInputStream openStream(String name) {
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(ResourceLoader.getInstance().readBytes(name));
        return new DataInputStream(byteInputStream);
    }

    /** Read the 91-entry cosine table from "Cos_1024.dat". */
    public static short[] loadCosTable() {
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(ResourceLoader.getInstance().readBytes("Cos_1024.dat"));
        DataInputStream dataInputStream = new DataInputStream(byteInputStream);
        short[] table = null;
        try {
            // Reads 91 big-endian shorts; a short file leaves the remainder 0. State 0 stores the
            // result as CityGame.sinTable.
            table = new short[91];
            for (int j = 0; j < 91; j++)
                table[j] = dataInputStream.readShort();
        } catch (Exception e) {}
        return table;
    }

    /** Render the 25x20 cell grid as an overview map into {@link #minimap}. */
    public static void drawMinimap() {
        // Each cell is a 2x2 dot on a 3-pixel pitch from (4, 20), so column 24, row 19 lands at
        // (76, 77), inside the 82x83 image.
        Graphics g = minimap.getGraphics();
        int x = 4;
        int y = 20;
        // MIDP setColor uses only the low 24 bits, so the 0xFF top byte has no effect.
        g.setColor(0xFF000000);
        g.fillRect(0, 0, 82, 83);
        // The clip limits images[28] to a 79x20 strip at the top; it is widened again before the
        // map background images[23] is drawn.
        g.setClip(2, 1, 79, 20);
        g.drawImage(images[28], 2, 1, 0);
        g.setClip(0, 0, 200, 200);
        g.drawImage(images[23], 4, 20, 0);
        for (int col = 0; col < 25; col++) {
            for (int row = 0; row < 20; row++) {
                // cellGrid holds 6 bytes per cell in row-major order, 25 cells per row, which
                // gives its 3000 bytes.
                int cell = 6 * (row * 25 + col);
                // The low two bits of byte 4 give the owner colour: 2 is drawn green, 1 and 3 come
                // from GameCanvas.minimapColors, and 0 draws nothing.
                if ((CityGame.cellGrid[cell + 4] & 3) != 0) {
                    if ((CityGame.cellGrid[cell + 4] & 3) == 2)
                        g.setColor(0xFF00FF00);
                    else
                        g.setColor(GameCanvas.minimapColors[CityGame.cellGrid[cell + 4] & 3]);
                    g.fillRect(x, y, 2, 2);
                }
                // A low nibble of 5 in byte 5 draws a blue dot over any owner colour.
                if ((CityGame.cellGrid[cell + 5] & 0xf) == 5) {
                    g.setColor(0xFF0000FF);
                    g.fillRect(x, y, 2, 2);
                }
                y += 3;
            }
            y = 20;
            x += 3;
        }
        Hud.drawBevelFrame(g, 2, 2, 78, 79);
    }

    public static void buildFrameSets() {
        // initFrameTables must run first because the layouts copy from frameTables; each category
        // gets its own scale and spacing, all at speed 100.
        initFrameTables();
        layoutFrames(frameSetsA, 0, 57, 57, 65, 100, true);
        layoutFrames(frameSetsB, 1, 43, 59, 70, 100, true);
        layoutFrames(frameSetsC, 2, 38, 39, 100, 100, true);
    }
    public static void loadLogos() {
        lzImage = ResourceLoader.getInstance().loadImage("lz.png");
        logoPw = ResourceLoader.getInstance().loadImage("logoPW.png");
        logoCentralCity = ResourceLoader.getInstance().loadImage("logoCC.png");
    }
    public static void initFrameTables() {
        int n;
        // These entries are the shared static arrays themselves, so the scaling below changes
        // walkFrames and the others in place; a second call would scale them by 10000.
        frameTables[0] = walkFrames;
        frameTables[1] = idleFrames;
        frameTables[2] = jumpFrames;
        frameTables[3] = runFrames;
        frameTables[4] = crouchFrames;
        frameTables[5] = attackFrames;
        frameTables[6] = hitFrames;
        frameTables[7] = fallFrames;
        frameTables[8] = guardFrames;
        frameTables[9] = deathFrames;
        for (n = 0; n < 10; n++)
            for (int j = 0; j < frameTables[n].length; j++) {
                // Column 0 is a part index and stays unscaled; the rest become hundredths of a
                // pixel, e.g. {0,0,0,31,36} turns into {0,0,0,3100,3600}.
                for (int k = 1; k < frameTables[n][j].length; k++)
                    frameTables[n][j][k] *= 100;
            }

    }
    public static void scaleFrames(int frames[][], int scaleX, int scaleY) {
        for (int j = 0; j < frames.length; j++) {
            // scaleX and scaleY are percentages applied with integer division, e.g. a width of
            // 3100 at 57 becomes 1767.
            frames[j][1] = frames[j][1] * scaleX / 100;
            frames[j][2] = frames[j][2] * scaleY / 100;
            frames[j][3] = frames[j][3] * scaleX / 100;
            frames[j][4] = frames[j][4] * scaleY / 100;
        }
    }
    public static void copyFrames(int srcFrames[][], int dstFrames[][][], int dstOffset, boolean allocate) {
        for (int j = 0; j < srcFrames.length; j++) {
            for (int k = 0; k < srcFrames[j].length; k++) {
                // Rows are sized to the source part count with five columns each; values are
                // copied, so scaling the copy leaves frameTables untouched. With allocate false
                // the target rows must already exist.
                if (allocate && dstFrames[dstOffset] == null)
                    dstFrames[dstOffset] = new int[srcFrames.length][5];
                dstFrames[dstOffset][j][k] = srcFrames[j][k];
            }

        }

    }
    public static void layoutFrames(int frames[][][], int categoryIndex, int scaleX, int scaleY, int spacing, int speed, boolean allocate) {
        int[] order;
        int[] gaps;
        int baseY;
        int row;
        int count;
        // Category 0 uses 18 slots, while 1 and any other value use 24, each with its own base
        // height and row in layoutPositions.
        if (categoryIndex == 0) {
            order = orderA;
            gaps = gapsA;
            baseY = 16000;
            row = 2;
            count = 18;
        } else if (categoryIndex == 1) {
            order = orderB;
            gaps = gapsB;
            baseY = 16200;
            row = 1;
            count = 24;
        } else {
            order = orderC;
            gaps = gapsC;
            baseY = 13200;
            row = 0;
            count = 24;
        }
        // order[m] picks the pose for slot m, and each slot gets its own copy.
        for (int m = 0; m < count; m++)
            copyFrames(frameTables[order[m]], frames, m, allocate);

        int curX = 10;
        int k1 = 0;
        for (int m = 0; m < count; m++) {
            scaleFrames(frames[m], scaleX, scaleY);
            if (m > 0) {
                int partCount = frames[m - 1].length;
                // Each slot starts after the previous slot's last part: its x offset plus width
                // plus the gap times spacing. For category 0, slot 0 is walkFrames scaled by 57,
                // whose last part has x 627 and width 1140, so slot 1 starts at 10 + 627 + 1140 +
                // 20 * 65 = 3077.
                curX += frames[m - 1][partCount - 1][1] + frames[m - 1][partCount - 1][3] + gaps[m] * 100 * spacing / 100;
            }
            layoutPositions[row][m][0] = curX;
            // All slots in a category share one y, baseY scaled by speed percent; at speed 100
            // category 0 sits at 16000.
            layoutPositions[row][m][1] = baseY * speed / 100;
        }
    }

    public final void loadResources() {
        // The flag is set only after everything below finishes, so an exception part way leaves it
        // false and the whole load repeats next time.
        if (resourcesLoaded) return;
        loadLogos();
        loadSettings();
        langStrings = loadTextLines("lang.dat");
        // Font tables.
        fontOne = NFont.load(openStream("tiny_onecolor.nfont"));
        fontGraffiti = NFont.load(openStream("grafiti-font.nfont"));
        fontBlack = NFont.load(openStream("tiny_CC_black.nfont"));
        String[] imageKeys = new String[34];
        int n;
        // Image keys are 0.png to 33.png, matching the indices of images.
        for (n = 0; n < 34; n++) imageKeys[n] = n + ".png";
        buildFrameSets();
        // Tile sets.
        pictureSheet = new MidiPlayer(ResourceLoader.getInstance().readBytes("14.aej"), new int[]{0}, false, 5000);
        portraitSheet = new MidiPlayer(ResourceLoader.getInstance().readBytes("0.aej"),  new int[]{0}, false, 5000);
        // Unlike the other sheets it is built with the list {0,1,2} and a larger last argument,
        // and its variant follows colorScheme / 6, which loadSaveData sets again once the saved
        // scheme is read.
        backdropSheet = new MidiPlayer(ResourceLoader.getInstance().readBytes("m.aej"),  new int[]{0,1,2}, false, 29264);
        backdropSheet.setVariant(colorScheme / 6);
        // All keys are preloaded in one call, then each image is fetched and discarded right
        // after.
        ResourceLoader.getInstance().preload(imageKeys);
        for (n = 0; n < 34; n++) {
            images[n] = ResourceLoader.getInstance().loadImage(imageKeys[n]);
            ResourceLoader.getInstance().discard(imageKeys[n]);
        }
        // Pre-bake the frame border strips into reusable images.
        Graphics g;
        // The top strip tiles images[4] 22 times at 8-pixel steps from x 1; the side strip tiles
        // it 27 times downward, covering 216 of its 220 rows, both over a 0x838052 fill.
        g = topBorder.getGraphics();
        g.setColor(0xFF838052);
        g.fillRect(0, 0, 176, 8);
        for (n = 0; n < 22; n++)
            g.drawImage(images[4], n * 8 + 1, 0, 0);
        g = sideBorder.getGraphics();
        g.setColor(0xFF838052);
        g.fillRect(0, 0, 8, 220);
        for (n = 0; n < 27; n++)
            g.drawImage(images[4], 0, n * 8, 0);
        // Saved travel entries are appended to GameCanvas.messages here, once, since the flag
        // stops later calls.
        loadTravels();
        resourcesLoaded = true;
    }

    public void startApp() throws MIDletStateChangeException {
        // canvas may still be null on the first start; the block below runs only once a canvas
        // exists.
        display.setCurrent(canvas);
        try {
            if (canvas != null) {
                // Resuming opens Hud screen -41 and queues CityGame state 23, the same steps
                // pauseApp takes, then wakes any thread waiting on this MIDlet's monitor.
                Hud.openScreen(-41, 5);
                CityGame.screenState = 1;
                CityGame.queueState(23, 1);
                canvas.repaint();
                synchronized (this) {
                    notify();
                }
            }
        } catch (Exception ec) {
            ec.printStackTrace();
        }
    }

    public void pauseApp() {
        // Resetting the multi-tap input drops any half-entered character before the pause.
        charMap.reset();
        charMap.pressMode = -100;
        Hud.openScreen(-41, 5);
        CityGame.screenState = 1;
        CityGame.queueState(23, 1);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }


    /** Read the last saved sound on/off setting. */
    public static void loadSoundFlag() {
        // openRecordStream returns null when son is missing, so dis.read throws and soundOn keeps
        // its default true; only a first byte of '1' turns sound on.
        DataInputStream dis = openRecordStream("son");
        try {
            soundOn = (char) dis.read() == '1';
        } catch (Exception e) {
        }
    }

    public static void loadPlayerData() {
        DataInputStream dis = openRecordStream("p");
        // Each of the 41 entries is a length byte followed by that many unsigned bytes widened to
        // short. At the end of the data read() returns -1, so new short[-1] throws and the
        // remaining entries stay null.
        CityGame.spriteImages = new short[41][];
        try {
            for (int i = 0; i < CityGame.spriteImages.length; i++) {
                CityGame.spriteImages[i] = new short[dis.read()];
                for (int j = 0; j < CityGame.spriteImages[i].length; j++)
                    CityGame.spriteImages[i][j] = (short) dis.read();
            }
        } catch (Exception e) {
        }
    }

    /** Deserialise the sprite-data table from the "pl" record store. */
    public static void loadPlaceData() {
        DataInputStream dis = openRecordStream("pl");
        // Same layout as loadPlayerData with 43 entries, but the bytes are stored as signed
        // values.
        CityGame.spriteData = new byte[43][];
        try {
            for (int i = 0; i < CityGame.spriteData.length; i++) {
                CityGame.spriteData[i] = new byte[dis.read()];
                for (int j = 0; j < CityGame.spriteData[i].length; j++)
                    CityGame.spriteData[i][j] = (byte) dis.read();
            }
        } catch (Exception e) {
        }
    }


    public static void loadPartyData() {
        DataInputStream dis = openRecordStream("pp");
        try {
            // A count byte is followed by count byte pairs, stored at 2k and 2k+1. A missing store
            // throws before mapData is assigned, so it keeps any earlier value.
            int count = dis.read();
            CityGame.mapData = new byte[count * 2];
            for (int k = 0; k < count; k++) {
                CityGame.mapData[k << 1]       = (byte) dis.read();
                CityGame.mapData[(k << 1) + 1] = (byte) dis.read();
            }
        } catch (Exception e) {
        }
    }

    /** Read the table of short values from the "q" record. */
    public static void loadQuestData() {
        DataInputStream dis = openRecordStream("q");
        // 30 entries, each a length byte then that many big-endian shorts; running out of data
        // throws EOFException and leaves the rest null.
        CityGame.tileImages = new short[30][];
        try {
            for (int i = 0; i < CityGame.tileImages.length; i++) {
                CityGame.tileImages[i] = new short[dis.read()];
                for (int j = 0; j < CityGame.tileImages[i].length; j++)
                    CityGame.tileImages[i][j] = dis.readShort();
            }
        } catch (Exception e) {
        }
    }

    public static void loadCityData() {
        DataInputStream dis = openRecordStream("c");
        // Exactly 3000 bytes, the 25x20 grid at 6 bytes per cell. A short record fills the tail
        // with -1 without throwing, while a missing store makes dis null, so the throw skips
        // dataLoaded.
        CityGame.cellGrid = new byte[3000];
        try {
            for (int i = 0; i < 3000; i++)
                CityGame.cellGrid[i] = (byte) dis.read();
            dataLoaded = true;
        } catch (Exception e) {
        }
    }

    private void saveAndExit() {
        try {
            // The sound flag is written before destroyApp so the next launch's loadSoundFlag sees
            // it; notifyDestroyed is called again even if destroyApp threw.
            saveRecord("son", (soundOn ? "1" : "0").getBytes(), 0);
            destroyApp(true);
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }

    public void run() {
        while (state != -1) {
            switch (state) {
                default:
                    // Any other state, including the 0x26 set by a failed record write, loops back
                    // and checks state again without pausing.
                    continue;

                case 0:
                    // This instance is not kept; startGame later builds the one stored in
                    // gameData.
                    new CityGame(this);
                    CityGame.sinTable = loadCosTable();
                    charMap = new MultiTapInput(" 0^.-\u00bf?\u00a1!\\:;/()1^ABC\u00c1\u00c42^DEF\u00c9\u00cb3^GHI\u00cd\u00cf4^JKL5^MNO\u00d1\u00d3\u00d66^PQRS7^TUV\u00da\u00dc8^WXYZ9^#^*");
                    loadSoundFlag();
                    loadMenuMusic();
                    // Properties from the application descriptor overwrite the ccUrl and pgUrl
                    // defaults; each DataSync endpoint is one of them plus a fixed path.
                    appVersion = getAppProperty("MIDlet-Version");
                    zedId = getAppProperty("zedid");
                    ccUrl = getAppProperty("cc_url");
                    pgUrl = getAppProperty("pg_url");
                    DataSync.loginUrl = pgUrl + "/pg/mi";
                    DataSync.resultUrl = ccUrl + "/centralcity/new";
                    DataSync.serverUrl = ccUrl + "/centralcity/cc";
                    DataSync.fallbackUrl = ccUrl + "/pg/gw";
                    DataSync.authUrl = ccUrl + "/centralcity/new";
                    state = 2;
                    break;

                case 6:
                    // Writes every progress record, then goodexit 0 to mark a completed save,
                    // stops all sound and sets -1 so the loop ends in saveAndExit. One byte buffer
                    // is reused for each single-byte record.
                    byte recordByte[] = new byte[1];
                    recordByte[0] = (byte) colorScheme;
                    saveRecord("color", recordByte, 0);
                    // ownedCities and buildings share one dibu record, which readRecordInto reads
                    // back in the same order.
                    saveRecordPair("dibu", CityGame.ownedCities, CityGame.buildings);
                    saveRecord("money", CityGame.intToBytes(CityGame.money), 0);
                    saveRecord("spies", CityGame.intToBytes(CityGame.spyCount), 0);
                    saveRecord("normal", CityGame.cityLevels, 0);
                    recordByte[0] = (byte) CityGame.gangType;
                    saveRecord("typeGang", recordByte, 0);
                    recordByte[0] = 0;
                    saveRecord("goodexit", recordByte, 0);
                    recordByte[0] = (byte) CityGame.factionMark;
                    saveRecord("fm", recordByte, 0);
                    SoundPlayer.getInstance().stopAll();
                    state = -1;
                    break;

                case 2:
                    startGame();
                    // continue re-checks state, so a failed load (state -1) ends the loop, while a
                    // state still at 2 runs startGame again.
                    continue;
            }
        }

        saveAndExit();
    }

    /** Read one record into two buffers in turn. */
    public static void readRecordInto(String recordName, byte[] first, byte[] second) {
        try {
            // Only the first record is read. read(byte[]) on an in-memory stream copies what
            // remains, so a short record fills first and leaves the tail of second unchanged; a
            // missing store makes dis null and the exception is printed.
            DataInputStream dis = openRecordStream(recordName);
            dis.read(first);
            dis.read(second);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte[] encryptBytes(byte[] param) {
        // Input is zero-padded up to whole 8-byte blocks, each encrypted on its own; e.g. 13 bytes
        // become 2 blocks and 16 output bytes. Empty input gives an empty array.
        int j = param.length / 8;
        int k = param.length % 8;
        if (k > 0)
            j++;
        byte[] abyte2 = new byte[j * 8];
        byte[] abyte1 = new byte[abyte2.length];
        System.arraycopy(param, 0, abyte2, 0, param.length);
        for (int l = 0; l < j; l++)
            System.arraycopy(xteaBlock(abyte2, l * 8, false), 0, abyte1, l * 8, 8);

        return abyte1;
    }

    public static byte[] xteaBlock(byte[] param, int j, boolean flag) {
        // Two 32-bit words are read little-endian from offset j; the top byte needs no mask
        // because its sign-extended bits are shifted out.
        int k = param[j++] & 0xff | (param[j++] & 0xff) << 8 | (param[j++] & 0xff) << 16 | param[j++] << 24;
        int l = param[j++] & 0xff | (param[j++] & 0xff) << 8 | (param[j++] & 0xff) << 16 | param[j] << 24;
        int i1 = 32;
        // false runs the 32 encryption rounds, true the matching decryption.
        if (!flag) {
            for (int j1 = 0; i1-- > 0; ) {
                k += (l << 4 ^ l >> 5) + l ^ j1 + xteaKey[j1 & 3];
                // Subtracting 0x61c88647 equals adding 0x9e3779b9 in 32-bit arithmetic, so the
                // round sum steps by the standard XTEA constant.
                j1 -= 0x61c88647;
                l += (k << 4 ^ k >> 5) + k ^ j1 + xteaKey[j1 >> 11 & 3];
            }

        } else {
            // Decryption starts from the sum left after 32 encryption rounds, 0xc6ef3720, and
            // undoes the rounds in reverse.
            for (int i2 = 0xc6ef3720; i1-- > 0; ) {
                l -= (k << 4 ^ k >> 5) + k ^ i2 + xteaKey[i2 >> 11 & 3];
                i2 -= 0x9e3779b9;
                k -= (l << 4 ^ l >> 5) + l ^ i2 + xteaKey[i2 & 3];
            }

        }
        // Output is written little-endian like the input; param itself is not modified.
        byte[] abyte1 = new byte[8];
        abyte1[0] = (byte) k;
        abyte1[1] = (byte) (k >>> 8);
        abyte1[2] = (byte) (k >>> 16);
        abyte1[3] = (byte) (k >>> 24);
        abyte1[4] = (byte) l;
        abyte1[5] = (byte) (l >>> 8);
        abyte1[6] = (byte) (l >>> 16);
        abyte1[7] = (byte) (l >>> 24);
        return abyte1;
    }

    public static void saveRecordPair(String name, byte[] first, byte[] second) {
        // The buffers are joined as first then second, the layout readRecordInto expects.
        byte[] joined = new byte[first.length + second.length];
        try {
            System.arraycopy(first, 0, joined, 0, first.length);
            System.arraycopy(second, 0, joined, first.length, second.length);
            try {
                // Deleting the store makes the new record its only one; when the store does not
                // exist it is opened with create and emptied instead, and the write below proceeds
                // either way.
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreNotFoundException e1) {
                RecordStore store = RecordStore.openRecordStore(name, true);
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                while (re.hasNextElement())
                    store.deleteRecord(re.nextRecordId());
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecordStore r = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < joined.length; i++) dos.write(joined[i]);
            byte[] data = baos.toByteArray();
            r.addRecord(data, 0, data.length);
            r.closeRecordStore();
        } catch (Exception e) {
            // Any failure sets state 0x26, which run() treats as an unknown state.
            state = 0x26;
        }
    }
    public static void clearRecord(String name) {
        try {
            try {
                // When the store does not exist, opening it with create leaves an empty store
                // behind, which openRecordStream then reads back as null.
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreNotFoundException e) {
                RecordStore r = RecordStore.openRecordStore(name, true);
                RecordEnumeration re = r.enumerateRecords(null, null, false);
                while (re.hasNextElement())
                    r.deleteRecord(re.nextRecordId());
                r.closeRecordStore();
                e.printStackTrace();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void resetProgress() {
        try {
            // Clears dibu and money and zeroes the in-memory tables, but unlike resetGame it keeps
            // the normal and iDp stores and the faction mark; the emptied message list is written
            // over the travels store.
            clearRecord("dibu");
            clearRecord("money");
            CityGame.money = 0;
            for (int i = 0; i < CityGame.ownedCities.length; i++)
                CityGame.ownedCities[i] = 0;
            for (int i = 0; i < CityGame.buildings.length; i++)
                CityGame.buildings[i] = 0;
            for (int i = 0; i < CityGame.cityLevels.length; i++)
                CityGame.cityLevels[i] = 0;
            GameCanvas.messages.removeAllElements();
            saveTravels();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void resetGame() {
        try {
            clearRecord("iDp");
            clearRecord("dibu");
            clearRecord("money");
            CityGame.money = 0;
            clearRecord("normal");
            for (int i = 0; i < CityGame.ownedCities.length; i++)
                CityGame.ownedCities[i] = 0;
            for (int i = 0; i < CityGame.buildings.length; i++)
                CityGame.buildings[i] = 0;
            for (int i = 0; i < CityGame.cityLevels.length; i++)
                CityGame.cityLevels[i] = 0;
            // After zeroing, the first two bytes of each 10-byte ownedCities group and of each
            // 6-byte cityLevels group are set to -1; e.g. 100 owned bytes give 10 groups, which
            // reaches cityLevels index 55.
            for (int i = 0; i < CityGame.ownedCities.length / 10; i++) {
                CityGame.ownedCities[i * 10 + 0] = -1;
                CityGame.ownedCities[i * 10 + 1] = -1;
                CityGame.cityLevels[i * 6 + 0] = -1;
                CityGame.cityLevels[i * 6 + 1] = -1;
            }
            GameCanvas.messages.removeAllElements();
            // saveTravels with the cleared list leaves travels holding one empty record.
            saveTravels();
            CityGame.factionMark = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static void saveRecord(String name, byte[] data, int from) {
        // Writes data from index from to the end as the store's only record.
        writeRecordRange(name, data, from, data.length);
    }
    public static void saveTravels() {
        try {
            // Every existing record is deleted before one record holding all messages, 7 bytes
            // each, is added, so each message array must hold at least 7 bytes.
            RecordStore r = RecordStore.openRecordStore("travels", true);
            RecordEnumeration re = r.enumerateRecords(null, null, false);
            while (re.hasNextElement())
                r.deleteRecord(re.nextRecordId());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < GameCanvas.messages.size(); i++) {
                byte[] msg = (byte[]) GameCanvas.messages.elementAt(i);
                dos.write(msg[0]);
                dos.write(msg[1]);
                dos.write(msg[2]);
                dos.write(msg[3]);
                dos.write(msg[4]);
                dos.write(msg[5]);
                dos.write(msg[6]);
            }
            byte[] data = baos.toByteArray();
            r.addRecord(data, 0, data.length);
            r.closeRecordStore();
        } catch (Exception e) {}
    }
    public static void writeRecordRange(String name, byte[] data, int from, int to) {
        // data is copied first and the slice [from, to) of the copy is written, so to may not
        // exceed data.length.
        byte[] copy = new byte[data.length];
        try {
            System.arraycopy(data, 0, copy, 0, copy.length);
            try {
                RecordStore.deleteRecordStore(name);
            } catch (RecordStoreNotFoundException e1) {
                RecordStore store = RecordStore.openRecordStore(name, true);
                RecordEnumeration re = store.enumerateRecords(null, null, false);
                while (re.hasNextElement())
                    store.deleteRecord(re.nextRecordId());
                store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
            RecordStore r = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = from; i < to; i++) dos.write(copy[i]);
            byte[] bytes = baos.toByteArray();
            r.addRecord(bytes, 0, bytes.length);
            r.closeRecordStore();
        } catch (Exception e) {
            // A failure anywhere sets state 0x26 rather than throwing to the caller.
            state = 0x26;
        }
    }
    public static byte[] readRecordBytes(String name) {
        byte[] dataBytes = null;
        DataInputStream dis = null;
        try {
            // Returns null when the store is missing or empty; otherwise every byte of its first
            // record.
            if ((dis = openRecordStream(name)) == null)
                return null;
            dataBytes = new byte[dis.available()];
            dis.read(dataBytes);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return dataBytes;
    }
    public static byte[] readRecordAll(String name) {
        DataInputStream dis = openRecordStream(name);
        byte[] dataBytes = null;
        try {
            // When the store is missing dis is null, the exception is swallowed and null is
            // returned, which callers treat as no saved value.
            dataBytes = new byte[dis.available()];
            for (int i = 0; i < dataBytes.length; i++)
                dataBytes[i] = (byte) dis.read();
        } catch (Exception ex) {
        }
        return dataBytes;
    }
    public static void loadTravels() {
        try {
            DataInputStream dis = null;
            // Opening without create makes a missing store throw, leaving the message list
            // unchanged.
            RecordStore r = RecordStore.openRecordStore("travels", false);
            RecordEnumeration re = r.enumerateRecords(null, null, false);
            byte[] record = re.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            dis = new DataInputStream(bais);
            // Entries are appended, not replaced; trailing bytes that do not fill a 7-byte entry
            // are ignored.
            int len = dis.available();
            // each saved entry is 7 bytes long
            for (int i = 0; i < len / 7; i++) {
                byte[] msg = new byte[7];
                msg[0] = dis.readByte();
                msg[1] = dis.readByte();
                msg[2] = dis.readByte();
                msg[3] = dis.readByte();
                msg[4] = dis.readByte();
                msg[5] = dis.readByte();
                msg[6] = dis.readByte();
                GameCanvas.messages.addElement(msg);
            }
            r.closeRecordStore();
        } catch (Exception e) {}
    }
    public static DataInputStream openRecordStream(String name) {
        RecordEnumeration re = null;
        RecordStore r = null;
        DataInputStream dis = null;
        try {
            // Only the first record from the enumeration is used, and every writer here keeps one
            // record per store. The bytes live in the returned stream, so the store can be closed
            // before returning; missing or empty stores give null.
            r = RecordStore.openRecordStore(name, false);
            re = r.enumerateRecords(null, null, false);
            byte[] record = re.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            dis = new DataInputStream(bais);
            r.closeRecordStore();
        } catch (Exception exception) {
            try {
                if (r != null)
                    r.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return dis;
    }
    public static byte[] hexToBytes(String hex) {
        // Two characters per byte, so a trailing odd character is ignored; e.g. "0aFF" gives
        // {0x0A, -1}. A non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }
    public static String bytesToHex(byte[] bytes, boolean flag) {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two upper-case hex digits padded with 0; with flag set each is
            // followed by a space, e.g. {10, -1} gives "0A FF ".
            int k = bytes[i] & 0xff;
            if (k < 16)
                sb.append('0');
            sb.append(Integer.toHexString(k));
            if (flag)
                sb.append(' ');
        }

        return sb.toString().toUpperCase();
    }
    public static String buildAuthCode(boolean flag) {
        DataOutputStream dataoutputstream = null;
        ByteArrayOutputStream bytearrayoutputstream = null;
        try {
            bytearrayoutputstream = new ByteArrayOutputStream();
            dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // The first three characters of zedId are a decimal number written as a 2-byte short
            // and the rest are hex pairs appended as bytes, followed by byte 1 and then either 1
            // plus the int 1001 or just 2. E.g. "042AB" with flag true gives 9 bytes, padded to
            // 16, so 32 hex characters; with flag false 5 bytes give 16. Any parse failure, a null
            // zedId included, returns null.
            int i = Integer.parseInt(zedId.substring(0, 3));
            dataoutputstream.writeShort((short) i);
            dataoutputstream.write(hexToBytes(zedId.substring(3)));
            dataoutputstream.write(1);
            if (flag) {
                dataoutputstream.write(1);
                dataoutputstream.writeInt(1001);
            } else {
                dataoutputstream.write(2);
            }
        } catch (Exception exception) {
            return null;
        }
        String s = null;
        s = bytesToHex(encryptBytes(bytearrayoutputstream.toByteArray()), false);
        return s;
    }

    /** Returns the JAD/manifest property for the given key. */
    public final String getProperty(String key) {
        return getAppProperty(key);
    }
}
