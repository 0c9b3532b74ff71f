package app.core;

import javax.microedition.lcdui.Graphics;

import app.citycentral.AppMain;

/**
 * Draws the HUD screens within a 176 by 220 area. Several methods write digits into shared
 * language strings before drawing them.
 */
public final class Hud {
   public static final int rowHeight = 9 + AppMain.bumpFont.height;
   public static final int[] valueTable;
   public static final int[] offsetTable;
   public int cursorX = 0;
   public static int menuIndex;
   public static int cursorIndex;
   public int pageIndex = 0;
   public static int selectedIndex;
   public static int scrollOffset;
   public static int previewState;
   public static int dialogState;
   public int editValue;
   public int categoryIndex = 0;
   public char[] amountBuffer = new char[4];
   public char[] priceBuffer = new char[5];
   public char[] currentText;
   public int animFrame;
   public int animOffset;
   public static char[][] pageTexts;
   // Four entries of source x, source y, width and height inside the arrows image.
   public static final short[] arrowSourceRects;
   // Four screen positions (x, y); an x of -1 hides the arrow.
   public static final short[] arrowPositions;
   public static int imageX;
   public static int imageY;
   public static int imageWidth;
   public static int imageHeight;
   public static int imageSrcX;
   public static int imageSrcY;
   public static boolean showImage;
   public static int footerTextId;
   public static int titleTextId;
   public long lastWaveTime;
   public static int selectedRecord;
   public static long lastCursorBlink;
   public long lastArrowPress = 0L;
   public int pressedArrow;
   public static int displayedAmount;
   public byte[] waveOffsets = new byte[6];
   public int scrollBarTop = 0;
   public int scrollPosition = 0;
   public static int dayOffset;

   public final void drawPropertyInfo(Graphics graphics) {
      drawTitle(graphics, AppMain.langStrings[115]);
      drawShadow(graphics, 34, 71, 108, 29);
      drawShadow(graphics, 34, 106, 108, 11);
      drawShadow(graphics, 34, 123, 108, 11);
      drawShadow(graphics, 34, 140, 108, 11);
      graphics.setColor(AppMain.settings[AppMain.themeOffset + 1]);
      graphics.fillRect(34, 71, 108, 29);
      graphics.fillRect(34, 106, 108, 11);
      graphics.fillRect(34, 123, 108, 11);
      graphics.fillRect(34, 140, 108, 11);
      // Only an imageWidth by imageHeight window of the photo shows; the offsets place source
      // (imageSrcX, imageSrcY) at the window corner.
      graphics.setClip(35, 72, imageWidth, imageHeight);
      graphics.drawImage(Resources.photoImage, 35 - imageSrcX, 72 - imageSrcY, 0);
      graphics.setClip(66, 74, 9, 12);
      graphics.drawImage(Resources.iconsImage, 66, 74, 0);
      AppMain.bumpFont.drawText(graphics, AppMain.langStrings[28], 60, 72, 81, 15, 3);
      drawValue(graphics, 71, 88, GameData.properties[GameData.propertyOffset + 10]);
      // Field 8 is one-based, and each value of it selects a block of six strings from 71; field 6
      // picks within the block. For example, 2 and 3 give string 80. Field 8 must be at least 1,
      // or the index falls below 71.
      AppMain.bumpFont.drawText(graphics, AppMain.langStrings[71 + (GameData.properties[GameData.propertyOffset + 8] - 1) * 6 + GameData.properties[GameData.propertyOffset + 6]], 89, 107, 55, 9, 3);
      // Resources.level is one-based, and priceTable holds 18 entries per level: three groups of
      // six, chosen by the property field. For example, level 2 with field 7 equal to 2 reads
      // index 18 + 12 + 3 = 33.
      int level = Resources.level - 1;
      AppMain.bumpFont.drawText(graphics, AppMain.langStrings[348], 34, 107, 45, 9, 6);
      AppMain.bumpFont.drawText(graphics, AppMain.langStrings[349], 34, 124, 55, 9, 6);
      AppMain.bumpFont.drawText(graphics,
            new StringBuffer().append(String.valueOf("$"))
            .append(String.valueOf(AppMain.priceTable[level * 18 + GameData.properties[GameData.propertyOffset + 7] * 6 + 3])).toString().toCharArray(), 122, 123,
            15, 9, 3);
      AppMain.bumpFont.drawText(graphics, AppMain.langStrings[350], 34, 141, 55, 9, 6);
      int profit;
      // Profit is the price from line 73 times the count in field 10, minus the cost in field 6's
      // slot times 10, floored at 0 and shown times 60. For example, a price of 5, a count of 20
      // and a cost of 3 give 100 - 30 = 70, shown as $4200.
      if ((profit = AppMain.priceTable[level * 18 + GameData.properties[GameData.propertyOffset + 7] * 6 + 3] * GameData.properties[GameData.propertyOffset + 10]
            - AppMain.priceTable[level * 18 + GameData.properties[GameData.propertyOffset + 6] * 6 + 2] * 10) < 0) {
         profit = 0;
      }
      AppMain.bumpFont.drawText(graphics, new StringBuffer().append("$").append(String.valueOf(profit * 60)).toString().toCharArray(),
            107, 141, 30, 9, 3);
   }

   private static void drawArrows(Graphics graphics) {
      for (int arrow = 0; arrow < 4; arrow++) {
         // Each arrow uses two slots in arrowPositions and four in arrowSourceRects, hence the
         // shifts by 1 and 2. The image is offset by the source x and y so only that rectangle
         // shows through the clip.
         if (arrowPositions[arrow << 1] != -1) {
            graphics.setClip(arrowPositions[arrow << 1], arrowPositions[(arrow << 1) + 1], arrowSourceRects[(arrow << 2) + 2], arrowSourceRects[(arrow << 2) + 3]);
            graphics.drawImage(Resources.arrowsImage, arrowPositions[arrow << 1] - arrowSourceRects[arrow << 2], arrowPositions[(arrow << 1) + 1] - arrowSourceRects[(arrow << 2) + 1], 0);
         }
      }
   }

   // Draws the pressed arrow for half a second after it was pressed.
   private void drawPressedArrow(Graphics graphics) {
      if (GameData.currentTime - lastArrowPress < 500L && arrowPositions[pressedArrow << 1] != -1) {
         graphics.setClip(arrowPositions[pressedArrow << 1], arrowPositions[(pressedArrow << 1) + 1], arrowSourceRects[(pressedArrow << 2) + 2], arrowSourceRects[(pressedArrow << 2) + 3]);
         // The pressed image sits 25 pixels below the normal one in the arrows image. Shifting the
         // draw up by 25 shows it through the same clip. pressedArrow must be 0 to 3.
         graphics.drawImage(Resources.arrowsImage, arrowPositions[pressedArrow << 1] - arrowSourceRects[pressedArrow << 2], arrowPositions[(pressedArrow << 1) + 1] - arrowSourceRects[(pressedArrow << 2) + 1] - 25, 0);
      }
   }

   public final void drawPreviewScreen(Graphics graphics) {
      drawTitle(graphics, AppMain.langStrings[149]);
      drawShadow(graphics, 34, 75, 108, 72);
      graphics.setColor(AppMain.settings[AppMain.themeOffset + 2]);
      graphics.fillRect(34, 75, 108, 72);
      graphics.setClip(59, 84, 54, 54);
      graphics.drawImage(Resources.frameImage, 59, 84, 0);
      AppMain.iconSheet.drawFrame(graphics, selectedIndex, 61, 86, (byte) 0);
      // The clip is reset first because the outline lies partly outside the 54 by 54 frame clip
      // left above.
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(-16777216);
      graphics.drawRect(61, 86, 50, 50);
      drawArrows(graphics);
      drawPressedArrow(graphics);
      // Two entries per item: the name comes from half the index and the variant from its parity.
      // For example, index 5 gives strings 257 and 148.
      AppMain.bumpFont.drawText(graphics, AppMain.langStrings[255 + selectedIndex / 2], 34, 75, 108, 7, 3);
      AppMain.bumpFont.drawText(graphics, AppMain.langStrings[147 + selectedIndex % 2], 34, 138, 108, 7, 3);
   }

   public final void drawColorSelect(Graphics graphics) {
      drawTitle(graphics, AppMain.langStrings[11]);
      drawShadow(graphics, 34, 73, 108, 74);
      graphics.setColor(AppMain.settings[AppMain.themeOffset + 1]);
      graphics.fillRect(34, 73, 108, 74);
      AppMain.bumpFont.drawText(graphics, AppMain.langStrings[150], 38, 73, 100, 9, 3);
      int rowOffset = 0;
      for (int row = 0; row < 3; row++) {
         graphics.setColor(-16777216);
         graphics.fillRect(44, 95 + rowOffset + 2, 85, 9);
         graphics.setColor(AppMain.settings[AppMain.themeOffset + 1]);
         graphics.fillRect(46, 95 + rowOffset, 84, 9);
         graphics.setColor(AppMain.settings[AppMain.themeOffset]);
         graphics.drawRect(46, 95 + rowOffset, 84, 9);
         rowOffset += 15;
      }
      graphics.setColor(AppMain.settings[AppMain.themeOffset + 5]);
      // Rows are 15 pixels apart, so selectedIndex must be 0 to 2 to land on a drawn row.
      graphics.fillRect(46, 95 + 15 * selectedIndex, 84, 9);
      graphics.setColor(AppMain.settings[AppMain.themeOffset + 4]);
      graphics.drawRect(46, 95 + 15 * selectedIndex, 84, 9);
      int swatchOffset = 0;
      for (int swatch = 0; swatch < 3; swatch++) {
         // settings is laid out in blocks of six colours, and the first of each block is the
         // swatch for that choice.
         graphics.setColor(AppMain.settings[swatch * 6]);
         graphics.fillRect(77, 97 + swatchOffset, 23, 5);
         swatchOffset += 15;
      }
      drawArrows(graphics);
      drawPressedArrow(graphics);
   }

   /**
    * The black fill is drawn first and one pixel lower and right, so the panel drawn over it
    * leaves a shadow edge.
    */
   private static void drawPanelFrame(Graphics graphics) {
      graphics.setColor(-16777216);
      graphics.fillRect(33, 69, 111, 85);
      graphics.setColor(-2567763);
      graphics.fillRect(32, 68, 104, 85);
      graphics.fillRect(134, 68, 9, 78);
      graphics.setClip(132, 146, 10, 7);
      graphics.drawImage(Resources.iconsImage, 123, 146, 0);
   }

   public final void drawPanel(Graphics graphics) {
      drawTitle(graphics, AppMain.langStrings[131]);
      drawPanelFrame(graphics);
   }

   public final void drawCategoryInfo(Graphics graphics) {
      drawTitle(graphics, AppMain.langStrings[54 + categoryIndex]);
      drawPanelFrame(graphics);
      graphics.setColor(-16777216);
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(-2236963);
      graphics.fillRect(35, 70, 106, 11);
      graphics.setColor(-16777216);
      graphics.drawRect(34, 69, 107, 12);
      AppMain.menuFont.drawText(graphics, AppMain.langStrings[321], 33, 85, 110, 7, 3);
      AppMain.menuFont.drawText(graphics, AppMain.langStrings[347], 44, 70, 105, 9, 2);
      AppMain.langStrings[345][0] = ' ';
      // durations are in hours, and the day count is written as a single char into a shared
      // language string. It is a digit only for 0 to 9 days, e.g. 72 hours gives '3'. Any later
      // draw of string 345 shows this value.
      AppMain.langStrings[345][1] = (char) (GameData.durations[categoryIndex] / 24 + 48);
      AppMain.menuFont.drawText(graphics, AppMain.langStrings[345], 93, 70, 105, 9, 2);
      drawRowBackground(graphics, 35, 115 - rowHeight, 30 + rowHeight);
      drawLabelColumn(graphics, 40, 117 - rowHeight, 30 + rowHeight, 4, 89);
      for (int stat = 0; stat < 3; stat++) {
         // Each category has three stats in statValues; each is written as one char into strings
         // 95 to 97, so it is a digit only for 0 to 9.
         AppMain.langStrings[95 + stat][0] = (char) (AppMain.statValues[categoryIndex * 3 + stat] + 48);
      }
      drawLabelColumn(graphics, 136, 117 - rowHeight, 30 + rowHeight, 4, 95);
   }

   // Right-aligns the value into amountBuffer, optionally preceded by '$'.
   private void formatAmount(int value, boolean withDollar) {
      this.amountBuffer[0] = ' ';
      this.amountBuffer[1] = ' ';
      this.amountBuffer[2] = ' ';
      this.amountBuffer[3] = ' ';
      char[] target;
      int index;
      int base;
      int digit;
      if (value <= 9) {
         this.amountBuffer[0] = ' ';
         this.amountBuffer[1] = ' ';
         if (withDollar) {
            this.amountBuffer[2] = '$';
         }
         target = this.amountBuffer;
         index = 3;
         base = 48;
         digit = value;
      } else {
         int remainder;
         if (value <= 99) {
            this.amountBuffer[0] = ' ';
            this.amountBuffer[1] = ' ';
            if (withDollar) {
               this.amountBuffer[1] = '$';
            }
            this.amountBuffer[2] = (char) (48 + value / 10);
            target = this.amountBuffer;
            index = 3;
            base = 48;
            remainder = value;
         } else {
            if (value <= 99) {
               return;
            }
            this.amountBuffer[0] = ' ';
            if (withDollar) {
               this.amountBuffer[0] = '$';
            }
            this.amountBuffer[1] = (char) (48 + value / 100);
            this.amountBuffer[2] = (char) (48 + value % 100 / 10);
            target = this.amountBuffer;
            index = 3;
            base = 48;
            remainder = value % 100;
         }
         digit = remainder % 10;
      }
      target[index] = (char) (base + digit);
   }

   // Writes the value into priceBuffer, optionally preceded by '$'.
   private void formatPrice(int value, boolean withDollar) {
      char[] target;
      int index;
      int base;
      int digit;
      if (value <= 9) {
         this.priceBuffer[0] = ' ';
         this.priceBuffer[1] = ' ';
         if (withDollar) {
            this.priceBuffer[2] = '$';
         }
         target = this.priceBuffer;
         index = 3;
         base = 48;
         digit = value;
      } else {
         int remainder;
         if (value <= 99) {
            this.priceBuffer[0] = ' ';
            this.priceBuffer[1] = ' ';
            if (withDollar) {
               this.priceBuffer[1] = '$';
            }
            this.priceBuffer[2] = (char) (48 + value / 10);
            target = this.priceBuffer;
            index = 3;
            base = 48;
            remainder = value;
         } else {
            int rest;
            if (value <= 999) {
               this.priceBuffer[0] = ' ';
               if (withDollar) {
                  this.priceBuffer[0] = '$';
               }
               this.priceBuffer[1] = (char) (48 + value / 100);
               this.priceBuffer[2] = (char) (48 + value % 100 / 10);
               target = this.priceBuffer;
               index = 3;
               base = 48;
               rest = value;
            } else {
               if (value <= 999) {
                  return;
               }
               this.priceBuffer[0] = ' ';
               if (withDollar) {
                  this.priceBuffer[0] = '$';
               }
               this.priceBuffer[1] = (char) (48 + value / 1000);
               this.priceBuffer[2] = (char) (48 + value % 1000 / 100);
               this.priceBuffer[3] = (char) (48 + value % 1000 % 100 / 10);
               target = this.priceBuffer;
               index = 4;
               base = 48;
               rest = value % 1000;
            }
            remainder = rest % 100;
         }
         digit = remainder % 10;
      }
      target[index] = (char) (base + digit);
   }

   public final void drawDurationScreen(Graphics graphics, int x, int y) {
      drawTitle(graphics, AppMain.langStrings[54 + categoryIndex]);
      drawPanelFrame(graphics);
      graphics.setColor(-1);
      graphics.setClip(0, 0, 176, 220);
      graphics.fillRect(35, 88, 106, 11);
      graphics.fillRect(35, 120, 106, 11);
      graphics.setColor(-16777216);
      graphics.drawRect(35, 88, 105, 11);
      graphics.drawRect(35, 120, 105, 11);
      AppMain.menuFont.drawText(graphics, AppMain.langStrings[64], 35, 91, 61, 7, 3);
      // dayOffset adds to the stored days, and the result is again one char, so days must stay 0
      // to 9.
      int days = GameData.durations[categoryIndex] / 24 + dayOffset;
      AppMain.langStrings[345][0] = ' ';
      AppMain.langStrings[345][1] = (char) (days + 48);
      AppMain.menuFont.drawText(graphics, AppMain.langStrings[345], 90, 89, 33, 11, 3);
      AppMain.menuFont.drawText(graphics, AppMain.langStrings[346], 35, 121, 54, 11, 3);
      AppMain.menuFont.drawText(graphics, String.valueOf(displayedAmount).toCharArray(), 88, 121, 53, 11, 3);
      drawArrows(graphics);
      drawPressedArrow(graphics);
   }

   public final void drawLocationScreen(Graphics graphics) {
      drawTitle(graphics, AppMain.langStrings[132]);
      drawShadow(graphics, 34, 76, 108, 38);
      drawShadow(graphics, 34, 121, 108, 27);
      graphics.setColor(AppMain.settings[AppMain.themeOffset + 2]);
      graphics.fillRect(35, 77, 106, 36);
      graphics.fillRect(35, 122, 106, 25);
      graphics.setColor(AppMain.settings[AppMain.themeOffset + 5]);
      graphics.fillRect(63, 87, 50, 9);
      graphics.setColor(AppMain.settings[AppMain.themeOffset + 4]);
      graphics.drawRect(63, 87, 50, 9);
      graphics.setClip(48, 88, 6, 11);
      // The clips pick the 6 by 11 left arrow from source x 10 and the right arrow from source x
      // 15 of the arrows image.
      graphics.drawImage(Resources.arrowsImage, 38, 88, 0);
      graphics.setClip(122, 88, 6, 11);
      graphics.drawImage(Resources.arrowsImage, 107, 88, 0);
      graphics.setClip(70, 83, 18, 18);
      graphics.drawImage(Resources.markerImage, 70, 83, 0);
      graphics.setClip(38, 127, 23, 12);
      graphics.drawImage(Resources.iconsImage, 33, 104, 0);
      AppMain.bumpFont.drawText(graphics, AppMain.langStrings[136], 81, 124, 60, 11, 6);
      // Grid reference as a letter and a two-digit number.
      AppMain.bumpFont.drawText(graphics,
            new StringBuffer().append(String.valueOf((char) (GameData.locations[selectedIndex * 10 + 0] + 65))).append(",")
            .append(String.valueOf(new StringBuffer().append((char) ((GameData.locations[selectedIndex * 10 + 1] + 1) / 10 + 48))
            .append(String.valueOf((char) ((GameData.locations[selectedIndex * 10 + 1] + 1) % 10 + 48))).toString())).toString()
            .toCharArray(), 90, 87, 23, 9, 3);
      // Field 3 of a record is one-based, so string 260 belongs to the value 1.
      AppMain.bumpFont.drawText(graphics, AppMain.langStrings[GameData.records[selectedRecord * 6 + 3] + 260 - 1], 48, 103, 84, 9, 3);
      AppMain.bumpFont.drawText(graphics, new StringBuffer().append("$").append(String.valueOf(GameData.money)).toString().toCharArray(), 81,
            135, 60, 9, 6);
   }

   public final void drawImageScreen(Graphics graphics) {
      drawTitle(graphics, AppMain.langStrings[titleTextId]);
      if (showImage) {
         drawShadow(graphics, 34, 71, 108, 43);
         graphics.setColor(AppMain.settings[AppMain.themeOffset + 1]);
         graphics.fillRect(34, 71, 108, 43);
         graphics.setClip(imageX, imageY, imageWidth, imageHeight);
         graphics.drawImage(Resources.photoImage, imageX - imageSrcX, imageY - imageSrcY, 0);
      } else {
         SpriteSheet sheet;
         Graphics target;
         int frame;
         int drawX;
         // With previewState -16, the portrait is drawn at fixed x 63 with the full-screen clip
         // and no frame. Otherwise it is drawn inside the image clip at imageX. imageSrcX serves
         // as the frame number in both cases.
         if (!showImage && previewState == -16) {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(-1);
            graphics.drawLine(32, 76, 143, 76);
            graphics.drawLine(32, 111, 143, 111);
            graphics.fillRect(32, 79, 112, 30);
            sheet = AppMain.portraitSheet;
            target = graphics;
            frame = imageSrcX;
            drawX = 63;
         } else {
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(-1);
            graphics.drawLine(32, 76, 143, 76);
            graphics.drawLine(32, 111, 143, 111);
            graphics.fillRect(32, 79, 112, 30);
            graphics.setClip(52, 86, 15, 16);
            graphics.drawImage(Resources.portraitFrameImage, 52, 86, 0);
            graphics.setClip(imageX, imageY, imageWidth, imageHeight);
            sheet = AppMain.portraitSheet;
            target = graphics;
            frame = imageSrcX;
            drawX = imageX;
         }
         sheet.drawFrame(target, frame, drawX, imageY, (byte) 0);
      }
      graphics.setClip(0, 0, 176, 220);
      drawFooterBar(graphics, 128);
      drawFooterText(graphics, 30, 128, 116, 7, footerTextId);
   }

   public final void drawPageText(Graphics graphics) {
      drawTitle(graphics, AppMain.langStrings[317]);
      graphics.setClip(0, 0, 176, 220);
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(-16777216);
      graphics.fillRect(33, 71, 112, 63);
      graphics.setColor(-2567763);
      graphics.fillRect(33, 71, 104, 61);
      graphics.fillRect(133, 71, 10, 54);
      graphics.fillRect(32, 135, 112, 17);
      graphics.setColor(-2567763);
      graphics.fillRect(33, 136, 110, 15);
      graphics.setColor(-1);
      graphics.fillRect(45, 138, 86, 11);
      graphics.setColor(-16777216);
      graphics.drawRect(44, 137, 87, 12);
      // The last character of the label is the page number.
      AppMain.langStrings[322][AppMain.langStrings[322].length - 1] = (char) (pageIndex + 49);
      AppMain.menuFont.drawText(graphics, AppMain.langStrings[322], 45, 138, 86, 11, 3);
      graphics.setClip(133, 124, 10, 7);
      graphics.drawImage(Resources.iconsImage, 124, 124, 0);
      // A page without text still draws its frame and arrows.
      if (pageTexts[pageIndex] != null) {
         AppMain.textFont.drawText(graphics, pageTexts[pageIndex], 34, 72, 105, 59, 3);
      }
      drawArrows(graphics);
      drawPressedArrow(graphics);
   }

   public final void drawTextEntry(Graphics graphics) {
      drawTitle(graphics, AppMain.langStrings[317]);
      drawPanelFrame(graphics);
      graphics.setClip(0, 0, 176, 220);
      " ".toCharArray();
      // This trims the shared input buffer itself, not just the shown copy, so typed text is kept
      // to 43 chars.
      if (AppMain.textInput.buffer.length() >= 44) {
         AppMain.textInput.buffer.delete(43, AppMain.textInput.buffer.length());
      }
      StringBuffer buffer;
      String cursor;
      char[] text;
      // Blinking cursor after the entered text.
      if (GameData.currentTime - lastCursorBlink < 500L) {
         buffer = new StringBuffer().append(AppMain.textInput.buffer.toString());
         cursor = " ";
         text = buffer.append(cursor).toString().toCharArray();
      } else if (GameData.currentTime - lastCursorBlink > 1000L) {
         text = new StringBuffer().append(AppMain.textInput.buffer.toString()).append(" ").toString().toCharArray();
         lastCursorBlink = GameData.currentTime;
      } else {
         buffer = new StringBuffer().append(AppMain.textInput.buffer.toString());
         cursor = "-";
         text = buffer.append(cursor).toString().toCharArray();
      }
      AppMain.textFont.drawText(graphics, text, 35, 71, 100, 79, 20);
   }

   public final void drawMessageBar(Graphics graphics) {
      // A zero lastWaveTime means no step has happened yet, so the three offsets start at 1, 3 and
      // 5, all moving up. This reseeds whenever lastWaveTime is zero.
      if (lastWaveTime == 0L) {
         waveOffsets[0] = 1;
         waveOffsets[1] = 1;
         waveOffsets[2] = 3;
         waveOffsets[3] = 1;
         waveOffsets[4] = 5;
         waveOffsets[5] = 1;
      }
      // Each line holds an offset and a direction; the offset bounces between 0 and 6.
      if (GameData.currentTime - lastWaveTime > 100L) {
         lastWaveTime = GameData.currentTime;
         for (int line = 0; line < 3; line++) {
            waveOffsets[line << 1] += waveOffsets[(line << 1) + 1];
            if (waveOffsets[line << 1] <= 0) {
               waveOffsets[(line << 1) + 1] = 1;
            }
            if (waveOffsets[line << 1] >= 6) {
               waveOffsets[(line << 1) + 1] = -1;
            }
         }
      }
      graphics.setClip(0, 0, 176, 220);
      graphics.setColor(-1);
      graphics.fillRect(0, 176, 176, 44);
      for (int line = 0; line < 3; line++) {
         graphics.drawLine(0, 176 - waveOffsets[line << 1], 176, 176 - waveOffsets[line << 1]);
      }
      // `%` binds tighter than `<<`, so x moves by 0 or 2 on odd frames while y steps once every
      // two frames. For example, animFrame 3 draws at x 128 + animOffset, y 171. imageX is used
      // here as the frame number.
      AppMain.iconSheet.drawFrame(graphics, imageX, 126 + (animFrame % 2 << 1) + animOffset, 170 + animFrame / 2, (byte) 0);
      setTextArea(20, 181, 105, 34);
      if (Resources.pageCount >= 2) {
         graphics.setClip(0, 0, 176, 220);
         drawArrows(graphics);
         drawPressedArrow(graphics);
         // The multiplication comes before the division so small positions are not truncated to
         // zero; scrollRange must not be zero. For example, a track of 30, position 2 and range 5
         // put the thumb 12 pixels down.
         int thumbOffset = Resources.scrollTrackHeight * scrollPosition / Resources.scrollRange;
         graphics.setClip(6, scrollBarTop + thumbOffset, 7, 5);
         // The clip and the offsets draw the 7 by 5 thumb from source (13, 11) of the arrows
         // image.
         graphics.drawImage(Resources.arrowsImage, -7, scrollBarTop - 11 + thumbOffset, 0);
      }
      Resources.drawWrappedText(graphics, currentText, 20, 181, 105, 34, 3, true);
   }

   public final void drawNameEntry(Graphics graphics) {
      drawPanel(graphics);
      graphics.setClip(0, 0, 176, 220);
      " ".toCharArray();
      // This trims the shared input buffer itself to 49 chars. The blink below follows the same
      // 500 and 1000 ms timing with '.' as the cursor.
      if (AppMain.textInput.buffer.length() >= 50) {
         AppMain.textInput.buffer.delete(49, AppMain.textInput.buffer.length());
      }
      StringBuffer buffer;
      String cursor;
      char[] text;
      if (GameData.currentTime - lastCursorBlink < 500L) {
         buffer = new StringBuffer().append(AppMain.textInput.buffer.toString());
         cursor = " ";
         text = buffer.append(cursor).toString().toCharArray();
      } else if (GameData.currentTime - lastCursorBlink > 1000L) {
         text = new StringBuffer().append(AppMain.textInput.buffer.toString()).append(" ").toString().toCharArray();
         lastCursorBlink = GameData.currentTime;
      } else {
         buffer = new StringBuffer().append(AppMain.textInput.buffer.toString());
         cursor = ".";
         text = buffer.append(cursor).toString().toCharArray();
      }
      AppMain.menuFont.drawText(graphics, text, 35, 71, 105, 79, 20);
   }

   private static void drawWhiteBox(Graphics graphics, int x, int y, int width, int height) {
      graphics.setColor(-1);
      graphics.fillRect(x, y, width, height);
      graphics.setColor(-16777216);
      // drawRect covers width + 1 by height + 1 pixels, so the outline reaches one pixel past the
      // fill on the right and bottom.
      graphics.drawRect(x, y, width, height);
   }
}
