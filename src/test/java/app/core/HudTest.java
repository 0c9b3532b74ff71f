package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.citycentral.AppMain;

/** The rules every menu rests on, driven through Hud itself. */
public class HudTest {

    @BeforeClass
    public static void setUp() {
        MidiPlayerTest.initDevice();
        // Hud's row height is read from the font when the class initialises.
        if (AppMain.fontOne == null) {
            AppMain.fontOne = NFont.load(AppMain.openStream("tiny_onecolor.nfont"));
        }
        AppMain.charMap = new MultiTapInput(" 0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^#^*");
        GameCanvas.screen = new Hud();
    }

    /** Down on the last row of a list (the 5-row game menu) goes back to the first row. */
    @Test
    public void listCursorWrapsPastTheLastRow() {
        Hud.openScreen(-41, 5);
        for (int i = 0; i < 4; i++) {
            GameCanvas.screen.handleKey('\u0006');
        }
        assertEquals(4, Hud.selectedRow);
        GameCanvas.screen.handleKey('\u0006');
        assertEquals(0, Hud.selectedRow);
    }

    /** The targets recorded for a screen bring back its screen, rows, mode and canvas state. */
    @Test
    public void returnTargetsBringBackScreenModeAndCanvasState() {
        Hud.openScreen(-18, 8);
        GameCanvas.screen.setReturnTargets(1, 0, 1000, 0, 23, 0, -18, 0, 8, 0);
        Hud.openScreen(24, 0);
        CityGame.screenState = 0;
        CityGame.mode = 5;
        GameCanvas.screenState = 74;
        Hud.returnToPrevious();
        assertEquals(-18, Hud.screen);
        assertEquals(8, Hud.itemCount);
        assertEquals(1000, CityGame.mode);
        assertEquals(23, GameCanvas.screenState);
        assertEquals(1, CityGame.screenState);
    }

    /** A message box of two pages, drawn after a popup, puts its scroll arrows at its own edge. */
    @Test
    public void messageBoxAfterAPopupLaysOutItsOwnScrollArrows() {
        AppMain.loadSettings();
        AppMain.fontBlack = NFont.load(AppMain.openStream("tiny_CC_black.nfont"));
        AppMain.backdropSheet = new MidiPlayer(ResourceLoader.getInstance().readBytes("m.aej"), new int[] {0, 1, 2}, false, 29264);
        GameCanvas.buttonImage = GameCanvas.frameImage = Image.createImage(176, 220);
        Graphics g = Image.createImage(176, 220).getGraphics();
        GameCanvas.screen.setText("A POPUP".toCharArray());
        GameCanvas.screen.drawPopupFrame(g);
        GameCanvas.textLines = null;
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 40; i++) {
            text.append("A LONG MESSAGE ");
        }
        GameCanvas.screen.drawMessageBox(g, 0, 0, null, text.toString().toCharArray());
        assertTrue(GameCanvas.textPages >= 2);
        // The box is 110 wide at x 33: its down arrow sits at 33 + 110 - 2 - 11, not the popup's 125.
        assertEquals(130, Hud.downArrowX);
    }
}
