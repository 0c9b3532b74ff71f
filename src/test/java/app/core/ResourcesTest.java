/*
 * Loads each resource through AppMain's and ResourceLoader's readers and checks what the game's
 * rules rely on. These are language lines without a trailing carriage return and with '%'-ended
 * message blocks, table sizes, non-zero divisors and cosine values, glyph coverage and line
 * heights of the fonts, bottom-anchored paragraphs, and tile sets, images and the MIDI tune
 * loading. MicroEmulator's device is set up once before any test, because font drawing and tile
 * drawing both need MIDP Images.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

import app.citycentral.AppMain;

/** Every resource loads through the game's own readers and holds what the game's rules need. */
public class ResourcesTest {

    @BeforeClass
    public static void setUp() {
        // initDevice returns at once when a device is already set, so running after MidiPlayerTest
        // in the same JVM is harmless.
        MidiPlayerTest.initDevice();
    }

    @Test
    public void langLinesHoldTheWrittenDigitsAndEachMessageBlockEnds() {
        char[][] lang = AppMain.loadTextLines("lang.dat");
        assertTrue(lang.length >= 380);
        for (int i = 0; i < lang.length; i++) {
            // A trailing '\r' would mean a CRLF line ending had leaked into the text.
            assertTrue("line " + i, lang[i].length > 0 && lang[i][lang[i].length - 1] != '\r');
        }
        assertEquals('0', lang[36][5]);
        assertTrue(lang[61].length >= 32 && lang[275].length >= 5 && lang[345].length >= 2);
        assertTrue(lang[186].length >= 4 && lang[161].length >= 5 && lang[8].length >= 2);
        int[] starts = {165, 187, 210, 233, 370, 374};
        for (int s = 0; s < starts.length; s++) {
            int i = starts[s];
            // CityGame.buildMessage reads [0] and [1] of each line until [1] is '%'.
            while (lang[i][1] != '%') {
                i++;
            }
            // The end marker must come after the start, so every block holds at least one message
            // line.
            assertTrue("block " + starts[s], i > starts[s]);
        }
    }

    @Test
    public void tablesHoldTheValuesTheRulesDivideByAndIndex() {
        AppMain.loadSettings();
        assertEquals(18, AppMain.settings.length);
        // settings[17] is one of the values the rules divide by, so it must not be zero.
        assertTrue(AppMain.settings[12 + 5] != 0);
        short[] cos = AppMain.loadCosTable();
        // The table is indexed in degrees and scaled by 1024: cos 0 = 1024, cos 60 = 0.5 × 1024 =
        // 512, cos 90 = 0.
        assertEquals(1024, cos[0]);
        assertEquals(512, cos[60]);
        assertEquals(0, cos[90]);
        assertEquals(72, AppMain.readBlock("3.d").length);
        assertEquals(12, AppMain.readBlock("1.d").length);
        assertEquals(12, AppMain.readBlock("9.d").length);
        assertTrue(AppMain.readBlock("5.d")[0] != 0 && AppMain.readBlock("6.d")[2] != 0);
        byte[] fame = AppMain.readBlock("7.d");
        assertEquals(10, fame.length);
        for (int i = 1; i < fame.length; i++) {
            // The 10 fame steps must rise strictly and stay within 100.
            assertTrue(fame[i - 1] < fame[i] && fame[i] <= 100);
        }
        byte[] unitPrices = AppMain.readBlock("8.d");
        for (int i = 0; i < 4; i++) {
            assertTrue(unitPrices[i] > 0);
        }
    }

    @Test
    public void fontsGiveAGlyphToEveryTextCharacterAndFitTheBoxes() {
        // The multi-tap key table of AppMain.run, state 0.
        String text = " 0^.-\u00bf?\u00a1!\\:;/()1^ABC\u00c1\u00c42^DEF\u00c9\u00cb3^GHI\u00cd\u00cf4^JKL5^MNO"
                + "\u00d1\u00d3\u00d66^PQRS7^TUV\u00da\u00dc8^WXYZ9^#^*";
        char[][] lang = AppMain.loadTextLines("lang.dat");
        String[] names = {"tiny_onecolor.nfont", "tiny_CC_black.nfont", "grafiti-font.nfont"};
        for (int f = 0; f < names.length; f++) {
            NFont font = NFont.load(AppMain.openStream(names[f]));
            // The two tiny fonts must fit 7-pixel lines and the graffiti font 19, and the line
            // advance must be at least 1.
            assertTrue(font.lineHeight <= (f < 2 ? 7 : 19) && font.lineHeight + font.lineGap >= 1);
            // The loop runs one step past the last language line and uses that extra pass for the
            // key table text.
            for (int i = 0; i <= lang.length; i++) {
                char[] line = i < lang.length ? lang[i] : text.toCharArray();
                for (int j = 0; j < line.length; j++) {
                    if (line[j] != ' ' && line[j] != '\n') {
                        assertTrue(names[f] + " '" + line[j] + "'", font.measureString(new char[] {line[j]}) > 0);
                    }
                }
            }
        }
    }

    /** A line anchored by its bottom at y is drawn where one anchored by its top at y - lineHeight is. */
    @Test
    public void paragraphAnchoredAtItsBottomSitsAboveItsY() {
        NFont font = NFont.load(AppMain.openStream("tiny_onecolor.nfont"));
        int[][] px = new int[2][40 * 20];
        for (int i = 0; i < 2; i++) {
            Image image = Image.createImage(40, 20);
            Graphics g = image.getGraphics();
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, 40, 20);
            // 0x14 is Graphics.TOP | LEFT and 0x24 is BOTTOM | LEFT, with y lowered by lineHeight
            // on the second draw. If lineHeight were 7, the top at y 5 and the bottom at y 12
            // should give the same pixels.
            font.drawParagraph(g, "AB".toCharArray(), 2, i == 0 ? 5 : 5 + font.lineHeight, 36, font.lineHeight, i == 0 ? 0x14 : 0x24);
            image.getRGB(px[i], 0, 40, 0, 0, 40, 20);
        }
        boolean ink = false;
        for (int i = 0; i < px[0].length; i++) {
            ink |= px[0][i] != 0xFFFFFFFF;
            assertEquals("pixel " + i, px[0][i], px[1][i]);
        }
        // Without this check, two blank images would pass the comparison.
        assertTrue(ink);
    }

    @Test
    public void tileSetsImagesAndMusicLoad() throws Exception {
        String[] sets = {"0.aej", "4.aej", "5.aej", "6.aej", "7.aej", "14.aej", "m.aej"};
        int[] tilesUsed = {8, 4, 4, 4, 4, 15, 1};
        Image screen = Image.createImage(176, 220);
        for (int s = 0; s < sets.length; s++) {
            boolean menu = s == sets.length - 1;
            // The last set, m.aej, is the menu set with three variants, and each of them is drawn.
            MidiPlayer tiles = new MidiPlayer(ResourceLoader.getInstance().readBytes(sets[s]),
                    menu ? new int[] {0, 1, 2} : new int[] {0}, false, menu ? 29264 : 5000);
            for (int v = 0; v < (menu ? 3 : 1); v++) {
                tiles.setVariant(v);
                for (int t = 0; t < tilesUsed[s]; t++) {
                    // Every tile in use is drawn onto a full 176x220 screen, so a decoding error
                    // shows up as an exception.
                    tiles.drawTile(screen.getGraphics(), t, 26, 42, (byte) 0);
                }
            }
        }
        for (int i = 0; i < 38; i++) {
            String name = i < 35 ? i + ".png" : new String[] {"lz.png", "logoPW.png", "logoCC.png"}[i - 35];
            assertNotNull(name, ResourceLoader.getInstance().loadImage(name));
        }
        byte[] midi = ResourceLoader.getInstance().readBytes("g.mid");
        // getSequence throws unless the bytes parse as a Standard MIDI File.
        assertNotNull(MidiSystem.getSequence(new ByteArrayInputStream(midi)));
    }
}
