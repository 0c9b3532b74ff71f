package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.citycentral.AppMain;

/**
 * Panel state and key handling for the on-screen menus and dialogs.
 */
public final class Hud {
    public static final int rowHeight = 9 + AppMain.fontOne.lineHeight;
    public static final byte[] unitIcons = {11, 6, 13, 12, 7};
    public static final int[] layoutX;
    public static final int[] layoutY;
    public static final byte[] frameBytes;
    public static final int[] frameColors;
    public static final int[] anchorX;
    public static final int[] anchorY;
    public int prevSkillA = 0;
    public int prevSkillB = 0;
    public static long lastTick;
    public static int savedMode;
    public int confirmMode = 0;
    public static int lastMode;
    public int confirmScreen = 0;
    public static int previousPanel;
    public static int cursorIndex;
    public int gridCursor = 0;
    public static int scrollOffset;
    public int selectedCity = 0;
    public static int purchaseTier;
    public int scrollState = 0;
    public static int transferTotal;
    public static int transferCost;
    public static int lastTransferCost;
    public static int cursorTileX;
    public static int cursorTileY;
    public static int targetX;
    public static int targetY;
    public static int buildType;
    public static int itemCount;
    public int gridColumns = 0;
    public int carriedCount = -1;
    public Image backgroundImage;
    public static int savedScreenState;
    public static int dialogArg;
    public static int currentState;
    public int selectedUnit = 0;
    public char[] labelBuffer = new char[1];
    public char[] countText = new char[4];
    public char[] amountText = new char[5];
    public char[] selectedName;
    public static final short[] spriteOffsets;
    public static final short[] spriteSizes;
    public static byte[] transferAmounts;
    public static byte[] stockBackup;
    public static boolean isCurrentItem;
    public static int pendingAction;
    public static int listTop;
    public static boolean blinkOn;
    public static boolean overlayVisible;
    public static int bodyTextId;
    public static int titleIndex;
    public static int messageId;
    public long lastAnimTime;
    public int dragOffset = 0;
    public boolean dirty = false;
    public int facing;
    public static int rowCount;
    public static int visibleRows;
    public static char[][] lineCache;
    public boolean acceptEnabled = false;
    public static int hoverOwner;
    public static long lastInputTime;
    public long lastFlashTime = 0L;
    public int activeSlot2;
    public static int investAmount;
    public static boolean cardActive;
    public byte[] scratchBytes = new byte[6];
    public static int unitsToBuy;
    public int savedIndex = 0;

    /**
     * Entry point for every key press while a panel is open.
     */
    public final void handleKey(char key) {
        handled: {
            closePanel: {
                backToMap: {
                    skillPanel: {
                        listPanel: {
                            switch (currentState) {
                                case -41:
                                    if (key == '\u0001') {
                                        if (!Game.isNewGame) {
                                            Game.mode = 3;
                                            Game.queueState(29, -1);
                                            break closePanel;
                                        }
                                        Game.mode = 7;
                                        Game.queueState(12, -1);
                                        Game.busy = false;
                                        GameCanvas.highlightRed = false;
                                        GameCanvas.showSelection = false;
                                        Game.eventRunning = false;
                                    }
                                    break handled;
                                case -40:
                                    switch (key) {
                                        case '\u0001':
                                            if (!Game.fastMode) {
                                                if (Game.isNewGame) {
                                                    Game.mode = 7;
                                                    Game.queueState(12, -1);
                                                    return;
                                                }
                                                Game.redraw = false;
                                            }
                                            Game.startTransition(1000, 24, -18, 8, false);
                                            setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
                                            return;
                                        default:
                                            break backToMap;
                                    }
                                case -39:
                                    if (key == '\u0001') {
                                        if (Game.fastMode) {
                                            Game.startTransition(1000, 24, -18, 8, false);
                                            setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
                                            Game.eventRunning = false;
                                        } else {
                                            enterMode(-41, 5);
                                            titleIndex = 109;
                                            Game.enterState(24, -1);
                                        }
                                    }
                                    break handled;
                                case -38:
                                    if (key != '\0' && key != '\u0002' && key == '\u0001') {
                                        AppMain.charMap.setNumericMode(false);
                                        Game.queueState(29, -1);
                                    }
                                    break handled;
                                case -37:
                                    if (key == '\u0001') {
                                        enterMode(-36, 10);
                                        Game.enterState(93, -1);
                                        return;
                                    }
                                    break handled;
                                case -36:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        if (key == '\u0001') {
                                            Game.screenState = 1;
                                            Game.queueState(12, -1);
                                            return;
                                        }
                                        break handled;
                                    }
                                    if (Game.cities[scrollOffset] == null) {
                                        return;
                                    }
                                    this.selectedCity = scrollOffset;
                                    enterMode(-37, 2);
                                    Game.enterState(24, 1);
                                    return;
                                case -35:
                                    if (key == '\u0001') {
                                        enterMode(0, 8);
                                        Game.enterState(24, -1);
                                    }
                                    break handled;
                                case -34:
                                    switch (key) {
                                        case '\u0001':
                                            if (Game.fastMode) {
                                                enterMode(-40, 2);
                                                Game.enterState(23, -1);
                                                return;
                                            }
                                            if (Game.isNewGame) {
                                                Game.mode = 7;
                                                Game.queueState(12, -1);
                                                return;
                                            }
                                            Game.redraw = false;
                                            Game.startTransition(1000, 24, -18, 8, false);
                                            setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
                                            return;
                                        default:
                                            break handled;
                                    }
                                case -33:
                                    switch (key) {
                                        case '\u0001':
                                            enterMode(-29, 3);
                                            Game.enterState(23, -1);
                                            break;
                                        case '\u0003':
                                        case '4':
                                            gridCursor = stepGridCursor(gridColumns, gridCursor, '\u0003');
                                            return;
                                        case '\u0004':
                                        case '6':
                                            gridCursor = stepGridCursor(gridColumns, gridCursor, '\u0004');
                                            return;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case -32:
                                    {
                                        if (key == '\u0001') {
                                            Game.mode = 3;
                                            Game.queueState(29, -1);
                                            break closePanel;
                                        }
                                        if (key != '\u0002' && key != '\0' && key != '5') {
                                            break handled;
                                        }
                                        scrollState = Game.goldAmount;
                                        int requested = scrollOffset;
                                        int tier = requested > AppMain.PRICE_CURVE2.length - 1 ? AppMain.PRICE_CURVE2.length - 1 : requested;
                                        int nextState;
                                        if (Game.score >= AppMain.PRICE_CURVE2[tier]) {
                                            if (scrollState >= Game.costTable[tier]) {
                                                purchaseTier = tier;
                                                // Write the price digits into the price label.
                                                if (Game.costTable[tier] > 99) {
                                                    AppMain.langStrings[275][1] = (char) (Game.costTable[tier] * 10 % 10000 / 1000 + 48);
                                                } else {
                                                    AppMain.langStrings[275][1] = ' ';
                                                }
                                                AppMain.langStrings[275][2] = (char) (Game.costTable[tier] * 10 % 1000 / 100 + 48);
                                                AppMain.langStrings[275][3] = (char) (Game.costTable[tier] * 10 % 100 / 10 + 48);
                                                AppMain.langStrings[275][4] = (char) (Game.costTable[tier] * 10 % 10 + 48);
                                                enterMode(31, 0);
                                                nextState = 85;
                                            } else {
                                                enterMode(32, 0);
                                                nextState = 86;
                                            }
                                        } else {
                                            enterModeWithLayout(35, 0, 0, 0, 0, 0, 0, 0, 0, 358, 253, false);
                                            nextState = 74;
                                        }
                                        Game.enterState(nextState, 1);
                                        break handled;
                                    }
                                case -31:
                                    {
                                        int previous = scrollOffset;
                                        switch (key) {
                                            case '\0':
                                            case '\u0001':
                                            case '\u0002':
                                            case '5':
                                                Game.mode = 3;
                                                Game.queueState(29, -1);
                                                Game.busy = false;
                                                break;
                                            case '\u0005':
                                            case '2':
                                                lastFlashTime = Game.nowMillis;
                                                activeSlot2 = 0;
                                                if (previous - 1 >= 0) {
                                                    scrollOffset--;
                                                    return;
                                                }
                                                break;
                                            case '\u0006':
                                            case '8':
                                                lastFlashTime = Game.nowMillis;
                                                activeSlot2 = 2;
                                                if (previous + 1 < itemCount - 3) {
                                                    scrollOffset = previous + 1;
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
                                        if (Game.isNewGame) {
                                            enterMode(0, 8);
                                            Game.enterState(23, -1);
                                            return;
                                        }
                                        Game.mode = 3;
                                        Game.queueState(29, -1);
                                        return;
                                    }
                                    break handled;
                                case -28:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                            {
                                                Game.paletteDirty = false;
                                                Game.menuWait = false;
                                                AppMain.colorSchemeMultiplier = scrollOffset * 6;
                                                Game.themeId = scrollOffset;
                                                AppMain.sfxPlayer.setVolumeDivisor(Game.themeId);
                                                AppMain.themeIndex = scrollOffset;
                                                GameCanvas.rowImage = AppMain.images[19 + AppMain.themeIndex];
                                                setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
                                                Graphics graphics = AppMain.minimap.getGraphics();
                                                AppMain.minimap.getGraphics();
                                                drawBevelFrame(graphics, 2, 2, 78, 79);
                                                Game.eventQueue.addElement(new CipherConfig(null, null, null, 4));
                                                ResourceLoader loader;
                                                String imageName;
                                                switch (scrollOffset) {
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
                                                enterMode(-18, 8);
                                                setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
                                                Game.queueState(23, -1);
                                                break;
                                            }
                                            enterMode(-27, 8);
                                            setPendingArgs(-1, -1, 116, 106, -1, -1, 53, 106);
                                            Game.enterState(72, -1);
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
                                            Game.mapVariant = scrollOffset % 2 + 1;
                                            Game.level = scrollOffset / 2;
                                            AppMain.mapMusic = new MidiPlayer(ResourceLoader.getInstance()
                                                    .openStream(String.valueOf(4 + Game.level) + ".aej"), new int[]{0}, false, 5000);
                                            Game.enterState(73, 1);
                                            enterMode(-28, 3);
                                            setPendingArgs(83, 87, -1, -1, 83, 139, -1, -1);
                                            break;
                                        case '\u0001':
                                            GameCanvas.screen.enterModeWithLayout(24, 0, 0, 0, 0, 0, 0, 0, 0, 144, 145, false);
                                            Game.tempFlag = -27;
                                            lastMode = 72;
                                            cursorIndex = 8;
                                            Game.enterState(74, 1);
                                            Game.screenState = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case -26:
                                case 39:
                                    if (key == '\u0001' || key == '5' || key == '\0' || key == '\u0002') {
                                        enterMode(-29, 3);
                                        Game.enterState(23, -1);
                                    }
                                    if (currentState == -26) {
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
                                        scrollOffset = AppMain.moveCursor(itemCount, scrollOffset, direction, true);
                                        hoverOwner = Game.cellOwner(Game.siteTable[scrollOffset * 10 + 0], Game.siteTable[scrollOffset * 10 + 1]);
                                    }
                                    return;
                                case -25:
                                case -5:
                                case -2:
                                    switch (key) {
                                        case '\u0001':
                                            Game.mode = 3;
                                            Game.queueState(29, -1);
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
                                                byte type = Game.buildings[Game.selectedIndex + 8];
                                                byte oldValue = AppMain.propTable2[type * 18 + Game.buildings[Game.selectedIndex + 6 + facing] * 6
                                                        + (facing == 0 ? 0 : 4)];
                                                byte newValue = AppMain.propTable2[type * 18 + scrollOffset * 6 + (facing == 0 ? 0 : 4)];
                                                if ((byte) (Game.buildings[Game.selectedIndex + 10] - oldValue + newValue) < 0) {
                                                    Game.buildings[Game.selectedIndex + 10] = 0;
                                                }
                                                Game.buildings[Game.selectedIndex + 6 + facing] = (byte) scrollOffset;
                                                enterMode(-17, 2);
                                                Game.enterState(55, -1);
                                                return;
                                            }
                                        case '\u0001':
                                            enterMode(-17, 2);
                                            Game.enterState(55, -1);
                                            return;
                                        default:
                                            break skillPanel;
                                    }
                                case -23:
                                    if (key == '\u0001') {
                                        Game.mode = 7;
                                        Game.queueState(12, -1);
                                        break closePanel;
                                    }
                                    if (key != '\0' && key != '5' && key != '\u0002') {
                                        break handled;
                                    }
                                    targetX = Game.siteTable[scrollOffset * 10 + 0];
                                    targetY = Game.siteTable[scrollOffset * 10 + 1];
                                    GameCanvas.selectedSite = scrollOffset;
                                    for (int slot = 0; slot < 4; slot++) {
                                        Game.savedStock[slot] = Game.siteStock[Game.currentSite * 6 + 2 + slot];
                                    }
                                    enterMode(16, 0);
                                    Game.enterState(45, 1);
                                    cursorTileX = Game.cursorPos[0] / 25;
                                    cursorTileY = Game.cursorPos[1] / 25;
                                    itemCount = 0;
                                    break handled;
                                case -22:
                                    break backToMap;
                                case -20:
                                    if (key == '\u0001') {
                                        if (Game.fastMode) {
                                            enterMode(-40, 2);
                                            Game.enterState(23, -1);
                                        } else {
                                            enterMode(-41, 5);
                                            Game.enterState(23, -1);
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
                                        Game.mode = 3;
                                        Game.queueState(29, -1);
                                        break handled;
                                    }
                                    break listPanel;
                                case -4:
                                    if (key == '\u0001') {
                                        enterMode(-5, 4);
                                        Game.enterState(49, 1);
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
                                                enterMode(10, 0);
                                                nextState = 47;
                                                direction = 1;
                                                break;
                                            case '\u0001':
                                                enterMode(-2, 2);
                                                nextState = 23;
                                                direction = -1;
                                                break;
                                            default:
                                                break handled;
                                        }
                                        Game.enterState(nextState, direction);
                                        break handled;
                                    }
                                case -1:
                                    if (key == '\u0001') {
                                        Game.mode = 7;
                                        Game.queueState(12, -1);
                                        break closePanel;
                                    }
                                    if (key != '\0' && key != '5' && key != '\u0002') {
                                        break handled;
                                    }
                                    targetX = Game.siteTable[scrollOffset * 10 + 0];
                                    targetY = Game.siteTable[scrollOffset * 10 + 1];
                                    GameCanvas.selectedSite = scrollOffset;
                                    enterModeWithLayout(8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 104, false);
                                    Game.enterState(45, 1);
                                    cursorTileX = Game.cursorPos[0] / 25;
                                    cursorTileY = Game.cursorPos[1] / 25;
                                    itemCount = 0;
                                    break handled;
                                case 0:
                                    if (key == '\u0001') {
                                        Game.busy = false;
                                        Game.mode = 7;
                                        Game.queueState(12, -1);
                                        GameCanvas.exitChoice = 1;
                                        GameCanvas.exitTime = Game.nowMillis;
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
                                            if (currentState == 7) {
                                                int gold = Game.goldAmount;
                                                int total = 0;
                                                for (int slot = 0; slot < 4; slot++) {
                                                    total += transferAmounts[slot];
                                                }
                                                if (total > 0) {
                                                    if (gold >= transferCost) {
                                                        targetX = Game.homePos[0] / 25;
                                                        targetY = Game.homePos[1] / 25;
                                                        int site = Game.findOwnedIndex(targetX, targetY);
                                                        for (int slot = 0; slot < 4; slot++) {
                                                            transferAmounts[slot] += Game.siteStock[site * 6 + 2 + slot];
                                                        }
                                                        Game.eventQueue.addElement(new CipherConfig(null, null, null, 6));
                                                        Game.applyPurchase(-transferCost, site);
                                                        lastTransferCost = transferCost;
                                                    } else {
                                                        enterMode(66, 0);
                                                        Game.enterState(86, 1);
                                                        Game.suppressInput = false;
                                                    }
                                                }
                                                AppMain.saveRecord("money", Game.encodeValue(Game.goldAmount), 0);
                                                break;
                                            }
                                            if (currentState == 8) {
                                                if (remainingCapacity() <= 0) {
                                                    enterModeWithLayout(38, 0, 0, 0, 0, 0, 0, 0, 0, 330, 253, false);
                                                    Game.enterState(74, 1);
                                                    Game.eventQueue.addElement(new CipherConfig(null, null, null, 0));
                                                    Game.suppressInput = true;
                                                    Game.eventRunning = true;
                                                    GameCanvas.showSelection = false;
                                                    break;
                                                }
                                                if (loadedCount() >= 1) {
                                                    Game.eventQueue.addElement(new CipherConfig(null, null, null, 0));
                                                    Game.eventRunning = false;
                                                    GameCanvas.showSelection = false;
                                                }
                                                break;
                                            }
                                            if (currentState == 16) {
                                                int cell = Game.cursorPos[1] / 25 * 25 + Game.cursorPos[0] / 25;
                                                if ((Game.tileFlags[cell * 6 + 5] >> 4 & 1) == 1) {
                                                    enterModeWithLayout(38, 0, 0, 0, 0, 0, 0, 0, 0, 291, 253, false);
                                                    Game.queueState(74, 1);
                                                } else if (remainingCapacity() <= 0) {
                                                    enterModeWithLayout(38, 0, 0, 0, 0, 0, 0, 0, 0, 330, 253, false);
                                                    Game.enterState(74, 1);
                                                    Game.eventRunning = true;
                                                    GameCanvas.showSelection = false;
                                                    Game.suppressInput = true;
                                                    Game.depotMode = true;
                                                    Game.eventQueue.addElement(new CipherConfig(null, null, null, 7));
                                                } else if (loadedCount() >= 1) {
                                                    Game.eventRunning = false;
                                                    Game.eventQueue.addElement(new CipherConfig(null, null, null, 7));
                                                    GameCanvas.showSelection = false;
                                                } else {
                                                    enterModeWithLayout(50, 0, 0, 0, 0, 0, 0, 0, 0, 365, 253, false);
                                                    Game.enterState(74, 1);
                                                }
                                            }
                                            break;
                                        case '\u0001':
                                            if (currentState != 7) {
                                                // Put the picked amounts back into the site's stock.
                                                for (int slot = 0; slot < transferAmounts.length; slot++) {
                                                    Game.siteStock[GameCanvas.selectedSite * 6 + 2 + slot] += transferAmounts[slot];
                                                }
                                            }
                                            if (currentState == 8) {
                                                Game.busy = false;
                                                Game.queueState(12, -1);
                                                return;
                                            }
                                            if (currentState == 16) {
                                                Game.busy = false;
                                                Game.queueState(12, -1);
                                                return;
                                            }
                                            if (currentState == 7) {
                                                Game.mode = 3;
                                                Game.queueState(29, -1);
                                                Game.busy = false;
                                            }
                                            break;
                                        case '\u0003':
                                        case '4':
                                            if (scrollOffset - 1 >= 0) {
                                                scrollOffset--;
                                            }
                                            break;
                                        case '\u0004':
                                        case '6':
                                            if (scrollOffset + 1 < 4) {
                                                scrollOffset++;
                                            }
                                            break;
                                        case '\u0005':
                                        case '2':
                                            if (currentState == 7) {
                                                if (transferAmounts[scrollOffset] - 1 >= 0) {
                                                    transferAmounts[scrollOffset]--;
                                                    transferTotal--;
                                                    transferCost -= AppMain.itemPrices[3 - scrollOffset] * 100;
                                                }
                                                break;
                                            }
                                            if (currentState == 8) {
                                                if (transferAmounts[scrollOffset] - 1 >= 0) {
                                                    Game.siteStock[GameCanvas.selectedSite * 6 + 2 + scrollOffset]++;
                                                    transferAmounts[scrollOffset]--;
                                                    transferTotal--;
                                                }
                                                break;
                                            }
                                            if (currentState == 16 && transferAmounts[scrollOffset] - 1 >= 0) {
                                                Game.siteStock[GameCanvas.selectedSite * 6 + 2 + scrollOffset]++;
                                                transferAmounts[scrollOffset]--;
                                                transferTotal--;
                                            }
                                            break;
                                        case '\u0006':
                                        case '8':
                                            if (currentState == 7) {
                                                if (transferTotal + carriedCount < 50) {
                                                    transferAmounts[scrollOffset]++;
                                                    transferTotal++;
                                                    transferCost += AppMain.itemPrices[3 - scrollOffset] * 100;
                                                    break;
                                                }
                                                currentState = 33;
                                                bodyTextId = 279;
                                                messageId = 279;
                                                titleIndex = 274;
                                                Game.enterState(74, 1);
                                                Game.suppressInput = false;
                                                return;
                                            }
                                            if (currentState == 8) {
                                                if (Game.siteStock[GameCanvas.selectedSite * 6 + 2 + scrollOffset] - 1 >= 0) {
                                                    Game.siteStock[GameCanvas.selectedSite * 6 + 2 + scrollOffset]--;
                                                    transferAmounts[scrollOffset]++;
                                                    transferTotal++;
                                                }
                                                break;
                                            }
                                            if (currentState == 16 && Game.siteStock[GameCanvas.selectedSite * 6 + 2 + scrollOffset] - 1 >= 0) {
                                                Game.siteStock[GameCanvas.selectedSite * 6 + 2 + scrollOffset]--;
                                                transferAmounts[scrollOffset]++;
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
                                        Game.mode = 7;
                                        Game.busy = false;
                                        Game.queueState(12, -1);
                                        break handled;
                                    }
                                    handleNavKey(key);
                                    break handled;
                                case 10:
                                    switch (key) {
                                        case '\u0005':
                                        case '\u0006':
                                        case '2':
                                        case '8':
                                            handleNavKey(key);
                                            break handled;
                                        default:
                                            Game.queueState(29, -1);
                                            break closePanel;
                                    }
                                case 11:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            Game.mode = 3;
                                            GameCanvas.screenState = 29;
                                            Game.screenState = 0;
                                            Game.busy = false;
                                            Game.eventQueue.addElement(new CipherConfig(null, null, null, 19));
                                            break;
                                        case '\u0001':
                                            enterModeWithLayout(-4, 2, 94, 67, 50, 50, unitIcons[selectedUnit], unitIcons[selectedUnit] / 8 * 50, 1, 111, 116, false);
                                            Game.enterState(48, -1);
                                            break;
                                        case '\u0005':
                                        case '2':
                                            if (unitsToBuy + Game.unitCounts[selectedUnit] / 24 >= 4) {
                                                return;
                                            }
                                            if (investAmount + 500 <= 100000 && investAmount + 500 <= Game.goldAmount) {
                                                investAmount += 500;
                                            } else {
                                                enterModeWithLayout(63, 0, 0, 0, 0, 0, 0, 0, 0, 352, 253, false);
                                                Game.enterState(74, 1);
                                            }
                                            unitsToBuy = investAmount / (AppMain.unitPrices[selectedUnit] * 1000);
                                            break;
                                        case '\u0006':
                                        case '8':
                                            if (investAmount > 0) {
                                                investAmount -= 500;
                                            }
                                            unitsToBuy = investAmount / (AppMain.unitPrices[selectedUnit] * 1000);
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
                                                    if (Game.findOwnedIndex(Game.buildings[slot * 11 + 0], Game.buildings[slot * 11 + 1]) == -1) {
                                                        Game.buildings[slot * 11 + 0] = -1;
                                                        Game.buildings[slot * 11 + 1] = -1;
                                                        Game.buildings[slot * 11 + 9] = 0;
                                                    }
                                                }
                                                Game.mode = 3;
                                                Game.queueState(29, -1);
                                                Game.busy = false;
                                                int firstSlot = Game.findFreeSlot();
                                                for (int attempt = 0; attempt < 3; attempt++) {
                                                    int base = firstSlot + attempt * 11;
                                                    if (Game.buildings[base + 9] == 0) {
                                                        int blockX = Game.cursorPos[0] / 77;
                                                        int blockY = Game.cursorPos[1] / 97;
                                                        Game.buildings[base + 2] = (byte) blockX;
                                                        Game.buildings[base + 3] = (byte) blockY;
                                                        int sectorX = Game.cursorPos[0] / 231;
                                                        int sectorY = Game.cursorPos[1] / 194;
                                                        int cellX = blockX % 3;
                                                        int cellY = blockY % 2;
                                                        int tileRow = GameCanvas.boardOffset / 6 / 25;
                                                        int tileCol = GameCanvas.boardOffset / 6 % 25;
                                                        Game.buildings[base + 0] = (byte) tileCol;
                                                        Game.buildings[base + 1] = (byte) tileRow;
                                                        Game.buildings[base + 6] = 1;
                                                        Game.buildings[base + 7] = 1;
                                                        Game.buildings[base + 10] = (byte) (AppMain.propTable2[buildType * 18 + Game.buildings[base + 6] * 6 + 0]
                                                                + AppMain.propTable2[buildType * 18 + Game.buildings[base + 6] * 6 + 4]);
                                                        Game.buildings[base + 1] = (byte) tileRow;
                                                        Game.buildings[base + 9] = 1;
                                                        Game.buildings[base + 8] = (byte) (buildType + 1);
                                                        // Low 5 bits of the cell hold the building type.
                                                        GameCanvas.cellTypes[(sectorY * 2 + sectorX) * 6 + (cellY * 3 + cellX)] = (byte) (GameCanvas.cellTypes[(sectorY
                                                                * 2 + sectorX) * 6 + (cellY * 3 + cellX)] & 0xe0 | buildType + 1 & 0x1f);
                                                        attempt = 3;
                                                        Game.goldAmount -= AppMain.PRICE_CURVE_DIFFS[buildType] * 100;
                                                    }
                                                }
                                                break;
                                            }
                                        case '\u0001':
                                            enterMode(-14, 3);
                                            Game.enterState(24, -1);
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
                                            GameCanvas.screen.enterModeWithLayout(-16, 2, 93, 67, 50, 50, Game.purchaseCosts[GameCanvas.hoverType - 1], 0, 1, 115, 117 + GameCanvas.hoverType - 1,
                                                    false);
                                            Game.enterState(48, -1);
                                            return;
                                        default:
                                            break handled;
                                    }
                                case 19:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            Game.returnToScreen(confirmScreen, confirmMode, -1, dialogArg);
                                            return;
                                        case '\u0001':
                                            Game.returnToScreen(lastMode, savedMode, -1, dialogArg);
                                            return;
                                        default:
                                            if (!acceptEnabled && (key == '\u0001' || key == '\0')) {
                                                Game.returnToScreen(lastMode, savedMode, -1, dialogArg);
                                                return;
                                            }
                                            handleNavKey(key);
                                            break handled;
                                    }
                                case 20:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            if (currentState == 20) {
                                                if (Game.session.status == 1) {
                                                    Game.resetSession();
                                                }
                                                enterMode(21, 0);
                                                setCurrentText(AppMain.langStrings[24]);
                                                Game.enterState(76, 1);
                                                Game.busy = true;
                                            }
                                            return;
                                        case '\u0001':
                                        case '\t':
                                            if (Game.fastMode) {
                                                GameCanvas.screen.enterModeWithLayout(24, 0, 0, 0, 0, 0, 0, 0, 0, 144, 145, false);
                                                Game.enterState(74, 1);
                                                Game.screenState = 1;
                                                return;
                                            }
                                            if (Game.isNewGame) {
                                                Game.busy = false;
                                                AppMain.gameData.pending = false;
                                                Game.mode = 7;
                                                Game.queueState(12, -1);
                                                return;
                                            }
                                            if (Game.phase == 0) {
                                                GameCanvas.screenState = 15;
                                                Game.screenState = 0;
                                                Game.busy = false;
                                                AppMain.gameData.pending = false;
                                                Game.isNewGame = true;
                                                Game.cursorPos[0] = Game.homePos[0];
                                                Game.cursorPos[1] = Game.homePos[1];
                                                Game.scrollPos[0] = Game.startPos[0];
                                                Game.scrollPos[1] = Game.startPos[1];
                                                Game.lastPos[0] = Game.defaultPos[0];
                                                Game.lastPos[1] = Game.defaultPos[1];
                                                return;
                                            }
                                            return;
                                        default:
                                            handleNavKey(key);
                                            return;
                                    }
                                case 21:
                                    if (key == '\u0001') {
                                        enterModeWithLayout(59, 0, 0, 0, 0, 0, 0, 0, 0, 331, 253, false);
                                        Game.enterState(74, 1);
                                        return;
                                    }
                                    break handled;
                                case 22:
                                    applyState();
                                    return;
                                case 23:
                                    MultiTapInput.longLimit = true;
                                    switch (key) {
                                        case '\0':
                                            if (AppMain.charMap.text.length() >= 3) {
                                                Game.screenState = 1;
                                                cursorIndex = 8;
                                                AppMain.charMap.setNumericMode(false);
                                                Game.tempFlag = -27;
                                                Game.eventQueue.addElement(new CipherConfig(null, null, null, 3));
                                                Game.fastMode = true;
                                                Game.eventRunning = false;
                                            }
                                            break;
                                        case '\u0001':
                                            {
                                                if (AppMain.charMap.text.length() == 0) {
                                                    AppMain.charMap.setNumericMode(false);
                                                    GameCanvas.screen.enterModeWithLayout(24, 0, 0, 0, 0, 0, 0, 0, 0, 357, 145, false);
                                                    Game.tempFlag = 23;
                                                    lastMode = 70;
                                                    Game.enterState(74, 1);
                                                    Game.screenState = 1;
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
                                            if (!AppMain.offlineMode && !AppMain.syncBlocked) {
                                                AppMain.charMap.setNumericMode(Game.tempFlag == 23);
                                                Game.enterState(lastMode, -1);
                                                enterMode(Game.tempFlag, cursorIndex);
                                                break;
                                            }
                                            AppMain.charMap.setNumericMode(false);
                                            GameCanvas.screen.enterModeWithLayout(20, 0, 0, 0, 0, 0, 0, 0, 0, 24, 153, false);
                                            Game.screenState = 1;
                                            Game.queueState(76, 1);
                                            break;
                                        case '\u0001':
                                            if (Game.fastMode) {
                                                GameCanvas.running = false;
                                                AppMain.state = 6;
                                                break;
                                            }
                                            if (Game.isNewGame) {
                                                applyState();
                                                break;
                                            }
                                            applyState();
                                            break;
                                        default:
                                            break;
                                    }
                                    handleNavKey(key);
                                    return;
                                case 26:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            if (Game.fastMode) {
                                                if (previousPanel == -27) {
                                                    AppMain.charMap.setNumericMode(true);
                                                    Game.suppressInput = true;
                                                    Game.showButtons = true;
                                                    enterMode(23, 0);
                                                    Game.enterState(70, 1);
                                                    return;
                                                }
                                                if (!Loader.ready) {
                                                    AppMain.charMap.setNumericMode(false);
                                                    GameCanvas.screen.enterModeWithLayout(24, 0, 0, 0, 0, 0, 0, 0, 0, 144, 145, false);
                                                } else {
                                                    if (Loader.ready) {
                                                        AppMain.charMap.setNumericMode(true);
                                                        Game.tempFlag = 27;
                                                        Loader.ready = false;
                                                        AppMain.charMap.text = Loader.logBuffer;
                                                        Game.screenState = 1;
                                                        GameCanvas.screen.captureState(1, 1, 1000, 1000, 70, 74, 23, 24, 0, 0);
                                                        if (Game.tempFlag == 27) {
                                                            enterMode(27, 0);
                                                            Game.suppressInput = true;
                                                            Game.showButtons = true;
                                                        } else {
                                                            GameCanvas.screen.enterModeWithLayout(20, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
                                                        }
                                                        Game.enterState(70, 1);
                                                        return;
                                                    }
                                                    if (previousPanel == 23) {
                                                        AppMain.charMap.setNumericMode(true);
                                                        Game.tempFlag = 27;
                                                        lastMode = 70;
                                                    } else if (previousPanel == -27) {
                                                        AppMain.charMap.setNumericMode(true);
                                                        Game.tempFlag = 24;
                                                        lastMode = 74;
                                                    }
                                                }
                                                Game.enterState(74, 1);
                                                Game.screenState = 1;
                                                break;
                                            }
                                            if (previousPanel == 27) {
                                                Game.tempFlag = 24;
                                                lastMode = 74;
                                                break;
                                            }
                                            enterMode(21, 0);
                                            Game.enterState(76, 1);
                                            break;
                                        case '\u0001':
                                            if (Game.fastMode) {
                                                if (previousPanel == -27) {
                                                    AppMain.charMap.setNumericMode(true);
                                                    enterMode(23, 0);
                                                    Game.enterState(70, 1);
                                                    return;
                                                }
                                                AppMain.charMap.setNumericMode(false);
                                                GameCanvas.screen.enterModeWithLayout(24, 0, 0, 0, 0, 0, 0, 0, 0, 144, 145, false);
                                                if (previousPanel == 23) {
                                                    Game.tempFlag = 27;
                                                    lastMode = 70;
                                                } else if (previousPanel == -28) {
                                                    Game.tempFlag = 23;
                                                    lastMode = 70;
                                                } else if (previousPanel == -27) {
                                                    Game.tempFlag = 23;
                                                    lastMode = 70;
                                                } else if (previousPanel == 27) {
                                                    Game.tempFlag = 24;
                                                    lastMode = 74;
                                                }
                                                Game.enterState(74, 1);
                                                Game.screenState = 1;
                                                break;
                                            }
                                            closeDialog();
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
                                                Game.screenState = 1;
                                                Game.eventQueue.addElement(new CipherConfig(null, null, null, 5));
                                                Game.eventRunning = false;
                                                AppMain.charMap.setKeys(" 0^.-\u00bf?\u00a1!\\:;/()1^ABC\u00c1\u00c42^DEF\u00c9\u00cb3^GHI\u00cd\u00cf4^JKL5^MNO\u00d1\u00d3\u00d66^PQRS7^TUV\u00da\u00dc8^WXYZ9^#^*");
                                                break;
                                            }
                                            enterModeWithLayout(62, 0, 0, 0, 0, 0, 0, 0, 0, 341, 253, false);
                                            Game.queueState(74, 1);
                                            AppMain.charMap.setNumericMode(false);
                                            return;
                                        case '\u0001':
                                            {
                                                if (AppMain.charMap.text.length() == 0) {
                                                    AppMain.charMap.setNumericMode(false);
                                                    GameCanvas.screen.enterModeWithLayout(24, 0, 0, 0, 0, 0, 0, 0, 0, 144, 145, false);
                                                    Game.tempFlag = 27;
                                                    lastMode = 70;
                                                    Game.enterState(74, 1);
                                                    Game.screenState = 1;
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
                                            handleNavKey(key);
                                            return;
                                        default:
                                            break;
                                    }
                                    if (GameCanvas.screenState == 79) {
                                        if (key == '\u0002' || key == '\0' || key == '\u0001' || key == '5') {
                                            Game.needsRedraw = true;
                                            Game.screenState = savedScreenState;
                                            currentState = previousPanel;
                                            Game.mode = savedMode;
                                            GameCanvas.screenState = lastMode;
                                            itemCount = cursorIndex;
                                            Game.eventRunning = false;
                                        }
                                        return;
                                    }
                                    Game.needsRedraw = true;
                                    Game.screenState = savedScreenState;
                                    currentState = previousPanel;
                                    Game.mode = savedMode;
                                    GameCanvas.screenState = lastMode;
                                    itemCount = cursorIndex;
                                    Game.eventRunning = false;
                                    return;
                                case 29:
                                    if (key == '\u0001' || key == '\0') {
                                        cardActive = false;
                                        Game.suppressInput = true;
                                        Game.eventRunning = false;
                                        Game.queueState(12, -1);
                                    }
                                    return;
                                case 30:
                                    switch (key) {
                                        case '\0':
                                        case '\u0002':
                                        case '5':
                                            Game.mode = 3;
                                            Game.queueState(29, -1);
                                            Game.busy = false;
                                            Game.eventQueue.addElement(new CipherConfig(null, null, null, 15));
                                            break;
                                        case '\u0001':
                                            Game.mode = 3;
                                            Game.queueState(29, -1);
                                            Game.busy = false;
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
                                            if (Game.costTable[purchaseTier] * 100 <= Game.goldAmount) {
                                                Game.mode = 3;
                                                Game.queueState(29, -1);
                                                Game.busy = false;
                                                Game.eventQueue.addElement(new CipherConfig(null, null, null, 14));
                                            } else {
                                                enterModeWithLayout(35, 0, 0, 0, 0, 0, 0, 0, 0, 352, 253, false);
                                                Game.enterState(74, 1);
                                            }
                                            AppMain.saveRecord("money", Game.encodeValue(Game.goldAmount), 0);
                                            return;
                                        case '\u0001':
                                            enterMode(-32, 10);
                                            setPendingArgs(83, 101, -1, -1, 83, 147, -1, -1);
                                            Game.enterState(83, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                    break handled;
                                case 32:
                                    if (key != '\u0001' && key != '\0') {
                                        break handled;
                                    }
                                    enterMode(-32, 10);
                                    setPendingArgs(83, 101, -1, -1, 83, 147, -1, -1);
                                    Game.enterState(83, -1);
                                    break handled;
                                case 33:
                                    if (key == '\u0001' || key == '\0') {
                                        currentState = 7;
                                        Game.suppressInput = true;
                                        Game.enterState(27, -1);
                                    }
                                    return;
                                case 34:
                                    if (key != '\u0001' && key != '\0') {
                                        break handled;
                                    }
                                    enterMode(7, 0);
                                    Game.enterState(27, -1);
                                    break closePanel;
                                case 35:
                                    if (key != '\u0001' && key != '\0' && key != '5' && key != '\u0002') {
                                        handleNavKey(key);
                                        break handled;
                                    }
                                    Game.mode = 3;
                                    GameCanvas.screenState = 29;
                                    Game.screenState = 0;
                                    Game.busy = false;
                                    Game.eventRunning = false;
                                    return;
                                case 36:
                                case 50:
                                    if (key == '\u0001' || key == '\0' || key == '5' || key == '\u0002') {
                                        Game.mode = 7;
                                        GameCanvas.screenState = 12;
                                        Game.screenState = 0;
                                        Game.busy = false;
                                        GameCanvas.highlightRed = false;
                                        GameCanvas.showSelection = false;
                                        Game.eventRunning = false;
                                    }
                                    handleNavKey(key);
                                    return;
                                case 37:
                                    switch (key) {
                                        case '\0':
                                            Game.eventQueue.addElement(new CipherConfig(null, null, null, 17));
                                            Game.eventRunning = false;
                                            break;
                                        case '\u0001':
                                            GameCanvas.screen.enterModeWithLayout(24, 0, 0, 0, 0, 0, 0, 0, 0, 357, 145, false);
                                            Game.tempFlag = 37;
                                            lastMode = 74;
                                            Game.enterState(74, 1);
                                            Game.screenState = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    handleNavKey(key);
                                    break handled;
                                case 38:
                                    if (key == '\u0001') {
                                        if (messageId == 330) {
                                            if (!Game.depotMode) {
                                                for (int slot = 0; slot < 4; slot++) {
                                                    Game.siteStock[GameCanvas.selectedSite * 6 + 2 + slot] += transferAmounts[slot];
                                                }
                                                enterModeWithLayout(8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 104, false);
                                                Game.enterState(45, -1);
                                                Game.eventQueue.removeElementAt(Game.eventQueue.size() - 1);
                                            } else {
                                                for (int slot = 0; slot < 4; slot++) {
                                                    Game.siteStock[GameCanvas.selectedSite * 6 + 2 + slot] += transferAmounts[slot];
                                                }
                                                enterModeWithLayout(16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 104, false);
                                                Game.enterState(45, -1);
                                                Game.eventQueue.removeElementAt(Game.eventQueue.size() - 1);
                                            }
                                        } else {
                                            Game.mode = 7;
                                            Game.queueState(12, -1);
                                            Game.eventRunning = false;
                                            Game.busy = false;
                                            Game.suppressInput = true;
                                        }
                                        itemCount = 0;
                                    } else if (key == '\0') {
                                        Game.mode = 7;
                                        Game.queueState(12, -1);
                                        Game.eventRunning = false;
                                        Game.busy = false;
                                        Game.suppressInput = true;
                                    }
                                    handleNavKey(key);
                                    break handled;
                                case 41:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        if (key == '\t' || key == '\u0001') {
                                            if (AppMain.charMap.text.length() <= 0) {
                                                Game.mode = 7;
                                                GameCanvas.screenState = 12;
                                                Game.screenState = 0;
                                                Game.busy = false;
                                                GameCanvas.highlightRed = false;
                                                GameCanvas.showSelection = false;
                                                AppMain.charMap.setNumericMode(false);
                                                return;
                                            }
                                            AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                        }
                                    } else {
                                        if (AppMain.charMap.text.length() <= 0) {
                                            enterModeWithLayout(38, 0, 0, 0, 0, 0, 0, 0, 0, 311, 253, false);
                                            Game.enterState(74, 1);
                                            return;
                                        }
                                        int tileX = Game.cursorPos[0] / 25;
                                        int tileY = Game.cursorPos[1] / 25;
                                        int city = Game.cityTier(tileY * 25 + tileX);
                                        boolean known = false;
                                        for (int index = 0; index < Game.cities.length; index++) {
                                            if (Game.cities[index] != null && Game.messageTable[city].compareTo(Game.cities[index]) == 0) {
                                                known = true;
                                            }
                                        }
                                        if (known) {
                                            Game.mode = 7;
                                            GameCanvas.screenState = 12;
                                            Game.screenState = 0;
                                            Game.busy = false;
                                            int cityTileX = Game.cursorPos[0] / 25;
                                            int cityTileY = Game.cursorPos[1] / 25;
                                            int knownCity = Game.cityTier(cityTileY * 25 + cityTileX);
                                            selectedName = Game.messageTable[knownCity].toCharArray();
                                            Game.eventQueue.addElement(new CipherConfig(null, null, null, 20));
                                            Game.eventRunning = false;
                                            return;
                                        }
                                        enterMode(45, 0);
                                        Game.redraw = true;
                                        setCurrentText((String.valueOf(AppMain.langStrings[301]) + Game.messageTable[city]
                                                + String.valueOf(AppMain.langStrings[302])).toCharArray());
                                        Game.enterState(92, 1);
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
                                        Game.mode = 1000;
                                        GameCanvas.screenState = 23;
                                        enterMode(-18, 8);
                                        setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
                                        Game.startTransition(Game.mode, 100, -18, 8, false);
                                        Game.introPending = false;
                                    }
                                    return;
                                case 44:
                                    if (key == '\0' || key == '\u0002' || key == '5' || key == '\u0001') {
                                        Game.screenState = 0;
                                        int nextScreen;
                                        if (Game.isNewGame) {
                                            Game.mode = 7;
                                            nextScreen = 12;
                                        } else {
                                            Game.mode = 3;
                                            nextScreen = 29;
                                        }
                                        GameCanvas.screenState = nextScreen;
                                        Game.screenState = 0;
                                        Game.busy = false;
                                        Game.eventRunning = false;
                                    }
                                    handleNavKey(key);
                                    break handled;
                                case 45:
                                    {
                                        if (key != '\0' && key != '\u0002' && key != '5') {
                                            int tileX = Game.cursorPos[0] / 25;
                                            int tileY = Game.cursorPos[1] / 25;
                                            int city = Game.cityTier(tileY * 25 + tileX);
                                            selectedName = Game.messageTable[city].toCharArray();
                                            Game.mode = 7;
                                            GameCanvas.screenState = 12;
                                            Game.screenState = 0;
                                            Game.eventQueue.addElement(new CipherConfig(null, null, null, 20));
                                            Game.busy = false;
                                            return;
                                        }
                                        Game.mode = 7;
                                        GameCanvas.screenState = 12;
                                        Game.screenState = 0;
                                        Game.busy = false;
                                        int tileX = Game.cursorPos[0] / 25;
                                        int tileY = Game.cursorPos[1] / 25;
                                        int city = Game.cityTier(tileY * 25 + tileX);
                                        selectedName = Game.messageTable[city].toCharArray();
                                        Game.eventQueue.addElement(new CipherConfig(null, null, null, 22));
                                        Game.eventQueue.addElement(new CipherConfig(null, null, null, 20));
                                        Game.eventRunning = false;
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
                                                enterMode(-35, 2);
                                                Game.enterState(24, -1);
                                                AppMain.charMap.setNumericMode(false);
                                            } else {
                                                AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                            }
                                        }
                                        break handled;
                                    }
                                    selectedName = AppMain.charMap.text.toString().toCharArray();
                                    enterMode(47, 0);
                                    Game.redraw = true;
                                    setCurrentText((String.valueOf(AppMain.langStrings[301]) + String.valueOf(selectedName)
                                            + String.valueOf(AppMain.langStrings[302])).toCharArray());
                                    Game.enterState(92, 1);
                                    AppMain.charMap.setNumericMode(false);
                                    break handled;
                                case 47:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        if (key == '\u0001') {
                                            enterMode(-35, 2);
                                            Game.enterState(24, -1);
                                            AppMain.charMap.setNumericMode(false);
                                            Game.busy = false;
                                        }
                                        return;
                                    }
                                    selectedName = AppMain.charMap.text.toString().toCharArray();
                                    Game.eventQueue.addElement(new CipherConfig(null, null, null, 22));
                                    enterMode(-35, 2);
                                    Game.enterState(24, -1);
                                    AppMain.charMap.setNumericMode(false);
                                    Game.eventRunning = false;
                                    return;
                                case 48:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        if (key == '\t' || key == '\u0001') {
                                            if (AppMain.charMap.text.length() <= 0) {
                                                Game.mode = 7;
                                                GameCanvas.screenState = 12;
                                                Game.screenState = 0;
                                                Game.busy = false;
                                                GameCanvas.highlightRed = false;
                                                GameCanvas.showSelection = false;
                                                AppMain.charMap.setNumericMode(false);
                                                return;
                                            }
                                            AppMain.charMap.text.deleteCharAt(AppMain.charMap.text.length() - 1);
                                        }
                                        return;
                                    }
                                    if (AppMain.charMap.text.length() > 0) {
                                        if (Game.cities[this.selectedCity] != null) {
                                            selectedName = Game.cities[this.selectedCity].toCharArray();
                                        }
                                        Game.eventQueue.addElement(new CipherConfig(null, null, null, 29));
                                        AppMain.charMap.setNumericMode(false);
                                        Game.mode = 7;
                                        GameCanvas.screenState = 12;
                                        Game.screenState = 0;
                                        Game.busy = false;
                                        Game.eventRunning = false;
                                        return;
                                    }
                                    enterModeWithLayout(38, 0, 0, 0, 0, 0, 0, 0, 0, 311, 253, false);
                                    Game.enterState(74, 1);
                                    return;
                                case 49:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        if (key == '\u0001') {
                                            enterMode(-36, 10);
                                            Game.enterState(93, -1);
                                            return;
                                        }
                                        break;
                                    }
                                    enterMode(-36, 10);
                                    Game.enterState(93, -1);
                                    selectedName = Game.cities[this.selectedCity].toCharArray();
                                    Game.eventQueue.addElement(new CipherConfig(null, null, null, 23));
                                    return;
                                case 51:
                                    if (key == '\0' || key == '5' || key == '\u0002' || key == '\u0001') {
                                        Game.startTransition(1000, 24, -18, 8, false);
                                        setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
                                    }
                                    handleNavKey(key);
                                    break handled;
                                case 52:
                                    if (key == '\0' || key == '\u0001' || key == '5' || key == '\u0002') {
                                        Game.screenState = 0;
                                        int nextScreen;
                                        if (Game.isNewGame) {
                                            Game.mode = 7;
                                            nextScreen = 12;
                                        } else {
                                            Game.mode = 3;
                                            nextScreen = 29;
                                        }
                                        Game.queueState(nextScreen, -1);
                                    }
                                    handleNavKey(key);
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
                                        Game.busy = false;
                                        AppMain.charMap.setNumericMode(false);
                                        Game.queueState(29, -1);
                                        break handled;
                                    }
                                    Game.queueState(29, -1);
                                    Game.busy = false;
                                    Game.eventQueue.addElement(new CipherConfig(AppMain.charMap.text.toString().toCharArray(), null, null, 24));
                                    AppMain.charMap.setNumericMode(false);
                                    return;
                                case 55:
                                    break;
                                case 56:
                                    if (key == '\u0001' || key == '\0' || key == '5' || key == '\u0002') {
                                        if (Game.fastMode) {
                                            Game.startTransition(1000, 24, -18, 8, false);
                                            setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
                                            Game.eventRunning = false;
                                        } else {
                                            int nextScreen;
                                            if (Game.isNewGame) {
                                                Game.busy = false;
                                                Game.redraw = false;
                                                Game.mode = 7;
                                                nextScreen = 12;
                                            } else {
                                                Game.eventRunning = false;
                                                Game.busy = false;
                                                Game.mode = 3;
                                                nextScreen = 29;
                                            }
                                            Game.queueState(nextScreen, -1);
                                        }
                                    }
                                    handleNavKey(key);
                                    return;
                                case 57:
                                    if (key == '\u0001') {
                                        Game.startTransition(1000, 24, -18, 8, false);
                                        setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
                                    } else if (key == '\0') {
                                        Loader.abortRequested = true;
                                        Game.eventRunning = false;
                                        Game.eventQueue.addElement(new CipherConfig(null, null, null, 26));
                                    }
                                    handleNavKey(key);
                                    break handled;
                                case 58:
                                    {
                                        int target;
                                        switch (key) {
                                            case '\u0001':
                                                if (Game.fastMode) {
                                                    enterMode(-39, 2);
                                                    Game.enterState(24, -1);
                                                    return;
                                                }
                                                if (Game.isNewGame) {
                                                    enterMode(-39, 2);
                                                    Game.enterState(24, -1);
                                                } else {
                                                    Game.mode = 3;
                                                    GameCanvas.screenState = 29;
                                                    Game.screenState = 0;
                                                    Game.busy = false;
                                                }
                                                Game.eventRunning = false;
                                                return;
                                            case '\u0005':
                                            case '2':
                                                {
                                                    int up = scrollOffset - 4;
                                                    if (up >= 0) {
                                                        target = up;
                                                        break;
                                                    }
                                                    break handled;
                                                }
                                            case '\u0006':
                                            case '8':
                                                {
                                                    int down = scrollOffset + 4;
                                                    int margin;
                                                    if (visibleRows <= 6) {
                                                        margin = 3;
                                                    } else {
                                                        margin = 2;
                                                    }
                                                    if (down <= (rowCount - margin) * 24) {
                                                        target = scrollOffset + 4;
                                                        break;
                                                    }
                                                    break handled;
                                                }
                                            default:
                                                break handled;
                                        }
                                        scrollOffset = target;
                                        break handled;
                                    }
                                case 59:
                                    if (key == '\u0001') {
                                        enterMode(21, 0);
                                        Game.enterState(76, -1);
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
                                        Game.helpPage = 2;
                                        GameCanvas.screenState = 101;
                                    }
                                    handleNavKey(key);
                                    return;
                                case 61:
                                    if (key == '\u0001') {
                                        GameCanvas.screenState = 23;
                                        Game.mode = 1000;
                                        currentState = -18;
                                        enterMode(-18, 8);
                                        setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
                                        Game.fastMode = true;
                                        Game.startTransition(Game.mode, 100, -18, 8, false);
                                        Game.authPending = false;
                                        System.out.println("BD ");
                                    } else if (key == '\0' || key == '5' || key == '\u0002') {
                                        AppMain.gameData.openUrl(new StringBuffer().append(DataSync.authUrl).append("?dat=").append(AppMain.buildAuthCode(false))
                                                .toString());
                                        Game.mode = 1000;
                                        GameCanvas.running = false;
                                        AppMain.state = 6;
                                    }
                                    handleNavKey(key);
                                    return;
                                case 62:
                                    if (key != '\u0001' && key != '\0') {
                                        break handled;
                                    }
                                    enterMode(27, 0);
                                    Game.enterState(70, -1);
                                    AppMain.charMap.setNumericMode(true);
                                    Game.showButtons = true;
                                    return;
                                case 63:
                                    if (key != '\0' && key != '\u0002' && key != '5') {
                                        break handled;
                                    }
                                    enterMode(11, 0);
                                    Game.enterState(50, -1);
                                    setPendingArgs(82, 113, -1, -1, 82, 136, -1, -1);
                                    break handled;
                                case 64:
                                    if (key != '\u0001' && key != '\0') {
                                        break handled;
                                    }
                                    Game.mode = 3;
                                    enterMode(-14, 3);
                                    Game.enterState(24, -1);
                                    return;
                                case 65:
                                    if (key != '\u0001' && key != '\0' && key != '5' && key != '\u0002') {
                                        handleNavKey(key);
                                        break handled;
                                    }
                                    GameCanvas.screenState = 23;
                                    Game.mode = 1000;
                                    Game.eventRunning = false;
                                    return;
                                case 66:
                                    if (key != '\u0001' && key != '\0') {
                                        break handled;
                                    }
                                    enterMode(7, 0);
                                    titleIndex = 109;
                                    Game.enterState(27, 1);
                                    break handled;
                                case 101:
                                    if (key != '\u0005' && key != '2' && key != '\u0006' && key != '8') {
                                        enterModeWithLayout(-4, 2, 94, 67, 50, 50, unitIcons[selectedUnit], unitIcons[selectedUnit] / 8 * 50, 1, 111, 124, false);
                                        Game.enterState(48, -1);
                                    }
                                    return;
                                default:
                                    break handled;
                            }
                            // Grid panels: back closes, left/right move the grid cursor.
                            if (key == '\u0001') {
                                AppMain.charMap.setNumericMode(false);
                                Game.queueState(29, -1);
                                return;
                            }
                            if (key == '\u0003' || key == '\u0004') {
                                gridCursor = stepGridCursor(gridColumns, gridCursor, key);
                            }
                            return;
                        }
                        switch (key) {
                            case '\u0001':
                                {
                                    int nextScreen;
                                    if (Game.isNewGame) {
                                        Game.mode = 7;
                                        nextScreen = 12;
                                    } else {
                                        Game.mode = 3;
                                        nextScreen = 29;
                                    }
                                    Game.queueState(nextScreen, -1);
                                    Game.busy = false;
                                    break;
                                }
                            case '\u0005':
                            case '\u0006':
                            case '2':
                            case '8':
                                handleNavKey(key);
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
                                byte type = Game.buildings[Game.selectedIndex + 8];
                                byte oldFirst = AppMain.propTable2[(type - 1) * 18 + prevSkillA * 6 + 0];
                                byte newFirst = AppMain.propTable2[(type - 1) * 18 + Game.buildings[Game.selectedIndex + 6 + 0] * 6 + 0];
                                byte oldSecond = AppMain.propTable2[(type - 1) * 18 + prevSkillB * 6 + 4];
                                byte newSecond = AppMain.propTable2[(type - 1) * 18 + Game.buildings[Game.selectedIndex + 6 + 1] * 6 + 4];
                                byte points = (byte) (Game.buildings[Game.selectedIndex + 10] - oldFirst + newFirst - oldSecond + newSecond);
                                if (points < 0) {
                                    Game.buildings[Game.selectedIndex + 10] = 0;
                                } else {
                                    Game.buildings[Game.selectedIndex + 10] = points;
                                }
                                GameCanvas.screen.enterModeWithLayout(-16, 2, 93, 67, 50, 50, Game.purchaseCosts[GameCanvas.hoverType - 1], 0, 1, 115, 117 + GameCanvas.hoverType - 1, false);
                                Game.enterState(48, -1);
                                if (prevSkillA != Game.buildings[Game.selectedIndex + 6]) {
                                    Game.buildings[Game.selectedIndex + 4] = 0;
                                }
                                if (prevSkillB != Game.buildings[Game.selectedIndex + 7]) {
                                    Game.buildings[Game.selectedIndex + 5] = 0;
                                }
                                return;
                            }
                        case '\u0003':
                        case '4':
                            {
                                byte skill = Game.buildings[Game.selectedIndex + 6 + scrollOffset];
                                Game.buildings[Game.selectedIndex + 6 + scrollOffset] = (byte) (skill - 1 < 0 ? 2 : skill - 1);
                                Game.update2();
                                return;
                            }
                        case '\u0004':
                        case '6':
                            Game.buildings[Game.selectedIndex + 6 + scrollOffset] = (byte) ((Game.buildings[Game.selectedIndex + 6 + scrollOffset] + 1) % 3);
                            Game.update2();
                            return;
                        default:
                            break handled;
                    }
                }
                if (key == '\u0001') {
                    Game.mode = 3;
                    Game.queueState(29, -1);
                }
                break handled;
            }
            Game.busy = false;
        }
        if (currentState == -18) {
            if (dirty && currentState == -18 || GameCanvas.screenState != 24 && GameCanvas.screenState != 100) {
                return;
            }
            switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    confirmSelection(scrollOffset);
                    break;
                case '\u0003':
                case '4':
                    activeSlot2 = 3;
                    lastFlashTime = Game.nowMillis;
                    savedIndex = scrollOffset;
                    scrollOffset = AppMain.moveCursor(itemCount, scrollOffset, 5, true);
                    lastAnimTime = Game.nowMillis;
                    dirty = true;
                    dragOffset = 1;
                    return;
                case '\u0004':
                case '6':
                    activeSlot2 = 1;
                    lastFlashTime = Game.nowMillis;
                    savedIndex = scrollOffset;
                    scrollOffset = AppMain.moveCursor(itemCount, scrollOffset, 6, true);
                    lastAnimTime = Game.nowMillis;
                    dirty = true;
                    dragOffset = -1;
                    return;
                default:
                    break;
            }
            return;
        }
        if (currentState == -27) {
            int offset;
            switch (key) {
                case '\u0003':
                    activeSlot2 = 3;
                    lastFlashTime = Game.nowMillis;
                    savedIndex = scrollOffset;
                    scrollOffset = AppMain.moveCursor(itemCount, scrollOffset, 6, true);
                    lastAnimTime = Game.nowMillis;
                    dirty = true;
                    offset = -1;
                    break;
                case '\u0004':
                    activeSlot2 = 1;
                    lastFlashTime = Game.nowMillis;
                    savedIndex = scrollOffset;
                    scrollOffset = AppMain.moveCursor(itemCount, scrollOffset, 5, true);
                    lastAnimTime = Game.nowMillis;
                    dirty = true;
                    offset = 1;
                    break;
                default:
                    return;
            }
            this.dragOffset = offset;
            return;
        }
        if (currentState == -26) {
            switch (key) {
                case '\u0003':
                case '4':
                    scrollOffset = AppMain.moveCursor(itemCount, scrollOffset, 5, true);
                    hoverOwner = Game.cellOwner(Game.siteTable[scrollOffset * 10 + 0], Game.siteTable[scrollOffset * 10 + 1]);
                    break;
                case '\u0004':
                case '6':
                    scrollOffset = AppMain.moveCursor(itemCount, scrollOffset, 6, true);
                    hoverOwner = Game.cellOwner(Game.siteTable[scrollOffset * 10 + 0], Game.siteTable[scrollOffset * 10 + 1]);
                    break;
                default:
                    break;
            }
        } else if (currentState < 4) {
            navigate: switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    confirmSelection(scrollOffset);
                    break;
                default:
                    {
                        if (scrollOffset * rowHeight == Game.listScroll) {
                            Game.listScroll = scrollOffset * rowHeight;
                        }
                        scrollOffset = AppMain.moveCursor(itemCount, scrollOffset, key, true);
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
                        scrollOffset = AppMain.moveCursor(itemCount, scrollOffset, direction, true);
                        break;
                    }
            }
        }
        int slot;
        switch (key) {
            case '\u0003':
                lastFlashTime = Game.nowMillis;
                slot = 3;
                break;
            case '\u0004':
                lastFlashTime = Game.nowMillis;
                slot = 1;
                break;
            case '\u0005':
                lastFlashTime = Game.nowMillis;
                slot = 0;
                break;
            case '\u0006':
                lastFlashTime = Game.nowMillis;
                slot = 2;
                break;
            default:
                return;
        }
        this.activeSlot2 = slot;
    }
}
