package app.core;

import javax.microedition.lcdui.Graphics;

import app.citycentral.AppMain;

// Part of the Hud class: the drawing code for the scroll backdrops, the title, the name entry,
// the popup frame, the page grid, the item panels and the scrolling rows.
// Members used here and declared in other parts:
//   void drawTitledHeader(Graphics graphics, char[] text)
//   void drawBevelFrame(Graphics graphics, int x, int y, int width, int height)
//   private static void drawSlotImages(Graphics graphics)
//   private void drawActiveSlot(Graphics graphics)
//   private static void drawColorSwatches(Graphics graphics, int x, int y)
//   private void drawSliderSlots(Graphics graphics, int x, int y)
//   void formatSmallNumber(int value, boolean flag)
public final class Hud {
    public static final int rowHeight = 9 + AppMain.fontOne.lineHeight;
    public static final byte[] cellOrder = {11, 6, 13, 12, 7};
    public static final int[] buttonHints;
    public static final byte[] gridLines;
    public static final byte[] arrowData;
    public static final int[] gridLineColors;
    public static final int[] boxColors;

    public static final int[] itemOffsets;

    public static long lastTick;
    public static int lastState;
    public static int cursorIndex;
    public static int scrollOffset;
    public int firstVisibleRow = 0;
    public static int itemCount;
    public int highlight = 0;
    public static int baseY;
    public int activeSlot = -1;

    public static void drawScrollBackdrop(Graphics g) {
        int start = flashFrame == -1 ? 176 : 0;
        int end = flashFrame == -1 ? -176 : 176;
        g.setClip(0, 0, 176, 220);
        // Multiplying both sides by flashFrame flips the comparison, so one loop serves both
        // directions. With -1 it draws at x = 176, 0 and -176; with 1 it draws at x = 0 and 176.
        for (int x = start; flashFrame * x <= flashFrame * end; x += 176 * flashFrame) {
            AppMain.sfxPlayer.drawFrame(g, 0, 26 - x + GameCanvas.marker * flashFrame, 42, (byte) 0);
        }
    }

    public static void drawCenteredBackdrop(Graphics g) {
        int baseX = flashFrame == -1 ? 146 : 0;
        int y = 26 + baseX + GameCanvas.marker * flashFrame;
        g.setClip(0, 0, 176, 220);
        AppMain.sfxPlayer.drawFrame(g, 0, y, 42, (byte) 0);
        g.setClip(0, 0, 176, 220);
    }

    public static int pressX;
    public static int nextMode;
    public static int currentState;
    public static int flashFrame;
    public int hoverIndex;
    public static int titleIndex;
    public static int buttonTextIndex;

    public final void drawTitle(Graphics g) {
        drawMessageBox(g, 0, 0, AppMain.langStrings[titleIndex], AppMain.langStrings[buttonTextIndex]);
    }

    public char[] currentText;
    public char[] inputChars;
    public static byte[] pixelData;
    public static boolean hasExtraSlots;

    public final void drawNameEntry(Graphics g) {
        // nameBuffer is held to 15 characters, and to 8 in state 27.
        if (AppMain.charMap.nameBuffer.length() > 15) {
            AppMain.charMap.nameBuffer.delete(15, AppMain.charMap.nameBuffer.length());
        }
        int button;
        if (currentState == 46) {
            drawTitledHeader(g, AppMain.langStrings[305]);
            button = 306;
        } else if (currentState == 27) {
            if (AppMain.charMap.nameBuffer.length() >= 8) {
                AppMain.charMap.nameBuffer.delete(8, AppMain.charMap.nameBuffer.length());
            }
            drawTitledHeader(g, AppMain.langStrings[155]);
            button = 156;
        } else {
            drawTitledHeader(g, AppMain.langStrings[142]);
            button = 143;
        }
        // Stored so drawTitle and the text below show the prompt matching this state.
        buttonTextIndex = button;
        drawBevelFrame(g, 34, 88, 108, 47);
        g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
        g.fillRect(34, 88, 108, 47);
        g.setColor(AppMain.settings[AppMain.colorScheme + 5]);
        g.fillRect(46, 117, 83, 9);
        g.setColor(AppMain.settings[AppMain.colorScheme + 4]);
        g.drawRect(46, 117, 83, 9);
        char[] nameChars = CityGame.keyReader.typedText.toString().toCharArray();
        // The cursor is shown for the first 500 ms of each cycle and hidden until 1000 ms, when
        // the cycle restarts.
        if (CityGame.nowMillis - lastAnimTime2 < 500L) {
            g.fillRect(46 + AppMain.fontOne.stringWidth(nameChars) + 2, 123, 5, 2);
        } else if (CityGame.nowMillis - lastAnimTime2 > 1000L) {
            lastAnimTime2 = CityGame.nowMillis;
        }
        AppMain.fontOne.drawText(g, AppMain.langStrings[buttonTextIndex], 42, 94, 91, 16, 3);
        AppMain.fontOne.drawText(
            g,
            nameChars,
            48,
            118,
            83,
            9,
            6);
    }

    public static int pageCount;
    public static int prevHintIndex;
    public static int currentPage;
    public static char[][] labelPages;
    public static long lastAnimTime2;
    public static int downArrowX;
    public static int downArrowY;
    public int dragOffset = 0;
    public boolean dirty = false;
    public int dragFactor = 0;
    public int dragStartY = 0;
    public int dragStartX = 0;
    public int inputDelay = 0;
    public int inputRepeat = 0;
    public int holdTicks = 0;
    public int holdSlot = 0;
    public int holdRow = 0;
    public int holdCount = 0;
    public static boolean needsLayout;
    public int paddingTop = 0;

    private void computeScrollLayout(int x, int y, int w, int h) {
        // The layout is computed only while downArrowX is -1 and is then reused. drawPopupFrame
        // sets it back to -1 before each draw; drawMessageBox does not, so it keeps whatever
        // layout was cached last. For x=30, y=88, w=108, h=39 this gives holdSlot 128, holdRow 98
        // and holdCount 19.
        if (downArrowX == -1) {
            downArrowX = x + w - 2 - 11;
            dragStartY = downArrowX;
            dragStartX = y + 2;
            downArrowY = y + h - 6 - 2;
            holdSlot = dragStartY + 5 - 2;
            holdRow = dragStartX + 6 + 2;
            holdCount = downArrowY - 2 - holdRow;
            inputDelay = holdSlot + 2 - 3;
            inputRepeat = holdRow;
            holdTicks = inputRepeat + holdCount;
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
        if (hoverIndex == 8) {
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
        if (hoverIndex == 9) {
            drawColorSwatches(g, 64, 129);
            drawSliderSlots(g, 64, 129);
        }
        // Forces computeScrollLayout to recompute for this popup's w and h instead of reusing an
        // older layout.
        downArrowX = -1;
        drawArrowMarkers(g, 30, 88, w, h);
    }

    private void drawArrowMarkers(Graphics g, int x, int y, int w, int h) {
        computeScrollLayout(x, y, w, h);
        // The track outline and the end markers are drawn only when the text spans two or more
        // pages.
        if (GameCanvas.textPages >= 2) {
            g.setClip(0, 0, 176, 220);
            g.setColor(-16777216);
            g.drawLine(holdSlot + 2, holdRow, holdSlot + 2, holdRow + holdCount);
            g.drawLine(holdSlot - 1 + 5, holdRow, holdSlot - 1 + 5, holdRow + holdCount);
            g.drawLine(holdSlot + 3, holdRow - 5, holdSlot + 5, holdRow - 3);
            g.drawLine(holdSlot + 1, holdRow - 3, holdSlot + 3, holdRow - 5);
            g.drawLine(holdSlot + 3, holdRow + holdCount + 5, holdSlot + 5, holdRow + holdCount + 3);
            g.drawLine(holdSlot + 1, holdRow + holdCount + 3, holdSlot + 3, holdRow + holdCount + 5);
        }
    }

    private void drawScrollTrack(Graphics g, int x, int y, int w, int h) {
        computeScrollLayout(x, y, w, h);
        if (GameCanvas.textPages >= 2) {
            g.setClip(0, 0, 176, 220);
            g.setColor(-16777216);
            g.fillRect(holdSlot, holdRow, 5, holdCount);
            drawSlotImages(g);
            drawActiveSlot(g);
        }
    }

    private void drawScrollThumb(Graphics g, int x, int y, int w, int h) {
        computeScrollLayout(x, y, w, h);
        if (GameCanvas.textPages >= 2) {
            g.setClip(0, 0, 176, 220);
            g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
            g.fillRect(holdSlot, holdRow, 5, holdCount);
            g.setClip(dragStartY, dragStartX, 11, 6);
            // The clip shows the 11x6 region at (0,0) of frameImage. The down arrow below shows
            // the region at (0,5), and the thumb shows the 7x5 region at (13,11).
            g.drawImage(GameCanvas.frameImage, 0 + (dragStartY - 0), 0 + (dragStartX - 0), 0);
            g.setClip(downArrowX, downArrowY, 11, 6);
            g.drawImage(GameCanvas.frameImage, 0 + (downArrowX - 0), 0 + (downArrowY - 5), 0);
            // The thumb position is proportional to textIndex within textLength. For example, with
            // holdCount 39, textIndex 10 and textLength 40 the offset is 9.
            int offset = GameCanvas.textIndex * holdCount / GameCanvas.textLength;
            // On the last page the thumb is pinned to holdCount - 5, so its 5 px height ends
            // exactly at the bottom of the track.
            if (GameCanvas.textIndex == GameCanvas.textLength - GameCanvas.textRowsPerPage) {
                offset = holdTicks - inputRepeat - 5;
            }
            g.setClip(inputDelay, inputRepeat + offset, 7, 5);
            g.drawImage(GameCanvas.frameImage, (inputDelay - 0) - 13, (inputRepeat - 0) - 11 + offset, 0);
        }
    }

    private static boolean isInVisibleRange(int y) {
        // Accepts 66 through 146 inclusive.
        return y >= 66 && y < 147;
    }

    public final void drawPageGrid(Graphics g) {
        drawTitledHeader(g, AppMain.langStrings[45]);
        int gridH = 24 * pageCount;
        int plain = 0;
        g.setClip(0, 0, 176, 220);
        g.setColor(-1);
        g.fillRect(30, 66 + 3, 116, 83);
        int prevL = 0;
        int prevI = 0;
        int prevJ = 0;
        int count = 0;
        for (int y = 0; y < gridH; y += 24) {
            // plain advances by prevHintIndex per row, so p is the row index. prevHintIndex must
            // be nonzero, and labelPages must have entries up to plain + 6 for the last row.
            int p = plain / prevHintIndex;
            int pageNum = p + 1;
            count++;
            int nextTop = 75;
            int nextH = 73 - 2;
            g.setClip(30, nextTop, 116, nextH);
            // Once currentPage is past 6, rows from the sixth onward move 12 px down. y keeps this
            // shift for the rest of the loop.
            if (currentPage > 6 && count == 1 + 5) {
                y += 12;
            }
            // arrowData holds groups of 4 bytes: x, y, width, height relative to (30, 66).
            for (int k = 0; k < arrowData.length >> 2; k++) {
                // prevI is set as soon as a box takes the highlight colours. Row 5 takes them
                // while prevI is still 0, and it is then numbered with currentPage.
                if (currentPage - 1 != p && (p != 5 || prevI != 0)) {
                    // On even rows the first two colours swap: k=0 uses index 1, k=1 uses index 0,
                    // and k=2 or higher uses k.
                    g.setColor(y / 24 % 2 == 0 ? boxColors[1 - k >= 0 ? 1 - k : k] : boxColors[k]);
                } else {
                    pageNum = currentPage;
                    prevI = 1;
                    g.setColor(y / 24 % 2 == 0 ? itemOffsets[1 - k >= 0 ? 1 - k : k] : itemOffsets[k]);
                }
                g.fillRect(
                    30 + arrowData[k << 2],
                    66 + arrowData[(k << 2) + 1] + y - scrollOffset,
                    arrowData[(k << 2) + 2],
                    arrowData[(k << 2) + 3]);
            }
            for (int k = 0; k < 6; k++) {
                // Lines share colours in pairs, so gridLineColors needs 3 entries for 6 lines.
                // gridLines holds x1, y1, x2, y2 per line.
                g.setColor(gridLineColors[k >> 1]);
                g.drawLine(
                    30 + gridLines[k << 2],
                    66 + gridLines[(k << 2) + 1] + y - scrollOffset,
                    30 + gridLines[(k << 2) + 2],
                    66 + gridLines[(k << 2) + 3] + y - scrollOffset);
            }
            if (currentPage == pageNum && currentPage > 6) {
                // The underline is drawn 12 px higher, at the unshifted position, and y is
                // restored afterwards so later rows keep the shift.
                y -= 12;
                g.setColor(-16777216);
                g.drawLine(
                    30 + gridLines[0] + 6,
                    66 + gridLines[1] + y - scrollOffset + 6,
                    30 + gridLines[2] - 12,
                    66 + gridLines[1] + y - scrollOffset + 6);
                y += 12;
            }
            if (isInVisibleRange(77 + y - scrollOffset)) {
                AppMain.fontBlack.drawText(
                    g,
                    String.valueOf(pageNum).toCharArray(),
                    31,
                    77 + y - scrollOffset,
                    31,
                    10,
                    3);
            }
            if (isInVisibleRange(77 + y - scrollOffset)) {
                AppMain.fontBlack.drawText(g, labelPages[plain], 62, 77 + y - scrollOffset, 61, 10, 3);
            }
            if (isInVisibleRange(77 + y - scrollOffset) && isInVisibleRange(88 + y - scrollOffset)) {
                AppMain.fontBlack.drawText(
                    g,
                    labelPages[plain + 1],
                    31,
                    88 + y - scrollOffset,
                    31,
                    8,
                    3);
            }
            if (isInVisibleRange(88 + y - scrollOffset)) {
                AppMain.fontBlack.drawText(g, labelPages[plain + 5], 62, 88 + y - scrollOffset, 60, 8, 6);
            }
            if (isInVisibleRange(88 + y - scrollOffset)) {
                AppMain.fontBlack.drawText(
                    g,
                    labelPages[plain + 6],
                    126,
                    88 + y - scrollOffset,
                    19,
                    8,
                    3);
            }
            plain += prevHintIndex;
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

        drawSlotImages(g);
        drawActiveSlot(g);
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
        // The bar moves up by rowHeight for each row scrolled past firstVisibleRow.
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

        AppMain.fontOne.drawText(
            g,
            AppMain.langStrings[292],
            65,
            118,
            77,
            7,
            3);
        formatSmallNumber(CityGame.spyCount, false);
        AppMain.fontOne.drawText(
            g,
            amountBuffer,
            61,
            129,
            81,
            7,
            3);
        drawColorSwatches(g, 77, 92);
        drawSliderSlots(g, 77, 92);

        AppMain.fontOne.drawText(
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

    public char[] amountBuffer = new char[4];

    /**
     * Renders the list screen for the current state.
     */
    public final void drawListEntry(Graphics g, int alignA, int selectorA, char[] txt) {
        // State -18 draws its own layout without the header or the selection bar. Every other
        // state draws rows starting at the langStrings index given per case.
        if (currentState != -18) {
            drawTitledHeader(g, txt);
            drawSelectionBar(g, baseY);
            if (hasExtraSlots) {
                drawSlotImages(g);
                drawActiveSlot(g);
            }
        }

        switch (currentState) {
            case -2:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 109);
                return;
            case -25:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 132);
                return;
            case 1:
            case -40:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 49);
                return;
            case 0:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 33);
                return;
            case -39:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 315);
                return;
            case -38:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 318);
                return;
            case -29:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 157);
                return;
            case -37:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 307);
                return;
            case -41:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 359);
                return;
            case -35:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 303);
                return;
            case -20:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 51);
                return;
            case -14:
                drawBevelFrame(g, 34, 71, 108, 27);
                g.setColor(AppMain.settings[AppMain.colorScheme + 2]);
                g.fillRect(34, 71, 108, 27);
                AppMain.fontOne.drawText(
                    g,
                    ("$" + String.valueOf(AppMain.fileData6[scrollOffset] * 100)).toCharArray(),
                    61,
                    70,
                    81,
                    27,
                    3);
                g.setClip(34, 71, 27, 27);
                // Each tile is 27 px wide and the clip starts at 34, so tile scrollOffset + 1 is
                // shown. With scrollOffset 0 that is image columns 27..53.
                g.drawImage(GameCanvas.tileSheet, 34 + (0 - (scrollOffset + 1) * 27), 71, 0);
                drawRowText(g, alignA + 38, baseY + selectorA, 100, 7, 117);
                return;
            case -5:
                drawRowText(g, alignA + 38, selectorA + baseY, 100, 7, 54);
                return;
            // Only the header and selection bar are drawn.
            case -3:
                return;
            case -18:
                CityGame.swayPanel();
                // idx starts one before the current item and wraps to itemCount - 1 from 0.
                // paddingTop replaces scrollOffset while dirty. itemCount must be nonzero for the
                // modulo below.
                int idx = (dirty ? paddingTop : scrollOffset) - 1 >= 0 ? (dirty ? paddingTop : scrollOffset) - 1 : itemCount - 1;
                g.setClip(0, 0, 176, 220);
                g.setColor(-16777216);
                g.fillRect(0, 170, 176, 50);
                for (int i = -1; i < 2; i++) {
                    // The three labels sit at 35 - 106, 35 and 141, all moved by dragOffset *
                    // dragFactor.
                    AppMain.fontGraffiti.drawText(
                        g,
                        AppMain.langStrings[41 + idx],
                        35 + (i * 106) + (dragOffset * dragFactor),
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
                drawSlotImages(g);
                drawActiveSlot(g);
                return;
        }
    }

    private void drawRowStripes(Graphics g, int alignA, int selectorA, int h) {
        int y = selectorA + (h >> 1) - 22;
        g.setClip(0, 0, 176, 220);
        // At most 3 rows are shown, and none when itemCount is 0. Shading alternates by absolute
        // row parity.
        for (int i = firstVisibleRow; i < firstVisibleRow + (itemCount > 3 ? 3 : itemCount); i++) {
            g.setColor(i % 2 == 0 ? -2236963 : -1);
            g.fillRect(alignA, y, 106, 11);
            g.setColor(-16777216);
            g.drawRect(alignA - 1, y - 1, 107, 12);
            y += rowHeight;
        }
    }

    private void drawRowImages(Graphics g, int alignA, int selectorA, int h, int align5, int startA) {
        int y = selectorA + (h >> 1) - 22;
        for (int i = firstVisibleRow; i < firstVisibleRow + (itemCount > 3 ? 3 : itemCount); i++) {
            // The modulo wraps rows past the last item back to the first.
            AppMain.fontBlack.drawText(g, AppMain.langStrings[startA + i % itemCount], alignA, y, 100, 7, align5);
            y += rowHeight;
        }
    }

    private void drawRowText(Graphics g, int alignA, int selectorA, int w, int h, int startA) {
        int y = selectorA;
        for (int i = firstVisibleRow; i < firstVisibleRow + (itemCount > 3 ? 3 : itemCount); i++) {
            AppMain.fontOne.drawText(g, AppMain.langStrings[startA + i % itemCount], alignA, y, w, h, 3);
            y += rowHeight;
        }
    }

    private static int sumPixelData() {
        int total = 0;
        for (int i = 0; i < pixelData.length; i++) {
            // The bytes are signed, so values above 127 add as negatives.
            total = total + pixelData[i];
        }
        return total;
    }

    private static int sumScoreSlice() {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            // Sums entries 2..5 of the 6-wide record spareV. For example, spareV 3 sums indices
            // 20..23.
            total = total + CityGame.cityLevels[(GameCanvas.spareV * 6) + 2 + i];
        }
        return total;
    }

    private static int applyCharBonus(int totalDisplayed, int balance, char kind) {
        // A zero total yields 0 whatever the balance. Kinds other than 3 and 4 return the balance
        // unchanged.
        if (totalDisplayed == 0) {
            return 0;
        }
        switch (kind) {
            // These match the char codes 3 and 4, not the digits '3' and '4'.
            case 3:
                balance = AppMain.moveCursor(totalDisplayed, balance, 5, true);
                break;

            case 4:
                balance = AppMain.moveCursor(totalDisplayed, balance, 6, true);
                break;
        }

        return balance;
    }

    /**
     * Only 'A'..'Z' and '0'..'9' pass; an empty name returns true.
     */
    private static boolean isAlphanumericName() {
        for (int i = 0; i < AppMain.charMap.nameBuffer.length(); i++) {
            if ((AppMain.charMap.nameBuffer.charAt(i) < 'A' || AppMain.charMap.nameBuffer.charAt(i) > 'Z')
                && (AppMain.charMap.nameBuffer.charAt(i) < '0' || AppMain.charMap.nameBuffer.charAt(i) > '9')) {
                return false;
            }
        }
        return true;
    }
}
