/*
 * Runs a timed intro sequence: init resets geometry and timing, update advances the current phase
 * once per frame, and render draws it. In phase 0 a black rounded box slides in from the left,
 * waits two seconds, grows, and then the logo moves off to the right. Phase 1 shows a centred logo
 * for four seconds and then sets shared state in CityGame, GameCanvas and Hud. Slide values are
 * fixed point with 10 fractional bits, so ">> 10" turns them into pixels.
 */
package app.core;

import javax.microedition.lcdui.Graphics;

import app.citycentral.AppMain;

public final class EffectPlayer {
	public int boxX;
	public int boxY;
	public int targetX;
	public int targetY;

	public int boxWidth;

	public int boxHeight;
	public long startTime;
	public boolean slideDone = false;
	
	public long stepSpeed;	
	public int slideDistance;
	public int slideOffsetX;
	public int slideOffsetY;
	public int bounceOffset;
	public byte phase;
	
	public final void init() {
		startTime = System.currentTimeMillis();
		boxX = -19;
		boxY = 50;
		// The box top drops below lzImage when the image is taller than 50 pixels, leaving a 4
		// pixel gap.
		if (boxY < AppMain.lzImage.getHeight())
			boxY = AppMain.lzImage.getHeight() + 4;

		boxWidth = 181;
		boxHeight = 136;
		// slideDistance starts at the box width in fixed point (181 << 10 = 185344), and stepSpeed
		// is a fiftieth of that, 3706 per update, so the slide-in takes 51 updates with the last
		// one clamped to 0.
		stepSpeed = (slideDistance = boxWidth << 10) / 50L;
		// Centres the logo in the box; since the box starts at -19, a logo 144 or more pixels wide
		// would give a negative x, so it is clamped to 0.
		targetX = boxX + (boxWidth - AppMain.logoPw.getWidth()) / 2;
		if (targetX < 0)
			targetX = 0;
		targetY = boxY + (boxHeight - AppMain.logoPw.getHeight()) / 2;
		phase = 0;
	}

	public final void render(Graphics g) {
		switch (phase) {
		case 0:
			g.setColor(0x99cc00);
			g.fillRect(0, 0, 176, 220);
			// Once the growing box top rises above the bottom of lzImage, the image is shifted up
			// by the overlap so it stays above the box.
			g.drawImage(AppMain.lzImage, 17, 0
				+ (boxY + 5 - (slideOffsetY >> 10) < AppMain.lzImage
					.getHeight()
					? boxY + 5 - (slideOffsetY >> 10) - AppMain.lzImage.getHeight()
					: 0), Graphics.TOP | Graphics.LEFT);
			g.setColor(0);
			// The box sits left of its rest position by the remaining slide, and its growth widens
			// it to the right and extends it equally up and down.
			g.fillRoundRect(boxX - (slideDistance >> 10), boxY + 5
				- (slideOffsetY >> 10), boxWidth + (slideOffsetX >> 10), boxHeight
				+ (slideOffsetY >> 10 << 1), 19, 19);
			g.drawImage(AppMain.logoPw, (targetX - (slideDistance >> 10))
				+ (bounceOffset >> 10), targetY, 0);
			break;

		case 1:
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.drawImage(AppMain.logoCentralCity,
				88 - (AppMain.logoCentralCity.getWidth() >> 1),
				110 - (AppMain.logoCentralCity.getHeight() >> 1), 0);
			break;

		case 2:
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.setClip(0, 0, 176, 220);
			AppMain.fontOne.drawString(g, AppMain.langStrings[65], 88, 110, Graphics.VCENTER | Graphics.HCENTER);
			AppMain.fontOne.drawString(g, AppMain.langStrings[67], 0, 220, Graphics.BOTTOM | Graphics.LEFT);
			AppMain.fontOne.drawString(g, AppMain.langStrings[68], 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
			break;

		default:
			break;
		}
	}

	public final void update() {
		switch (phase) {
		case 0:
			if (slideDone) {
				// After the growth ends, the logo moves right by twice stepSpeed per update until
				// it is 176 pixels past its rest position; phase 1 then restarts the timer.
				if ((bounceOffset >> 10) < 176)
					bounceOffset = (int) (bounceOffset + (stepSpeed << 1));
				else {
					phase = 1;
					startTime = System.currentTimeMillis();
				}
			} else if (slideDistance > 0) {
				slideDistance = (int) (slideDistance - stepSpeed);
				if (slideDistance < 0)
					slideDistance = 0;
			} else {
				// After a two-second pause, the box first widens until its right edge reaches x
				// 186, then grows vertically until its top reaches 0, and only then sets
				// slideDone.
				if (System.currentTimeMillis() - startTime > 2000L)
					if (boxWidth + boxX + (slideOffsetX >> 10) < 186)
						slideOffsetX = (int) (slideOffsetX + (stepSpeed >> 1));
					else if (boxY + 5 - (slideOffsetY >> 10) > 0)
						slideOffsetY = (int) (slideOffsetY + (stepSpeed >> 1));
					else
						slideDone = true;
				break;
			}
			break;

		// update has no case for phase 2, so that screen is never left from here.
		case 1:
			// startTime was set again when phase 1 began, so the logo shows for 4 seconds.
			if (System.currentTimeMillis() - startTime <= 4000L)
				break;
			CityGame.mode = 32;
			GameCanvas.textLines = null;
			CityGame.hudVisible = true;
			CityGame.useAnim = true;
			Hud.bodyTextId = Hud.headerTextId = 342;
			Hud.titleIndex = 50;
			GameCanvas.screenState = 74;
			break;
		}
	}

}
