package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.citycentral.AppMain;

public final class Hud {
    public static final int topMargin = 9 + AppMain.layout.margin;
    public static final byte[] cellOrder = {11, 6, 13, 12, 7};
    public static final int[] barColors;
    public static final int[] boxColors;
    public static final int[] panelColors;
    public int linkValue = 0;
    public int linkExtra = 0;
    public static long lastTick;
    public static int markerStartY;
    public int markerY = 0;
    public static int markerStartX;
    public int markerX = 0;
    public static int timer;
    public static int step;
    public int counter = 0;
    public static int selection;
    public int shift = 0;
    public static int menuIndex2;
    public int amount = 0;
    public static int phase;
    public static int total;
    public static int cursorCellX;
    public static int cursorCellY;
    public static int cursorIndex;
    public static int cursorRow;
    public static int nextStep;
    public int cityCount = 0;
    public int targetIndex = -1;
    public Image currentImage;
    public static int scrollX;
    public static int scrollY;
    public static int currentState;
    public int selectedStat = 0;
    public char[] amountBuffer = new char[4];
    public char[] inputChars;
    public static final short[] buttonHeights;
    public static byte[] pixels;
    public static byte[] levelBackup;
    public static int touchStartX;
    public static int layoutTop;
    public static int layoutLeft;
    public static int layoutBottom;
    public long lastFlashTime = 0L;
    public static int bankBalance;
    public static boolean levelsShown;
    public int queryChoice = 0;

    private void dispatchAction(int choice) {
        switch (currentState) {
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
                if (selection != GameCanvas.targetCity) {
                    CityGame.selectedCity = selection;
                    for (int i = 0; i < 4; i++) {
                        CityGame.selectedLevels[i] = CityGame.cityLevels[CityGame.selectedCity * 6 + 2 + i];
                    }
                    enterMode(16, 0);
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
                    AppMain.langStrings[61][29] = (char) (AppMain.priceTable[choice] / 100 + 48);
                    if (AppMain.langStrings[61][29] == '0') {
                        AppMain.langStrings[61][29] = ' ';
                    }
                    AppMain.langStrings[61][30] = (char) (AppMain.priceTable[choice] % 100 / 10 + 48);
                    AppMain.langStrings[61][31] = (char) (AppMain.priceTable[choice] % 100 % 10 + 48);
                    int funds;
                    if ((funds = CityGame.money) >= AppMain.priceTable[choice] * 100) {
                        enterMode(12, 0);
                        CityGame.enterState(53, 1);
                        nextStep = 3;
                        return;
                    }
                    enterMode(64, 0);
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
                enterModeWithLayout(8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 104, false);
                CityGame.enterState(45, 1);
                nextStep = 0;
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
        CityGame.cellGrid[0] = CityGame.lastMoveTime[0];
        CityGame.cellGrid[1] = CityGame.lastMoveTime[1];
        CityGame.cityData[0] = CityGame.lastPos[0];
        CityGame.cityData[1] = CityGame.lastPos[1];
    }

    private void onCitiesChoice(int choice) {
        int nextState;
        switch (choice) {
            case 0:
                enterMode(-26, CityGame.countOwned());
                nextState = 69;
                break;
            case 1:
                CityGame.activeCity = CityGame.cityAt(CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
                enterMode(-33, 3);
                cityCount = CityGame.countOwned() + 1;
                setPendingArgs(86, 105, 131, 83, 86, 148, 37, 83);
                nextState = 87;
                break;
            case 2:
                enterMode(39, 0);
                setPendingArgs(-1, -1, -1, -1, -1, -1, -1, -1);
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
            pixels[i] = 0;
        }
        int owned = CityGame.countOwned();
        for (int i = 0; i < owned; i++) {
            for (int j = 0; j < 4; j++) {
                pixels[j] += CityGame.cityLevels[i * 6 + 2 + j];
            }
        }
    }

    private static void onInfoChoice(int choice) {
        switch (choice) {
            case 0:
                enterMode(-36, 10);
                CityGame.enterState(93, 1);
                return;
            case 1:
                enterMode(46, 0);
                CityGame.enterState(94, 1);
                AppMain.charMap.setActive(true);
                break;
            default:
                break;
        }
    }

    private void onConfirmChoice(int choice) {
        switch (choice) {
            case 0:
                enterMode(48, 0);
                CityGame.suppressInput = false;
                CityGame.enterState(90, 1);
                AppMain.charMap.setActive(true);
                return;
            case 1:
                enterModeWithLayout(49, 0, 0, 0, 0, 0, 0, 0, 0, 2, 253, false);
                CityGame.enterState(74, 1);
                break;
            default:
                break;
        }
    }

    private static void onGameMenuChoice(int choice) {
        switch (choice) {
            case 0:
                if (CityGame.isLoaded) {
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
                enterMode(42, 2);
                CityGame.enterState(107, 1);
                CityGame.useAnim = false;
                CityGame.redraw = false;
                lastTick = CityGame.currentTime;
                layoutLeft = 253;
                layoutTop = 299;
                layoutBottom = 299;
                break;
            case 2:
                enterMode(-39, 2);
                CityGame.enterState(23, 1);
                return;
            case 3:
                enterMode(-20, 2);
                CityGame.enterState(23, 1);
                return;
            case 4:
                enterMode(-18, 8);
                copyPositions();
                GameCanvas.viewMode = 3;
                CityGame.menuActive = true;
                CityGame.optionsFromGame = true;
                setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
                if (AppMain.soundOn) {
                    SoundPlayer.getInstance().play(AppMain.menuTune, false);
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
                selection = AppMain.soundOn ? 1 : 0;
                CityGame.startTransition(CityGame.mode, 23, -20, 2, true);
                CityGame.suppressInput = true;
                break;
            default:
                break;
        }
    }

    private static void onOnlineChoice(int choice) {
        switch (choice) {
            case 0:
                CityGame.menuActive = true;
                enterMode(53, 0);
                AppMain.charMap.setActive(true);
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
                GameCanvas.cellOffset = CityGame.cursorPos[1] / 25 * 25 + CityGame.cursorPos[0] / 25;
                GameCanvas.cellOffset *= 6;
                CityGame.activeCity = CityGame.homeCity();
                GameCanvas.homeSlot = CityGame.activeCity;
                GameCanvas.galleryScreen = 19;
                CityGame.screenState = 0;
                CityGame.menuActive = false;
                CityGame.refreshMap();
                copyPositions();
                GameCanvas.viewMode = 0;
                CityGame.isLoaded = false;
                return;
            case 1:
                if (CityGame.countOwned() <= 10) {
                    CityGame.screenState = 0;
                    GameCanvas.targetX = CityGame.cursorPos[0];
                    GameCanvas.targetY = CityGame.cursorPos[1];
                    CityGame.menuActive = false;
                    GameCanvas.galleryScreen = 12;
                    GameCanvas.showSelection = true;
                    GameCanvas.highlightRed = true;
                    return;
                }
                return;
            case 2:
                CityGame.screenState = 0;
                GameCanvas.targetX = CityGame.cursorPos[0];
                GameCanvas.targetY = CityGame.cursorPos[1];
                GameCanvas.galleryScreen = 12;
                GameCanvas.showSelection = true;
                GameCanvas.highlightRed = false;
                return;
            case 3:
                if (CityGame.spyCount > 0) {
                    CityGame.busy = true;
                    CityGame.screenState = 0;
                    GameCanvas.targetX = CityGame.cursorPos[0];
                    GameCanvas.targetY = CityGame.cursorPos[1];
                    GameCanvas.galleryScreen = 12;
                    GameCanvas.coinDown = true;
                    CityGame.suppressInput = true;
                    CityGame.spyCount--;
                    AppMain.langStrings[36][5] = (char) (CityGame.spyCount + 48);
                    return;
                }
                enterModeWithLayout(38, 0, 0, 0, 0, 0, 0, 0, 0, 290, 111, false);
                CityGame.queueState(74, 1);
                return;
            case 4:
                {
                    int col = CityGame.cursorPos[0] / 25;
                    int row = CityGame.cursorPos[1] / 25;
                    CityGame.screenState = 1;
                    CityGame.cellTier = CityGame.getCellTier(row * 25 + col);
                    int city = CityGame.cityAt(col, row);
                    for (int i = 0; i < 4; i++) {
                        pixels[i] = CityGame.cityLevels[city * 6 + 2 + i];
                    }
                    levelsShown = true;
                    enterMode(29, 0);
                    CityGame.redraw = false;
                    CityGame.queueState(81, 1);
                    return;
                }
            case 5:
                CityGame.screenState = 0;
                GameCanvas.targetX = CityGame.cursorPos[0];
                GameCanvas.targetY = CityGame.cursorPos[1];
                GameCanvas.galleryScreen = 12;
                GameCanvas.coinBig = true;
                CityGame.suppressInput = true;
                CityGame.spyCount--;
                return;
            case 6:
                enterMode(-35, 2);
                nextState = 24;
                break;
            case 7:
                enterMode(-29, 3);
                nextState = GameCanvas.galleryScreen;
                break;
            case 100:
                enterMode(-23, CityGame.totalMarked);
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
        enterModeWithLayout(-4, 2, 94, 67, 50, 50, cellOrder[selectedStat], cellOrder[selectedStat] / 8 * 50, 1, 111, 124, false);
        selection = 0;
        CityGame.enterState(48, 1);
    }

    private static void onStatConfirm(int choice) {
        switch (choice) {
            case 0:
                enterMode(101, 5);
                CityGame.enterState(51, 1);
                return;
            case 1:
                enterMode(11, 0);
                CityGame.enterState(50, 1);
                setPendingArgs(82, 113, -1, -1, 82, 136, -1, -1);
                break;
            default:
                break;
        }
    }

    private void onBankChoice(int choice) {
        int nextState;
        switch (choice) {
            case 0:
                markerStartX = 29;
                markerStartY = 3;
                markerX = 29;
                markerY = 3;
                scrollX = 0;
                scrollY = 0;
                enterModeWithLayout(19, 0, 0, 0, 0, 0, 0, 0, 0, 343, 253, false);
                CityGame.suppressInput = false;
                CityGame.redraw = false;
                nextState = 74;
                break;
            case 1:
                enterMode(-14, 3);
                nextState = 23;
                break;
            default:
                return;
        }
        CityGame.enterState(nextState, 1);
    }

    private void onOptionsChoice(int choice) {
        int fromMode;
        int screen;
        int targetState;
        int targetArg;
        switch (choice) {
            case 0:
                SoundPlayer.getInstance().stop();
                CityGame.startTransition(CityGame.mode, 23, 40, 2, true);
                CityGame.suppressInput = false;
                return;
            case 1:
                if (Loader.pendingCount != 0) {
                    layoutLeft = 253;
                    layoutBottom = 328;
                    CityGame.startTransition(CityGame.mode, 74, 57, 3, true);
                    AppMain.redrawCanvas = false;
                    return;
                }
                layoutLeft = 253;
                layoutBottom = 328;
                CityGame.startTransition(CityGame.mode, 74, 51, 3, true);
                AppMain.redrawCanvas = false;
                return;
            case 2:
                CityGame.startTransition(CityGame.mode, 23, -40, 2, true);
                CityGame.suppressInput = false;
                CityGame.useAnim = true;
                return;
            case 3:
                layoutLeft = 30;
                layoutTop = 338;
                layoutBottom = layoutTop;
                fromMode = CityGame.mode;
                screen = 74;
                targetState = 51;
                targetArg = 0;
                break;
            case 4:
                CityGame.loading = true;
                fromMode = CityGame.mode;
                screen = 23;
                targetState = -39;
                targetArg = 2;
                break;
            case 5:
                enterModeWithLayout(51, 0, 0, 0, 0, 0, 0, 0, 0, 313, 46, false);
                setCurrentText(new StringBuffer().append(String.valueOf(AppMain.langStrings[313])).append(AppMain.separator)
                        .append(String.valueOf(AppMain.langStrings[314])).toString().toCharArray());
                fromMode = CityGame.mode;
                screen = 97;
                targetState = 51;
                targetArg = 0;
                break;
            case 6:
                AppMain.gameData.openUrl(new StringBuffer().append(RequestProcessor.resultUrl).append("?dat=").append(AppMain.encodeState(true)).toString());
                GameCanvas.running = false;
                AppMain.games = 6;
                return;
            case 7:
                CityGame.useAnim = false;
                CityGame.redraw = false;
                lastTick = CityGame.currentTime;
                layoutLeft = 253;
                layoutTop = 299;
                layoutBottom = 299;
                fromMode = CityGame.mode;
                screen = 107;
                targetState = 42;
                targetArg = 2;
                break;
            case 8:
                fromMode = CityGame.mode;
                screen = 80;
                targetState = -34;
                targetArg = 3;
                break;
            default:
                return;
        }
        CityGame.startTransition(fromMode, screen, targetState, targetArg, true);
    }

    private static void applyColorScheme(int scheme) {
        AppMain.colorOffset = scheme * 6;
        CityGame.colorIndex = scheme;
        AppMain.colorScheme = scheme;
        GameCanvas.themeColor = AppMain.palette[19 + AppMain.colorScheme];
        enterMode(-40, 2);
        CityGame.enterState(23, -1);
        Graphics graphics;
        drawFrame(graphics = AppMain.screenBuffer.getGraphics(), 2, 2, 78, 79);
        AppMain.skin.select(scheme);
        byte[] data;
        (data = new byte[1])[0] = (byte) AppMain.colorOffset;
        AppMain.saveRecord("color", data, 0);
        ImageLoader loader;
        String fileName;
        switch (scheme) {
            case 0:
                loader = ImageLoader.getInstance();
                fileName = "28.png";
                GameCanvas.headerImage = loader.loadImage(fileName);
                break;
            case 1:
                loader = ImageLoader.getInstance();
                fileName = "34.png";
                GameCanvas.headerImage = loader.loadImage(fileName);
                break;
            case 2:
                loader = ImageLoader.getInstance();
                fileName = "33.png";
                GameCanvas.headerImage = loader.loadImage(fileName);
                break;
            default:
                break;
        }
        graphics.setClip(2, 1, 79, 20);
        graphics.drawImage(GameCanvas.headerImage, 2, 1, 0);
    }

    private static void onListChoice(int choice) {
        switch (choice) {
            case 0:
                enterMode(-26, CityGame.countOwned());
                CityGame.enterState(69, 1);
                break;
            default:
                break;
        }
    }

    private void attemptDeal(int choice) {
        int outcome = 0;
        int col = CityGame.cursorPos[0] / 77;
        int row = CityGame.cursorPos[1] / 97;
        GameCanvas.animFrame = 0;
        int city = CityGame.cityAt(CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
        int threshold = Math.abs(100 - CityGame.risk) % 101;
        int roll = CityGame.random(80) + choice * 10;
        if (!CityGame.isCovered(row * 25 + col)) {
            roll = 200;
        }
        if (roll > threshold) {
            enterModeWithLayout(35, 0, 0, 0, 0, 0, 0, 0, 0, 280 + roll % 2, layoutLeft, false);
            CityGame.queueState(88, -1);
            setPendingArgs(4, 180, -1, -1, 4, 210, -1, -1);
            CityGame.money -= CityGame.money * (30 + CityGame.risk / 10) / 100;
            if (CityGame.money < 0) {
                CityGame.money = 0;
            }
            CityGame.floatText[3] = 0;
        } else {
            int gain = (AppMain.dealTable[choice << 1] * CityGame.city[city * 10 + 2] / 100 >> 1) + AppMain.dealTable[choice << 1] * 100;
            CityGame.money += gain;
            CityGame.addIncome(AppMain.dealTable[choice << 1], city);
            CityGame.floatText[0] = (short) (col * 77);
            CityGame.floatText[1] = (short) (row * 97);
            CityGame.floatText[2] = (short) gain;
            CityGame.floatText[3] = 120;
            CityGame.mode = 3;
            CityGame.queueState(29, -1);
            CityGame.city[city * 10 + 2] += AppMain.dealTable[(choice << 1) + 1];
        }
        CityGame.saveProgress();
    }

    private static void onSoundChoice(int choice) {
        switch (choice) {
            case 0:
                AppMain.soundOn = true;
                if (CityGame.optionsFromGame) {
                    SoundPlayer.getInstance().play(AppMain.menuTune, false);
                }
                break;
            case 1:
                AppMain.soundOn = false;
                SoundPlayer.getInstance().stop();
                break;
            default:
                break;
        }
        if (CityGame.optionsFromGame) {
            setPendingArgs(-1, -1, 141, 190, -1, -1, 29, 190);
            CityGame.startTransition(CityGame.mode, 23, -18, 3, false);
            return;
        }
        enterMode(-41, 5);
        CityGame.enterState(23, -1);
    }

    private void onRouteChoice(int choice) {
        int nextState;
        switch (choice) {
            case 0:
                currentState = 14;
                GameCanvas.popup.enterModeWithLayout(14, 2, 75, 79, 27, 27, GameCanvas.iconIndex * 27, 0, 1, 115, 117 + GameCanvas.iconIndex - 1, true);
                nextState = 54;
                break;
            case 1:
                {
                    enterMode(-17, 2);
                    int link = findLink(CityGame.cursorPos[0] / 77, CityGame.cursorPos[1] / 97, CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
                    linkValue = CityGame.linkTable[link + 6];
                    linkExtra = CityGame.linkTable[link + 7];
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
            if (CityGame.linkTable[i * 11 + 2] == areaX && CityGame.linkTable[i * 11 + 3] == areaY && CityGame.linkTable[i * 11 + 0] == cellX
                    && CityGame.linkTable[i * 11 + 1] == cellY) {
                return i * 11;
            }
        }
        return -1;
    }

    private void onMoveChoice(int choice) {
        int nextState;
        switch (choice) {
            case 0:
                GameCanvas.targetCity = CityGame.cityAt(CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
                targetIndex = CityGame.findTarget();
                enterMode(7, 0);
                layoutLeft = 109;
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
                if (GameCanvas.scrollIndex - 1 < 0) {
                    return;
                }
                index = GameCanvas.scrollIndex - 1;
                break;
            case '\u0006':
            case '8':
                if (GameCanvas.scrollIndex + 1 > GameCanvas.scrollMax) {
                    return;
                }
                index = GameCanvas.scrollIndex + 1;
                break;
            default:
                return;
        }
        GameCanvas.scrollIndex = index;
    }

    public final void handleGameEvent() {
        CityGame.eventPending = false;
        switch (CityGame.currentEvent.mode) {
            case 0:
                {
                    int col = 0;
                    int row = 0;
                    Loader.sendWithPayload(cursorRow * 25 + cursorIndex, cursorCellY * 25 + cursorCellX, pixels);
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
                    int col = 0;
                    int row = 0;
                    Loader.sendRaw(cursorRow * 25 + cursorIndex, pixels);
                    break;
                }
            case 7:
                for (int i = 0; i < 4; i++) {
                    levelBackup[i] = pixels[i];
                }
                touchStartX = cursorRow * 25 + cursorIndex;
                Loader.sendTagged(cursorRow * 25 + cursorIndex, cursorCellY * 25 + cursorCellX, pixels);
                break;
            case 14:
                {
                    int col = CityGame.homePos[0] / 25;
                    int row = CityGame.homePos[1] / 25;
                    int offset = 0;
                    int slot = CityGame.findOwnedIndex(col, row);
                    CityGame.cityStatus[slot * 6 + 2] = 1;
                    CityGame.cityStatus[slot * 6 + 3] = (byte) menuIndex2;
                    AppMain.saveRecord("bm", CityGame.cityStatus, 0);
                    Loader.sendPair(row * 25 + col, menuIndex2);
                    break;
                }
            case 15:
                {
                    int col = CityGame.homePos[0] / 25;
                    int row = CityGame.homePos[1] / 25;
                    int offset = 0;
                    int slot = CityGame.findOwnedIndex(col, row);
                    CityGame.cityStatus[slot * 6 + 2] = 0;
                    menuIndex2 = CityGame.cityStatus[CityGame.bankIndex * 6 + 3] - 1;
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
                    stats[selectedStat] += bankBalance / (AppMain.fileData8[selectedStat] * 1000) * 24;
                    stats[selectedStat] = stats[selectedStat] % 101;
                    Loader.sendIntArray(stats);
                    break;
                }
            case 20:
                {
                    int col = 0;
                    int row = 0;
                    Loader.sendStringPair(AppMain.charMap.text.toString(), String.valueOf(inputChars));
                    break;
                }
            case 22:
                Loader.sendText(String.valueOf(inputChars));
                CityGame.needRefresh = true;
                break;
            case 23:
                Loader.sendString(String.valueOf(inputChars));
                CityGame.needRefresh = true;
                break;
            case 24:
                {
                    int col = CityGame.homePos[0] / 25;
                    int row = CityGame.homePos[1] / 25;
                    Loader.sendStringInt(String.valueOf(CityGame.currentEvent.key), row * 25 + col);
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
                Loader.sendStringPair(AppMain.charMap.text.toString(), String.valueOf(inputChars));
                break;
            case 30:
                CityGame.notifyHost(18);
                break;
            default:
                return;
        }
        CityGame.unusedTime = CityGame.currentTime;
    }

    public final void prepareMove() {
        cursorIndex = GameCanvas.targetX / 25;
        cursorRow = GameCanvas.targetY / 25;
        cursorCellX = CityGame.cursorPos[0] / 25;
        cursorCellY = CityGame.cursorPos[1] / 25;
        CityGame.selectedCity = CityGame.cityAt(cursorIndex, cursorRow);
        GameCanvas.targetCity = CityGame.cityAt(cursorIndex, cursorRow);
        int city = CityGame.cityAt(cursorIndex, cursorRow);
        for (int i = 0; i < 4; i++) {
            CityGame.selectedLevels[i] = CityGame.cityLevels[city * 6 + 2 + i];
        }
        layoutLeft = 34;
        if (GameCanvas.highlightRed) {
            targetIndex = CityGame.findTarget();
            enterMode(16, 0);
        } else {
            if (cursorIndex == cursorCellX && cursorRow == cursorCellY) {
                return;
            }
            targetIndex = CityGame.findTarget();
            enterMode(8, 0);
        }
        CityGame.screenState = 1;
        CityGame.queueState(45, 1);
    }
}
