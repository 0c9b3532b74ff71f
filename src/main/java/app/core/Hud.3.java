package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.citycentral.AppMain;

// Paints the HUD overlays and menu panels.
public final class Hud {
    /**
     * Read from AppMain.fontOne when the class is initialised, so that font must be loaded before
     * Hud is first touched.
     */
    public static final int ROW_HEIGHT = 9 + AppMain.fontOne.height;
    public static final int[] buttonHints;
    public static final int[] slotColors;
    public static final int[] layoutData;
    public static final int[] frameData;
    public static int stage;
    public int selectedCity = 0;
    public static int scrollOffset;
    public static int menuIndex;
    public int firstRow = 0;
    public static int coinCount;
    public static int money;
    public static int pageIndex;
    public static int cursorIndex;
    public static int selectedIndex;
    public static int dayIndex;
    public static int rewardCount;
    public static int showHint;
    public int listTop = 0;
    public static int itemCount;
    public int rowCount = 0;
    public Image panelImage;
    public static int dialogActive;
    public int dayOfWeek;
    public int tick = 0;
    /**
     * Holds exactly two digit characters, filled by formatTwoDigits.
     */
    public char[] unemptyPercentage = new char[2];
    /**
     * Four characters, enough for a grid label such as "C,09".
     */
    public char[] labelBuffer = new char[4];
    public char[] priceBuffer = new char[5];
    public char[] messageText;
    public int state;
    public static boolean visible;
    public static int currentLevel;
    public static int mode;
    public static int hintIndex;
    public static int titleIndex;
    public long lastTime;
    public static long animTime;
    public long lastFlash = 0L;
    public int dialogScale;
    public static boolean showMarkers;
    /**
     * Three wave lines stored as pairs: the even index is the offset in pixels, the odd index the
     * step of +1 or -1.
     */
    public byte[] wsize = new byte[6];
    public int bounce = 0;
    public int scrollPhase = 0;
    public int spinFrame = 0;
    public int bounceStep = 1;

    /**
     * Detail card for CityGame.item, which is 1-based. Its two bytes in hashTable sit at (item -
     * 1) * 2 and the index after it.
     */
    public final void drawItemDetail(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[253]);
        drawFrame(g);
        g.setClip(0, 0, 176, 220);
        g.setColor(-16777216);
        g.drawLine(87, 99, 139, 99);
        if (showMarkers) {
            drawSlotRow(g, 88, 103);
            drawSlotMarks(g, 88, 103);
        }

        drawBox(g, 34, 72, 106, 22);
        g.setClip(34, 99, 50, 50);
        g.drawImage(GameCanvas.overlayImage, 34, 99, 0);
        // Shift binds looser than minus, so the index is ((item - 1) << 1) + 1. The high nibble of
        // that byte picks the category text and the tile pair.
        int select = CityGame.hashTable[(CityGame.item - 1 << 1) + 1] >> 4 & 15;
        // The tile index is category * 2 + low nibble - 1, so a byte of 0x21 gives 2 * 2 + 1 - 1 =
        // 4.
        AppMain.battleMusic.drawTile(g, (select << 1) + (CityGame.hashTable[(CityGame.item - 1 << 1) + 1] & 15) - 1, 34, 99, (byte) 0);
        g.setClip(0, 0, 176, 220);
        g.setColor(-16777216);
        g.drawRect(34, 99, 50, 50);
        AppMain.fontBlack.drawParagraph(g, AppMain.langStrings[255 + select], 34, 75, 106, 7, 3);
        AppMain.fontBlack
                .drawParagraph(g, (new StringBuffer()).append('"').append(CityGame.messageTable[CityGame.item]).append('"').toString().toCharArray(), 34, 84, 106, 7, 3);
        AppMain.fontBlack.drawParagraph(g, AppMain.langStrings[254], 87, 119, 62, 10, 3);
        int j = 0;
        int k = 0;
        // When Loader.lastByte names this item, the live CityGame.factionMark is shown instead of
        // the stored table byte.
        if (Loader.lastByte == CityGame.item) {
            j = CityGame.factionMark;
            k = CityGame.factionMark;
        } else {
            j = CityGame.hashTable[CityGame.item - 1 << 1];
            k = CityGame.hashTable[CityGame.item - 1 << 1];
        }

        formatLabel(k, false);
        AppMain.fontBlack.drawParagraph(g, labelBuffer, 111, 132, 23, 7, 3);
        g.setClip(93, 128, 15, 16);
        // The stripe sheet holds 15-pixel frames and the clip shows one. Every 34 points advance a
        // frame, so j = 70 selects frame 2, drawn at 93 - 30 = 63.
        g.drawImage(GameCanvas.stripeImage, 93 - j / 34 * 15, 128, 0);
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
        g.drawLine(93 + (scrollOffset * 13), 135, 93 + (scrollOffset * 13), 131);
        g.drawLine(88, 131, 93 + (scrollOffset * 13), 131);
        drawSlotRow(g, 87, 139);
        g.setColor(-1);
        g.drawRect(87 + (scrollOffset * 13) - 1, 139, 12, 10);
        g.setClip(63, 71, 50, 50);
        AppMain.mapMusic.drawTile(g, scrollOffset, 63, 71, (byte) 0);
        g.setClip(83, 122, 11, 6);
        g.drawImage(GameCanvas.frameImage, 83, 122, 0);
        g.setClip(119, 94, 6, 11);
        g.drawImage(GameCanvas.frameImage, 104, 94, 0);
        g.setClip(88 + (scrollOffset * 13), 135, 11, 6);
        g.drawImage(GameCanvas.frameImage, 88 + (scrollOffset * 13), 130, 0);
        g.setClip(52, 94, 6, 11);
        g.drawImage(GameCanvas.frameImage, 42, 94, 0);
        g.setClip(0, 0, 176, 220);
        g.setColor(AppMain.settings[AppMain.colorScheme + 1]);
        g.fillRect(50, 115, 76, 7);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[137 + scrollOffset], 34, 114, 107, 7, 3);
        // Flashing hint arrow, shown for 500 ms after the last flash
        if (CityGame.currentTime - lastFlash < 500L) {
            int k = 0;
            if (dialogScale == 2) {
                k = scrollOffset * 13;
            }

            // buttonHints holds six ints per dialogScale: target x, target y, source x and y
            // offsets into frameImage, clip width and clip height. Only scale 2 follows the
            // selected slot.
            g.setClip(buttonHints[dialogScale * 6] + k, buttonHints[dialogScale * 6 + 1], buttonHints[dialogScale * 6 + 4],
                    buttonHints[dialogScale * 6 + 5]);
            g.drawImage(GameCanvas.frameImage, buttonHints[dialogScale * 6] + k - buttonHints[dialogScale * 6 + 2], buttonHints[dialogScale * 6 + 1] - buttonHints[dialogScale * 6 + 3],
                    0);
            if (CityGame.currentTime - lastFlash > 500L) {
                lastFlash = CityGame.currentTime;
            }
        }
    }

    public final void drawBuyPanel(Graphics g) {
        drawSelectorPanel(g);
        drawSlotMarks(g, 87, 139);
        g.setClip(37, 136, 18, 18);
        g.drawImage(GameCanvas.iconImage, 37, 136, 0);
        g.setClip(0, 0, 176, 220);
        g.setColor(slotColors[scrollOffset]);
        g.fillRect(99, 72, 13, 11);
        // cityLevels keeps six entries per city, indexed by GameCanvas.spareV. Slot values start
        // at entry 2.
        formatTwoDigits(CityGame.cityLevels[GameCanvas.spareV * 6 + 2 + scrollOffset]);
        AppMain.fontOne.drawParagraph(g, unemptyPercentage, 99, 72, 13, 11, 3);
        formatTwoDigits(coinCount);
        AppMain.fontOne.drawParagraph(g, unemptyPercentage, 63, 141, 31, 7, 6);
    }

    public final void drawNameList(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[39]);
        drawFrame(g);

        // At most four rows are shown. Indices wrap with % itemCount, so scrolling past the end
        // shows the first names again. With itemCount 0 the loop body never runs, so the modulo is
        // never reached.
        for (int rowY = 0, row = scrollOffset; row < scrollOffset + (itemCount > 4 ? 4 : itemCount); row++) {
            // The top visible row, the one at scrollOffset, is the highlighted one.
            if (row == scrollOffset) {
                g.setColor(-5331290);
            } else {
                g.setColor(-1);
            }

            g.setClip(0, 0, 176, 220);
            g.fillRect(35, 79 + rowY, 105, 11);
            g.setColor(-16777216);
            g.drawRect(35, 79 + rowY, 105, 11);
            if (CityGame.nameTable[row % itemCount] != null) {
                AppMain.fontBlack.drawParagraph(g, CityGame.nameTable[row % itemCount].toCharArray(), 34, 81 + rowY, 105, 7, 3);
            }

            rowY += 17;
        }

        drawSoftKeys(g);
        drawScrollArrows(g);
    }

    public final void drawPriceList(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[272]);
        drawFrame(g);

        for (int rowY = 0, row = scrollOffset; row < scrollOffset + (itemCount > 4 ? 4 : itemCount); row++) {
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
            AppMain.fontBlack.drawParagraph(g, AppMain.langStrings[260 + row % (itemCount + 1)], 34, 81 + rowY, 52, 7, 3);
            // Table costs are in hundreds: a cost of 12 prints as "$1200".
            AppMain.fontBlack
                    .drawParagraph(g, (new StringBuffer()).append('$').append(String.valueOf(CityGame.costTable[row % (itemCount + 1)] * 100)).toString().toCharArray(),
                            90, 80 + rowY, 28, 9, 10);
            rowY += 17;
        }

        drawSoftKeys(g);
        drawScrollArrows(g);
    }

    public static void drawStatusPanel(Graphics g) {
        drawBevelFrame(g, 34, 88, 108, 43);
        g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        g.fillRect(34, 88, 108, 43);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[260 + menuIndex], 34, 94, 108, 7, 3);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[275], 34, 104, 108, 7, 3);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[274], 34, 114, 108, 7, 3);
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
        // hold the current price read by readInt.
        int j = CityGame.costTable[CityGame.cityStatus[CityGame.bankIndex * 6 + 3] - 1] * 100;
        int k = CityGame.readInt(CityGame.cityStatus, CityGame.bankIndex * 6 + 4);
        // Frame choice: 0 when the current price is above the list price, 1 when equal, 2 when
        // below.
        int l = 0;
        if (k == j) {
            l = 1;
        } else if (k < j) {
            l = 2;
        }

        g.setClip(129, 71, 15, 16);
        g.drawImage(GameCanvas.stripeImage, 129 - l * 15, 71, 0);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[260 + CityGame.cityStatus[CityGame.bankIndex * 6 + 3] - 1], 34, 81, 108, 8, 3);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[273], 34, 126, 108, 23, 3);
        AppMain.fontOne.drawParagraph(g, (new StringBuffer()).append('$').append(String.valueOf(k)).append('$').toString().toCharArray(), 37, 97, 51, 12, 3);
        AppMain.fontOne.drawParagraph(g, (new StringBuffer()).append('$').append(String.valueOf(j)).append('$').toString().toCharArray(), 89, 97, 50, 12, 3);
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
        drawSoftKeys(g);
        drawScrollArrows(g);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[276], 60, 73, 82, 7, 3);
        g.setClip(53, 79, 18, 18);
        g.drawImage(GameCanvas.iconImage, 53, 79, 0);
        // The last row summarises all owned cities; every other row shows one city's detail.
        if (selectedCity == rowCount - 1) {
            // Last row: grid of all owned cities as "column,row" labels
            AppMain.fontOne.drawParagraph(g, AppMain.langStrings[277], 74, 85, 54, 7, 3);
            int ownedCount = CityGame.countOwned();
            int col = 0;
            int row = 0;

            // ownedCities has ten bytes per city: byte 0 is the column, byte 1 the row, byte 2 a
            // value.
            for (int index = 0; index < ownedCount; index++) {
                drawBevelFrame(g, 34 + (col * 23), 120 + (row * 18), 16, 7);
                g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
                g.fillRect(34 + (col * 23), 120 + (row * 18), 16, 7);
                formatLabel(CityGame.ownedCities[index * 10 + 1] * 25 + CityGame.ownedCities[index * 10 + 0] + 1, false);
                // The label reads column letter, comma, then the 1-based row as two digits. Column
                // 2, row 8 gives 'A' + 2 = 'C', then ",09". Rows above 98 would need a third
                // digit.
                labelBuffer[0] = (char) (CityGame.ownedCities[index * 10 + 0] + 65);
                labelBuffer[2] = (char) ((CityGame.ownedCities[index * 10 + 1] + 1) / 10 + 48);
                labelBuffer[3] = (char) ((CityGame.ownedCities[index * 10 + 1] + 1) % 10 + 48);
                labelBuffer[1] = ',';
                AppMain.fontOne.drawParagraph(g, labelBuffer, 34 + (col * 23), 120 + (row * 18), 16, 7, 3);
                ++col;
                // Five labels per line, 23 pixels apart. Wrapping places the next labels on the
                // second line, 18 pixels lower.
                if (col == 5) {
                    col = 0;
                    row = 1;
                }
            }
        } else {
            labelBuffer[0] = (char) (CityGame.ownedCities[selectedCity * 10 + 0] + 65);
            labelBuffer[2] = (char) ((CityGame.ownedCities[selectedCity * 10 + 1] + 1) / 10 + 48);
            labelBuffer[3] = (char) ((CityGame.ownedCities[selectedCity * 10 + 1] + 1) % 10 + 48);
            labelBuffer[1] = ',';
            AppMain.fontOne.drawParagraph(g, labelBuffer, 74, 85, 54, 7, 3);
            drawBevelFrame(g, 34, 115, 108, 29);
            g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
            g.fillRect(34, 115, 108, 29);
            g.setClip(36, 116, 27, 27);
            // Only the last three scroll positions map to a detail page: scrollOffset = itemCount
            // - 3 gives case 0. Any other offset leaves the lower frame empty.
            switch (scrollOffset - (itemCount - 3)) {
                case 0: {
                    g.drawImage(GameCanvas.tileSheet, -72, 89, 0);
                    byte value = CityGame.ownedCities[selectedCity * 10 + 2];
                    AppMain.fontOne.drawParagraph(g, AppMain.langStrings[278], 60, 120, 80, 7, 3);
                    g.setClip(0, 0, 176, 220);
                    drawValueText(g, 76, 131, value);
                    // Quotients above 3 are drawn as frame 2. A value of 80 gives 80 / 34 = 2 and
                    // the frame at 129 - 30 = 99.
                    int level = value / 34 > 3 ? 2 : value / 34;
                    g.setClip(129, 130, 15, 16);
                    g.drawImage(GameCanvas.stripeImage, 129 - level * 15, 130, 0);
                    break;
                }
                case 1: {
                    g.drawImage(GameCanvas.tileSheet, -72, 116, 0);
                    AppMain.fontOne.drawParagraph(g, AppMain.langStrings[270], 60, 120, 80, 7, 3);
                    int cityIndex = CityGame.findCity(CityGame.ownedCities[selectedCity * 10 + 0], CityGame.ownedCities[selectedCity * 10 + 1]);
                    AppMain.fontOne.drawParagraph(g, AppMain.langStrings[260 + CityGame.cityStatus[cityIndex * 6 + 3] - 1], 60, 130, 80, 7, 3);
                    break;
                }
                case 2:
                    g.drawImage(GameCanvas.tileSheet, 9, 89, 0);
                    AppMain.fontOne.drawParagraph(g, AppMain.langStrings[159], 60, 120, 80, 7, 3);
                    g.setClip(0, 0, 176, 220);
                    drawSlotRow(g, 78, 131);
                    drawCityValue(g, 78, 131, selectedCity);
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
            wsize[0] = 1;
            wsize[1] = 1;
            wsize[2] = 3;
            wsize[3] = 1;
            wsize[4] = 5;
            wsize[5] = 1;
        }

        // Each of the three wave lines bounces between 0 and 6 pixels
        if (CityGame.currentTime - lastTime > 100L) {
            lastTime = CityGame.currentTime;

            for (int k = 0; k < 3; k++) {
                wsize[k << 1] += wsize[(k << 1) + 1];
                // Reversing at 0 and 6 keeps each offset between 0 and 6.
                if (wsize[k << 1] <= 0) {
                    wsize[(k << 1) + 1] = 1;
                }

                if (wsize[k << 1] >= 6) {
                    wsize[(k << 1) + 1] = -1;
                }
            }
        }

        g.setClip(0, 0, 176, 220);
        g.setColor(-16777216);
        // The wave lines sit just above this strip, at y 176 minus their offset.
        g.fillRect(0, 176, 176, 44);

        for (int line = 0; line < 3; line++) {
            g.drawLine(0, 176 - wsize[line << 1], 176, 176 - wsize[line << 1]);
        }

        AppMain.titleMusic.drawTile(g, currentLevel, 126, 170, (byte) 0);
        drawScrollTrack(g, 20, 181, 105, 34);
        GameCanvas.drawText(g, AppMain.langStrings[hintIndex], 20, 181, 105, 34, 3, true);
    }

    public final void drawMessageBanner(Graphics g) {
        // Uses the same lastTime and wsize as drawHintBanner, so switching banners on one instance
        // keeps the wave phase.
        if (lastTime == 0L) {
            wsize[0] = 1;
            wsize[1] = 1;
            wsize[2] = 3;
            wsize[3] = 1;
            wsize[4] = 5;
            wsize[5] = 1;
        }

        if (CityGame.currentTime - lastTime > 100L) {
            lastTime = CityGame.currentTime;

            for (int k = 0; k < 3; k++) {
                wsize[k << 1] += wsize[(k << 1) + 1];
                if (wsize[k << 1] <= 0) {
                    wsize[(k << 1) + 1] = 1;
                }

                if (wsize[k << 1] >= 6) {
                    wsize[(k << 1) + 1] = -1;
                }
            }
        }

        g.setClip(0, 0, 176, 220);
        g.setColor(-16777216);
        g.fillRect(0, 176, 176, 44);

        for (int line = 0; line < 3; line++) {
            g.drawLine(0, 176 - wsize[line << 1], 176, 176 - wsize[line << 1]);
        }

        AppMain.titleMusic.drawTile(g, currentLevel, 126, 170, (byte) 0);
        drawScrollTrack(g, 20, 181, 105, 34);
        GameCanvas.drawText(g, messageText, 20, 181, 105, 34, 3, true);
    }

    public final void drawLevelList(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[270]);
        drawBevelFrame(g, 34, 71, 108, 27);
        g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        g.fillRect(34, 71, 108, 27);
        AppMain.fontOne.drawParagraph(g, AppMain.langStrings[271], 61, 70, 81, 27, 3);
        g.setClip(34, 71, 27, 27);
        g.drawImage(GameCanvas.tileSheet, -74, 71, 0);

        // Shows up to three rows from listTop, wrapping with % itemCount. Here scrollOffset is the
        // selected entry, not the first row.
        for (int rowY = 110, row = listTop; row < listTop + (itemCount > 3 ? 3 : itemCount); row++) {
            g.setClip(0, 0, 176, 220);
            if (row % itemCount != scrollOffset) {
                g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
                g.fillRect(32, rowY, 111, 9);
                g.setColor(AppMain.settings[AppMain.colorScheme + 1]);
            } else {
                g.setColor(AppMain.settings[AppMain.colorScheme + 5]);
                g.fillRect(32, rowY, 111, 9);
                g.setColor(AppMain.settings[AppMain.colorScheme + 4]);
            }

            g.drawRect(32, rowY, 111, 9);
            AppMain.fontOne.drawParagraph(g, AppMain.langStrings[260 + row % itemCount], 32, rowY, 111, 9, 3);
            // Badge on entries the player cannot reach yet
            if (CityGame.factionMark < AppMain.fileData7[row % itemCount]) {
                g.setClip(125, rowY, 9, 9);
                g.drawImage(GameCanvas.badgeImage, 106, rowY, 0);
            }

            rowY += 12;
        }

        drawSoftKeys(g);
        drawScrollArrows(g);
    }

    public final void drawSellPanel(Graphics g) {
        // homePos is in 25-unit cells, so (60, 130) maps to grid position (2, 5).
        int l = CityGame.findOwnedIndex(CityGame.homePos[0] / 25, CityGame.homePos[1] / 25);
        drawSelectorPanel(g);
        drawNumberRow(g, 87, 139, l);
        g.setColor(slotColors[scrollOffset]);
        g.fillRect(104, 77, 32, 11);
        g.setColor(-16777216);
        g.drawRect(104, 77, 32, 11);
        AppMain.fontOne.drawParagraph(g, (new StringBuffer()).append('$').append(String.valueOf(money)).toString().toCharArray(), 50, 141, 36, 8, 6);
        // fileData5 is read in reverse, so slot 0 uses entry 3. Values are in hundreds.
        formatPrice(AppMain.fileData5[3 - scrollOffset] * 100, true);
        AppMain.fontOne.drawParagraph(g, priceBuffer, 106, 77, 32, 11, 6);

        // At most three coin badges are drawn, overlapping 3 pixels apart.
        for (int coin = 0; coin < (coinCount < 3 ? coinCount : 3); coin++) {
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
        AppMain.sfxPlayer.drawTile(g, 0, 26, 42, (byte) 0);
        // A null title draws only the backdrop tile.
        if (title != null) {
            AppMain.fontGraffiti.drawParagraph(g, title, 28, 46, 120, 19, 3);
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
        // the belt 6 phases. animTime is static, so all instances share this timer.
        if (CityGame.currentTime - animTime > 150L) {
            animTime = CityGame.currentTime;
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
}
