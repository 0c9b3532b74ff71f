package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.citycentral.AppMain;

/**
 * Screen, dialog and list state for the interface. Most fields are static and shared by every
 * instance; instance state is reached elsewhere as GameCanvas.hud.
 */
public final class Hud {
    /**
     * Height of one list row: 9 plus the font's line height. For a line height of 11 this is 20.
     */
    public static final int MAX_TILE_BONUS = 9 + AppMain.fontOne.lineHeight;
    public static final byte[] TILE_ORDER = new byte[]{11, 6, 13, 12, 7};
    public static final int[] buttonHints = new int[]{83, 122, 0, 25, 11, 6, 119, 94, 15, 25, 6, 11, 88, 135, 0, 30, 11, 6, 52, 94, 10, 25, 6, 11};
    /**
     * Shift binds looser than subtraction, so this is 127 - ((3 * MAX_TILE_BONUS - 9) >> 1). With
     * a row height of 20: 127 - (51 >> 1) = 102.
     */
    public static final int panelTop = 127 - (MAX_TILE_BONUS * 3 - 9 >> 1);
    public static final int[] barColors = new int[]{-6736999, -10053274, -3368704, 26265};
    public static final byte[] gridLines = new byte[]{0, 10, 114, 10, 0, 10, 0, 29, 115, 11, 115, 30, 1, 30, 115, 30, 0, 9, 115, 9, 0, 31, 115, 31};
    public static final byte[] arrowData = new byte[]{1, 11, 31, 19, 32, 11, 83, 10, 32, 21, 83, 9};
    public static final int[] gridLineColors = new int[]{-1579296, -10658467, -16777216};
    public static final int[] boxColors = new int[]{-1059997, -1072541, -1};
    public static final int[] itemOffsets = new int[]{-6099101, -10758045, -1};
    public int scrollPosition = 0;
    public int scrollTarget = 0;
    public static long lastAnimTime = 0L;
    public static int returnSubState = 0;
    public int altSubState = 0;
    public static int returnPage = 0;
    public int altPage = 0;
    public static int returnScreen = 0;
    public int altScreen = 0;
    public static int returnRowCount = 0;
    public int altRowCount = 0;
    public int tickCounter = 0;
    public static int selectedRow = 0;
    public int frameCounter = 0;
    public static int scrollOffset = 0;
    public int keyRepeat = 0;
    public static int pointsLeft = 0;
    public static int dialogTimer = 0;
    public static int menuIndex = 0;
    public static int cursorIndex = 0;
    public static int cursorCellX = 0;
    public static int cursorCellY = 0;
    public static int pressX = 0;
    public static int previousRow = 0;
    public int listScroll = 0;
    public static int rowCount = 0;
    public int selection = 0;
    public static int listTop = 0;
    public int lastKey = -1;
    public Image currentImage;
    public static int returnGameState = 0;
    public static int altGameState = 0;
    public static int screen = -1;
    public static int pageCount = 1;
    public int messageValue;
    public int messageTimer = 0;
    public char[] nameBuffer = new char[1];
    public char[] buttonLabel = new char[2];
    public char[] amountBuffer = new char[4];
    public char[] coinLabel = new char[5];
    public char[] currentText;
    public char[] inputChars;
    public int textLineCount;
    public int textTopLine;
    public static char[][] labelPages = new char[3][];
    public static final short[] buttonWidths = new short[]{0, 0, 11, 6, 15, 0, 6, 11, 0, 5, 11, 6, 10, 0, 6, 11};
    public static final short[] buttonHeights = new short[]{-1, -1, -1, -1, -1, -1, -1, -1};
    public static byte[] pixelData = new byte[4];
    public static byte[] cursorPosition = new byte[4];
    public static int minBudget;
    public static int savedHintLeftX = 0;
    public static int savedHintLeftY = 0;
    public static int savedHintMidX = 0;
    public static int savedHintMidY = 0;
    public static int savedHintRightX = 0;
    public static int savedHintRightY = 0;
    public static boolean savedShowHints = false;
    public static int hintLeftX = 0;
    public static int hintLeftY = 0;
    public static int hintMidX = 0;
    public static int hintMidY = 0;
    public static int hintRightX = 0;
    public static int hintRightY = 0;
    public static boolean showHints = false;
    public static int savedHeaderTextId = 0;
    public static int savedTitleIndex = 0;
    public static boolean showScrollArrows = true;
    public static int headerTextId = 0;
    public static int titleIndex = 0;
    public static int bodyTextId = 0;
    public long screenStartTime;
    public int animStep = 0;
    public boolean animating = false;
    public int animFrame = 0;
    public int animLimit;
    public static int pendingPhase = 0;
    public static int pendingHover = 0;
    public static int pendingSlot = 0;
    public static char[][] wrappedLines = null;
    public boolean confirmed = false;
    public static int cursorTile = 0;
    public static long lastFlashTime = 0L;
    public long lastRedrawTime = 0L;
    public int pendingAction;
    public static int entryValue = 0;
    public static boolean hasPreview = false;
    public byte[] barSpeeds = new byte[6];
    public int holdTicks = 0;
    public int holdSlot = 0;
    public int holdRow = 0;
    public int stepSize = 1;
    public static int pressedIndex = -1;
    public static int pendingState = 0;
    public int dragStartX = 0;
    public int dragStartY = 0;
    public int dragOffset = 0;
    public int inputDelay = 0;
    public int inputRepeat = 0;
    public int highlight = 0;
    public int firstVisibleRow = 0;
    public int adjustValue = 0;
    public static boolean redrawNeeded = true;
    public static int fadeTimer;
    public int savedState = 0;
    public int savedCount = 0;

    public Hud() {
        currentImage = AppMain.images[14];
    }

    /**
     * Snapshots the hint positions, header text and hint flag so returnToPrevious can restore
     * them. savedTitleIndex is not written here; only the long openScreen writes it, for screen
     * 20.
     */
    public final void setReturnTargets(int backState, int altState, int backSubState, int altSubState, int backPage,
            int altPage, int backScreen, int altScreen, int backRows, int altRows) {
        savedHintLeftX = hintLeftX;
        savedHintLeftY = hintLeftY;
        savedHintRightX = hintRightX;
        savedHintRightY = hintRightY;
        savedHintMidX = hintMidX;
        savedHintMidY = hintMidY;
        savedHeaderTextId = headerTextId;
        savedShowHints = showHints;
        returnSubState = backSubState;
        this.altSubState = altSubState;
        returnPage = backPage;
        this.altPage = altPage;
        altGameState = altState;
        returnGameState = backState;
        returnScreen = backScreen;
        this.altScreen = altScreen;
        returnRowCount = backRows;
        this.altRowCount = altRows;
        CityGame.listScreen = false;
    }

    /**
     * Restores the state recorded by setReturnTargets or showMessage. The return also resets the
     * softkey layout, text box and cursor flags.
     */
    public static void returnToPrevious() {
        CityGame.listScreen = false;
        CityGame.screenChanged = false;
        GameCanvas.layoutCache = null;
        CityGame.gameActive = true;
        CityGame.subState = returnSubState;
        GameCanvas.subPage = returnPage;
        CityGame.gameState = returnGameState;
        if (CityGame.gameState == 0) {
            CityGame.timerRunning = false;
        }
        screen = returnScreen;
        rowCount = returnRowCount;
        // centre at most three rows vertically
        int top;
        if (screen == -14) {
            top = 109;
        } else {
            int visibleRows = rowCount <= 3 ? rowCount : 3;
            // Rows are centred around y 110 and then moved down one font line. With a row height
            // of 20 and 5 rows, only 3 count: 110 - 30 + 11 = 91.
            top = 110 - (MAX_TILE_BONUS * visibleRows >> 1) + AppMain.fontOne.lineHeight;
        }
        listTop = top;
        // Only screens 23 and 27 use the text box. Its contents are emptied on return, so no
        // earlier input carries over.
        if (screen != 23 && screen != 27) {
            AppMain.textBox.setActive(false);
        } else {
            AppMain.textBox.setActive(true);
            if (screen == 23) {
                TextEntry.primaryActive = true;
            } else {
                TextEntry.secondaryActive = true;
            }
            AppMain.textBox.text.delete(0, AppMain.textBox.text.length());
        }
        // redrawMode is decided from the restored state, before the resume override below can
        // still change gameState to 1.
        if (CityGame.gameState != 1) {
            GameCanvas.redrawMode = 2;
        }
        CityGame.altReturn = false;
        CityGame.busy = false;
        // setButtonPositions overwrites all eight entries. Each screen-specific call below
        // therefore replaces this default completely, not just the values it names.
        setButtonPositions(83, 72, -1, -1, 83, 143, -1, -1);
        if (screen == -27) {
            setButtonPositions(-1, -1, 116, 106, -1, -1, 53, 106);
        } else if (Session.resumePending) {
            Session.resumePending = false;
            CityGame.gameState = 1;
        }
        hintLeftX = savedHintLeftX;
        hintLeftY = savedHintLeftY;
        hintRightX = savedHintRightX;
        hintRightY = savedHintRightY;
        hintMidX = savedHintMidX;
        hintMidY = savedHintMidY;
        showHints = savedShowHints;
        headerTextId = savedHeaderTextId;
        // The body text is restored from the saved header id, so both end up equal.
        bodyTextId = savedHeaderTextId;
        titleIndex = savedTitleIndex;
        if (screen == -18) {
            setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
        }
        if (screen == -32) {
            setButtonPositions(83, 101, -1, -1, 83, 147, -1, -1);
        }
        if (screen == -27) {
            CityGame.showCursor = false;
        }
        CityGame.softkeysVisible = true;
    }

    private void returnToAlternate() {
        CityGame.screenChanged = false;
        GameCanvas.layoutCache = null;
        CityGame.subState = altSubState;
        GameCanvas.subPage = altPage;
        CityGame.gameState = altGameState;
        screen = altScreen;
        rowCount = altRowCount;
        if (CityGame.gameState != 1) {
            GameCanvas.redrawMode = 2;
        }
        CityGame.busy = false;
        CityGame.altReturn = true;
    }

    /**
     * Each call also turns the scroll arrows back on. Callers that decide visibility from the row
     * count must set showScrollArrows after this call.
     */
    public static void setButtonPositions(int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7) {
        buttonHeights[0] = (short) p0;
        buttonHeights[1] = (short) p1;
        buttonHeights[2] = (short) p2;
        buttonHeights[3] = (short) p3;
        buttonHeights[4] = (short) p4;
        buttonHeights[5] = (short) p5;
        buttonHeights[6] = (short) p6;
        buttonHeights[7] = (short) p7;
        showScrollArrows = true;
    }

    public final void setText(char[] text) {
        GameCanvas.layoutCache = null;
        this.currentText = text;
    }

    /**
     * Shows message screen 28 and records where to return. When subPage is 1000 the return goes to
     * a fixed target (state 0, page 12, substate 7) rather than the current one.
     */
    public final void showMessage(char[] text, byte[] bonuses, int value) {
        if (GameCanvas.subPage != 1000) {
            returnGameState = CityGame.gameState;
            returnScreen = screen;
            returnRowCount = rowCount;
            returnPage = GameCanvas.subPage;
            returnSubState = CityGame.subState;
        } else {
            returnGameState = 0;
            returnScreen = screen;
            returnRowCount = rowCount;
            returnPage = 12;
            returnSubState = 7;
            CityGame.subState = 1000;
        }
        CityGame.gameState = 1;
        screen = 28;
        GameCanvas.layoutCache = null;
        GameCanvas.subPage = 42;
        this.currentText = text;
        messageValue = value;
        CityGame.gameActive = false;
        // With null bonuses pixelData keeps its old values. Otherwise bonuses needs at least
        // pixelData.length (4) entries, or the copy throws.
        if (bonuses == null) {
            return;
        }
        for (int index = 0; index < pixelData.length; index++) {
            pixelData[index] = bonuses[index];
        }
    }

    public static void openScreen(int screenId, int rows) {
        CityGame.dragging = false;
        if (screenId == -26) {
            // The cursor position is divided into 25-pixel tiles. A cursor at (130, 60) selects
            // tile (5, 2).
            cursorTile = CityGame.tileAt(CityGame.cursorPos[0] / 25, CityGame.cursorPos[1] / 25);
        }
        GameCanvas.animOffset = 0;
        redrawNeeded = true;
        fadeTimer = 0;
        if (screenId == 11) {
            entryValue = 0;
        }
        GameCanvas.hud.animFrame = 0;
        GameCanvas.hud.animating = false;
        dialogTimer = 0;
        // This test still sees the previous screen id, because screen is assigned further down.
        if (screen == 9 || screen == 17 || screen == 19 || screen == 20 || screen == 22 || screen == 24) {
            CityGame.listScreen = true;
        }
        if (screenId == 37) {
            headerTextId = 25;
            bodyTextId = 25;
            titleIndex = 253;
        }
        // Must run before the showScrollArrows assignment below, since this call forces the flag
        // to true.
        setButtonPositions(83, 72, -1, -1, 83, 143, -1, -1);
        pressedIndex = -1;
        screen = screenId;
        rowCount = rows;
        GameCanvas.layoutCache = null;
        previousRow = selectedRow;
        selectedRow = 0;
        CityGame.scrollY = 0;
        CityGame.scrollTargetY = 0;
        GameCanvas.hud.listScroll = 0;
        // centre at most three rows vertically
        int top;
        if (screen == -14) {
            top = 109;
        } else {
            int visibleRows = rows <= 3 ? rows : 3;
            top = 110 - (MAX_TILE_BONUS * visibleRows >> 1) + AppMain.fontOne.lineHeight;
        }
        listTop = top;
        CityGame.listScreen = false;
        showScrollArrows = rows > 3;
        // Screens 7, 8 and 16 start with no distributed bonuses and no points left.
        if (screenId == 7 || screenId == 8 || screenId == 16) {
            for (int index = 0; index < pixelData.length; index++) {
                pixelData[index] = 0;
            }
            pointsLeft = 0;
        }
        // Re-evaluated here against the new screen id, after listScreen was cleared above.
        if (screen == 9 || screen == 17 || screen == 19 || screen == 20 || screen == 22 || screen == 24) {
            CityGame.listScreen = true;
        }
        if (screenId == 62 || screenId == -27) {
            CityGame.showCursor = false;
        }
        CityGame.softkeysVisible = true;
        if (screenId == 38 || screenId == 21 || screenId == 51 || screenId == 58) {
            CityGame.softkeysVisible = false;
        }
        CityGame.screenChanged = true;
        if (screenId == -20) {
            // The initial row depends on the option flag. The scroll is aligned so that row is at
            // the top; row 1 with a row height of 20 gives scrollY 20.
            selectedRow = AppMain.optionEnabled ? 0 : 1;
            CityGame.scrollY = selectedRow * MAX_TILE_BONUS;
            CityGame.scrollTargetY = CityGame.scrollY;
        }
        if (pixelData == null) {
            return;
        }
        for (int index = 0; index < pixelData.length; index++) {
            pixelData[index] = pixelData[index];
        }
    }

    /**
     * Full variant that also sets the hint positions, header/body text, title and hint flag. List
     * placement and the -20 row choice differ from the two-argument form.
     */
    public final void openScreen(int screenId, int rows, int leftX, int leftY, int midX, int midY, int rightX,
            int rightY, int extraValue, int headerText, int title, boolean hints) {
        fadeTimer = 0;
        redrawNeeded = true;
        GameCanvas.animOffset = 0;
        CityGame.dragging = false;
        if (screenId == -26) {
            cursorTile = CityGame.tileAt(CityGame.cursorPos[0] / 25, CityGame.cursorPos[1] / 25);
        }
        if (screenId == 11) {
            entryValue = 0;
        }
        GameCanvas.hud.animFrame = 0;
        GameCanvas.hud.animating = false;
        if (screenId == 20) {
            GameCanvas.redrawMode = 3;
        }
        // Must happen before headerTextId and titleIndex are overwritten below, so
        // returnToPrevious can restore them.
        if (screenId == 20) {
            savedHeaderTextId = headerTextId;
            savedTitleIndex = titleIndex;
        }
        if (screenId == 37) {
            headerTextId = 25;
            bodyTextId = 253;
            titleIndex = 253;
        }
        screenStartTime = 0L;
        dialogTimer = 0;
        pressedIndex = -1;
        screen = screenId;
        rowCount = rows;
        hintLeftX = leftX;
        hintLeftY = leftY;
        hintRightX = rightX;
        hintRightY = rightY;
        hintMidX = midX;
        hintMidY = midY;
        headerTextId = headerText;
        bodyTextId = headerText;
        titleIndex = title;
        showHints = hints;
        previousRow = selectedRow;
        selectedRow = 0;
        CityGame.scrollY = 0;
        CityGame.scrollTargetY = 0;
        GameCanvas.hud.listScroll = 0;
        // Parsed as (7 * rows + 2 * MAX_TILE_BONUS) >> 1. With 4 rows and a row height of 20: 110
        // - (68 >> 1) = 76.
        listTop = 110 - (7 * rows + MAX_TILE_BONUS * 2 >> 1);
        GameCanvas.layoutCache = null;
        CityGame.listScreen = false;
        showScrollArrows = rows > 3;
        if (screenId == 7 || screenId == 8 || screenId == 16) {
            for (int index = 0; index < pixelData.length; index++) {
                pixelData[index] = 0;
            }
            pointsLeft = 0;
        }
        CityGame.listScreen = false;
        if (screen == 9 || screen == 17 || screen == 19 || screen == 20 || screen == 22 || screen == 24
                || screen == 21) {
            CityGame.listScreen = true;
        }
        CityGame.screenChanged = true;
        if (screenId == 21) {
            CityGame.listScreen = true;
        }
        if (screenId == 62) {
            CityGame.showCursor = false;
        }
        CityGame.showCursor = true;
        // This decides the final cursor flag; the assignments just above are always overridden by
        // it.
        if (screenId == 62 || screenId == 63 || screenId == 26 || bodyTextId == 300 || screenId == -27) {
            CityGame.showCursor = false;
        }
        CityGame.softkeysVisible = true;
        if (screenId == 38 || screenId == 21 || screenId == 51 || screenId == 58) {
            CityGame.softkeysVisible = false;
        }
        if (screenId == -20) {
            selectedRow = AppMain.optionEnabled ? 1 : 0;
        }
        if (pixelData == null) {
            return;
        }
        for (int index = 0; index < pixelData.length; index++) {
            pixelData[index] = pixelData[index];
        }
    }

    public final void drawRowList(Graphics graphics, int x, int y) {
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 0]);
        graphics.fillRect(x + 30, y + 63, 116, 99);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 3]);
        graphics.fillRect(x + 30 - 2, y + 63 - 17, 116, 14);
        graphics.fillRect(x + 30, y + 63 + 3, 116, 2);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 1]);
        graphics.fillRect(34, 70, 112, 92);
        graphics.setClip(30, 66, 116, 89);
        // Three rows spaced 28 pixels apart. The label box sits 7 pixels below each row's top.
        for (int row = 0; row < 3; row++) {
            graphics.setColor(AppMain.settings[AppMain.colorScheme + 0]);
            graphics.fillRect(37, 74 + 28 * row + 7, 106, 14);
            graphics.setColor(AppMain.settings[AppMain.colorScheme + 1 + 1]);
            graphics.drawRect(37, 74 + 28 * row + 7, 106, 14);
            AppMain.fontOne.drawParagraph(graphics, nameBuffer, 37, 74 + 28 * row + 7, 102, 14, 10);
        }
        for (int row = 0; row < 3; row++) {
            graphics.setClip(38, 74 + 28 * row, 27, 27);
            // Clipped to a single 27-pixel frame. The shift of 27 * (row + 1) shows frame row + 1,
            // so row 0 displays the second frame.
            graphics.drawImage(AppMain.images[3], 38 - 27 * (row + 1), 74 + 28 * row, 0);
        }
    }

    public final void drawPreviewPanel(Graphics graphics) {
        drawTitledHeader(graphics, AppMain.langStrings[126]);
        drawBevelFrame(graphics, 34, 71, 108, 27);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 1]);
        graphics.fillRect(34, 71, 108, 27);
        graphics.setClip(75, 71, 27, 27);
        graphics.drawImage(GameCanvas.tileSheet, -114, 44, 0);
        // Resets the clip to the full 176x220 area, because later drawing must not stay confined
        // to the preview cell.
        graphics.setClip(0, 0, 176, 220);
        drawSelectionBar(graphics, panelTop);
        drawRowText(graphics, 30, panelTop, 116, 7, 128);
    }

    public final void drawProgressPanel(Graphics graphics) {
        drawCenteredBackdrop(graphics);
        drawBevelFrame(graphics, 34, 70, 108, 66);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 1]);
        graphics.fillRect(34, 70, 108, 66);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 5]);
        graphics.fillRect(38, 142, 100, 9);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 4]);
        graphics.drawRect(38, 142, 100, 9);
        drawScrollThumb(graphics, 34, 70, 108, 66);
    }

    /**
     * value is expected in 0..100 and is used in steps of 10. The top strip of barImage is drawn
     * in full, then the strip 7 pixels below over a shortened width: 49 - 5 * remaining. For value
     * 59, remaining is 5 and the width is 24.
     */
    public static void drawMeter(Graphics graphics, int x, int y, int value) {
        int remaining = 10 - value / 10;
        graphics.setClip(x, y, 49, 7);
        graphics.drawImage(GameCanvas.barImage, x, y, 0);
        graphics.setClip(x, y, 49 - 5 * remaining, 7);
        graphics.drawImage(GameCanvas.barImage, x, y - 7, 0);
    }

    private static void drawColorSwatches(Graphics graphics, int x, int y) {
        for (int index = 0; index < 4; index++) {
            graphics.setColor(barColors[index]);
            graphics.fillRect(x + 13 * index, y, 13, 11);
            graphics.setColor(-16777216);
            graphics.drawRect(x + 13 * index - 1, y, 13, 10);
        }
    }

    public final void drawTileInfo(Graphics graphics, int x, int y) {
        drawTitledHeader(graphics, AppMain.langStrings[109]);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(-16776961);
        AppMain.titleMusic.drawTile(graphics, 1, 56, 70, (byte) 0);
        graphics.setClip(110, 70, 11, 6);
        graphics.drawImage(currentImage, 110, 70, 0);
        graphics.setClip(110, 114, 11, 6);
        // The image is drawn 5 pixels higher under a clip starting at 114, so this shows image
        // rows 5..10. The first draw shows rows 0..5.
        graphics.drawImage(currentImage, 110, 70 + 39, 0);
    }

    private void drawAdjustedStats(Graphics graphics, int x, int y, int index) {
        for (int digit = 0; digit < 4; digit++) {
            // cityLevels holds 6 entries per city, with the four stats at offsets 2..5; index 1
            // reads entries 8..11. The pending bonus is added to each, and the sum must stay
            // within 0..99 for formatTwoDigits.
            formatTwoDigits(CityGame.cityLevels[index * 6 + 2 + digit] + pixelData[digit]);
            AppMain.fontOne.drawParagraph(graphics, buttonLabel, x + 13 * digit, y, 13, 11, 3);
        }
    }

    private void drawBonusDigits(Graphics graphics, int x, int y) {
        for (int index = 0; index < 4; index++) {
            formatTwoDigits(pixelData[index]);
            AppMain.fontOne.drawParagraph(graphics, buttonLabel, x + 13 * index, y, 13, 11, 3);
        }
    }

    private void drawBaseStats(Graphics graphics, int x, int y, int index) {
        for (int digit = 0; digit < 4; digit++) {
            formatTwoDigits(CityGame.cityLevels[index * 6 + 2 + digit]);
            AppMain.fontOne.drawParagraph(graphics, buttonLabel, x + 13 * digit, y, 13, 11, 3);
        }
    }

    public final void drawUpgradePanel(Graphics graphics) {
        drawTitledHeader(graphics, AppMain.langStrings[titleIndex]);
        drawBevelFrame(graphics, 33, 73, 110, 13);
        drawBevelFrame(graphics, 41, 73 + 23, 94, 9);
        drawBevelFrame(graphics, 33, 73 + 43, 110, 13);
        drawBevelFrame(graphics, 41, 73 + 66, 94, 9);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 1]);
        graphics.fillRect(33, 73, 110, 13);
        graphics.fillRect(41, 73 + 23, 94, 9);
        graphics.fillRect(33, 73 + 43, 110, 13);
        graphics.fillRect(41, 73 + 66, 94, 9);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 5]);
        // The highlight moves between two blocks 43 pixels apart, so selectedRow is expected to be
        // 0 or 1.
        graphics.fillRect(39, selectedRow * 43 + 21 + 73, 97, 12);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 4]);
        graphics.drawRect(39, selectedRow * 43 + 21 + 73, 97, 12);
        graphics.setClip(32, 94, 6, 11);
        // buttonWidths holds x/y source offsets into frameImage in pairs. Pair 12/13 is (10, 0)
        // and pair 4/5 is (15, 0), shown through a 6x11 clip.
        graphics.drawImage(GameCanvas.frameImage, 32 - buttonWidths[12], 94 - buttonWidths[12 + 1], 0);
        graphics.setClip(32, 94 + 43, 6, 11);
        graphics.drawImage(GameCanvas.frameImage, 32 - buttonWidths[12], 94 + 43 - buttonWidths[12 + 1], 0);
        graphics.setClip(138, 94, 6, 11);
        graphics.drawImage(GameCanvas.frameImage, 138 - buttonWidths[4], 94 - buttonWidths[4 + 1], 0);
        graphics.setClip(138, 94 + 43, 6, 11);
        graphics.drawImage(GameCanvas.frameImage, 138 - buttonWidths[4], 94 + 43 - buttonWidths[4 + 1], 0);
        // The stored level is 1-based; the tables below index from 0.
        int level = CityGame.buildings[CityGame.selectedIndex + 8] - 1;
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[351], 35, 73, 110, 13, 6);
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[66], 33, 73 + 43, 110, 13, 3);
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[71 + level * 6 + CityGame.buildings[CityGame.selectedIndex + 6]], 42, 73 + 23, 94, 9, 3);
        // fileData3 has 18 bytes per level and 6 per option. Offset 2 is shown as a price times
        // ten, so 12 reads "$120".
        byte cost = AppMain.fileData3[level * 18 + CityGame.buildings[CityGame.selectedIndex + 6] * 6 + 2];
        AppMain.fontOne.drawParagraph(graphics, new StringBuffer().append("$").append(String.valueOf(cost * 10)).toString().toCharArray(), 35, 73, 110, 13, 3);
        graphics.setClip(126, 72, 15, 16);
        graphics.drawImage(GameCanvas.stripeImage, 126 - CityGame.buildings[CityGame.selectedIndex + 6] * 15, 72, 0);
        graphics.setClip(126, 72 + 43, 15, 16);
        // Frames in stripeImage are 15 pixels wide. This one counts from the other end: option 0
        // shows frame 2.
        graphics.drawImage(GameCanvas.stripeImage, 126 - (2 - CityGame.buildings[CityGame.selectedIndex + 7]) * 15, 72 + 43, 0);
        AppMain.fontOne.drawParagraph(graphics, String.valueOf(AppMain.fileData3[level * 18 + CityGame.buildings[CityGame.selectedIndex + 7] * 6 + 3]).toCharArray(), 42, 139, 94, 9, 3);
    }

    /**
     * Writes into buttonLabel, which the stat draw loops reuse on every call. Only 0..99 give two
     * digit characters: 7 becomes " 7" and 42 becomes "42".
     */
    private void formatTwoDigits(int value) {
        this.buttonLabel[0] = ' ';
        this.buttonLabel[1] = ' ';
        if (value <= 9) {
            this.buttonLabel[0] = ' ';
            this.buttonLabel[1] = (char) (48 + value);
        } else {
            this.buttonLabel[0] = (char) (48 + value / 10);
            this.buttonLabel[1] = (char) (48 + value % 10);
        }
    }
}
