/*
 * Checks multi-tap entry with the game's own key table: repeated presses cycle through a key's
 * letters, a soft key still reaches readChar and leaves the text alone, and the static shortLimit
 * and longLimit flags cap the text length.
 */
package app.core;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MultiTapInputTest {

    /** The key table the MIDlet hands to MultiTapInput (AppMain.run, state 0). */
    private static final String KEYS = " 0^.-\u00bf?\u00a1!\\:;/()1^ABC\u00c1\u00c42^DEF\u00c9\u00cb3^GHI\u00cd\u00cf4^JKL5^MNO\u00d1\u00d3\u00d66^PQRS7^TUV\u00da\u00dc8^WXYZ9^#^*";

    @Test
    public void key2PressedTwiceWithinASecondGivesBAndSoftKeysStillPass() {
        MultiTapInput input = new MultiTapInput(KEYS);
        input.setTextEntryMode(true);
        input.keyPressed(Canvas.KEY_NUM2);
        // A second press of the same key within a second turns A into B rather than adding a
        // letter.
        input.keyPressed(Canvas.KEY_NUM2);
        assertEquals("B", input.text.toString());
        // The left soft key still reaches the game (as '\0', through KeyCharMap) and leaves the text alone.
        input.keyPressed(-6);
        assertEquals('\0', input.readChar());
        assertEquals("B", input.text.toString());
    }

    @Test
    public void textStopsAt8CharactersWithTheShortCapAnd14WithTheLongCap() {
        MultiTapInput input = new MultiTapInput(KEYS);
        input.setTextEntryMode(true);
        MultiTapInput.shortLimit = true;
        for (int i = 0; i < 9; i++) {
            // Alternating keys 2 and 3 adds one letter per press, so nine presses try to make nine
            // characters against the cap of 8.
            input.keyPressed(i % 2 == 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM3);
        }
        assertEquals("ADADADAD", input.text.toString());

        input.setTextEntryMode(true);
        // shortLimit is still true here, so the 14-character result shows that longLimit decides
        // when both flags are set.
        MultiTapInput.longLimit = true;
        for (int i = 0; i < 15; i++) {
            input.keyPressed(i % 2 == 0 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM3);
        }
        assertEquals("ADADADADADADAD", input.text.toString());
    }
}
