import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas; tick() advances the screen state machine by one frame.
public final class GameCanvas extends Canvas implements Runnable {
	public static int activeIndex = -1;
	public static int auxValue;
	public static boolean resumed = false;
	public static boolean returnToModeSelect = false;
	public static int[] pairedIndices = {0, 2, 1, 3, 5, 4, 7, 6};
	public static InputStream resourceStream;
	public static short[][] frameTable;
	public static short[][] offsetTable;
	public static byte[][] texts;
	public static byte[][] creditLines;
	public static int creditPage;
	public static boolean menuDirty = false;
	public static Image backBuffer = null;
	public static Image[] images = null;
	public static int[][] layoutTable = null;
	public static Graphics gfx = null;
	public static int frameCount = 0;
	public long frameTime = 0L;
	public static long currentTime = 0L;
	public static int timer = 0;
	public static int menuTicks = 0;
	public static int redrawFrames = 0;
	public static int dialogStep = 0;
	public static boolean autoSelect = false;
	public static boolean secondElapsed = false;
	public long lastSecondTime = 0L;
	public static Object freezeOwner = null;
	public static boolean evenFrame = true;
	public static boolean redrawUnderlay = true;
	public static int flashColor = -1;
	public static int flashTimer = -1;
	public static int auxMode;
	public static int freezeTimer = -1;
	public static int dirtyFlags = 0;
	public static String statusText = null;
	public static int displayState = 0;
	public static int popupTimer = 0;
	public static String modeTitle;
	public static boolean keepScore = false;
	public static int savedScore = 0;
	public static AnimData[] animData = new AnimData[2];
	public static AnimPlayer hudSprite = new AnimPlayer();
	public static AnimPlayer menuSprite = new AnimPlayer();
	public static AnimPlayer effectSprite = new AnimPlayer();
	public static AnimData fontData = new AnimData();
	public static AnimPlayer iconSprite = new AnimPlayer();
	public static AnimData iconData = new AnimData();
	public static AnimPlayer bannerSprite = new AnimPlayer();
	public static Fighter[] players = new Fighter[2];
	public static Fighter[] drawOrder = new Fighter[2];
	public int continues;
	public static int[] characters = new int[2];
	public int[] palettes = new int[2];
	public int[] characterVariants = new int[2];
	public static int[] scores = new int[2];
	public static int[] bonusPoints = new int[2];
	public static int[] results = new int[7];
	public static boolean scoreAdded = false;
	public byte[] roundWins = new byte[2];
	public static boolean bonusStage = false;
	public static boolean bonusStarted = false;
	public static int targetsSpawned = 0;
	public static int targetsHit = 0;
	public static int spawnInterval = 0;
	public static int targetSpeed;
	public static int hitStreak;
	public static int missCount;
	public static int lastMissCount;
	public int[] usedOpponents = new int[4];
	public static int gameType = 0;
	public int completedDifficulty = -1;
	public static int stage = 0;
	public int carriedLife = 100;
	public int counter = 0;
	public int step = 0;
	public int menuOffset = 0;
	public static int lastMenuItem = -1;
	public int winner = 0;
	public static int distance = 100;
	public static byte[] buffer = new byte[10240];
	public static int difficulty = 0;
	public static int timeSetting = 3;
	public static int roundsSetting = 1;
	public static boolean fullMeter = false;
	public static boolean extraOption = false;
	public int roundsToWin = 0;
	public int roundsPlayed = 0;
	public static int timeLeft = 0;
	public static int hitSlotA = -1;
	public static int hitSlotB = -1;
	public static int pendingReset = -1;
	public static int auxIndex;
	public static int[] trainingSelection = new int[2];
	public byte unlockFlags = 3;
	public static int pageIndex = 0;
	public static int cursor = 0;
	public static int dialogCursor = 0;
	public static byte previousState = 1;
	public static byte savedState;
	public static boolean tutorial = false;
	public static int tutorialStep = -1;
	public static int tutorialLesson = 5;
	public static boolean tutorialBasic = false;
	public static boolean tutorialAdvanced = false;
	public static boolean lessonPassed = false;
	public static boolean[] lessonChecks = new boolean[9];
	public static boolean hudOverlay = false;
	public static int bannerState = 0;
	public static int savedTimeSetting = 0;
	public static int tutorialTicks = 0;
	public static boolean repositionPlayer = false;
	public static int lessonDelay = 0;
	public static boolean tutorialEnabled = true;
	public static int tutorialCount = 0;
	public static int savedPalette = 0;
	public static boolean quickLoad = false;
	public static String[] scoreNames = new String[10];
	public static int[] scoreValues = new int[10];
	public static byte[] scoreCharacters = new byte[10];
	public static String[] winNames = new String[10];
	public static char[] winCounts = new char[10];
	public static byte[] winCharacters = new byte[10];
	public static int listSlide = 0;
	public static int listPage = 0;
	public static int totalTime = 0;
	public static int winsInRow = 0;
	public static int timeHours = 0;
	public static int timeMinutes = 0;
	public static int timeSeconds = 0;
	public static String timeText = null;
	public static String winsText = null;
	public static boolean newRecord = false;
	public static String nameInput = null;
	public static int nameCursor = 0;
	public static char[] charBuffer = new char[1];
	public static int rankIndex = 0;
	public static boolean resetOnStart = false;
	public static byte[] characterSprites = {12, 13, 14, 15, 22, 16, 17};
	public static byte[] arcadeOrder = {9, 10, 7, 11, 12, 8, 13, 5, 6};
	public static byte[] survivalOrder = {9, 10, 11, 12, 13, 5, 6};
	public static byte backgroundCycle = -1;
	public static byte[][] arcadeStages = {{0, 0}, {0, 1}, {0, 2}, {3, 0}, {3, 1}, {1, 0}, {1, 1}, {2, 0}, {2, 1}};
	public static byte[][] trainingMoves = {{0, 1, 2, 3, 4}, {0, 5}, {0, 6, 7}, {8, 9}};
	public static short[] timeLimits = {30, 45, 60, 99, 0};
	public static byte[] aiLevels = {26, 42, 52};

	public final void tick() {
		currentTime = System.currentTimeMillis();
		secondElapsed = false;
		if (currentTime - frameTime > 25L) {
			frameCount++;
			frameTime = currentTime;
			if (currentTime - lastSecondTime > 1000L) {
				secondElapsed = true;
				lastSecondTime = currentTime;
			}
		}
		evenFrame = !evenFrame;
		readInput();
		// menus and dialogs pause the in-game timers
		if (gameMode != 2 && gameMode != 3 && gameMode != 50 && gameMode != 64) {
			if (timer >= 0) {
				timer--;
			}
			if (flashTimer >= 0) {
				flashTimer--;
				if (flashTimer < 0) {
					flashColor = -1;
				}
			}
			if (freezeTimer >= 0) {
				freezeTimer--;
				if (freezeTimer < 0) {
					freezeOwner = null;
				}
			}
		}
		switch (gameMode) {
			case 0: {
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				if (images[40] != null) {
					gfx.drawImage(images[40], 88 - images[40].getWidth() / 2, 110 - images[40].getHeight() / 2, 20);
				}
				int loaded = 0;
				if (step < 21) {
					loadResource(step);
				} else {
					loaded = loadGraphics(step - 21);
				}
				drawProgress(step * 2 - 5);
				if (loaded != -1) {
					step++;
					return;
				}
				gameMode = 1;
				images[40] = null;
				System.gc();
				return;
			}
			case 1: {
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				gfx.setColor(16777215);
				drawText(texts[81], 1, 81, 106, 20);
				drawText(texts[82], 1, 81, 122, 20);
				drawText(texts[80], 1, 88, 50, 17);
				drawCursor(69, 115 + cursor * 16);
				drawSoftKeys(-1, 86);
				if ((keys & ~lastKeys & 0x201) != 0) {
					cursor--;
					if (cursor < 0) {
						cursor = 1;
						return;
					}
					break;
				}
				if ((keys & ~lastKeys & 0x8002) != 0) {
					cursor = (cursor + 1) % 2;
					return;
				}
				if ((keys & ~lastKeys & 0x401010) != 0) {
					stopMusic();
					if (resetOnStart) {
						resetRecords();
						timeSetting = 2;
						saveSettings();
					}
					gameMode = 65;
					soundEnabled = cursor == 0;
					musicEnabled = cursor == 0;
					cursor = 0;
					step = 0;
					playMusic(2, 1, 100);
					return;
				}
				break;
			}
			case 2: {
				if ((keys & ~lastKeys & 0x8002) != 0) {
					cursor = (cursor + 1) % 6;
					redrawFrames = 0;
				} else if ((keys & ~lastKeys & 0x200000) != 0) {
					gameMode = previousState;
					redrawFrames = -1;
					freezeOwner = menuOwner;
				} else if ((keys & ~lastKeys & 0x201) != 0) {
					cursor--;
					if (cursor < 0) {
						cursor = 5;
					}
					redrawFrames = 0;
				} else if ((keys & ~lastKeys & 0x401010) != 0
						|| cursor >= 1 && cursor <= 3 && (keys & ~lastKeys & 0x280c) != 0) {
					switch (cursor) {
						case 0:
							gameMode = previousState;
							redrawFrames = -1;
							freezeOwner = menuOwner;
							redrawAll();
							break;
						case 1:
							redrawFrames = 0;
							musicEnabled = !musicEnabled;
							break;
						case 2:
							redrawFrames = 0;
							soundEnabled = !soundEnabled;
							if (!soundEnabled) {
								stopSound();
							}
							break;
						case 3:
							redrawFrames = 0;
							extraOption = !extraOption;
							break;
						case 4:
							savedState = previousState;
							previousState = gameMode;
							redrawUnderlay = true;
							gameMode = 64;
							dialogCursor = 1;
							dialogStep = 1;
							break;
						case 5:
							savedState = previousState;
							previousState = gameMode;
							gameMode = 50;
							dialogCursor = 1;
							dialogStep = 1;
							break;
						default:
							break;
					}
				}
				if (gameMode == previousState) {
					redrawAll();
					dirtyFlags = 511;
					drawHud();
					return;
				}
				if (redrawFrames == 3) {
					cursor = 0;
				}
				drawPauseMenu();
				menuDirty = false;
				if (redrawFrames < 0) {
					return;
				}
				redrawFrames--;
				return;
			}
			case 3: {
				if ((keys & ~lastKeys & 0x8002) != 0) {
					cursor = cursor == 4 ? 0 : cursor + 1;
					redrawFrames = 0;
				} else if ((keys & ~lastKeys & 0x200000) != 0) {
					trainingMenu = false;
					gameMode = previousState;
					redrawFrames = -1;
					freezeOwner = menuOwner;
				} else if ((keys & ~lastKeys & 0x201) != 0) {
					cursor = cursor == 0 ? 4 : cursor - 1;
					redrawFrames = 0;
				} else if ((keys & ~lastKeys & 0x401010) != 0
						|| (cursor == 1 || cursor == 2) && (keys & ~lastKeys & 0x280c) != 0) {
					trainingMenu = false;
					switch (cursor) {
						case 0:
							gameMode = previousState;
							redrawFrames = -1;
							freezeOwner = menuOwner;
							break;
						case 1:
							index = trainingSelection[0];
							if ((keys & ~lastKeys & 0x200804) != 0) {
								index = index == 0 ? 3 : index - 1;
							} else {
								index = index == 3 ? 0 : index + 1;
							}
							trainingSelection[0] = index;
							trainingSelection[1] = 0;
							redrawFrames = 0;
							timer = 20;
							break;
						case 2:
							index = trainingSelection[0];
							action = trainingSelection[1];
							tempText = trainingMoves[index];
							if ((keys & ~lastKeys & 0x200804) != 0) {
								action = action == 0 ? tempText.length - 1 : action - 1;
							} else {
								action = action == tempText.length - 1 ? 0 : action + 1;
							}
							trainingSelection[1] = action;
							redrawFrames = 0;
							timer = 20;
							break;
						case 3:
							savedState = previousState;
							previousState = gameMode;
							redrawUnderlay = true;
							gameMode = 64;
							dialogCursor = 1;
							dialogStep = 1;
							break;
						case 4:
							savedState = previousState;
							previousState = gameMode;
							gameMode = 50;
							dialogCursor = 1;
							dialogStep = 1;
							break;
						default:
							break;
					}
				}
				if (gameMode == previousState) {
					redrawAll();
					dirtyFlags = 511;
					drawHud();
					return;
				}
				if (redrawFrames == 3) {
					cursor = 0;
				}
				drawTrainingPauseMenu();
				menuDirty = false;
				if (redrawFrames < 0) {
					return;
				}
				redrawFrames--;
				return;
			}
			case 4: {
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				if (step == 0) {
					for (index = 8; index <= 40; index++) {
						images[index] = null;
					}
					players[0].scriptBytes = null;
					players[0].scriptTable = null;
					players[1].scriptBytes = null;
					players[1].scriptTable = null;
					clearPlayer(0);
					clearPlayer(1);
					animData[0].clear();
					animData[1].clear();
					stopSound();
					freeEffects();
					System.gc();
				}
				if (loadGraphics(step) > 0) {
					drawProgress(10 + 3 * step);
					step++;
					return;
				}
				if (nextState != -1) {
					step = 0;
					gameMode = nextState;
					if (gameMode == 10) {
						// start on the first opponent not yet beaten
						for (index = 0; index < 7; index++) {
							if ((clearedMask & 1 << index) == 0) {
								step = index;
								return;
							}
						}
					}
					break;
				}
				gameMode = 5;
				return;
			}
			case 5: {
				prepareMenu();
				timeText = null;
				winsText = null;
				nameInput = null;
				statusText = null;
				if (previousState != 65) {
					playMusic(2, 1, 100);
				}
				if (lastMenuItem == -1) {
					step = 1;
				} else {
					step = lastMenuItem - menuOffset;
				}
				gameMode = 6;
				freezeOwner = null;
				menuRepaint = 3;
				stopMusic();
				roundWins[1] = 0;
				roundWins[0] = 0;
				roundsPlayed = 0;
				winsInRow = 0;
				scores[1] = 0;
				scores[0] = 0;
				previousState = gameMode;
			}
			case 6: {
				drawMainMenu();
				drawSoftKeys(-1, 86);
				if (menuRepaint > 0) {
					redrawAll();
				}
				menuRepaint--;
				if ((keys & ~lastKeys & 0x8002) != 0) {
					if (menuOffset >= 9) {
						if (step + menuOffset < 10) {
							step++;
						} else {
							menuOffset = 0;
						}
					} else {
						menuOffset++;
					}
					if (menuOffset == 6) {
						highlightFlag = true;
						return;
					}
					highlightFlag = false;
					return;
				}
				if ((keys & ~lastKeys & 0x201) != 0) {
					if (menuOffset > 0) {
						menuOffset--;
					} else if (step > 1) {
						step--;
					} else {
						menuOffset = 9;
					}
					if (menuOffset == 6) {
						highlightFlag = true;
						return;
					}
					highlightFlag = false;
					return;
				}
				if ((keys & ~lastKeys & 0x401030) != 0) {
					menuTicks = 0;
					step += menuOffset;
					resetMatch();
					savedTimeSetting = timeSetting;
					lastMenuItem = step;
					if (step == 1) {
						stopSound();
						gameType = 0;
						continues = 2;
						modeTitle = new String(texts[1 + gameType]).toUpperCase();
						gameMode = 7;
						cursor = difficulty;
						if (tutorialEnabled) {
							tutorial = true;
							tutorialCount = 0;
						}
					} else if (step == 4) {
						gameType = 5;
						timeSetting = 4;
						gameMode = 8;
						trainingSelection[0] = 0;
						trainingSelection[1] = 0;
						extraOption = false;
						trainingMenu = true;
					} else if (step == 2) {
						clearedMask = 0;
						gameType = 1;
						gameMode = 8;
					} else if (step == 3) {
						stopSound();
						gameType = 2;
						carriedLife = 100;
						modeTitle = new String(texts[1 + gameType]).toUpperCase();
						gameMode = 7;
						cursor = difficulty;
					} else if (step == 7) {
						if (pendingSave == 1) {
							pendingSave = 0;
							saveSettings();
						}
						extrasStep = 0;
						extrasImage = null;
						System.gc();
						gameMode = 66;
					} else if (step == 6) {
						stopSound();
						playSound(1, 1, 100, 10);
						gameMode = 12;
					} else if (step == 5) {
						stopSound();
						playSound(1, 1, 100, 10);
						gameType = 6;
						gameMode = 19;
						tutorialCount = 0;
						tutorial = true;
						stage = -1;
						tutorialBasic = true;
						tutorialAdvanced = true;
						tutorialLesson = 9;
						characters[0] = 0;
						palettes[0] = 0;
						scores[0] = 0;
						characters[1] = 0;
						palettes[1] = 2;
						for (index = 8; index <= 40; index++) {
							images[index] = null;
						}
						stopSound();
						freeEffects();
						System.gc();
						redrawAll();
					} else if (step == 8) {
						stopSound();
						playSound(1, 1, 100, 10);
						listSlide = 4;
						listPage = 0;
						previousState = gameMode;
						gameMode = 14;
					} else if (step == 9) {
						stopSound();
						playSound(1, 1, 100, 10);
						previousState = -1;
						gameMode = 15;
					} else if (step == 10) {
						playSound(1, 1, 100, 10);
						step -= menuOffset;
						savedState = previousState;
						previousState = gameMode;
						redrawUnderlay = true;
						gameMode = 50;
						dialogCursor = 1;
						dialogStep = 1;
						return;
					}
					if (step == 1 || step == 2 || step == 4 || step == 3) {
						selectedCharacter = 0;
						if (step != 2) {
							characters[0] = 0;
						}
						characters[1] = 0;
						for (index = 0; index < 4; index++) {
							usedOpponents[index] = -1;
						}
						if ((step == 1 || step == 3) && loadGame(false, gameType == 0 ? 2 : 3)) {
							cursor = 1;
							gameMode = 58;
						}
						step = 1;
						return;
					}
				}
				break;
			}
			case 7: {
				menuTicks++;
				drawBackground();
				gfx.setClip(0, 0, 176, 220);
				for (int row = 0; row < 3; row++) {
					int textIndex = 21 + row;
					int width = textWidth(texts[textIndex], 1);
					if (row == cursor) {
						menuSprite.playAnimation(6);
						menuSprite.setFrameOffset(frameCount % 5 < 2 ? 0 : 1);
						menuSprite.mirrored = true;
						menuSprite.drawFrames((176 - width - 50) / 2, 90 + row * 17 - 6 - 17, false);
						menuSprite.mirrored = false;
						menuSprite.setFrameOffset(frameCount % 5 < 2 ? 0 : 1);
						menuSprite.drawFrames((176 + width + 50) / 2, 90 + row * 17 - 6 - 17, false);
						menuSprite.mirrored = true;
					}
					drawText(texts[textIndex], 1, 88, 90 + row * 17 - 17, 3);
				}
				drawSoftKeys(20, 86);
				if ((keys & ~lastKeys & 0x200000) != 0) {
					gameMode = 5;
					return;
				}
				if ((keys & ~lastKeys & 0x8002) != 0) {
					cursor = cursor == 2 ? 0 : cursor + 1;
					return;
				}
				if ((keys & ~lastKeys & 0x201) != 0) {
					cursor = cursor == 0 ? 2 : cursor - 1;
					return;
				}
				if ((keys & ~lastKeys & 0x401010) != 0) {
					gameMode = 8;
					difficulty = 0 + cursor;
					if (gameType == 0) {
						saveSettings();
					}
					roundsPlayed = 0;
					savedScore = 0;
					roundWins[0] = 0;
					roundWins[1] = 0;
					return;
				}
				break;
			}
			case 8:
				playMusic(1, -1, 100);
				gameMode = 9;
				step = 0;
				autoSelect = false;
				redrawAll();
			case 9:
			case 10: {
				menuSprite.mirrored = true;
				drawSelectScreen();
				if ((keys & ~lastKeys & 0x200000) != 0) {
					trainingMenu = false;
					gameMode = 5;
					playSound(1, 1, 100, 10);
					stopMusic();
					if ((unlockFlags & 4) != 0) {
						unlockFlags &= ~4;
					}
					if ((unlockFlags & 8) != 0) {
						unlockFlags &= ~8;
					}
					saveSettings();
					return;
				}
				if (cheatKeys && (keys & ~lastKeys & 0x40000) != 0) {
					unlockFlags = 0;
				}
				action = 0;
				if (gameMode == 10 && gameType != 1 && gameType != 5) {
					// the opponent cursor walks to the preselected character
					if (gameMode == 10 && (gameType == 0 || gameType == 1 || gameType == 2) && (frameCount & 3) == 0) {
						if (characters[1] == step) {
							selectedCharacter = characters[1];
							action = 2 + palettes[1];
						} else {
							step = characters[1];
						}
					}
				} else {
					if (autoSelect || (keys & ~lastKeys & 0x8203) != 0) {
						action = 1;
						scratch = step;
						step = step > 3 ? step - 4 : step + 4;
						if (step == 5 && (unlockFlags & 1) != 0) {
							step = 4;
						}
						if (step == 6 && (unlockFlags & 2) != 0) {
							step = 7;
						}
					}
					if (autoSelect || (keys & ~lastKeys & 0x804) != 0) {
						step = step != 0 && step != 4 ? step - 1 : step + 3;
						if (step == 6 && (unlockFlags & 2) != 0) {
							step--;
						}
						if (step == 5 && (unlockFlags & 1) != 0) {
							step--;
						}
						action = 1;
						if (gameType == 1) {
							for (index = 0; index < 3; index++) {
								if (gameMode != 9 && gameMode != 10) {
									if ((clearedMask & 1 << step) == 0 && (step != 6 || (unlockFlags & 2) == 0)
											&& (step != 5 || (unlockFlags & 1) == 0)) {
										break;
									}
									step = step / 4 * 4 + (step - 1 + 4) % 4;
								}
							}
						}
					}
					if (autoSelect || (keys & ~lastKeys & 0x2008) != 0) {
						step = step != 3 && step != 7 ? step + 1 : step - 3;
						if (step == 5 && (unlockFlags & 1) != 0) {
							step++;
						}
						if (step == 6 && (unlockFlags & 2) != 0) {
							step++;
						}
						action = 1;
						if (gameType == 1) {
							for (index = 0; index < 3; index++) {
								if (gameMode != 9 && gameMode != 10) {
									if ((clearedMask & 1 << step) == 0 && (step != 6 || (unlockFlags & 2) == 0)
											&& (step != 5 || (unlockFlags & 1) == 0)) {
										break;
									}
									step = step / 4 * 4 + (step + 1) % 4;
								}
							}
						}
					}
					autoSelect = false;
					if ((keys & ~lastKeys & 0x401010) != 0) {
						action = 2;
					} else if ((keys & ~lastKeys & 0x20020) != 0) {
						action = 3;
					}
					if (action > 1 && (unlockFlags & 4) != 0 || action > 1 && (unlockFlags & 8) != 0) {
						int chosen = action;
						stopMusic();
						if ((unlockFlags & 4) != 0) {
							unlockFlags &= ~4;
						}
						if ((unlockFlags & 8) != 0) {
							unlockFlags &= ~8;
						}
						saveSettings();
						action = chosen;
					}
					if (action == 1 && step == 7) {
						selectedCharacter = 0;
					}
				}
				if (action > 1) {
					if (gameType != 1) {
						playSound(1, 1, 100, 10);
					}
					if (gameMode == 9) {
						characters[0] = selectedCharacter;
						palettes[0] = action == 2 ? 0 : 1;
					} else if (gameMode == 10) {
						characters[1] = selectedCharacter;
						palettes[1] = 1 - palettes[0];
						if (gameType == 5) {
							palettes[1] = 2;
						}
						evenFrame = false;
						drawSelectScreen();
					}
					if (gameMode == 9) {
						if (gameType != 0 && gameType != 2) {
							autoSelect = true;
							step = 0;
							gameMode = 10;
						} else {
							gameMode = 11;
						}
						step = 0;
						return;
					}
					for (index = 8; index <= 40; index++) {
						images[index] = null;
					}
					images[9] = null;
					players[0].scriptBytes = null;
					players[0].scriptTable = null;
					images[10] = null;
					players[1].scriptBytes = null;
					players[1].scriptTable = null;
					stopSound();
					System.gc();
					gameMode = 18;
					if (!keepScore) {
						scores[0] = 0;
					}
					scores[1] = 0;
					return;
				}
				break;
			}
			case 11: {
				if (gameType == 0) {
					index = arcadeOrder[stage];
				} else {
					index = stage % 7;
					index = survivalOrder[index];
				}
				if (index >= 9 && index <= 12) {
					if (gameType == 2 && stage >= 7) {
						palettes[1] = 1 - palettes[0];
						characters[1] = usedOpponents[index - 9];
					} else {
						// pick a random opponent that differs from the player and earlier picks
						int opponent = random(0, 5);
						if (opponent == characters[0]) {
							return;
						}
						if (index >= 10 && opponent == usedOpponents[0]) {
							return;
						}
						if (index >= 11 && opponent == usedOpponents[1]) {
							return;
						}
						if (index >= 12 && opponent == usedOpponents[2]) {
							return;
						}
						palettes[1] = 1 - palettes[0];
						characters[1] = opponent;
						usedOpponents[index - 9] = characters[1];
					}
				} else if (index == 13) {
					if (characters[0] == 5 || characters[0] == 6) {
						for (index = 0; index < 5; index++) {
							action = 0;
							while (action < 4 && usedOpponents[action] != index) {
								action++;
							}
							if (action == 4) {
								scratch = index;
								break;
							}
						}
						palettes[1] = 1 - palettes[0];
						characters[1] = scratch;
					} else {
						palettes[1] = 1 - palettes[0];
						characters[1] = characters[0];
					}
				} else {
					characters[1] = index;
					if (characters[1] == characters[0]) {
						palettes[1] = 1 - palettes[0];
					} else {
						palettes[1] = 0;
					}
				}
				if (stage != 0) {
					if (characters[1] != 7 && characters[1] != 8) {
						bonusStage = false;
					} else {
						bonusStage = true;
					}
					if (bonusStage) {
						gameMode = 20;
					} else {
						gameMode = 18;
					}
					if (gameType != 0 && gameType != 2) {
						break;
					}
					saveGame(true, gameType == 0 ? 2 : 3);
					return;
				}
				if (gameType == 0 || gameType == 2) {
					saveGame(true, gameType == 0 ? 2 : 3);
				}
				autoSelect = true;
				step = 0;
				gameMode = 10;
				step = characters[1];
				return;
			}
			case 12:
				gameMode = 13;
				step = 0;
				soundSetting = soundEnabled;
				musicSetting = musicEnabled;
			case 13: {
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				drawText(texts[11], 0, 88, 4, 17);
				gfx.setClip(0, 24, 176, 172);
				drawStage(cameraX, cameraY);
				drawText(texts[14], 1, 24, 28, 20);
				drawText(texts[24 + timeSetting], 1, 152, 28, 24);
				drawText(texts[15], 1, 24, 46, 20);
				drawText(texts[33 + roundsSetting], 1, 152, 46, 24);
				drawText(texts[16], 1, 24, 64, 20);
				drawText(texts[musicSetting ? 29 : 30], 1, 152, 64, 24);
				drawText(texts[17], 1, 24, 82, 20);
				drawText(texts[soundSetting ? 29 : 30], 1, 152, 82, 24);
				drawText(texts[18], 1, 24, 100, 20);
				drawText(texts[extraOption ? 29 : 30], 1, 152, 100, 24);
				drawText(texts[19], 1, 24, 118, 20);
				drawText(texts[fullMeter ? 32 : 31], 1, 152, 118, 24);
				drawText(texts[5], 1, 24, 136, 20);
				drawText(texts[tutorialEnabled ? 29 : 30], 1, 152, 136, 24);
				menuSprite.playAnimation(6);
				menuSprite.drawFrames(0, 30 + step * 18, false);
				menuSprite.setFrameOffset(frameCount % 5 < 2 ? 0 : 1);
				menuSprite.drawFrames(146, 30 + step * 18, false);
				// text index of the selected value, then its width
				int option = 0;
				switch (step) {
					case 0:
						option = 24 + timeSetting;
						break;
					case 1:
						option = 33 + roundsSetting;
						break;
					case 2:
						option = musicSetting ? 29 : 30;
						break;
					case 3:
						option = soundSetting ? 29 : 30;
						break;
					case 4:
						option = extraOption ? 29 : 30;
						break;
					case 5:
						option = fullMeter ? 32 : 31;
						break;
					case 6:
						option = tutorialEnabled ? 29 : 30;
						break;
					default:
						break;
				}
				try {
					option = textWidth(texts[option], 1);
				} catch (Exception ex) {
					System.out.println("Exception found using stringWidth when drawing option screen : " + ex);
				}
				menuSprite.mirrored = false;
				menuSprite.setFrameOffset(frameCount % 5 < 2 ? 0 : 1);
				menuSprite.drawFrames(152 - option + 9, 30 + step * 18, false);
				menuSprite.mirrored = true;
				drawSoftKeys(20, 196);
				if ((keys & ~lastKeys & 0x8002) != 0) {
					step = (step + 1) % 7;
					return;
				}
				if ((keys & ~lastKeys & 0x201) != 0) {
					step = (step - 1 + 7) % 7;
					return;
				}
				if ((keys & ~lastKeys & 0x200000) != 0) {
					stopMusic();
					gameMode = 5;
					return;
				}
				if ((keys & ~lastKeys & 0x400000) != 0) {
					musicEnabled = musicSetting;
					soundEnabled = soundSetting;
					saveSettings();
					stopMusic();
					gameMode = 5;
					return;
				}
				if ((keys & ~lastKeys & 0x381c) != 0) {
					if (step == 0) {
						if ((keys & ~lastKeys & 0x3018) != 0) {
							timeSetting = timeSetting == 4 ? 0 : timeSetting + 1;
							return;
						}
						timeSetting = timeSetting == 0 ? 4 : timeSetting - 1;
						return;
					}
					if (step == 1) {
						if ((keys & ~lastKeys & 0x3018) != 0) {
							roundsSetting = roundsSetting == 2 ? 0 : roundsSetting + 1;
							return;
						}
						roundsSetting = roundsSetting == 0 ? 2 : roundsSetting - 1;
						return;
					}
					if (step == 2) {
						musicSetting = !musicSetting;
						if (!musicSetting) {
							stopSound();
							return;
						}
						break;
					}
					if (step == 3) {
						soundSetting = !soundSetting;
						if (!soundSetting) {
							stopSound();
							return;
						}
						break;
					}
					if (step == 4) {
						extraOption = !extraOption;
						return;
					}
					if (step == 5) {
						fullMeter = !fullMeter;
						return;
					}
					if (step == 6) {
						tutorialEnabled = !tutorialEnabled;
						return;
					}
				}
				break;
			}
			case 14: {
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				gfx.setClip(0, 24, 176, 172);
				drawStage(cameraX, cameraY);
				for (index = 0; index < 9; index++) {
					action = 12 + index * 19;
					effectBoxes[index].drawFrames(action, 212, false);
				}
				gfx.setColor(0);
				gfx.fillRect(0, 196, 176, 24);
				gfx.setClip(0, 8, 176, 220);
				String title = new String(texts[1]).toUpperCase();
				if (listPage > 1) {
					title = new String(texts[3]).toUpperCase();
				}
				drawString(title + " " + new String(texts[109]), 0, 88, 11, 17);
				menuSprite.setDelay(0);
				menuSprite.playAnimation(9);
				menuSprite.palette = 0;
				for (index = listPage * 5; index < listPage * 5 + (5 - listSlide); index++) {
					int y = listSlide * 29 + 16 + 8 + 15 + 8 + (index - listPage * 5) * 29;
					byte character;
					int rank;
					String valueText;
					String nameText;
					if (index < 10) {
						character = scoreCharacters[index];
						rank = index;
						valueText = formatScore(scoreValues[index]);
						nameText = "" + scoreNames[index];
					} else {
						character = winCharacters[index - 10];
						rank = index - 10;
						valueText = "" + (int) winCounts[index - 10] + " "
								+ new String(texts[winCounts[index - 10] > '\u0001' ? 202 : 203]);
						nameText = "" + winNames[index - 10];
					}
					menuSprite.setFrameOffset(character);
					if (character < 4) {
						menuSprite.drawFrames(64 - 34 * (character - 0), y - 34, false);
					} else {
						menuSprite.drawFrames(64 - 34 * (character - 4), y - 34 - 37, false);
					}
					if (rank < 4) {
						drawString("" + (rank + 1) + new String(texts[111 + rank]), 1, 36, y, 20);
					} else {
						drawString("" + (rank + 1) + new String(texts[114]), 1, 36, y, 20);
					}
					drawString(valueText, 1, 67, y, 20);
					drawString(nameText, 1, 123, y, 20);
				}
				if (listPage < 3) {
					drawSoftKeys(110, 85);
				} else {
					drawSoftKeys(110, -1);
				}
				if ((keys & ~lastKeys & 0x200000) != 0) {
					if (returnToModeSelect) {
						modeTitle = new String(texts[1 + gameType]).toUpperCase();
						gameMode = 7;
					} else {
						gameMode = 5;
					}
					returnToModeSelect = false;
					winsInRow = 0;
					return;
				}
				if ((keys & ~lastKeys & 0x400000) != 0) {
					if (listPage < 3) {
						listPage++;
						listSlide = 4;
						return;
					}
					break;
				}
				if (listSlide > 0) {
					listSlide--;
					return;
				}
				break;
			}
			case 15:
				creditLines = loadTexts(1);
				creditLines[1] = (new String(creditLines[1]) + " "
						+ cMIDlet.instance.getAppProperty("MIDlet-Version")).getBytes();
				creditPage = 0;
				gameMode = 16;
				redrawAll();
			case 16:
				gfx.setClip(0, 0, 176, 220);
				drawBackground();
				drawSoftKeys(110, creditPage < 4 ? 85 : -1);
				for (index = 0; index < 11 && index + creditPage * 11 < creditLines.length; index++) {
					drawText(creditLines[index + creditPage * 11], 1, 88, 22 + index * 14, 17);
				}
				if ((keys & ~lastKeys & 0x400008) != 0) {
					if (creditPage < 4) {
						step = 1;
						creditPage++;
						return;
					}
					break;
				}
				if ((keys & ~lastKeys & 0x200000) != 0) {
					gameMode = 5;
					return;
				}
				if ((keys & ~lastKeys & 4) != 0) {
					if (creditPage == 0) {
						gameMode = 5;
						return;
					}
					if (creditPage > 0) {
						creditPage--;
						step = 1;
						return;
					}
				}
				break;
			case 18: {
				menuSprite.mirrored = true;
				freeEffects();
				releaseLoader();
				loadedPak = null;
				System.gc();
				gfx.setClip(0, 8, 176, 220);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				index = characters[0];
				action = characters[1];
				scratch = palettes[0] > 1 ? 1 : palettes[0];
				opponentPalette = palettes[1] > 1 ? 1 : palettes[1];
				characterVariants[0] = (index << 1) + random(0, 2);
				characterVariants[1] = (action << 1) + random(0, 2);
				loadSprite("/SPRITE.pak", 38, characterSprites[index], scratch, 3);
				loadSprite("/SPRITE.pak", 39, characterSprites[action], opponentPalette, 3);
			}
			case 19:
				counter = 0;
				gameMode = 20;
				if (gameType == 2) {
					tutorialAdvanced = false;
					tutorial = false;
				}
				if (tutorial || stage == 1 && tutorialAdvanced) {
					savedPalette = palettes[1];
					palettes[1] = 2;
				}
				if (!bonusStage && !quickLoad && gameType != 6) {
					drawLoading();
					return;
				}
				drawLoadingProgress(0);
				return;
			case 20:
				releaseLoader();
				gameMode = 21;
				step = 0;
				return;
			case 21:
				if (loadPlayer(0, step) > 0) {
					counter++;
					step++;
				} else {
					step = 0;
					gameMode = 22;
				}
				if (!bonusStage && !quickLoad && gameType != 6) {
					drawLoading();
					return;
				}
				if (tutorial) {
					drawLoadingProgress(counter * 3);
					return;
				}
				drawLoadingProgress(counter * 3);
				return;
			case 22:
				if (gameType == 0) {
					if ((unlockFlags & 0x10) == 0) {
						index = arcadeStages[stage][0];
						action = arcadeStages[stage][1];
					} else {
						index = random(0, 4);
						action = random(0, 2) + 1;
						if (index == 0) {
							action++;
						}
					}
				} else {
					index = random(0, 4);
					action = random(0, 2);
				}
				counter++;
				if (tutorial || loadBackground(index, action) > 0) {
					step = 0;
					gameMode = 23;
				}
				if (!bonusStage && !quickLoad && gameType != 6) {
					drawLoading();
					return;
				}
				drawLoadingProgress(40);
				return;
			case 23:
				if (loadPlayer(1, step) > 0) {
					counter++;
					step++;
					if (!bonusStage && !quickLoad && gameType != 6) {
						drawLoading();
						return;
					}
					drawLoadingProgress(counter * 100 / 11);
					return;
				}
				quickLoad = false;
				step = 0;
				gameMode = 26;
				return;
			case 26:
				players[0].frames.animData = animData[0];
				players[0].frames.playAnimation(0);
				players[1].frames.animData = animData[1];
				players[1].frames.playAnimation(0);
				if (fullMeter) {
					players[0].meter = 100;
					players[1].meter = 100;
				} else if (!resumed || roundsPlayed == 0) {
					players[0].meter = 0;
					players[1].meter = 0;
				}
				if (stage == 0 && !resumed) {
					totalTime = 0;
					winsInRow = 0;
					newRecord = false;
				}
				gameMode = 27;
				return;
			case 27:
				players[0].cpuControlled = false;
				players[0].setCharacter(0);
				if (gameType == 4) {
					players[1].cpuControlled = false;
					players[0].setCharacter(1);
					players[1].setCharacter(2);
				} else if (gameType == 5) {
					players[1].cpuControlled = false;
					players[1].setCharacter(3);
				} else {
					players[1].cpuControlled = true;
					players[1].setCharacter(3);
				}
				if (tutorial) {
					players[1].cpuControlled = false;
					players[0].setCharacter(0);
					players[1].setCharacter(3);
				}
				if (gameType == 2) {
					roundsToWin = 1;
				} else {
					roundsToWin = roundsSetting + 1;
				}
				if (gameType == 0) {
					if (stage == 0) {
						players[1].aiBias = arcadeAi[difficulty][stage];
					}
					players[1].aiBias += arcadeAi[difficulty][stage + 1];
				} else if (gameType == 2 || gameType == 1) {
					if (stage == 0) {
						players[1].aiBias = aiLevels[difficulty];
					}
					players[1].aiBias += (100 - aiLevels[difficulty]) / 21;
					if (players[1].aiBias > 100) {
						players[1].aiBias = 100;
					}
				}
				for (index = 0; index < 7; index++) {
					results[index] = 0;
				}
				if (!resumed) {
					roundWins[0] = 0;
					roundWins[1] = 0;
				}
				gameMode = 28;
				return;
			case 28:
				menuDirty = false;
				perfectFlag = false;
				flashTimer = -1;
				flashColor = -1;
				cameraSettled = false;
				cameraX = 72;
				cameraY = -20;
				scrollX = cameraX;
				scrollY = cameraY;
				dirtyFlags = 511;
				statusText = null;
				popupTimer = -1;
				resetCamera();
				step = 0;
				bonusPoints[0] = 0;
				bonusPoints[1] = 0;
				for (index = 0; index < 6; index++) {
					results[index] = 0;
				}
				freezeOwner = null;
				players[0].reset(true);
				players[0].posX = cameraX + 38;
				players[0].posY = 168;
				players[0].facingLeft = true;
				players[0].opponent = players[1];
				players[0].stateId = -1;
				players[0].frames.finished = true;
				if (gameType == 2 && (stage != 0 || roundsPlayed != 0)) {
					// survival carries life over and restores part of it each stage
					players[0].health = carriedLife;
					System.out.println("start : player[0].life : " + players[0].health);
					index = (11 - stage) * 5 * 100 / 100;
					if (index > 0) {
						players[0].health += index;
					}
					if (players[0].health > 100) {
						players[0].health = 100;
					}
				} else {
					players[0].health = 100;
				}
				players[1].reset(true);
				players[1].posX = cameraX + 138;
				players[1].posY = 168;
				players[1].facingLeft = false;
				players[1].opponent = players[0];
				players[1].stateId = -1;
				players[1].frames.finished = true;
				players[1].health = 100;
				players[0].setState(0);
				if (!bonusStage) {
					players[1].setState(0);
				}
				players[0].update();
				if (!bonusStage) {
					players[1].update();
				}
				timeStart = timeLeft = timeLimits[timeSetting];
				drawOrder[0] = players[1];
				drawOrder[1] = players[0];
				if (characters[1] == 7) {
					gameMode = 37;
					return;
				}
				if (characters[1] == 8) {
					gameMode = 40;
					return;
				}
				if (gameType == 0 && stage == 1 && tutorialAdvanced) {
					tutorial = true;
				}
				if (tutorial && (gameType == 0 || gameType == 6)) {
					gameMode = 46;
					savedTimeSetting = timeSetting;
					timeSetting = 4;
					players[1].meter = 0;
					players[0].meter = 0;
					tutorialStep = 0;
					timer = 50;
					startLesson();
					lessonPassed = false;
					players[0].posX = cameraX + 38 + 21;
					players[1].posX = cameraX + 138 - 12;
					if (roundsPlayed == 0) {
						if (stage == 0) {
							tutorialLesson = 5;
							tutorialBasic = true;
							tutorialAdvanced = false;
						} else if (stage == 1) {
							tutorialLesson = 4;
							tutorial = true;
							tutorialBasic = false;
							tutorialAdvanced = true;
						}
						players[1].cpuControlled = false;
						players[0].setCharacter(0);
						players[1].setCharacter(3);
					}
					bannerState = 3;
					return;
				}
				timer = -1;
				gameMode = 29;
				cameraY = -80;
				playMusic(0, 1, 80);
				return;
			case 29:
				finishFrame();
				if (step != 0) {
					players[0].update();
					players[1].update();
				}
				drawScene();
				if (step != 0) {
					drawOrder[0].drawSprite();
					drawOrder[1].drawSprite();
				}
				drawHud();
				// the camera slides down before the round starts
				if (cameraY != -20) {
					cameraY += 2;
				}
				if (cameraY > -40 && step == 0) {
					step = 1;
					timer = 60;
				} else if (cameraY == -20 && !cameraSettled) {
					cameraSettled = true;
				}
				if (step == 0) {
					return;
				}
				if (cheatKeys && (keys & ~lastKeys & 0x40000) != 0) {
					timer = -1;
				}
				if (gameMode == 29) {
					if (timer > 20) {
						gfx.setClip(0, 8, 176, 220);
						bannerSprite.palette = 0;
						bannerSprite.playAnimation(0);
						bannerSprite.setFrameOffset(roundsPlayed);
						if (gameType != 5 && gameType != 2) {
							bannerSprite.drawFrames(88, 102, false);
						}
						drawBanner();
					} else if (timer > 0) {
						gfx.setClip(0, 8, 176, 220);
						bannerSprite.palette = 0;
						bannerSprite.playAnimation(1);
						bannerSprite.drawFrames(88, 102, false);
						drawBanner();
					} else {
						gameMode = 30;
						dirtyFlags = 0;
						if (gameType == 5) {
							timer = 20;
						}
					}
				}
				introPhase = 0;
				return;
			case 30:
			case 46:
				if (gameMode != 46) {
					finishFrame();
					switch (forcedResult) {
						case 0:
							players[1].health = 0;
							forcedResult = -1;
							break;
						case 1:
							players[0].health = 0;
							forcedResult = -1;
							break;
						case 2:
							players[1].health = 0;
							break;
						case 3:
							players[0].health = 0;
							break;
						default:
							break;
					}
				}
				if (tutorialAdvanced && tutorialStep == 2) {
					players[1].meter = 100;
				}
				if (gameType == 5) {
					players[1].meter = 25;
					dirtyFlags |= 8;
				}
				distance = Math.abs(players[0].posX - players[1].posX);
				for (index = 0; index < 2; index++) {
					if (players[index].cpuControlled) {
						if (tutorial) {
							if (tutorialTicks == 30) {
								players[index].applyTrigger();
								tutorialTicks = 0;
							}
							if (timer < 20) {
								tutorialTicks++;
							}
						} else {
							players[index].advanceAI();
						}
					} else if (gameType == 5 && index == 1) {
						players[index].chooseAiAction();
					} else {
						players[index].updateDirectionHistory();
					}
				}
				updateCamera();
				if (players[0].actionCode != 0 && players[0].inputCursor < 0) {
					drawOrder[0] = players[0];
					drawOrder[1] = players[1];
				} else if (players[1].actionCode == 0 && players[0].inputCursor < 0) {
					if (drawOrder[1] == players[0] && players[1].frames.polyCount > 0) {
						drawOrder[0] = players[0];
						drawOrder[1] = players[1];
					} else if (drawOrder[1] == players[1] && players[0].frames.polyCount > 0) {
						drawOrder[0] = players[1];
						drawOrder[1] = players[0];
					}
				} else {
					drawOrder[0] = players[1];
					drawOrder[1] = players[0];
				}
				updatePlayer(players[0]);
				updatePlayer(players[1]);
				if (players[0].collideBoxes(players[1].frames, true, true) == -1) {
					players[0].resultCode = 2;
					players[1].resultCode = 2;
				} else if (players[1].collideBoxes(players[0].frames, true, true) == -1) {
					players[0].resultCode = 2;
					players[1].resultCode = 2;
				}
				if (freezeOwner == null) {
					players[0].update();
					players[1].update();
				} else if (freezeOwner == players[0]) {
					players[0].update();
				} else if (freezeOwner == players[1]) {
					players[1].update();
				}
				if (gameMode == 30 && secondElapsed && freezeOwner == null) {
					timeLeft--;
					dirtyFlags |= 0x40;
				}
				drawScene();
				if (gameMode == 46) {
					if (tutorialBasic) {
						if (tutorialStep < 2) {
							players[0].meter = 0;
							players[1].meter = 0;
						}
						if (tutorialStep == 2 && players[0].meter > 25) {
							players[0].meter = 25;
						} else if (tutorialStep == 3 && players[0].meter > 50) {
							players[0].meter = 50;
						} else if (tutorialStep == 4 && players[0].meter > 100) {
							players[0].meter = 100;
						}
					}
					if (timer >= 20) {
						bannerState = 3;
					}
					if (timer < lessonDelay && timer >= 20 && lessonPassed) {
						if ((timer & 3) == 0) {
							drawText(texts[76], 0, 88, 45, 17);
						}
						if (timer == 20) {
							lessonPassed = false;
							startLesson();
							nextLesson();
							if (gameMode != 46) {
								return;
							}
						}
					}
					if (timer < 20) {
						if (tutorialBasic) {
							if (timer == 19) {
								tempText = texts[184 + tutorialStep];
								if (tutorialStep < 2) {
									wrapText(tempText, 1, 121, 60);
								} else {
									wrapText(tempText, 1, 160, 60);
								}
							}
							drawText(texts[182], 0, 88, 39, 17);
							drawWrapped(wrapLines, wrapCount, 1, 8, 59, 20);
						} else if (tutorialAdvanced) {
							if (timer == 19) {
								tempText = texts[189 + tutorialStep];
								if (tutorialStep == 0) {
									wrapText(tempText, 1, 115, 60);
								} else if (tutorialStep == 1) {
									wrapText(tempText, 1, 175, 60);
								} else {
									wrapText(tempText, 1, 160, 60);
								}
							}
							drawText(texts[183], 0, 88, 39, 17);
							if (tutorialStep == 1) {
								drawWrapped(wrapLines, wrapCount, 1, 1, 59, 20);
							} else {
								drawWrapped(wrapLines, wrapCount, 1, 8, 59, 20);
							}
							if (tutorialStep == 0) {
								hudSprite.playAnimation(9);
								hudSprite.setDelay(0);
								hudSprite.drawFrames(137, 81, false);
								hudSprite.drawFrames(137 + hudSprite.frameWidth + 3, 81, false);
							}
							players[0].meter = 0;
						}
					}
					bannerState = 2;
					bannerState |= 1;
					hudOverlay = true;
				}
				drawOrder[0].drawSprite();
				drawOrder[1].drawSprite();
				if (gameMode == 46) {
					if (tutorialBasic && (tutorialStep == 2 || tutorialStep == 3 || tutorialStep == 4)
							&& drawOrder[1].stateId == drawOrder[1].stateIds[1]) {
						drawOrder[1].meter = tutorialStep == 2 ? 25 : tutorialStep == 3 ? 50 : 100;
						dirtyFlags |= 4;
					}
					if (timer < 20) {
						for (int i = 0; i < 9; i++) {
							if (lessonChecks[i]) {
								lessonPassed = true;
								bannerState = 3;
								if (lessonChecks[4]) {
									lessonDelay = 140;
								} else if (lessonChecks[5]) {
									lessonDelay = 70;
								} else {
									lessonDelay = 60;
								}
								tutorialCount++;
								if (tutorialCount == 9) {
									tutorialEnabled = false;
								}
								timer = lessonDelay;
							}
						}
						if ((keys & ~lastKeys & 0x400000) != 0) {
							nextLesson();
							players[0].inputCursor = -1;
							players[0].frameTimer = -1;
							freezeOwner = null;
							drawHud();
							return;
						}
						if ((keys & ~lastKeys & 0x200000) != 0) {
							skipTutorial(true);
							hitSlotA = -1;
							hitSlotB = -1;
							return;
						}
					}
				}
				updateEffects();
				drawOrder[0].applyMovement();
				drawOrder[1].applyMovement();
				if (repositionPlayer) {
					repositionPlayer = false;
					players[0].posX = cameraX + 38 + 21;
				}
				drawHud();
				if (gameMode != 46) {
					if (gameType == 5) {
						// training: no clock and life refills
						timeLeft = -1;
						if (players[0].health < 20) {
							players[0].health = 100;
							dirtyFlags |= 1;
						}
						if (players[1].health < 20) {
							players[1].health = 100;
							dirtyFlags |= 2;
							return;
						}
						break;
					}
					if (timeSetting != 4 && timeLeft <= 0 || players[0].health <= 0 || players[1].health <= 0) {
						if (timeSetting != 4 && timeLeft <= 0) {
							step = 1;
						} else {
							step = 0;
						}
						players[0].reset(false);
						players[1].reset(false);
						hitSlotA = -1;
						hitSlotB = -1;
						statusText = null;
						popupTimer = -1;
						if (step == 0) {
							flashColor = 16711680;
							flashTimer = -1;
							freezeOwner = this;
						}
						if (players[0].health < players[1].health) {
							winner = 1;
							roundWins[1]++;
							players[1].roundResult = 1;
							drawOrder[0] = players[1];
							drawOrder[1] = players[0];
							if (step == 1) {
								players[0].roundResult = 3;
							} else {
								players[0].roundResult = 2;
								if (players[1].health == 100 && !players[1].cpuControlled) {
									results[6]++;
									if (results[6] == 2) {
										results[2] = 3600;
									} else {
										results[2] = 900;
									}
								}
							}
						} else if (players[0].health > players[1].health) {
							winner = 0;
							roundWins[0]++;
							players[0].roundResult = 1;
							drawOrder[0] = players[0];
							drawOrder[1] = players[1];
							if (gameType == 2) {
								carriedLife = players[0].health;
							}
							if (step == 1) {
								players[1].roundResult = 3;
							} else {
								players[1].roundResult = 2;
								if (players[0].health == 100 && !players[0].cpuControlled) {
									results[6]++;
									if (results[6] == 2) {
										results[2] = 3600;
									} else {
										results[2] = 900;
									}
								}
							}
						} else {
							winner = -1;
							if (players[0].health > 0) {
								players[0].roundResult = 3;
								players[1].roundResult = 3;
							} else {
								players[0].roundResult = 2;
								players[1].roundResult = 2;
							}
						}
						if (step == 1) {
							freezeOwner = null;
							flashColor = -1;
							flashTimer = -1;
							for (index = 0; index < 2; index++) {
								players[index].frameTimer = -1;
								players[index].update();
								players[index].inputCursor = -1;
								if ((players[index].inputFlags & 0x10000) != 0) {
									players[index].setState(players[index].stateIds[1]);
								}
							}
						}
						dirtyFlags |= 0x30;
						if (step == 0) {
							timer = 50;
						} else {
							timer = 60;
						}
						gameMode = 32;
						return;
					}
				}
				break;
			case 32:
				if (step == 0 && flashColor != -1) {
					flashColor = flashColor == 16711680 ? 16777215 : 16711680;
				}
				drawScene();
				drawOrder[0].drawSprite();
				drawOrder[1].drawSprite();
				drawHud();
				if (step == 0 && flashColor != -1) {
					if (timer < 25 && perfectFlag) {
						if (timer % 4 < 2) {
							gfx.setClip(0, 8, 176, 220);
							drawText(texts[211], 0, 88, 54, 17);
						}
						flashColor = 16711680;
					}
					if (timer < 40) {
						if (timer == 39) {
							playSound(1, 1, 100, 10);
						}
						gfx.setClip(0, 8, 176, 220);
						bannerSprite.palette = 0;
						bannerSprite.playAnimation(2);
						bannerSprite.setFrameOffset(0);
						bannerSprite.drawFrames(88, 102, false);
					}
					if (timer < 30) {
						if (timer == 29) {
							playSound(1, 1, 100, 10);
						}
						gfx.setClip(0, 8, 176, 220);
						bannerSprite.palette = 0;
						bannerSprite.playAnimation(2);
						bannerSprite.setFrameOffset(1);
						bannerSprite.drawFrames(88, 102, false);
					}
					if (timer < 0) {
						timer = 30;
						flashColor = -1;
						freezeOwner = null;
						if (players[0].roundResult == 1) {
							playMusic(3, 1, 100);
							return;
						}
						playMusic(4, 1, 100);
						return;
					}
				} else if (step != 0 && timer == 59) {
					playMusic(4, 1, 100);
				}
				if (flashColor == -1) {
					players[0].update();
					players[1].update();
					if (pendingReset != -1) {
						players[0].setState(players[0].stateIds[1]);
						players[1].setState(players[1].stateIds[1]);
						pendingReset = -1;
						hitSlotA = -1;
						hitSlotB = -1;
					}
					if (results[2] != 0 && timer < 15) {
						gfx.setClip(0, 0, 176, 204);
						drawText(texts[60], 0, 88, 102, 33);
					} else if (step == 0 && timer > 15 || step == 1 && timer < 30) {
						gfx.setClip(0, 0, 176, 204);
						if (winner == 0) {
							drawText(texts[61], 0, 88, 102, 33);
						} else if (winner == 1) {
							drawText(texts[62], 0, 88, 102, 33);
						} else {
							drawText(texts[59], 0, 88, 102, 33);
						}
					}
				}
				if (step == 1 && timer > 30) {
					gfx.setClip(0, 0, 176, 204);
					drawText(texts[58], 0, 88, 102, 33);
				}
				if (cheatKeys && (keys & ~lastKeys & 0x40000) != 0) {
					flashColor = -1;
					timer = -1;
				}
				if (flashColor == -1 && timer < 0) {
					step = 1;
					counter = 0;
					scoreAdded = false;
					if (gameType != 0 && gameType != 1 && gameType != 2 || winner != 0) {
						gameMode = 33;
					} else {
						// round won by the player: tally life, time, perfect and combo bonuses
						gameMode = 45;
						results[0] = players[winner].health * 55;
						results[1] = timeLeft <= 0 ? 0 : timeLeft * 60;
						results[3] = bonusPoints[winner];
						results[4] = 0;
						for (index = 0; index < 4; index++) {
							results[4] += results[index];
						}
						if (results[4] >= 19000) {
							results[5] = 5;
						} else if (results[4] >= 16000) {
							results[5] = 4;
						} else if (results[4] >= 13000) {
							results[5] = 3;
						} else if (results[4] >= 11000) {
							results[5] = 2;
						} else if (results[4] >= 8000) {
							results[5] = 1;
						} else {
							results[5] = 0;
						}
					}
				}
				finishFrame();
				return;
			case 33:
				if (winner == 0 || winner == 1) {
					roundsPlayed++;
				}
				switch (forcedResult) {
					case 2:
						roundWins[0] = (byte) roundsToWin;
						break;
					case 3:
						roundWins[1] = (byte) roundsToWin;
						break;
					default:
						break;
				}
				if (roundWins[0] < roundsToWin && roundWins[1] < roundsToWin && !bonusStage) {
					gameMode = 28;
				} else {
					gameMode = 34;
				}
				totalTime += timeStart - timeLeft;
				if (winner == 0) {
					winsInRow++;
				}
				if (gameType == 0 || gameType == 2) {
					saveGame(true, gameType == 0 ? 2 : 3);
				}
				players[0].frames.playAnimation(0);
				players[1].frames.playAnimation(0);
				return;
			case 34:
				switch (forcedResult) {
					case 2:
						roundWins[0] = (byte) roundsToWin;
						if (gameType == 0) {
							stage = 8;
						}
						forcedResult = -1;
						break;
					case 3:
						roundWins[1] = (byte) roundsToWin;
						forcedResult = -1;
						break;
					default:
						break;
				}
				if (gameType == 0) {
					if (roundWins[0] < roundsToWin && !bonusStage) {
						if (continues > 0) {
							gameMode = 35;
							continues--;
							roundWins[1] = 0;
							roundWins[0] = 0;
							roundsPlayed = 0;
							saveGame(true, 2);
						} else {
							saveGame(false, 2);
							nextState = 36;
							timer = 40;
							gameMode = 47;
						}
						step = 0;
					} else {
						stage++;
						if (stage == 1 && tutorialEnabled) {
							tutorial = true;
						}
						if (stage == 9) {
							completedDifficulty = difficulty;
							if (gameType == 0) {
								saveGame(false, 2);
								dialogCursor = 0;
								nextState = endingState();
								if (nextState == -1) {
									if (difficulty < 2) {
										nextState = 53;
									} else {
										nextState = 54;
									}
								}
								gameMode = 47;
							}
						} else {
							gameMode = 11;
							step = 0;
						}
					}
				} else if (gameType == 2) {
					if (roundWins[0] >= roundsToWin) {
						stage++;
						gameMode = 11;
						step = 0;
					} else {
						nextState = 36;
						timer = 40;
						gameMode = 47;
					}
				} else if (gameType == 1) {
					gameMode = 47;
					if (roundWins[0] >= roundsToWin) {
						clearedMask |= 1 << characters[1];
						// all regular opponents beaten, plus the unlocked hidden ones
						if ((clearedMask & 0x1f) == 31 && ((clearedMask & 0x20) != 0 ? 1 : 0) == ((unlockFlags & 1) == 0 ? 1 : 0)
								&& ((clearedMask & 0x40) != 0 ? 1 : 0) == ((unlockFlags & 2) == 0 ? 1 : 0)) {
							completedDifficulty = difficulty;
							nextState = endingState();
						} else {
							nextState = 8;
						}
					} else {
						nextState = 36;
						timer = 40;
					}
				}
				roundWins[0] = 0;
				roundWins[1] = 0;
				roundsPlayed = 0;
				if (gameMode != 47) {
					images[10] = null;
					images[39] = null;
					images[37] = null;
					players[1].scriptBytes = null;
					players[1].scriptTable = null;
					clearPlayer(1);
					animData[1].clear();
					System.gc();
					return;
				}
				break;
			case 35:
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				gfx.setColor(16777215);
				menuSprite.mirrored = true;
				menuSprite.palette = palettes[0];
				menuSprite.playAnimation(17);
				menuSprite.setFrameOffset(characters[0]);
				menuSprite.drawFrames(88, 120, false);
				drawSoftKeys(-1, 86);
				drawString(new String(texts[91]) + "=" + (continues + 1), 1, 88, 104, 17);
				drawText(texts[90], 1, 88, 122, 17);
				drawText(texts[158], 1, 78, 152, 20);
				drawText(texts[159], 1, 78, 170, 20);
				menuSprite.playAnimation(6);
				menuSprite.drawFrames(52, 152 + step * 18, false);
				if ((keys & ~lastKeys & 0x201) != 0) {
					step = step == 1 ? 0 : 1;
				}
				if ((keys & ~lastKeys & 0x8002) != 0) {
					step = step == 1 ? 0 : 1;
					return;
				}
				if ((keys & ~lastKeys & 0x401010) != 0) {
					if (step == 1) {
						saveGame(false, 2);
						completedDifficulty = -1;
						nextState = 36;
						timer = 40;
						gameMode = 47;
					} else {
						gameMode = 18;
					}
					playSound(1, 1, 100, 10);
					System.gc();
					return;
				}
				break;
			case 36:
				keepScore = false;
				if (timer >= 0) {
					gfx.setClip(0, 8, 176, 212);
					gfx.setColor(0);
					gfx.fillRect(0, 8, 176, 212);
					gfx.setColor(16777215);
					drawText(texts[89], 1, 88, 110, 3);
				}
				saveGame(false, gameType == 0 ? 2 : 3);
				if (timer >= 0 && (keys & ~lastKeys & 0x1030) == 0) {
					break;
				}
				if (gameMode != 55 && gameMode != 56) {
					if (gameType == 0 && isHighScore(scores[0]) || gameType == 2 && isWinRecord(winsInRow)) {
						gameMode = 51;
					} else {
						if (returnToModeSelect) {
							modeTitle = new String(texts[1 + gameType]).toUpperCase();
							gameMode = 7;
						} else {
							gameMode = 5;
						}
						returnToModeSelect = false;
						winsInRow = 0;
					}
				}
				if (gameType == 1) {
					gameMode = 9;
					return;
				}
				break;
			case 37:
			case 40:
				players[0].frames.playAnimation(0);
				players[0].palette = 0;
				for (index = 0; index < 4; index++) {
					players[1].abilityFlags[index] = 0;
				}
				for (index = 0; index < 4; index++) {
					players[1].damageTable[index] = 0;
				}
				for (index = 0; index < 4; index++) {
					players[1].attackFrames[index][0] = -10;
					players[1].attackFrames[index][1] = -10;
				}
				for (index = 0; index < 13; index++) {
					players[1].chanceTable[index] = 0;
				}
				dirtyFlags = 511;
				timeLeft = 30;
				timeStart = 30;
				targetsSpawned = 0;
				targetsHit = 0;
				bonusStarted = false;
				spawnInterval = 40;
				targetSpeed = 3;
				hitStreak = 0;
				missCount = 0;
				lastMissCount = 0;
				timer = 60;
				if (gameMode == 37) {
					gameMode = 38;
					return;
				}
				gameMode = 41;
				return;
			case 38: {
				distance = 88;
				players[1].posX = players[0].posX + distance;
				AnimPlayer frames = players[1].frames;
				players[1].facingLeft = false;
				frames.mirrored = false;
				if (players[0].cpuControlled) {
					players[0].advanceAI();
				} else {
					players[0].updateDirectionHistory();
				}
				players[1].palette = 0;
				drawScene();
				updateEffects();
				players[0].drawSprite();
				updatePlayer(players[0]);
				action = countHits(players[0].frames);
				if (freezeOwner == null) {
					players[0].update();
					players[0].charge = 0;
					players[0].meter = 0;
				} else if (freezeOwner == players[0]) {
					players[0].update();
					players[0].charge = 0;
					players[0].meter = 0;
				}
				if (timer == 60 && !bonusStarted) {
					playMusic(0, 1, 80);
				} else if (timer > 20 && !bonusStarted) {
					drawString(new String(texts[64]), 0, 88, 102, 33);
				} else if (timer > 0 && !bonusStarted) {
					gfx.setClip(0, 8, 176, 220);
					bannerSprite.palette = 0;
					bannerSprite.playAnimation(1);
					bannerSprite.drawFrames(88, 102, false);
				} else if (timer == 0) {
					if (!bonusStarted) {
						bonusStarted = true;
					}
					timer = spawnInterval;
					if (random(0, 100) > 50) {
						spawnTarget(players[1], cameraX + 176, 168 - random(30, 70), targetSpeed, random(-5, 2), 0, 1, 55);
					} else {
						spawnTarget(players[1], cameraX + 176, 168 - random(70, 110), targetSpeed, random(-5, 1), 0, 1, 55);
					}
					targetsSpawned++;
				}
				// misses slow the spawning down and the targets too
				if (missCount != lastMissCount) {
					spawnInterval += (missCount - lastMissCount) * 4;
					if (spawnInterval > 40) {
						spawnInterval = 40;
					}
					lastMissCount = missCount;
				}
				if (missCount >= 4) {
					if (targetSpeed > 3) {
						targetSpeed--;
					}
					lastMissCount = missCount %= 4;
				}
				if (action > 0) {
					targetsHit += action;
					spawnInterval -= action * 4;
					if (spawnInterval < 10) {
						spawnInterval = 10;
					}
					hitStreak += action;
					if (hitStreak >= 4) {
						if (targetSpeed < 6) {
							targetSpeed++;
						}
						hitStreak %= 4;
					}
					showPopup(0, targetsHit > 1 ? 72 : 71);
				}
				if (bonusStarted && secondElapsed && timeLeft > 0) {
					timeLeft--;
					dirtyFlags |= 0x40;
				}
				drawHud();
				if (timer > 0 && !bonusStarted) {
					drawBanner();
				}
				if (cheatKeys && (keys & ~lastKeys & 0x40000) != 0) {
					timeLeft = 0;
				}
				if (timeLeft <= 0) {
					for (index = 0; index < 12; index++) {
						if (effectFlags[index] == 55) {
							effectBoxes[index].playAnimation(effectAnimId[index]);
							effectFlags[index] &= ~4;
							effectVelX[index] = 0;
							effectVelY[index] = 0;
						}
					}
					playMusic(3, 1, 100);
					players[0].reset(false);
					players[0].roundResult = 1;
					step = 1;
					counter = 0;
					scoreAdded = false;
					gameMode = 39;
					results[0] = targetsHit;
					results[1] = targetsHit * 100 / targetsSpawned;
					results[2] = targetsHit == targetsSpawned ? 1200 : 0;
					results[3] = targetsHit * 2000 + results[2];
					if (results[3] >= 19000) {
						results[4] = 5;
					} else if (results[3] >= 16000) {
						results[4] = 4;
					} else if (results[3] >= 13000) {
						results[4] = 3;
					} else if (results[3] >= 11000) {
						results[4] = 2;
					} else if (results[3] >= 8000) {
						results[4] = 1;
					} else {
						results[4] = 0;
					}
				}
				finishFrame();
				return;
			}
			case 39:
			case 42:
				players[1].health = -1;
				drawScene();
				players[0].drawSprite();
				players[0].update();
				updateEffects();
				if (step < 4) {
					waitTime = currentTime + 5000L;
					if (step == 1 && counter < results[0]) {
						counter++;
					} else if (step == 2 && counter < results[1]) {
						counter += 2;
					} else if (step > 2 && counter < results[step - 1]) {
						counter += 500;
					} else {
						step++;
						if (step != 5) {
							counter = 0;
						} else {
							counter = 40;
							scores[0] += results[3];
							dirtyFlags = 511;
							scoreAdded = true;
						}
					}
				} else if (counter - 16 > 0) {
					counter -= 16;
				} else {
					counter = 0;
				}
				gfx.setClip(0, 8, 176, 220);
				for (index = 0; index < 4; index++) {
					if (index == 0 && gameMode == 39) {
						drawText(texts[98], 1, 24, 56 + index * 15, 20);
					} else if (index == 0 && gameMode == 42) {
						drawText(texts[99], 1, 24, 56 + index * 15, 20);
					} else {
						drawText(texts[99 + index], 1, 24, 56 + index * 15, 20);
					}
					if (index == step - 1 && step < 4) {
						action = counter;
					} else if (index > step - 1) {
						action = 0;
					} else {
						action = results[index];
					}
					if (index == 1) {
						drawString("" + action + "%", 1, 152, 56 + index * 15, 24);
					} else {
						drawString("" + action, 1, 152, 56 + index * 15, 24);
					}
				}
				if (step == 4) {
					index = results[4];
					drawText(texts[97], 1, 24, 116, 20);
					drawText(texts[103 + index], 0, 152 + counter, 120, 24);
					bannerSprite.playAnimation(14);
					bannerSprite.setFrameOffset(index);
					bannerSprite.drawFrames(152 + counter + 5, 117, false);
					if (counter == 0 && (currentTime > waitTime || (keys & ~lastKeys & 0x409000) != 0)) {
						if (!scoreAdded) {
							scores[0] += results[3];
							scoreAdded = true;
						}
						gameMode = 33;
					}
				} else if ((keys & ~lastKeys & 0x9000) != 0) {
					step = 4;
					counter = 0;
					timer = -1;
					dirtyFlags = 511;
				}
				drawHud();
				drawOverlay(false, true);
				return;
			case 41:
				distance = 88;
				players[1].posX = players[0].posX + distance;
				players[1].facingLeft = false;
				players[1].frames.mirrored = true;
				if (players[0].cpuControlled) {
					players[0].advanceAI();
				} else {
					players[0].updateDirectionHistory();
				}
				drawScene();
				players[0].drawSprite();
				updateEffects();
				players[1].palette = 0;
				updatePlayer(players[0]);
				index = countGroundHits(players[0].frames);
				if (freezeOwner == null) {
					players[0].update();
					players[0].charge = 0;
					players[0].meter = 0;
				} else if (freezeOwner == players[0]) {
					players[0].update();
					players[0].charge = 0;
					players[0].meter = 0;
				}
				if (timer == 60 && !bonusStarted) {
					playMusic(0, 1, 100);
				} else if (timer > 20 && !bonusStarted) {
					drawText(texts[64], 0, 88, 102, 33);
				} else if (timer > 0 && !bonusStarted) {
					gfx.setClip(0, 8, 176, 220);
					bannerSprite.palette = 0;
					bannerSprite.playAnimation(1);
					bannerSprite.drawFrames(88, 102, false);
				} else if (timer == 0) {
					if (!bonusStarted) {
						bonusStarted = true;
					}
					if (spawnInterval > 10) {
						spawnInterval--;
					}
					timer = spawnInterval;
					if (random(0, 100) > 50) {
						spawnTarget(players[1], cameraX + 176, 168, random(2, 4), 0, 0, 3, 55);
					} else {
						spawnTarget(players[1], cameraX + 176, 168, random(1, 3), 0, 2, 4, 55);
					}
					targetsSpawned++;
				}
				if (index > 0) {
					targetsHit += index;
					spawnInterval--;
					showPopup(0, targetsHit > 1 ? 73 : 70);
				}
				if (bonusStarted && secondElapsed && timeLeft > 0) {
					timeLeft--;
					dirtyFlags |= 0x40;
				}
				drawHud();
				if (timer > 0 && !bonusStarted) {
					drawBanner();
				}
				if (cheatKeys && (keys & ~lastKeys & 0x40000) != 0) {
					timeLeft = 0;
				}
				if (timeLeft <= 0) {
					for (index = 0; index < 12; index++) {
						if (effectFlags[index] == 55) {
							effectBoxes[index].playAnimation(effectAnimId[index]);
							effectFlags[index] &= ~4;
							effectVelX[index] = 0;
							effectVelY[index] = 0;
						}
					}
					playMusic(3, 1, 100);
					players[0].reset(false);
					players[0].roundResult = 1;
					step = 1;
					counter = 0;
					scoreAdded = false;
					gameMode = 42;
					results[0] = targetsHit;
					results[1] = targetsHit * 100 / targetsSpawned;
					results[2] = targetsHit == targetsSpawned ? 1200 : 0;
					results[3] = targetsHit * 2000 + results[2];
					if (results[3] >= 19000) {
						results[4] = 5;
					} else if (results[3] >= 16000) {
						results[4] = 4;
					} else if (results[3] >= 13000) {
						results[4] = 3;
					} else if (results[3] >= 11000) {
						results[4] = 2;
					} else if (results[3] >= 8000) {
						results[4] = 1;
					} else {
						results[4] = 0;
					}
				}
				finishFrame();
				return;
			case 45:
				drawScene();
				drawOrder[0].drawSprite();
				drawOrder[1].drawSprite();
				players[0].update();
				players[1].update();
				if (step < 5) {
					waitTime = currentTime + 5000L;
					if (counter + 500 < results[step - 1]) {
						counter += 500;
					} else {
						step++;
						if (step != 5) {
							counter = 0;
						} else {
							counter = 40;
						}
						if (step == 2) {
							dirtyFlags = 511;
						} else if (step == 4) {
							dirtyFlags = 511;
						} else if (step == 5) {
							scores[0] += results[4];
							dirtyFlags = 511;
							scoreAdded = true;
						}
					}
				} else if (counter - 16 > 0) {
					counter -= 16;
				} else {
					counter = 0;
				}
				gfx.setClip(0, 0, 176, 204);
				for (index = 0; index < 5; index++) {
					drawText(texts[92 + index], 1, 24, 56 + index * 15, 20);
					if (index == step - 1 && step < 5) {
						action = counter;
					} else if (index > step - 1) {
						action = 0;
					} else {
						action = results[index];
					}
					drawString("" + action, 1, 152, 56 + index * 15, 24);
				}
				if (step == 5) {
					index = results[5];
					drawText(texts[97], 1, 24, 131, 20);
					drawString(new String(texts[103 + index]), 0, 152 + counter, 135, 24);
					gfx.setClip(0, 0, 176, 204);
					bannerSprite.palette = 0;
					bannerSprite.playAnimation(14);
					bannerSprite.setFrameOffset(index);
					bannerSprite.drawFrames(152 + counter + 5, 130, false);
					if (counter == 0 && (currentTime > waitTime || (keys & ~lastKeys & 0x409000) != 0)) {
						gameMode = 33;
					}
					savedScore = scores[0];
				} else if ((keys & ~lastKeys & 0x9000) != 0) {
					step = 5;
					counter = 0;
					timer = -1;
					if (!scoreAdded) {
						scores[0] += results[4];
					}
					dirtyFlags = 511;
				}
				drawHud();
				drawOverlay(false, true);
				return;
			case 47:
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				drawProgress(10);
				timeSetting = savedTimeSetting;
				releaseLoader();
				gameMode = 4;
				step = 0;
				return;
			case 50:
			case 64: {
				// yes/no dialog drawn over the previous screen
				if ((keys & ~lastKeys & 0x8002) != 0) {
					dialogCursor = (dialogCursor + 1) % 2;
				} else if ((keys & ~lastKeys & 0x201) != 0) {
					dialogCursor--;
					if (dialogCursor < 0) {
						dialogCursor = 1;
					}
				} else if ((keys & ~lastKeys & 0x601010) != 0) {
					if (dialogCursor == 0 && (keys & ~lastKeys & 0x200000) == 0) {
						if (gameMode == 50) {
							gameMode = -1;
						} else {
							nextState = -1;
							gameMode = 47;
						}
						freezeOwner = null;
						playSound(1, 1, 100, 10);
					} else if (dialogCursor == 1 || (keys & ~lastKeys & 0x200000) != 0) {
						if (previousState == 2 || previousState == 3) {
							dialogStep = 0;
							redrawFrames = 0;
							redrawAll();
						}
						gameMode = previousState;
						previousState = savedState;
						return;
					}
				}
				if (redrawUnderlay) {
					redrawFrames = 0;
					if (previousState == 6) {
						drawMainMenu();
					} else if (previousState == 2) {
						drawPauseMenu();
						dirtyFlags = 511;
					} else if (previousState == 3) {
						drawTrainingPauseMenu();
						dirtyFlags = 511;
					}
					redrawUnderlay = false;
				}
				if (dialogStep == 1) {
					gfx.setColor(0);
					if (gameMode == 50) {
						gfx.fillRect(0, 152, 176, 16);
					} else {
						gfx.fillRect(0, 143, 176, 35);
					}
				}
				if (dialogStep >= 2) {
					gfx.setColor(0);
					if (gameMode != 50 && gameMode != -1) {
						gfx.fillRect(0, 123, 176, 73);
					} else {
						gfx.fillRect(0, 132, 176, 54);
					}
				}
				if (dialogStep >= 3) {
					if (gameMode != 50 && gameMode != -1) {
						tempText = texts[161];
					} else {
						tempText = texts[160];
					}
					int top = gameMode != 50 && gameMode != -1 ? 133 : 142;
					wrapText(tempText, 1, 116, 54);
					drawWrapped(wrapLines, wrapCount, 1, 12, top, 20);
					drawText(texts[158], 1, 136, top, 20);
					drawText(texts[159], 1, 136, top + 19, 20);
					gfx.setColor(16777215);
					drawCursor(123, top + 9 + dialogCursor * 19);
					tempText = null;
					drawOverlay(true, true);
				}
				dialogStep++;
				return;
			}
			case 51: {
				computeTime();
				timeText = new String(texts[116]) + twoDigits(timeHours) + new String(texts[115])
						+ twoDigits(timeMinutes) + new String(texts[115]) + twoDigits(timeSeconds);
				winsText = new String(texts[117]) + winsInRow;
				new StringBuffer().append(new String(texts[118])).append(formatScore(scoreValues[0])).toString();
				if (gameType == 0 && scores[0] > scoreValues[0]) {
					newRecord = true;
					new StringBuffer().append(new String(texts[118])).append(formatScore(scores[0])).toString();
				} else if (gameType == 2 && winsInRow > winCounts[0]) {
					newRecord = true;
					new StringBuffer().append(new String(texts[118])).append(winsInRow).append(" ")
							.append(new String(texts[winsInRow > 1 ? 202 : 203])).toString();
				}
				nameInput = new String(texts[121]);
				nameCursor = 0;
				gameMode = 52;
				freezeOwner = null;
			}
			case 52: {
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				drawStage(cameraX, cameraY);
				gfx.setColor(0);
				gfx.fillRect(0, 204, 176, 32);
				gfx.setClip(0, 0, 176, 220);
				int textLeft = 88 - stringWidth(nameInput, 1) / 2 + 1;
				int cursorX = textLeft + (stringWidth(nameInput.substring(0, nameCursor), 1)
						+ stringWidth(nameInput.substring(nameCursor, nameCursor + 1), 1) / 2);
				effectBoxes[9].drawFrames(cursorX, 172, false);
				effectBoxes[10].drawFrames(cursorX, 175, false);
				drawText(texts[109], 0, 88, 11, 17);
				bannerSprite.setDelay(0);
				bannerSprite.playAnimation(5);
				bannerSprite.setFrameOffset(characters[0]);
				bannerSprite.drawFrames(176 - bannerSprite.frameWidth / 2, 43, false);
				drawString(timeText, 1, 88, 68, 17);
				drawString(winsText, 1, 88, 85, 17);
				if (gameType == 0) {
					drawString(new String(texts[102]) + " " + scores[0], 1, 88, 102, 17);
				}
				if (newRecord) {
					drawText(texts[119], 1, 88, 119, 17);
				}
				drawText(texts[120], 1, 88, 136, 17);
				drawString(nameInput, 1, 88, 164, 17);
				drawSoftKeys(110,
						nameInput.charAt(0) == '_' && nameInput.charAt(1) == '_' && nameInput.charAt(2) == '_'
						&& nameInput.charAt(3) == '_' && nameInput.charAt(4) == '_' ? -1 : 85);
				if ((keys & ~lastKeys & 0x2008) != 0) {
					nameCursor = (nameCursor + 1) % 5;
				} else if ((keys & ~lastKeys & 0x804) != 0) {
					nameCursor--;
					if (nameCursor < 0) {
						nameCursor = 4;
					}
				} else if ((keys & ~lastKeys & 0x201) != 0) {
					charBuffer[0] = nameInput.charAt(nameCursor);
					charBuffer[0]--;
					if (charBuffer[0] < 'A') {
						charBuffer[0] = '_';
					}
					if (charBuffer[0] + 1 == 95) {
						charBuffer[0] = 'Z';
					}
					nameInput = nameInput.substring(0, nameCursor) + new String(charBuffer)
							+ nameInput.substring(nameCursor + 1, nameInput.length());
				} else if ((keys & ~lastKeys & 0x8002) != 0) {
					charBuffer[0] = nameInput.charAt(nameCursor);
					charBuffer[0]++;
					if (charBuffer[0] - 1 == 95) {
						charBuffer[0] = 'A';
					}
					if (charBuffer[0] > 'Z') {
						charBuffer[0] = '_';
					}
					nameInput = nameInput.substring(0, nameCursor) + new String(charBuffer)
							+ nameInput.substring(nameCursor + 1, nameInput.length());
				}
				if (nameInput.compareTo("_____") != 0 && (keys & ~lastKeys & 0x400000) != 0) {
					nameInput = nameInput + ' ';
					nameInput = nameInput.replace('_', ' ');
					if (gameType == 0) {
						for (int i = 9; i > rankIndex; i--) {
							scoreNames[i] = scoreNames[i - 1];
							scoreValues[i] = scoreValues[i - 1];
							scoreCharacters[i] = scoreCharacters[i - 1];
						}
						scoreNames[rankIndex] = nameInput;
						scoreValues[rankIndex] = scores[0];
						if (scoreValues[rankIndex] > 999999) {
							scoreValues[rankIndex] = 999999;
						}
						scoreCharacters[rankIndex] = (byte) characters[0];
						listPage = 0;
					} else {
						for (int i = 9; i > rankIndex; i--) {
							winNames[i] = winNames[i - 1];
							winCounts[i] = winCounts[i - 1];
							winCharacters[i] = winCharacters[i - 1];
						}
						winNames[rankIndex] = nameInput;
						winCounts[rankIndex] = (char) winsInRow;
						if (winCounts[rankIndex] > '\u00ff') {
							winCounts[rankIndex] = '\u00ff';
						}
						winCharacters[rankIndex] = (byte) characters[0];
						listPage = 2;
					}
					nameInput = null;
					saveSettings();
					listSlide = 4;
					previousState = gameMode;
					gameMode = 14;
				}
				if ((keys & ~lastKeys & 0x200000) != 0) {
					if (returnToModeSelect) {
						modeTitle = new String(texts[1 + gameType]).toUpperCase();
						gameMode = 7;
					} else {
						gameMode = 5;
					}
					returnToModeSelect = false;
					winsInRow = 0;
					return;
				}
				break;
			}
			case 53:
			case 54:
				gfx.setClip(0, 0, 176, 220);
				drawBackground();
				menuSprite.playAnimation(15);
				menuSprite.setFrameOffset(characters[0]);
				menuSprite.palette = palettes[0];
				if (gameMode == 53) {
					menuSprite.drawFrames(51, -8, false);
					wrapText((new String(texts[163]) + new String(texts[21 + difficulty]) + new String(texts[164])).getBytes(),
							1, 171, 204);
					drawWrapped(wrapLines, wrapCount, 1, 88, 72, 17);
					drawText(texts[158], 1, 79, 164, 20);
					drawText(texts[159], 1, 79, 183, 20);
					gfx.setColor(16777215);
					drawCursor(66, 173 + dialogCursor * 19);
					if ((keys & ~lastKeys & 0x8002) != 0) {
						dialogCursor = (dialogCursor + 1) % 2;
					} else if ((keys & ~lastKeys & 0x201) != 0) {
						dialogCursor--;
						if (dialogCursor < 0) {
							dialogCursor = 1;
						}
					} else if ((keys & ~lastKeys & 0x60101c) != 0) {
						if (dialogCursor == 0) {
							// continue on the next difficulty
							stopMusic();
							difficulty++;
							saveSettings();
							keepScore = true;
							cursor = difficulty;
							timer = -1;
							returnToModeSelect = true;
							gameMode = 36;
							freezeOwner = null;
							resetMatch();
							step = 1;
							if (tutorialEnabled) {
								tutorial = true;
								tutorialCount = 0;
								return;
							}
							break;
						}
						timer = -1;
						gameMode = 36;
						return;
					}
				} else {
					menuSprite.drawFrames(51, 28, false);
					wrapText(texts[165], 1, 171, 204);
					drawWrapped(wrapLines, wrapCount, 1, 88, 108, 17);
					if ((keys & ~lastKeys & 0x60101c) != 0) {
						nextState = endingState();
						timer = -1;
						gameMode = 36;
					}
				}
				drawSoftKeys(-1, 85);
				return;
			case 55:
			case 56:
			case 57:
				gfx.setClip(0, 0, 176, 220);
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				gfx.setClip(0, 24, 176, 172);
				drawStage(cameraX, cameraY);
				menuSprite.playAnimation(17);
				if (gameMode == 57) {
					menuSprite.setFrameOffset(5);
					menuSprite.drawFrames(58, 122, false);
					menuSprite.setFrameOffset(6);
					menuSprite.drawFrames(116, 122, false);
					wrapText(texts[194], 1, 171, 204);
					drawWrapped(wrapLines, wrapCount, 1, 88, 99, 17);
				} else {
					if (gameMode == 55) {
						menuSprite.setFrameOffset(5);
					} else {
						menuSprite.setFrameOffset(6);
					}
					menuSprite.drawFrames(88, 114, false);
					wrapText(texts[193], 1, 171, 204);
					drawWrapped(wrapLines, wrapCount, 1, 88, 110, 17);
				}
				drawSoftKeys(-1, 85);
				if ((keys & ~lastKeys & 0x60101c) != 0) {
					if (gameType != 0 && gameType != 2) {
						gameMode = 8;
						return;
					}
					if (difficulty < 2) {
						gameMode = 53;
						return;
					}
					gameMode = 54;
					return;
				}
				break;
			case 58:
				menuTicks++;
				drawBackground();
				for (int row = 0; row < 2; row++) {
					int textIndex = 197 + row;
					int width = textWidth(texts[textIndex], 1);
					if (row == cursor) {
						menuSprite.playAnimation(6);
						menuSprite.setFrameOffset(frameCount % 5 < 2 ? 0 : 1);
						menuSprite.mirrored = true;
						menuSprite.drawFrames((176 - width - 50) / 2, 90 + row * 17 - 8 - 6, false);
						menuSprite.mirrored = false;
						menuSprite.setFrameOffset(frameCount % 5 < 2 ? 0 : 1);
						menuSprite.drawFrames((176 + width + 50) / 2, 90 + row * 17 - 8 - 6, false);
					}
					drawText(texts[textIndex], 1, 88, 90 + row * 17 - 8, 3);
				}
				drawSoftKeys(20, 86);
				if ((keys & ~lastKeys & 0x200000) != 0) {
					gameMode = 5;
					playSound(1, 1, 100, 10);
					return;
				}
				if ((keys & ~lastKeys & 0x8203) != 0) {
					cursor = (cursor + 1) % 2;
					return;
				}
				if ((keys & ~lastKeys & 0x401010) != 0) {
					if (cursor == 0) {
						gameMode = 59;
						return;
					}
					loadGame(true, gameType == 0 ? 2 : 3);
					playSound(1, 1, 100, 10);
					return;
				}
				break;
			case 59:
				drawBackground();
				gfx.setClip(0, 8, 176, 212);
				gfx.setColor(0);
				index = 162;
				gfx.fillRect(0, index, 176, 50);
				drawText(texts[199], 1, 88, index + 14, 3);
				drawText(texts[200], 1, 88, index + 28, 3);
				drawText(texts[201], 1, 88, index + 42, 3);
				drawSoftKeys(82, 81);
				if ((keys & ~lastKeys & 0x200000) != 0) {
					gameMode = 58;
					return;
				}
				if ((keys & ~lastKeys & 0x400000) != 0) {
					winsInRow = 0;
					scores[1] = 0;
					scores[0] = 0;
					saveGame(false, gameType == 0 ? 2 : 3);
					modeTitle = new String(texts[1 + gameType]).toUpperCase();
					gameMode = 7;
					playSound(1, 1, 100, 10);
					return;
				}
				break;
			case 65:
				gfx.setColor(0);
				gfx.fillRect(0, 0, 176, 220);
				for (int x = 0; x < 176; x += images[10].getWidth()) {
					gfx.drawImage(images[10], x, 212 - images[10].getHeight(), 20);
				}
				for (index = 0; index < 9; index++) {
					action = 12 + index * 19;
					effectBoxes[index].drawFrames(action, 212, false);
				}
				gfx.drawImage(images[9], (176 - images[9].getWidth()) / 2, 8, 20);
				gfx.fillRect(0, 192, 176, 20);
				waitTime += 1L;
				if (waitTime % 6L != 0L) {
					drawText(texts[212], 1, 88, 191, 17);
				}
				if ((keys & ~lastKeys) != 0) {
					images[9] = null;
					images[10] = null;
					System.gc();
					previousState = gameMode;
					nextState = -1;
					gameMode = 5;
					cursor = 0;
					step = 0;
					return;
				}
				break;
			case 66:
				switch (extrasStep) {
					case 0: {
						images[40] = null;
						int i = 1;
						try {
							for (; i <= 4; i++) {
								arrowImages[i - 1] = Image.createImage("/a" + i + ".pak");
							}
							int line;
							for (line = 1; line <= 3; line++) {
								helpImages[line - 1] = Image.createImage("/G" + line + "3.pak");
								helpLines[line - 1] = new String(texts[214 + line - 1]);
							}
							helpLines[line - 1] = expandText(new String(texts[217]));
							String[] propertyNames = {"URL-PPTT", "URL-KIKO", "URL-ASP2", "URL-OPERATOR"};
							links = new String[4];
							for (int link = 0; link <= 3; link++) {
								try {
									links[link] = expandText(cMIDlet.instance.getAppProperty(propertyNames[link]));
									if (links[link] != null && (links[link].trim().toLowerCase().compareTo("no") == 0
											|| links[link].trim().toLowerCase().compareTo("none") == 0
											|| links[link].trim().toLowerCase().compareTo("null") == 0
											|| links[link].trim().toLowerCase().compareTo("") == 0)) {
										links[link] = null;
									}
								} catch (Exception e1) {
									links[link] = null;
								}
							}
						} catch (Exception e1) {
							System.out.println(e1);
						}
						Font font = Font.getFont(0, 1, 8);
						helpText = expandText(new String(texts[218]));
						String[] helpRows = splitLines(helpText);
						int height = countLines(helpLines[3]) * 19 + 17;
						promptTop = 204 - height + 19 >> 1;
						promptBoxes[1][1] = (204 + height >> 1) + 19;
						promptBoxes[1][2] = maxLineWidth(helpRows, font);
						promptBoxes[1][0] = 176 - promptBoxes[1][2] >> 1;
						int helpHeight = (countLines(helpText) - 1) * 19 + 17;
						promptBoxes[1][3] = helpHeight;
						promptText = expandText(new String(texts[213]));
						String[] promptRows = splitLines(promptText);
						int promptHeight = (promptRows.length - 1) * 19 + 17;
						promptBoxes[0][1] = 204 - promptHeight >> 1;
						promptBoxes[0][2] = maxLineWidth(promptRows, font);
						promptBoxes[0][0] = 176 - promptBoxes[0][2] >> 1;
						promptBoxes[0][3] = promptHeight;
						// pad both boxes by a 3 pixel border
						for (int box = 0; box < 2; box++) {
							promptBoxes[box][0] -= 3;
							promptBoxes[box][1] -= 3;
							promptBoxes[box][2] += 6;
							promptBoxes[box][3] += 6;
						}
						arrowTime = currentTime + 200L;
						arrowDir = 1;
						arrowOffset = 0;
						leftArrowFrame = 0;
						rightArrowFrame = 1;
						blinkOn = true;
						backBuffer = null;
						backgroundCycle = -1;
						System.gc();
						drawPrompt(true);
						extrasStep++;
						break;
					}
					case 1:
						if (currentTime > arrowTime) {
							arrowOffset += arrowDir * 1;
							if (arrowOffset > 3 || arrowOffset < 0) {
								arrowDir *= -1;
								arrowOffset += arrowDir * 1;
								arrowOffset += arrowDir * 1;
							}
							drawPrompt(false);
							arrowTime = currentTime + 200L;
						}
						if (selectTime != 0L && currentTime > selectTime) {
							shownLink = targetLink;
							drawPrompt(true);
							leftArrowFrame = 0;
							rightArrowFrame = 1;
							selectTime = 0L;
						}
						if (currentTime > blinkTime) {
							blinkOn = !blinkOn;
							drawPrompt(true);
							blinkTime = currentTime + 700L;
						}
						if ((keys & ~lastKeys & 0x280c) != 0) {
							targetLink = targetLink;
							if ((keys & ~lastKeys & 0x804) != 0) {
								leftArrowFrame = 2;
								if (targetLink == 0) {
									targetLink = 3;
								} else {
									targetLink--;
								}
							} else {
								rightArrowFrame = 3;
								if (targetLink == 3) {
									targetLink = 0;
								} else {
									targetLink++;
								}
							}
							drawPrompt(false);
							selectTime = currentTime + 200L;
						}
						if ((keys & ~lastKeys & 0x1010) != 0 && links[shownLink] != null) {
							try {
								exitRequested = true;
								cMIDlet.instance.destroyApp(true);
							} catch (Exception e1) {
								System.out.println("Connection error");
							}
						}
						if ((keys & ~lastKeys & 0x400000) != 0) {
							gameMode = 67;
							promptStep = 0;
						}
						break;
					case 2: {
						for (int i = 0; i < 4; i++) {
							arrowImages[i] = null;
						}
						for (int i = 0; i < 3; i++) {
							helpImages[i] = null;
						}
						blinkTime = 0L;
						selectTime = 0L;
						arrowTime = 0L;
						images[40] = null;
						shownLink = 0;
						targetLink = 0;
						links = null;
						backBuffer = Image.createImage(160, 173);
						int background = 1 + ++backgroundCycle % 3;
						if (variedBackground) {
							loadBackground(background, 2);
						} else {
							loadBackground(0, 3);
						}
						gameMode = 5;
						break;
					}
					default:
						break;
				}
				return;
			case 67:
				switch (promptStep) {
					case 0:
						cursor = 0;
						promptStep = 1;
						blinkOn = false;
						promptVisible = true;
						redrawFrames = 2;
						drawPrompt(true);
						drawPromptMenu();
						redrawFrames = 1;
						return;
					case 1:
						promptStep = 2;
						drawPrompt(true);
						drawPromptMenu();
						redrawFrames = 0;
						return;
					case 2:
						promptStep = 3;
						drawPrompt(true);
						drawPromptMenu();
						return;
					case 3:
						if ((keys & ~lastKeys & 0x201) != 0) {
							cursor--;
							if (cursor < 0) {
								cursor = 1;
							}
							drawPrompt(false);
							drawPromptMenu();
						}
						if ((keys & ~lastKeys & 0x8002) != 0) {
							cursor++;
							if (cursor > 1) {
								cursor = 0;
							}
							drawPrompt(false);
							drawPromptMenu();
						}
						if ((keys & ~lastKeys & 0x200000) != 0) {
							extrasStep = 1;
							promptStep = 4;
						}
						if ((keys & ~lastKeys & 0x401030) != 0) {
							if (cursor == 0) {
								extrasStep = 1;
								promptStep = 4;
								return;
							}
							extrasStep = 2;
							promptStep = 4;
							return;
						}
						break;
					case 4:
						promptVisible = false;
						if (extrasStep != 2) {
							drawPrompt(true);
						}
						gameMode = 66;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}
}
