/*
 * Renders every screen of the game and runs its main loop. runLoop advances the model in fixed 20
 * ms update steps, then repaints and blocks until paint has finished, so each frame shows the
 * model after its updates for the current time. paint switches on the static screenState. Some
 * states are one-frame setup steps that render the map or board into AppMain.screenBuffer and move
 * to a display state; display states blit that buffer and draw a Hud panel or HUD bars on top.
 * Most state is static and shared with CityGame and Hud, so init must bind the images and create
 * the Hud before runLoop starts.
 */
package app.core;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.citycentral.AppMain;

public final class GameCanvas extends Canvas {

    /**
     * Colour pairs for the layered boxes of drawExtrudedBox: a part's frame value f selects index
     * 2f, and the five layers alternate between entries 2f and 2f+1.
     */
    public static final int panelColors[] = {
        -2705579, -4873907, -3624358, -5007039, -5201590, -10919362, -2311348, -11393527, 0, 0,
        0, 0, -11850729, -8698854, -11850729, -8698854, -9544921, -4680131
    };
    public static final int bonusColors[] = {
        16777164, 3407616, 39168, 16711680, 10027008, 10066431
    };
    /**
     * Wait in milliseconds per animation; drawIconAnim reads and rerolls only element 0, and holds
     * its blank last frame that long before restarting.
     */
    public int delays[] = {
        1000, 1100, 1050
    };
    /**
     * Two sets of six (x, y) byte offsets for the ground images drawSprites stamps on each card;
     * set 0 starts at index 0 and set 1 at index 12, chosen by the parity of x*y.
     */
    public static final byte SPRITE_OFFSETS[] = {
        7, 0, 26, 0, 45, 0, 7, 72, 26,
        72, 45, 72, 0, 6, 0, 36, 0, 66,
        52, 6, 52, 36, 52, 66
    };
    /**
     * Width and height pairs per sprite part type, read at index type*2 and type*2+1: type 0 parts
     * are 54 by 74 pixels and type 1 parts are 54 by 35.
     */
    public static final int SPRITE_SIZES[] = {
        0x36, 0x4a, 0x36, 0x23, 25, 25, 25, 0x23, 25, 25
    };
    /**
     * Sheet width per part type; drawCell divides it by the type's frame width to get frames per
     * row, so type 0 has 162/54 = 3 frames per row and type 1 has 108/54 = 2.
     */
    public static final short SPRITE_LIMITS[] = {
        162, 108, 200, 250, 175
    };
    /**
     * Four bytes per drawIconAnim frame: source x and y within spriteC, then clip width and
     * height. Frame 3 is all zero, so it draws nothing while the animation waits out delays[0].
     */
    public static final byte FRAME_SIZES[] = {
        0, 0, 15, 27, 15, 0, 17, 27, 32, 0,
        12, 27, 0, 0, 0, 0
    };
    /**
     * Two bytes per drawIconAnim frame giving the destination shift: frame 1 moves right 7 pixels,
     * and frame 2 moves right 15 and up 1.
     */
    public static final byte FRAME_OFFSETS[] = {
        0, 0, 7, 0, 15, -1, 0, 0
    };
    /**
     * Dispatch state for paint; it is separate from CityGame.screenState, which drawTopBar,
     * drawStatusBar and showNotify read or write.
     */
    public static int screenState = 0;
    /**
     * Minimap panel state in drawTopBarCity: 0 closed, 1 open, 2 opening and 3 closing;
     * panelHeight is the clip height animated between 26 and 83.
     */
    public static int panelState = 0;
    public static int panelHeight = 0;
    /**
     * State of drawIntroAnim: 0 and 3 stamp the timer, 1 holds, 2 slides the strips out, 4 slides
     * them back, 5 holds them in place and -1 draws nothing.
     */
    public static int introState = 0;
    /**
     * Heights of the 17 black bands drawn 12 pixels apart by the wipe states 16, 18 and 22; this
     * class only reads them.
     */
    public static byte bandHeights[] = new byte[17];
    /**
     * Distance in pixels that the intro strips have slid, stepped between 0 and 18.
     */
    public int introOffset = 0;
    public static int cursorGridX = 0;
    public static int cursorGridY = 0;
    /**
     * Rectangle that state 43 draws rotated by zoomBoxAngle. The start values centre a 20 by 20
     * box on (88, 110), giving left 78 and top 100, and state 42 resets it to 12 by 15 at (82,
     * 103).
     */
    public static int zoomBoxWidth = 20;
    public static int zoomBoxHeight = 20;
    public static int zoomBoxLeft = 88 - (zoomBoxWidth >> 1);
    public static int zoomBoxTop = 110 - (zoomBoxHeight >> 1);
    public static int zoomBoxAngle = 360;
    /**
     * Building info for the 24 card slots: 4 blocks of 6 slots, indexed (block row*2 + block
     * column)*6 + slot row*3 + slot column. The low 5 bits are a building number, with 31 meaning
     * none, and the top 3 bits pick the badge frame.
     */
    public static byte cellTypes[] = new byte[24];
    public CityGame model;
    public MultiTapInput controller;
    public static Image spriteA;
    public static Image spriteB;
    public static Image spriteC;
    public static Image coinImage;
    public static Image iconsImage;
    public static Image tileSheet;
    public static Image markerImage;
    public static Image frameImage;
    public static Image panelImage;
    public static Image badgeImage;
    public static Image barImage;
    public static Image pieceImage;
    public static Image boardImage;
    public static Image groundImage;
    public static Image gapColumnImage;
    public static Image gapRowImage;
    public static Image rowImage;
    public static Image pointerImage;
    public static Image iconImage;
    public static Image buttonImage;
    public static Image stripeImage;
    public static Image overlayImage;
    /**
     * One ARGB value per pixel of the 176 by 220 canvas area (176*220 = 38720), filled by
     * buildFade or buildShadow and drawn with drawRGB in state 20.
     */
    public int pixels[] = new int[38720];
    /**
     * Loop flag for runLoop; while it is false, paint shows only AppMain.errorText.
     */
    public static boolean running = false;
    public static boolean showSelection = false;
    public static boolean highlightRed = false;
    /**
     * Pick the world-map coin frame in drawPlayer; coinBig takes precedence over coinDown.
     */
    public static boolean coinDown = false;
    public static boolean coinBig = false;
    public int subRow = 0;
    public int subCol = 0;
    /**
     * Frames drawn so far in fade state 20; at 8 the state moves to 21.
     */
    public int frameCount = 0;
    public static Hud screen;
    /**
     * Model time reached by the fixed 20 ms update steps in runLoop.
     */
    public static long lastUpdate;
    public static long introTime = 0L;
    /**
     * Start of the current drawMarker blink cycle, restarted every 150 ms; drawStatusBar also
     * compares against it.
     */
    public static long markerBlinkTime = 0L;
    public static long zoomBoxStepTime = 0L;
    public static long scrollTime = 0L;
    /**
     * Wrapped lines shared by drawText and drawTextBlock. Null means the next call re-wraps its
     * text and resets paging, which is why state 42 sets it to null before a new box.
     */
    public static short textLines[][];
    public static int textPages = 0;
    /**
     * First line shown by the text pager; textLastStart is the highest useful start and textPages
     * the page count, all set when textLines is rebuilt.
     */
    public static int textIndex = 0;
    public static int textRowsPerPage = 0;
    public static int textLength = 0;
    public static int textLastStart = 0;
    /**
     * Animation frame and last step time per icon. drawIconAnim uses only index 0, so every
     * building icon drawn by drawCell shares one animation phase.
     */
    public int frameIndex[] = new int[3];
    public long frameTimes[] = new long[3];
    /**
     * Extra pixel shift added to the building icon position in drawCell; this class only reads it.
     */
    public static byte cursorOffset[] = new byte[2];
    /**
     * Base index in CityGame.cellGrid of the four tile bytes for the 2 by 2 board blocks, read as
     * boardOffset + block row*2 + block column.
     */
    public static int boardOffset = 0;
    public static int selectedCityIndex = 0;
    public static int selectedSlot = 0;
    /**
     * Cursor cell as row*25 + column on the 25-column map; drawCoordinates shows it as a letter
     * and a 1-based row, so 52 reads as C3.
     */
    public static int cursorIndex = 0;
    public static int focusBlock = 0;
    public static int marker = 0;
    public int cellIndex = 0;
    public static int skylineShapeY;
    public static int skylineShapeX;
    /**
     * Building number under the cursor, set by cellStateAt from the low 5 bits of cellTypes;
     * drawPlayer and drawMarker treat -1 as no hover target.
     */
    public static int hoverType = 0;
    /**
     * Shifts pointerImage left by 14 pixels per step in drawCoordinates, which selects the frame
     * of the ownership pointer.
     */
    public static int cursorOwnership = 0;
    /**
     * Sparks in groups of four shorts, 15 per array, of which x, y and frame index are read.
     * sparksA uses vertical 3 by 5 frames and sparksB horizontal 5 by 3 frames.
     */
    public static short sparksA[] = new short[60];
    public static short sparksB[] = new short[60];
    /**
     * Camera centre in world pixels, set by centerCamera or by the board setup states; toGridUnits
     * measures parallax from it.
     */
    public static short anchor[] = new short[2];
    /**
     * drawPopups shows the income figures for 30 seconds after this time.
     */
    public static long messageTime = 0L;
    public long popupTime = 0L;
    /**
     * Vertical rise of the income figures, one pixel per 30 ms; coinOffset does the same for the
     * payout label.
     */
    public static int popupOffset = 0;
    public long popupStepTime = 0L;
    public long flashTime = 0L;
    public static int coinOffset = 0;
    public int popupScroll = 0;
    /**
     * State 58 calls init on its first frame only, guarded by firstFrame, then updates and renders
     * on each frame.
     */
    public EffectPlayer effects = new EffectPlayer();
    public boolean firstFrame = true;
    /**
     * Corner where drawCursorCross starts its L-shaped line, in world pixels.
     */
    public static int dragX = 0;
    public static int dragY = 0;
    public static int exitChoice;
    public static long exitTime;
    public static int homeSlot;
    /**
     * Fixed variant numbers 0 to 5 that drawBoard uses to pick a piece image column, so the board
     * pattern is the same on every run.
     */
    public byte noise[] = new byte[500];
    /**
     * Path segments as byte arrays: start column and row, end column and row, and an index into
     * tokenColors, which must be 0 or 1.
     */
    public static Vector messages = new Vector(1);
    public static final int tokenColors[] = {
        -16538349, -65536
    };
    public static final int minimapColors[] = {
        -52, -65536, -16711936, -65536
    };
    /**
     * Set by hideNotify to record where the canvas was hidden; showNotify reads and clears them.
     */
    public boolean hiddenDuringGame = false;
    public boolean hiddenAtMenu = false;
    public boolean hiddenAtEnd = false;

    static {
        int shadeColors[] = {-12369085, -10329502, -11316397, -8553091, -9408400, -6974059, -7763575};
        int markerColors[] = {-52, -65536, -16711936};
        byte frameDeltas[] = {0, 0, 6, 12, 12, 0, 12, 12, 6, 0, 6, 12, 0, 0, 0, 0};
        byte frameBonus[] = {0, 0, 0, 0, 6, 0, 0, 0};
        short boardSize[] = {0, 0, 0, 0, 176, 0, 0, 220};
    }

    /**
     * Clears the screen buffer, takes fullscreen and binds image slots; the row image slot depends
     * on CityGame.schemeIndex, so it must be set before init.
     */
    public final void init(AppMain app) {
        // Blank the shared back buffer so that no earlier content shows on the first blit.
        AppMain.screenBuffer.getGraphics().setColor(0xff000000);
        AppMain.screenBuffer.getGraphics().fillRect(0, 0, 176, 220);
        super.setFullScreenMode(true);
        // Reset running and screenState, so paint shows only the error text until runLoop or
        // startRunning sets running again.
        running = false;
        screenState = 0;
        // Keep the model and the input handler that runLoop, keyPressed and keyReleased use.
        model = AppMain.gameData;
        controller = AppMain.charMap;
        // Bind the static image slots from AppMain.images; the draw methods read these fields,
        // except drawCell, which indexes AppMain.images by part type.
        spriteA = AppMain.images[7];
        spriteB = AppMain.images[8];
        spriteC = AppMain.images[9];
        groundImage = AppMain.images[4];
        gapColumnImage = AppMain.images[6];
        gapRowImage = AppMain.images[5];
        boardImage = AppMain.images[27];
        rowImage = AppMain.images[19 + CityGame.schemeIndex];
        coinImage = AppMain.images[10];
        iconsImage = AppMain.images[12];
        tileSheet = AppMain.images[3];
        markerImage = AppMain.images[13];
        frameImage = AppMain.images[14];
        panelImage = AppMain.images[28];
        badgeImage = AppMain.images[24];
        barImage = AppMain.images[15];
        pieceImage = AppMain.images[16];
        pointerImage = AppMain.images[26];
        iconImage = AppMain.images[29];
        buttonImage = AppMain.images[30];
        stripeImage = AppMain.images[31];
        overlayImage = AppMain.images[32];
        // A fresh Hud per init; paint draws the panels through this instance or through Hud's
        // static methods.
        screen = new Hud();
        // The noise table must be filled before drawBoard runs.
        initNoise();
    }

    /**
     * Draws two divider lines, each a black column with a white column to its right, at
     * CityGame.scrollX and scrollY when they are at most 176. It then draws the board image once
     * CityGame.reachedEnd is set, followed by the letterbox bars for offsetX.
     */
    private static void drawHud(Graphics graphics) {
        if (CityGame.scrollX <= 176) {
            graphics.setColor(0xff000000);
            graphics.fillRect(CityGame.scrollX, 0, 1, 220);
            graphics.setColor(0xffffffff);
            graphics.fillRect(CityGame.scrollX + 1, 0, 1, 220);
        }
        if (CityGame.scrollY <= 176) {
            graphics.setColor(0xff000000);
            graphics.fillRect(CityGame.scrollY, 0, 1, 220);
            graphics.setColor(0xffffffff);
            graphics.fillRect(CityGame.scrollY + 1, 0, 1, 220);
        }
        if (CityGame.reachedEnd) {
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(boardImage, CityGame.boardX, 89, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, 176, 220);
        drawLetterbox(graphics, CityGame.offsetX);
    }

    /**
     * Black bars at the top and bottom; offset shrinks both, so 0 gives bars from 0 to 60 and from
     * 160 to 220, and 20 gives 0 to 40 and 180 to 220.
     */
    private static void drawLetterbox(Graphics graphics, int offset) {
        graphics.setColor(0xff000000);
        graphics.fillRect(0, 0, 176, 60 - offset);
        graphics.fillRect(0, 160 + offset, 176, 60 - offset);
    }

    private static void drawSun(Graphics graphics) {
        graphics.setColor(-7);
        graphics.fillArc(148, 71, 17, 17, 0, 360);
    }

    /**
     * Background for the menu screens: sky, sun and skyline, then in mode 16 either the divider
     * HUD or, before the intro has started, the sun again. It ends with the full 60-pixel
     * letterbox, which covers the narrower bars drawHud draws with a positive offset.
     */
    private static void drawOverlay(Graphics graphics) {
        drawScene(graphics);
        if (CityGame.mode == 16) {
            if (CityGame.introStarted) {
                drawHud(graphics);
            } else {
                drawSun(graphics);
            }
        }
        drawLetterbox(graphics, 0);
    }

    /**
     * Clears the whole area with CityGame.paletteColors[0] before drawing the sun and skyline, so
     * it works as a full repaint.
     */
    private static void drawScene(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(232, 219, 172);
        graphics.setColor(CityGame.paletteColors[0]);
        graphics.fillRect(0, 0, 176, 220);
        drawSun(graphics);
        drawSkyline(graphics);
    }

    /**
     * Draws three skyline layers back to front. Each shape row holds kind, x, y, width and height
     * in hundredths of a pixel, and each group adds a position from AppMain.layoutPositions. Each
     * layer subtracts its own scroll value, which gives the parallax; for example x 1500, group x
     * 2000 and scroll 10 give 15 + 20 - 10 = 25.
     */
    private static void drawSkyline(Graphics graphics) {
        boolean shadowed = false;
        int scroll = 0;
        int color = 0;
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(-12298940);
        int shapes[][][] = (int[][][]) null;
        // Layers 0 and 1 first fill a ground strip in their colour; only layer 2 draws shadows.
        for (int layer = 0; layer < 3; layer++) {
            switch (layer) {
                case 0:
                    shapes = AppMain.frameSetsC;
                    color = -5793950;
                    scroll = CityGame.panelSpeed;
                    graphics.setColor(color);
                    // The back layer's strip and shapes move down with CityGame.offsetX.
                    graphics.fillRect(0, 130 + CityGame.offsetX, 176, 18);
                    break;
                case 1:
                    shapes = AppMain.frameSetsB;
                    color = -8951494;
                    scroll = CityGame.panelOffY;
                    graphics.setColor(color);
                    graphics.fillRect(0, 143 + CityGame.offsetX, 176, 22);
                    break;
                case 2:
                    shapes = AppMain.frameSetsA;
                    color = -12831458;
                    scroll = CityGame.panelOffX;
                    shadowed = true;
                    break;
                default:
                    break;
            }
            for (int group = 0; group < shapes.length; group++) {
                for (int shape = 0; shape < shapes[group].length; shape++) {
                    // Kind 0 is a rectangle and kinds 1 and 2 are right triangles; y is the base
                    // line, so each shape grows upward by its height.
                    int kind = shapes[group][shape][0];
                    skylineShapeX = shapes[group][shape][1] / 100 + AppMain.layoutPositions[layer][group][0] / 100 - scroll;
                    skylineShapeY = shapes[group][shape][2] / 100 + AppMain.layoutPositions[layer][group][1] / 100;
                    if (layer == 0) {
                        skylineShapeY += CityGame.offsetX;
                    }
                    int width = shapes[group][shape][3] / 100;
                    int height = shapes[group][shape][4] / 100;
                    switch (kind) {
                        case 0:
                            // The shadow is the same rectangle shifted 2 right and 2 up, drawn
                            // first so the shape covers most of it; the layer colour is set again
                            // afterwards.
                            if (shadowed) {
                                graphics.setColor(-4871807);
                                graphics.fillRect(skylineShapeX + 2, skylineShapeY - height - 2 + 0, width, height);
                            }
                            graphics.setColor(color);
                            graphics.fillRect(skylineShapeX, skylineShapeY - height + 0, width, height);
                            break;
                        case 1:
                            graphics.fillTriangle(skylineShapeX, skylineShapeY + 0, skylineShapeX + width, skylineShapeY + 0, skylineShapeX + width, skylineShapeY - height + 0);
                            break;
                        case 2:
                            graphics.fillTriangle(skylineShapeX, skylineShapeY + 0, skylineShapeX, skylineShapeY - height + 0, skylineShapeX + width, skylineShapeY + 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Draws floating money labels in three independent parts, each with its own timer; nothing is
     * drawn while a dialog is open.
     */
    private void drawPopups(Graphics graphics) {
        if (CityGame.dialogOpen) {
            return;
        }
        // Payout label: cityData holds x, y, amount and remaining steps. Every 30 ms one step is
        // used up and the label rises a pixel, so 20 steps last about 600 ms.
        if (CityGame.nowMillis - flashTime > 30L) {
            flashTime = CityGame.nowMillis;
            if (CityGame.cityData[3] > 0) {
                CityGame.cityData[3]--;
                coinOffset--;
            }
        }
        if (CityGame.cityData[3] > 0) {
            graphics.setClip(CityGame.cityData[0], CityGame.cityData[1] + coinOffset, 94, 97);
            AppMain.fontGraffiti.drawParagraph(graphics, ("$" + CityGame.cityData[2]).toCharArray(),
                    CityGame.cityData[0], CityGame.cityData[1] + coinOffset, 94, 97, Graphics.VCENTER | Graphics.HCENTER);
        }
        // In the second half of each 3 s cycle, a dollar sign is drawn over each building on the
        // cursor's cell, rising one pixel per painted frame; after 3 s the cycle restarts and the
        // rise resets.
        if (CityGame.nowMillis - popupTime > 1500L) {
            if (CityGame.nowMillis - popupTime > 3000L) {
                popupTime = CityGame.nowMillis;
                popupScroll = 0;
            }
            popupScroll--;
            int column = cursorIndex % 25;
            int row = cursorIndex / 25;
            // Buildings are 30 records of 11 values: 0 and 1 are map column and row, 2 and 3 card
            // column and row, 6 and 7 indices of 6-value groups in AppMain.buildingTable, 8 the
            // type plus one with 0 for empty, and 10 a multiplier.
            for (int building = 0; building < 30; building++) {
                if (CityGame.buildings[building * 11 + 8] != 0 && CityGame.buildings[building * 11 + 0] == column
                        && CityGame.buildings[building * 11 + 1] == row) {
                    int x = CityGame.buildings[building * 11 + 2] * 77;
                    int y = CityGame.buildings[building * 11 + 3] * 97 + popupScroll;
                    graphics.setClip(x, y, 94, 97);
                    AppMain.fontGraffiti.drawParagraph(graphics, "$".toCharArray(), x, y, 94, 97, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
        // Income figures show for 30 seconds after messageTime and rise one pixel per 30 ms.
        if (CityGame.nowMillis - messageTime < 30000L) {
            if (CityGame.nowMillis - popupStepTime > 30L) {
                popupStepTime = CityGame.nowMillis;
                popupOffset--;
            }
            int cursorCell = CityGame.cellIndexOf(cursorIndex);
            int column = cursorIndex % 25;
            int row = cursorIndex / 25;
            for (int building = 0; building < 30; building++) {
                int type = CityGame.buildings[building * 11 + 8];
                int gridPos = (CityGame.buildings[building * 11 + 1] * 25 + CityGame.buildings[building * 11 + 0]) * 6;
                // Terrain is the low nibble of byte 5 in the building's 6-byte cell; terrain 1
                // adds 50 percent.
                int terrain = gridPos > -1 ? CityGame.cellGrid[gridPos + 5] & 0xf : 0;
                int bonus = terrain == 1 ? 50 : 0;
                if (type != 0 && CityGame.buildings[building * 11 + 0] == column && CityGame.buildings[building * 11 + 1] == row) {
                    type--;
                    int buildingCell = CityGame.findOwnedIndex(CityGame.buildings[building * 11 + 0], CityGame.buildings[building * 11 + 1]);
                    // Income is entry 3 of the group at [7] times [10], minus ten times entry 2 of
                    // the group at [6], clamped at zero. For example, 40*3 - 5*10 = 70, and on
                    // terrain 1 the total is 70 + 35 = 105.
                    int income = AppMain.buildingTable[type * 18 + CityGame.buildings[building * 11 + 7] * 6 + 3] * CityGame.buildings[building * 11 + 10]
                            - AppMain.buildingTable[type * 18 + CityGame.buildings[building * 11 + 6] * 6 + 2] * 10;
                    int profit = income > 0 ? income : 0;
                    int total = profit + bonus * profit / 100;
                    int x = CityGame.buildings[building * 11 + 2] * 77;
                    int y = CityGame.buildings[building * 11 + 3] * 97 + popupOffset;
                    // Only the building whose owned index matches the cursor cell gets a label.
                    if (cursorCell == buildingCell) {
                        graphics.setClip(x, y, 94, 97);
                        AppMain.fontGraffiti.drawParagraph(graphics, ("$" + String.valueOf(total)).toCharArray(), x, y, 94, 97,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
        }
    }

    /**
     * Locates the card under CityGame.cursorPos: cards repeat every 77 pixels across and 97 down,
     * grouped in blocks of 3 by 2 (231 by 194 pixels). It stores the building number in hoverType
     * and the slot in cellIndex, and returns the slot's depth from the top 2 bits of its tile
     * byte. For example, cursor (170, 120) gives card column 2, row 1, block (0, 0) and slot 5.
     */
    private int cellStateAt(boolean reportGap) {
        int column = CityGame.cursorPos[0] / 77;
        int row = CityGame.cursorPos[1] / 97;
        int blockX = column / 3;
        int blockY = row / 2;
        int slotX = column % 3;
        int slotY = row % 2;
        hoverType = cellTypes[(blockY * 2 + blockX) * 6 + (slotY * 3 + slotX)] & 0x1f;
        cellIndex = slotY * 3 + slotX;
        // The tile byte picks a row of CityGame.tileImages whose 6 entries are the slots: the low
        // 6 bits hold a sprite index and the top 2 bits the depth.
        byte tile = CityGame.cellGrid[boardOffset + (CityGame.cursorPos[1] / 194 * 2 + CityGame.cursorPos[0] / 231)];
        int state;
        if ((state = (CityGame.tileImages[tile][cellIndex] & 0xc0) >> 6) >= 5) {
            state = 4;
        }
        // With reportGap set, a cursor in the gap between cards (x mod 77 at 60 or more, y mod 97 at
        // 80 or more) reports state 1.
        if ((CityGame.cursorPos[0] % 77 >= 60 || CityGame.cursorPos[1] % 97 >= 80) && reportGap) {
            state = 1;
        }
        return state;
    }

    /**
     * Blits the prepared screenBuffer and adds the HUD for the current context. The main menu gets
     * only the two corner buttons, the world map gets the top bar, minimap panel, coordinates and
     * icon, and the board view gets the top bar and status bar.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        if (CityGame.inMainMenu) {
            graphics.drawImage(AppMain.screenBuffer, 0, 0, 0);
            if (CityGame.hudVisible) {
                graphics.setClip(3, 199, 17, 18);
                graphics.drawImage(panelImage, 3, 179, 0);
            }
            // The right button shows one of two panelImage frames, chosen by CityGame.redraw.
            if (CityGame.useAnim)
                if (CityGame.redraw) {
                    graphics.setClip(156, 199, 17, 19);
                    graphics.drawImage(panelImage, 105, 179, 0);
                } else {
                    graphics.setClip(156, 199, 17, 19);
                    graphics.drawImage(panelImage, 139, 179, 0);
                }
        } else
        if (CityGame.onWorldMap) {
            graphics.drawImage(AppMain.screenBuffer, 0, 0, 0);
            graphics.setClip(0, 0, 176, 220);
            drawTopBar(graphics);
            drawTopBarCity(graphics);
            drawCoordinates(graphics);
            graphics.setClip(13, 3, 18, 18);
            graphics.drawImage(iconImage, 13, 3, 0);
            if (CityGame.hudVisible) {
                graphics.setClip(3, 199, 17, 18);
                graphics.drawImage(panelImage, 3, 179, 0);
            }
            if (CityGame.useAnim)
                if (CityGame.redraw) {
                    graphics.setClip(156, 199, 17, 19);
                    graphics.drawImage(panelImage, 105, 179, 0);
                } else {
                    graphics.setClip(156, 199, 17, 19);
                    graphics.drawImage(panelImage, 139, 179, 0);
                }
        } else {
            graphics.drawImage(AppMain.screenBuffer, 0, 0, 0);
            graphics.setClip(0, 0, 176, 220);
            drawTopBar(graphics);
            drawStatusBar(graphics);
        }
    }

    /**
     * Draws the cursor coin in world coordinates, then restores the translation and the full clip.
     * The coin blinks on a 150 ms cycle: frame shift 0 for 75 ms, then -20 for 75 ms, then the
     * timer restarts.
     */
    private static void drawMarker(Graphics graphics) {
        graphics.translate(-CityGame.scrollPos[0], -CityGame.scrollPos[1]);
        int shift = 0;
        if (CityGame.nowMillis - markerBlinkTime < 75L) {
            shift = 0;
        } else
        if (CityGame.nowMillis - markerBlinkTime < 150L) {
            shift = -20;
        } else {
            markerBlinkTime = CityGame.nowMillis;
        }
        // On the world map the coin sits 10 pixels below the cursor; on the board it sits to the
        // left of and above targetPos.
        if (CityGame.onWorldMap) {
            graphics.setClip(CityGame.cursorPos[0], CityGame.cursorPos[1] + 10, 20, 26);
            graphics.drawImage(coinImage, CityGame.cursorPos[0] + shift, CityGame.cursorPos[1] + 10, 0);
        } else if (hoverType != -1) {
            graphics.setClip(CityGame.targetPos[0] - 10 - 20, CityGame.targetPos[1] - 20, 20, 26);
            graphics.drawImage(coinImage, CityGame.targetPos[0] - 10 + shift - 20, CityGame.targetPos[1] - 20, 0);
        }
        graphics.translate(CityGame.scrollPos[0], CityGame.scrollPos[1]);
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * Draws one frame for screenState. Setup states draw into AppMain.screenBuffer, change
     * screenState and return, so the next frame shows the result; display states redraw from the
     * buffer and the current values.
     */
    public final void paint(Graphics graphics) {
        if (!running) {
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(0xffffffff);
            graphics.drawString(AppMain.errorText, 0, 0, 0);
            return;
        }
        switch (screenState) {
        // World map: the board in world coordinates, the optional cursor cross and the coin, then
        // the HUD in screen coordinates.
        case 12:
            graphics.setColor(-3947838);
            graphics.fillRect(0, 0, 176, 220);
            graphics.translate(-CityGame.scrollPos[0], -CityGame.scrollPos[1]);
            drawBoard(graphics);
            if (showSelection)
                drawCursorCross(graphics);
            drawPlayer(graphics, 0, 0);
            graphics.translate(CityGame.scrollPos[0], CityGame.scrollPos[1]);
            drawTopBar(graphics);
            drawTopBarCity(graphics);
            drawCoordinates(graphics);
            graphics.setClip(13, 3, 18, 18);
            graphics.drawImage(iconImage, 13, 3, 0);
            return;

        case 14:
            // Board setup: the cursor starts at (184, 137) and the camera centres on it, so scroll
            // is (96, 27), and scrollCell is that scroll divided by 8, (12, 3), for the minimap
            // frame.
            CityGame.cursorPos[0] = 184;
            CityGame.cursorPos[1] = 137;
            anchor[0] = CityGame.cursorPos[0];
            anchor[1] = CityGame.cursorPos[1];
            CityGame.scrollPos[0] = (short) (anchor[0] - 88);
            CityGame.scrollPos[1] = (short) (anchor[1] - 110);
            CityGame.scrollCell[0] = (byte) (CityGame.scrollPos[0] / 8);
            CityGame.scrollCell[1] = (byte) (CityGame.scrollPos[1] / 8);
            CityGame.scrollPos[0] = (short) (CityGame.cursorPos[0] - 88);
            CityGame.scrollPos[1] = (short) (CityGame.cursorPos[1] - 110);
            // Builds the radial shadow buffer, clearing it first, then moves to the board view.
            buildShadow(true);
            screenState = 29;
            return;

        case 15:
            // Restores the saved positions and sets model mode 8 before the band wipe of state 16.
            CityGame.running = false;
            CityGame.cursorPos[1] = CityGame.homePos[1];
            CityGame.scrollPos[0] = CityGame.startPos[0];
            CityGame.scrollPos[1] = CityGame.startPos[1];
            CityGame.lastPos[0] = CityGame.defaultPos[0];
            CityGame.lastPos[1] = CityGame.defaultPos[1];
            CityGame.mode = 8;
            screenState = 16;
            return;

        case 16: {
            // Black bands 12 pixels apart with heights from bandHeights, with no background drawn
            // first.
            graphics.setColor(0xff000000);
            int y = 0;
            for (int band = 0; band < 17; band++) {
                graphics.fillRect(0, y, 176, bandHeights[band]);
                y += 12;
            }
            return;
        }

        case 17:
            CityGame.scrollCell[0] = (byte) (CityGame.scrollPos[0] / 8);
            CityGame.scrollCell[1] = (byte) (CityGame.scrollPos[1] / 8);
            // Snaps the cursor down to the 25-pixel grid, so 137 becomes 5*25 = 125.
            CityGame.cursorPos[0] = (short) (CityGame.cursorPos[0] / 25);
            CityGame.cursorPos[1] = (short) (CityGame.cursorPos[1] / 25);
            CityGame.cursorPos[0] = (short) (CityGame.cursorPos[0] * 25);
            CityGame.cursorPos[1] = (short) (CityGame.cursorPos[1] * 25);
            // Recentres the camera, renders the map into the buffer for state 18 and draws the top
            // bar in this frame.
            centerCamera();
            drawWorld(AppMain.screenBuffer.getGraphics());
            drawTopBar(graphics);
            drawCoordinates(graphics);
            screenState = 18;
            return;

        case 18: {
            int y = 0;
            graphics.setColor(0xff000000);
            graphics.drawImage(AppMain.screenBuffer, 0, 0, 0);
            for (int band = 0; band < 17; band++) {
                graphics.fillRect(0, y, 176, bandHeights[band]);
                y += 12;
            }
            return;
        }

        case 19:
            CityGame.running = false;
            // Fills the fade buffer, resets the frame counter and sets model mode 1000 while the
            // fade plays.
            buildFade();
            frameCount = 0;
            screenState = 20;
            CityGame.mode = 1000;
            return;

        case 20:
            // Alpha-blends the fade buffer over the canvas on each frame; after 8 frames, state 21
            // takes over.
            graphics.drawRGB(pixels, 0, 176, 0, 0, 176, 220, true);
            frameCount++;
            if (frameCount == 8) {
                screenState = 21;
                return;
            }
            break;

        case 21:
            // Same board setup as state 14, but the scene is rendered into the buffer and shown
            // through the band wipe of state 22.
            CityGame.cursorPos[0] = 184;
            CityGame.cursorPos[1] = 137;
            anchor[0] = CityGame.cursorPos[0];
            anchor[1] = CityGame.cursorPos[1];
            CityGame.scrollPos[0] = (short) (anchor[0] - 88);
            CityGame.scrollPos[1] = (short) (anchor[1] - 110);
            CityGame.scrollCell[0] = (byte) (CityGame.scrollPos[0] / 8);
            CityGame.scrollCell[1] = (byte) (CityGame.scrollPos[1] / 8);
            if (CityGame.inMainMenu)
                drawMainScreen(AppMain.screenBuffer.getGraphics());
            else
                drawBoardView(AppMain.screenBuffer.getGraphics());
            CityGame.mode = 11;
            screenState = 22;
            return;

        case 22: {
            int y = 0;
            graphics.setColor(0xff000000);
            graphics.drawImage(AppMain.screenBuffer, 0, 0, 0);
            for (int band = 0; band < 17; band++) {
                graphics.fillRect(0, y, 176, bandHeights[band]);
                y += 12;
            }
            return;
        }

        case 23:
            // Re-renders whichever context is active into the buffer, then shows it under the list
            // entry in state 24.
            if (CityGame.inMainMenu)
                drawMainScreen(AppMain.screenBuffer.getGraphics());
            else
            if (CityGame.onWorldMap)
                drawWorld(AppMain.screenBuffer.getGraphics());
            else
                drawBoardView(AppMain.screenBuffer.getGraphics());
            screenState = 24;
            return;

        case 24:
        case 49:
            graphics.drawImage(AppMain.screenBuffer, 0, 0, 0);
            drawMenu(graphics);
            graphics.setClip(0, 0, 176, 220);
            screen.drawListEntry(graphics, 0, 0, AppMain.langStrings[32]);
            return;

        case 27:
            drawMenu(graphics);
            screen.drawSellPanel(graphics);
            return;

        case 28:
            drawMenu(graphics);
            screen.drawRowList(graphics, 0, 0);
            return;

        // Board view: translates by scroll plus a 20-pixel margin, so all card and gap
        // coordinates below are in world space shifted by 20.
        case 29: {
            graphics.setColor(-8159150);
            graphics.fillRect(0, 0, 176, 220);
            graphics.translate(-CityGame.scrollPos[0] - 20, -CityGame.scrollPos[1] - 20);
            // Called for its effect on hoverType and cellIndex; the return value is not used here.
            cellStateAt(false);
            // targetPos becomes the cursor plus 4 times its parallax shift plus the 20-pixel
            // margin; with the cursor at the anchor, (184, 137) becomes (204, 157).
            CityGame.targetPos[0] = (short) (toGridUnits(0, CityGame.cursorPos[0]) * 4);
            CityGame.targetPos[1] = (short) (toGridUnits(1, CityGame.cursorPos[1]) * 4);
            int shiftX = CityGame.targetPos[0] + 20;
            int shiftY = CityGame.targetPos[1] + 20;
            CityGame.targetPos[0] = (short) (CityGame.cursorPos[0] + shiftX);
            CityGame.targetPos[1] = (short) (CityGame.cursorPos[1] + shiftY);
            drawCardGaps(graphics);
            drawSparks(graphics);
            drawCards(graphics);
            graphics.setClip(CityGame.scrollPos[0] + 20, CityGame.scrollPos[1] + 20, 176, 220);
            // Passes the coin position within its card, taken mod 77 and mod 97, so drawPlayer can
            // tell a card face (up to 60 by 80) from the gap.
            drawPlayer(graphics, (CityGame.targetPos[0] - 20) % 77, (CityGame.targetPos[1] - 20) % 97);
            drawTopBorders(graphics);
            drawSideBorders(graphics);
            drawPopups(graphics);
            // Undo the board translation before drawing the bars in screen space.
            graphics.translate(CityGame.scrollPos[0] + 20, CityGame.scrollPos[1] + 20);
            drawTopBar(graphics);
            drawStatusBar(graphics);
            graphics.setClip(0, 0, 176, 220);
            return;
        }

        case 41:
            drawMenu(graphics);
            screen.drawSellPanel(graphics);
            return;

        case 42:
            // Opening a message box: remember the model mode, reset the zoom box, drop the wrapped
            // text and render the context into the buffer for state 43.
            CityGame.previousState = CityGame.mode;
            zoomBoxLeft = 82;
            zoomBoxTop = 103;
            zoomBoxWidth = 12;
            zoomBoxHeight = 15;
            textLines = (short[][]) null;
            if (CityGame.inMainMenu)
                drawMainScreen(AppMain.screenBuffer.getGraphics());
            else
            if (CityGame.onWorldMap)
                drawWorld(AppMain.screenBuffer.getGraphics());
            else
                drawBoardView(AppMain.screenBuffer.getGraphics());
            screenState = 43;
            return;

        case 43:
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(AppMain.screenBuffer, 0, 0, 0);
            drawMenu(graphics);
            graphics.setClip(0, 0, 176, 220);
            // The buffer, the HUD and the rotating box are drawn each frame with the current zoom
            // values.
            drawRotatedBox(graphics, zoomBoxLeft, zoomBoxTop, zoomBoxWidth, zoomBoxHeight, zoomBoxAngle, -2110550);
            return;

        case 44:
            return;

        case 45:
            drawMenu(graphics);
            screen.drawBuyPanel(graphics);
            return;

        case 46:
            drawMenu(graphics);
            screen.drawMessageBox(graphics, 0, 0, AppMain.langStrings[131], AppMain.langStrings[105]);
            return;

        case 47:
            drawMenu(graphics);
            screen.drawTileInfo(graphics, 0, 0);
            return;

        case 48:
            drawMenu(graphics);
            screen.drawImageScreen(graphics);
            return;

        case 50:
            drawMenu(graphics);
            screen.drawDurationScreen(graphics, 0, 0);
            return;

        case 51:
            drawMenu(graphics);
            screen.drawCategoryInfo(graphics);
            return;

        case 53:
            drawMenu(graphics);
            screen.drawMessageBox(graphics, 0, 0, AppMain.langStrings[253], AppMain.langStrings[61]);
            return;

        case 54:
            drawMenu(graphics);
            screen.drawPropertyInfo(graphics);
            return;

        case 55:
            drawMenu(graphics);
            screen.drawUpgradePanel(graphics);
            return;

        case 56:
            // Context under a centred Hud backdrop; the marker is drawn everywhere except in the
            // main menu.
            graphics.drawImage(AppMain.screenBuffer, 0, 0, 0);
            if (!CityGame.inMainMenu) {
                if (CityGame.onWorldMap) {
                    graphics.setClip(0, 0, 176, 220);
                    drawTopBar(graphics);
                    drawTopBarCity(graphics);
                    drawCoordinates(graphics);
                    graphics.setClip(13, 3, 18, 18);
                    graphics.drawImage(iconImage, 13, 3, 0);
                    graphics.setClip(0, 0, 176, 220);
                }
                drawMarker(graphics);
            }
            Hud.drawCenteredBackdrop(graphics);
            return;

        case 58:
            if (firstFrame) {
                effects.init();
                firstFrame = false;
            }
            effects.update();
            effects.render(graphics);
            return;

        case 60:
            if (CityGame.inMainMenu)
                drawMainScreen(AppMain.screenBuffer.getGraphics());
            else
            if (CityGame.onWorldMap)
                drawWorld(AppMain.screenBuffer.getGraphics());
            else
                drawBoardView(AppMain.screenBuffer.getGraphics());
            screenState = 56;
            return;

        case 61:
            if (CityGame.inMainMenu)
                drawMainScreen(AppMain.screenBuffer.getGraphics());
            else
            if (CityGame.onWorldMap)
                drawWorld(AppMain.screenBuffer.getGraphics());
            else
                drawBoardView(AppMain.screenBuffer.getGraphics());
            screenState = 62;
            return;

        case 62:
            graphics.drawImage(AppMain.screenBuffer, 0, 0, 0);
            if (!CityGame.inMainMenu) {
                if (CityGame.onWorldMap) {
                    graphics.setClip(0, 0, 176, 220);
                    drawTopBar(graphics);
                    drawTopBarCity(graphics);
                    drawCoordinates(graphics);
                }
                drawMarker(graphics);
            }
            Hud.drawScrollBackdrop(graphics);
            return;

        case 64:
            drawMenu(graphics);
            screen.drawPreviewPanel(graphics);
            return;

        case 66:
            drawMenu(graphics);
            screen.drawProgressPanel(graphics);
            return;

        case 67:
            drawMenu(graphics);
            screen.drawMessageBox(graphics, 0, 0, AppMain.langStrings[131], AppMain.langStrings[106]);
            return;

        case 69:
            drawMenu(graphics);
            screen.drawLocationScreen(graphics);
            return;

        case 70:
            drawOverlay(graphics);
            drawMenu(graphics);
            screen.drawNameEntry(graphics);
            return;

        case 72:
            drawOverlay(graphics);
            drawMenu(graphics);
            screen.drawPreviewScreen(graphics);
            return;

        case 73:
            drawOverlay(graphics);
            drawMenu(graphics);
            screen.drawColorSelect(graphics);
            return;

        case 74:
            drawMenu(graphics);
            screen.drawTitle(graphics);
            return;

        case 75:
            // Steps CityGame.animatePanel, then draws the scene with letterbox bars for offsetX
            // and the centred text langStrings[151].
            CityGame.animatePanel(CityGame.menuWait, 300);
            drawOverlay(graphics);
            drawLetterbox(graphics, CityGame.offsetX);
            drawMenu(graphics);
            AppMain.fontGraffiti.drawParagraph(graphics, AppMain.langStrings[151], 0, 0, 176, 220, Graphics.VCENTER | Graphics.HCENTER);
            return;

        case 76:
            drawMenu(graphics);
            screen.drawLoadingPanel(graphics);
            // After 34 seconds in the loading panel, opens Hud screen 59 and enters model state
            // 74.
            if (CityGame.nowMillis - CityGame.waitStartTime > 34000L) {
                screen.openScreen(59, 0, 0, 0, 0, 0, 0, 0, 0, 331, 253, false);
                CityGame.enterState(74, 1);
                return;
            }
            break;

        case 77:
            drawMenu(graphics);
            return;

        case 78:
            drawScene(graphics);
            drawLetterbox(graphics, CityGame.offsetX);
            break;

        case 79:
            graphics.setClip(0, 0, 176, 220);
            graphics.drawImage(AppMain.screenBuffer, 0, 0, 0);
            drawMenu(graphics);
            graphics.setColor(0xff000000);
            graphics.setClip(0, 0, 176, 220);
            // Black area behind the popup frame.
            graphics.fillRect(32, 67, 120, 99);
            screen.drawPopupFrame(graphics);
            return;

        case 80:
            drawMenu(graphics);
            screen.drawColorSelect(graphics);
            return;

        case 81:
            drawMenu(graphics);
            screen.drawItemDetail(graphics);
            return;

        case 82:
            drawMenu(graphics);
            screen.drawPriceList(graphics);
            return;

        case 83:
            drawMenu(graphics);
            screen.drawLevelList(graphics);
            return;

        case 84:
            drawMenu(graphics);
            screen.drawPriceCompare(graphics);
            return;

        case 85:
            drawMenu(graphics);
            Hud.drawStatusPanel(graphics);
            return;

        case 86:
            CityGame.hudVisible = false;
            drawMenu(graphics);
            screen.drawMessageBox(graphics, 0, 0, AppMain.langStrings[253], AppMain.langStrings[62]);
            return;

        case 87:
            drawMenu(graphics);
            screen.drawOwnedCities(graphics);
            return;

        case 88:
            drawMenu(graphics);
            screen.drawHintBanner(graphics);
            return;

        case 89:
            drawMenu(graphics);
            screen.drawItemPanels(graphics);
            return;

        case 90:
            drawMenu(graphics);
            screen.drawTextEntry(graphics);
            return;

        case 91:
            drawMenu(graphics);
            screen.drawMessageBar(graphics);
            return;

        case 92:
            drawMenu(graphics);
            screen.drawMessageBox(graphics, 0, 0, AppMain.langStrings[253], screen.currentText);
            return;

        case 93:
            drawMenu(graphics);
            screen.drawNameList(graphics);
            return;

        case 94:
            drawMenu(graphics);
            screen.drawNameEntry(graphics);
            return;

        case 95:
            drawMenu(graphics);
            screen.drawMessageBar(graphics);
            return;

        case 96:
            drawMenu(graphics);
            screen.drawFreeTextEntry(graphics);
            return;

        case 97:
            drawMenu(graphics);
            screen.drawMessageBox(graphics, 0, 0, AppMain.langStrings[Hud.titleIndex], screen.currentText);
            return;

        case 98:
            drawMenu(graphics);
            screen.drawPageText(graphics);
            return;

        case 99:
            drawMenu(graphics);
            screen.drawPageGrid(graphics);
            return;

        case 100:
            drawOverlay(graphics);
            graphics.setClip(0, 0, 176, 220);
            screen.drawListEntry(graphics, 0, 0, AppMain.langStrings[32]);
            return;

        case 101:
        case 102:
            drawOverlay(graphics);
            graphics.setClip(0, 0, 176, 220);
            // Advances the board slide and draws the board image at CityGame.boardX; state 102
            // also shows a message that names CityGame.countryName.
            CityGame.slideBoardPanel();
            graphics.drawImage(boardImage, CityGame.boardX, 89, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 176, 220);
            drawLetterbox(graphics, 0);
            if (CityGame.hudVisible) {
                graphics.setClip(3, 199, 17, 18);
                graphics.drawImage(panelImage, 3, 179, 0);
            }
            if (screenState == 102) {
                screen.drawMessageBox(graphics, 0, 0, AppMain.langStrings[Hud.titleIndex],
                        (String.valueOf(AppMain.langStrings[Hud.bodyTextId]) + " " + CityGame.countryName + " "
                                + String.valueOf(AppMain.langStrings[Hud.bodyTextId + 1])).toCharArray());
                return;
            }
            break;

        case 103:
            graphics.setColor(-3947838);
            graphics.fillRect(0, 0, 176, 220);
            graphics.translate(-CityGame.scrollPos[0], -CityGame.scrollPos[1]);
            drawBoard(graphics);
            graphics.translate(CityGame.scrollPos[0], CityGame.scrollPos[1]);
            AppMain.fontGraffiti.drawParagraph(graphics, CityGame.countryName.toCharArray(), 0, 0, 176, 220, Graphics.VCENTER | Graphics.HCENTER);
            // lastTick is 0 until the first frame of this state, and that frame stamps it; after
            // 2 s the screen moves to board state 12.
            if (CityGame.lastTick == 0L)
                CityGame.lastTick = CityGame.nowMillis;
            // The 108 check keeps the error screen when drawBoard failed during this frame,
            // because handleError sets 108.
            if (CityGame.nowMillis - CityGame.lastTick > 2000L && screenState != 108) {
                screenState = 12;
                return;
            }
            break;

        case 104:
            drawMenu(graphics);
            screen.drawMessageBox(graphics, 0, 0, AppMain.langStrings[Hud.titleIndex], screen.currentText);
            return;

        case 105:
            drawOverlay(graphics);
            return;

        case 106:
            drawMenu(graphics);
            screen.drawMessageBanner(graphics);
            return;

        case 107:
            // Three seconds after Hud.lastTick, hands control to AppMain state 6 and stops
            // runLoop; this frame is still drawn.
            if (CityGame.nowMillis - Hud.lastTick > 3000L) {
                AppMain.state = 6;
                running = false;
            }
            CityGame.hudVisible = false;
            drawOverlay(graphics);
            drawLetterbox(graphics, CityGame.offsetX);
            graphics.setClip(0, 0, 200, 200);
            screen.drawTitle(graphics);
            return;

        case 108:
            // Error screen set by handleError.
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, 176, 220);
            screen.drawMessageBox(graphics, 0, 0, AppMain.langStrings[253], AppMain.langStrings[378]);
            return;

        default:
            break;
        }
    }

    /**
     * Draws the intro strips and the two HUD panels, then the right corner button: one frame when
     * the selection or redraw flag is set, another on the idle world map and a third otherwise.
     * The left button is drawn while CityGame.hudVisible is set.
     */
    private void drawTopBar(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        // The intro animation comes first so the panels are drawn over the strips.
        drawIntroAnim(graphics);
        graphics.setColor(0xff000000);
        graphics.setClip(7, 3, 79, 20);
        graphics.drawImage(panelImage, 7, 3, 0);
        graphics.setClip(49, 197, 79, 20);
        graphics.drawImage(panelImage, 49, 197, 0);
        if (showSelection || CityGame.redraw) {
            graphics.setClip(156, 199, 17, 19);
            graphics.drawImage(panelImage, 105, 179, 0);
        } else
        if (CityGame.onWorldMap && CityGame.screenState == 0) {
            graphics.setClip(156, 199, 17, 19);
            graphics.drawImage(panelImage, 122, 179, 0);
        } else {
            graphics.setClip(156, 199, 17, 19);
            graphics.drawImage(panelImage, 139, 179, 0);
        }
        if (CityGame.hudVisible) {
            graphics.setClip(3, 199, 17, 18);
            graphics.drawImage(panelImage, 3, 179, 0);
        }
    }

    /**
     * Draws AppMain.topBorder at x 0 and at x 474 for two rows 220 apart, in board coordinates,
     * within a 482 by 408 clip.
     */
    private static void drawTopBorders(Graphics graphics) {
        graphics.setClip(0, 0, 482, 408);
        for (int i = 0; i < 2; i++) {
            graphics.drawImage(AppMain.topBorder, 0, i * 220, 0);
            graphics.drawImage(AppMain.topBorder, 474, i * 220, 0);
        }
    }

    /**
     * Draws AppMain.sideBorder at y 0 and at y 400 for three columns 176 apart.
     */
    private static void drawSideBorders(Graphics graphics) {
        graphics.setClip(0, 0, 482, 408);
        for (int i = 0; i < 3; i++) {
            graphics.drawImage(AppMain.sideBorder, i * 176, 0, 0);
            graphics.drawImage(AppMain.sideBorder, i * 176, 400, 0);
        }
    }

    /**
     * Draws an L-shaped line three pixels thick: across from (dragX, dragY) to the cursor column,
     * then down that column to the cursor. Each part gets a black edge on both sides, and a 4 by 4
     * knob marks the corner; the +10 offsets centre the line on a 20-pixel cell.
     */
    private static void drawCursorCross(Graphics graphics) {
        graphics.setClip(CityGame.scrollPos[0], CityGame.scrollPos[1], 176, 220);
        graphics.setColor(highlightRed ? -65536 : -16776961);
        graphics.drawLine(CityGame.cursorPos[0] + 10, dragY + 10, CityGame.cursorPos[0] + 10, CityGame.cursorPos[1] + 21);
        graphics.drawLine(CityGame.cursorPos[0] + 1 + 10, dragY + 10, CityGame.cursorPos[0] + 1 + 10, CityGame.cursorPos[1] + 21);
        graphics.drawLine(CityGame.cursorPos[0] + 2 + 10, dragY + 10, CityGame.cursorPos[0] + 2 + 10, CityGame.cursorPos[1] + 21);
        graphics.drawLine(dragX + 10, dragY + 10, CityGame.cursorPos[0] + 10, dragY + 10);
        graphics.drawLine(dragX + 10, dragY + 10 + 1, CityGame.cursorPos[0] + 10, dragY + 10 + 1);
        graphics.drawLine(dragX + 10, dragY + 10 + 2, CityGame.cursorPos[0] + 10, dragY + 10 + 2);
        graphics.setColor(0xff000000);
        graphics.drawLine(CityGame.cursorPos[0] - 1 + 10, dragY + 10, CityGame.cursorPos[0] - 1 + 10, CityGame.cursorPos[1] + 21);
        graphics.drawLine(CityGame.cursorPos[0] + 3 + 10, dragY + 10, CityGame.cursorPos[0] + 3 + 10, CityGame.cursorPos[1] + 21);
        graphics.drawLine(dragX + 10, dragY + 10 - 1, CityGame.cursorPos[0] + 10, dragY + 10 - 1);
        graphics.drawLine(dragX + 10, dragY + 10 + 3, CityGame.cursorPos[0] + 10, dragY + 10 + 3);
        graphics.drawRect(CityGame.cursorPos[0] - 2 + 10, dragY + 10 - 1, 5, 5);
        graphics.setColor(highlightRed ? -65536 : -16776961);
        graphics.fillRect(CityGame.cursorPos[0] - 1 + 10, dragY + 10, 4, 4);
    }

    /**
     * Draws the ownership pointer, the cursor cell as a letter and a 1-based row, and the money
     * icon with CityGame.moneyChars; the letter is 'A' plus cursorIndex mod 25.
     */
    private static void drawCoordinates(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setClip(66, 9, 14, 9);
        graphics.drawImage(pointerImage, 66 - cursorOwnership * 14, 9, 0);
        char columnLetter[] = new char[1];
        columnLetter[0] = (char) (cursorIndex % 25 + 65);
        AppMain.fontGraffiti.drawParagraph(graphics, columnLetter, 32, 3, 79, 20, Graphics.VCENTER);
        AppMain.fontGraffiti.drawParagraph(graphics, String.valueOf(cursorIndex / 25 + 1).toCharArray(), 50, 3, 79, 20, Graphics.VCENTER);
        graphics.setClip(58, 197, 18, 18);
        graphics.drawImage(iconImage, -77, 197, 0);
        AppMain.fontGraffiti.drawParagraph(graphics, CityGame.moneyChars, 61, 197, 79, 20, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Board-view status: money at the top left, a badge, and a second badge for 3 s after
     * markerBlinkTime. It also draws the money icon when CityGame.screenState is 0, and a meter
     * from value 2 of the selected city's 10-value record, or 0 when selectedSlot is -1.
     */
    private static void drawStatusBar(Graphics graphics) {
        int money = CityGame.money;
        AppMain.fontGraffiti.drawParagraph(graphics, String.valueOf(money).toCharArray(), 17, 3, 79, 20, Graphics.VCENTER | Graphics.HCENTER);
        graphics.setClip(9, 6, 23, 12);
        graphics.drawImage(badgeImage, 4, -17, 0);
        if (CityGame.nowMillis - markerBlinkTime <= 3000L) {
            graphics.setClip(8, 5, 25, 14);
            graphics.drawImage(badgeImage, 7, -30, 0);
        }
        if (CityGame.screenState == 0) {
            graphics.setClip(58, 197, 18, 18);
            graphics.drawImage(iconImage, -77, 197, 0);
            AppMain.fontGraffiti.drawParagraph(graphics, CityGame.moneyChars, 61, 197, 79, 20, Graphics.VCENTER | Graphics.HCENTER);
        }
        graphics.setClip(91, 3, 79, 20);
        graphics.drawImage(panelImage, 91, 3, 0);
        graphics.setClip(106, 10, 79, 7);
        graphics.drawImage(barImage, 106, 10, 0);
        Hud.drawMeter(graphics, 106, 10, selectedSlot != -1 ? CityGame.ownedCities[selectedSlot * 10 + 2] : 0);
    }

    private void initNoise() {
        // Seed 2 gives the same sequence on every run. The remainder of a negative int is
        // negative, so the absolute value is taken, which gives 0 to 5.
        Random random = new Random(2L);
        for (int i = 0; i < 500; i++)
            noise[i] = (byte) Math.abs(random.nextInt() % 6);
    }

    /**
     * Draws each segment in messages as a four-line connector between cell centres (cell*25 + 10),
     * starting 10 pixels to the side of the start, toward the end column. For start (0, 0) and end
     * (2, 3), the centres are (10, 10) and (60, 85), so the lines run (20,10)-(22,10),
     * (22,10)-(22,73), (22,73)-(60,73) and (60,73)-(60,75).
     */
    private static void drawPath(Graphics graphics) {
        int count = messages.size();
        for (int index = 0; index < count; index++) {
            byte segment[] = (byte[]) messages.elementAt(index);
            int startX = segment[0] * 25 + 10;
            int startY = segment[1] * 25 + 10;
            int endX = segment[2] * 25 + 10;
            int endY = segment[3] * 25 + 10;
            graphics.setClip(0, 0, 2000, 2000);
            graphics.setColor(tokenColors[segment[4]]);
            int lineStartX;
            int turnX;
            int turnY;
            int lineEndY;
            // Going down, the turn row sits 12 pixels above the end centre; going up or level, it
            // sits 12 pixels below.
            if (startY < endY) {
                if (startX > endX) {
                    lineStartX = startX - 10;
                    turnX = startX - 12;
                } else {
                    lineStartX = startX + 10;
                    turnX = startX + 12;
                }
                turnY = endY - 12;
                lineEndY = endY - 10;
            } else {
                if (startX > endX) {
                    lineStartX = startX - 10;
                    turnX = startX - 12;
                } else {
                    lineStartX = startX + 10;
                    turnX = startX + 12;
                }
                turnY = endY + 12;
                lineEndY = endY + 10;
            }
            graphics.drawLine(lineStartX, startY, turnX, startY);
            graphics.drawLine(turnX, startY, turnX, turnY);
            graphics.drawLine(turnX, turnY, endX, turnY);
            graphics.drawLine(endX, turnY, endX, lineEndY);
        }
    }

    /**
     * Draws the map cells visible from CityGame.scrollPos on the 25 by 20 grid, 25 pixels apart,
     * then the paths. Each cell has 6 bytes in cellGrid: the low 2 bits of byte 4 pick the piece
     * image row, the low nibble of byte 5 the terrain icon, and bits 4 and 5 a mark. Any exception
     * resets the game through handleError.
     */
    private void drawBoard(Graphics graphics) {
        try {
            int startColumn = CityGame.scrollPos[0] / 25;
            int startRow = CityGame.scrollPos[1] / 25;
            startColumn = startColumn < 0 ? 0 : startColumn;
            startRow = startRow < 0 ? 0 : startRow;
            int originX = startColumn * 25;
            int originY = startRow * 25;
            // One or two extra columns and rows beyond the 7 by 8 view cover partly visible cells,
            // and fewer are added at the map edge: start column 17 gives 17+9 = 26 > 25, then 17+8
            // = 25, so 8 columns.
            int columns = startColumn + 7 + 2 <= 25 ? 9 : startColumn + 7 + 1 <= 25 ? 8 : 7;
            int rows = startRow + 8 + 2 <= 20 ? 10 : startRow + 8 + 1 <= 20 ? 9 : 8;
            int x = originX;
            int y = originY;
            for (int column = startColumn; column < startColumn + columns; column++) {
                for (int row = startRow; row < startRow + rows; row++) {
                    int cell = row * 25 + column;
                    int offset = 6 * cell;
                    int terrain = CityGame.cellGrid[offset + 5] & 0xf;
                    int marked = CityGame.cellGrid[offset + 5] >> 4 & 3;
                    graphics.setClip(x, y, 21, 21);
                    // Terrain 5 always uses piece row 1; other terrains use the row from byte 4.
                    // Neighbouring cells share a noise value through cell >> 1.
                    if (terrain == 5) {
                        graphics.drawImage(pieceImage, x - noise[cell >> 1] * 21, y - 21, 0);
                    } else {
                        graphics.drawImage(pieceImage, x - noise[cell >> 1] * 21, y - 21 * (CityGame.cellGrid[offset + 4] & 3), 0);
                    }
                    // Terrain 6 has no icon; a mark adds icon column 6 (84/14) on top.
                    if (terrain != 6) {
                        graphics.setClip(x + 2, y + 2, 14, 15);
                        graphics.drawImage(iconsImage, x + 2 - 14 * terrain, y + 2, 0);
                    }
                    if (marked != 0) {
                        graphics.setClip(x + 2, y + 2, 14, 15);
                        graphics.drawImage(iconsImage, x + 2 - 84, y + 2, 0);
                    }
                    y += 25;
                }
                y = originY;
                x += 25;
            }
            drawPath(graphics);
            graphics.setClip(0, 0, 176, 220);
        } catch (Exception exception) {
            handleError();
        }
    }

    /**
     * Recovers from a drawing failure. It returns the model to the main menu with a fresh
     * 3000-byte cellGrid, clears the event queue and queues one CipherConfig event. It then zeros
     * Loader.timeKey, saves it as the timeServer record and shows error screen 108.
     */
    private static void handleError() {
        CityGame.inMainMenu = true;
        CityGame.cellGrid = new byte[3000];
        CityGame.eventRunning = true;
        CityGame.eventQueue.removeAllElements();
        Hud.openScreen(65, 0);
        CityGame.screenState = 1;
        AppMain.hasCache = false;
        CityGame.eventQueue.addElement(new CipherConfig(null, null, null, 4));
        for (int i = 0; i < Loader.timeKey.length; i++)
            Loader.timeKey[i] = 0;
        AppMain.saveRecord("timeServer", Loader.timeKey, 0);
        screenState = 108;
    }

    /**
     * Slides two rowImage strips anchored at the top (y 0) and bottom (y 201). States 2 and 4 move
     * them one pixel per 60 ms, so 18 steps take a little over a second. After sliding out, state
     * -1 draws nothing until introState is set to 3.
     */
    private void drawIntroAnim(Graphics graphics) {
        switch (introState) {
        case 0:
            introTime = CityGame.nowMillis;
            introState = 1;
            return;

        case 1:
            if (CityGame.nowMillis - introTime > 3000L) {
                introTime = CityGame.nowMillis;
                introState = 2;
            }
            graphics.drawImage(rowImage, 0, 0, 0);
            graphics.drawImage(rowImage, 0, 201, 0);
            return;

        case 2:
            if (CityGame.nowMillis - introTime > 60L) {
                introOffset++;
                introTime = CityGame.nowMillis;
                introState = 2;
                if (introOffset >= 18)
                    introState = -1;
            }
            // The top strip moves up and the bottom strip down by the same offset.
            graphics.drawImage(rowImage, 0, -introOffset, 0);
            graphics.drawImage(rowImage, 0, 201 + introOffset, 0);
            return;

        case 3:
            introTime = CityGame.nowMillis;
            introState = 4;
            return;

        case 4:
            if (CityGame.nowMillis - introTime > 60L) {
                introOffset--;
                introTime = CityGame.nowMillis;
                introState = 4;
                if (introOffset <= 0)
                    introState = 5;
            }
            graphics.drawImage(rowImage, 0, -introOffset, 0);
            graphics.drawImage(rowImage, 0, 201 + introOffset, 0);
            return;

        case 5:
            graphics.drawImage(rowImage, 0, 0, 0);
            graphics.drawImage(rowImage, 0, 201, 0);
            return;

        default:
            return;
        }
    }

    /**
     * Draws the vertical and horizontal gap images along the card grid, at 77 by 97 pitch for 7
     * columns and 5 rows. Starting at (-57, -77) puts the first column piece at x 3 and the next
     * at 80, the right edge of the first card (x 20, width 60); row pieces likewise land at y 3
     * and 100.
     */
    private static void drawCardGaps(Graphics graphics) {
        int x = -57;
        for (int column = 0; column <= 6; column++) {
            int y = -77;
            for (int row = 0; row <= 4; row++) {
                graphics.drawImage(gapColumnImage, x + 60, y, 0);
                graphics.drawImage(gapRowImage, x - 9, y + 80, 0);
                y += 97;
            }
            x += 77;
        }
    }

    /**
     * Draws up to 24 cards in 2 by 2 blocks, each block 3 card columns by 2 rows. Cards sit at 77
     * by 97 pitch within a block and 231 by 194 between blocks, offset by the 20-pixel margin.
     * Cards outside the view plus a 10-pixel margin are skipped. Each card gets its face, ground
     * sprites and cell content, and any exception resets through handleError.
     */
    private void drawCards(Graphics graphics) {
        try {
            int blockX = 0;
            for (int column = 0; column < 2; column++) {
                int blockY = 0;
                for (int row = 0; row < 2; row++) {
                    subRow = column;
                    subCol = row;
                    // The block's tile byte picks a tileImages row whose 6 entries describe its
                    // slots.
                    byte tile = CityGame.cellGrid[boardOffset + row * 2 + column];
                    int cardX = 20;
                    for (int slotX = 0; slotX < 3; slotX++) {
                        int cardY = 20;
                        for (int slotY = 0; slotY < 2; slotY++) {
                            int x = cardX + blockX;
                            int y = cardY + blockY;
                            if (x + 60 >= CityGame.scrollPos[0] && x - 10 <= CityGame.scrollPos[0] + 176
                                    && y + 80 >= CityGame.scrollPos[1] && y - 10 <= CityGame.scrollPos[1] + 220) {
                                graphics.setClip(CityGame.scrollPos[0] + 20, CityGame.scrollPos[1] + 20, 176, 220);
                                graphics.setColor(-4674454);
                                graphics.fillRoundRect(x, y, 60, 80, 7, 7);
                                graphics.setColor(-11974327);
                                graphics.drawRoundRect(x, y, 60, 80, 7, 7);
                                drawSprites(graphics, x, y);
                                // The sprite index picks a (sprite set, layout) pair in
                                // CityGame.mapData at 2*index.
                                int sprite = CityGame.tileImages[tile][slotY * 3 + slotX] & 0x3f;
                                subRow += slotX;
                                subCol += slotY;
                                int depth;
                                if ((depth = (CityGame.tileImages[tile][slotY * 3 + slotX] & 0xc0) >> 6) >= 5)
                                    depth = 4;
                                drawCell(graphics, CityGame.mapData[sprite << 1], CityGame.mapData[(sprite << 1) + 1], x, y, x, y, depth,
                                        cellTypes[(row * 2 + column) * 6 + (slotY * 3 + slotX)]);
                            }
                            cardY += 97;
                        }
                        cardX += 77;
                    }
                    blockY += 194;
                }
                blockX += 231;
            }
        } catch (Exception exception) {
            handleError();
        }
    }

    /**
     * Each spark is clipped to one frame and the sheet is shifted so that frame n shows: sparksA
     * steps 5 pixels down per frame and sparksB 5 pixels across.
     */
    private static void drawSparks(Graphics graphics) {
        int count = sparksA.length / 4;
        for (int j = 0; j < count; j++) {
            graphics.setClip(sparksA[j << 2], sparksA[(j << 2) + 1], 3, 5);
            graphics.drawImage(spriteA, sparksA[j << 2], sparksA[(j << 2) + 1] - sparksA[(j << 2) + 2] * 5, 0);
        }
        count = sparksB.length / 4;
        for (int k = 0; k < count; k++) {
            graphics.setClip(sparksB[k << 2], sparksB[(k << 2) + 1], 5, 3);
            graphics.drawImage(spriteB, sparksB[k << 2] - sparksB[(k << 2) + 2] * 5, sparksB[(k << 2) + 1], 0);
        }
    }

    // Draws a box extruded from the back face (fromX, fromY) to the front face (toX, toY) in five layers.
    private static void drawExtrudedBox(Graphics graphics, int fromX, int fromY, int toX, int toY, int width, int height, int colorIndex) {
        // Steps are in 1/128 pixel so the five layers spread evenly: from (0, 0) to (10, 5) the
        // steps are 256 and 128, which moves each layer 2 and 1 pixels.
        int stepX = (toX - fromX << 7) / 5;
        int stepY = (toY - fromY << 7) / 5;
        int insetX = 5;
        int insetY = 5;
        int posX = fromX << 7;
        int posY = fromY << 7;
        graphics.setClip(0, 0, 1000, 1000);
        graphics.setColor(-13424343);
        graphics.drawLine(fromX + 5, fromY + height - 5, fromX + width - 7, fromY + height - 5);
        // Each layer shrinks its inset by one, from 5 down to 1, so the front layers are larger,
        // and the layers alternate between the two colours of the pair.
        for (int layer = 0; layer < 5; layer++) {
            graphics.setColor(panelColors[colorIndex + layer % 2]);
            graphics.fillRect((posX >> 7) + insetX, (posY >> 7) + insetY, width - insetX * 2, height - insetY * 2);
            posY += stepY;
            posX += stepX;
            insetX--;
            insetY--;
        }
        // Dark lines join the back and front corners to outline the sides.
        graphics.setColor(-13424343);
        graphics.drawLine(toX + width, toY, fromX + width - 7, fromY + 7);
        graphics.drawLine(toX + width - 3, toY + height, fromX + width - 7, fromY + height - 6);
        graphics.drawLine(toX + 1, toY + height - 1, fromX + 5, fromY + height - 6);
        graphics.drawLine(toX, toY, fromX + 5, fromY + 5);
    }

    /**
     * Stamps six groundImage copies at one of the two SPRITE_OFFSETS sets; for (20, 20), 400 is
     * even, so set 0 puts the first copy at (27, 20).
     */
    private static void drawSprites(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, 176, 220);
        int start = y * x % 2 == 0 ? 0 : 12;
        for (int k = 0; k < 6; k++)
            graphics.drawImage(groundImage, x + SPRITE_OFFSETS[start + (k << 1)], y + SPRITE_OFFSETS[start + (k << 1) + 1], 0);
    }

    /**
     * Top-right minimap panel. When closed it shows the panel with its title; when open it shows
     * AppMain.minimap and a 22 by 27 frame at scrollCell for the view, whose 176 by 220 pixels are
     * scaled by 1/8. States 2 and 3 change the clip by 4 pixels per 40 ms, catching up on missed
     * steps, until 83 opens the panel or 26 closes it.
     */
    private static void drawTopBarCity(Graphics graphics) {
        graphics.setClip(0, 0, 176, 220);
        switch (panelState) {
        case 0:
            graphics.setClip(91, 3, 79, 20);
            graphics.drawImage(panelImage, 91, 3, 0);
            AppMain.fontGraffiti.drawParagraph(graphics, AppMain.langStrings[53], 89, -7, 82, 40, Graphics.VCENTER | Graphics.HCENTER);
            return;

        case 1:
            graphics.drawImage(AppMain.minimap, 89, 2, 0);
            AppMain.fontGraffiti.drawParagraph(graphics, AppMain.langStrings[53], 89, -7, 82, 40, Graphics.VCENTER | Graphics.HCENTER);
            graphics.setColor(0xff000000);
            graphics.setClip(93, 22, 74, 59);
            graphics.drawRect(CityGame.scrollCell[0] + 4 + 89, CityGame.scrollCell[1] + 20 + 2, 22, 27);
            return;

        case 2:
            while (scrollTime < CityGame.nowMillis) {
                scrollTime += 40L;
                for (int i = 0; i < 4; i++) {
                    panelHeight++;
                    if (panelHeight >= 83) {
                        // Refresh scrollCell as the panel opens so the view frame matches the
                        // camera.
                        CityGame.scrollCell[0] = (byte) (CityGame.scrollPos[0] / 8);
                        CityGame.scrollCell[1] = (byte) (CityGame.scrollPos[1] / 8);
                        panelState = 1;
                    }
                }
            }
            graphics.setClip(89, 0, 82, panelHeight);
            graphics.drawImage(AppMain.minimap, 89, 2, 0);
            AppMain.fontGraffiti.drawParagraph(graphics, AppMain.langStrings[53], 89, -7, 82, 40, Graphics.VCENTER | Graphics.HCENTER);
            return;

        case 3:
            while (scrollTime < CityGame.nowMillis) {
                scrollTime += 40L;
                for (int j = 0; j < 4; j++) {
                    panelHeight--;
                    if (panelHeight <= 26) {
                        panelState = 0;
                        break;
                    }
                }
            }
            graphics.setClip(89, 0, 82, panelHeight);
            graphics.drawImage(AppMain.minimap, 89, 2, 0);
            AppMain.fontGraffiti.drawParagraph(graphics, AppMain.langStrings[53], 89, -7, 82, 40, Graphics.VCENTER | Graphics.HCENTER);
            break;

        default:
            break;
        }
    }

    /**
     * Plays frames 0 to 3 of the icon animation at 40 ms per frame. Frame 3 is empty and holds for
     * delays[0]; the animation then restarts with a new delay of 1000 or 2000 ms plus
     * CityGame.randomUpTo(100).
     */
    private void drawIconAnim(Graphics graphics, int x, int y) {
        graphics.setClip(x + FRAME_OFFSETS[frameIndex[0] << 1], y + FRAME_OFFSETS[(frameIndex[0] << 1) + 1],
                FRAME_SIZES[(frameIndex[0] << 2) + 2], FRAME_SIZES[(frameIndex[0] << 2) + 3]);
        graphics.drawImage(spriteC, x - FRAME_SIZES[frameIndex[0] << 2] + FRAME_OFFSETS[frameIndex[0] << 1],
                y - FRAME_SIZES[(frameIndex[0] << 2) + 1] + FRAME_OFFSETS[(frameIndex[0] << 1) + 1], 0);
        if (frameIndex[0] == 3) {
            if (CityGame.nowMillis - frameTimes[0] > this.delays[0]) {
                frameIndex[0] = 0;
                delays[0] = (model.randomInt(4) % 2 == 0 ? 1000 : 2000) + CityGame.randomUpTo(100);
                frameTimes[0] = CityGame.nowMillis;
            }
        } else if (CityGame.nowMillis - frameTimes[0] > 40L) {
            frameTimes[0] = CityGame.nowMillis;
            frameIndex[0]++;
        }
    }

    /**
     * Draws one card slot's content. Each part in the layout has 4 shorts: type, frame slot, x
     * offset and y offset, and the frame comes from the sprite set at AppMain.stepCounts[type] +
     * slot. Types 0 and 1 first draw an extruded box from the base position to a parallax-shifted
     * one, scaled by depth or by 2; then each part draws its frame from sheet
     * AppMain.images[type]. Unless the low 5 bits of cellInfo are 31, a building icon and its
     * animation follow, plus a badge for buildings 1 to 3.
     */
    private void drawCell(Graphics graphics, int spriteSet, int layout, int x, int y, int baseX, int baseY, int depth, int cellInfo) throws Exception {
        try {
            byte sprites[] = CityGame.spriteData[spriteSet];
            short parts[] = CityGame.spriteImages[layout];
            int startX = x;
            int startY = y;
            int partX = 0;
            int partY = 0;
            for (int part = 0; part < parts.length >> 2; part++) {
                byte frame = sprites[AppMain.stepCounts[parts[part << 2]] + parts[1 + (part << 2)]];
                switch (parts[part << 2]) {
                case 0:
                    x = startX + toGridUnits(0, x + (SPRITE_SIZES[0] >> 1)) * depth;
                    y = startY + toGridUnits(1, y + (SPRITE_SIZES[1] >> 1)) * depth;
                    partX = x;
                    partY = y;
                    drawExtrudedBox(graphics, baseX + parts[(part << 2) + 2], baseY + parts[(part << 2) + 3],
                            x + parts[(part << 2) + 2], y + parts[(part << 2) + 3], SPRITE_SIZES[0], SPRITE_SIZES[1], frame << 1);
                    break;

                case 1:
                    x = startX + toGridUnits(0, x + (SPRITE_SIZES[2] >> 1)) * 2;
                    y = startY + toGridUnits(1, y + (SPRITE_SIZES[3] >> 1)) * 2;
                    partX = x;
                    partY = y;
                    drawExtrudedBox(graphics, baseX + parts[(part << 2) + 2], baseY + parts[(part << 2) + 3],
                            x + parts[(part << 2) + 2], y + parts[(part << 2) + 3], SPRITE_SIZES[2], SPRITE_SIZES[3], frame << 1);
                    break;

                default:
                    break;
                }
                // Frames are laid out perRow to a row: type 0 frame 4, with 3 per row, is column
                // 1, row 1, at source offset (54, 74).
                int perRow = SPRITE_LIMITS[parts[part << 2]] / SPRITE_SIZES[parts[part << 2] << 1];
                int column = frame % perRow;
                int row = frame / perRow;
                graphics.setClip(parts[(part << 2) + 2] + x, parts[3 + (part << 2)] + y, SPRITE_SIZES[parts[part << 2] << 1],
                        SPRITE_SIZES[(parts[part << 2] << 1) + 1]);
                graphics.drawImage(AppMain.images[parts[part << 2]], parts[(part << 2) + 2] - column * SPRITE_SIZES[parts[part << 2] << 1] + x,
                        parts[(part << 2) + 3] - row * SPRITE_SIZES[(parts[part << 2] << 1) + 1] + y, 0);
            }
            graphics.setClip(CityGame.scrollPos[0] + 20, CityGame.scrollPos[1] + 20, 176, 220);
            // The top 3 bits pick the badge frame and the low 5 bits the building.
            int badgeFrame = (cellInfo & 0xe0) >> 5;
            int building;
            if ((building = cellInfo & 0x1f) != 31) {
                int iconX = partX + cursorOffset[0] + 15;
                int iconY = partY + cursorOffset[1] + 25;
                graphics.drawImage(markerImage, iconX - 5, iconY - 5, 0);
                graphics.setClip(iconX, iconY, 27, 27);
                // tileSheet holds building icons 27 pixels square, 10 per row, so building 13 is
                // column 3, row 1.
                graphics.drawImage(tileSheet, iconX - building % 10 * 27, iconY - building / 10 * 27, 0);
                drawIconAnim(graphics, iconX, iconY);
                if (building >= 1 && building <= 3) {
                    int badgeX = partX + 43;
                    int badgeY = partY;
                    graphics.setClip(badgeX, badgeY, 15, 16);
                    graphics.drawImage(stripeImage, badgeX - badgeFrame * 15, badgeY, 0);
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    // Parallax shift of a position relative to the camera anchor.
    public static int toGridUnits(int axis, int position) {
        int scale = axis == 0 ? 108 : 140;
        // Example: axis 0, position 238 and anchor 184 give 54*10/108 = 5; axis 1 divides by 140,
        // so the vertical shift per pixel is smaller.
        return (position - anchor[axis]) * 10 / scale;
    }

    public static void startRunning() {
        running = true;
    }

    public static void centerCamera() {
        // The anchor is the view centre: the scroll position plus half of 176 by 220.
        anchor[0] = (short) (CityGame.scrollPos[0] + 88);
        anchor[1] = (short) (CityGame.scrollPos[1] + 110);
    }

    public final void keyPressed(int keyCode) {
        // Key events go straight to the MultiTapInput handler.
        controller.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        controller.keyReleased(keyCode);
    }

    /**
     * Main loop; it runs until running is cleared, for example by state 107. The model's update is
     * called once per 20 ms of elapsed time: if 65 ms have passed, it runs 4 times and lastUpdate
     * ends at 80, 15 ms ahead, so the model keeps a steady step however long the frames take.
     */
    public final void runLoop() {
        repaint();
        running = true;
        // Input is reset on entry and again on exit from the loop.
        controller.reset();
        CityGame.setClock(System.currentTimeMillis());
        // The clock is read before lastUpdate is set, so the first pass runs no catch-up steps.
        lastUpdate = CityGame.nowMillis;
        centerCamera();
        while (running) {
            CityGame.setClock(System.currentTimeMillis());
            while (lastUpdate < CityGame.nowMillis) {
                model.update();
                lastUpdate += 20L;
            }
            model.frameTick();
            repaint();
            // serviceRepaints blocks until paint has run, so tickGame runs after this frame has
            // been drawn.
            serviceRepaints();
            model.tickGame();
            try {
                // Short sleep between frames; an interrupt is ignored.
                Thread.sleep(10L);
            }
            catch (InterruptedException e) {
            }
        }
        controller.reset();
    }

    /**
     * Fills pixels with black whose alpha grows with the Manhattan distance from the centre (88,
     * 110): 0 at the centre and 204 at the corners, where the distance is 198.
     */
    private void buildShadow(boolean clear) {
        if (clear) {
            for (int i = 0; i < 38720; i++)
                pixels[i] = 0xff000000;
        }
        for (int x = 0; x < 176; x++) {
            for (int y = 0; y < 220; y++) {
                int distance = Math.abs(Math.abs(110 - y) + Math.abs(88 - x));
                pixels[y * 176 + x] = 204 * distance / 198 << 24;
            }
        }
    }

    /**
     * Fills pixels with black whose alpha is 255 * (|dy|*176 + |dx|) / 19448, where 19448 =
     * 110*176 + 88 is the corner value. Weighting dy by 176 makes the alpha follow the row, so
     * pixel (88, 0) gets 253.
     */
    private void buildFade() {
        for (int i = 0; i < 38720; i++)
            pixels[i] = 0xffffff;
        for (int x = 0; x < 176; x++) {
            for (int y = 0; y < 220; y++) {
                int distance = Math.abs(Math.abs(110 - y) * 176 + Math.abs(88 - x));
                pixels[y * 176 + x] = 255 * distance / 19448 << 24;
            }
        }
    }

    /**
     * Rotates the rectangle about its centre using sinLookup in 10-bit fixed point (>>10).
     * sinLookup(90+angle) plays the cosine; the fill triangles plus per-row lines hide gaps.
     */
    private static void drawRotatedBox(Graphics graphics, int x, int y, int width, int height, int angle, int color) {
        graphics.setColor(color);
        int midX = x + (width >> 1);
        int midY = y + (height >> 1);
        int rotatedMidX = CityGame.sinLookup(angle) * midX - CityGame.sinLookup(90 + angle) * midY >> 10;
        int rotatedMidY = CityGame.sinLookup(90 + angle) * midX + CityGame.sinLookup(angle) * midY >> 10;
        // The corners are rotated about the origin, so shifting them by the distance the centre
        // moved makes the box turn about its own centre.
        int shiftX = midX - rotatedMidX;
        int shiftY = midY - rotatedMidY;
        int topLeftX = CityGame.sinLookup(angle) * x - CityGame.sinLookup(90 + angle) * y >> 10;
        int topLeftY = CityGame.sinLookup(90 + angle) * x + CityGame.sinLookup(angle) * y >> 10;
        int topRightX = CityGame.sinLookup(angle) * (x + width) - CityGame.sinLookup(90 + angle) * y >> 10;
        int topRightY = CityGame.sinLookup(90 + angle) * (x + width) + CityGame.sinLookup(angle) * y >> 10;
        int bottomRightX = CityGame.sinLookup(angle) * (x + width) - CityGame.sinLookup(90 + angle) * (y + height - 1) >> 10;
        int bottomRightY = CityGame.sinLookup(90 + angle) * (x + width) + CityGame.sinLookup(angle) * (y + height - 1) >> 10;
        int bottomLeftY = CityGame.sinLookup(90 + angle) * x + CityGame.sinLookup(angle) * (y + height - 1) >> 10;
        int bottomLeftX = CityGame.sinLookup(angle) * x - CityGame.sinLookup(90 + angle) * (y + height - 1) >> 10;
        graphics.fillTriangle(topLeftX + shiftX, topLeftY + shiftY, topRightX + shiftX, topRightY + shiftY,
                bottomRightX + shiftX, bottomRightY + shiftY);
        graphics.fillTriangle(bottomRightX + shiftX, bottomRightY + shiftY, bottomLeftX + shiftX, bottomLeftY + shiftY,
                topLeftX + shiftX, topLeftY + shiftY);
        for (int row = 0; row < height; row++) {
            graphics.drawLine((CityGame.sinLookup(angle) * x - CityGame.sinLookup(90 + angle) * (y + row) >> 10) + shiftX,
                    (CityGame.sinLookup(90 + angle) * x + CityGame.sinLookup(angle) * (y + row) >> 10) + shiftY,
                    (CityGame.sinLookup(angle) * (x + width) - CityGame.sinLookup(90 + angle) * (y + row) >> 10) + shiftX,
                    (CityGame.sinLookup(90 + angle) * (x + width) + CityGame.sinLookup(angle) * (y + row) >> 10) + shiftY);
        }
    }

    /**
     * Draws the coin or figure from coinImage. On the world map it is one 20 by 26 frame at the
     * cursor, chosen by coinBig and coinDown. In the board view, with a hover target on a card
     * face, one frame sits at targetPos; otherwise two clipped pieces are drawn, with a narrower
     * first piece when the position is in a gap.
     */
    private static void drawPlayer(Graphics graphics, int cardX, int cardY) {
        if (CityGame.onWorldMap) {
            if (coinBig) {
                graphics.setClip(CityGame.cursorPos[0], CityGame.cursorPos[1] + 10, 20, 26);
                graphics.drawImage(coinImage, CityGame.cursorPos[0] - 97, CityGame.cursorPos[1] + 10, 0);
            } else if (coinDown) {
                graphics.setClip(CityGame.cursorPos[0], CityGame.cursorPos[1] + 5, 20, 26);
                graphics.drawImage(coinImage, CityGame.cursorPos[0] - 74, CityGame.cursorPos[1] + 5, 0);
            } else {
                graphics.setClip(CityGame.cursorPos[0], CityGame.cursorPos[1] + 10, 20, 26);
                graphics.drawImage(coinImage, CityGame.cursorPos[0], CityGame.cursorPos[1] + 10, 0);
            }
        } else
        if (hoverType != -1 && cardX <= 60 && cardY <= 80) {
            graphics.setClip(CityGame.targetPos[0] - 10, CityGame.targetPos[1], 20, 26);
            graphics.drawImage(coinImage, CityGame.targetPos[0] - 10, CityGame.targetPos[1], 0);
        } else {
            if (cardX <= 60 && cardY <= 80) {
                graphics.setClip(CityGame.targetPos[0] + 10 + 6, CityGame.targetPos[1] + 5, 12, 22);
                graphics.drawImage(coinImage, CityGame.targetPos[0] - 54 + 10 + 6, CityGame.targetPos[1] + 5 - 0, 0);
            } else {
                graphics.setClip(CityGame.targetPos[0] + 15 - 4, CityGame.targetPos[1] + 7, 8, 15);
                graphics.drawImage(coinImage, CityGame.targetPos[0] - 66 + 15 - 4, CityGame.targetPos[1] + 5 - 0, 0);
            }
            graphics.setClip(CityGame.targetPos[0] - 7, CityGame.targetPos[1], 14, 26);
            graphics.drawImage(coinImage, CityGame.targetPos[0] - 40 - 7, CityGame.targetPos[1], 0);
        }
    }

    /**
     * Draws wrapped text one page at a time with fontOne. The first call after textLines was
     * cleared wraps the text and sets up paging, and later calls reuse it, so the caller must
     * clear textLines when the text changes. With height 100 and lines of 10 plus a 2-pixel gap, 8
     * rows fit, and 20 lines give 3 pages with textLastStart 12.
     */
    public static void drawText(Graphics graphics, char text[], int x, int y, int width, int height, int textAnchor, boolean centerVertically) {
        if (text == null)
            return;
        if (textLines == null) {
            textRowsPerPage = height / (AppMain.fontOne.lineHeight + AppMain.fontOne.lineGap);
            // If no row fits, nothing is wrapped and textLines stays null.
            if (textRowsPerPage <= 0)
                return;
            textLines = AppMain.fontOne.wrapText(text, width);
            textIndex = 0;
            textLength = textLines.length;
            textLastStart = textLines.length - textRowsPerPage;
            textPages = textLines.length / textRowsPerPage + (textLines.length % textRowsPerPage != 0 ? 1 : 0);
        }
        graphics.setClip(x, y, 176, 220);
        int offsetY = 0;
        // With centerVertically set, text shorter than the box is centred vertically; the last gap
        // is left out of the block height.
        if (centerVertically && height > textLines.length * (AppMain.fontOne.lineHeight + AppMain.fontOne.lineGap))
            offsetY = (height >> 1) - (textLines.length * (AppMain.fontOne.lineHeight + AppMain.fontOne.lineGap) - AppMain.fontOne.lineGap >> 1);
        AppMain.fontOne.drawLines(graphics, text, textLines, x, y + offsetY, width, textAnchor, textIndex, textRowsPerPage);
    }

    /**
     * Same paging as drawText with one more row per page (100/12 + 1 = 9); lines are measured with
     * fontOne but drawn with fontBlack.
     */
    public static void drawTextBlock(Graphics graphics, char text[], int x, int y, int width, int height, int textAnchor, boolean centerVertically) {
        if (text == null)
            return;
        if (textLines == null) {
            textRowsPerPage = height / (AppMain.fontOne.lineHeight + AppMain.fontOne.lineGap) + 1;
            if (textRowsPerPage <= 0)
                return;
            textLines = AppMain.fontOne.wrapText(text, width);
            textIndex = 0;
            textLength = textLines.length;
            textLastStart = textLines.length - textRowsPerPage;
            textPages = textLines.length / textRowsPerPage + (textLines.length % textRowsPerPage != 0 ? 1 : 0);
        }
        graphics.setClip(x, y, 176, 220);
        int offsetY = 0;
        if (centerVertically && height > textLines.length * (AppMain.fontOne.lineHeight + AppMain.fontOne.lineGap))
            offsetY = (height >> 1) - (textLines.length * (AppMain.fontOne.lineHeight + AppMain.fontOne.lineGap) - AppMain.fontOne.lineGap >> 1);
        AppMain.fontBlack.drawLines(graphics, text, textLines, x, y + offsetY, width, textAnchor, textIndex, textRowsPerPage);
    }

    /**
     * Renders the world map into the given graphics, usually the screen buffer: a large clear,
     * then the board and coin in world coordinates, with the translation restored at the end.
     */
    public final void drawWorld(Graphics graphics) {
        graphics.setColor(-3947838);
        graphics.setClip(0, 0, 3000, 3000);
        graphics.fillRect(0, 0, 3000, 3000);
        graphics.translate(-CityGame.scrollPos[0], -CityGame.scrollPos[1]);
        drawBoard(graphics);
        drawPlayer(graphics, 0, 0);
        graphics.translate(CityGame.scrollPos[0], CityGame.scrollPos[1]);
    }

    /**
     * Renders the board cards, gaps, sparks and borders in the same shifted coordinates as state
     * 29, without the coin, popups or HUD.
     */
    public final void drawBoardView(Graphics graphics) {
        graphics.translate(-CityGame.scrollPos[0] - 20, -CityGame.scrollPos[1] - 20);
        graphics.setClip(CityGame.scrollPos[0] + 20, CityGame.scrollPos[1] + 20, 176, 220);
        graphics.setColor(-8159150);
        graphics.fillRect(CityGame.scrollPos[0] + 20, CityGame.scrollPos[1] + 20, 176, 220);
        drawCardGaps(graphics);
        drawSparks(graphics);
        drawCards(graphics);
        drawTopBorders(graphics);
        drawSideBorders(graphics);
        graphics.translate(CityGame.scrollPos[0] + 20, CityGame.scrollPos[1] + 20);
    }

    /**
     * Main menu background: the overlay, then the letterbox for offsetX unless
     * CityGame.hideLetterbox is set, then the full letterbox.
     */
    public static void drawMainScreen(Graphics graphics) {
        drawOverlay(graphics);
        if (!CityGame.hideLetterbox)
            drawLetterbox(graphics, CityGame.offsetX);
        drawLetterbox(graphics, 0);
    }

    /**
     * Records the context in which the canvas was hidden: during play, during the loading panel of
     * state 76, or on Hud screen 20.
     */
    public final void hideNotify() {
        if (!CityGame.inMainMenu)
            hiddenDuringGame = true;
        if (screenState == 76)
            hiddenAtEnd = true;
        if (Hud.screen == 20)
            hiddenAtMenu = true;
    }

    /**
     * Resumes after the canvas is shown again, resetting input first. In the main menu it only
     * repaints. If hidden during state 76, it just clears the flags. If hidden on Hud screen 20,
     * or with body text 152, it reopens screen 20 and queues state 74; if hidden during play, it
     * opens screen -41 and queues state 23.
     */
    public final void showNotify() {
        if (controller != null)
            controller.reset();
        if (CityGame.inMainMenu) {
            AppMain.charMap.pressMode = -100;
            repaint();
            return;
        }
        if (!hiddenAtEnd) {
            if (hiddenAtMenu || Hud.bodyTextId == 152) {
                AppMain.charMap.reset();
                AppMain.charMap.pressMode = -100;
                Hud.openScreen(20, 5);
                CityGame.screenState = 1;
                CityGame.queueState(74, 1);
                hiddenAtEnd = false;
                hiddenDuringGame = false;
                hiddenAtMenu = false;
                repaint();
                return;
            }
            if (!hiddenDuringGame) {
                return;
            }
            AppMain.charMap.reset();
            AppMain.charMap.pressMode = -100;
            CityGame.screenState = 1;
            Hud.openScreen(-41, 5);
            CityGame.queueState(23, 1);
        }
        hiddenAtEnd = false;
        hiddenDuringGame = false;
        hiddenAtMenu = false;
    }
}
