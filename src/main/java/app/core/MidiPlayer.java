/*
 * Decodes run-length encoded ARGB 4444 tiles from one packed byte array and draws them with
 * DirectGraphics. The constructor parses tile sizes, palette variants, per-tile run data and two
 * groups of 3-byte records. drawTile expands a tile into the shared pixelBuffer the first time it
 * is drawn with the current variant, and later draws read straight from that buffer. cacheIndex
 * maps each variant and tile pair to its buffer offset, and when the buffer runs out, every cached
 * tile is dropped at once.
 */
package app.core;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public final class MidiPlayer {

  /**
   * Big-endian 16-bit read; the cast to short makes the result signed.
   */
  private static short readShort(byte data[], int offset) {
    int hi = (0xff & data[offset++]) << 8;
    int lo = 0xff & data[offset++];
    return (short)(hi | lo);
  }

  public int bufferSize;
  public short pixelBuffer[] = null;
  public int[] cacheIndex;
  public int bufferUsed;
  public int tileCount;
  public byte tileSizes[];
  public short variantPixels[][][];
  public int tileOffsets[];
  public byte tileIndexData[];
  public byte indexShift;
  public int indexMask;
  public byte variant = 0;
  public byte variantCount;
  public byte rawVariantCount;
  public int rowCount;
  public int bitDepth;
  public int samplesPerRow;
  public short extraStarts[];
  public byte extraData[];
  public short extraCount;
  public short segmentStarts[];
  public byte segmentData[];
  public int totals[];

  public MidiPlayer(byte data[], int[] selectedVariants, boolean keepBuffer, int capacity) {
    // The capacity argument sets the pixel buffer capacity in samples.
    bufferSize = capacity;
    pixelBuffer = new short[bufferSize];
    int offset = 1; // skip the leading byte
    tileCount = readShort(data, offset);
    offset += 2;

    // Width then height per tile, each read back unsigned with & 255.
    tileSizes = new byte[tileCount << 1];
    for (int i = 0; i < tileCount; i++) {
      tileSizes[i << 1] = data[offset++];
      tileSizes[(i << 1) + 1] = data[offset++];
    }

    rawVariantCount = data[offset++];
    rowCount = 0xff & data[offset++];
    bitDepth = 0xff & data[offset++];
    // samplesPerRow is 2 to the power bitDepth, the longest run one index byte can encode; for
    // example, bitDepth 3 gives 2 << 2 = 8.
    samplesPerRow = bitDepth == 0 ? 1 : 2 << bitDepth - 1;

    variantCount = (byte)(selectedVariants != null ? selectedVariants.length : rawVariantCount);
    variantPixels = new short[variantCount][][];

    int variantBase = offset;
    // With a selection, raw variant v lands at its first position in selectedVariants, and
    // unlisted variants are skipped by rowCount * 2 bytes; a listed value with no raw variant, or
    // a repeat after its first position, leaves a null slot.
    if (selectedVariants != null) {
      for (int v = 0; v < rawVariantCount; v++) {
        int outIndex = indexOf(selectedVariants, v);
        if (outIndex >= 0) {
          variantPixels[outIndex] = new short[rowCount][];
          for (int r = 0; r < rowCount; r++) {
            short color = readShort(data, offset);
            offset += 2;
            // Each palette row is one colour repeated samplesPerRow times, so drawTile can copy a
            // whole run with one arraycopy.
            variantPixels[outIndex][r] = new short[samplesPerRow];
            for (int c = 0; c < samplesPerRow; c++) {
              variantPixels[outIndex][r][c] = color;
            }
          }
        }
        else {
          offset += rowCount << 1;
        }
      }
    }
    else {
      for (int v = 0; v < rawVariantCount; v++) {
        variantPixels[v] = new short[rowCount][];
        for (int r = 0; r < rowCount; r++) {
          short color = readShort(data, offset);
          offset += 2;
          variantPixels[v][r] = new short[samplesPerRow];
          for (int c = 0; c < samplesPerRow; c++) {
            variantPixels[v][r][c] = color;
          }
        }
      }
    }

    if (keepBuffer) {
      // Holds the undecoded colour bytes of every raw variant, whether selected or not.
      int dataLen = rawVariantCount * (rowCount << 1);
      rawVariants = new byte[dataLen];
      System.arraycopy(data, variantBase, rawVariants, 0, dataLen);
    }

    // One slot per variant and tile, indexed as tileCount * variant + tileIndex; -1 means not
    // decoded yet.
    cacheIndex = new int[tileCount * variantCount];
    resetCache();

    int indexDataSize = readInt(data, offset);
    offset += 4;
    tileOffsets = new int[tileCount + 1];
    for (int i = 0; i < tileCount; i++) {
      tileOffsets[i] = readInt(data, offset);
      offset += 4;
    }
    // The extra last entry holds the total size, so tile i spans tileOffsets[i] up to
    // tileOffsets[i + 1].
    tileOffsets[tileCount] = indexDataSize;

    tileIndexData = new byte[indexDataSize];
    for (int i = 0; i < indexDataSize; i++) {
      tileIndexData[i] = data[offset++];
    }
    // Each run byte keeps the run length minus one in its top bitDepth bits and the palette row in
    // the rest; with bitDepth 3, byte 0xA5 gives a run of 5 + 1 = 6 at row 0xA5 & 31 = 5.
    indexShift = (byte)(8 - bitDepth);
    indexMask = 255 >>> bitDepth;

    short segmentCount = readShort(data, offset);
    offset += 2;
    segmentStarts = new short[segmentCount + 1];
    segmentStarts[0] = 0;
    int idx;
    for (idx = 0; idx < segmentCount; idx++) {
      // Each value is a record count up to that group, and times 3 it becomes a byte end offset;
      // the last one sizes segmentData.
      segmentStarts[idx + 1] = (short)(readShort(data, offset) * 3);
      offset += 2;
    }
    segmentData = new byte[segmentStarts[idx]];
    System.arraycopy(data, offset, segmentData, 0, segmentData.length);
    offset += segmentData.length;
    extraCount = readShort(data, offset);
    offset += 2;
    extraStarts = new short[extraCount + 1];
    extraStarts[0] = 0;
    for (idx = 0; idx < extraCount; idx++) {
      extraStarts[idx + 1] = (short)(readShort(data, offset) * 3);
      offset += 2;
    }
    extraData = new byte[extraStarts[idx]];
    System.arraycopy(data, offset, extraData, 0, extraData.length);
    totals = new int[extraStarts.length - 1];
    // totals[m] adds up the signed middle byte of each 3-byte record in extra group m.
    for (int m = 0; m < totals.length; m++) {
      totals[m] = 0;
      int len = (extraStarts[m + 1] - extraStarts[m]) / 3;
      for (int i = 0; i < len; i++) {
        totals[m] = totals[m] + extraData[extraStarts[m] + i * 3 + 1];
      }
    }
  }

  private void resetCache() {
    int len = cacheIndex.length;
    for (int i = 0; i < len; i++) {
      cacheIndex[i] = -1;
    }
    bufferUsed = 0;
  }

  public final void setVariant(int newVariant) {
    // Values at or above variantCount are ignored and the current variant stays.
    if (newVariant >= variantCount) {
      return;
    }
    variant = (byte)newVariant;
  }

  public final void drawTile(Graphics g, int tileIndex, int x, int y, byte transform) {
    int writeIndex = 0;
    int width = tileSizes[tileIndex << 1] & 255;
    int height = tileSizes[(tileIndex << 1) + 1] & 255;
    int cacheSlot;
    if ((cacheSlot = cacheIndex[tileCount * variant + tileIndex]) == -1) {
      // A miss that would overrun pixelBuffer clears the cache for every variant, so decoding
      // restarts at offset 0.
      if (bufferSize - (bufferUsed + width * height) < 0) {
        resetCache();
      }
      cacheSlot = bufferUsed;
      cacheIndex[tileCount * variant + tileIndex] = bufferUsed;
      writeIndex = bufferUsed;

      // expand the run-length encoded palette indices into the shared pixel buffer
      for (int runIndex = tileOffsets[tileIndex]; runIndex < tileOffsets[tileIndex + 1]; runIndex++) {
        int paletteRow = indexMask & tileIndexData[runIndex];
        int runLength = ((255 & tileIndexData[runIndex]) >>> indexShift) + 1;
        System.arraycopy(variantPixels[variant][paletteRow], 0, pixelBuffer, writeIndex, runLength);
        writeIndex += runLength;
      }

      // The next tile starts one sample after this tile's last pixel.
      bufferUsed = writeIndex + 1;
    }
    int flags = 0;
    if (transform == 1) {
      flags = DirectGraphics.FLIP_HORIZONTAL; // horizontal flip
    }
    // The tile is read as rows of width samples from cacheSlot, with alpha on; transform 1 mirrors
    // it and any other value draws it unflipped.
    DirectUtils.getDirectGraphics(g).drawPixels(pixelBuffer, true, cacheSlot, width, x, y, width, height, flags, DirectGraphics.TYPE_USHORT_4444_ARGB);
  }

  public byte[] rawVariants = null;

  private static int readInt(byte data[], int offset) {
    return (255 & data[offset++]) << 24 |
           (255 & data[offset++]) << 16 |
           (255 & data[offset++]) << 8 |
           (255 & data[offset++]);
  }

  /**
   * Returns the first position of value, or -1.
   */
  private static int indexOf(int[] list, int value) {
    int size = list.length;
    for (int i = 0; i < size; i++) {
      if (list[i] == value) {
        return i;
      }
    }
    return -1;
  }
}
