/*
 * Draws text with a bitmap font whose glyphs are rectangles cut from one image. load reads
 * metrics, glyph rectangles, a character map and the image from a stream, then sorts the map so
 * that binarySearch can find characters. wrapText splits text into lines of first index, last
 * index and pixel width; drawParagraph and drawLines draw such lines, while drawString draws
 * unwrapped text. Each glyph is drawn by clipping to its rectangle, so the clip recorded by
 * saveClip is put back after every glyph.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NFont {

    /**
     * Sorted by load; glyphIndexes[i] belongs to glyphChars[i], and quickSort keeps the two in
     * step.
     */
    private char glyphChars[];
    /**
     * Each entry is image x, image y, width, height, then signed x and y offsets of one rectangle
     * in fontImage.
     */
    private short glyphRegions[][];
    /**
     * The first region index sets a character's advance width; any further regions are drawn at
     * the same pen position.
     */
    private short glyphIndexes[][];
    public byte lineHeight;
    public byte lineGap;
    public byte letterSpacing;
    public byte spaceWidth;

    public Image fontImage;
    /**
     * Recorded before drawing and restored by drawRegion after each glyph.
     */
    public int savedClipX;
    public int savedClipY;
    public int savedClipWidth;
    public int savedClipHeight;
    public static NFont load(DataInputStream dis) {
        NFont font = new NFont();
        try {
            font.lineHeight = (byte) dis.readUnsignedByte();
            font.lineGap = dis.readByte();
            font.letterSpacing = (byte) dis.readUnsignedByte();
            font.spaceWidth = (byte) dis.readUnsignedByte();
            font.glyphRegions = new short[(short) dis.readUnsignedByte()][6];
            for (int i = 0; i < font.glyphRegions.length; i++) {
                font.glyphRegions[i][0] = (short) dis.readUnsignedByte();
                font.glyphRegions[i][1] = (short) dis.readUnsignedByte();
                font.glyphRegions[i][2] = (short) dis.readUnsignedByte();
                font.glyphRegions[i][3] = (short) dis.readUnsignedByte();
                font.glyphRegions[i][4] = (short) dis.readByte();
                font.glyphRegions[i][5] = (short) dis.readByte();
            }

            short mapSize = (short) dis.readUnsignedByte();
            font.glyphChars = new char[mapSize];
            font.glyphIndexes = new short[mapSize][];
            char ch;
            short indices[],
                    numIndices;
            for (int i = 0; i < font.glyphChars.length; i++) {
                ch = dis.readChar();
                indices = new short[numIndices = (short) dis.readUnsignedByte()];
                for (int j = 0; j < numIndices; j++) {
                    indices[j] = (short) dis.readUnsignedByte();
                }

                font.glyphChars[i] = ch;
                font.glyphIndexes[i] = indices;
            }

            // Every remaining byte of the stream is taken as the encoded font image.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte buffer[] = new byte[100];
            int read;
            while ((read = dis.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            buffer = bos.toByteArray();
            bos.close();
            font.fontImage = Image.createImage(buffer, 0, buffer.length);
            // Must run before any lookup, since binarySearch needs glyphChars in ascending order.
            font.sortGlyphs();
        } catch (IOException ex) {
            ex.printStackTrace();
            // A read failure gives null instead of a partly built font.
            return null;
        }
        return font;
    }

    public final short[][] drawParagraph(Graphics g, char text[], int x, int y, int width, int height, int anchor) {
        // Resetting to the full 176 by 220 screen before saveClip means earlier clipping does not
        // limit the paragraph.
        g.setClip(0, 0, 176, 220);
        short lines[][] = wrapText(text, width);
        int maxLines;
        // Lines beyond height are not drawn, but the returned array holds them all, so drawLines
        // can show later ones.
        if ((maxLines = height / lineHeight) > lines.length) {
            maxLines = lines.length;
        }
        int lineSpacing;
        // A single line uses no gap, so it centres on its own height.
        lineSpacing = maxLines != 1
                ? lineHeight + lineGap
                : lineHeight;
        int totalHeight = maxLines * lineSpacing;
        // baseY is the first line's baseline. With height 60, lineHeight 12, lineGap 3 and 10
        // lines, maxLines is 5, spacing 15 and totalHeight 75, so VCENTER gives y + 12 + (-15 >>
        // 1) = y + 4.
        int baseY;
        if ((anchor & Graphics.BOTTOM) != 0) {
            baseY = (y - totalHeight) + lineHeight;
        } else {
            if ((anchor & Graphics.VCENTER) != 0) {
                baseY = (y + lineHeight) + (height - totalHeight >> 1);
            } else {
                baseY = y + lineHeight;
            }
        }
        int currentY = baseY;
        if ((anchor & Graphics.RIGHT) != 0) {
            x += width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x += width / 2;
        }
        saveClip(g);
        for (int lineIndex = 0; lineIndex < maxLines; lineIndex++) {
            // Width-0 entries, such as blank lines, draw nothing but still take their vertical
            // space.
            if (lines[lineIndex][2] != 0) {
                drawLine(g, text, x, currentY, anchor, lines[lineIndex]);
            }
            currentY += lineGap + lineHeight;
        }
        return lines;
    }

    public final void drawLines(Graphics g, char text[], short lines[][], int x, int y, int width, int anchor, int startLine, int maxLines) {
        int endLine;
        if ((endLine = startLine + maxLines) > lines.length) {
            endLine = lines.length;
        }
        // y is the top. The first baseline is y plus the font's line height.
        int lineY = y + lineHeight;
        int lineX = x;
        // x moves to the right edge or the centre, and drawLine then subtracts all or half of each
        // line's width.
        if ((anchor & Graphics.RIGHT) != 0) {
            lineX += width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            lineX += width / 2;
        }
        for (int i = startLine; i < endLine; i++) {
            if (lines[i][2] != 0) {
                drawLine(g, text, lineX, lineY, anchor, lines[i]);
            }
            lineY += lineGap + lineHeight;
        }
    }

    /**
     * line holds the first index, the last index (inclusive) and the pixel width from wrapText.
     */
    private void drawLine(Graphics g, char text[], int x, int y, int anchor, short line[]) {
        int drawX = x;
        if ((anchor & Graphics.RIGHT) != 0) {
            drawX -= line[2];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            drawX -= line[2] / 2;
        }
        // Saved here because drawRegion restores this clip after every glyph.
        saveClip(g);
        for (int i = line[0]; i < line[1] + 1; i++) {
            drawX += drawChar(g, text[i], drawX, y) + letterSpacing;
        }
    }

    public final int drawString(Graphics g, char text[], int x, int y, int anchor) {
        // Turns y into a baseline: TOP adds lineHeight, BOTTOM subtracts lineGap, VCENTER adds
        // half of lineHeight, and any other anchor uses y as given.
        if ((anchor & Graphics.TOP) != 0) {
            y += lineHeight;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lineGap;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y += lineHeight / 2;
        }

        int stringWidth = 0;
        if ((anchor & Graphics.RIGHT) != 0) {
            stringWidth = measureString(text);
            x -= stringWidth;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            stringWidth = measureString(text);
            x -= stringWidth / 2;
        }
        saveClip(g);
        // Zero means left anchoring or a measured width of 0, so the width is summed while
        // drawing, with letterSpacing after every character; for glyphs 5 and 6 wide with spacing
        // 1, measureString gives 12 but this path returns 13.
        if (stringWidth == 0) {
            for (int i = 0; i < text.length; i++) {
                stringWidth += drawChar(g, text[i], x + stringWidth, y) + letterSpacing;
            }
        } else {
            for (int i = 0; i < text.length; i++) {
                x += drawChar(g, text[i], x, y) + letterSpacing;
            }
        }
        return stringWidth;
    }

    private int drawChar(Graphics g, char ch, int x, int y) {
        // A space always advances by spaceWidth and draws nothing, even if the map has a glyph for
        // it.
        if (ch == ' ') {
            return spaceWidth;
        }
        int index;
        // Unknown characters draw nothing and advance 0, though callers still add letterSpacing.
        if ((index = binarySearch(ch, 0, glyphChars.length - 1)) == -1) {
            return 0;
        }
        short indices[];
        int width = drawRegion(g, glyphRegions[(indices = glyphIndexes[index])[0]], x, y);
        for (int i = 1; i < indices.length; i++) {
            drawRegion(g, glyphRegions[indices[i]], x, y);
        }
        return width;
    }

    private int drawRegion(Graphics g, short region[], int x, int y) {
        // A positive y offset raises the glyph's bottom edge above baseline y.
        x -= region[4];
        y = (y - region[5]) - region[3];
        // Clipping to the rectangle, then drawing the whole image shifted by the rectangle's image
        // position, shows only that glyph.
        g.setClip(x, y, region[2], region[3]);
        g.drawImage(fontImage, x - region[0], y - region[1], 0);
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        return region[2];
    }

    private void sortGlyphs() {
        quickSort(0, glyphChars.length - 1);
    }

    /**
     * Quicksort on glyphChars that swaps glyphIndexes alongside; glyphRegions stays in place
     * because the indexes point into it.
     */
    private void quickSort(int lo, int hi) {
        int i = lo;
        int j = hi;
        char pivot = glyphChars[(lo + hi) / 2];
        do {
            for (; glyphChars[i] < pivot && i < hi; i++) {
                ;
            }
            for (; pivot < glyphChars[j] && j > lo; j--) {
                ;
            }
            if (i <= j) {
                char tempChar = glyphChars[i];
                short tempRegion[] = glyphIndexes[i];
                glyphChars[i] = glyphChars[j];
                glyphIndexes[i] = glyphIndexes[j];
                glyphChars[j] = tempChar;
                glyphIndexes[j] = tempRegion;
                i++;
                j--;
            }
        } while (i <= j);
        if (lo < j) {
            quickSort(lo, j);
        }
        if (i < hi) {
            quickSort(i, hi);
        }
    }

    public final short[][] wrapText(char[] text, int maxWidth) {
        // Constants for the state machine. Values correspond to their ASCII counterparts.
        final int S_DEFAULT = 48;
        final int S_CUT_LINE = 78;
        final int S_CUT_WORD = 83;
        final int S_APPEND_WORD = 67;

        Vector lines = new Vector();
        // lineTotalWidth is the current line's running width, with letterSpacing after each
        // character; lineAdvance is the current word's width; wordWidth adds up finished words
        // until a newline or forced cut; lastSpaceIndex holds the index of the latest word's first
        // character.
        int lineStartIndex = 0, lastSpaceIndex = 0;
        int lineEndIndex = 0, lineTotalWidth = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        int lineAdvance = 0;
        int state = S_DEFAULT;
        boolean newLine = true;

        if (text == null) {
            return null;
        }

        for (int i = 0; i < text.length; i++) {
            char ch = text[i];
            switch (ch) {
                case '\n':

                    // A newline ends the line at the previous character and forces an entry to be
                    // emitted below.
                    lineAdvance = 0;
                    wordWidth = 0;
                    lineEndIndex = i - 1;
                    lineWidth = lineTotalWidth - letterSpacing;
                    state = S_CUT_LINE;
                    break;

                case ' ':

                    // Only a space that ends a word sets a new candidate end, so runs of spaces
                    // keep the earlier end; lineWidth drops the trailing letterSpacing.
                    if (state == S_APPEND_WORD) {
                        lineEndIndex = i - 1;
                        lineWidth = lineTotalWidth - letterSpacing;
                    }

                    wordWidth += lineAdvance;
                    lineAdvance = 0;
                    lineTotalWidth += spaceWidth + letterSpacing;

                    state = S_CUT_WORD;
                    break;

                default:

                    // While newLine is set, spaces are skipped, and the next other character
                    // starts the line.
                    if (newLine) {
                        lineStartIndex = i;
                        newLine = false;
                    }

                    if (state == S_CUT_WORD || state == S_CUT_LINE) {
                        lastSpaceIndex = i;
                    }

                    lineTotalWidth += charWidth(ch) + letterSpacing;
                    lineAdvance += charWidth(ch) + letterSpacing;

                    state = S_APPEND_WORD;

                    // Words longer than maxWidth are cut mid-word only while
                    // MultiTapInput.textEntryMode is set.
                    if (lineAdvance + wordWidth >= maxWidth && MultiTapInput.textEntryMode) {
                        lineEndIndex = i;
                        lineWidth = lineTotalWidth - letterSpacing;
                        state = S_CUT_WORD;

                        lineAdvance = 0;
                        wordWidth = 0;
                    }
                    break;
            }

            // The last character always closes the final line.
            if (i == text.length - 1) {
                lineEndIndex = i;
                lineWidth = lineTotalWidth - letterSpacing;
                state = S_CUT_LINE;
            }

            // An entry is emitted once the running width reaches maxWidth or a cut is forced; if
            // newLine is still set, as after two newlines in a row, it stays {0, 0, 0}.
            if (lineTotalWidth >= maxWidth || state == S_CUT_LINE) {
                short lineInfo[] = new short[3];

                if (!newLine) {
                    lineInfo[0] = (short) lineStartIndex;
                    lineInfo[1] = (short) lineEndIndex;
                    lineInfo[2] = (short) lineWidth;
                }
                lines.addElement(lineInfo);

                // A word that began after the emitted end carries to the next line. For "AB CD"
                // with glyphs 5 wide, letterSpacing 1, spaceWidth 3, maxWidth 20 and
                // MultiTapInput.textEntryMode off, 'C' raises the total to 22 and {0, 1, 11} is
                // emitted. Then 22 - ((3 - 1) * 3 - 2) - (11 + 1) = 6 remains, which is the width
                // of 'C', and the end emits {3, 4, 11}.
                if (lastSpaceIndex <= lineEndIndex) {
                    newLine = true;
                } else {
                    lineStartIndex = lastSpaceIndex;
                    lineTotalWidth -= (lastSpaceIndex - lineEndIndex) * spaceWidth - 2;
                }

                lineTotalWidth -= lineWidth + letterSpacing;
            }
        }

        // Empty text gives an empty array.
        short wrappedLines[][] = new short[lines.size()][];
        Enumeration linesElements = lines.elements();
        for (int i = 0; i < wrappedLines.length; i++) {
            wrappedLines[i] = (short[]) linesElements.nextElement();
        }

        return wrappedLines;
    }

    /**
     * Width as drawn: the first character's width, then width plus letterSpacing for each later
     * one, with no trailing spacing; empty text gives 0.
     */
    public final int measureString(char text[]) {

        if (text.length < 1) {
            return 0;
        }

        int totalWidth = 0;

        int i = 0;

        totalWidth += charWidth(text[i++]);

        for (; i < text.length; i++) {
            totalWidth += charWidth(text[i]) + letterSpacing;
        }

        return totalWidth;
    }

    /**
     * Uses the first region's width; a space with no glyph counts as spaceWidth, and any other
     * unknown character counts as 0.
     */
    private int charWidth(char ch) {
        short region[] = findGlyph(ch, 0);
        if (region == null) {
            if (ch == ' ') {
                return spaceWidth;
            }
            return 0;
        } else {
            return region[2];
        }
    }

    /**
     * index picks which of the character's regions is returned.
     */
    private short[] findGlyph(char ch, int index) {
        int match;
        if ((match = binarySearch(ch, 0, glyphChars.length - 1)) == -1) {
            return null;
        }
        return glyphRegions[glyphIndexes[match][index]];
    }

    /**
     * Searches the sorted glyphChars from low to high inclusive and returns -1 when absent; with
     * duplicate characters, any match may be returned.
     */
    private int binarySearch(char ch, int low, int high) {
        if (high < low) {
            return -1;
        }
        int mid = (low + high) / 2;
        if (glyphChars[mid] == ch) {
            return mid;
        }
        if (ch < glyphChars[mid]) {
            return binarySearch(ch, low, mid - 1);
        } else {
            return binarySearch(ch, mid + 1, high);
        }
    }

    /**
     * Records the clip so drawRegion can put it back after each glyph.
     */
    private void saveClip(Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
    }
}
