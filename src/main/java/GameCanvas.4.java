import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	static final int BTN_SELECT = 55;
	static final int BTN_BACK = 56;
	static final int BTN_BOTH = 57;

	public static boolean dirty = false;
	public static int[] slotOrder = {0, 2, 1, 3, 5, 4, 7, 6};
	public static InputStream resourceStream;
	public static byte[][] textTable;
	public static byte[][] dataTable;
	public static Image[] spriteImages = null;
	public static Graphics graphics = null;
	public static int animTick = 0;
	public long elapsedTime = 0L;
	public static long blinkClock = 0L;
	public static int frameCount = 0;
	public static int countdownLevel = 0;
	public static boolean menuTriggered = false;
	public long startT = 0L;
	public static Object focusTarget = null;
	public static boolean blink = true;
	public static boolean active = true;
	public static int keyState;
	public static String customText;
	public static boolean focusCleared = false;
	public static SpriteSet[] spriteSets = new SpriteSet[2];
	public static Sprite menuSprite = new Sprite();
	public static Sprite bodyController = new Sprite();
	public static SpriteSet mainSpriteSet = new SpriteSet();
	public static Sprite countdownRenderer = new Sprite();
	public static int[] actorHeights = new int[2];
	public static boolean boss = false;
	public static int slideCounter = 0;
	public int activeSlot = -1;
	public static int stepCounter = 0;
	public int selectedIndex = 0;
	public int menu_selCol = 0;
	public static boolean autoPlay = false;
	public static int encircleStep = -1;
	public static int activeTriple = -1;
	public static int state;
	public static int[] hitCounts = new int[2];
	public byte seconds = 3;
	public static int cellWidth = 0;
	public static int cellHeight = 0;
	public static int countdownX = 0;
	public static int countdownY = 0;
	public static int size2 = 0;
	public static int menu_sel = 0;
	public static boolean pauseReady = false;
	public static boolean brokenChain = false;
	public static boolean menuInGame = false;
	public static byte[][] shopCategories = {{0, 1, 2, 3, 4}, {0, 5}, {0, 6, 7}, {8, 9}};
	public static Sprite[] effectBoxes;
	public static int cameraX = 0;
	public static int cameraY = -20;
	public static boolean introSkip = false;
	public static boolean introStarted = false;
	public static byte musicTrack;
	public static int pageWidth;
	public static int pendingAction;
	public static Image animationImage;
	public static Image altImage;
	public static Image highlightImage;
	public static int imageOffsetX;
	public static boolean flip;
	public static String helpText;
	public static String[] helpLines;
	public static Image[] helpImages;
	public static int[][] helpGrid;
	public static int[][] helpSlots;
	public static int arrowOffset;
	public static int leftArrowIndex;
	public static int rightArrowIndex;
	public static Image[] arrowImages;
	public static boolean iconVisible;
	public static boolean iconHover;
	public static int iconIndex;
	public static String[] hintTexts;
	public static String hintText;
	public static Hashtable accentMap;
	public static long accentTime;
	public static int turning;
	public int actorIndex;
	public int auxIndex;
	public int categoryItem;
	public int shopSel;
	public static byte activityMode;
	public boolean paused;

	public final void drawPage(boolean isFirstTime) {
		Font f = Font.getFont(0, 1, 8);
		graphics.setFont(f);
		graphics.setClip(0, 0, 176, 204);

		final int y = 102;
		final int q = 16;

		int i;
		int intens = 255;

		// On repeat draws, the clip limits the band repaint to the strip between helpGrid[1] and
		// helpGrid[2]. This leaves the other parts of the page intact.
		if (!isFirstTime) {
			if (imageOffsetX != 3)
				graphics.setClip(0, helpGrid[1][imageOffsetX], 176, helpGrid[2][imageOffsetX] - helpGrid[1][imageOffsetX]);

		}

		// background bands fading out from the middle of the screen
		for (i = 0; i < q; i++) {
			// Sixteen bands fade from 255 down to 30 in steps of 15. They spread out from y 102,
			// with each band 13 px tall so that neighbours overlap.
			graphics.setColor(intens);
			graphics.fillRect(0, y + (y * i) / q, 176, 13);
			graphics.fillRect(0, y - (y * (i + 1)) / q, 176, 13);
			intens -= 15;
		}
		graphics.setClip(0, 0, 176, 204);

		if (!iconHover) {

			if (imageOffsetX != 3) {
				int i5;

				Image imgi5;

				// The x offset that centres the page image. The loaded parts reuse it.
				i5 = (176 - helpImages[imageOffsetX].getWidth()) >> 1;

				if (isFirstTime) {
					// load the page parts, retrying a few times, and remember where each one ends
					int n = 0;
					imgi5 = null;

					do {
						// Freeing heap before each decode makes a large image load more likely to
						// succeed. The first part is tried up to four times.
						System.gc();
						try {
							imgi5 = Image.createImage("/G" + (imageOffsetX + 1) + "1" +
									".pak");
						} catch (Exception ex) {
							System.out.println("Load image G" + (imageOffsetX + 1)
									+ "1" + ".pak error");
						}
					}
					while (imgi5 == null && n++ < 3);

					if (imgi5 != null) {
						helpGrid[0][imageOffsetX] = imgi5.getHeight();
						graphics.drawImage(imgi5, i5, 2, 0);
					}
					n = 0;
					do {
						System.gc();

						try {
							imgi5 = Image.createImage("/G" + (imageOffsetX + 1) + "2" +
									".pak");
						} catch (Exception ex) {
							System.out.println("Load image G" + (imageOffsetX + 1)
									+ "2" + ".pak error");
						}
					}
					while (imgi5 == null && n++ < 3);

					if (imgi5 != null) {
						helpGrid[1][imageOffsetX] = helpGrid[0][imageOffsetX] + imgi5.getHeight();
						graphics.drawImage(imgi5, i5, helpGrid[0][imageOffsetX], 0);
					}

					helpGrid[2][imageOffsetX] = helpImages[imageOffsetX].getHeight() + helpGrid[1][imageOffsetX];

					graphics.drawImage(helpImages[imageOffsetX], i5, helpGrid[1][imageOffsetX], 0);
					n = 0;

					do {
						System.gc();

						try {
							imgi5 = Image.createImage("/G" + (imageOffsetX + 1) + "4" +
									".pak");
						} catch (Exception ex) {
							System.out.println("Load image G" + (imageOffsetX + 1)
									+ "4" + ".pak error");
						}
					}
					while (imgi5 == null && n++ < 3);

					if (imgi5 != null) {
						helpGrid[3][imageOffsetX] = helpGrid[2][imageOffsetX] + imgi5.getHeight();
						graphics.drawImage(imgi5, i5, helpGrid[2][imageOffsetX], 0);
					}

				} else {
					graphics.drawImage(helpImages[imageOffsetX], i5, helpGrid[1][imageOffsetX], 0);
				}

				// The text sits just above the end of the last part.
				drawCenteredText(helpLines[imageOffsetX], 87, helpGrid[3][imageOffsetX] - 1, f);
			}

			else {
				// Page 3 uses the INIT image, loaded into slot 40 on first use, and places its
				// text by iconIndex.
				if (spriteImages[40] == null)
					loadImage("/INIT.pak", 40, 0, 0, 0);
				if (spriteImages[40] != null)
					graphics.drawImage(spriteImages[40], 88 - spriteImages[40].getWidth() / 2, 10, 0);
				drawCenteredText(helpLines[imageOffsetX], 88, iconIndex + 8, f);
			}
			if (arrowImages[leftArrowIndex] != null)
				graphics.drawImage(arrowImages[leftArrowIndex], 7 + arrowOffset - 6, 88, 0);
			if (arrowImages[rightArrowIndex] != null)
				graphics.drawImage(arrowImages[rightArrowIndex], 153 - arrowOffset + 6, 88, 0);

			if (iconVisible && hintTexts[imageOffsetX] != null) {
				graphics.setColor(0xff0000);
				graphics.setClip(0, 0, 176, 204);
				if (imageOffsetX == 3) {
					graphics.fillRect(helpSlots[1][0], helpSlots[1][1], helpSlots[1][2], helpSlots[1][3]);
					drawCenteredText(helpText, 20, helpSlots[1][1] + 3 + 2, f);
				} else {
					graphics.fillRect(helpSlots[0][0], helpSlots[0][1], helpSlots[0][2], helpSlots[0][3]);
					drawCenteredText(hintText, 15, helpSlots[0][1] + 3 + 3, f);
				}
			}

		} else {
			if (spriteImages[40] == null)
				loadImage("/INIT.pak", 40, 0, 0, 0);

			if (spriteImages[40] != null)
				graphics.drawImage(spriteImages[40], 88 - spriteImages[40].getWidth() / 2, 10, 0);
		}

		hideHud(false, true);
	}

	public final void drawGrid() {

		// The grid side shrinks as countdownLevel rises. Level 0 (or any negative level) gives 2 +
		// 16 = 18 cells, level 1 gives 10, level 2 gives 6 and level 3 gives 4.
		size2 = 2 + (2 << (3 - (countdownLevel < 0 ? 0 : countdownLevel)));

		countdownRenderer.playAnimation(7);
		countdownRenderer.setFrameAndSize(0);

		cellWidth = countdownRenderer.frameWidth;
		cellHeight = countdownRenderer.frameHeight;

		// Centres the grid horizontally. For example, with 8-pixel cells and size2 of 18, this
		// gives (176 - 144) / 2 = 16.
		countdownX = (176 - size2 * cellWidth) / 2;
		countdownY = 29 + ((164 - size2 * cellHeight) / 2) + 8;

		graphics.setClip(0, 0, 176, 204);
		for (int i = 0; i < size2; i++)
			for (int h = 0; h < size2; h++)
				countdownRenderer.drawFrames(countdownX + h * (cellWidth), countdownY + i * (cellHeight), false);
		if (countdownLevel <= 0) {
			drawBytes(textTable[152], 1, 44, 99, 20);
			drawBytes(textTable[156], 1, 44, 118, 20);

			graphics.setColor(0xffffff);
			graphics.drawRect(countdownX, countdownY, (size2 * cellWidth) + 1, (size2 * cellHeight) + 1);

			// The +2 offsets the pointer so that menu_sel 0 lines up with the text row at y 99,
			// not the one at 61.
			drawPointer(24, 69 + (menu_sel + 2) * 19);
		}

		drawMenuButtons(true, true);
	}


	/**
	 * Expands \n into a newline and \\ into one backslash. A backslash followed by two digits is
	 * looked up in accentMap, using the two digits as the key. Any escape that is not recognised
	 * is copied through unchanged, backslash included. A trailing lone backslash is kept.
	 * accentMap must be set before any digit escape is met.
	 */
	public final static String expandEscapes(String s) {
		if (s == null)
			return null;

		StringBuffer b = new StringBuffer();
		int L = s.length();
		for (int i = 0; i < L; ++i) {
			char c = s.charAt(i);
			boolean escaped = false;
			char c2 = '?';
			boolean appendBackslash = false;
			boolean twoChars = false;
			if (c == '\\' && i < L - 1) {
				c = s.charAt(++i);
				if (c == 'n') {
					b.append('\n');
					escaped = true;
				} else {
					appendBackslash = true;
					c = s.charAt(i);
					if (c == '\\')
						appendBackslash = false;
					else if (c >= '0' && c <= '9' && i < L - 2) {
						twoChars = true;
						c2 = s.charAt(++i);
						if (c2 >= '0' && c2 <= '9') {
							// Example: "\41" looks up the key "41".
							String tmp = (String) accentMap.get(c + "" + c2);
							if (tmp != null) {
								b.append(tmp);
								escaped = true;
							}
						}
					}
				}
			}
			if (!escaped) {
				if (appendBackslash)
					b.append('\\');
				b.append(c);
				if (twoChars)
					b.append(c2);
			}
		}
		return b.toString();
	}

	public static final int countLines(String s) {
		int j = 0;
		if (s != null) {
			j = 1; /* a non-null string has at least one line */

			// The line count is the number of '\n' plus one, so "a\nb\n" gives 3. A null string
			// gives 0.
			byte[] bytes = s.getBytes();
			for (int i = 0; i < bytes.length; ++i) {
				int ch;

				ch = bytes[i] & 0xff;
				switch (ch) {
					case '\n':
						++j;
						break;
				}
			}
		}

		return j;
	}

	public static final String[] splitLines(String s) {
		if (s == null)
			return null;

		int i = 0;
		int p = 0;
		int pN;
		int idx = 0;

		graphics.setColor(255, 255, 255);
		// The array is sized by countLines, so a trailing newline yields a final empty string.
		// This method also leaves the graphics colour set to white.
		String[] A = new String[countLines(s)];
		while ((pN = s.indexOf('\n', i)) != -1) {
			A[idx++] = s.substring(p, pN);
			p = pN + 1;
			i = p;
		}
		A[idx] = s.substring(p, s.length());

		return A;
	}

	public static final int measureMaxWidth(String[] lines, Font f) {
		// A null array gives 0.
		int maxw = 0;
		if (lines != null) {
			for (int i = 0; i < lines.length; ++i) {
				int line_width;
				line_width = f.stringWidth(lines[i]);
				if (line_width > maxw)
					maxw = line_width;
			}
		}

		return maxw;
	}


	public final void hideHud(boolean cashSection,
							   boolean scoreSection) {


		graphics.setClip(0, 8, 176, 212);
		graphics.setColor(0);

		// Blanks the bottom 16-px strip, from y 204 to 220.
		graphics.fillRect(0, 220 - 16, 25, 16);

		graphics.fillRect(0, 220 - 16, 176, 16);

		drawLabels(-1, 84);
	}

	public final void drawMenuButtons(boolean showLeft, boolean showRight) {
		graphics.setClip(0, 16, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 204, 25, 16);
		// Blanks y 199 to 220 before drawing the soft-key icons. The right icon uses frame 1.
		graphics.fillRect(0, 199, 176, 21);
		bodyController.playAnimation(18);
		bodyController.mirrored = true;
		if (showLeft) {
			graphics.fillRect(0, 204, 25, 16);
			bodyController.drawFrames(8, 204, false);
		}
		if (showRight) {
			graphics.fillRect(151, 204, 25, 16);
			bodyController.setFrameOffset(1);
			bodyController.drawFrames(156, 204, false);
		}
	}


	public final void drawFullMenu() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);

		graphics.setClip(0, 8, 176, 220);
		drawBytes(textTable[36], 0, 88, 14, 3);

		graphics.setClip(0, 24, 176, 172);
		drawSlide(cameraX, cameraY);
		graphics.setColor(0x620c00);
		graphics.fillRect(0, 133, 176, 35);

		bodyController.playAnimation(9);
		actorIndex = 0;
		while (actorIndex < 8) {

			// Entries 5 and 6 use palette 3 while bit 0 or bit 1 of seconds is still set.
			if (((actorIndex == 5) && (seconds & ((1 << 0))) != 0) || ((actorIndex == 6) && (seconds & ((1 << 1))) != 0))
				bodyController.palette = 3;
			else
				bodyController.palette = 0;

			if (slideCounter == 1 && (turning & (1 << actorIndex)) != 0 && activityMode != 9)
				bodyController.palette = 2;

			bodyController.setFrameOffset(actorIndex);
			bodyController.drawFrames(88, 8, false);
			actorIndex++;
		}
		bodyController.palette = 0;
		bodyController.playAnimation(7);
		bodyController.drawFrames(88, 212, false);

		if (activityMode == 9)
			actorIndex = selectedIndex;
		else
			actorIndex = actorHeights[0];

		bodyController.playAnimation(10);


		bodyController.setFrameOffset(actorIndex);

		accentTime++;
		// In mode 9 this frame is drawn on only 2 of every 4 calls, which makes it blink.
		if ((accentTime % 4 < 2) || activityMode != 9) {
			bodyController.drawFrames(88, 8, false);
		}

		if (slideCounter == 4)
			actorIndex = 11;
		else
			actorIndex = 12;

		bodyController.playAnimation(actorIndex);

		if (activityMode == 9)
			actorIndex = 0;
		else
			actorIndex = selectedIndex;
		bodyController.setFrameOffset(actorIndex);

		if ((accentTime % 4 < 2) || activityMode != 10 || auxIndex > 1 || slideCounter != 5 && slideCounter != 1) {
			bodyController.drawFrames(88, 8, false);
		}
		if (blink) {
			if ((seconds & ((1 << 2))) != 0) {
				bodyController.playAnimation(13);
				bodyController.setFrameOffset(0);
				bodyController.drawFrames(88, 8, false);
			}
			if ((seconds & ((1 << 3))) != 0) {
				bodyController.playAnimation(13);
				bodyController.setFrameOffset(1);
				bodyController.drawFrames(88, 8, false);
			}
		}

		// 7 picks a random opponent: cycle through the ones still available
		if (selectedIndex != 7)
			shopSel = selectedIndex;
		else if (blink) {
			shopSel = (shopSel == 6) ? 0 : shopSel + 1;
			if (shopSel == 5 && (seconds & ((1 << 0))) != 0)
				shopSel++;
			if (shopSel == 6 && (seconds & ((1 << 1))) != 0)
				shopSel = 0;
			if (slideCounter == 1 && turning != 0) {
				actorIndex = 0;
				// Also skips opponents flagged in turning. The cap of 7 steps keeps the loop
				// finite when every entry is excluded.
				while (actorIndex < 7 && ((turning & (1 << shopSel)) != 0 && activityMode != 9 ||
						(shopSel == 6 && (seconds & ((1 << 1))) != 0) || (shopSel == 5 && (seconds & ((1 << 0))) != 0))) {
					shopSel = (shopSel + 1) % 7;
					actorIndex++;
				}
			}
		}

		bodyController.playAnimation(8);


		if (activityMode == 9)
			actorIndex = shopSel;
		else
			actorIndex = actorHeights[0];

		bodyController.setFrameOffset(actorIndex);


		bodyController.drawFrames(88, 212, false);

		if (activityMode == 9)
			auxIndex = 0;
		else
			auxIndex = shopSel;

		// The second figure is drawn unmirrored. mirrored is then put back to true, because the
		// other draws in this class expect it set.
		bodyController.mirrored = false;
		bodyController.setFrameOffset(auxIndex);
		bodyController.drawFrames(88, 212, false);
		bodyController.mirrored = true;


		drawString(new String(textTable[37 + actorIndex]).toUpperCase(), 0, 10, 124, 36);
		drawString(new String(textTable[37 + auxIndex]).toUpperCase(), 0, 166, 124, 40);

		actorIndex = 0;
		while (actorIndex < 9) {
			// Nine boxes are spaced 19 px apart, from x 12 to x 164.
			auxIndex = 12 + actorIndex * 19;
			effectBoxes[actorIndex].drawFrames(auxIndex, 212, false);
			actorIndex++;
		}


		drawLabels(20, 86);
	}

	public final void drawTitleScreen() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 176, 220);

		// Mode 6 shows fixed text and mode 7 shows customText. Other modes show no title.
		switch (activityMode) {
			case 6:
				drawBytes(textTable[162], 0, 88, 4, 17);
				break;
			case 7:
				drawString(customText, 0, 88, 4, 17);
				break;
			default:
				break;
		}
		graphics.setClip(0, 24, 176, 172);
		drawSlide(cameraX, cameraY);

		graphics.setClip(0, 8, 176, 220);
		actorIndex = 0;
		while (actorIndex < 9) {
			auxIndex = 12 + actorIndex * 19;
			effectBoxes[actorIndex].drawFrames(auxIndex, 212, false);
			actorIndex++;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 220 - 16, 176, 24);

	}

	public final void drawScrollList() {
		drawTitleScreen();

		++frameCount;

		// Shows ten rows starting at textTable[selectedIndex], 17 px apart from y 33.
		// selectedIndex + 9 must be a valid index.
		for (int i = 0; i < 10; i++) {
			final int idx = selectedIndex + i;
			final int b_dx = measureBytes(textTable[idx], 1);
			final int b_y = 33 + i * 17;
			if (i == menu_selCol) {
				bodyController.playAnimation(6);
				// The arrow frame alternates: frame 0 shows for 2 ticks out of every 5 and frame 1
				// for 3.
				bodyController.setFrameOffset((animTick % 5 < 2) ? 0 : 1);
				bodyController.mirrored = true;
				// The arrows sit either side of the text. A 60-px label puts them at x 33 and x
				// 145.
				bodyController.drawFrames(((176 - b_dx - 50) / 2), b_y - 6, false);
				bodyController.mirrored = false;
				bodyController.setFrameOffset((animTick % 5 < 2) ? 0 : 1);
				bodyController.drawFrames(((176 + b_dx + 54) / 2), b_y - 6, false);
				bodyController.mirrored = true;

			}

			drawBytes(textTable[idx], 1, 88, b_y, 3);

			if (i == 7) {
				pageWidth = 149;
				// The image is anchored to row 6, at 33 + 6 * 17 - 3 = 132.
				pendingAction = 33 + (i - 1) * 17 - 3;
				if (flip) {
					graphics.drawImage(highlightImage, ((176 - highlightImage.getWidth()) >> 1) + 1, pendingAction - 3, 0);
				} else if (altImage != null)
					graphics.drawImage(altImage, ((176 - altImage.getWidth()) >> 1) + 1, pendingAction - 3, 0);
			}

		}
		// Shown for the second half of each 500-unit period of blinkClock.
		if (animationImage != null && musicTrack == 1 && (blinkClock % 500L) > 250L)
			graphics.drawImage(animationImage, pageWidth, pendingAction, 0);

	}

	public final void drawIngameMenu() {

		finishTurn();

		size2 = 2 + (2 << (3 - (countdownLevel < 0 ? 0 : countdownLevel)));

		countdownRenderer.playAnimation(7);
		countdownRenderer.setFrameAndSize(0);

		cellWidth = countdownRenderer.frameWidth;
		cellHeight = countdownRenderer.frameHeight;

		countdownX = (176 - size2 * cellWidth) / 2;
		countdownY = 29 + ((164 - size2 * cellHeight) / 2) + 8;

		graphics.setClip(0, 0, 176, 220);
		for (int i = 0; i < size2; i++)
			for (int h = 0; h < size2; h++)
				countdownRenderer.drawFrames(countdownX + h * (cellWidth), countdownY + i * (cellHeight), false);

		if (countdownLevel <= 0) {

			drawBytes(textTable[152], 1, 44, 61, 20);
			drawBytes(textTable[153], 1, 44, 80, 20);

			drawBytes(textTable[introStarted ? 158 : 159], 1, 44 + 77, 80, 20);
			drawBytes(textTable[154], 1, 44, 99, 20);

			drawBytes(textTable[introSkip ? 158 : 159], 1, 44 + 77, 99, 20);
			drawBytes(textTable[155], 1, 44, 118, 20);
			drawBytes(textTable[autoPlay ? 158 : 159], 1, 44 + 77, 118, 20);

			drawBytes(textTable[156], 1, 44, 137, 20);
			drawBytes(textTable[157], 1, 44, 156, 20);

			graphics.setColor(0xffffff);
			graphics.drawRect(countdownX, countdownY, (size2 * cellWidth) + 1, (size2 * cellHeight) + 1);

			// Rows are 19 px apart. Pointer y is 69 + 19 * menu_sel, which is 8 px below each text
			// row.
			drawPointer(24, 69 + menu_sel * 19);

			// Rows 1 to 3 are on/off toggles whose value text is at x 121. The arrows bracket that
			// value: the left one sits at 118 and the right one at 124 plus the value's width, and
			// both shift by 2 px on the bounce frame.
			if (menu_sel <= 3 && menu_sel >= 1) //combo box
			{
				graphics.setColor(0xffffff);
				// paused is raised only for this one pointer call.
				paused = true;
				drawPointer(118 - 2 * ((animTick % 5 < 2) ? 0 : 1), 69 + menu_sel * 19);
				paused = false;

				int k = 0;

				switch (menu_sel) {
					case 1:
						k = introStarted ? 158 : 159;
						break;
					case 2:
						k = introSkip ? 158 : 159;
						break;
					case 3:
						k = autoPlay ? 158 : 159;
						break;
					default:
						break;
				}

				try {
					k = measureBytes(textTable[k], 1);
				}
				catch (Exception ex) {
					System.out.println("Exception found using stringWidth when drawing ingame menu : " + ex);
				}

				graphics.setColor(0xffffff);

				drawPointer(124 + k + 2 * ((animTick % 5 < 2) ? 0 : 1), 69 + menu_sel * 19);

			}

			drawSoftKeys(true, true);
		}

	}

	public final void drawTrainingMenu() {


		finishTurn();

		size2 = 2 + (2 << (3 - (countdownLevel < 0 ? 0 : countdownLevel)));

		countdownRenderer.playAnimation(7);
		countdownRenderer.setFrameAndSize(0);

		cellWidth = countdownRenderer.frameWidth;
		cellHeight = countdownRenderer.frameHeight;

		countdownX = (176 - size2 * cellWidth) / 2;
		// This grid has two fewer rows than columns.
		countdownY = 29 + ((172 - (size2 - 2) * cellHeight) / 2) + 3;

		for (int i = 0; i < size2 - 2; i++)
			for (int h = 0; h < size2; h++)
				countdownRenderer.drawFrames(countdownX + h * (cellWidth), countdownY + i * (cellHeight), false);


		if (countdownLevel <= 0) {

			// Centres the title between y 37 and the top of the grid.
			drawBytes(textTable[195], 1, 88, (countdownY - 3 + 29 + 8) / 2, 3);


			drawBytes(textTable[152], 1, 29, 69, 20);
			// hitCounts[0] selects a row of shopCategories and must be 0 to 3. hitCounts[1] must
			// be inside that row, whose lengths are 5, 2, 3 and 2.
			actorIndex = hitCounts[0];

			auxIndex = hitCounts[1];
			categoryItem = shopCategories[actorIndex][auxIndex];
			drawBytes(textTable[166], 1, 29, 88, 20);
			drawBytes(textTable[168 + actorIndex], 1, 147, 88, 24);

			drawBytes(textTable[167], 1, 29, 107, 20);
			drawBytes(textTable[172 + categoryItem], 1, 147, 107, 24);

			drawBytes(textTable[156], 1, 29, 126, 20);
			drawBytes(textTable[157], 1, 29, 145, 20);

			graphics.setColor(0xffffff);
			graphics.drawRect(countdownX, countdownY, (size2 * cellWidth) + 1, ((size2 - 2) * cellHeight) + 1);

			drawPointer(20, 77 + menu_sel * 19);

			if (menu_sel <= 2 && menu_sel >= 1) //combo box
			{

				int k = 0;

				switch (menu_sel) {
					case 1:
						k = 168 + actorIndex;
						break;
					case 2:
						k = 172 + categoryItem;
						break;
					default:
						break;
				}

				try {
					k = measureBytes(textTable[k], 1);
				}
				catch (Exception ex) {
					System.out.println("Exception found using stringWidth when drawing training menu : " + ex);
				}

				graphics.setColor(0xffffff);

				paused = true;
				// The left arrow sits just before the value, whose right edge is at x 147. The
				// right arrow sits at 152.
				drawPointer(144 - k - 2 * ((animTick % 5 < 2) ? 0 : 1), 77 + menu_sel * 19);
				paused = false;

				graphics.setColor(0xffffff);

				drawPointer(152 + 2 * ((animTick % 5 < 2) ? 0 : 1), 77 + menu_sel * 19);

			}


			drawSoftKeys(true, true);
		}

	}

	/**
	 * Moves flags in the seconds byte, which starts at 3 (bits 0 and 1 set). A set bit 0 or 1 is
	 * turned into bit 2 or 3, and that source bit is cleared, so each one can be granted only
	 * once. Returns -1 when nothing is granted, including for any activeSlot other than 0 to 2.
	 */
	public final byte applyAction() {

		byte b = -1;
		if (activeSlot == 0) {
			if ((seconds & ((1 << 0))) != 0)
				b = BTN_SELECT;
			seconds |= (1 << 6);
		} else if (activeSlot == 1) {
			// For slot 1, once bit 6 has been set by slot 0, only bit 1 can be granted. Before
			// that, only bit 0 can be.
			if ((seconds & (1 << (6))) != 0) {
				if (((seconds & (1 << (1)))) != 0)
					b = BTN_BACK;

			} else if (((seconds & (1 << (0)))) != 0)
				b = BTN_SELECT;
			seconds |= (1 << 5);
		} else if (activeSlot == 2) {
			if (((seconds & (1 << (0)))) != 0 && ((seconds & (1 << (1)))) != 0)
				b = BTN_BOTH;
			else if (((seconds & (1 << (0)))) != 0)
				b = BTN_SELECT;
			else if (((seconds & (1 << (1)))) != 0)
				b = BTN_BACK;
			seconds &= ~(1 << 4);
		}

		if (b == BTN_BOTH) {
			seconds &= ~(1 << (0));
			seconds |= (1 << (2));

			seconds &= ~(1 << (1));
			seconds |= (1 << (3));
		} else if (b == BTN_SELECT) {
			seconds &= ~(1 << (0));
			seconds |= (1 << (2));
		} else if (b == BTN_BACK) {
			seconds &= ~(1 << (1));
			seconds |= (1 << (3));
		}
		// Saving happens on every call, even when b stays -1.
		saveProgress();
		return b;
	}

	public final void resetState() {
		boss = false;
		stepCounter = 0;
		pauseReady = false;
		activeTriple = -1;
		encircleStep = -1;
		brokenChain = false;
		// -1 means no slot is active, so applyAction returns -1.
		activeSlot = -1;
	}

}
