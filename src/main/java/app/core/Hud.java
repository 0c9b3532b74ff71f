package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.citycentral.AppMain;

/**
 * Screen, dialog and list state for the interface. Most fields are static and shared by every
 * instance; instance state is reached elsewhere as GameCanvas.screen.
 */
public final class Hud {
    /**
     * Height of one list row: 9 plus the font's line height. For a line height of 11 this is 20.
     */
    public static final int rowHeight = 9 + AppMain.fontOne.lineHeight;
    public static final byte[] unitIcons = new byte[]{11, 6, 13, 12, 7};
    public static final int[] buttonHints = new int[]{83, 122, 0, 25, 11, 6, 119, 94, 15, 25, 6, 11, 88, 135, 0, 30, 11, 6, 52, 94, 10, 25, 6, 11};
    /**
     * Shift binds looser than subtraction, so this is 127 - ((3 * rowHeight - 9) >> 1). With
     * a row height of 20: 127 - (51 >> 1) = 102.
     */
    public static final int panelTop = 127 - (rowHeight * 3 - 9 >> 1);
    public static final int[] barColors = new int[]{-6736999, -10053274, -3368704, 26265};
    public static final byte[] gridLines = new byte[]{0, 10, 114, 10, 0, 10, 0, 29, 115, 11, 115, 30, 1, 30, 115, 30, 0, 9, 115, 9, 0, 31, 115, 31};
    public static final byte[] gridRowBoxes = new byte[]{1, 11, 31, 19, 32, 11, 83, 10, 32, 21, 83, 9};
    public static final int[] gridLineColors = new int[]{-1579296, -10658467, -16777216};
    public static final int[] boxColors = new int[]{-1059997, -1072541, -1};
    public static final int[] highlightBoxColors = new int[]{-6099101, -10758045, -1};
    public int prevSkillA = 0;
    public int prevSkillB = 0;
    public static long lastTick = 0L;
    public static int returnSubState = 0;
    public int altSubState = 0;
    public static int lastMode = 0;
    public int altPage = 0;
    public static int previousPanel = 0;
    public int altScreen = 0;
    public static int returnRowCount = 0;
    public int altRowCount = 0;
    public int gridCursor = 0;
    public static int selectedRow = 0;
    public int selectedContact = 0;
    public static int bankTier = 0;
    public int moneyAtPurchase = 0;
    public static int transferTotal = 0;
    public static int transferCost = 0;
    public static int pendingCost = 0;
    public static int cursorCellX = 0;
    public static int cursorCellY = 0;
    public static int sourceCol = 0;
    public static int sourceRow = 0;
    public static int buildType = 0;
    public int firstVisibleRow = 0;
    public static int itemCount = 0;
    public int gridPageCount = 0;
    public static int baseY = 0;
    public int cityValueTotal = -1;
    public Image currentImage;
    public static int returnGameState = 0;
    public static int altGameState = 0;
    public static int screen = -1;
    public static int slideDirection = 1;
    public int popupStyle;
    public int selectedStat = 0;
    public char[] nameBuffer = new char[1];
    public char[] twoDigitText = new char[2];
    public char[] amountBuffer = new char[4];
    public char[] priceBuffer = new char[5];
    public char[] currentText;
    public char[] selectedName;
    public int animFrame;
    public int animOffset;
    public static char[][] pageTexts = new char[9][];
    public static final short[] arrowSourceRects = new short[]{0, 0, 11, 6, 15, 0, 6, 11, 0, 5, 11, 6, 10, 0, 6, 11};
    public static final short[] arrowPositions = new short[]{-1, -1, -1, -1, -1, -1, -1, -1};
    public static byte[] troopCounts = new byte[4];
    public static byte[] sentTroops = new byte[4];
    public static int sentCell;
    public static int savedImageX = 0;
    public static int savedImageY = 0;
    public static int savedImageWidth = 0;
    public static int savedImageHeight = 0;
    public static int savedImageSrcX = 0;
    public static int savedImageSrcY = 0;
    public static boolean savedShowHints = false;
    public static int imageX = 0;
    public static int imageY = 0;
    public static int imageWidth = 0;
    public static int imageHeight = 0;
    public static int imageSrcX = 0;
    public static int imageSrcY = 0;
    public static boolean showHints = false;
    public static int savedHeaderTextId = 0;
    public static int savedTitleIndex = 0;
    public static boolean showScrollArrows = true;
    public static int headerTextId = 0;
    public static int titleIndex = 0;
    public static int bodyTextId = 0;
    public long lastTime;
    public int dragOffset = 0;
    public boolean dirty = false;
    public int slideOffset = 0;
    public int skillSlot;
    public static int gridRows = 0;
    public static int gridCols = 0;
    public static int currentPage = 0;
    public static char[][] lines = null;
    public boolean acceptEnabled = false;
    public static int hoverOwner = 0;
    public static long lastCursorBlink = 0L;
    public long lastFlashTime = 0L;
    public int pressedArrow;
    public static int investAmount = 0;
    public static boolean showMarkers = false;
    public byte[] waveOffsets = new byte[6];
    public int bounce = 0;
    public int scrollPhase = 0;
    public int spinFrame = 0;
    public int bounceStep = 1;
    public static int downArrowX = -1;
    public static int downArrowY = 0;
    public int upArrowX = 0;
    public int upArrowY = 0;
    public int thumbX = 0;
    public int thumbY = 0;
    public int trackBottom = 0;
    public int trackX = 0;
    public int trackY = 0;
    public int trackHeight = 0;
    public static boolean needsLayout = true;
    public static int extraDays;
    public int savedIndex = 0;
    public int savedCount = 0;
    public int cursorX = 0;
    public static int menuIndex;
    public static int showHint;
    public static int dialogActive;
    public static int lastState;
    public static boolean isCurrentItem;
    public static int pendingAction;
    public static int listTop;
    public static boolean blinkOn;
    public static boolean overlayVisible;
    public int queryChoice = 0;
    public int cityX;
    public int cityY;
    public char[] lastSenderName;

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
        savedImageX = imageX;
        savedImageY = imageY;
        savedImageSrcX = imageSrcX;
        savedImageSrcY = imageSrcY;
        savedImageWidth = imageWidth;
        savedImageHeight = imageHeight;
        savedHeaderTextId = headerTextId;
        savedShowHints = showHints;
        returnSubState = backSubState;
        this.altSubState = altSubState;
        lastMode = backPage;
        this.altPage = altPage;
        altGameState = altState;
        returnGameState = backState;
        previousPanel = backScreen;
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
        GameCanvas.textLines = null;
        CityGame.gameActive = true;
        CityGame.mode = returnSubState;
        GameCanvas.screenState = lastMode;
        CityGame.screenState = returnGameState;
        if (CityGame.screenState == 0) {
            CityGame.timerRunning = false;
        }
        screen = previousPanel;
        itemCount = returnRowCount;
        // centre at most three rows vertically
        int top;
        if (screen == -14) {
            top = 109;
        } else {
            int visibleRows = itemCount <= 3 ? itemCount : 3;
            // Rows are centred around y 110 and then moved down one font line. With a row height
            // of 20 and 5 rows, only 3 count: 110 - 30 + 11 = 91.
            top = 110 - (rowHeight * visibleRows >> 1) + AppMain.fontOne.lineHeight;
        }
        baseY = top;
        // Only screens 23 and 27 use the text box. Its contents are emptied on return, so no
        // earlier input carries over.
        if (screen != 23 && screen != 27) {
            AppMain.charMap.setTextEntryMode(false);
        } else {
            AppMain.charMap.setTextEntryMode(true);
            if (screen == 23) {
                MultiTapInput.longLimit = true;
            } else {
                MultiTapInput.shortLimit = true;
            }
            AppMain.charMap.text.delete(0, AppMain.charMap.text.length());
        }
        // GameCanvas.introState is decided from the restored state, before the resume override
        // below can still change CityGame.screenState to 1.
        if (CityGame.screenState != 1) {
            GameCanvas.introState = 2;
        }
        CityGame.altReturn = false;
        CityGame.busy = false;
        // setButtonPositions overwrites all eight entries. Each screen-specific call below
        // therefore replaces this default completely, not just the values it names.
        setButtonPositions(83, 72, -1, -1, 83, 143, -1, -1);
        if (screen == -27) {
            setButtonPositions(-1, -1, 116, 106, -1, -1, 53, 106);
        } else if (AppMain.pausedFlag) {
            AppMain.pausedFlag = false;
            CityGame.screenState = 1;
        }
        imageX = savedImageX;
        imageY = savedImageY;
        imageSrcX = savedImageSrcX;
        imageSrcY = savedImageSrcY;
        imageWidth = savedImageWidth;
        imageHeight = savedImageHeight;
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
        GameCanvas.textLines = null;
        CityGame.mode = altSubState;
        GameCanvas.screenState = altPage;
        CityGame.screenState = altGameState;
        screen = altScreen;
        itemCount = altRowCount;
        if (CityGame.screenState != 1) {
            GameCanvas.introState = 2;
        }
        CityGame.busy = false;
        CityGame.altReturn = true;
    }

    /**
     * Each call also turns the scroll arrows back on. Callers that decide visibility from the row
     * count must set showScrollArrows after this call.
     */
    public static void setButtonPositions(int upX, int upY, int rightX, int rightY, int downX, int downY, int leftX, int leftY) {
        arrowPositions[0] = (short) upX;
        arrowPositions[1] = (short) upY;
        arrowPositions[2] = (short) rightX;
        arrowPositions[3] = (short) rightY;
        arrowPositions[4] = (short) downX;
        arrowPositions[5] = (short) downY;
        arrowPositions[6] = (short) leftX;
        arrowPositions[7] = (short) leftY;
        showScrollArrows = true;
    }

    public final void setText(char[] text) {
        GameCanvas.textLines = null;
        this.currentText = text;
    }

    /**
     * Shows message screen 28 and records where to return. When GameCanvas.screenState is 1000 the
     * return goes to a fixed target (state 0, page 12, substate 7) rather than the current one.
     */
    public final void showMessage(char[] text, byte[] bonuses, int style) {
        if (GameCanvas.screenState != 1000) {
            returnGameState = CityGame.screenState;
            previousPanel = screen;
            returnRowCount = itemCount;
            lastMode = GameCanvas.screenState;
            returnSubState = CityGame.mode;
        } else {
            returnGameState = 0;
            previousPanel = screen;
            returnRowCount = itemCount;
            lastMode = 12;
            returnSubState = 7;
            CityGame.mode = 1000;
        }
        CityGame.screenState = 1;
        screen = 28;
        GameCanvas.textLines = null;
        GameCanvas.screenState = 42;
        this.currentText = text;
        popupStyle = style;
        CityGame.gameActive = false;
        // With null bonuses troopCounts keeps its old values. Otherwise bonuses needs at least
        // troopCounts.length (4) entries, or the copy throws.
        if (bonuses == null) {
            return;
        }
        for (int index = 0; index < troopCounts.length; index++) {
            troopCounts[index] = bonuses[index];
        }
    }

    public static void openScreen(int screenId, int rows) {
        CityGame.dragging = false;
        if (screenId == -26) {
            // The list opens on its first entry, as its keys set it, from the map and the board alike.
            hoverOwner = CityGame.findOwnedIndex(CityGame.ownedCities[0], CityGame.ownedCities[1]);
        }
        GameCanvas.screen.animOffset = 0;
        needsLayout = true;
        extraDays = 0;
        if (screenId == 11) {
            investAmount = 0;
        }
        GameCanvas.screen.slideOffset = 0;
        GameCanvas.screen.dirty = false;
        transferCost = 0;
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
        downArrowX = -1;
        screen = screenId;
        itemCount = rows;
        GameCanvas.textLines = null;
        buildType = selectedRow;
        selectedRow = 0;
        CityGame.scrollCurrent = 0;
        CityGame.scrollTarget = 0;
        GameCanvas.screen.firstVisibleRow = 0;
        // centre at most three rows vertically
        int top;
        if (screen == -14) {
            top = 109;
        } else {
            int visibleRows = rows <= 3 ? rows : 3;
            top = 110 - (rowHeight * visibleRows >> 1) + AppMain.fontOne.lineHeight;
        }
        baseY = top;
        CityGame.listScreen = false;
        showScrollArrows = rows > 3;
        // Screens 7, 8 and 16 start with no distributed bonuses and no points left.
        if (screenId == 7 || screenId == 8 || screenId == 16) {
            for (int index = 0; index < troopCounts.length; index++) {
                troopCounts[index] = 0;
            }
            transferTotal = 0;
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
            // the top; row 1 with a row height of 20 gives a scroll of 20.
            selectedRow = AppMain.soundOn ? 0 : 1;
            CityGame.scrollCurrent = selectedRow * rowHeight;
            CityGame.scrollTarget = CityGame.scrollCurrent;
        }
        if (troopCounts == null) {
            return;
        }
        for (int index = 0; index < troopCounts.length; index++) {
            troopCounts[index] = troopCounts[index];
        }
    }

    /**
     * Full variant that also sets the hint positions, header/body text, title and hint flag. List
     * placement and the -20 row choice differ from the two-argument form.
     */
    public final void openScreen(int screenId, int rows, int x, int y, int width, int height, int srcX,
            int srcY, int extraValue, int headerText, int title, boolean hints) {
        extraDays = 0;
        needsLayout = true;
        GameCanvas.screen.animOffset = 0;
        CityGame.dragging = false;
        if (screenId == -26) {
            hoverOwner = CityGame.findOwnedIndex(CityGame.cursorPos[0] / 25, CityGame.cursorPos[1] / 25);
        }
        if (screenId == 11) {
            investAmount = 0;
        }
        GameCanvas.screen.slideOffset = 0;
        GameCanvas.screen.dirty = false;
        if (screenId == 20) {
            GameCanvas.introState = 3;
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
        lastTime = 0L;
        transferCost = 0;
        downArrowX = -1;
        screen = screenId;
        itemCount = rows;
        imageX = x;
        imageY = y;
        imageSrcX = srcX;
        imageSrcY = srcY;
        imageWidth = width;
        imageHeight = height;
        headerTextId = headerText;
        bodyTextId = headerText;
        titleIndex = title;
        showHints = hints;
        buildType = selectedRow;
        selectedRow = 0;
        CityGame.scrollCurrent = 0;
        CityGame.scrollTarget = 0;
        GameCanvas.screen.firstVisibleRow = 0;
        // Parsed as (7 * rows + 2 * rowHeight) >> 1. With 4 rows and a row height of 20: 110
        // - (68 >> 1) = 76.
        baseY = 110 - (7 * rows + rowHeight * 2 >> 1);
        GameCanvas.textLines = null;
        CityGame.listScreen = false;
        showScrollArrows = rows > 3;
        if (screenId == 7 || screenId == 8 || screenId == 16) {
            for (int index = 0; index < troopCounts.length; index++) {
                troopCounts[index] = 0;
            }
            transferTotal = 0;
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
            selectedRow = AppMain.soundOn ? 0 : 1;
        }
        if (troopCounts == null) {
            return;
        }
        for (int index = 0; index < troopCounts.length; index++) {
            troopCounts[index] = troopCounts[index];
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
            AppMain.fontOne.drawParagraph(graphics, nameBuffer, 37, 74 + 28 * row + 7, 102, 14, Graphics.VCENTER | Graphics.RIGHT);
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
        AppMain.pictureSheet.drawTile(graphics, 1, 56, 70, (byte) 0);
        graphics.setClip(110, 70, 11, 6);
        graphics.drawImage(currentImage, 110, 70, 0);
        graphics.setClip(110, 114, 11, 6);
        // The image is drawn 5 pixels higher under a clip starting at 114, so this shows image
        // rows 5..10. The first draw shows rows 0..5.
        graphics.drawImage(currentImage, 110, 70 + 39, 0);
    }

    private void drawAdjustedStats(Graphics graphics, int x, int y, int cityIndex) {
        for (int stat = 0; stat < 4; stat++) {
            // cityLevels holds 6 entries per city, with the four stats at offsets 2..5; cityIndex 1
            // reads entries 8..11. The pending bonus is added to each, and the sum must stay
            // within 0..99 for formatTwoDigits.
            formatTwoDigits(CityGame.cityLevels[cityIndex * 6 + 2 + stat] + troopCounts[stat]);
            AppMain.fontOne.drawParagraph(graphics, twoDigitText, x + 13 * stat, y, 13, 11, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void drawBonusDigits(Graphics graphics, int x, int y) {
        for (int index = 0; index < 4; index++) {
            formatTwoDigits(troopCounts[index]);
            AppMain.fontOne.drawParagraph(graphics, twoDigitText, x + 13 * index, y, 13, 11, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private void drawBaseStats(Graphics graphics, int x, int y, int cityIndex) {
        for (int stat = 0; stat < 4; stat++) {
            formatTwoDigits(CityGame.cityLevels[cityIndex * 6 + 2 + stat]);
            AppMain.fontOne.drawParagraph(graphics, twoDigitText, x + 13 * stat, y, 13, 11, Graphics.VCENTER | Graphics.HCENTER);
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
        // arrowSourceRects holds x/y source offsets into frameImage in pairs. Pair 12/13 is (10, 0)
        // and pair 4/5 is (15, 0), shown through a 6x11 clip.
        graphics.drawImage(GameCanvas.frameImage, 32 - arrowSourceRects[12], 94 - arrowSourceRects[12 + 1], 0);
        graphics.setClip(32, 94 + 43, 6, 11);
        graphics.drawImage(GameCanvas.frameImage, 32 - arrowSourceRects[12], 94 + 43 - arrowSourceRects[12 + 1], 0);
        graphics.setClip(138, 94, 6, 11);
        graphics.drawImage(GameCanvas.frameImage, 138 - arrowSourceRects[4], 94 - arrowSourceRects[4 + 1], 0);
        graphics.setClip(138, 94 + 43, 6, 11);
        graphics.drawImage(GameCanvas.frameImage, 138 - arrowSourceRects[4], 94 + 43 - arrowSourceRects[4 + 1], 0);
        // The stored level is 1-based; the tables below index from 0.
        int level = CityGame.buildings[CityGame.selectedIndex + 8] - 1;
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[351], 35, 73, 110, 13, Graphics.VCENTER | Graphics.LEFT);
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[66], 33, 73 + 43, 110, 13, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[71 + level * 6 + CityGame.buildings[CityGame.selectedIndex + 6]], 42, 73 + 23, 94, 9, Graphics.VCENTER | Graphics.HCENTER);
        // buildingTable has 18 bytes per level and 6 per option. Offset 2 is shown as a price times
        // ten, so 12 reads "$120".
        byte cost = AppMain.buildingTable[level * 18 + CityGame.buildings[CityGame.selectedIndex + 6] * 6 + 2];
        AppMain.fontOne.drawParagraph(graphics, new StringBuffer().append("$").append(String.valueOf(cost * 10)).toString().toCharArray(), 35, 73, 110, 13, Graphics.VCENTER | Graphics.HCENTER);
        graphics.setClip(126, 72, 15, 16);
        graphics.drawImage(GameCanvas.stripeImage, 126 - CityGame.buildings[CityGame.selectedIndex + 6] * 15, 72, 0);
        graphics.setClip(126, 72 + 43, 15, 16);
        // Frames in stripeImage are 15 pixels wide. This one counts from the other end: option 0
        // shows frame 2.
        graphics.drawImage(GameCanvas.stripeImage, 126 - (2 - CityGame.buildings[CityGame.selectedIndex + 7]) * 15, 72 + 43, 0);
        AppMain.fontOne.drawParagraph(graphics, String.valueOf(AppMain.buildingTable[level * 18 + CityGame.buildings[CityGame.selectedIndex + 7] * 6 + 3]).toCharArray(), 42, 139, 94, 9, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Writes into twoDigitText, which the stat draw loops reuse on every call. Only 0..99 give two
     * digit characters: 7 becomes " 7" and 42 becomes "42".
     */
    private void formatTwoDigits(int value) {
        this.twoDigitText[0] = ' ';
        this.twoDigitText[1] = ' ';
        if (value <= 9) {
            this.twoDigitText[0] = ' ';
            this.twoDigitText[1] = (char) (48 + value);
        } else {
            this.twoDigitText[0] = (char) (48 + value / 10);
            this.twoDigitText[1] = (char) (48 + value % 10);
        }
    }

    public final void drawPropertyInfo(Graphics graphics) {
        drawTitledHeader(graphics, AppMain.langStrings[115]);
        drawBevelFrame(graphics, 34, 71, 108, 29);
        drawBevelFrame(graphics, 34, 106, 108, 11);
        drawBevelFrame(graphics, 34, 123, 108, 11);
        drawBevelFrame(graphics, 34, 140, 108, 11);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 1]);
        graphics.fillRect(34, 71, 108, 29);
        graphics.fillRect(34, 106, 108, 11);
        graphics.fillRect(34, 123, 108, 11);
        graphics.fillRect(34, 140, 108, 11);
        // Only an imageWidth by imageHeight window of the photo shows; the offsets place source
        // (imageSrcX, imageSrcY) at the window corner.
        graphics.setClip(35, 72, imageWidth, imageHeight);
        graphics.drawImage(GameCanvas.tileSheet, 35 - imageSrcX, 72 - imageSrcY, 0);
        graphics.setClip(66, 74, 9, 12);
        graphics.drawImage(GameCanvas.iconsImage, 66, 74, 0);
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[28], 60, 72, 81, 15, Graphics.VCENTER | Graphics.HCENTER);
        drawMeter(graphics, 71, 88, CityGame.buildings[CityGame.selectedIndex + 10]);
        // Field 8 is one-based, and each value of it selects a block of six strings from 71; field 6
        // picks within the block. For example, 2 and 3 give string 80. Field 8 must be at least 1,
        // or the index falls below 71.
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[71 + (CityGame.buildings[CityGame.selectedIndex + 8] - 1) * 6 + CityGame.buildings[CityGame.selectedIndex + 6]], 89, 107, 55, 9, Graphics.VCENTER | Graphics.HCENTER);
        // GameCanvas.hoverType is one-based, and buildingTable holds 18 entries per level: three groups of
        // six, chosen by the property field. For example, level 2 with field 7 equal to 2 reads
        // index 18 + 12 + 3 = 33.
        int level = GameCanvas.hoverType - 1;
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[348], 34, 107, 45, 9, Graphics.VCENTER | Graphics.LEFT);
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[349], 34, 124, 55, 9, Graphics.VCENTER | Graphics.LEFT);
        AppMain.fontOne.drawParagraph(graphics,
                new StringBuffer().append(String.valueOf("$"))
                .append(String.valueOf(AppMain.buildingTable[level * 18 + CityGame.buildings[CityGame.selectedIndex + 7] * 6 + 3])).toString().toCharArray(), 122, 123,
                15, 9, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[350], 34, 141, 55, 9, Graphics.VCENTER | Graphics.LEFT);
        int profit;
        // Profit is the price from line 73 times the count in field 10, minus the cost in field 6's
        // slot times 10, floored at 0 and shown times 60. For example, a price of 5, a count of 20
        // and a cost of 3 give 100 - 30 = 70, shown as $4200.
        if ((profit = AppMain.buildingTable[level * 18 + CityGame.buildings[CityGame.selectedIndex + 7] * 6 + 3] * CityGame.buildings[CityGame.selectedIndex + 10]
                - AppMain.buildingTable[level * 18 + CityGame.buildings[CityGame.selectedIndex + 6] * 6 + 2] * 10) < 0) {
            profit = 0;
        }
        AppMain.fontOne.drawParagraph(graphics, new StringBuffer().append("$").append(String.valueOf(profit * 60)).toString().toCharArray(),
                107, 141, 30, 9, Graphics.VCENTER | Graphics.HCENTER);
    }

    private static void drawArrows(Graphics graphics) {
        for (int arrow = 0; arrow < 4; arrow++) {
            // Each arrow uses two slots in arrowPositions and four in arrowSourceRects, hence the
            // shifts by 1 and 2. The image is offset by the source x and y so only that rectangle
            // shows through the clip.
            if (arrowPositions[arrow << 1] != -1) {
                graphics.setClip(arrowPositions[arrow << 1], arrowPositions[(arrow << 1) + 1], arrowSourceRects[(arrow << 2) + 2], arrowSourceRects[(arrow << 2) + 3]);
                graphics.drawImage(GameCanvas.frameImage, arrowPositions[arrow << 1] - arrowSourceRects[arrow << 2], arrowPositions[(arrow << 1) + 1] - arrowSourceRects[(arrow << 2) + 1], 0);
            }
        }
    }

    // Draws the pressed arrow for half a second after it was pressed.
    private void drawPressedArrow(Graphics graphics) {
        if (CityGame.nowMillis - lastFlashTime < 500L && arrowPositions[pressedArrow << 1] != -1) {
            graphics.setClip(arrowPositions[pressedArrow << 1], arrowPositions[(pressedArrow << 1) + 1], arrowSourceRects[(pressedArrow << 2) + 2], arrowSourceRects[(pressedArrow << 2) + 3]);
            // The pressed image sits 25 pixels below the normal one in the arrows image. Shifting the
            // draw up by 25 shows it through the same clip. pressedArrow must be 0 to 3.
            graphics.drawImage(GameCanvas.frameImage, arrowPositions[pressedArrow << 1] - arrowSourceRects[pressedArrow << 2], arrowPositions[(pressedArrow << 1) + 1] - arrowSourceRects[(pressedArrow << 2) + 1] - 25, 0);
        }
    }

    public final void drawPreviewScreen(Graphics graphics) {
        drawTitledHeader(graphics, AppMain.langStrings[149]);
        drawBevelFrame(graphics, 34, 75, 108, 72);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        graphics.fillRect(34, 75, 108, 72);
        graphics.setClip(59, 84, 54, 54);
        graphics.drawImage(GameCanvas.frameImage, 59, 84, 0);
        AppMain.portraitSheet.drawTile(graphics, selectedRow, 61, 86, (byte) 0);
        // The clip is reset first because the outline lies partly outside the 54 by 54 frame clip
        // left above.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(-16777216);
        graphics.drawRect(61, 86, 50, 50);
        drawArrows(graphics);
        drawPressedArrow(graphics);
        // Two entries per item: the name comes from half the index and the variant from its parity.
        // For example, index 5 gives strings 257 and 148.
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[255 + selectedRow / 2], 34, 75, 108, 7, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[147 + selectedRow % 2], 34, 138, 108, 7, Graphics.VCENTER | Graphics.HCENTER);
    }

    public final void drawColorSelect(Graphics graphics) {
        drawTitledHeader(graphics, AppMain.langStrings[11]);
        drawBevelFrame(graphics, 34, 73, 108, 74);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 1]);
        graphics.fillRect(34, 73, 108, 74);
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[150], 38, 73, 100, 9, Graphics.VCENTER | Graphics.HCENTER);
        int rowOffset = 0;
        for (int row = 0; row < 3; row++) {
            graphics.setColor(-16777216);
            graphics.fillRect(44, 95 + rowOffset + 2, 85, 9);
            graphics.setColor(AppMain.settings[AppMain.colorScheme + 1]);
            graphics.fillRect(46, 95 + rowOffset, 84, 9);
            graphics.setColor(AppMain.settings[AppMain.colorScheme]);
            graphics.drawRect(46, 95 + rowOffset, 84, 9);
            rowOffset += 15;
        }
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 5]);
        // Rows are 15 pixels apart, so selectedRow must be 0 to 2 to land on a drawn row.
        graphics.fillRect(46, 95 + 15 * selectedRow, 84, 9);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 4]);
        graphics.drawRect(46, 95 + 15 * selectedRow, 84, 9);
        int swatchOffset = 0;
        for (int swatch = 0; swatch < 3; swatch++) {
            // settings is laid out in blocks of six colours, and the first of each block is the
            // swatch for that choice.
            graphics.setColor(AppMain.settings[swatch * 6]);
            graphics.fillRect(77, 97 + swatchOffset, 23, 5);
            swatchOffset += 15;
        }
        drawArrows(graphics);
        drawPressedArrow(graphics);
    }

    /**
     * The black fill is drawn first and one pixel lower and right, so the panel drawn over it
     * leaves a shadow edge.
     */
    private static void drawPanelFrame(Graphics graphics) {
        graphics.setColor(-16777216);
        graphics.fillRect(33, 69, 111, 85);
        graphics.setColor(-2567763);
        graphics.fillRect(32, 68, 104, 85);
        graphics.fillRect(134, 68, 9, 78);
        graphics.setClip(132, 146, 10, 7);
        graphics.drawImage(GameCanvas.iconsImage, 123, 146, 0);
    }

    public final void drawPanel(Graphics graphics) {
        drawTitledHeader(graphics, AppMain.langStrings[131]);
        drawPanelFrame(graphics);
    }

    public final void drawCategoryInfo(Graphics graphics) {
        drawTitledHeader(graphics, AppMain.langStrings[54 + selectedStat]);
        drawPanelFrame(graphics);
        graphics.setColor(-16777216);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(-2236963);
        graphics.fillRect(35, 70, 106, 11);
        graphics.setColor(-16777216);
        graphics.drawRect(34, 69, 107, 12);
        AppMain.fontBlack.drawParagraph(graphics, AppMain.langStrings[321], 33, 85, 110, 7, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontBlack.drawParagraph(graphics, AppMain.langStrings[347], 44, 70, 105, 9, Graphics.VCENTER);
        AppMain.langStrings[345][0] = ' ';
        // durations are in hours, and the day count is written as a single char into a shared
        // language string. It is a digit only for 0 to 9 days, e.g. 72 hours gives '3'. Any later
        // draw of string 345 shows this value.
        AppMain.langStrings[345][1] = (char) (CityGame.statTable[selectedStat] / 24 + 48);
        AppMain.fontBlack.drawParagraph(graphics, AppMain.langStrings[345], 93, 70, 105, 9, Graphics.VCENTER);
        drawRowStripes(graphics, 35, 115 - rowHeight, 30 + rowHeight);
        drawRowImages(graphics, 40, 117 - rowHeight, 30 + rowHeight, 4, 89);
        for (int stat = 0; stat < 3; stat++) {
            // Each category has three stats in AppMain.fileData9; each is written as one char into
            // strings 95 to 97, so it is a digit only for 0 to 9.
            AppMain.langStrings[95 + stat][0] = (char) (AppMain.fileData9[selectedStat * 3 + stat] + 48);
        }
        drawRowImages(graphics, 136, 117 - rowHeight, 30 + rowHeight, 4, 95);
    }

    // Right-aligns the value into amountBuffer, optionally preceded by '$'.
    private void formatAmount(int value, boolean withDollar) {
        this.amountBuffer[0] = ' ';
        this.amountBuffer[1] = ' ';
        this.amountBuffer[2] = ' ';
        this.amountBuffer[3] = ' ';
        int digit;
        if (value <= 9) {
            this.amountBuffer[0] = ' ';
            this.amountBuffer[1] = ' ';
            if (withDollar) {
                this.amountBuffer[2] = '$';
            }
            digit = value;
        } else {
            int remainder;
            if (value <= 99) {
                this.amountBuffer[0] = ' ';
                this.amountBuffer[1] = ' ';
                if (withDollar) {
                    this.amountBuffer[1] = '$';
                }
                this.amountBuffer[2] = (char) (48 + value / 10);
                remainder = value;
            } else {
                if (value <= 99) {
                    return;
                }
                this.amountBuffer[0] = ' ';
                if (withDollar) {
                    this.amountBuffer[0] = '$';
                }
                this.amountBuffer[1] = (char) (48 + value / 100);
                this.amountBuffer[2] = (char) (48 + value % 100 / 10);
                remainder = value % 100;
            }
            digit = remainder % 10;
        }
        this.amountBuffer[3] = (char) (48 + digit);
    }

    // Writes the value into priceBuffer, optionally preceded by '$'.
    private void formatPrice(int value, boolean withDollar) {
        int index;
        int digit;
        if (value <= 9) {
            this.priceBuffer[0] = ' ';
            this.priceBuffer[1] = ' ';
            if (withDollar) {
                this.priceBuffer[2] = '$';
            }
            index = 3;
            digit = value;
        } else {
            int remainder;
            if (value <= 99) {
                this.priceBuffer[0] = ' ';
                this.priceBuffer[1] = ' ';
                if (withDollar) {
                    this.priceBuffer[1] = '$';
                }
                this.priceBuffer[2] = (char) (48 + value / 10);
                index = 3;
                remainder = value;
            } else {
                int rest;
                if (value <= 999) {
                    this.priceBuffer[0] = ' ';
                    if (withDollar) {
                        this.priceBuffer[0] = '$';
                    }
                    this.priceBuffer[1] = (char) (48 + value / 100);
                    this.priceBuffer[2] = (char) (48 + value % 100 / 10);
                    index = 3;
                    rest = value;
                } else {
                    if (value <= 999) {
                        return;
                    }
                    this.priceBuffer[0] = ' ';
                    if (withDollar) {
                        this.priceBuffer[0] = '$';
                    }
                    this.priceBuffer[1] = (char) (48 + value / 1000);
                    this.priceBuffer[2] = (char) (48 + value % 1000 / 100);
                    this.priceBuffer[3] = (char) (48 + value % 1000 % 100 / 10);
                    index = 4;
                    rest = value % 1000;
                }
                remainder = rest % 100;
            }
            digit = remainder % 10;
        }
        this.priceBuffer[index] = (char) (48 + digit);
    }

    public final void drawDurationScreen(Graphics graphics, int x, int y) {
        drawTitledHeader(graphics, AppMain.langStrings[54 + selectedStat]);
        drawPanelFrame(graphics);
        graphics.setColor(-1);
        graphics.setClip(0, 0, 176, 220);
        graphics.fillRect(35, 88, 106, 11);
        graphics.fillRect(35, 120, 106, 11);
        graphics.setColor(-16777216);
        graphics.drawRect(35, 88, 105, 11);
        graphics.drawRect(35, 120, 105, 11);
        AppMain.fontBlack.drawParagraph(graphics, AppMain.langStrings[64], 35, 91, 61, 7, Graphics.VCENTER | Graphics.HCENTER);
        // extraDays adds to the stored days, and the result is again one char, so days must stay 0
        // to 9.
        int days = CityGame.statTable[selectedStat] / 24 + extraDays;
        AppMain.langStrings[345][0] = ' ';
        AppMain.langStrings[345][1] = (char) (days + 48);
        AppMain.fontBlack.drawParagraph(graphics, AppMain.langStrings[345], 90, 89, 33, 11, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontBlack.drawParagraph(graphics, AppMain.langStrings[346], 35, 121, 54, 11, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontBlack.drawParagraph(graphics, String.valueOf(investAmount).toCharArray(), 88, 121, 53, 11, Graphics.VCENTER | Graphics.HCENTER);
        drawArrows(graphics);
        drawPressedArrow(graphics);
    }

    public final void drawLocationScreen(Graphics graphics) {
        drawTitledHeader(graphics, AppMain.langStrings[132]);
        drawBevelFrame(graphics, 34, 76, 108, 38);
        drawBevelFrame(graphics, 34, 121, 108, 27);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        graphics.fillRect(35, 77, 106, 36);
        graphics.fillRect(35, 122, 106, 25);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 5]);
        graphics.fillRect(63, 87, 50, 9);
        graphics.setColor(AppMain.settings[AppMain.colorScheme + 4]);
        graphics.drawRect(63, 87, 50, 9);
        graphics.setClip(48, 88, 6, 11);
        // The clips pick the 6 by 11 left arrow from source x 10 and the right arrow from source x
        // 15 of the arrows image.
        graphics.drawImage(GameCanvas.frameImage, 38, 88, 0);
        graphics.setClip(122, 88, 6, 11);
        graphics.drawImage(GameCanvas.frameImage, 107, 88, 0);
        graphics.setClip(70, 83, 18, 18);
        graphics.drawImage(GameCanvas.markerImage, 70, 83, 0);
        graphics.setClip(38, 127, 23, 12);
        graphics.drawImage(GameCanvas.iconsImage, 33, 104, 0);
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[136], 81, 124, 60, 11, Graphics.VCENTER | Graphics.LEFT);
        // Grid reference as a letter and a two-digit number.
        AppMain.fontOne.drawParagraph(graphics,
                new StringBuffer().append(String.valueOf((char) (CityGame.ownedCities[selectedRow * 10 + 0] + 65))).append(",")
                .append(String.valueOf(new StringBuffer().append((char) ((CityGame.ownedCities[selectedRow * 10 + 1] + 1) / 10 + 48))
                .append(String.valueOf((char) ((CityGame.ownedCities[selectedRow * 10 + 1] + 1) % 10 + 48))).toString())).toString()
                .toCharArray(), 90, 87, 23, 9, Graphics.VCENTER | Graphics.HCENTER);
        // Field 3 of a record is one-based, so string 260 belongs to the value 1.
        AppMain.fontOne.drawParagraph(graphics, AppMain.langStrings[CityGame.cityStatus[hoverOwner * 6 + 3] + 260 - 1], 48, 103, 84, 9, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontOne.drawParagraph(graphics, new StringBuffer().append("$").append(String.valueOf(CityGame.money)).toString().toCharArray(), 81,
                135, 60, 9, Graphics.VCENTER | Graphics.LEFT);
    }

    public final void drawImageScreen(Graphics graphics) {
        drawTitledHeader(graphics, AppMain.langStrings[titleIndex]);
        if (showHints) {
            drawBevelFrame(graphics, 34, 71, 108, 43);
            graphics.setColor(AppMain.settings[AppMain.colorScheme + 1]);
            graphics.fillRect(34, 71, 108, 43);
            graphics.setClip(imageX, imageY, imageWidth, imageHeight);
            graphics.drawImage(GameCanvas.tileSheet, imageX - imageSrcX, imageY - imageSrcY, 0);
        } else {
            int drawX;
            // With screen -16, the portrait is drawn at fixed x 63 with the full-screen clip
            // and no frame. Otherwise it is drawn inside the image clip at imageX. imageSrcX serves
            // as the frame number in both cases.
            if (!showHints && screen == -16) {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(-1);
                graphics.drawLine(32, 76, 143, 76);
                graphics.drawLine(32, 111, 143, 111);
                graphics.fillRect(32, 79, 112, 30);
                drawX = 63;
            } else {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(-1);
                graphics.drawLine(32, 76, 143, 76);
                graphics.drawLine(32, 111, 143, 111);
                graphics.fillRect(32, 79, 112, 30);
                graphics.setClip(52, 86, 15, 16);
                graphics.drawImage(GameCanvas.stripeImage, 52, 86, 0);
                graphics.setClip(imageX, imageY, imageWidth, imageHeight);
                drawX = imageX;
            }
            AppMain.pictureSheet.drawTile(graphics, imageSrcX, drawX, imageY, (byte) 0);
        }
        graphics.setClip(0, 0, 176, 220);
        drawSelectionBar(graphics, 128);
        drawRowText(graphics, 30, 128, 116, 7, headerTextId);
    }

    public final void drawPageText(Graphics graphics) {
        drawTitledHeader(graphics, AppMain.langStrings[317]);
        graphics.setClip(0, 0, 176, 220);
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(-16777216);
        graphics.fillRect(33, 71, 112, 63);
        graphics.setColor(-2567763);
        graphics.fillRect(33, 71, 104, 61);
        graphics.fillRect(133, 71, 10, 54);
        graphics.fillRect(32, 135, 112, 17);
        graphics.setColor(-2567763);
        graphics.fillRect(33, 136, 110, 15);
        graphics.setColor(-1);
        graphics.fillRect(45, 138, 86, 11);
        graphics.setColor(-16777216);
        graphics.drawRect(44, 137, 87, 12);
        // The last character of the label is the page number.
        AppMain.langStrings[322][AppMain.langStrings[322].length - 1] = (char) (gridCursor + 49);
        AppMain.fontBlack.drawParagraph(graphics, AppMain.langStrings[322], 45, 138, 86, 11, Graphics.VCENTER | Graphics.HCENTER);
        graphics.setClip(133, 124, 10, 7);
        graphics.drawImage(GameCanvas.iconsImage, 124, 124, 0);
        // A page without text still draws its frame and arrows.
        if (pageTexts[gridCursor] != null) {
            AppMain.fontOne.drawParagraph(graphics, pageTexts[gridCursor], 34, 72, 105, 59, Graphics.VCENTER | Graphics.HCENTER);
        }
        drawArrows(graphics);
        drawPressedArrow(graphics);
    }

    public final void drawTextEntry(Graphics graphics) {
        drawTitledHeader(graphics, AppMain.langStrings[317]);
        drawPanelFrame(graphics);
        graphics.setClip(0, 0, 176, 220);
        // This trims the shared input buffer itself, not just the shown copy, so typed text is kept
        // to 43 chars.
        if (AppMain.charMap.text.length() >= 44) {
            AppMain.charMap.text.delete(43, AppMain.charMap.text.length());
        }
        char[] text;
        // Blinking cursor after the entered text.
        if (CityGame.nowMillis - lastCursorBlink < 500L) {
            text = new StringBuffer().append(AppMain.charMap.text.toString()).append(" ").toString().toCharArray();
        } else if (CityGame.nowMillis - lastCursorBlink > 1000L) {
            text = new StringBuffer().append(AppMain.charMap.text.toString()).append(" ").toString().toCharArray();
            lastCursorBlink = CityGame.nowMillis;
        } else {
            text = new StringBuffer().append(AppMain.charMap.text.toString()).append("-").toString().toCharArray();
        }
        AppMain.fontOne.drawParagraph(graphics, text, 35, 71, 100, 79, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawMessageBar(Graphics graphics) {
        // A zero lastTime means no step has happened yet, so the three offsets start at 1, 3 and 5,
        // all moving up. This reseeds whenever lastTime is zero.
        if (lastTime == 0L) {
            waveOffsets[0] = 1;
            waveOffsets[1] = 1;
            waveOffsets[2] = 3;
            waveOffsets[3] = 1;
            waveOffsets[4] = 5;
            waveOffsets[5] = 1;
        }
        // Each line holds an offset and a direction; the offset bounces between 0 and 6.
        if (CityGame.nowMillis - lastTime > 100L) {
            lastTime = CityGame.nowMillis;
            for (int line = 0; line < 3; line++) {
                waveOffsets[line << 1] += waveOffsets[(line << 1) + 1];
                if (waveOffsets[line << 1] <= 0) {
                    waveOffsets[(line << 1) + 1] = 1;
                }
                if (waveOffsets[line << 1] >= 6) {
                    waveOffsets[(line << 1) + 1] = -1;
                }
            }
        }
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(-1);
        graphics.fillRect(0, 176, 176, 44);
        for (int line = 0; line < 3; line++) {
            graphics.drawLine(0, 176 - waveOffsets[line << 1], 176, 176 - waveOffsets[line << 1]);
        }
        // `%` binds tighter than `<<`, so x moves by 0 or 2 on odd frames while y steps once every
        // two frames. For example, animFrame 3 draws at x 128 + animOffset, y 171. imageX is used
        // here as the frame number.
        AppMain.pictureSheet.drawTile(graphics, imageX, 126 + (animFrame % 2 << 1) + animOffset, 170 + animFrame / 2, (byte) 0);
        computeScrollLayout(20, 181, 105, 34);
        if (GameCanvas.textPages >= 2) {
            graphics.setClip(0, 0, 176, 220);
            drawArrows(graphics);
            drawPressedArrow(graphics);
            // The multiplication comes before the division so small positions are not truncated to
            // zero; GameCanvas.textLength must not be zero. For example, a track of 30, position 2
            // and range 5 put the thumb 12 pixels down.
            int thumbOffset = trackHeight * GameCanvas.textIndex / GameCanvas.textLength;
            graphics.setClip(6, thumbY + thumbOffset, 7, 5);
            // The clip and the offsets draw the 7 by 5 thumb from source (13, 11) of the arrows
            // image.
            graphics.drawImage(GameCanvas.frameImage, -7, thumbY - 11 + thumbOffset, 0);
        }
        GameCanvas.drawText(graphics, currentText, 20, 181, 105, 34, Graphics.VCENTER | Graphics.HCENTER, true);
    }

    public final void drawFreeTextEntry(Graphics graphics) {
        drawPanel(graphics);
        graphics.setClip(0, 0, 176, 220);
        // This trims the shared input buffer itself to 49 chars. The blink below follows the same
        // 500 and 1000 ms timing with '.' as the cursor.
        if (AppMain.charMap.text.length() >= 50) {
            AppMain.charMap.text.delete(49, AppMain.charMap.text.length());
        }
        char[] text;
        if (CityGame.nowMillis - lastCursorBlink < 500L) {
            text = new StringBuffer().append(AppMain.charMap.text.toString()).append(" ").toString().toCharArray();
        } else if (CityGame.nowMillis - lastCursorBlink > 1000L) {
            text = new StringBuffer().append(AppMain.charMap.text.toString()).append(" ").toString().toCharArray();
            lastCursorBlink = CityGame.nowMillis;
        } else {
            text = new StringBuffer().append(AppMain.charMap.text.toString()).append(".").toString().toCharArray();
        }
        AppMain.fontBlack.drawParagraph(graphics, text, 35, 71, 105, 79, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawWhiteBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(-1);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(-16777216);
        // drawRect covers width + 1 by height + 1 pixels, so the outline reaches one pixel past the
        // fill on the right and bottom.
        graphics.drawRect(x, y, width, height);
    }

    /**
     * Detail card for CityGame.selectedOwner, which is 1-based. Its two bytes in playerProfiles sit
     * at (selectedOwner - 1) * 2 and the index after it.
     */
    public final void drawItemDetail(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[253]);
        drawPanelFrame(g);
        g.setClip(0, 0, 176, 220);
        g.setColor(-16777216);
        g.drawLine(87, 99, 139, 99);
        if (showMarkers) {
            drawColorSwatches(g, 88, 103);
            drawBonusDigits(g, 88, 103);
        }

        drawWhiteBox(g, 34, 72, 106, 22);
        g.setClip(34, 99, 50, 50);
        g.drawImage(GameCanvas.overlayImage, 34, 99, 0);
        // Shift binds looser than minus, so the index is ((selectedOwner - 1) << 1) + 1. The high
        // nibble of that byte picks the category text and the tile pair.
        int category = CityGame.playerProfiles[(CityGame.selectedOwner - 1 << 1) + 1] >> 4 & 15;
        // The tile index is category * 2 + low nibble - 1, so a byte of 0x21 gives 2 * 2 + 1 - 1 =
        // 4.
        AppMain.portraitSheet.drawTile(g, (category << 1) + (CityGame.playerProfiles[(CityGame.selectedOwner - 1 << 1) + 1] & 15) - 1, 34, 99, (byte) 0);
        g.setClip(0, 0, 176, 220);
        g.setColor(-16777216);
        g.drawRect(34, 99, 50, 50);
        AppMain.fontBlack.drawParagraph(g, AppMain.langStrings[255 + category], 34, 75, 106, 7, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontBlack
                .drawParagraph(g, (new StringBuffer()).append('"').append(CityGame.playerNames[CityGame.selectedOwner]).append('"').toString().toCharArray(), 34, 84, 106, 7, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontBlack.drawParagraph(g, AppMain.langStrings[254], 87, 119, 62, 10, Graphics.VCENTER | Graphics.HCENTER);
        int fame;
        // When Loader.ownPlayerId names this item, the live CityGame.factionMark is shown instead of
        // the stored table byte.
        if (Loader.ownPlayerId == CityGame.selectedOwner) {
            fame = CityGame.factionMark;
        } else {
            fame = CityGame.playerProfiles[CityGame.selectedOwner - 1 << 1];
        }

        formatAmount(fame, false);
        AppMain.fontBlack.drawParagraph(g, amountBuffer, 111, 132, 23, 7, Graphics.VCENTER | Graphics.HCENTER);
        g.setClip(93, 128, 15, 16);
        // The stripe sheet holds 15-pixel frames and the clip shows one. Every 34 points advance a
        // frame, so fame = 70 selects frame 2, drawn at 93 - 30 = 63.
        g.drawImage(GameCanvas.stripeImage, 93 - fame / 34 * 15, 128, 0);
        g.setClip(40, 67, 7, 16);
        // Drawing a sheet at a negative x inside a narrow clip shows one sprite. The visible sheet
        // column is clip x minus draw x, here 40 - (-54) = 94.
        g.drawImage(GameCanvas.iconImage, -54, 67, 0);
        g.setClip(31, 95, 18, 18);
        g.drawImage(GameCanvas.iconImage, -70, 95, 0);
    }

    private void drawSelectorPanel(Graphics g) {
        g.setClip(0, 0, 176, 220);
        drawTitledHeader(g, AppMain.langStrings[titleIndex]);
        drawBevelFrame(g, 34, 70, 108, 52);
        drawBevelFrame(g, 34, 138, 108, 13);
        g.fillRect(34, 70, 108, 52);
        g.fillRect(34, 138, 108, 13);
        g.setColor(-16711920);
        g.drawLine(88, 128, 88, 131);
        // Slots are 13 pixels apart, so the connector runs from the fixed point at x 88 over to
        // the selected slot.
        g.drawLine(93 + (selectedRow * 13), 135, 93 + (selectedRow * 13), 131);
        g.drawLine(88, 131, 93 + (selectedRow * 13), 131);
        drawColorSwatches(g, 87, 139);
        g.setColor(-1);
        g.drawRect(87 + (selectedRow * 13) - 1, 139, 12, 10);
        g.setClip(63, 71, 50, 50);
        AppMain.troopSheet.drawTile(g, selectedRow, 63, 71, (byte) 0);
        g.setClip(83, 122, 11, 6);
        g.drawImage(GameCanvas.frameImage, 83, 122, 0);
        g.setClip(119, 94, 6, 11);
        g.drawImage(GameCanvas.frameImage, 104, 94, 0);
        g.setClip(88 + (selectedRow * 13), 135, 11, 6);
        g.drawImage(GameCanvas.frameImage, 88 + (selectedRow * 13), 130, 0);
        g.setClip(52, 94, 6, 11);
        g.drawImage(GameCanvas.frameImage, 42, 94, 0);
        g.setClip(0, 0, 176, 220);
        g.setColor(AppMain.settings[AppMain.colorScheme + 1]);
        g.fillRect(50, 115, 76, 7);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[137 + selectedRow], 34, 114, 107, 7, Graphics.VCENTER | Graphics.HCENTER);
        // Flashing hint arrow, shown for 500 ms after the last flash
        if (CityGame.nowMillis - lastFlashTime < 500L) {
            int slotShift = 0;
            if (pressedArrow == 2) {
                slotShift = selectedRow * 13;
            }

            // buttonHints holds six ints per pressedArrow: target x, target y, source x and y
            // offsets into frameImage, clip width and clip height. Only arrow 2 follows the
            // selected slot.
            g.setClip(buttonHints[pressedArrow * 6] + slotShift, buttonHints[pressedArrow * 6 + 1], buttonHints[pressedArrow * 6 + 4],
                    buttonHints[pressedArrow * 6 + 5]);
            g.drawImage(GameCanvas.frameImage, buttonHints[pressedArrow * 6] + slotShift - buttonHints[pressedArrow * 6 + 2], buttonHints[pressedArrow * 6 + 1] - buttonHints[pressedArrow * 6 + 3],
                    0);
            if (CityGame.nowMillis - lastFlashTime > 500L) {
                lastFlashTime = CityGame.nowMillis;
            }
        }
    }

    public final void drawBuyPanel(Graphics g) {
        drawSelectorPanel(g);
        drawBonusDigits(g, 87, 139);
        g.setClip(37, 136, 18, 18);
        g.drawImage(GameCanvas.iconImage, 37, 136, 0);
        g.setClip(0, 0, 176, 220);
        g.setColor(barColors[selectedRow]);
        g.fillRect(99, 72, 13, 11);
        // cityLevels keeps six entries per city, indexed by GameCanvas.selectedCityIndex. Slot values start
        // at entry 2.
        formatTwoDigits(CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + selectedRow]);
        AppMain.fontOne.drawParagraph(g, twoDigitText, 99, 72, 13, 11, Graphics.VCENTER | Graphics.HCENTER);
        formatTwoDigits(transferTotal);
        AppMain.fontOne.drawParagraph(g, twoDigitText, 63, 141, 31, 7, Graphics.VCENTER | Graphics.LEFT);
    }

    public final void drawNameList(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[39]);
        drawPanelFrame(g);

        // At most four rows are shown. Indices wrap with % itemCount, so scrolling past the end
        // shows the first names again. With itemCount 0 the loop body never runs, so the modulo is
        // never reached.
        for (int rowY = 0, row = selectedRow; row < selectedRow + (itemCount > 4 ? 4 : itemCount); row++) {
            // The top visible row, the one at selectedRow, is the highlighted one.
            if (row == selectedRow) {
                g.setColor(-5331290);
            } else {
                g.setColor(-1);
            }

            g.setClip(0, 0, 176, 220);
            g.fillRect(35, 79 + rowY, 105, 11);
            g.setColor(-16777216);
            g.drawRect(35, 79 + rowY, 105, 11);
            if (CityGame.nameTable[row % itemCount] != null) {
                AppMain.fontBlack.drawParagraph(g, CityGame.nameTable[row % itemCount].toCharArray(), 34, 81 + rowY, 105, 7, Graphics.VCENTER | Graphics.HCENTER);
            }

            rowY += 17;
        }

        drawArrows(g);
        drawPressedArrow(g);
    }

    public final void drawPriceList(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[272]);
        drawPanelFrame(g);

        for (int rowY = 0, row = selectedRow; row < selectedRow + (itemCount > 4 ? 4 : itemCount); row++) {
            // Rows are shaded by the parity of the absolute index, so the stripes move with the
            // scroll.
            if (row % 2 == 0) {
                g.setColor(-2236963);
            } else {
                g.setColor(-1);
            }

            g.setClip(0, 0, 176, 220);
            g.fillRect(35, 79 + rowY, 105, 11);
            g.setColor(-16777216);
            g.drawRect(35, 79 + rowY, 105, 11);
            // This list wraps over itemCount + 1 entries, one more than the loop bound uses.
            AppMain.fontBlack.drawParagraph(g, AppMain.langStrings[260 + row % (itemCount + 1)], 34, 81 + rowY, 52, 7, Graphics.VCENTER | Graphics.HCENTER);
            // Table costs are in hundreds: a cost of 12 prints as "$1200".
            AppMain.fontBlack
                    .drawParagraph(g, (new StringBuffer()).append('$').append(String.valueOf(CityGame.costTable[row % (itemCount + 1)] * 100)).toString().toCharArray(),
                            90, 80 + rowY, 28, 9, Graphics.VCENTER | Graphics.RIGHT);
            rowY += 17;
        }

        drawArrows(g);
        drawPressedArrow(g);
    }

    public static void drawStatusPanel(Graphics g) {
        drawBevelFrame(g, 34, 88, 108, 43);
        g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        g.fillRect(34, 88, 108, 43);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[260 + bankTier], 34, 94, 108, 7, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[275], 34, 104, 108, 7, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[274], 34, 114, 108, 7, Graphics.VCENTER | Graphics.HCENTER);
    }

    public final void drawPriceCompare(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[270]);
        drawBevelFrame(g, 34, 73, 108, 39);
        drawBevelFrame(g, 34, 126, 108, 23);
        g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        g.fillRect(34, 73, 108, 39);
        g.fillRect(34, 126, 108, 23);
        g.setColor(-4914983);
        g.fillRect(37, 96, 51, 12);
        g.setColor(-10640595);
        g.fillRect(89, 96, 50, 12);
        g.setColor(-16777216);
        g.drawRect(37, 96, 51, 12);
        g.drawRect(89, 96, 50, 12);
        g.setClip(89, 97, 6, 11);
        g.drawImage(GameCanvas.frameImage, 74, 97, 0);
        // cityStatus has six bytes per city. Byte 3 is a 1-based price index, and bytes from 4 on
        // hold the current price read by CityGame.readShortAt.
        int listPrice = CityGame.costTable[CityGame.cityStatus[CityGame.bankIndex * 6 + 3] - 1] * 100;
        int currentPrice = CityGame.readShortAt(CityGame.cityStatus, CityGame.bankIndex * 6 + 4);
        // Frame choice: 0 when the current price is above the list price, 1 when equal, 2 when
        // below.
        int frame = 0;
        if (currentPrice == listPrice) {
            frame = 1;
        } else if (currentPrice < listPrice) {
            frame = 2;
        }

        g.setClip(129, 71, 15, 16);
        g.drawImage(GameCanvas.stripeImage, 129 - frame * 15, 71, 0);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[260 + CityGame.cityStatus[CityGame.bankIndex * 6 + 3] - 1], 34, 81, 108, 8, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[273], 34, 126, 108, 23, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontOne.drawParagraph(g, (new StringBuffer()).append('$').append(String.valueOf(currentPrice)).toString().toCharArray(), 37, 97, 51, 12, Graphics.VCENTER | Graphics.HCENTER);
        AppMain.fontOne.drawParagraph(g, (new StringBuffer()).append('$').append(String.valueOf(listPrice)).toString().toCharArray(), 89, 97, 50, 12, Graphics.VCENTER | Graphics.HCENTER);
    }

    public final void drawOwnedCities(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[158]);
        drawBevelFrame(g, 34, 71, 108, 29);
        g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        g.fillRect(34, 71, 108, 29);
        g.setColor(AppMain.settings[AppMain.colorScheme + 4]);
        g.drawRect(45, 84, 83, 8);
        g.setColor(AppMain.settings[AppMain.colorScheme + 5]);
        g.fillRect(46, 85, 82, 7);
        drawArrows(g);
        drawPressedArrow(g);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[276], 60, 73, 82, 7, Graphics.VCENTER | Graphics.HCENTER);
        g.setClip(53, 79, 18, 18);
        g.drawImage(GameCanvas.iconImage, 53, 79, 0);
        // The last row summarises all owned cities; every other row shows one city's detail.
        if (gridCursor == gridPageCount - 1) {
            // Last row: grid of all owned cities as "column,row" labels
            AppMain.fontOne.drawParagraph(g, AppMain.langStrings[277], 74, 85, 54, 7, Graphics.VCENTER | Graphics.HCENTER);
            int ownedCount = CityGame.countOwned();
            int col = 0;
            int row = 0;

            // ownedCities has ten bytes per city: byte 0 is the column, byte 1 the row, byte 2 a
            // value.
            for (int index = 0; index < ownedCount; index++) {
                drawBevelFrame(g, 34 + (col * 23), 120 + (row * 18), 16, 7);
                g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
                g.fillRect(34 + (col * 23), 120 + (row * 18), 16, 7);
                formatAmount(CityGame.ownedCities[index * 10 + 1] * 25 + CityGame.ownedCities[index * 10 + 0] + 1, false);
                // The label reads column letter, comma, then the 1-based row as two digits. Column
                // 2, row 8 gives 'A' + 2 = 'C', then ",09". Rows above 98 would need a third
                // digit.
                amountBuffer[0] = (char) (CityGame.ownedCities[index * 10 + 0] + 65);
                amountBuffer[2] = (char) ((CityGame.ownedCities[index * 10 + 1] + 1) / 10 + 48);
                amountBuffer[3] = (char) ((CityGame.ownedCities[index * 10 + 1] + 1) % 10 + 48);
                amountBuffer[1] = ',';
                AppMain.fontOne.drawParagraph(g, amountBuffer, 34 + (col * 23), 120 + (row * 18), 16, 7, Graphics.VCENTER | Graphics.HCENTER);
                ++col;
                // Five labels per line, 23 pixels apart. Wrapping places the next labels on the
                // second line, 18 pixels lower.
                if (col == 5) {
                    col = 0;
                    row = 1;
                }
            }
        } else {
            amountBuffer[0] = (char) (CityGame.ownedCities[gridCursor * 10 + 0] + 65);
            amountBuffer[2] = (char) ((CityGame.ownedCities[gridCursor * 10 + 1] + 1) / 10 + 48);
            amountBuffer[3] = (char) ((CityGame.ownedCities[gridCursor * 10 + 1] + 1) % 10 + 48);
            amountBuffer[1] = ',';
            AppMain.fontOne.drawParagraph(g, amountBuffer, 74, 85, 54, 7, Graphics.VCENTER | Graphics.HCENTER);
            drawBevelFrame(g, 34, 115, 108, 29);
            g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
            g.fillRect(34, 115, 108, 29);
            g.setClip(36, 116, 27, 27);
            // Only the last three scroll positions map to a detail page: selectedRow = itemCount
            // - 3 gives case 0. Any other offset leaves the lower frame empty.
            switch (selectedRow - (itemCount - 3)) {
                case 0: {
                    g.drawImage(GameCanvas.tileSheet, -72, 89, 0);
                    byte value = CityGame.ownedCities[gridCursor * 10 + 2];
                    AppMain.fontOne.drawParagraph(g, AppMain.langStrings[278], 60, 120, 80, 7, Graphics.VCENTER | Graphics.HCENTER);
                    g.setClip(0, 0, 176, 220);
                    drawMeter(g, 76, 131, value);
                    // Quotients above 3 are drawn as frame 2. A value of 80 gives 80 / 34 = 2 and
                    // the frame at 129 - 30 = 99.
                    int level = value / 34 > 3 ? 2 : value / 34;
                    g.setClip(129, 130, 15, 16);
                    g.drawImage(GameCanvas.stripeImage, 129 - level * 15, 130, 0);
                    break;
                }
                case 1: {
                    g.drawImage(GameCanvas.tileSheet, -72, 116, 0);
                    AppMain.fontOne.drawParagraph(g, AppMain.langStrings[270], 60, 120, 80, 7, Graphics.VCENTER | Graphics.HCENTER);
                    int cityIndex = CityGame.findOwnedIndex(CityGame.ownedCities[gridCursor * 10 + 0], CityGame.ownedCities[gridCursor * 10 + 1]);
                    AppMain.fontOne.drawParagraph(g, AppMain.langStrings[260 + CityGame.cityStatus[cityIndex * 6 + 3] - 1], 60, 130, 80, 7, Graphics.VCENTER | Graphics.HCENTER);
                    break;
                }
                case 2:
                    g.drawImage(GameCanvas.tileSheet, 9, 89, 0);
                    AppMain.fontOne.drawParagraph(g, AppMain.langStrings[159], 60, 120, 80, 7, Graphics.VCENTER | Graphics.HCENTER);
                    g.setClip(0, 0, 176, 220);
                    drawColorSwatches(g, 78, 131);
                    drawBaseStats(g, 78, 131, gridCursor);
                    break;
                default:
                    break;
            }
        }
    }

    public final void drawHintBanner(Graphics g) {
        // A zero lastTime marks the first frame: the waves start at 1, 3 and 5 pixels, all
        // stepping by +1.
        if (lastTime == 0L) {
            waveOffsets[0] = 1;
            waveOffsets[1] = 1;
            waveOffsets[2] = 3;
            waveOffsets[3] = 1;
            waveOffsets[4] = 5;
            waveOffsets[5] = 1;
        }

        // Each of the three wave lines bounces between 0 and 6 pixels
        if (CityGame.nowMillis - lastTime > 100L) {
            lastTime = CityGame.nowMillis;

            for (int k = 0; k < 3; k++) {
                waveOffsets[k << 1] += waveOffsets[(k << 1) + 1];
                // Reversing at 0 and 6 keeps each offset between 0 and 6.
                if (waveOffsets[k << 1] <= 0) {
                    waveOffsets[(k << 1) + 1] = 1;
                }

                if (waveOffsets[k << 1] >= 6) {
                    waveOffsets[(k << 1) + 1] = -1;
                }
            }
        }

        g.setClip(0, 0, 176, 220);
        g.setColor(-16777216);
        // The wave lines sit just above this strip, at y 176 minus their offset.
        g.fillRect(0, 176, 176, 44);

        for (int line = 0; line < 3; line++) {
            g.drawLine(0, 176 - waveOffsets[line << 1], 176, 176 - waveOffsets[line << 1]);
        }

        AppMain.pictureSheet.drawTile(g, imageX, 126, 170, (byte) 0);
        drawScrollTrack(g, 20, 181, 105, 34);
        GameCanvas.drawText(g, AppMain.langStrings[headerTextId], 20, 181, 105, 34, Graphics.VCENTER | Graphics.HCENTER, true);
    }

    public final void drawMessageBanner(Graphics g) {
        // Uses the same lastTime and waveOffsets as drawHintBanner, so switching banners on one instance
        // keeps the wave phase.
        if (lastTime == 0L) {
            waveOffsets[0] = 1;
            waveOffsets[1] = 1;
            waveOffsets[2] = 3;
            waveOffsets[3] = 1;
            waveOffsets[4] = 5;
            waveOffsets[5] = 1;
        }

        if (CityGame.nowMillis - lastTime > 100L) {
            lastTime = CityGame.nowMillis;

            for (int k = 0; k < 3; k++) {
                waveOffsets[k << 1] += waveOffsets[(k << 1) + 1];
                if (waveOffsets[k << 1] <= 0) {
                    waveOffsets[(k << 1) + 1] = 1;
                }

                if (waveOffsets[k << 1] >= 6) {
                    waveOffsets[(k << 1) + 1] = -1;
                }
            }
        }

        g.setClip(0, 0, 176, 220);
        g.setColor(-16777216);
        g.fillRect(0, 176, 176, 44);

        for (int line = 0; line < 3; line++) {
            g.drawLine(0, 176 - waveOffsets[line << 1], 176, 176 - waveOffsets[line << 1]);
        }

        AppMain.pictureSheet.drawTile(g, imageX, 126, 170, (byte) 0);
        drawScrollTrack(g, 20, 181, 105, 34);
        GameCanvas.drawText(g, currentText, 20, 181, 105, 34, Graphics.VCENTER | Graphics.HCENTER, true);
    }

    public final void drawLevelList(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[270]);
        drawBevelFrame(g, 34, 71, 108, 27);
        g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        g.fillRect(34, 71, 108, 27);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[271], 61, 70, 81, 27, Graphics.VCENTER | Graphics.HCENTER);
        g.setClip(34, 71, 27, 27);
        g.drawImage(GameCanvas.tileSheet, -74, 71, 0);

        // Shows up to three rows from firstVisibleRow, wrapping with % itemCount. Here selectedRow
        // is the selected entry, not the first row.
        for (int rowY = 110, row = firstVisibleRow; row < firstVisibleRow + (itemCount > 3 ? 3 : itemCount); row++) {
            g.setClip(0, 0, 176, 220);
            if (row % itemCount != selectedRow) {
                g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
                g.fillRect(32, rowY, 111, 9);
                g.setColor(AppMain.settings[AppMain.colorScheme + 1]);
            } else {
                g.setColor(AppMain.settings[AppMain.colorScheme + 5]);
                g.fillRect(32, rowY, 111, 9);
                g.setColor(AppMain.settings[AppMain.colorScheme + 4]);
            }

            g.drawRect(32, rowY, 111, 9);
            AppMain.fontOne.drawParagraph(g, AppMain.langStrings[260 + row % itemCount], 32, rowY, 111, 9, Graphics.VCENTER | Graphics.HCENTER);
            // Badge on entries the player cannot reach yet
            if (CityGame.factionMark < AppMain.tierThresholds[row % itemCount]) {
                g.setClip(125, rowY, 9, 9);
                g.drawImage(GameCanvas.badgeImage, 106, rowY, 0);
            }

            rowY += 12;
        }

        drawArrows(g);
        drawPressedArrow(g);
    }

    public final void drawSellPanel(Graphics g) {
        // homePos is in 25-unit cells, so (60, 130) maps to grid position (2, 5).
        int cityIndex = CityGame.findOwnedIndex(CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
        drawSelectorPanel(g);
        drawAdjustedStats(g, 87, 139, cityIndex);
        g.setColor(barColors[selectedRow]);
        g.fillRect(104, 77, 32, 11);
        g.setColor(-16777216);
        g.drawRect(104, 77, 32, 11);
        AppMain.fontOne.drawParagraph(g, (new StringBuffer()).append('$').append(String.valueOf(transferCost)).toString().toCharArray(), 50, 141, 36, 8, Graphics.VCENTER | Graphics.LEFT);
        // troopPrices is read in reverse, so slot 0 uses entry 3. Values are in hundreds.
        formatPrice(AppMain.troopPrices[3 - selectedRow] * 100, true);
        AppMain.fontOne.drawParagraph(g, priceBuffer, 106, 77, 32, 11, Graphics.VCENTER | Graphics.LEFT);

        // At most three coin badges are drawn, overlapping 3 pixels apart.
        for (int coin = 0; coin < (transferTotal < 3 ? transferTotal : 3); coin++) {
            g.setClip(32 + (coin * 3), 139, 9, 12);
            g.drawImage(GameCanvas.badgeImage, 32 + (coin * 3), 139, 0);
        }
    }

    /**
     * All lines lie just outside the box, at x - 1 and x + w, so a later fillRect with the same x,
     * y, w, h leaves them visible. Also resets the clip to the full 176x220 screen.
     */
    public static void drawBevelFrame(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, 176, 220);
        g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        g.drawLine(x - 1, y - 1, x + w - 1, y - 1);
        g.drawLine(x - 1, y - 1, x - 1, y + h - 1);
        g.setColor(AppMain.settings[AppMain.colorScheme + 0]);
        g.drawLine(x - 1, y + h, x + w, y + h);
        g.drawLine(x + w, y - 1, x + w, y + h - 1);
        g.setColor(AppMain.settings[AppMain.colorScheme + 1]);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
    }

    private static void drawTitledHeader(Graphics g, char[] title) {
        g.setClip(0, 0, 176, 220);
        AppMain.backdropSheet.drawTile(g, 0, 26, 42, (byte) 0);
        // A null title draws only the backdrop tile.
        if (title != null) {
            AppMain.fontGraffiti.drawParagraph(g, title, 28, 46, 120, 19, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public final void drawLoadingPanel(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[141]);
        drawBevelFrame(g, 34, 70, 108, 34);
        drawBevelFrame(g, 34, 110, 108, 41);
        g.setColor(-2567763);
        g.fillRect(34, 70, 108, 34);
        g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        g.fillRect(34, 110, 108, 41);
        // Advances every 150 ms: bounce swings 0 to 3 and back, the spinner cycles 3 frames and
        // the belt 6 phases. lastCursorBlink is static, so all instances share this timer.
        if (CityGame.nowMillis - lastCursorBlink > 150L) {
            lastCursorBlink = CityGame.nowMillis;
            bounce += bounceStep;
            spinFrame = (spinFrame + 1) % 3;
            scrollPhase = (scrollPhase + 1) % 6;
            if (bounce == 3) {
                bounceStep = -1;
            } else if (bounce == 0) {
                bounceStep = 1;
            }
        }

        int offset = 0;
        // Eleven 11-pixel segments span 121 pixels. clipRect intersects each one with the
        // 108-pixel panel clip, so the scrolled belt stays inside the panel.
        for (int segment = 0; segment < 11; segment++) {
            g.setClip(34, 82, 108, 7);
            g.clipRect(28 + scrollPhase + offset, 82, 11, 7);
            g.drawImage(GameCanvas.iconImage, -91 + offset + scrollPhase, 73, 0);
            offset += 11;
        }

        g.setClip(52, 75 - bounce, 8, 18);
        g.drawImage(GameCanvas.iconImage, -34, 75 - bounce, 0);
        g.setClip(52, 94 + bounce, 8, 3);
        g.drawImage(GameCanvas.iconImage, -67, 88 + bounce, 0);
        g.setClip(113, 75, 18, 18);
        g.drawImage(GameCanvas.iconImage, 79 - spinFrame * 17, 75, 0);
        g.setClip(118, 95, 8, 3);
        g.drawImage(GameCanvas.iconImage, -1, 89, 0);
        GameCanvas.drawText(g, AppMain.langStrings[141], 34, 110, 93, 41, 3, true);
        drawScrollThumb(g, 34, 110, 108, 41);
    }

    public static void drawScrollBackdrop(Graphics g) {
        int start = slideDirection == -1 ? 176 : 0;
        int end = slideDirection == -1 ? -176 : 176;
        g.setClip(0, 0, 176, 220);
        // Multiplying both sides by slideDirection flips the comparison, so one loop serves both
        // directions. With -1 it draws at x = 176, 0 and -176; with 1 it draws at x = 0 and 176.
        for (int x = start; slideDirection * x <= slideDirection * end; x += 176 * slideDirection) {
            AppMain.backdropSheet.drawTile(g, 0, 26 - x + GameCanvas.marker * slideDirection, 42, (byte) 0);
        }
    }

    public static void drawCenteredBackdrop(Graphics g) {
        int baseX = slideDirection == -1 ? 146 : 0;
        int x = 26 + baseX + GameCanvas.marker * slideDirection;
        g.setClip(0, 0, 176, 220);
        AppMain.backdropSheet.drawTile(g, 0, x, 42, (byte) 0);
        g.setClip(0, 0, 176, 220);
    }

    public final void drawTitle(Graphics g) {
        drawMessageBox(g, 0, 0, AppMain.langStrings[titleIndex], AppMain.langStrings[bodyTextId]);
    }

    public final void drawNameEntry(Graphics g) {
        // The name text is held to 15 characters, and to 8 in state 27.
        if (AppMain.charMap.text.length() > 15) {
            AppMain.charMap.text.delete(15, AppMain.charMap.text.length());
        }
        int promptId;
        if (screen == 46) {
            drawTitledHeader(g, AppMain.langStrings[305]);
            promptId = 306;
        } else if (screen == 27) {
            if (AppMain.charMap.text.length() >= 8) {
                AppMain.charMap.text.delete(8, AppMain.charMap.text.length());
            }
            drawTitledHeader(g, AppMain.langStrings[155]);
            promptId = 156;
        } else {
            drawTitledHeader(g, AppMain.langStrings[142]);
            promptId = 143;
        }
        // Stored so drawTitle and the text below show the prompt matching this state.
        bodyTextId = promptId;
        drawBevelFrame(g, 34, 88, 108, 47);
        g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        g.fillRect(34, 88, 108, 47);
        g.setColor(AppMain.settings[AppMain.colorScheme + 5]);
        g.fillRect(46, 117, 83, 9);
        g.setColor(AppMain.settings[AppMain.colorScheme + 4]);
        g.drawRect(46, 117, 83, 9);
        char[] nameChars = CityGame.keyReader.text.toString().toCharArray();
        // The cursor is shown for the first 500 ms of each cycle and hidden until 1000 ms, when
        // the cycle restarts.
        if (CityGame.nowMillis - lastCursorBlink < 500L) {
            g.fillRect(46 + AppMain.fontOne.measureString(nameChars) + 2, 123, 5, 2);
        } else if (CityGame.nowMillis - lastCursorBlink > 1000L) {
            lastCursorBlink = CityGame.nowMillis;
        }
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[bodyTextId], 42, 94, 91, 16, 3);
        AppMain.fontOne.drawParagraph(
            g,
            nameChars,
            48,
            118,
            83,
            9,
            6);
    }

    private void computeScrollLayout(int x, int y, int w, int h) {
        // The layout is computed only while downArrowX is -1 and is then reused. drawPopupFrame
        // sets it back to -1 before and after each draw, so a box drawn after the popup lays out
        // its own. For x=30, y=88, w=108, h=39 this gives trackX 128, trackY 98 and trackHeight
        // 19.
        if (downArrowX == -1) {
            downArrowX = x + w - 2 - 11;
            upArrowX = downArrowX;
            upArrowY = y + 2;
            downArrowY = y + h - 6 - 2;
            trackX = upArrowX + 5 - 2;
            trackY = upArrowY + 6 + 2;
            trackHeight = downArrowY - 2 - trackY;
            thumbX = trackX + 2 - 3;
            thumbY = trackY;
            trackBottom = thumbY + trackHeight;
        }
    }

    public final void drawPopupFrame(Graphics g) {
        g.setColor(-2110550);
        g.fillRect(30, 88, 120, 55);
        g.setClip(30, 66, 120, 22);
        g.drawImage(GameCanvas.buttonImage, 30, 66, 0);
        // The image is drawn 109 px down and clipped to 143..176, which shows its rows 34..67
        // below the filled box.
        g.setClip(30, 143, 120, 34);
        g.drawImage(GameCanvas.buttonImage, 30, 109, 0);
        int w;
        int h;
        // Hover 8 uses the full 120x55 area for text. Other popups use 108x39, which leaves room
        // for the swatches. The text width is w - 20.
        if (popupStyle == 8) {
            w = 120;
            h = 55;
        } else {
            w = 108;
            h = 39;
        }
        GameCanvas.drawTextBlock(
            g,
            currentText,
            33,
            94,
            w - 5 - 15,
            h - 12,
            1,
            false);
        if (popupStyle == 9) {
            drawColorSwatches(g, 64, 129);
            drawBonusDigits(g, 64, 129);
        }
        // Forces computeScrollLayout to recompute for this popup's w and h instead of reusing an
        // older layout, and leaves none of the popup's behind.
        downArrowX = -1;
        drawArrowMarkers(g, 30, 88, w, h);
        downArrowX = -1;
    }

    private void drawArrowMarkers(Graphics g, int x, int y, int w, int h) {
        computeScrollLayout(x, y, w, h);
        // The track outline and the end markers are drawn only when the text spans two or more
        // pages.
        if (GameCanvas.textPages >= 2) {
            g.setClip(0, 0, 176, 220);
            g.setColor(-16777216);
            g.drawLine(trackX + 2, trackY, trackX + 2, trackY + trackHeight);
            g.drawLine(trackX - 1 + 5, trackY, trackX - 1 + 5, trackY + trackHeight);
            g.drawLine(trackX + 3, trackY - 5, trackX + 5, trackY - 3);
            g.drawLine(trackX + 1, trackY - 3, trackX + 3, trackY - 5);
            g.drawLine(trackX + 3, trackY + trackHeight + 5, trackX + 5, trackY + trackHeight + 3);
            g.drawLine(trackX + 1, trackY + trackHeight + 3, trackX + 3, trackY + trackHeight + 5);
        }
    }

    private void drawScrollTrack(Graphics g, int x, int y, int w, int h) {
        computeScrollLayout(x, y, w, h);
        if (GameCanvas.textPages >= 2) {
            g.setClip(0, 0, 176, 220);
            g.setColor(-16777216);
            g.fillRect(trackX, trackY, 5, trackHeight);
            drawArrows(g);
            drawPressedArrow(g);
        }
    }

    private void drawScrollThumb(Graphics g, int x, int y, int w, int h) {
        computeScrollLayout(x, y, w, h);
        if (GameCanvas.textPages >= 2) {
            g.setClip(0, 0, 176, 220);
            g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
            g.fillRect(trackX, trackY, 5, trackHeight);
            g.setClip(upArrowX, upArrowY, 11, 6);
            // The clip shows the 11x6 region at (0,0) of frameImage. The down arrow below shows
            // the region at (0,5), and the thumb shows the 7x5 region at (13,11).
            g.drawImage(GameCanvas.frameImage, 0 + (upArrowX - 0), 0 + (upArrowY - 0), 0);
            g.setClip(downArrowX, downArrowY, 11, 6);
            g.drawImage(GameCanvas.frameImage, 0 + (downArrowX - 0), 0 + (downArrowY - 5), 0);
            // The thumb position is proportional to textIndex within textLength. For example, with
            // trackHeight 39, textIndex 10 and textLength 40 the offset is 9.
            int offset = GameCanvas.textIndex * trackHeight / GameCanvas.textLength;
            // On the last page the thumb is pinned to trackHeight - 5, so its 5 px height ends
            // exactly at the bottom of the track.
            if (GameCanvas.textIndex == GameCanvas.textLength - GameCanvas.textRowsPerPage) {
                offset = trackBottom - thumbY - 5;
            }
            g.setClip(thumbX, thumbY + offset, 7, 5);
            g.drawImage(GameCanvas.frameImage, (thumbX - 0) - 13, (thumbY - 0) - 11 + offset, 0);
        }
    }

    private static boolean isInVisibleRange(int y) {
        // Accepts 66 through 146 inclusive.
        return y >= 66 && y < 147;
    }

    public final void drawPageGrid(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[45]);
        int gridH = 24 * gridRows;
        int lineIndex = 0;
        g.setClip(0, 0, 176, 220);
        g.setColor(-1);
        g.fillRect(30, 66 + 3, 116, 83);
        int highlighted = 0;
        int count = 0;
        for (int y = 0; y < gridH; y += 24) {
            // lineIndex advances by gridCols per row, so row is the row index. gridCols
            // must be nonzero, and lines must have entries up to lineIndex + 6 for the last row.
            int row = lineIndex / gridCols;
            int pageNum = row + 1;
            count++;
            int clipTop = 75;
            int clipH = 73 - 2;
            g.setClip(30, clipTop, 116, clipH);
            // Once currentPage is past 6, rows from the sixth onward move 12 px down. y keeps this
            // shift for the rest of the loop.
            if (currentPage > 6 && count == 1 + 5) {
                y += 12;
            }
            // gridRowBoxes holds groups of 4 bytes: x, y, width, height relative to (30, 66).
            for (int k = 0; k < gridRowBoxes.length >> 2; k++) {
                // highlighted is set as soon as a box takes the highlight colours. Row 5 takes
                // them while highlighted is still 0, and it is then numbered with currentPage.
                if (currentPage - 1 != row && (row != 5 || highlighted != 0)) {
                    // On even rows the first two colours swap: k=0 uses index 1, k=1 uses index 0,
                    // and k=2 or higher uses k.
                    g.setColor(y / 24 % 2 == 0 ? boxColors[1 - k >= 0 ? 1 - k : k] : boxColors[k]);
                } else {
                    pageNum = currentPage;
                    highlighted = 1;
                    g.setColor(y / 24 % 2 == 0 ? highlightBoxColors[1 - k >= 0 ? 1 - k : k] : highlightBoxColors[k]);
                }
                g.fillRect(
                    30 + gridRowBoxes[k << 2],
                    66 + gridRowBoxes[(k << 2) + 1] + y - selectedRow,
                    gridRowBoxes[(k << 2) + 2],
                    gridRowBoxes[(k << 2) + 3]);
            }
            for (int k = 0; k < 6; k++) {
                // Lines share colours in pairs, so gridLineColors needs 3 entries for 6 lines.
                // gridLines holds x1, y1, x2, y2 per line.
                g.setColor(gridLineColors[k >> 1]);
                g.drawLine(
                    30 + gridLines[k << 2],
                    66 + gridLines[(k << 2) + 1] + y - selectedRow,
                    30 + gridLines[(k << 2) + 2],
                    66 + gridLines[(k << 2) + 3] + y - selectedRow);
            }
            if (currentPage == pageNum && currentPage > 6) {
                // The underline is drawn 12 px higher, at the unshifted position, and y is
                // restored afterwards so later rows keep the shift.
                y -= 12;
                g.setColor(-16777216);
                g.drawLine(
                    30 + gridLines[0] + 6,
                    66 + gridLines[1] + y - selectedRow + 6,
                    30 + gridLines[2] - 12,
                    66 + gridLines[1] + y - selectedRow + 6);
                y += 12;
            }
            if (isInVisibleRange(77 + y - selectedRow)) {
                AppMain.fontBlack.drawParagraph(
                    g,
                    String.valueOf(pageNum).toCharArray(),
                    31,
                    77 + y - selectedRow,
                    31,
                    10,
                    3);
            }
            if (isInVisibleRange(77 + y - selectedRow)) {
                AppMain.fontBlack.drawParagraph(g, lines[lineIndex], 62, 77 + y - selectedRow, 61, 10, 3);
            }
            if (isInVisibleRange(77 + y - selectedRow) && isInVisibleRange(88 + y - selectedRow)) {
                AppMain.fontBlack.drawParagraph(
                    g,
                    lines[lineIndex + 1],
                    31,
                    88 + y - selectedRow,
                    31,
                    8,
                    3);
            }
            if (isInVisibleRange(88 + y - selectedRow)) {
                AppMain.fontBlack.drawParagraph(g, lines[lineIndex + 5], 62, 88 + y - selectedRow, 60, 8, 6);
            }
            if (isInVisibleRange(88 + y - selectedRow)) {
                AppMain.fontBlack.drawParagraph(
                    g,
                    lines[lineIndex + 6],
                    126,
                    88 + y - selectedRow,
                    19,
                    8,
                    3);
            }
            lineIndex += gridCols;
        }
        // Rows are clipped to 75..145. These strips repaint the white border above and below that
        // area; the 1 px and 2 px rows round the corners.
        g.setClip(0, 0, 176, 220);
        g.setColor(-1);
        g.fillRect(33, 66, 110, 1);
        g.fillRect(31, 67, 114, 2);
        g.fillRect(31, 72 + 80, 114, 2);
        g.fillRect(33, 74 + 80, 110, 1);
        g.fillRect(30, 66 + 3, 116, 6);
        g.fillRect(30, 143 + 3, 116, 6);

        drawArrows(g);
        drawPressedArrow(g);
    }

    public final void drawMessageBox(Graphics g, int x, int y, char[] title, char[] text) {
        drawTitledHeader(g, title);
        drawBevelFrame(g, 34 - 1, 79 + 2, 110, 59);
        g.setColor(AppMain.settings[AppMain.colorScheme + 1]);
        g.fillRect(34 - 1, 79 + 2, 110, 59);
        // While the text fits on one page, needsLayout stays set, so textLines is cleared and laid
        // out again on every draw, with a 5 px inset. Otherwise it is cleared once and the flag is
        // dropped.
        if (GameCanvas.textPages < 2 && needsLayout) {
            GameCanvas.textLines = (short[][]) null;
            GameCanvas.drawText(
                g,
                text,
                34 - 1 + 5,
                79 + 2 + 2,
                98,
                59 - 2 - 2,
                3,
                true);
        } else {
            if (needsLayout) {
                GameCanvas.textLines = (short[][]) null;
                needsLayout = false;
            }
            GameCanvas.drawText(
                g,
                text,
                34 - 1,
                79 + 2 + 3,
                98,
                59 - 2 - 2,
                3,
                true);
        }

        drawScrollThumb(g, 33, 81, 110, 59);
    }

    private void drawSelectionBar(Graphics g, int y) {
        g.setColor(AppMain.settings[AppMain.colorScheme + 5]);
        // The bar moves up by rowHeight for each row that firstVisibleRow has scrolled down.
        int barY = CityGame.scrollTarget + (y - (firstVisibleRow * rowHeight));
        g.fillRect(38, barY, 100, 7);
        g.setColor(AppMain.settings[AppMain.colorScheme + 4]);
        g.drawRect(38 - 1, barY - 1, 100 + 1, 8);
    }

    public final void drawItemPanels(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[253]);
        drawBevelFrame(g, 34, 77, 108, 27);
        drawBevelFrame(g, 34, 114, 108, 27);
        g.setColor(AppMain.settings[AppMain.colorScheme + 1]);
        g.fillRect(34, 77, 108, 27);
        g.fillRect(34, 114, 108, 27);

        AppMain.fontOne.drawParagraph(
            g,
            AppMain.langStrings[292],
            65,
            118,
            77,
            7,
            3);
        formatAmount(CityGame.spyCount, false);
        AppMain.fontOne.drawParagraph(
            g,
            amountBuffer,
            61,
            129,
            81,
            7,
            3);
        drawColorSwatches(g, 77, 92);
        drawBonusDigits(g, 77, 92);

        AppMain.fontOne.drawParagraph(
            g,
            AppMain.langStrings[364],
            64,
            78,
            75,
            14,
            3);
        g.setClip(34, 77, 27, 27);
        // With the clip at (34,77), this shows image columns and rows 27..53.
        g.drawImage(GameCanvas.tileSheet, 7, 50, 0);
        g.setClip(36, 116, 20, 26);
        // The clip starts at x 36, so the coin shows image columns 74..93 and rows 0..25.
        g.drawImage(GameCanvas.coinImage, -38, 116, 0);
    }

    /**
     * Renders the list screen for the current state.
     */
    public final void drawListEntry(Graphics g, int offsetX, int offsetY, char[] title) {
        // State -18 draws its own layout without the header or the selection bar. Every other
        // state draws rows starting at the langStrings index given per case.
        if (screen != -18) {
            drawTitledHeader(g, title);
            drawSelectionBar(g, baseY);
            if (showScrollArrows) {
                drawArrows(g);
                drawPressedArrow(g);
            }
        }

        switch (screen) {
            case -2:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 109);
                return;
            case -25:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 132);
                return;
            case 1:
            case -40:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 49);
                return;
            case 0:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 33);
                return;
            case -39:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 315);
                return;
            case -38:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 318);
                return;
            case -29:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 157);
                return;
            case -37:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 307);
                return;
            case -41:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 359);
                return;
            case -35:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 303);
                return;
            case -20:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 51);
                return;
            case -14:
                drawBevelFrame(g, 34, 71, 108, 27);
                g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
                g.fillRect(34, 71, 108, 27);
                AppMain.fontOne.drawParagraph(
                    g,
                    ("$" + String.valueOf(AppMain.buildingPrices[selectedRow] * 100)).toCharArray(),
                    61,
                    70,
                    81,
                    27,
                    3);
                g.setClip(34, 71, 27, 27);
                // Each tile is 27 px wide and the clip starts at 34, so tile selectedRow + 1 is
                // shown. With selectedRow 0 that is image columns 27..53.
                g.drawImage(GameCanvas.tileSheet, 34 + (0 - (selectedRow + 1) * 27), 71, 0);
                drawRowText(g, offsetX + 38, baseY + offsetY, 100, 7, 117);
                return;
            case -5:
                drawRowText(g, offsetX + 38, offsetY + baseY, 100, 7, 54);
                return;
            // Only the header and selection bar are drawn.
            case -3:
                return;
            case -18:
                CityGame.swayPanel();
                // idx starts one before the current item and wraps to itemCount - 1 from 0.
                // savedIndex replaces selectedRow while dirty. itemCount must be nonzero for the
                // modulo below.
                int idx = (dirty ? savedIndex : selectedRow) - 1 >= 0 ? (dirty ? savedIndex : selectedRow) - 1 : itemCount - 1;
                g.setClip(0, 0, 176, 220);
                g.setColor(-16777216);
                g.fillRect(0, 170, 176, 50);
                for (int i = -1; i < 2; i++) {
                    // The three labels sit at 35 - 106, 35 and 141, all moved by dragOffset *
                    // slideOffset.
                    AppMain.fontGraffiti.drawParagraph(
                        g,
                        AppMain.langStrings[41 + idx],
                        35 + (i * 106) + (dragOffset * slideOffset),
                        172,
                        106,
                        50,
                        3);
                    idx = (idx + 1) % itemCount;
                }
                g.setColor(-16777216);
                // These bars cover the neighbouring labels, so only the centre 106 px strip stays
                // visible.
                g.fillRect(0, 170, 35, 50);
                g.fillRect(141, 170, 35, 50);
                g.setColor(-16777216);
                g.fillRect(0, 0, 176, 60);
                drawArrows(g);
                drawPressedArrow(g);
                return;
        }
    }

    private void drawRowStripes(Graphics g, int x, int top, int h) {
        int y = top + (h >> 1) - 22;
        g.setClip(0, 0, 176, 220);
        // At most 3 rows are shown, and none when itemCount is 0. Shading alternates by absolute
        // row parity.
        for (int i = firstVisibleRow; i < firstVisibleRow + (itemCount > 3 ? 3 : itemCount); i++) {
            g.setColor(i % 2 == 0 ? -2236963 : -1);
            g.fillRect(x, y, 106, 11);
            g.setColor(-16777216);
            g.drawRect(x - 1, y - 1, 107, 12);
            y += rowHeight;
        }
    }

    private void drawRowImages(Graphics g, int x, int top, int h, int anchor, int firstTextId) {
        int y = top + (h >> 1) - 22;
        for (int i = firstVisibleRow; i < firstVisibleRow + (itemCount > 3 ? 3 : itemCount); i++) {
            // The modulo wraps rows past the last item back to the first.
            AppMain.fontBlack.drawParagraph(g, AppMain.langStrings[firstTextId + i % itemCount], x, y, 100, 7, anchor);
            y += rowHeight;
        }
    }

    private void drawRowText(Graphics g, int x, int top, int w, int h, int firstTextId) {
        int y = top;
        for (int i = firstVisibleRow; i < firstVisibleRow + (itemCount > 3 ? 3 : itemCount); i++) {
            AppMain.fontOne.drawParagraph(g, AppMain.langStrings[firstTextId + i % itemCount], x, y, w, h, 3);
            y += rowHeight;
        }
    }

    private static int sumTroopCounts() {
        int total = 0;
        for (int i = 0; i < troopCounts.length; i++) {
            // The bytes are signed, so values above 127 add as negatives.
            total = total + troopCounts[i];
        }
        return total;
    }

    private static int sumSiteTroops() {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            // Sums entries 2..5 of the 6-wide record selectedCityIndex. For example,
            // selectedCityIndex 3 sums indices 20..23.
            total = total + CityGame.cityLevels[(GameCanvas.selectedCityIndex * 6) + 2 + i];
        }
        return total;
    }

    private static int moveGridCursor(int totalItems, int cursorPos, char key) {
        // No items yields 0 whatever the cursor. Keys other than 3 and 4 return the cursor
        // unchanged.
        if (totalItems == 0) {
            return 0;
        }
        switch (key) {
            // These match the char codes 3 and 4, not the digits '3' and '4'.
            case 3:
                cursorPos = AppMain.moveCursor(totalItems, cursorPos, 5, true);
                break;

            case 4:
                cursorPos = AppMain.moveCursor(totalItems, cursorPos, 6, true);
                break;
        }

        return cursorPos;
    }

    /**
     * Only 'A'..'Z' and '0'..'9' pass; an empty name returns true.
     */
    private static boolean isAlphanumericName() {
        for (int i = 0; i < AppMain.charMap.text.length(); i++) {
            if ((AppMain.charMap.text.charAt(i) < 'A' || AppMain.charMap.text.charAt(i) > 'Z')
                && (AppMain.charMap.text.charAt(i) < '0' || AppMain.charMap.text.charAt(i) > '9')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Entry point for every key press while a panel is open.
     */
    public final void handleKey(char key) {
        handled: {
            closePanel: {
                backToMap: {
                    skillPanel: {
                        listPanel: {
                            switch (screen) {
                                case -41:
                                    if (key == '\u0001') {
                                        if (!CityGame.onWorldMap) {
                                            CityGame.mode = 3;
                                            CityGame.queueState(29, -1);
                                            break closePanel;
                                        }
                                        CityGame.mode = 7;
                                        CityGame.queueState(12, -1);
                                        CityGame.busy = false;
                                        GameCanvas.highlightRed = false;
                                        GameCanvas.showSelection = false;
                                        CityGame.eventRunning = false;
                                    }
                                    break handled;
                                case -40:
                                    switch (key) {
                                        case '\u0001':
                                            if (!CityGame.inMainMenu) {
                                                if (CityGame.onWorldMap) {
                                                    CityGame.mode = 7;
                                                    CityGame.queueState(12, -1);
                                                    return;
                                                }
                                                CityGame.redraw = false;
                                            }
                                            CityGame.startTransition(1000, 24, -18, 8, false);
                                            setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
                                            return;
                                        default:
                                            break backToMap;
                                    }
                                case -39:
                                    if (key == '\u0001') {
                                        if (CityGame.inMainMenu) {
                                            CityGame.startTransition(1000, 24, -18, 8, false);
                                            setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
                                            CityGame.eventRunning = false;
                                        } else {
                                            openScreen(-41, 5);
                                            titleIndex = 109;
                                            CityGame.enterState(24, -1);
                                        }
                                    }
                                    break handled;
                                case -38:
                                    if (key != '\0' && key != '\u0002' && key == '\u0001') {
                                        AppMain.charMap.setTextEntryMode(false);
                                        CityGame.queueState(29, -1);
                                    }
                                    break handled;
                                case -37:
                                    if (key == '\u0001') {
                                        openScreen(-36, 10);
                                        CityGame.enterState(93, -1);
                                        return;
                                    }
                                    break handled;
                                case -36:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        if (key == '\u0001') {
                                            CityGame.screenState = 1;
                                            CityGame.queueState(12, -1);
                                            return;
                                        }
                                        break handled;
                                    }
                                    if (CityGame.nameTable[selectedRow] == null) {
                                        return;
                                    }
                                    this.selectedContact = selectedRow;
                                    openScreen(-37, 2);
                                    CityGame.enterState(24, 1);
                                    return;
                                case -35:
                                    if (key == '\u0001') {
                                        openScreen(0, 8);
                                        CityGame.enterState(24, -1);
                                    }
                                    break handled;
                                case -34:
                                    switch (key) {
                                        case '\u0001':
                                            if (CityGame.inMainMenu) {
                                                openScreen(-40, 2);
                                                CityGame.enterState(23, -1);
                                                return;
                                            }
                                            if (CityGame.onWorldMap) {
                                                CityGame.mode = 7;
                                                CityGame.queueState(12, -1);
                                                return;
                                            }
                                            CityGame.redraw = false;
                                            CityGame.startTransition(1000, 24, -18, 8, false);
                                            setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
                                            return;
                                        default:
                                            break handled;
                                    }
                                case -33:
                                    switch (key) {
                                        case '\u0001':
                                            openScreen(-29, 3);
                                            CityGame.enterState(23, -1);
                                            break;
                                        case '\u0003':
                                        case '4':
                                            gridCursor = moveGridCursor(gridPageCount, gridCursor, '\u0003');
                                            return;
                                        case '\u0004':
                                        case '6':
                                            gridCursor = moveGridCursor(gridPageCount, gridCursor, '\u0004');
                                            return;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case -32:
                                    {
                                        if (key == '\u0001') {
                                            CityGame.mode = 3;
                                            CityGame.queueState(29, -1);
                                            break closePanel;
                                        }
                                        if (key != '\u0002' && key != '\0' && key != '5') {
                                            break handled;
                                        }
                                        moneyAtPurchase = CityGame.money;
                                        int requested = selectedRow;
                                        int tier = requested > AppMain.tierThresholds.length - 1 ? AppMain.tierThresholds.length - 1 : requested;
                                        int nextState;
                                        if (CityGame.factionMark >= AppMain.tierThresholds[tier]) {
                                            if (moneyAtPurchase >= CityGame.costTable[tier] * 100) {
                                                bankTier = tier;
                                                // Write the price digits into the price label.
                                                if (CityGame.costTable[tier] > 99) {
                                                    AppMain.langStrings[275][1] = (char) (CityGame.costTable[tier] * 10 % 10000 / 1000 + 48);
                                                } else {
                                                    AppMain.langStrings[275][1] = ' ';
                                                }
                                                AppMain.langStrings[275][2] = (char) (CityGame.costTable[tier] * 10 % 1000 / 100 + 48);
                                                AppMain.langStrings[275][3] = (char) (CityGame.costTable[tier] * 10 % 100 / 10 + 48);
                                                AppMain.langStrings[275][4] = (char) (CityGame.costTable[tier] * 10 % 10 + 48);
                                                openScreen(31, 0);
                                                nextState = 85;
                                            } else {
                                                openScreen(32, 0);
                                                nextState = 86;
                                            }
                                        } else {
                                            openScreen(35, 0, 0, 0, 0, 0, 0, 0, 0, 358, 253, false);
                                            nextState = 74;
                                        }
                                        CityGame.enterState(nextState, 1);
                                        break handled;
                                    }
                                case -31:
                                    {
                                        int previous = selectedRow;
                                        switch (key) {
                                            case '\0':
                                            case '\u0001':
                                            case '\u0002':
                                            case '5':
                                                CityGame.mode = 3;
                                                CityGame.queueState(29, -1);
                                                CityGame.busy = false;
                                                break;
                                            case '\u0005':
                                            case '2':
                                                lastFlashTime = CityGame.nowMillis;
                                                pressedArrow = 0;
                                                if (previous - 1 >= 0) {
                                                    selectedRow--;
                                                    return;
                                                }
                                                break;
                                            case '\u0006':
                                            case '8':
                                                lastFlashTime = CityGame.nowMillis;
                                                pressedArrow = 2;
                                                if (previous + 1 < itemCount - 3) {
                                                    selectedRow = previous + 1;
                                                    return;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        return;
                                    }
                                case -29:
                                    if (key == '\u0001') {
                                        if (CityGame.onWorldMap) {
                                            openScreen(0, 8);
                                            CityGame.enterState(23, -1);
                                            return;
                                        }
                                        CityGame.mode = 3;
                                        CityGame.queueState(29, -1);
                                        return;
                                    }
                                    break handled;
                                case -28:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                            {
                                                CityGame.paletteDirty = false;
                                                CityGame.menuWait = false;
                                                AppMain.colorScheme = selectedRow * 6;
                                                CityGame.schemeIndex = selectedRow;
                                                AppMain.backdropSheet.setVariant(CityGame.schemeIndex);
                                                CityGame.schemeIndex = selectedRow;
                                                GameCanvas.rowImage = AppMain.images[19 + CityGame.schemeIndex];
                                                setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
                                                Graphics graphics = AppMain.minimap.getGraphics();
                                                AppMain.minimap.getGraphics();
                                                drawBevelFrame(graphics, 2, 2, 78, 79);
                                                CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 4));
                                                ResourceLoader loader;
                                                String imageName;
                                                switch (selectedRow) {
                                                    case 0:
                                                        loader = ResourceLoader.getInstance();
                                                        imageName = "28.png";
                                                        break;
                                                    case 1:
                                                        loader = ResourceLoader.getInstance();
                                                        imageName = "34.png";
                                                        break;
                                                    case 2:
                                                        loader = ResourceLoader.getInstance();
                                                        imageName = "33.png";
                                                        break;
                                                    default:
                                                        break handled;
                                                }
                                                GameCanvas.panelImage = loader.loadImage(imageName);
                                                break;
                                            }
                                        case '\u0001':
                                            if (AppMain.dataLoaded) {
                                                openScreen(-18, 8);
                                                setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
                                                CityGame.queueState(23, -1);
                                                break;
                                            }
                                            openScreen(-27, 8);
                                            setButtonPositions(-1, -1, 116, 106, -1, -1, 53, 106);
                                            CityGame.enterState(72, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case -27:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            CityGame.level = selectedRow % 2 + 1;
                                            CityGame.gangType = selectedRow / 2;
                                            AppMain.troopSheet = new MidiPlayer(ResourceLoader.getInstance()
                                                    .readBytes(String.valueOf(4 + CityGame.gangType) + ".aej"), new int[]{0}, false, 5000);
                                            CityGame.enterState(73, 1);
                                            openScreen(-28, 3);
                                            setButtonPositions(83, 87, -1, -1, 83, 139, -1, -1);
                                            break;
                                        case '\u0001':
                                            GameCanvas.screen.openScreen(24, 0, 0, 0, 0, 0, 0, 0, 0, 144, 145, false);
                                            CityGame.returnScreen = -27;
                                            lastMode = 72;
                                            returnRowCount = 8;
                                            CityGame.enterState(74, 1);
                                            CityGame.screenState = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case -26:
                                case 39:
                                    if (key == '\u0001' || key == '5' || key == '\0' || key == '\u0002') {
                                        openScreen(-29, 3);
                                        CityGame.enterState(23, -1);
                                    }
                                    if (screen == -26) {
                                        int direction;
                                        switch (key) {
                                            case '\u0003':
                                            case '4':
                                                direction = 5;
                                                break;
                                            case '\u0004':
                                            case '6':
                                                direction = 6;
                                                break;
                                            default:
                                                return;
                                        }
                                        selectedRow = AppMain.moveCursor(itemCount, selectedRow, direction, true);
                                        hoverOwner = CityGame.findOwnedIndex(CityGame.ownedCities[selectedRow * 10 + 0], CityGame.ownedCities[selectedRow * 10 + 1]);
                                    }
                                    return;
                                case -25:
                                case -5:
                                case -2:
                                    switch (key) {
                                        case '\u0001':
                                            CityGame.mode = 3;
                                            CityGame.queueState(29, -1);
                                            GameCanvas.exitChoice = 0;
                                            break closePanel;
                                        default:
                                            break handled;
                                    }
                                case -24:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            {
                                                byte type = (byte) (CityGame.buildings[CityGame.selectedIndex + 8] - 1);
                                                byte oldValue = AppMain.buildingTable[type * 18 + CityGame.buildings[CityGame.selectedIndex + 6 + skillSlot] * 6
                                                        + (skillSlot == 0 ? 0 : 4)];
                                                byte newValue = AppMain.buildingTable[type * 18 + selectedRow * 6 + (skillSlot == 0 ? 0 : 4)];
                                                if ((byte) (CityGame.buildings[CityGame.selectedIndex + 10] - oldValue + newValue) < 0) {
                                                    CityGame.buildings[CityGame.selectedIndex + 10] = 0;
                                                }
                                                CityGame.buildings[CityGame.selectedIndex + 6 + skillSlot] = (byte) selectedRow;
                                                openScreen(-17, 2);
                                                CityGame.enterState(55, -1);
                                                return;
                                            }
                                        case '\u0001':
                                            openScreen(-17, 2);
                                            CityGame.enterState(55, -1);
                                            return;
                                        default:
                                            break skillPanel;
                                    }
                                case -23:
                                    if (key == '\u0001') {
                                        CityGame.mode = 7;
                                        CityGame.queueState(12, -1);
                                        break closePanel;
                                    }
                                    if (key != '\0' && key != '5' && key != '\u0002') {
                                        break handled;
                                    }
                                    sourceCol = CityGame.ownedCities[selectedRow * 10 + 0];
                                    sourceRow = CityGame.ownedCities[selectedRow * 10 + 1];
                                    GameCanvas.selectedCityIndex = selectedRow;
                                    for (int slot = 0; slot < 4; slot++) {
                                        CityGame.selectedLevels[slot] = CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + slot];
                                    }
                                    openScreen(16, 0);
                                    CityGame.enterState(45, 1);
                                    cursorCellX = CityGame.cursorPos[0] / 25;
                                    cursorCellY = CityGame.cursorPos[1] / 25;
                                    itemCount = 0;
                                    break handled;
                                case -22:
                                    break backToMap;
                                case -20:
                                    if (key == '\u0001') {
                                        if (CityGame.inMainMenu) {
                                            openScreen(-40, 2);
                                            CityGame.enterState(23, -1);
                                        } else {
                                            openScreen(-41, 5);
                                            CityGame.enterState(23, -1);
                                        }
                                    }
                                    break handled;
                                case -17:
                                    break skillPanel;
                                case -16:
                                case -12:
                                case 6:
                                    break listPanel;
                                case -14:
                                    if (key == '\u0001') {
                                        CityGame.mode = 3;
                                        CityGame.queueState(29, -1);
                                        break handled;
                                    }
                                    break listPanel;
                                case -4:
                                    if (key == '\u0001') {
                                        openScreen(-5, 4);
                                        CityGame.enterState(49, 1);
                                    }
                                    break handled;
                                case -3:
                                    {
                                        int nextState;
                                        int direction;
                                        switch (key) {
                                            case '\0':
                                            case '\u0002':
                                            case '5':
                                                openScreen(10, 0);
                                                nextState = 47;
                                                direction = 1;
                                                break;
                                            case '\u0001':
                                                openScreen(-2, 2);
                                                nextState = 23;
                                                direction = -1;
                                                break;
                                            default:
                                                break handled;
                                        }
                                        CityGame.enterState(nextState, direction);
                                        break handled;
                                    }
                                case -1:
                                    if (key == '\u0001') {
                                        CityGame.mode = 7;
                                        CityGame.queueState(12, -1);
                                        break closePanel;
                                    }
                                    if (key != '\0' && key != '5' && key != '\u0002') {
                                        break handled;
                                    }
                                    sourceCol = CityGame.ownedCities[selectedRow * 10 + 0];
                                    sourceRow = CityGame.ownedCities[selectedRow * 10 + 1];
                                    GameCanvas.selectedCityIndex = selectedRow;
                                    openScreen(8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 104, false);
                                    CityGame.enterState(45, 1);
                                    cursorCellX = CityGame.cursorPos[0] / 25;
                                    cursorCellY = CityGame.cursorPos[1] / 25;
                                    itemCount = 0;
                                    break handled;
                                case 0:
                                    if (key == '\u0001') {
                                        CityGame.busy = false;
                                        CityGame.mode = 7;
                                        CityGame.queueState(12, -1);
                                        GameCanvas.exitChoice = 1;
                                        GameCanvas.exitTime = CityGame.nowMillis;
                                    }
                                    break handled;
                                case 4:
                                case 7:
                                case 8:
                                case 16:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            if (screen == 7) {
                                                int gold = CityGame.money;
                                                int total = 0;
                                                for (int slot = 0; slot < 4; slot++) {
                                                    total += troopCounts[slot];
                                                }
                                                if (total > 0) {
                                                    if (gold >= transferCost) {
                                                        sourceCol = CityGame.homePos[0] / 25;
                                                        sourceRow = CityGame.homePos[1] / 25;
                                                        int site = CityGame.findOwnedIndex(sourceCol, sourceRow);
                                                        for (int slot = 0; slot < 4; slot++) {
                                                            troopCounts[slot] += CityGame.cityLevels[site * 6 + 2 + slot];
                                                        }
                                                        CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 6));
                                                        CityGame.addCityValue(-transferCost, site);
                                                        pendingCost = transferCost;
                                                    } else {
                                                        openScreen(66, 0);
                                                        CityGame.enterState(86, 1);
                                                        CityGame.hudVisible = false;
                                                    }
                                                }
                                                AppMain.saveRecord("money", CityGame.intToBytes(CityGame.money), 0);
                                                break;
                                            }
                                            if (screen == 8) {
                                                if (sumSiteTroops() <= 0) {
                                                    openScreen(38, 0, 0, 0, 0, 0, 0, 0, 0, 330, 253, false);
                                                    CityGame.enterState(74, 1);
                                                    CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 0));
                                                    CityGame.hudVisible = true;
                                                    CityGame.eventRunning = true;
                                                    GameCanvas.showSelection = false;
                                                    break;
                                                }
                                                if (sumTroopCounts() >= 1) {
                                                    CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 0));
                                                    CityGame.eventRunning = false;
                                                    GameCanvas.showSelection = false;
                                                }
                                                break;
                                            }
                                            if (screen == 16) {
                                                int cell = CityGame.cursorPos[1] / 25 * 25 + CityGame.cursorPos[0] / 25;
                                                if ((CityGame.cellGrid[cell * 6 + 5] >> 4 & 1) == 1) {
                                                    openScreen(38, 0, 0, 0, 0, 0, 0, 0, 0, 291, 253, false);
                                                    CityGame.queueState(74, 1);
                                                } else if (sumSiteTroops() <= 0) {
                                                    openScreen(38, 0, 0, 0, 0, 0, 0, 0, 0, 330, 253, false);
                                                    CityGame.enterState(74, 1);
                                                    CityGame.eventRunning = true;
                                                    GameCanvas.showSelection = false;
                                                    CityGame.hudVisible = true;
                                                    CityGame.depotMode = true;
                                                    CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 7));
                                                } else if (sumTroopCounts() >= 1) {
                                                    CityGame.eventRunning = false;
                                                    CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 7));
                                                    GameCanvas.showSelection = false;
                                                } else {
                                                    openScreen(50, 0, 0, 0, 0, 0, 0, 0, 0, 365, 253, false);
                                                    CityGame.enterState(74, 1);
                                                }
                                            }
                                            break;
                                        case '\u0001':
                                            if (screen != 7) {
                                                // Put the picked amounts back into the site's stock.
                                                for (int slot = 0; slot < troopCounts.length; slot++) {
                                                    CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + slot] += troopCounts[slot];
                                                }
                                            }
                                            if (screen == 8) {
                                                CityGame.busy = false;
                                                CityGame.queueState(12, -1);
                                                return;
                                            }
                                            if (screen == 16) {
                                                CityGame.busy = false;
                                                CityGame.queueState(12, -1);
                                                return;
                                            }
                                            if (screen == 7) {
                                                CityGame.mode = 3;
                                                CityGame.queueState(29, -1);
                                                CityGame.busy = false;
                                            }
                                            break;
                                        case '\u0003':
                                        case '4':
                                            if (selectedRow - 1 >= 0) {
                                                selectedRow--;
                                            }
                                            break;
                                        case '\u0004':
                                        case '6':
                                            if (selectedRow + 1 < 4) {
                                                selectedRow++;
                                            }
                                            break;
                                        case '\u0005':
                                        case '2':
                                            if (screen == 7) {
                                                if (troopCounts[selectedRow] - 1 >= 0) {
                                                    troopCounts[selectedRow]--;
                                                    transferTotal--;
                                                    transferCost -= AppMain.troopPrices[3 - selectedRow] * 100;
                                                }
                                                break;
                                            }
                                            if (screen == 8) {
                                                if (troopCounts[selectedRow] - 1 >= 0) {
                                                    CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + selectedRow]++;
                                                    troopCounts[selectedRow]--;
                                                    transferTotal--;
                                                }
                                                break;
                                            }
                                            if (screen == 16 && troopCounts[selectedRow] - 1 >= 0) {
                                                CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + selectedRow]++;
                                                troopCounts[selectedRow]--;
                                                transferTotal--;
                                            }
                                            break;
                                        case '\u0006':
                                        case '8':
                                            if (screen == 7) {
                                                if (transferTotal + cityValueTotal < 50) {
                                                    troopCounts[selectedRow]++;
                                                    transferTotal++;
                                                    transferCost += AppMain.troopPrices[3 - selectedRow] * 100;
                                                    break;
                                                }
                                                screen = 33;
                                                headerTextId = 279;
                                                bodyTextId = 279;
                                                titleIndex = 274;
                                                CityGame.enterState(74, 1);
                                                CityGame.hudVisible = false;
                                                return;
                                            }
                                            if (screen == 8) {
                                                if (CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + selectedRow] - 1 >= 0) {
                                                    CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + selectedRow]--;
                                                    troopCounts[selectedRow]++;
                                                    transferTotal++;
                                                }
                                                break;
                                            }
                                            if (screen == 16 && CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + selectedRow] - 1 >= 0) {
                                                CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + selectedRow]--;
                                                troopCounts[selectedRow]++;
                                                transferTotal++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case 9:
                                case 17:
                                    if (key != '\u0006' && key != '\u0005' && key != '2' && key != '8') {
                                        CityGame.mode = 7;
                                        CityGame.busy = false;
                                        CityGame.queueState(12, -1);
                                        break handled;
                                    }
                                    scrollSelection(key);
                                    break handled;
                                case 10:
                                    switch (key) {
                                        case '\u0005':
                                        case '\u0006':
                                        case '2':
                                        case '8':
                                            scrollSelection(key);
                                            break handled;
                                        default:
                                            CityGame.queueState(29, -1);
                                            break closePanel;
                                    }
                                case 11:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            CityGame.mode = 3;
                                            GameCanvas.screenState = 29;
                                            CityGame.screenState = 0;
                                            CityGame.busy = false;
                                            CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 19));
                                            break;
                                        case '\u0001':
                                            openScreen(-4, 2, 94, 67, 50, 50, unitIcons[selectedStat], unitIcons[selectedStat] / 8 * 50, 1, 111, 116, false);
                                            CityGame.enterState(48, -1);
                                            break;
                                        case '\u0005':
                                        case '2':
                                            if (extraDays + CityGame.statTable[selectedStat] / 24 >= 4) {
                                                return;
                                            }
                                            int price = AppMain.investPrices[selectedStat] * 1000;
                                            if (investAmount + price <= 100000 && investAmount + price <= CityGame.money) {
                                                investAmount += price;
                                            } else {
                                                openScreen(63, 0, 0, 0, 0, 0, 0, 0, 0, 352, 253, false);
                                                CityGame.enterState(74, 1);
                                            }
                                            extraDays = investAmount / (AppMain.investPrices[selectedStat] * 1000);
                                            break;
                                        case '\u0006':
                                        case '8':
                                            if (investAmount > 0) {
                                                investAmount -= AppMain.investPrices[selectedStat] * 1000;
                                            }
                                            extraDays = investAmount / (AppMain.investPrices[selectedStat] * 1000);
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case 12:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            {
                                                // Drop buildings that no longer stand on an owned site.
                                                for (int slot = 0; slot < 30; slot++) {
                                                    if (CityGame.findOwnedIndex(CityGame.buildings[slot * 11 + 0], CityGame.buildings[slot * 11 + 1]) == -1) {
                                                        CityGame.buildings[slot * 11 + 0] = -1;
                                                        CityGame.buildings[slot * 11 + 1] = -1;
                                                        CityGame.buildings[slot * 11 + 9] = 0;
                                                    }
                                                }
                                                CityGame.mode = 3;
                                                CityGame.queueState(29, -1);
                                                CityGame.busy = false;
                                                int firstSlot = CityGame.findFreeSlot();
                                                for (int attempt = 0; attempt < 3; attempt++) {
                                                    int base = firstSlot + attempt * 11;
                                                    if (CityGame.buildings[base + 9] == 0) {
                                                        int blockX = CityGame.cursorPos[0] / 77;
                                                        int blockY = CityGame.cursorPos[1] / 97;
                                                        CityGame.buildings[base + 2] = (byte) blockX;
                                                        CityGame.buildings[base + 3] = (byte) blockY;
                                                        int sectorX = CityGame.cursorPos[0] / 231;
                                                        int sectorY = CityGame.cursorPos[1] / 194;
                                                        int cellX = blockX % 3;
                                                        int cellY = blockY % 2;
                                                        int tileRow = GameCanvas.boardOffset / 6 / 25;
                                                        int tileCol = GameCanvas.boardOffset / 6 % 25;
                                                        CityGame.buildings[base + 0] = (byte) tileCol;
                                                        CityGame.buildings[base + 1] = (byte) tileRow;
                                                        CityGame.buildings[base + 6] = 1;
                                                        CityGame.buildings[base + 7] = 1;
                                                        CityGame.buildings[base + 10] = (byte) (AppMain.buildingTable[buildType * 18 + CityGame.buildings[base + 6] * 6 + 0]
                                                                + AppMain.buildingTable[buildType * 18 + CityGame.buildings[base + 6] * 6 + 4]);
                                                        CityGame.buildings[base + 1] = (byte) tileRow;
                                                        CityGame.buildings[base + 9] = 1;
                                                        CityGame.buildings[base + 8] = (byte) (buildType + 1);
                                                        // Low 5 bits of the cell hold the building type.
                                                        GameCanvas.cellTypes[(sectorY * 2 + sectorX) * 6 + (cellY * 3 + cellX)] = (byte) (GameCanvas.cellTypes[(sectorY
                                                                * 2 + sectorX) * 6 + (cellY * 3 + cellX)] & 0xe0 | buildType + 1 & 0x1f);
                                                        attempt = 3;
                                                        CityGame.money -= AppMain.buildingPrices[buildType] * 100;
                                                    }
                                                }
                                                break;
                                            }
                                        case '\u0001':
                                            openScreen(-14, 3);
                                            CityGame.enterState(24, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case 14:
                                    switch (key) {
                                        case '\0':
                                        case '\u0001':
                                        case '\u0002':
                                        case '5':
                                            GameCanvas.screen.openScreen(-16, 2, 93, 67, 50, 50, CityGame.purchaseCosts[GameCanvas.hoverType - 1], 0, 1, 115, 117 + GameCanvas.hoverType - 1,
                                                    false);
                                            CityGame.enterState(48, -1);
                                            return;
                                        default:
                                            break handled;
                                    }
                                case 19:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            CityGame.pushState(altPage, altSubState, -1, altGameState);
                                            return;
                                        case '\u0001':
                                            CityGame.pushState(lastMode, returnSubState, -1, altGameState);
                                            return;
                                        default:
                                            if (!acceptEnabled && (key == '\u0001' || key == '\0')) {
                                                CityGame.pushState(lastMode, returnSubState, -1, altGameState);
                                                return;
                                            }
                                            scrollSelection(key);
                                            break handled;
                                    }
                                case 20:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            if (screen == 20) {
                                                if (Loader.mode == 1) {
                                                    Loader.resetState();
                                                }
                                                openScreen(21, 0);
                                                setText(AppMain.langStrings[24]);
                                                CityGame.enterState(76, 1);
                                                CityGame.busy = true;
                                            }
                                            return;
                                        case '\u0001':
                                        case '\t':
                                            if (CityGame.inMainMenu) {
                                                GameCanvas.screen.openScreen(24, 0, 0, 0, 0, 0, 0, 0, 0, 144, 145, false);
                                                CityGame.enterState(74, 1);
                                                CityGame.screenState = 1;
                                                return;
                                            }
                                            if (CityGame.onWorldMap) {
                                                CityGame.busy = false;
                                                CityGame.eventRunning = false;
                                                AppMain.gameData.pending = false;
                                                CityGame.mode = 7;
                                                CityGame.queueState(12, -1);
                                                return;
                                            }
                                            if (CityGame.phase == 0) {
                                                GameCanvas.screenState = 15;
                                                CityGame.screenState = 0;
                                                CityGame.busy = false;
                                                CityGame.eventRunning = false;
                                                AppMain.gameData.pending = false;
                                                CityGame.onWorldMap = true;
                                                CityGame.cursorPos[0] = CityGame.homePos[0];
                                                CityGame.cursorPos[1] = CityGame.homePos[1];
                                                CityGame.scrollPos[0] = CityGame.startPos[0];
                                                CityGame.scrollPos[1] = CityGame.startPos[1];
                                                CityGame.lastPos[0] = CityGame.defaultPos[0];
                                                CityGame.lastPos[1] = CityGame.defaultPos[1];
                                                return;
                                            }
                                            return;
                                        default:
                                            scrollSelection(key);
                                            return;
                                    }
                                case 21:
                                    if (key == '\u0001') {
                                        openScreen(59, 0, 0, 0, 0, 0, 0, 0, 0, 331, 253, false);
                                        CityGame.enterState(74, 1);
                                        return;
                                    }
                                    break handled;
                                case 22:
                                    returnToPrevious();
                                    return;
                                case 23:
                                    MultiTapInput.longLimit = true;
                                    switch (key) {
                                        case '\0':
                                            if (AppMain.charMap.text.length() >= 3) {
                                                CityGame.screenState = 1;
                                                returnRowCount = 8;
                                                AppMain.charMap.setTextEntryMode(false);
                                                CityGame.returnScreen = -27;
                                                CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 3));
                                                CityGame.inMainMenu = true;
                                                CityGame.eventRunning = false;
                                            }
                                            break;
                                        case '\u0001':
                                            {
                                                if (AppMain.charMap.text.length() == 0) {
                                                    AppMain.charMap.setTextEntryMode(false);
                                                    GameCanvas.screen.openScreen(24, 0, 0, 0, 0, 0, 0, 0, 0, 357, 145, false);
                                                    CityGame.returnScreen = 23;
                                                    lastMode = 70;
                                                    CityGame.enterState(74, 1);
                                                    CityGame.screenState = 1;
                                                    break;
                                                }
                                                AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                                break;
                                            }
                                        case '\t':
                                            if (AppMain.charMap.text.length() >= 1) {
                                                AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case 24:
                                    switch (key) {
                                        case '\0':
                                            // Back to the panel, unless a login is still without its reply: then
                                            // "Connecting..." runs the step again.
                                            if (!Loader.waiting && !Loader.reconnecting) {
                                                AppMain.charMap.setTextEntryMode(CityGame.returnScreen == 23 || CityGame.returnScreen == 27);
                                                CityGame.enterState(lastMode, -1);
                                                openScreen(CityGame.returnScreen, returnRowCount);
                                                break;
                                            }
                                            AppMain.charMap.setTextEntryMode(false);
                                            GameCanvas.screen.openScreen(20, 0, 0, 0, 0, 0, 0, 0, 0, 24, 153, false);
                                            CityGame.screenState = 1;
                                            CityGame.queueState(76, 1);
                                            break;
                                        case '\u0001':
                                            if (CityGame.inMainMenu) {
                                                GameCanvas.running = false;
                                                AppMain.state = 6;
                                                break;
                                            }
                                            if (CityGame.onWorldMap) {
                                                returnToPrevious();
                                                break;
                                            }
                                            returnToPrevious();
                                            break;
                                        default:
                                            break;
                                    }
                                    scrollSelection(key);
                                    return;
                                case 26:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            if (CityGame.inMainMenu) {
                                                if (previousPanel == -27) {
                                                    AppMain.charMap.setTextEntryMode(true);
                                                    CityGame.hudVisible = true;
                                                    CityGame.useAnim = true;
                                                    openScreen(23, 0);
                                                    CityGame.enterState(70, 1);
                                                    return;
                                                }
                                                if (!Loader.ready) {
                                                    AppMain.charMap.setTextEntryMode(false);
                                                    GameCanvas.screen.openScreen(24, 0, 0, 0, 0, 0, 0, 0, 0, 144, 145, false);
                                                } else {
                                                    if (Loader.ready) {
                                                        AppMain.charMap.setTextEntryMode(true);
                                                        CityGame.returnScreen = 27;
                                                        Loader.ready = false;
                                                        AppMain.charMap.text = Loader.logBuffer;
                                                        CityGame.screenState = 1;
                                                        GameCanvas.screen.setReturnTargets(1, 1, 1000, 1000, 70, 74, 23, 24, 0, 0);
                                                        if (CityGame.returnScreen == 27) {
                                                            openScreen(27, 0);
                                                            CityGame.hudVisible = true;
                                                            CityGame.useAnim = true;
                                                        } else {
                                                            GameCanvas.screen.openScreen(20, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
                                                        }
                                                        CityGame.enterState(70, 1);
                                                        return;
                                                    }
                                                    if (previousPanel == 23) {
                                                        AppMain.charMap.setTextEntryMode(true);
                                                        CityGame.returnScreen = 27;
                                                        lastMode = 70;
                                                    } else if (previousPanel == -27) {
                                                        AppMain.charMap.setTextEntryMode(true);
                                                        CityGame.returnScreen = 24;
                                                        lastMode = 74;
                                                    }
                                                }
                                                CityGame.enterState(74, 1);
                                                CityGame.screenState = 1;
                                                break;
                                            }
                                            if (previousPanel == 27) {
                                                CityGame.returnScreen = 24;
                                                lastMode = 74;
                                                break;
                                            }
                                            openScreen(21, 0);
                                            CityGame.enterState(76, 1);
                                            break;
                                        case '\u0001':
                                            if (CityGame.inMainMenu) {
                                                if (previousPanel == -27) {
                                                    AppMain.charMap.setTextEntryMode(true);
                                                    openScreen(23, 0);
                                                    CityGame.enterState(70, 1);
                                                    return;
                                                }
                                                AppMain.charMap.setTextEntryMode(false);
                                                GameCanvas.screen.openScreen(24, 0, 0, 0, 0, 0, 0, 0, 0, 144, 145, false);
                                                if (previousPanel == 23) {
                                                    CityGame.returnScreen = 27;
                                                    lastMode = 70;
                                                } else if (previousPanel == -28) {
                                                    CityGame.returnScreen = 23;
                                                    lastMode = 70;
                                                } else if (previousPanel == -27) {
                                                    CityGame.returnScreen = 23;
                                                    lastMode = 70;
                                                } else if (previousPanel == 27) {
                                                    CityGame.returnScreen = 24;
                                                    lastMode = 74;
                                                }
                                                CityGame.enterState(74, 1);
                                                CityGame.screenState = 1;
                                                break;
                                            }
                                            returnToAlternate();
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case 27:
                                    MultiTapInput.shortLimit = true;
                                    switch (key) {
                                        case '\0':
                                            if (AppMain.charMap.text.length() >= 3 && isAlphanumericName()) {
                                                CityGame.screenState = 1;
                                                CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 5));
                                                CityGame.eventRunning = false;
                                                AppMain.charMap.setKeys(" 0^.-\u00bf?\u00a1!\\:;/()1^ABC\u00c1\u00c42^DEF\u00c9\u00cb3^GHI\u00cd\u00cf4^JKL5^MNO\u00d1\u00d3\u00d66^PQRS7^TUV\u00da\u00dc8^WXYZ9^#^*");
                                                break;
                                            }
                                            openScreen(62, 0, 0, 0, 0, 0, 0, 0, 0, 341, 253, false);
                                            CityGame.queueState(74, 1);
                                            AppMain.charMap.setTextEntryMode(false);
                                            return;
                                        case '\u0001':
                                            {
                                                if (AppMain.charMap.text.length() == 0) {
                                                    AppMain.charMap.setTextEntryMode(false);
                                                    GameCanvas.screen.openScreen(24, 0, 0, 0, 0, 0, 0, 0, 0, 144, 145, false);
                                                    CityGame.returnScreen = 27;
                                                    lastMode = 70;
                                                    CityGame.enterState(74, 1);
                                                    CityGame.screenState = 1;
                                                    break;
                                                }
                                                AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                                break;
                                            }
                                        case '\t':
                                            if (AppMain.charMap.text.length() >= 1) {
                                                AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case 28:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            GameCanvas.screenState = 79;
                                            break;
                                        case '\u0005':
                                        case '\u0006':
                                        case '2':
                                        case '8':
                                            scrollSelection(key);
                                            return;
                                        default:
                                            break;
                                    }
                                    if (GameCanvas.screenState == 79) {
                                        if (key == '\u0002' || key == '\0' || key == '\u0001' || key == '5') {
                                            CityGame.redraw = true;
                                            CityGame.screenState = returnGameState;
                                            screen = previousPanel;
                                            CityGame.mode = returnSubState;
                                            GameCanvas.screenState = lastMode;
                                            // The screen behind wraps its own text again, not the message's.
                                            GameCanvas.textLines = null;
                                            itemCount = returnRowCount;
                                            CityGame.eventRunning = false;
                                        }
                                        return;
                                    }
                                    CityGame.redraw = true;
                                    CityGame.screenState = returnGameState;
                                    screen = previousPanel;
                                    CityGame.mode = returnSubState;
                                    GameCanvas.screenState = lastMode;
                                    GameCanvas.textLines = null;
                                    itemCount = returnRowCount;
                                    CityGame.eventRunning = false;
                                    return;
                                case 29:
                                    if (key == '\u0001' || key == '\0') {
                                        showMarkers = false;
                                        CityGame.hudVisible = true;
                                        CityGame.eventRunning = false;
                                        CityGame.queueState(12, -1);
                                    }
                                    return;
                                case 30:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            CityGame.mode = 3;
                                            CityGame.queueState(29, -1);
                                            CityGame.busy = false;
                                            CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 15));
                                            break;
                                        case '\u0001':
                                            CityGame.mode = 3;
                                            CityGame.queueState(29, -1);
                                            CityGame.busy = false;
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case 31:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            if (CityGame.costTable[bankTier] * 100 <= CityGame.money) {
                                                CityGame.mode = 3;
                                                CityGame.queueState(29, -1);
                                                CityGame.busy = false;
                                                CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 14));
                                            } else {
                                                openScreen(35, 0, 0, 0, 0, 0, 0, 0, 0, 352, 253, false);
                                                CityGame.enterState(74, 1);
                                            }
                                            AppMain.saveRecord("money", CityGame.intToBytes(CityGame.money), 0);
                                            return;
                                        case '\u0001':
                                            openScreen(-32, 10);
                                            setButtonPositions(83, 101, -1, -1, 83, 147, -1, -1);
                                            CityGame.enterState(83, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case 32:
                                    if (key != '\u0001' && key != '\0') {
                                        break handled;
                                    }
                                    openScreen(-32, 10);
                                    setButtonPositions(83, 101, -1, -1, 83, 147, -1, -1);
                                    CityGame.enterState(83, -1);
                                    break handled;
                                case 33:
                                    if (key == '\u0001' || key == '\0') {
                                        screen = 7;
                                        CityGame.hudVisible = true;
                                        CityGame.enterState(27, -1);
                                    }
                                    return;
                                case 34:
                                    if (key != '\u0001' && key != '\0') {
                                        break handled;
                                    }
                                    openScreen(7, 0);
                                    CityGame.enterState(27, -1);
                                    break closePanel;
                                case 35:
                                    if (key != '\u0001' && key != '\0' && key != '5' && key != '\u0002') {
                                        scrollSelection(key);
                                        break handled;
                                    }
                                    CityGame.mode = 3;
                                    GameCanvas.screenState = 29;
                                    CityGame.screenState = 0;
                                    CityGame.busy = false;
                                    CityGame.eventRunning = false;
                                    return;
                                case 36:
                                case 50:
                                    if (key == '\u0001' || key == '\0' || key == '5' || key == '\u0002') {
                                        CityGame.mode = 7;
                                        GameCanvas.screenState = 12;
                                        CityGame.screenState = 0;
                                        CityGame.busy = false;
                                        GameCanvas.highlightRed = false;
                                        GameCanvas.showSelection = false;
                                        CityGame.eventRunning = false;
                                    }
                                    scrollSelection(key);
                                    return;
                                case 37:
                                    switch (key) {
                                        case '\0':
                                            CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 17));
                                            CityGame.eventRunning = false;
                                            break;
                                        case '\u0001':
                                            GameCanvas.screen.openScreen(24, 0, 0, 0, 0, 0, 0, 0, 0, 357, 145, false);
                                            CityGame.returnScreen = 37;
                                            lastMode = 74;
                                            CityGame.enterState(74, 1);
                                            CityGame.screenState = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    scrollSelection(key);
                                    break handled;
                                case 38:
                                    if (key == '\u0001') {
                                        if (bodyTextId == 330) {
                                            if (!CityGame.depotMode) {
                                                for (int slot = 0; slot < 4; slot++) {
                                                    CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + slot] += troopCounts[slot];
                                                }
                                                openScreen(8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 104, false);
                                                CityGame.enterState(45, -1);
                                                CityGame.eventQueue.removeElementAt(CityGame.eventQueue.size() - 1);
                                            } else {
                                                for (int slot = 0; slot < 4; slot++) {
                                                    CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + slot] += troopCounts[slot];
                                                }
                                                openScreen(16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 104, false);
                                                CityGame.enterState(45, -1);
                                                CityGame.eventQueue.removeElementAt(CityGame.eventQueue.size() - 1);
                                            }
                                        } else {
                                            CityGame.mode = 7;
                                            CityGame.queueState(12, -1);
                                            CityGame.eventRunning = false;
                                            CityGame.busy = false;
                                            CityGame.hudVisible = true;
                                        }
                                        itemCount = 0;
                                    } else if (key == '\0') {
                                        CityGame.mode = 7;
                                        CityGame.queueState(12, -1);
                                        CityGame.eventRunning = false;
                                        CityGame.busy = false;
                                        CityGame.hudVisible = true;
                                    }
                                    scrollSelection(key);
                                    break handled;
                                case 41:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        if (key == '\t' || key == '\u0001') {
                                            if (AppMain.charMap.text.length() <= 0) {
                                                CityGame.mode = 7;
                                                GameCanvas.screenState = 12;
                                                CityGame.screenState = 0;
                                                CityGame.busy = false;
                                                GameCanvas.highlightRed = false;
                                                GameCanvas.showSelection = false;
                                                AppMain.charMap.setTextEntryMode(false);
                                                return;
                                            }
                                            AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                        }
                                    } else {
                                        if (AppMain.charMap.text.length() <= 0) {
                                            AppMain.charMap.setTextEntryMode(false);
                                            openScreen(38, 0, 0, 0, 0, 0, 0, 0, 0, 311, 253, false);
                                            CityGame.enterState(74, 1);
                                            return;
                                        }
                                        int tileX = CityGame.cursorPos[0] / 25;
                                        int tileY = CityGame.cursorPos[1] / 25;
                                        int city = CityGame.getCellOwner(tileY * 25 + tileX);
                                        boolean known = false;
                                        for (int index = 0; index < CityGame.nameTable.length; index++) {
                                            if (CityGame.nameTable[index] != null && CityGame.playerNames[city].compareTo(CityGame.nameTable[index]) == 0) {
                                                known = true;
                                            }
                                        }
                                        if (known) {
                                            CityGame.mode = 7;
                                            GameCanvas.screenState = 12;
                                            CityGame.screenState = 0;
                                            CityGame.busy = false;
                                            int cityTileX = CityGame.cursorPos[0] / 25;
                                            int cityTileY = CityGame.cursorPos[1] / 25;
                                            int knownCity = CityGame.getCellOwner(cityTileY * 25 + cityTileX);
                                            selectedName = CityGame.playerNames[knownCity].toCharArray();
                                            CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 20));
                                            CityGame.eventRunning = false;
                                            AppMain.charMap.setTextEntryMode(false);
                                            return;
                                        }
                                        openScreen(45, 0);
                                        CityGame.redraw = true;
                                        setText((String.valueOf(AppMain.langStrings[301]) + CityGame.playerNames[city]
                                                + String.valueOf(AppMain.langStrings[302])).toCharArray());
                                        CityGame.enterState(92, 1);
                                    }
                                    return;
                                case 42:
                                    if (key != '\u0001' && key != '\0') {
                                        break handled;
                                    }
                                    GameCanvas.running = false;
                                    AppMain.state = 6;
                                    break handled;
                                case 43:
                                    if (key == '\u0001' || key == '\0') {
                                        CityGame.mode = 1000;
                                        GameCanvas.screenState = 23;
                                        openScreen(-18, 8);
                                        setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
                                        CityGame.startTransition(CityGame.mode, 100, -18, 8, false);
                                        CityGame.introPending = false;
                                    }
                                    return;
                                case 44:
                                    if (key == '\0' || key == '\u0002' || key == '5' || key == '\u0001') {
                                        CityGame.screenState = 0;
                                        int nextScreen;
                                        if (CityGame.onWorldMap) {
                                            CityGame.mode = 7;
                                            nextScreen = 12;
                                        } else {
                                            CityGame.mode = 3;
                                            nextScreen = 29;
                                        }
                                        GameCanvas.screenState = nextScreen;
                                        CityGame.screenState = 0;
                                        CityGame.busy = false;
                                        CityGame.eventRunning = false;
                                    }
                                    scrollSelection(key);
                                    break handled;
                                case 45:
                                    {
                                        if (key != '\0' && key != '\u0002' && key != '5') {
                                            int tileX = CityGame.cursorPos[0] / 25;
                                            int tileY = CityGame.cursorPos[1] / 25;
                                            int city = CityGame.getCellOwner(tileY * 25 + tileX);
                                            selectedName = CityGame.playerNames[city].toCharArray();
                                            CityGame.mode = 7;
                                            GameCanvas.screenState = 12;
                                            CityGame.screenState = 0;
                                            CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 20));
                                            CityGame.busy = false;
                                            return;
                                        }
                                        CityGame.mode = 7;
                                        GameCanvas.screenState = 12;
                                        CityGame.screenState = 0;
                                        CityGame.busy = false;
                                        int tileX = CityGame.cursorPos[0] / 25;
                                        int tileY = CityGame.cursorPos[1] / 25;
                                        int city = CityGame.getCellOwner(tileY * 25 + tileX);
                                        selectedName = CityGame.playerNames[city].toCharArray();
                                        CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 22));
                                        CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 20));
                                        CityGame.eventRunning = false;
                                        return;
                                    }
                                case 46:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        if (key == '\t') {
                                            if (AppMain.charMap.text.length() > 0) {
                                                AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                            }
                                            break handled;
                                        }
                                        if (key == '\u0001') {
                                            if (AppMain.charMap.text.length() <= 0) {
                                                openScreen(-35, 2);
                                                CityGame.enterState(24, -1);
                                                AppMain.charMap.setTextEntryMode(false);
                                            } else {
                                                AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                            }
                                        }
                                        break handled;
                                    }
                                    selectedName = AppMain.charMap.text.toString().toCharArray();
                                    openScreen(47, 0);
                                    CityGame.redraw = true;
                                    setText((String.valueOf(AppMain.langStrings[301]) + String.valueOf(selectedName)
                                            + String.valueOf(AppMain.langStrings[302])).toCharArray());
                                    CityGame.enterState(92, 1);
                                    AppMain.charMap.setTextEntryMode(false);
                                    break handled;
                                case 47:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        if (key == '\u0001') {
                                            openScreen(-35, 2);
                                            CityGame.enterState(24, -1);
                                            AppMain.charMap.setTextEntryMode(false);
                                            CityGame.busy = false;
                                        }
                                        return;
                                    }
                                    selectedName = AppMain.charMap.text.toString().toCharArray();
                                    CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 22));
                                    openScreen(-35, 2);
                                    CityGame.enterState(24, -1);
                                    AppMain.charMap.setTextEntryMode(false);
                                    CityGame.eventRunning = false;
                                    return;
                                case 48:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        if (key == '\t' || key == '\u0001') {
                                            if (AppMain.charMap.text.length() <= 0) {
                                                CityGame.mode = 7;
                                                GameCanvas.screenState = 12;
                                                CityGame.screenState = 0;
                                                CityGame.busy = false;
                                                GameCanvas.highlightRed = false;
                                                GameCanvas.showSelection = false;
                                                AppMain.charMap.setTextEntryMode(false);
                                                return;
                                            }
                                            AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                        }
                                        return;
                                    }
                                    if (AppMain.charMap.text.length() > 0) {
                                        if (CityGame.nameTable[this.selectedContact] != null) {
                                            selectedName = CityGame.nameTable[this.selectedContact].toCharArray();
                                        }
                                        CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 29));
                                        AppMain.charMap.setTextEntryMode(false);
                                        CityGame.mode = 7;
                                        GameCanvas.screenState = 12;
                                        CityGame.screenState = 0;
                                        CityGame.busy = false;
                                        CityGame.eventRunning = false;
                                        return;
                                    }
                                    AppMain.charMap.setTextEntryMode(false);
                                    openScreen(38, 0, 0, 0, 0, 0, 0, 0, 0, 311, 253, false);
                                    CityGame.enterState(74, 1);
                                    return;
                                case 49:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        if (key == '\u0001') {
                                            openScreen(-36, 10);
                                            CityGame.enterState(93, -1);
                                            return;
                                        }
                                        break;
                                    }
                                    openScreen(-36, 10);
                                    CityGame.enterState(93, -1);
                                    selectedName = CityGame.nameTable[this.selectedContact].toCharArray();
                                    CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 23));
                                    return;
                                case 51:
                                    if (key == '\0' || key == '5' || key == '\u0002' || key == '\u0001') {
                                        CityGame.startTransition(1000, 24, -18, 8, false);
                                        setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
                                    }
                                    scrollSelection(key);
                                    break handled;
                                case 52:
                                    if (key == '\0' || key == '\u0001' || key == '5' || key == '\u0002') {
                                        CityGame.screenState = 0;
                                        int nextScreen;
                                        if (CityGame.onWorldMap) {
                                            CityGame.mode = 7;
                                            nextScreen = 12;
                                        } else {
                                            CityGame.mode = 3;
                                            nextScreen = 29;
                                        }
                                        CityGame.queueState(nextScreen, -1);
                                    }
                                    scrollSelection(key);
                                    return;
                                case 53:
                                    if (key != '\0' && key != '\u0002') {
                                        if (key != '\u0001' && key != '\t') {
                                            break handled;
                                        }
                                        if (AppMain.charMap.text.length() >= 1) {
                                            AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                            break handled;
                                        }
                                        CityGame.busy = false;
                                        AppMain.charMap.setTextEntryMode(false);
                                        CityGame.queueState(29, -1);
                                        break handled;
                                    }
                                    CityGame.queueState(29, -1);
                                    CityGame.busy = false;
                                    CityGame.eventQueue.addElement(new CipherConfig(AppMain.charMap.text.toString().toCharArray(), null, null, 24));
                                    AppMain.charMap.setTextEntryMode(false);
                                    return;
                                case 55:
                                    break;
                                case 56:
                                    if (key == '\u0001' || key == '\0' || key == '5' || key == '\u0002') {
                                        if (CityGame.inMainMenu) {
                                            CityGame.startTransition(1000, 24, -18, 8, false);
                                            setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
                                            CityGame.eventRunning = false;
                                        } else {
                                            int nextScreen;
                                            if (CityGame.onWorldMap) {
                                                CityGame.busy = false;
                                                CityGame.redraw = false;
                                                CityGame.mode = 7;
                                                nextScreen = 12;
                                            } else {
                                                CityGame.eventRunning = false;
                                                CityGame.busy = false;
                                                CityGame.mode = 3;
                                                nextScreen = 29;
                                            }
                                            CityGame.queueState(nextScreen, -1);
                                        }
                                    }
                                    scrollSelection(key);
                                    return;
                                case 57:
                                    if (key == '\u0001') {
                                        CityGame.startTransition(1000, 24, -18, 8, false);
                                        setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
                                    } else if (key == '\0') {
                                        Loader.resetRequested = true;
                                        CityGame.eventRunning = false;
                                        CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 26));
                                    }
                                    scrollSelection(key);
                                    break handled;
                                case 58:
                                    {
                                        int target;
                                        switch (key) {
                                            case '\u0001':
                                                if (CityGame.inMainMenu) {
                                                    openScreen(-39, 2);
                                                    CityGame.enterState(24, -1);
                                                    return;
                                                }
                                                if (CityGame.onWorldMap) {
                                                    openScreen(-39, 2);
                                                    CityGame.enterState(24, -1);
                                                } else {
                                                    CityGame.mode = 3;
                                                    GameCanvas.screenState = 29;
                                                    CityGame.screenState = 0;
                                                    CityGame.busy = false;
                                                }
                                                CityGame.eventRunning = false;
                                                return;
                                            case '\u0005':
                                            case '2':
                                                {
                                                    int up = selectedRow - 4;
                                                    if (up >= 0) {
                                                        target = up;
                                                        break;
                                                    }
                                                    break handled;
                                                }
                                            case '\u0006':
                                            case '8':
                                                {
                                                    int down = selectedRow + 4;
                                                    int margin;
                                                    if (currentPage <= 6) {
                                                        margin = 3;
                                                    } else {
                                                        margin = 2;
                                                    }
                                                    if (down <= (gridRows - margin) * 24) {
                                                        target = selectedRow + 4;
                                                        break;
                                                    }
                                                    break handled;
                                                }
                                            default:
                                                break handled;
                                        }
                                        selectedRow = target;
                                        break handled;
                                    }
                                case 59:
                                    if (key == '\u0001') {
                                        openScreen(21, 0);
                                        CityGame.enterState(76, -1);
                                        return;
                                    }
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        break handled;
                                    }
                                    GameCanvas.running = false;
                                    AppMain.state = 6;
                                    return;
                                case 60:
                                    if (key == '\u0001' || key == '5' || key == '\u0002' || key == '\0') {
                                        CityGame.dashState = 2;
                                        GameCanvas.screenState = 101;
                                    }
                                    scrollSelection(key);
                                    return;
                                case 61:
                                    if (key == '\u0001') {
                                        GameCanvas.screenState = 23;
                                        CityGame.mode = 1000;
                                        screen = -18;
                                        openScreen(-18, 8);
                                        setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
                                        CityGame.inMainMenu = true;
                                        CityGame.startTransition(CityGame.mode, 100, -18, 8, false);
                                        CityGame.authPending = false;
                                        System.out.println("BD ");
                                    } else if (key == '\0' || key == '5' || key == '\u0002') {
                                        AppMain.gameData.openUrl(new StringBuffer().append(DataSync.authUrl).append("?dat=").append(AppMain.buildAuthCode(false))
                                                .toString());
                                        CityGame.mode = 1000;
                                        GameCanvas.running = false;
                                        AppMain.state = 6;
                                    }
                                    scrollSelection(key);
                                    return;
                                case 62:
                                    if (key != '\u0001' && key != '\0') {
                                        break handled;
                                    }
                                    openScreen(27, 0);
                                    CityGame.enterState(70, -1);
                                    AppMain.charMap.setTextEntryMode(true);
                                    CityGame.useAnim = true;
                                    return;
                                case 63:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        break handled;
                                    }
                                    openScreen(11, 0);
                                    CityGame.enterState(50, -1);
                                    setButtonPositions(82, 113, -1, -1, 82, 136, -1, -1);
                                    break handled;
                                case 64:
                                    if (key != '\u0001' && key != '\0') {
                                        break handled;
                                    }
                                    CityGame.mode = 3;
                                    openScreen(-14, 3);
                                    CityGame.enterState(24, -1);
                                    return;
                                case 65:
                                    if (key != '\u0001' && key != '\0' && key != '5' && key != '\u0002') {
                                        scrollSelection(key);
                                        break handled;
                                    }
                                    GameCanvas.screenState = 23;
                                    CityGame.mode = 1000;
                                    CityGame.eventRunning = false;
                                    return;
                                case 66:
                                    if (key != '\u0001' && key != '\0') {
                                        break handled;
                                    }
                                    openScreen(7, 0);
                                    titleIndex = 109;
                                    CityGame.enterState(27, 1);
                                    break handled;
                                case 101:
                                    if (key != '\u0005' && key != '2' && key != '\u0006' && key != '8') {
                                        openScreen(-4, 2, 94, 67, 50, 50, unitIcons[selectedStat], unitIcons[selectedStat] / 8 * 50, 1, 111, 124, false);
                                        CityGame.enterState(48, -1);
                                    }
                                    return;
                                default:
                                    break handled;
                            }
                            // Grid panels: back closes, left/right move the grid cursor.
                            if (key == '\u0001') {
                                AppMain.charMap.setTextEntryMode(false);
                                CityGame.queueState(29, -1);
                                return;
                            }
                            if (key == '\u0003' || key == '\u0004') {
                                gridCursor = moveGridCursor(gridPageCount, gridCursor, key);
                            }
                            return;
                        }
                        switch (key) {
                            case '\u0001':
                                {
                                    int nextScreen;
                                    if (CityGame.onWorldMap) {
                                        CityGame.mode = 7;
                                        nextScreen = 12;
                                    } else {
                                        CityGame.mode = 3;
                                        nextScreen = 29;
                                    }
                                    CityGame.queueState(nextScreen, -1);
                                    CityGame.busy = false;
                                    break;
                                }
                            case '\u0005':
                            case '\u0006':
                            case '2':
                            case '8':
                                scrollSelection(key);
                                break;
                            default:
                                break;
                        }
                        break handled;
                    }
                    switch (key) {
                        case '\0':
                        case '\u0001':
                        case '\u0002':
                        case '5':
                            {
                                // Rebalance the building's free points for the changed skills.
                                byte type = CityGame.buildings[CityGame.selectedIndex + 8];
                                byte oldFirst = AppMain.buildingTable[(type - 1) * 18 + prevSkillA * 6 + 0];
                                byte newFirst = AppMain.buildingTable[(type - 1) * 18 + CityGame.buildings[CityGame.selectedIndex + 6 + 0] * 6 + 0];
                                byte oldSecond = AppMain.buildingTable[(type - 1) * 18 + prevSkillB * 6 + 4];
                                byte newSecond = AppMain.buildingTable[(type - 1) * 18 + CityGame.buildings[CityGame.selectedIndex + 6 + 1] * 6 + 4];
                                byte points = (byte) (CityGame.buildings[CityGame.selectedIndex + 10] - oldFirst + newFirst - oldSecond + newSecond);
                                if (points < 0) {
                                    CityGame.buildings[CityGame.selectedIndex + 10] = 0;
                                } else {
                                    CityGame.buildings[CityGame.selectedIndex + 10] = points;
                                }
                                GameCanvas.screen.openScreen(-16, 2, 93, 67, 50, 50, CityGame.purchaseCosts[GameCanvas.hoverType - 1], 0, 1, 115, 117 + GameCanvas.hoverType - 1, false);
                                CityGame.enterState(48, -1);
                                if (prevSkillA != CityGame.buildings[CityGame.selectedIndex + 6]) {
                                    CityGame.buildings[CityGame.selectedIndex + 4] = 0;
                                }
                                if (prevSkillB != CityGame.buildings[CityGame.selectedIndex + 7]) {
                                    CityGame.buildings[CityGame.selectedIndex + 5] = 0;
                                }
                                return;
                            }
                        case '\u0003':
                        case '4':
                            {
                                byte skill = CityGame.buildings[CityGame.selectedIndex + 6 + selectedRow];
                                CityGame.buildings[CityGame.selectedIndex + 6 + selectedRow] = (byte) (skill - 1 < 0 ? 2 : skill - 1);
                                CityGame.update2();
                                return;
                            }
                        case '\u0004':
                        case '6':
                            CityGame.buildings[CityGame.selectedIndex + 6 + selectedRow] = (byte) ((CityGame.buildings[CityGame.selectedIndex + 6 + selectedRow] + 1) % 3);
                            CityGame.update2();
                            return;
                        default:
                            break handled;
                    }
                }
                if (key == '\u0001') {
                    CityGame.mode = 3;
                    CityGame.queueState(29, -1);
                }
                break handled;
            }
            CityGame.busy = false;
        }
        if (screen == -18) {
            if (dirty && screen == -18 || GameCanvas.screenState != 24 && GameCanvas.screenState != 100) {
                return;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    dispatchAction(selectedRow);
                    break;
                case '\u0003':
                case '4':
                    pressedArrow = 3;
                    lastFlashTime = CityGame.nowMillis;
                    savedIndex = selectedRow;
                    selectedRow = AppMain.moveCursor(itemCount, selectedRow, 5, true);
                    lastTime = CityGame.nowMillis;
                    dirty = true;
                    dragOffset = 1;
                    return;
                case '\u0004':
                case '6':
                    pressedArrow = 1;
                    lastFlashTime = CityGame.nowMillis;
                    savedIndex = selectedRow;
                    selectedRow = AppMain.moveCursor(itemCount, selectedRow, 6, true);
                    lastTime = CityGame.nowMillis;
                    dirty = true;
                    dragOffset = -1;
                    return;
                default:
                    break;
            }
            return;
        }
        if (screen == -27) {
            int offset;
            switch (key) {
                case '\u0003':
                    pressedArrow = 3;
                    lastFlashTime = CityGame.nowMillis;
                    savedIndex = selectedRow;
                    selectedRow = AppMain.moveCursor(itemCount, selectedRow, 6, true);
                    lastTime = CityGame.nowMillis;
                    dirty = true;
                    offset = -1;
                    break;
                case '\u0004':
                    pressedArrow = 1;
                    lastFlashTime = CityGame.nowMillis;
                    savedIndex = selectedRow;
                    selectedRow = AppMain.moveCursor(itemCount, selectedRow, 5, true);
                    lastTime = CityGame.nowMillis;
                    dirty = true;
                    offset = 1;
                    break;
                default:
                    return;
            }
            this.dragOffset = offset;
            return;
        }
        if (screen == -26) {
            switch (key) {
                case '\u0003':
                case '4':
                    selectedRow = AppMain.moveCursor(itemCount, selectedRow, 5, true);
                    hoverOwner = CityGame.findOwnedIndex(CityGame.ownedCities[selectedRow * 10 + 0], CityGame.ownedCities[selectedRow * 10 + 1]);
                    break;
                case '\u0004':
                case '6':
                    selectedRow = AppMain.moveCursor(itemCount, selectedRow, 6, true);
                    hoverOwner = CityGame.findOwnedIndex(CityGame.ownedCities[selectedRow * 10 + 0], CityGame.ownedCities[selectedRow * 10 + 1]);
                    break;
                default:
                    break;
            }
        } else if (screen < 4) {
            navigate: switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    dispatchAction(selectedRow);
                    break;
                default:
                    {
                        if (selectedRow * rowHeight == CityGame.scrollCurrent) {
                            CityGame.scrollTarget = selectedRow * rowHeight;
                        }
                        selectedRow = AppMain.moveCursor(itemCount, selectedRow, key, true);
                        int direction;
                        switch (key) {
                            case '\u0003':
                                direction = 5;
                                break;
                            case '\u0004':
                                direction = 6;
                                break;
                            default:
                                break navigate;
                        }
                        selectedRow = AppMain.moveCursor(itemCount, selectedRow, direction, true);
                        break;
                    }
            }
        }
        int arrow;
        switch (key) {
            case '\u0003':
                lastFlashTime = CityGame.nowMillis;
                arrow = 3;
                break;
            case '\u0004':
                lastFlashTime = CityGame.nowMillis;
                arrow = 1;
                break;
            case '\u0005':
                lastFlashTime = CityGame.nowMillis;
                arrow = 0;
                break;
            case '\u0006':
                lastFlashTime = CityGame.nowMillis;
                arrow = 2;
                break;
            default:
                return;
        }
        this.pressedArrow = arrow;
    }

    private void dispatchAction(int choice) {
        switch (screen) {
            case -41:
                onGameMenuChoice(choice);
                return;
            case -40:
                onColorMenuChoice(choice);
                return;
            case -39:
                switch (choice) {
                    case 0:
                        queryChoice = 1;
                        CityGame.busy = false;
                        if (Loader.enabled) {
                            CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 30));
                            AppMain.queryPending = true;
                        }
                        CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 27));
                        break;
                    case 1:
                        if (Loader.enabled) {
                            CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 30));
                        }
                        CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 27));
                        CityGame.busy = false;
                        queryChoice = 2;
                        return;
                    default:
                        break;
                }
                return;
            case -38:
                onOnlineChoice(choice);
                return;
            case -37:
                onConfirmChoice(choice);
                return;
            case -35:
                onInfoChoice(choice);
                return;
            case -34:
                applyColorScheme(choice);
                return;
            case -29:
                onCitiesChoice(choice);
                return;
            case -25:
                onListChoice(choice);
                break;
            case -23:
                if (selectedRow != GameCanvas.selectedCityIndex) {
                    GameCanvas.selectedCityIndex = selectedRow;
                    for (int i = 0; i < 4; i++) {
                        CityGame.selectedLevels[i] = CityGame.cityLevels[GameCanvas.selectedCityIndex * 6 + 2 + i];
                    }
                    openScreen(16, 0);
                    CityGame.enterState(45, 1);
                    return;
                }
                break;
            case -22:
                attemptDeal(choice);
                return;
            case -20:
                onSoundChoice(choice);
                return;
            case -18:
                onOptionsChoice(choice);
                return;
            case -16:
                onRouteChoice(choice);
                return;
            case -14:
                {
                    // Price shown as three digits, leading zero blanked
                    AppMain.langStrings[61][29] = (char) (AppMain.buildingPrices[choice] / 100 + 48);
                    if (AppMain.langStrings[61][29] == '0') {
                        AppMain.langStrings[61][29] = ' ';
                    }
                    AppMain.langStrings[61][30] = (char) (AppMain.buildingPrices[choice] % 100 / 10 + 48);
                    AppMain.langStrings[61][31] = (char) (AppMain.buildingPrices[choice] % 100 % 10 + 48);
                    if (CityGame.money >= AppMain.buildingPrices[choice] * 100) {
                        openScreen(12, 0);
                        CityGame.enterState(53, 1);
                        itemCount = 3;
                        return;
                    }
                    openScreen(64, 0);
                    CityGame.enterState(86, 1);
                    return;
                }
            case -12:
                onBankChoice(choice);
                return;
            case -5:
                onStatChoice(choice);
                return;
            case -4:
                onStatConfirm(choice);
                return;
            case -2:
                onMoveChoice(choice);
                return;
            case -1:
                openScreen(8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 104, false);
                CityGame.enterState(45, 1);
                itemCount = 0;
                return;
            case 0:
                onMainChoice(choice);
                return;
            case 1:
                return;
            default:
                break;
        }
    }

    public static void copyPositions() {
        CityGame.homePos[0] = CityGame.cursorPos[0];
        CityGame.homePos[1] = CityGame.cursorPos[1];
        CityGame.startPos[0] = CityGame.scrollPos[0];
        CityGame.startPos[1] = CityGame.scrollPos[1];
        CityGame.defaultPos[0] = CityGame.lastPos[0];
        CityGame.defaultPos[1] = CityGame.lastPos[1];
    }

    private void onCitiesChoice(int choice) {
        int nextState;
        switch (choice) {
            case 0:
                openScreen(-26, CityGame.countOwned());
                nextState = 69;
                break;
            case 1:
                CityGame.tempCityIndex = CityGame.findOwnedIndex(CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
                openScreen(-33, 3);
                gridPageCount = CityGame.countOwned() + 1;
                setButtonPositions(86, 105, 131, 83, 86, 148, 37, 83);
                nextState = 87;
                break;
            case 2:
                openScreen(39, 0);
                setButtonPositions(-1, -1, -1, -1, -1, -1, -1, -1);
                sumCityLevels();
                nextState = 89;
                break;
            default:
                return;
        }
        CityGame.enterState(nextState, 1);
        CityGame.redraw = false;
    }

    private static void sumCityLevels() {
        for (int i = 0; i < 4; i++) {
            troopCounts[i] = 0;
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 4 && CityGame.ownedCities[i * 10 + 0] != -1; j++) {
                troopCounts[j] += CityGame.cityLevels[i * 6 + 2 + j];
            }
        }
    }

    private static void onInfoChoice(int choice) {
        switch (choice) {
            case 0:
                openScreen(-36, 10);
                CityGame.enterState(93, 1);
                return;
            case 1:
                openScreen(46, 0);
                CityGame.enterState(94, 1);
                AppMain.charMap.setTextEntryMode(true);
                break;
            default:
                break;
        }
    }

    private void onConfirmChoice(int choice) {
        switch (choice) {
            case 0:
                openScreen(48, 0);
                CityGame.hudVisible = false;
                CityGame.enterState(90, 1);
                AppMain.charMap.setTextEntryMode(true);
                return;
            case 1:
                openScreen(49, 0, 0, 0, 0, 0, 0, 0, 0, 2, 253, false);
                CityGame.enterState(74, 1);
                break;
            default:
                break;
        }
    }

    private static void onGameMenuChoice(int choice) {
        switch (choice) {
            case 0:
                if (CityGame.onWorldMap) {
                    CityGame.mode = 7;
                    CityGame.queueState(12, -1);
                    CityGame.menuActive = false;
                    GameCanvas.highlightRed = false;
                    GameCanvas.showSelection = false;
                    CityGame.busy = false;
                    return;
                }
                CityGame.mode = 3;
                CityGame.queueState(29, -1);
                CityGame.menuActive = false;
                return;
            case 1:
                openScreen(42, 2);
                CityGame.enterState(107, 1);
                CityGame.useAnim = false;
                CityGame.redraw = false;
                lastTick = CityGame.nowMillis;
                titleIndex = 253;
                headerTextId = 299;
                bodyTextId = 299;
                break;
            case 2:
                openScreen(-39, 2);
                CityGame.enterState(23, 1);
                return;
            case 3:
                openScreen(-20, 2);
                CityGame.enterState(23, 1);
                return;
            case 4:
                openScreen(-18, 8);
                copyPositions();
                GameCanvas.introState = 3;
                CityGame.menuActive = true;
                CityGame.inMainMenu = true;
                setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
                if (AppMain.soundOn) {
                    SoundPlayer.getInstance().play(AppMain.menuMusicId, false);
                }
                CityGame.screenState = 1;
                CityGame.startTransition(CityGame.mode, 100, -18, 8, false);
                return;
            default:
                break;
        }
    }

    private static void onColorMenuChoice(int choice) {
        switch (choice) {
            case 0:
                CityGame.startTransition(CityGame.mode, 80, -34, 3, true);
                return;
            case 1:
                selectedRow = AppMain.soundOn ? 0 : 1;
                CityGame.startTransition(CityGame.mode, 23, -20, 2, true);
                CityGame.hudVisible = true;
                break;
            default:
                break;
        }
    }

    private static void onOnlineChoice(int choice) {
        switch (choice) {
            case 0:
                CityGame.menuActive = true;
                openScreen(53, 0);
                AppMain.charMap.setTextEntryMode(true);
                CityGame.queueState(96, 1);
                return;
            case 1:
                CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 25));
                break;
            default:
                break;
        }
    }

    private void onMainChoice(int choice) {
        int nextState;
        switch (choice) {
            case 0:
                GameCanvas.boardOffset = CityGame.cursorPos[1] / 25 * 25 + CityGame.cursorPos[0] / 25;
                GameCanvas.boardOffset *= 6;
                CityGame.tempCityIndex = CityGame.findCellIndex();
                GameCanvas.homeSlot = CityGame.tempCityIndex;
                GameCanvas.screenState = 19;
                CityGame.screenState = 0;
                CityGame.menuActive = false;
                CityGame.applyTiles();
                copyPositions();
                GameCanvas.introState = 0;
                CityGame.onWorldMap = false;
                return;
            case 1:
                if (CityGame.countOwned() <= 10) {
                    CityGame.screenState = 0;
                    GameCanvas.dragX = CityGame.cursorPos[0];
                    GameCanvas.dragY = CityGame.cursorPos[1];
                    CityGame.menuActive = false;
                    GameCanvas.screenState = 12;
                    GameCanvas.showSelection = true;
                    GameCanvas.highlightRed = true;
                    return;
                }
                return;
            case 2:
                CityGame.screenState = 0;
                GameCanvas.dragX = CityGame.cursorPos[0];
                GameCanvas.dragY = CityGame.cursorPos[1];
                GameCanvas.screenState = 12;
                GameCanvas.showSelection = true;
                GameCanvas.highlightRed = false;
                return;
            case 3:
                if (CityGame.spyCount > 0) {
                    CityGame.busy = true;
                    CityGame.screenState = 0;
                    GameCanvas.dragX = CityGame.cursorPos[0];
                    GameCanvas.dragY = CityGame.cursorPos[1];
                    GameCanvas.screenState = 12;
                    GameCanvas.coinDown = true;
                    CityGame.hudVisible = true;
                    CityGame.spyCount--;
                    AppMain.langStrings[36][5] = (char) (CityGame.spyCount + 48);
                    return;
                }
                openScreen(38, 0, 0, 0, 0, 0, 0, 0, 0, 290, 111, false);
                CityGame.queueState(74, 1);
                return;
            case 4:
                {
                    int col = CityGame.cursorPos[0] / 25;
                    int row = CityGame.cursorPos[1] / 25;
                    CityGame.screenState = 1;
                    CityGame.selectedOwner = CityGame.getCellOwner(row * 25 + col);
                    int city = CityGame.findOwnedIndex(col, row);
                    for (int i = 0; i < 4; i++) {
                        troopCounts[i] = CityGame.cityLevels[city * 6 + 2 + i];
                    }
                    showMarkers = true;
                    openScreen(29, 0);
                    CityGame.redraw = false;
                    CityGame.queueState(81, 1);
                    return;
                }
            case 5:
                CityGame.screenState = 0;
                GameCanvas.dragX = CityGame.cursorPos[0];
                GameCanvas.dragY = CityGame.cursorPos[1];
                GameCanvas.screenState = 12;
                GameCanvas.coinBig = true;
                CityGame.hudVisible = true;
                CityGame.spyCount--;
                return;
            case 6:
                openScreen(-35, 2);
                nextState = 24;
                break;
            case 7:
                openScreen(-29, 3);
                nextState = GameCanvas.screenState;
                break;
            case 100:
                openScreen(-23, CityGame.totalMarked);
                CityGame.menuActive = true;
                CityGame.screenState = 1;
                nextState = 44;
                break;
            default:
                return;
        }
        CityGame.enterState(nextState, 1);
    }

    private void onStatChoice(int choice) {
        selectedStat = choice;
        openScreen(-4, 2, 94, 67, 50, 50, unitIcons[selectedStat], unitIcons[selectedStat] / 8 * 50, 1, 111, 124, false);
        selectedRow = 0;
        CityGame.enterState(48, 1);
    }

    private static void onStatConfirm(int choice) {
        switch (choice) {
            case 0:
                openScreen(101, 5);
                CityGame.enterState(51, 1);
                return;
            case 1:
                openScreen(11, 0);
                CityGame.enterState(50, 1);
                setButtonPositions(82, 113, -1, -1, 82, 136, -1, -1);
                break;
            default:
                break;
        }
    }

    private void onBankChoice(int choice) {
        int nextState;
        switch (choice) {
            case 0:
                lastMode = 29;
                returnSubState = 3;
                altPage = 29;
                altSubState = 3;
                returnGameState = 0;
                altGameState = 0;
                openScreen(19, 0, 0, 0, 0, 0, 0, 0, 0, 343, 253, false);
                CityGame.hudVisible = false;
                CityGame.redraw = false;
                nextState = 74;
                break;
            case 1:
                openScreen(-14, 3);
                nextState = 23;
                break;
            default:
                return;
        }
        CityGame.enterState(nextState, 1);
    }

    private void onOptionsChoice(int choice) {
        int fromMode;
        int nextState;
        int targetScreen;
        int targetArg;
        switch (choice) {
            case 0:
                SoundPlayer.getInstance().stopAll();
                CityGame.startTransition(CityGame.mode, 23, 40, 2, true);
                CityGame.hudVisible = false;
                return;
            case 1:
                if (Loader.keyPart != 0) {
                    titleIndex = 253;
                    bodyTextId = 328;
                    CityGame.startTransition(CityGame.mode, 74, 57, 3, true);
                    AppMain.redrawCanvas = false;
                    return;
                }
                titleIndex = 253;
                bodyTextId = 328;
                CityGame.startTransition(CityGame.mode, 74, 51, 3, true);
                AppMain.redrawCanvas = false;
                return;
            case 2:
                CityGame.startTransition(CityGame.mode, 23, -40, 2, true);
                CityGame.hudVisible = false;
                CityGame.useAnim = true;
                return;
            case 3:
                titleIndex = 30;
                headerTextId = 338;
                bodyTextId = headerTextId;
                fromMode = CityGame.mode;
                nextState = 74;
                targetScreen = 51;
                targetArg = 0;
                break;
            case 4:
                CityGame.loading = true;
                fromMode = CityGame.mode;
                nextState = 23;
                targetScreen = -39;
                targetArg = 2;
                break;
            case 5:
                openScreen(51, 0, 0, 0, 0, 0, 0, 0, 0, 313, 46, false);
                setText(new StringBuffer().append(String.valueOf(AppMain.langStrings[313])).append(AppMain.separator)
                        .append(String.valueOf(AppMain.langStrings[314])).toString().toCharArray());
                fromMode = CityGame.mode;
                nextState = 97;
                targetScreen = 51;
                targetArg = 0;
                break;
            case 6:
                AppMain.gameData.openUrl(new StringBuffer().append(DataSync.resultUrl).append("?dat=").append(AppMain.buildAuthCode(true)).toString());
                GameCanvas.running = false;
                AppMain.state = 6;
                return;
            case 7:
                CityGame.useAnim = false;
                CityGame.redraw = false;
                lastTick = CityGame.nowMillis;
                titleIndex = 253;
                headerTextId = 299;
                bodyTextId = 299;
                fromMode = CityGame.mode;
                nextState = 107;
                targetScreen = 42;
                targetArg = 2;
                break;
            case 8:
                fromMode = CityGame.mode;
                nextState = 80;
                targetScreen = -34;
                targetArg = 3;
                break;
            default:
                return;
        }
        CityGame.startTransition(fromMode, nextState, targetScreen, targetArg, true);
    }

    private static void applyColorScheme(int scheme) {
        AppMain.colorScheme = scheme * 6;
        CityGame.schemeIndex = scheme;
        GameCanvas.rowImage = AppMain.images[19 + CityGame.schemeIndex];
        openScreen(-40, 2);
        CityGame.enterState(23, -1);
        Graphics graphics;
        drawBevelFrame(graphics = AppMain.screenBuffer.getGraphics(), 2, 2, 78, 79);
        AppMain.backdropSheet.setVariant(scheme);
        byte[] data;
        (data = new byte[1])[0] = (byte) AppMain.colorScheme;
        AppMain.saveRecord("color", data, 0);
        switch (scheme) {
            case 0:
                GameCanvas.panelImage = ResourceLoader.getInstance().loadImage("28.png");
                break;
            case 1:
                GameCanvas.panelImage = ResourceLoader.getInstance().loadImage("34.png");
                break;
            case 2:
                GameCanvas.panelImage = ResourceLoader.getInstance().loadImage("33.png");
                break;
            default:
                break;
        }
        graphics.setClip(2, 1, 79, 20);
        graphics.drawImage(GameCanvas.panelImage, 2, 1, 0);
    }

    private static void onListChoice(int choice) {
        switch (choice) {
            case 0:
                openScreen(-26, CityGame.countOwned());
                CityGame.enterState(69, 1);
                break;
            default:
                break;
        }
    }

    private void attemptDeal(int choice) {
        int col = CityGame.cursorPos[0] / 77;
        int row = CityGame.cursorPos[1] / 97;
        GameCanvas.screen.animFrame = 0;
        int city = CityGame.findOwnedIndex(CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
        int threshold = Math.abs(100 - CityGame.risk) % 101;
        int roll = CityGame.randomUpTo(80) + choice * 10;
        if (!CityGame.tapCell(CityGame.homePos[1] / 25 * 25 + CityGame.homePos[0] / 25)) {
            roll = 200;
        }
        if (roll > threshold) {
            openScreen(35, 0, 0, 0, 0, 0, 0, 0, 0, 280 + roll % 2, titleIndex, false);
            CityGame.queueState(88, -1);
            setButtonPositions(4, 180, -1, -1, 4, 210, -1, -1);
            CityGame.money -= CityGame.money * (30 + CityGame.risk / 10) / 100;
            if (CityGame.money < 0) {
                CityGame.money = 0;
            }
            CityGame.cityData[3] = 0;
        } else {
            int gain = (AppMain.fileData1[choice << 1] * CityGame.ownedCities[city * 10 + 2] / 100 >> 1) + AppMain.fileData1[choice << 1] * 100;
            CityGame.money += gain;
            CityGame.addCityValue(AppMain.fileData1[choice << 1], city);
            CityGame.cityData[0] = (short) (col * 77);
            CityGame.cityData[1] = (short) (row * 97);
            CityGame.cityData[2] = (short) gain;
            CityGame.cityData[3] = 120;
            CityGame.mode = 3;
            CityGame.queueState(29, -1);
            CityGame.ownedCities[city * 10 + 2] += AppMain.fileData1[(choice << 1) + 1];
        }
        CityGame.saveProgress();
    }

    private static void onSoundChoice(int choice) {
        switch (choice) {
            case 0:
                AppMain.soundOn = true;
                if (CityGame.inMainMenu) {
                    SoundPlayer.getInstance().play(AppMain.menuMusicId, false);
                }
                break;
            case 1:
                AppMain.soundOn = false;
                SoundPlayer.getInstance().stopAll();
                break;
            default:
                break;
        }
        if (CityGame.inMainMenu) {
            setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
            CityGame.startTransition(CityGame.mode, 23, -18, 8, false);
            return;
        }
        openScreen(-41, 5);
        CityGame.enterState(23, -1);
    }

    private void onRouteChoice(int choice) {
        int nextState;
        switch (choice) {
            case 0:
                screen = 14;
                GameCanvas.screen.openScreen(14, 2, 75, 79, 27, 27, GameCanvas.hoverType * 27, 0, 1, 115, 117 + GameCanvas.hoverType - 1, true);
                nextState = 54;
                break;
            case 1:
                {
                    openScreen(-17, 2);
                    int link = findLink(CityGame.cursorPos[0] / 77, CityGame.cursorPos[1] / 97, CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
                    prevSkillA = CityGame.buildings[link + 6];
                    prevSkillB = CityGame.buildings[link + 7];
                    nextState = 55;
                    break;
                }
            default:
                return;
        }
        CityGame.enterState(nextState, 1);
    }

    // Returns the offset of the 11-entry link record matching both positions, or -1.
    private static int findLink(int areaX, int areaY, int cellX, int cellY) {
        for (int i = 0; i < 30; i++) {
            if (CityGame.buildings[i * 11 + 2] == areaX && CityGame.buildings[i * 11 + 3] == areaY && CityGame.buildings[i * 11 + 0] == cellX
                    && CityGame.buildings[i * 11 + 1] == cellY) {
                return i * 11;
            }
        }
        return -1;
    }

    private void onMoveChoice(int choice) {
        int nextState;
        switch (choice) {
            case 0:
                GameCanvas.selectedCityIndex = CityGame.findOwnedIndex(CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
                cityValueTotal = CityGame.totalCityValue();
                openScreen(7, 0);
                titleIndex = 109;
                nextState = 27;
                break;
            case 1:
                nextState = 23;
                break;
            default:
                return;
        }
        CityGame.enterState(nextState, 1);
    }

    private static void scrollSelection(char key) {
        int index;
        switch (key) {
            case '\u0005':
            case '2':
                if (GameCanvas.textIndex - 1 < 0) {
                    return;
                }
                index = GameCanvas.textIndex - 1;
                break;
            case '\u0006':
            case '8':
                if (GameCanvas.textIndex + 1 > GameCanvas.textLastStart) {
                    return;
                }
                index = GameCanvas.textIndex + 1;
                break;
            default:
                return;
        }
        GameCanvas.textIndex = index;
    }

    public final void handleGameEvent() {
        CityGame.eventRunning = false;
        switch (CityGame.currentEvent.eventKind) {
            case 0:
                {
                    Loader.sendMove(sourceRow * 25 + sourceCol, cursorCellY * 25 + cursorCellX, troopCounts);
                    break;
                }
            case 1:
                CityGame.shutdown();
                AppMain.clearCache();
                CityGame.notifyHost(15);
                break;
            case 3:
                Loader.setScreenMode(AppMain.charMap.text.toString(), 0);
                break;
            case 4:
                CityGame.notifyHost(18);
                break;
            case 5:
                Loader.setScreenMode(AppMain.charMap.text.toString(), 1);
                break;
            case 6:
                {
                    Loader.sendRaw(sourceRow * 25 + sourceCol, troopCounts);
                    break;
                }
            case 7:
                for (int i = 0; i < 4; i++) {
                    sentTroops[i] = troopCounts[i];
                }
                sentCell = sourceRow * 25 + sourceCol;
                Loader.sendAttack(sourceRow * 25 + sourceCol, cursorCellY * 25 + cursorCellX, troopCounts);
                break;
            case 14:
                {
                    int col = CityGame.homePos[0] / 25;
                    int row = CityGame.homePos[1] / 25;
                    int slot = CityGame.findOwnedIndex(col, row);
                    CityGame.cityStatus[slot * 6 + 2] = 1;
                    CityGame.cityStatus[slot * 6 + 3] = (byte) (bankTier + 1);
                    AppMain.saveRecord("bm", CityGame.cityStatus, 0);
                    Loader.sendPair(row * 25 + col, bankTier);
                    break;
                }
            case 15:
                {
                    int col = CityGame.homePos[0] / 25;
                    int row = CityGame.homePos[1] / 25;
                    int slot = CityGame.findOwnedIndex(col, row);
                    CityGame.cityStatus[slot * 6 + 2] = 0;
                    bankTier = CityGame.cityStatus[CityGame.bankIndex * 6 + 3] - 1;
                    AppMain.saveRecord("bm", CityGame.cityStatus, 0);
                    Loader.sendByte(row * 25 + col);
                    break;
                }
            case 17:
                Loader.resetState();
                break;
            case 18:
                {
                    int col = CityGame.cursorPos[0] / 25;
                    int row;
                    Loader.sendWord((row = CityGame.cursorPos[1] / 25) * 25 + col);
                    break;
                }
            case 19:
                {
                    int[] stats = new int[5];
                    for (int i = 0; i < 5; i++) {
                        stats[i] = CityGame.statTable[i];
                    }
                    stats[selectedStat] = stats[selectedStat] / 24 * 24;
                    stats[selectedStat] += investAmount / (AppMain.investPrices[selectedStat] * 1000) * 24;
                    stats[selectedStat] = stats[selectedStat] % 101;
                    Loader.sendIntArray(stats);
                    break;
                }
            case 20:
                {
                    Loader.sendStringPair(AppMain.charMap.text.toString(), String.valueOf(selectedName));
                    break;
                }
            case 22:
                Loader.sendText(String.valueOf(selectedName));
                CityGame.needRefresh = true;
                break;
            case 23:
                Loader.sendString(String.valueOf(selectedName));
                CityGame.needRefresh = true;
                break;
            case 24:
                {
                    int col = CityGame.homePos[0] / 25;
                    int row = CityGame.homePos[1] / 25;
                    Loader.sendStringInt(String.valueOf(CityGame.currentEvent.eventText), row * 25 + col);
                    break;
                }
            case 25:
                {
                    int col = CityGame.homePos[0] / 25;
                    int row;
                    Loader.sendShortCode((row = CityGame.homePos[1] / 25) * 25 + col);
                    break;
                }
            case 26:
                CityGame.loading = true;
                AppMain.resetGame();
                Loader.sendEmpty();
                break;
            case 27:
                Loader.sendByteCommand(queryChoice);
                break;
            case 28:
                CityGame.notifyHost(200);
                break;
            case 29:
                Loader.sendStringPair(AppMain.charMap.text.toString(), String.valueOf(selectedName));
                break;
            case 30:
                CityGame.notifyHost(18);
                break;
            default:
                return;
        }
        CityGame.waitStartTime = CityGame.nowMillis;
    }

    public final void prepareMove() {
        sourceCol = GameCanvas.dragX / 25;
        sourceRow = GameCanvas.dragY / 25;
        cursorCellX = CityGame.cursorPos[0] / 25;
        cursorCellY = CityGame.cursorPos[1] / 25;
        GameCanvas.selectedCityIndex = CityGame.findOwnedIndex(sourceCol, sourceRow);
        GameCanvas.selectedCityIndex = CityGame.findOwnedIndex(sourceCol, sourceRow);
        int city = CityGame.findOwnedIndex(sourceCol, sourceRow);
        for (int i = 0; i < 4; i++) {
            CityGame.selectedLevels[i] = CityGame.cityLevels[city * 6 + 2 + i];
        }
        titleIndex = 34;
        if (GameCanvas.highlightRed) {
            cityValueTotal = CityGame.totalCityValue();
            openScreen(16, 0);
        } else {
            if (sourceCol == cursorCellX && sourceRow == cursorCellY) {
                return;
            }
            cityValueTotal = CityGame.totalCityValue();
            openScreen(8, 0);
        }
        CityGame.screenState = 1;
        CityGame.queueState(45, 1);
    }
}
