import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	// ============ Som pendente (consumido pela thread de som) ============
	public static int pendingSound = -1;
	public static int pendingSoundLoops;
	public static int pendingSoundVolume;
	public static int pendingParam;
	public static boolean resumedGame = false;
	public static boolean returnToDifficultyMenu = false;

	/**
	 * This holds each of 0..7 exactly once.
	 */
	public static int[] spriteTransforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
			Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT270};

	// ============ Dados de recursos ============
	public static InputStream resourceStream;
	public static short[][] charIndex;
	public static short[][] fontMetrics;
	public static byte[][] textTable;
	public static byte[][] creditsLines;
	public static int creditsPage;
	public static boolean pauseRequested = false;
	public static Image backBuffer = null;
	public static Image[] images = null;
	public static int[][] imageSlots = null;
	public static Graphics graphics = null;

	// ============ Estado de render / tempo ============
	public static int frameIndex = 0;
	public long frameTime = 0L;
	public static long tickTime = 0L;
	public static int animTimer = 0;
	public static int frameCount = 0;
	public static int menuOpenStep = 0;
	public static int animTick = 0;
	public static boolean autoRepeat = false;
	public static boolean secondTick = false;
	public long lastSecondTime = 0L;
	public static Object focusTarget = null;

	// ============ Estado de UI ============
	public static boolean blink = true;
	public static boolean redrawBackdrop = true;
	// cor de fundo fixa; negativo = desenhar o cenário
	public static int flashColor = -1;
	public static int flashTimer = -1;
	public static int themeIndex;
	public static int themeVariant;
	public static int focusTimer = -1;
	public static int dirtyFlags = 0;
	public static String statusText = null;
	public static int popupSlot = 0;
	public static int popupTimer = 0;
	public static String modeTitle;
	public static boolean keepScore = false;
	public static int lastScore = 0;

	// ============ Animações compartilhadas ============
	public static AnimData[] fighterAnimData = new AnimData[2];
	public static AnimPlayer promptController = new AnimPlayer();
	public static AnimData menuAnim = new AnimData();
	public static AnimPlayer menuController = new AnimPlayer();
	public static AnimData effectAnim = new AnimData();
	public static AnimPlayer shadowController = new AnimPlayer();
	public static AnimData fontAnim = new AnimData();
	public static AnimPlayer fontController = new AnimPlayer();
	public static AnimData hudAnim = new AnimData();
	public static AnimPlayer hudController = new AnimPlayer();

	// ============ Lutadores ============
	public static Fighter[] actors = new Fighter[2];
	public static Fighter[] drawOrder = new Fighter[2];
	public int continuesLeft;
	public static int[] playerCharacters = new int[2];
	public int[] playerPalettes = new int[2];
	public int[] vsQuotes = new int[2];
	public static int[] playerScores = new int[2];
	public static int[] roundScores = new int[2];
	/**
	 * scoreTally has 7 entries, matching the length of lookupB, lookupD, survivalSchedule and
	 * fighterSprites.
	 */
	public static int[] scoreTally = new int[7];
	public static boolean tallyAdded = false;
	public byte[] roundsWon = new byte[2];
	public static boolean bonusStage = false;
	public static boolean bonusStageStarted = false;
	public static int targetsSpawned = 0;
	public static int targetsHit = 0;
	public static int spawnInterval = 0;
	public static int targetSpeed;
	public static int speedUpHits;
	public static int slowDownMisses;
	public static int missesApplied;
	public int[] randomOpponents = new int[4];
	public static int playMode = 0;
	public int clearedDifficulty = -1;
	public static int stageIndex = 0;
	public int carriedHealth = 100;
	public int animCounter = 0;
	public int cursor = 0;
	public int cursorOffset = 0;
	public static int lastCursor = -1;
	public int roundWinner = 0;
	public static int distance = 100;
	public static byte[] buffer = new byte[10240];
	public static int difficultyIndex = 0;
	public static int timeSetting = 3;
	public static int roundsSetting = 1;
	public static boolean fullStartMeter = false;
	public static boolean autoGuard = false;
	public int requiredWins = 0;
	public int roundsPlayed = 0;
	public static int roundTimer = 0;
	public static int pendingAction = -1;
	public static int actionCountdown = -1;
	public static int phaseDeadline;
	public static int phaseStep;
	public static int clashMarkerSlot = -1;
	public static int phase;
	public static int[] trainingChoices = new int[2];
	public byte unlockFlags = 3;
	public static int cellWidth = 0;
	public static int cellHeight = 0;
	public static int gridX = 0;
	public static int gridY = 0;
	public static int gridSize = 0;
	public static int menuCursorRow = 0;
	public static int menuPosition = 0;
	public static byte returnMode = 1;
	public static byte savedReturnMode;
	public static boolean tutorialRunning = false;
	public static int lessonIndex = -1;
	public static int lessonCount = 5;
	public static boolean basicLessons = false;
	public static boolean advancedLessons = false;
	public static boolean wellDoneShowing = false;
	public static boolean[] lessonGoalsMet = new boolean[9];
	public static boolean showLessonLabels = false;
	// bit 0 = faixas de cima, bit 1 = faixas de baixo
	public static int bannerState = 0;
	public static int savedTimeSetting = 0;
	public static int idleCounter = 0;
	public static boolean playerResetPending = false;
	public static int bannerDuration = 0;
	public static boolean tutorialEnabled = true;
	public static int lessonsPassed = 0;
	public static int savedOpponentPalette = 0;
	public static boolean skipVersusScreen = false;

	// ============ Recordes ============
	public static String[] highScoreNames = new String[10];
	public static int[] highScores = new int[10];
	public static byte[] highScoreFighters = new byte[10];
	public static String[] winRecordNames = new String[10];
	public static char[] winRecords = new char[10];
	public static byte[] winRecordFighters = new byte[10];

	public static int inputX = 0;
	public static int inputY = 0;
	public static int inputTimer = 0;
	public static int inputCount = 0;
	public static int inputState = 0;
	public static int inputFlags = 0;
	public static int inputLast = 0;
	public static int inputRepeat = 0;
	public static String timeText = null;
	public static String winsText = null;
	public static boolean newRecord = false;
	public static String enteredName = null;
	public static int nameCursor = 0;
	public static char[] charBuffer = new char[1];
	public static int recordRank = 0;
	public static boolean firstStart = false;

	// ============ Tabelas de sprites ============
	public static byte[] animIndexTable = {0, 1, 2, 3, 2, 4, 4, 5, 6};
	public static byte[] lookupB = {0, 1, 2, 3, 2, 4, 4};
	public static byte[] fighterSheets = {33, 31, 30, 32, 37, 29, 36, 34, 28};
	public static byte[] lookupD = {6, 11, 7, 9, 21, 8, 10};
	public static byte[] fighterSprites = {12, 13, 14, 15, 22, 16, 17};
	public static byte[] arcadeSchedule = {9, 10, 7, 11, 12, 8, 13, 5, 6};
	public static byte[] survivalSchedule = {9, 10, 11, 12, 13, 5, 6};
	public static byte cycleCounter = -1;
	public static byte[][] stageBackgrounds = {
			{0, 0}, {0, 1}, {0, 2}, {3, 0}, {3, 1},
			{1, 0}, {1, 1}, {2, 0}, {2, 1}
	};

	// ============ Cores do cenário [tema][variação] ============
	// céu acima do cenário
	public static int[][] skyColors = {
			{7713495, 15576947, 10067830, 11212289},
			{13532116, 13751765, 15028283},
			{4737096, 4210520, 8851969},
			{9316379, 2572943, 7869447}
	};
	// chão abaixo do cenário
	public static int[][] groundColors = {
			{16777215, 16777215, 16777215, 16755802},
			{16777215, 16777215, 16356161},
			{16777215, 16753490, 15488834},
			{16777215, 16777215, 16755802}
	};

	public static int[][] stageAiBias = {
			{8, 4, 4, 0, 4, 5, 0, 10, 15, 18},
			{42, 3, 4, 0, 6, 7, 0, 8, 11, 4},
			{60, 3, 4, 0, 7, 8, 0, 8, 8, 10},
			{80, 1, 2, 0, 3, 3, 0, 3, 4, 4}
	};
	public static byte[][] optionGroups = {
			{0, 1, 2, 3, 4},
			{0, 5},
			{0, 6, 7},
			{8, 9}
	};
	public static short[] timeLimits = {30, 45, 60, 99, 0};
	public static byte[] difficultyLevels = {26, 42, 52};

	// ============ Tremor de tela ============
	// instante em que o tremor termina
	public static long shakeEndTime = 0L;
	// amplitude do tremor em pixels
	public static int shakeAmount = 0;
	public int baseCameraX;
	public int baseCameraY;
	public boolean cameraFollowsFighters = true;

	// ============ Efeitos ============
	public static int[] effectX = new int[12];
	public static int[] effectY = new int[12];
	public static int[] effectVelX = new int[12];
	public static int[] effectVelY = new int[12];
	public static int[] effectFlags = new int[12];
	public static int[] effectAnimId = new int[12];
	public static AnimPlayer[] effectControllers;
	public static Fighter[] effectOwners = new Fighter[12];
	public static Fighter[] effectTargets = new Fighter[12];

	// ============ Cursor ============
	public static int cursorX;
	public static int cursorY;
	public static int heldKeys;
	public static int cursorPhase;
	public static int cursorState;
	public static boolean cursorActive = false;
	public static byte cursorKind = -1;

	public static final int[][] bitMasks = {
		{0x4000, 0x10000, 0x200, 0x8000, 0x100, 0x400},
		{0x100, 0x400, 0x8000, 0x200, 0x4000, 0x10000},
		{0x2000, 0x4000, 0x100, 0x800, 0x10000, 0x400},
		{0x800, 0x10000, 0x400, 0x2000, 0x4000, 0x100}
	};
	public static byte comboIndex = -1;
	public static byte anyMarker = -1;

	// ============ Câmera ============
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int cameraX = 0;
	public static int cameraY = -20;

	// ============ Pacote de recursos ============
	public static ByteArrayInputStream cachedPak = null;
	public static String pakName;
	public static int entryHeaderSize;
	/**
	 * The pack table holds at most 50 entries; entryCount must not exceed it.
	 */
	public static int[] entryOffsets = new int[50];
	public static int entryCount;
	public static int[] entrySizes = new int[50];

	// ============ Intro / som ============
	public static boolean introDone = false;
	public static boolean musicEnabled = false;
	public static int masterVolume = 80;
	public static boolean introLoop = false;
	public static boolean sfxEnabled = false;
	public static Player[] musicPlayers;
	public static Player[] sfxPlayers;
	public static byte[] wrappedText = new byte[1024];
	public static byte[] lineBuffer = new byte[1024];
	public static int wrappedLength;
	public static byte moreGamesUnseen = 1;
	public static int newBadgeX;
	public static int moreGamesRowY;

	// ============ Imagens ============
	public static Image newBadgeImage = null;
	public static Image moreGamesImage = null;
	public static Image highlightImage = null;
	public static int shownPage = 0;
	public static int imageOffsetY = 0;
	public static boolean moreGamesSelected = false;
	public static boolean linkRequested = false;

	// ============ Ajuda ============
	public static String helpText;
	public static String[] helpLines = new String[4];
	public static Image[] helpImages = new Image[3];
	public static int[][] placementGrid = new int[4][3];
	public static int[][] linkPromptBoxes = new int[2][4];
	public static long timerA = 0L;
	public static long timerB = 0L;
	public static long timerC = 0L;
	public static short arrowDirection = 1;
	public static int arrowOffset = 0;
	public static int leftArrowFrame = 0;
	public static int rightArrowFrame = 0;
	public static Image[] arrowImages = new Image[4];
	public static boolean linkPromptVisible = true;
	public static boolean exitConfirmShown = false;
	public static int lastPageTextY;
	public static int enemyCount = 0;
	public static int iconFlags = 0;
	public static String[] linkUrls = null;
	public static String hintText = null;

	// códigos de dois dígitos para letras acentuadas
	public static Hashtable accentMap = new Hashtable();

	// ============ Toque prolongado ============
	public static long screenTimer;
	public static boolean holdActive;
	public static int holdIndex;
	public static int holdLength;
	public static boolean holdFired;
	public static int holdOffset;
	private boolean loadingAssets = true;
	public static byte[] scratchBytes;

	// ============ Temporários de desenho ============
	public byte loopIndex;
	public int scratchIndex;
	public int auxIndex;
	public int scratchValue;
	public int secondScratchValue;
	public int selectedSlot;

	public static byte gameMode = 0;
	public static byte nextMode = 1;
	public static boolean repaintSuspended = false;
	public static Random random = null;
	public static int randomValue = 0;

	// toca o som pedido por pendingSound fora da thread principal
	public Thread soundThread;
	public static long frameStartTime;
	public static byte[] gameRecord = new byte[33];
	public static boolean hardCleared;
	public static byte[] progressRecord = new byte[207];
	public static byte[] scoreDigits = new byte[6];
	public static byte[] recordNameBytes = new byte[5];
	public static Object savedFocusTarget = null;
	public boolean pointerFacesLeft;

    static {
        // tabelas de ADPCM e cabeçalho WAV, não usadas
        boolean[] flags = {false, false, false, false, false};
        short[] indexTable = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
        short[] stepTable = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73,
                80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544,
                598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
                3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
                15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
        byte[] riffTag = {82, 73, 70, 70};
        byte[] waveTag = {87, 65, 86, 69};
        byte[] fmtTag = {102, 109, 116, 32};
        byte[] dataTag = {100, 97, 116, 97};
        byte[] fmtChunkSize = {16, 0, 0, 0};
        byte[] audioFormat = {1, 0};
        byte[] channelCount = {1, 0};
        byte[] sampleRate = {64, 31, 0, 0};
        byte[] byteRate = {64, 31, 0, 0};
        byte[] blockAlign = {1, 0};
        byte[] bitsPerSample = {8, 0};
        accentMap.put("11", "è");
        accentMap.put("12", "é");
        accentMap.put("13", "ê");
        accentMap.put("14", "ç");
        accentMap.put("15", "î");
        accentMap.put("16", "ô");
        accentMap.put("17", "â");
        accentMap.put("21", "à");
        accentMap.put("22", "è");
        accentMap.put("23", "ì");
        accentMap.put("24", "ò");
        accentMap.put("25", "ù");
        accentMap.put("31", "ä");
        accentMap.put("32", "ö");
        accentMap.put("33", "ü");
        accentMap.put("41", "á");
        accentMap.put("42", "é");
        accentMap.put("43", "í");
        accentMap.put("44", "ñ");
        accentMap.put("45", "ó");
        accentMap.put("46", "ú");
        accentMap.put("47", "ü");
        accentMap.put("51", "ã");
        accentMap.put("52", "á");
        accentMap.put("53", "à");
        accentMap.put("54", "â");
        accentMap.put("55", "é");
        accentMap.put("56", "ê");
        accentMap.put("57", "í");
        accentMap.put("58", "õ");
        accentMap.put("59", "ó");
        accentMap.put("60", "ô");
        accentMap.put("61", "ú");
        accentMap.put("62", "ç");
    }

	// inicia um tremor de tela: 0 = fraco, outro = forte
	public static final void startScreenShake(int shakeStrength) {
	    shakeEndTime = tickTime + (shakeStrength == 0 ? 800 : 1000);
	    shakeAmount = shakeStrength == 0 ? 4 : 6;
	}

	// desenha o cenário de 160px de largura e completa os 176px com a parte espelhada
	public final void drawScenery(int sceneryLeft, int sceneryTop) {
	    // sceneryLeft is minus cameraX, and cameraX is kept in 0..142, so drawWidth stays between 18 and
	    // 160. For example, cameraX 30 draws source columns 30..159 at screen x 0, then a 46-pixel
	    // mirrored strip from source x 114 at screen x 130, filling 176 pixels.
	    int drawWidth = 160 + sceneryLeft;
	    graphics.drawRegion(backBuffer, -sceneryLeft, 0, drawWidth, 173, Sprite.TRANS_NONE, 0, sceneryTop, Graphics.TOP | Graphics.LEFT);
	    // scratchIndex is a shared scratch field; here it holds the mirrored strip width, and
	    // renderFrame reuses it for other values.
	    scratchIndex = 176 - drawWidth;
	    graphics.drawRegion(backBuffer, 160 - scratchIndex, 0, scratchIndex, 173, Sprite.TRANS_MIRROR, sceneryLeft + 160, sceneryTop, Graphics.TOP | Graphics.LEFT);
	}

	public final void renderFrame() {
		// The scenery path runs only when clashMarkerSlot is -1 and, under tutorialRunning, playMode is
		// not 0 or 6. Every other case falls through to the banner bands below.
		if (clashMarkerSlot == -1 && (!tutorialRunning || playMode != 0 && playMode != 6)) {
			// The camera is frozen in game modes 2, 3, 50 and 64, or when cameraFollowsFighters is false. The
			// last cameraX and cameraY are still used to draw.
			if (gameMode != 2 && gameMode != 3 && gameMode != 50 && gameMode != 64 && cameraFollowsFighters) {
				// câmera segue os dois lutadores
				if (actors[0].posX < cameraX) {
					cameraX -= cameraX - actors[0].posX;
				} else if (actors[0].posX < cameraX + 40) {
					scratchIndex = (actors[0].posX + actors[1].posX - 176) / 2 - cameraX;
					if (scratchIndex < -2) {
						scratchIndex = -2;
					} else if (scratchIndex > 2) {
						scratchIndex = 2;
					}
					cameraX += scratchIndex;
				} else if (actors[0].posX > cameraX + 176) {
					cameraX += actors[0].posX - (cameraX + 176);
				} else if (actors[0].posX > cameraX + 176 - 40) {
					scratchIndex = (actors[0].posX + actors[1].posX - 176) / 2 - cameraX;
					if (scratchIndex < -2) {
						scratchIndex = -2;
					} else if (scratchIndex > 2) {
						scratchIndex = 2;
					}
					cameraX += scratchIndex;
				}
				// Fighter 1 is checked after fighter 0, so when both fighters pull the camera,
				// fighter 1's correction is applied last.
				if (actors[1].posX < cameraX) {
					cameraX -= cameraX - actors[1].posX;
				} else if (actors[1].posX < cameraX + 40) {
					scratchIndex = (actors[1].posX + actors[0].posX - 176) / 2 - cameraX;
					if (scratchIndex < -2) {
						scratchIndex = -2;
					} else if (scratchIndex > 2) {
						scratchIndex = 2;
					}
					cameraX += scratchIndex;
				} else if (actors[1].posX > cameraX + 176) {
					cameraX += actors[1].posX - (cameraX + 176);
				} else if (actors[1].posX > cameraX + 176 - 40) {
					scratchIndex = (actors[1].posX + actors[0].posX - 176) / 2 - cameraX;
					if (scratchIndex < -2) {
						scratchIndex = -2;
					} else if (scratchIndex > 2) {
						scratchIndex = 2;
					}
					cameraX += scratchIndex;
				}
				// This clamp keeps the 176-pixel view over the range drawScenery can fill; the same
				// clamp is repeated after the shake.
				if (cameraX > 142) {
					cameraX = 142;
				} else if (cameraX < 0) {
					cameraX = 0;
				}
				// Vertical camera uses half the fighters' average posY, floored at -22 and then
				// raised 20 pixels, so cameraY is never below -42.
				cameraY = (actors[0].posY + actors[1].posY) / 4 - 84;
				if (cameraY < -22) {
					cameraY = -22;
				}
				cameraY -= 20;
				// The unshaken position is stored before the random shake offset is added.
				baseCameraX = cameraX;
				baseCameraY = cameraY;
				// tremor de tela
				if (tickTime < shakeEndTime) {
					// Only X is clamped again after the shake; Y may move past its floor by up to
					// shakeAmount.
					cameraX = baseCameraX + getRandomNum(-shakeAmount, shakeAmount);
					cameraY = baseCameraY + getRandomNum(-shakeAmount, shakeAmount);
				}
				if (cameraX > 142) {
					cameraX = 142;
				} else if (cameraX < 0) {
					cameraX = 0;
				}
			}
			scrollX = cameraX;
			scrollY = cameraY - 8;
			// The play area is rows 37..200 across the full 176-pixel width; every fill below is
			// cut to it.
			graphics.setClip(0, 37, 176, 164);
			if (flashColor < 0) {
				drawScenery(0 - cameraX, 8 - cameraY);
				// The scenery top sits at screen row 8 - cameraY. The sky colour fills from row 37
				// down to 29 rows above it. For example, cameraY -42 puts the scenery top at 50
				// and skips the fill, because 50 - 29 is below 37.
				scratchIndex = 8 - cameraY - 29 - 37;
				if (scratchIndex > 0) {
					// themeVariant must be a valid variation for themeIndex: 0..3 for theme 0 and
					// 0..2 for the others. groundColors has the same shape.
					auxIndex = skyColors[themeIndex][themeVariant];
					graphics.setColor(auxIndex);
					graphics.fillRect(0, 37, 176, scratchIndex);
				}
				scratchIndex = 8 - cameraY + backBuffer.getHeight();
				// Ground fills from the scenery's bottom edge down to row 201, the bottom of the
				// clip.
				auxIndex = 201 - scratchIndex;
				if (auxIndex > 0) {
					scratchValue = groundColors[themeIndex][themeVariant];
					graphics.setColor(scratchValue);
					graphics.fillRect(0, scratchIndex, 176, auxIndex);
				}
			} else {
				graphics.setColor(flashColor);
				graphics.fillRect(0, 37, 176, 164);
			}
			// The gradient is drawn after the flat sky fill, so its bands cover the part of that
			// fill nearest the scenery.
			drawSkyGradient();
			return;
		}
		graphics.setClip(0, 37, 176, 164);
	    // A set clashMarkerSlot forces both halves of the banner on.
	    if (clashMarkerSlot != -1) {
			bannerState = 3;
		}
        // Bit 0 draws three stacked bands over rows 37..101; bit 1 draws two bands from row 102 to
        // the clip bottom.
        if ((bannerState & 1) != 0) {
	        graphics.setColor(1048638);
	        graphics.fillRect(0, 37, 176, 31);
	    }
	    if ((bannerState & 1) != 0) {
	        graphics.setColor(2228354);
	        graphics.fillRect(0, 68, 176, 25);
	    }
	    if ((bannerState & 1) != 0) {
	        graphics.setColor(3342533);
	        graphics.fillRect(0, 93, 176, 9);
	    }
	    if ((bannerState & 2) != 0) {
	        graphics.setColor(3342533);
	        graphics.fillRect(0, 102, 176, 17);
	    }
	    if ((bannerState & 2) != 0) {
	        graphics.setColor(4325631);
	    	graphics.fillRect(0, 119, 176, 86);
		}
		// bannerState is cleared after every draw, so callers must set it again each frame for the
		// bands to stay.
		bannerState = 0;
	}

	// escurece a cor um passo, conforme a cor base do tema
	public final int shadeColor(int rootColor, int color, int band) {
	    // The step depends only on the theme's root colour, which the caller passes as rootColor; band
	    // does not affect the result. For example, root 7713495 takes the default step, and
	    // 7713495 becomes 7384530.
	    int shaded;
	    switch (rootColor) {
	        case 7869447:
	        case 8851969:
	        case 11212289:
	            shaded = color - 328192;
	            break;
	        case 9316379:
	            shaded = color - 328963;
	            break;
	        default:
	            shaded = color - 328965;
	            break;
	    }
	    return shaded;
	}

	// degradê do céu acima do cenário, em faixas cada vez mais escuras
	public final void drawSkyGradient() {
	    // horizonY is the scenery's top row, the same as the offset passed to drawScenery.
	    int horizonY = 8 - cameraY;
	    int shade;
	    int rootColor = shade = skyColors[themeIndex][themeVariant];
	    // Skipped when a fixed flash colour replaces the scenery, and in game mode 46.
	    if (flashColor < 0 && gameMode != 46) {
	        graphics.setColor(shade);
	        // Band heights upward are 4, 5, 4, 5, 5, 6, 8 and 80, a total of 117 rows. Each band
	        // is one shadeColor step darker than the band below it.
	        graphics.fillRect(0, horizonY - 4, 176, 4);
	        int color1 = shadeColor(rootColor, shade, 1);
	        graphics.setColor(color1);
	        graphics.fillRect(0, horizonY - 9, 176, 5);
	        int color2 = shadeColor(rootColor, color1, 2);
	        graphics.setColor(color2);
	        graphics.fillRect(0, horizonY - 13, 176, 4);
	        int color3 = shadeColor(rootColor, color2, 3);
	        graphics.setColor(color3);
	        graphics.fillRect(0, horizonY - 18, 176, 5);
	        int color4 = shadeColor(rootColor, color3, 4);
	        graphics.setColor(color4);
	        graphics.fillRect(0, horizonY - 23, 176, 5);
	        int color5 = shadeColor(rootColor, color4, 5);
	        graphics.setColor(color5);
	        graphics.fillRect(0, horizonY - 29, 176, 6);
	        int color6 = shadeColor(rootColor, color5, 6);
	        graphics.setColor(color6);
	        graphics.fillRect(0, horizonY - 37, 176, 8);
	        int color7 = shadeColor(rootColor, color6, 7);
	        graphics.setColor(color7);
	        graphics.fillRect(0, horizonY - 117, 176, 80);
	    }
	}

	// ============ Campos das outras partes ============
    public static int hsCount = 0;
    public static int totalTime = 0;
    public static int winsInRow = 0;
    public static int keyState;
    public static int lastKeyState;
    public static int promptStep;
    public static boolean trainingMenu;

    public static int timeSeconds = 0;
    public static boolean autoBattle;
	static final int NEW_FIGHTER_5_MODE = 55;
	static final int NEW_FIGHTER_6_MODE = 56;
	static final int NEW_FIGHTERS_MODE = 57;
	public static boolean boss = false;
	public static int clearedMask;
	public int cpuAction;
	public static int listSlide = 0;
	public static int listPage = 0;
	public static int timeHours = 0;
	public static int timeMinutes = 0;
	// ============ Campos que nenhuma parte declarava ============
	public static long arrowTime;
	public static long selectTime;
	public static long blinkTime;
	public static int targetLink;
	public static int extrasStep;
	public static Image extrasImage;
	public static boolean musicSetting;
	public static boolean sfxSetting;
	public static boolean cheatKeys = false;
	public static int forcedResult = -1;
	public static int menuRepaint;
	public static int introPhase;
	public static int timeStart;
	public static boolean furyFinish = false;
	public static int tauntPopupIndex;


    public GameCanvas() {
        loadingAssets = true;
        // Polling sound worker: a pendingSound above -1 marks a pending request, which is played
        // with pendingSoundLoops, pendingSoundVolume and pendingParam and then reset to -1. The loop never exits.
        soundThread = new Thread(new Runnable() {
            public final void run() {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                do {
                    if (pendingSound > -1) {
                        playSound(pendingSound, pendingSoundLoops, pendingSoundVolume, pendingParam);
                        pendingSound = -1;
                    } else {
                        Thread.yield();
                    }
                } while (true);
            }
        });
        soundThread.start();
    }

    public final void resumeRendering()
    {
        if (repaintSuspended)
        {
            repaintSuspended = false;
            // 511 sets all nine low bits of dirtyFlags; the same value is used wherever a full
            // redraw is forced.
            dirtyFlags = 511;
            setFullScreenMode(true);
        }
        repaint();
    }

    public final void suspendRendering()
    {
        repaintSuspended = true;
    }

    public final void run()
    {
        setCommandListener(null);
        // loadingAssets stays true until the assets are loaded, and paint returns early while it is
        // set, so nothing is drawn before loadGameAssets finishes.
        setFullScreenMode(true);
        loadGameAssets();
        loadingAssets = false;
        random = new Random(System.currentTimeMillis());
        // The loop ends only when gameMode is set to -1; images are then released and the MIDlet
        // destroyed from this thread.
        while (gameMode != -1)
        {
            Thread.yield();
            frameStartTime = System.currentTimeMillis();
            if (!repaintSuspended)
            {
                repaint();
                serviceRepaints();
            }
            // modes 19-25 and 61 run without the frame delay
            if (gameMode >= 19 && gameMode <= 25 || gameMode == 61)
                continue;
            // Each frame takes at least 62 ms (about 16 frames a second), measured from frameStartTime
            // taken before the repaint.
            while (System.currentTimeMillis() - frameStartTime < 62L)
                Thread.yield();
        }
        releaseImages();
        cMIDlet.instance.destroyApp(true);
    }

    public final void showNotify()
    {
        redrawBackdrop = true;
        // Every timestamp is moved to now so elapsed-time checks do not count the time spent
        // hidden.
        long now = System.currentTimeMillis();
        frameTime = now;
        lastSecondTime = now;
        shakeEndTime = now;
        tickTime = now;
        frameStartTime = now;
        resetInputState();
        menuOpenStep = 1;
        dirtyFlags = 511;
        // Returning to any of these modes raises pauseRequested, which checkPauseRequest turns into
        // the pause screen.
        if (gameMode == 18 || gameMode == 30 || gameMode == 29 || gameMode == 38 || gameMode == 39 || gameMode == 41 || gameMode == 42 || gameMode == 32 || gameMode == 45)
        {
            pauseRequested = true;
            menuCursorRow = 0;
        }
        switch (gameMode)
        {
            case 6:
                playMusic(2, 1, 100);
                break;

            case 8:
            case 9:
            case 10:
                playMusic(1, -1, 100);
                break;

            case 29:
                playMusic(0, 1, 80);
                break;

            case 66:
            case 67:
                // Modes 66 and 67 both resume as 67, with promptStep restarted at 0.
                gameMode = 67;
                promptStep = 0;
                break;
        }
        if (gameMode == 50 || gameMode == 64)
            menuPosition = 1;
        resumeRendering();
    }

    public final void hideNotify()
    {
        stopAllSounds();
        suspendRendering();
        resetInputState();
    }

    public final void paint(Graphics g)
    {
        if (loadingAssets)
            return;
        if (repaintSuspended)
            return;
        graphics = g;
        try
        {
            tick();
        }
        catch (Exception e)
        {
           e.printStackTrace();
           e.getMessage();
        }
    }

    /**
     * For low < high the result lies in low..high-1, e.g. getRandomNum(2, 5) gives 2, 3 or 4. Equal bounds
     * return high without drawing a number.
     */
    public static final int getRandomNum(int low, int high)
    {
        if (high != low)
        {
            randomValue = random.nextInt();
            if (randomValue < 0)
                randomValue *= -1;
            return low + randomValue % (high - low);
        }
        else
        {
            return high;
        }
    }

    /**
     * Record layout: byte 0 is canContinue, bytes 1-4 the slots, then one byte each for track, both
     * character ids and states, stage, timeSetting, roundsSetting and three booleans, the score as four
     * big-endian bytes and pause. Slot 2 adds health and hand data; any other slot adds vitality
     * and difficultyIndex. Single-byte fields keep only the low 8 bits.
     */
    public final void saveGame(boolean canContinue, int recordId)
    {
        try
        {
            scratchIndex = 1;
            for (auxIndex = 0; auxIndex < 4; auxIndex++)
                gameRecord[scratchIndex++] = (byte)(randomOpponents[auxIndex]);

            gameRecord[scratchIndex++] = (byte)(stageIndex);
            gameRecord[scratchIndex++] = (byte)(playerCharacters[0]);
            gameRecord[scratchIndex++] = (byte)(playerPalettes[0]);
            gameRecord[scratchIndex++] = (byte)(playerCharacters[1]);
            gameRecord[scratchIndex++] = (byte)(playerPalettes[1]);
            gameRecord[scratchIndex++] = (byte)(continuesLeft);
            gameRecord[scratchIndex++] = (byte)(timeSetting);
            gameRecord[scratchIndex++] = (byte)(roundsSetting);
            gameRecord[scratchIndex++] = autoGuard ? (byte)1 : (byte)0;
            gameRecord[scratchIndex++] = fullStartMeter ? (byte)1 : (byte)0;
            gameRecord[scratchIndex++] = tutorialEnabled ? (byte)1 : (byte)0;
            // Score 70000 (0x00011170) is stored as 0, 1, 17, 112.
            gameRecord[scratchIndex++] = (byte)((totalTime & 0xff000000) >> 24);
            gameRecord[scratchIndex++] = (byte)((totalTime & 0xff0000) >> 16);
            gameRecord[scratchIndex++] = (byte)((totalTime & 0xff00) >> 8);
            gameRecord[scratchIndex++] = (byte)(totalTime & 0xff);
            gameRecord[scratchIndex++] = (byte)(winsInRow);
            if (recordId == 2)
            {
                gameRecord[scratchIndex++] = (byte)(playerScores[0] >> 24 & 0xff);
                gameRecord[scratchIndex++] = (byte)(playerScores[0] >> 16 & 0xff);
                gameRecord[scratchIndex++] = (byte)(playerScores[0] >> 8 & 0xff);
                gameRecord[scratchIndex++] = (byte)(playerScores[0] & 0xff);
                gameRecord[scratchIndex++] = (byte)(roundsPlayed);
                gameRecord[scratchIndex++] = roundsWon[0];
                gameRecord[scratchIndex++] = roundsWon[1];
                gameRecord[scratchIndex++] = (byte)(actors[0].health);
                gameRecord[scratchIndex++] = (byte)(actors[1].health);
            } else
            {
                gameRecord[scratchIndex++] = (byte)(actors[0].health);
                gameRecord[scratchIndex++] = (byte)(difficultyIndex);
            }

            // Record 1 is the progress record written by saveProgress; game slots use record ids 2
            // and 3.
            RecordStore rs = RecordStore.openRecordStore("ROK", true);
            // Record ids are handed out in order from 1, so when only record 1 exists a
            // placeholder with canContinue 0 is added as record 2 first, letting the slot 3 save land on
            // id 3.
            if (recordId == 3 && rs.getNumRecords() == 1)
            {
                gameRecord[0] = 0;
                rs.addRecord(gameRecord, 0, gameRecord.length);
            }
            gameRecord[0] = (byte)(canContinue ? 1 : 0);
            // With exactly recordId - 1 records the new record gets id recordId; otherwise record recordId is
            // overwritten.
            if (rs.getNumRecords() == recordId - 1)
                rs.addRecord(gameRecord, 0, gameRecord.length);
            else
                rs.setRecord(recordId, gameRecord, 0, gameRecord.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println((new StringBuffer()).append("RMS saving game exception e = ").append(e).toString());
        }
    }

    /**
     * Returns byte 0 of record recordId as a boolean and copies it to resumedGame; fewer than recordId records gives
     * false. The remaining fields are applied only when restore is true. Any exception is only
     * printed, and resumedGame still takes the value read so far.
     */
    public final boolean loadGame(boolean restore, int recordId)
    {
        boolean canContinue = false;
        try
        {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("ROK", true)).getNumRecords() < recordId)
            {
                canContinue = false;
            }
            else
            {
                gameRecord = rs.getRecord(recordId);
                scratchIndex = 0;
                canContinue = gameRecord[scratchIndex++] == 1;
                if (restore)
                {
                    for (auxIndex = 0; auxIndex < 4; auxIndex++)
                        randomOpponents[auxIndex] = gameRecord[scratchIndex++];

                    stageIndex = gameRecord[scratchIndex++];
                    playerCharacters[0] = gameRecord[scratchIndex++];
                    playerPalettes[0] = gameRecord[scratchIndex++];
                    playerCharacters[1] = gameRecord[scratchIndex++];
                    playerPalettes[1] = gameRecord[scratchIndex++];
                    continuesLeft = gameRecord[scratchIndex++];
                    timeSetting = gameRecord[scratchIndex++];
                    roundsSetting = gameRecord[scratchIndex++];
                    autoGuard = gameRecord[scratchIndex++] == 1;
                    fullStartMeter = gameRecord[scratchIndex++] == 1;
                    tutorialRunning = tutorialEnabled = gameRecord[scratchIndex++] == 1;
                    totalTime = 0;
                    totalTime |= (gameRecord[scratchIndex++] & 0xff) << 24;
                    totalTime |= (gameRecord[scratchIndex++] & 0xff) << 16;
                    totalTime |= (gameRecord[scratchIndex++] & 0xff) << 8;
                    totalTime |= gameRecord[scratchIndex++] & 0xff;
                    winsInRow = gameRecord[scratchIndex++];
                    if (recordId == 2)
                    {
                        // The top byte is masked with 0x7f, so the restored value is never
                        // negative.
                        playerScores[0] = (gameRecord[scratchIndex++] & 0x7f) << 24 | (gameRecord[scratchIndex++] & 0xff) << 16 | (gameRecord[scratchIndex++] & 0xff) << 8 | gameRecord[scratchIndex++] & 0xff;
                        roundsPlayed = gameRecord[scratchIndex++];
                        roundsWon[0] = gameRecord[scratchIndex++];
                        roundsWon[1] = gameRecord[scratchIndex++];
                        actors[0].health = gameRecord[scratchIndex++];
                        actors[1].health = gameRecord[scratchIndex++];
                        if (roundsPlayed > 0 || stageIndex > 2)
                            tutorialRunning = false;
                        // Slot 2 does not store difficultyIndex, so the value already in memory is used;
                        // it must index one of the four rows of stageAiBias and stageIndex one of its
                        // ten columns.
                        actors[1].aiBias = stageAiBias[difficultyIndex][stageIndex];
                    } else
                    {
                        actors[0].health = gameRecord[scratchIndex++];
                        carriedHealth = actors[0].health;
                        difficultyIndex = gameRecord[scratchIndex++];
                    }
                    // These image references are dropped so the resumed mode loads its own set.
                    images[9] = images[10] = images[36] = images[37] = null;
                    animCounter = 0;
                    for (scratchIndex = 8; scratchIndex <= 35; scratchIndex++)
                        images[scratchIndex] = null;

                    // Character ids 7 and 8 resume through mode 11; all others resume in mode 18.
                    if (playerCharacters[1] == 7 || playerCharacters[1] == 8)
                    {
                        bonusStage = true;
                        gameMode = 11;
                        tutorialRunning = false;
                    } else
                    {
                        gameMode = 18;
                    }
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println((new StringBuffer()).append("RMS loading game exception e = ").append(e).toString());
        }
        resumedGame = canContinue;
        return canContinue;
    }

    /**
     * Layout is 13 header bytes followed by ten high-score entries of 19 bytes (6 score digits, 5
     * name bytes, tag, tag char, 5 tag-string bytes, tag value), 203 bytes in all, kept in record
     * 1. progressRecord must hold at least that, padNumber must give six characters and every name and tag
     * string at least five bytes.
     */
    public final void saveProgress()
    {
        try
        {
            int pos = 0;
            RecordStore rs = RecordStore.openRecordStore("ROK", true);
            progressRecord[pos++] = (byte)(difficultyIndex);
            progressRecord[pos++] = moreGamesUnseen;
            progressRecord[pos++] = (byte)(timeSetting);
            progressRecord[pos++] = (byte)(roundsSetting);
            progressRecord[pos++] = autoGuard ? (byte)1 : (byte)0;
            progressRecord[pos++] = fullStartMeter ? (byte)1 : (byte)0;
            progressRecord[pos++] = tutorialEnabled ? (byte)1 : (byte)0;
            progressRecord[pos++] = unlockFlags;
            progressRecord[pos++] = (byte)(lastScore >> 24 & 0xff);
            progressRecord[pos++] = (byte)(lastScore >> 16 & 0xff);
            progressRecord[pos++] = (byte)(lastScore >> 8 & 0xff);
            progressRecord[pos++] = (byte)(lastScore & 0xff);
            // Once set, hardCleared stays true; otherwise it becomes true when clearedDifficulty is 2.
            hardCleared = !hardCleared ? clearedDifficulty == 2 : true;
            progressRecord[pos++] = (byte)(hardCleared ? 1 : 0);
            hsCount = 0;
            for (scratchIndex = 0; scratchIndex < 10; scratchIndex++)
            {
                scoreDigits = padNumber(highScores[scratchIndex]).getBytes();
                for (auxIndex = 0; auxIndex < 6; auxIndex++)
                    progressRecord[pos++] = scoreDigits[auxIndex];

                recordNameBytes = highScoreNames[scratchIndex].getBytes();
                for (auxIndex = 0; auxIndex < 5; auxIndex++)
                    progressRecord[pos++] = recordNameBytes[auxIndex];

                progressRecord[pos++] = highScoreFighters[scratchIndex];
                progressRecord[pos++] = (byte)winRecords[scratchIndex];
                recordNameBytes = winRecordNames[scratchIndex].getBytes();
                for (auxIndex = 0; auxIndex < 5; auxIndex++)
                    progressRecord[pos++] = recordNameBytes[auxIndex];

                progressRecord[pos++] = winRecordFighters[scratchIndex];
                hsCount++;
            }

            if (rs.getNumRecords() == 0)
                rs.addRecord(progressRecord, 0, progressRecord.length);
            else
                rs.setRecord(1, progressRecord, 0, progressRecord.length);
            rs.closeRecordStore();
        }
        catch (Exception e)
        {
            System.out.println((new StringBuffer()).append("RMS saving exception e = ").append(e).toString());
        }
        System.gc();
    }

    public final void loadProgress()
    {
        try
        {
            int pos = 0;
            RecordStore rs;
            // An empty store sets firstStart and leaves all fields untouched.
            if ((rs = RecordStore.openRecordStore("ROK", true)).getNumRecords() == 0)
            {
                firstStart = true;
                return;
            }
            firstStart = false;
            byte record[] = rs.getRecord(1);
            rs.closeRecordStore();

            difficultyIndex = record[pos++];
            moreGamesUnseen = record[pos++];
            timeSetting = record[pos++];
            roundsSetting = record[pos++];
            autoGuard = record[pos++] == 1;
            fullStartMeter = record[pos++] == 1;
            tutorialEnabled = record[pos++] == 1;
            unlockFlags = record[pos++];
            lastScore = (record[pos++] & 0x7f) << 24 | (record[pos++] & 0xff) << 16 | (record[pos++] & 0xff) << 8 | record[pos++] & 0xff;
            hardCleared = record[pos++] == 1;
            hsCount = 0;
            for (scratchIndex = 0; scratchIndex < 10; scratchIndex++)
            {
                highScores[scratchIndex] = 0;
                int factor = 100000;
                for (auxIndex = 0; auxIndex < 6; auxIndex++)
                {
                    // digits are stored as ASCII characters
                    scoreDigits[auxIndex] = (byte)(record[pos++] - 48);
                    highScores[scratchIndex] += factor * scoreDigits[auxIndex];
                    factor /= 10;
                }

                highScoreNames[scratchIndex] = "";
                for (auxIndex = 0; auxIndex < 5; auxIndex++)
                    recordNameBytes[auxIndex] = record[pos++];

                // new String takes the whole of recordNameBytes, so names come back five characters
                // long only when the buffer holds exactly five bytes.
                highScoreNames[scratchIndex] += new String(recordNameBytes);
                highScoreFighters[scratchIndex] = record[pos++];
                winRecords[scratchIndex] = (char)record[pos++];
                winRecordNames[scratchIndex] = "";
                for (auxIndex = 0; auxIndex < 5; auxIndex++)
                    recordNameBytes[auxIndex] = record[pos++];

                winRecordNames[scratchIndex] += new String(recordNameBytes);
                winRecordFighters[scratchIndex] = record[pos++];
                hsCount++;
            }

        }
        catch (Exception e)
        {
            System.out.println((new StringBuffer()).append("RMS loading exception e = ").append(e).toString());
        }
        System.gc();
    }

    public final void refreshMenuLabel()
    {
        // Modes 29, 38 and 41 redraw the labels on every third frame.
        if ((gameMode == 29 || gameMode == 38 || gameMode == 41) && animTimer % 3 == 0)
        {
            drawLabels(-1, 84);
            dirtyFlags = 511;
        }
    }

    public final void checkPauseRequest()
    {
        // Bit 0x400000 counts only on the frame it goes from released to pressed, so holding the
        // key does not retrigger. In playMode 5, trainingMenu also triggers.
        if ((keyState & ~lastKeyState & 0x400000) != 0 || pauseRequested || playMode == 5 && trainingMenu)
        {
            // The current mode and focus are kept in returnMode and savedFocusTarget before switching to
            // the pause screen.
            returnMode = gameMode;
            savedFocusTarget = focusTarget;
            focusTarget = this;
            if (playMode == 5)
            {
                gameMode = 3;
                menuOpenStep = 3;
            } else
            {
                gameMode = 2;
                menuOpenStep = 3;
            }
            renderFrame();
            drawOrder[0].drawSprite();
            drawOrder[1].drawSprite();
            updateEffects();
            dirtyFlags = 511;
        }
    }

        public final void drawPausedScene()
        {
            renderFrame();
            // In modes 50 and 64 the mode remembered in savedReturnMode decides instead of returnMode. Modes
            // 29, 30, 32 and 45 draw both duel fighters, and 38, 39, 41 and 42 draw only
            // fighters[0].
            if (returnMode == 30 || returnMode == 29 || returnMode == 32 || returnMode == 45 || (gameMode == 50 || gameMode == 64) && (savedReturnMode == 30 || savedReturnMode == 29 || savedReturnMode == 32 || savedReturnMode == 45))
            {
                drawOrder[0].drawSprite();
                drawOrder[1].drawSprite();
            } else
            if (returnMode == 38 || returnMode == 39 || returnMode == 41 || returnMode == 42 || (gameMode == 50 || gameMode == 64) && (savedReturnMode == 38 || savedReturnMode == 41 || savedReturnMode == 42 || savedReturnMode == 39))
                actors[0].drawSprite();
            updateEffects();
            // Mode 3 does not force a full redraw here.
            if (gameMode != 3)
                dirtyFlags = 511;
            drawHud();
        }

        /**
         * Draws a six-pixel triangle at (backX, centerY) pointing right, or left when pointerFacesLeft is set. The body
         * uses the caller's current colour, then the outline uses a fixed colour.
         */
        public final void drawPointer(int backX, int centerY)
        {
            int tipDirection = pointerFacesLeft ? -1 : 1;
            graphics.drawLine(backX + tipDirection * 1, centerY - 5, backX + tipDirection * 1, centerY + 5);
            graphics.drawLine(backX + tipDirection * 2, centerY - 4, backX + tipDirection * 2, centerY + 4);
            graphics.drawLine(backX + tipDirection * 3, centerY - 3, backX + tipDirection * 3, centerY + 3);
            graphics.drawLine(backX + tipDirection * 4, centerY - 2, backX + tipDirection * 4, centerY + 2);
            graphics.drawLine(backX + tipDirection * 5, centerY - 1, backX + tipDirection * 5, centerY + 1);
            graphics.setColor(4391423);
            graphics.drawLine(backX, centerY - 6, backX, centerY + 6);
            graphics.drawLine(backX + tipDirection * 6, centerY, backX + tipDirection * 6, centerY);
            graphics.drawLine(backX, centerY - 6, backX + tipDirection * 6, centerY);
            graphics.drawLine(backX + tipDirection * 6, centerY, backX + tipDirection * 6, centerY);
        }

        public final void endTutorialPart(boolean quitTutorial)
        {
            if (playMode == 6)
            {
                if (advancedLessons || quitTutorial)
                {
                    advancedLessons = false;
                    tutorialRunning = false;
                    showLessonLabels = false;
                    nextMode = -1;
                    gameMode = 47;
                    cursor = 0;
                } else
                if (basicLessons)
                {
                    advancedLessons = true;
                    basicLessons = false;
                    lessonCount = 4;
                    lessonIndex = 0;
                }
            } else
            {
                pendingAction = -1;
                tutorialRunning = false;
                showLessonLabels = false;
                if (basicLessons)
                {
                    basicLessons = false;
                    advancedLessons = true;
                    lessonIndex = -1;
                } else
                if (advancedLessons)
                {
                    advancedLessons = false;
                    cursor = 0;
                }
                playerPalettes[1] = savedOpponentPalette;
                images[10] = null;
                images[37] = null;
                skipVersusScreen = true;
                cursor = 0;
                gameMode = 19;
            }
            // A forced change also restores timeSetting from savedTimeSetting.
            if (quitTutorial)
            {
                timeSetting = savedTimeSetting;
            }
        }

        public final void nextLesson()
        {
            // Each call advances lessonIndex one step; with armour on for character 1 or 3 it
            // jumps from 2 to 3 in one call and lessonsPassed is incremented.
            lessonIndex++;
            if (advancedLessons && lessonIndex == 2 && (playerCharacters[1] == 3 || playerCharacters[1] == 1))
            {
                lessonsPassed++;
                lessonIndex++;
            }
            animTimer = 20;
            dirtyFlags = 511;
            if (basicLessons)
            {
                // Health climbs over the steps: 0 below step 2, then 25, 50 and 100 at steps 2, 3
                // and 4.
                if (lessonIndex < 2)
                {
                    actors[0].health = 0;
                    actors[1].health = 0;
                } else
                if (lessonIndex == 2)
                    actors[0].health = 25;
                else
                if (lessonIndex == 3)
                    actors[0].health = 50;
                else
                if (lessonIndex == 4)
                    actors[0].health = 100;
                if (lessonIndex > 4 && advancedLessons)
                {
                    basicLessons = false;
                    lessonIndex = 0;
                    actors[1].setKeyLayout(3);
                    actors[1].cpuControlled = false;
                    lessonCount = 4;
                }
            } else
            if (advancedLessons)
            {
                actors[1].setKeyLayout(3);
                if (lessonIndex == 1 || lessonIndex == 2)
                    actors[1].cpuControlled = true;
                else
                    actors[1].cpuControlled = false;
                if (lessonIndex > 0)
                    actors[1].health = 100;
            }
            // The fighters stand at cameraX + 59 and + 126; at armour step 2 each moves 29
            // further out, to + 30 and + 155.
            actors[0].posX = cameraX + 38 + 21;
            actors[1].posX = cameraX + 138 - 12;
            if (advancedLessons && lessonIndex == 2)
            {
                actors[0].posX -= 29;
                actors[1].posX += 29;
                playerResetPending = false;
            }
            // Reaching lessonCount ends the phase through endTutorialPart(true), which also restores timeSetting.
            if (lessonIndex == lessonCount)
                endTutorialPart(true);
            idleCounter = 0;
        }

        public static final void clearLessonGoals()
        {
            for (int i = 0; i < 9; i++)
                lessonGoalsMet[i] = false;
            idleCounter = 0;
        }

    // Redraws the HUD parts whose bits are set in dirtyFlags, then clears them.
    public final void drawHud() {
        // 511 sets bits 0 to 8, so outside mode 3 every HUD part is redrawn on each call. The
        // popup bits 0x200 to 0x1000 lie above that range and come only from popupTimer.
        if (gameMode != 3) {
            dirtyFlags = 511;
        }
        if (pendingAction != -1) {
            if (pendingAction == 9) {
                promptController.facingRight = actors[0].facingRight;
            } else {
                promptController.facingRight = true;
            }
            if (tutorialRunning) {
                if (lessonIndex == 0 && advancedLessons) {
                    promptController.playAnimation(8);
                }
                promptController.drawFrames(88, 113, false);
            } else {
                promptController.drawFrames(88, 91, false);
            }
            checkLessonGoals(0, 0, 1, false, null);
            // An actionCountdown of -1 keeps pendingAction until some other code clears it. Any
            // other value counts down and clears it at 0.
            if (actionCountdown != -1) {
                actionCountdown--;
                if (actionCountdown == 0) {
                    pendingAction = -1;
                }
            }
        }
        // showPopup sets the timer to 10, so a popup is drawn on the next 9 calls. Once the timer
        // falls to 0 the text is cleared, and after one more call it stays at -1.
        if (popupTimer >= 0 && (gameMode == 30 || gameMode == 38 || gameMode == 41)) {
            popupTimer--;
            if (popupTimer > 0) {
                // popupSlot picks the popup position: 0 is left, 1 is right, 2 is centred, and 3
                // (damage popup) is a separate right-aligned slot.
                if (popupSlot == 3) {
                    dirtyFlags |= 0x1000;
                } else if (popupSlot == 2) {
                    dirtyFlags |= 0x800;
                } else {
                    dirtyFlags |= popupSlot == 0 ? 512 : 1024;
                }
            } else {
                statusText = null;
            }
        }
        // The 0x80 block blanks the whole top strip, so it has to run before the bars and timer
        // that are drawn over it.
        if ((dirtyFlags & 0x80) != 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 37);
            graphics.fillRect(0, 0, 176, 37);
            graphics.setColor(0xffffff);
            graphics.drawRect(25, 25, 49, 8);
            if (!bonusStage) {
                graphics.drawRect(101, 25, 49, 8);
                if (playMode != 5) {
                    // The name entry is 37 plus the character id, shown with only the first letter
                    // capitalised.
                    String s = new String(textTable[37 + playerCharacters[1]]);
                    drawString(new StringBuffer().append(String.valueOf(s.charAt(0)).toUpperCase()).append(s.substring(1).toLowerCase()).toString(), 1, 100, 23, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    drawBytes(textTable[75], 1, 88, 7, Graphics.TOP | Graphics.HCENTER);
                }
            } else {
                drawBytes(textTable[63], 1, 172, 12, Graphics.TOP | Graphics.RIGHT);
            }
        }
        if ((dirtyFlags & 0x100) != 0 && playMode != 5) {
            graphics.setClip(0, 8, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(26, 8, 48, 16);
            String s = "";
            int score = playerScores[0];
            if (playMode == 2) {
                score = winsInRow;
            }
            // Pad the score with leading zeros
            scratchIndex = 100000;
            for (; scratchIndex > 1; scratchIndex /= 10) {
                if (score >= scratchIndex) {
                    break;
                }
                s = new StringBuffer().append(s).append("0").toString();
            }

            drawString(new StringBuffer().append(s).append(score).toString(), 1, 70, 24, Graphics.BOTTOM | Graphics.RIGHT);
        }
        if ((dirtyFlags & 1) != 0) {
            graphics.setClip(0, 8, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(27, 27, 46, 5);
            // Health 0..100 scales to the 46 px slot, so 50 gives 23 px. Any living fighter keeps
            // at least 1 px.
            scratchIndex = (46 * actors[0].health) / 100;
            if (scratchIndex == 0 && actors[0].health > 0) {
                scratchIndex = 1;
            }
            if (scratchIndex > 0) {
                graphics.setColor(0xff0000);
                graphics.fillRect(27, 27, scratchIndex, 5);
                graphics.setColor(10362398);
                graphics.drawLine(27, 27, 27 + (scratchIndex - 1), 27);
                graphics.drawLine(27, 31, 27 + (scratchIndex - 1), 31);
                graphics.setColor(16731706);
                graphics.drawLine(27, 29, 27 + (scratchIndex - 1), 29);
            }
        }
        if ((dirtyFlags & 2) != 0 && !bonusStage) {
            graphics.setClip(0, 8, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(103, 27, 46, 5);
            scratchIndex = (46 * actors[1].health) / 100;
            if (scratchIndex == 0 && actors[1].health > 0) {
                scratchIndex = 1;
            }
            if (scratchIndex > 0) {
                graphics.setColor(0xff0000);
                // The second player's bar is anchored at the right edge (x 148) and shrinks toward
                // it.
                graphics.fillRect(103 + (46 - scratchIndex), 27, scratchIndex, 5);
                graphics.setColor(10362398);
                graphics.drawLine(103 + (46 - scratchIndex), 27, 148, 27);
                graphics.drawLine(103 + (46 - scratchIndex), 31, 148, 31);
                graphics.setColor(16731706);
                graphics.drawLine(103 + (46 - scratchIndex), 29, 148, 29);
            }
        }
        if ((dirtyFlags & 0x80) != 0) {
            hudController.palette = playerPalettes[0];
            hudController.playAnimation(5);
            hudController.setFrameOffset(playerCharacters[0]);
            hudController.drawFrames(88, 8, false);
            if (!bonusStage) {
                hudController.facingRight = false;
                hudController.palette = playerPalettes[1];
                hudController.playAnimation(5);
                hudController.setFrameOffset(playerCharacters[1]);
                hudController.drawFrames(88, 8, false);
                // facingRight is left true after the opponent portrait, which is drawn mirrored.
                hudController.facingRight = true;
            }
        }
        if ((dirtyFlags & 0x40) != 0 && playMode != 5) {
            graphics.setClip(0, 8, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(75, 19, 26, 17);
            // When timeSetting is 4 the timer is replaced by a fixed glyph.
            if (timeSetting == 4 && !bonusStage) {
                drawString("\247", 2, 88, 36, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                drawString(String.valueOf(roundTimer < 0 ? 0 : roundTimer), 2, 88, 37, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
        if ((dirtyFlags & 0x80) != 0) {
            graphics.setColor(0);
            graphics.setClip(0, 201, 176, 19);
            graphics.fillRect(0, 201, 176, 19);
            graphics.setColor(0xffffff);
            graphics.drawRect(31, 208, 39, 6);
            if (!bonusStage) {
                graphics.drawRect(105, 208, 39, 6);
            }
        }
        if ((dirtyFlags & 4) != 0) {
            graphics.setClip(0, 201, 176, 215);
            graphics.setColor(0);
            graphics.fillRect(33, 210, 36, 3);
            // The meter colour changes at 25, 50 and 100. The bar is 36 px wide, so a meter of 50
            // gives 18 px.
            if (actors[0].meter < 25) {
                auxIndex = 5795464;
            } else if (actors[0].meter < 50) {
                auxIndex = 255;
            } else if (actors[0].meter < 100) {
                auxIndex = 0xff00ff;
            } else {
                auxIndex = 0xff0000;
            }
            graphics.setColor(auxIndex);
            scratchIndex = (36 * actors[0].meter) / 100;
            graphics.fillRect(33, 210, scratchIndex, 3);
        }
        if ((dirtyFlags & 8) != 0 && !bonusStage) {
            graphics.setClip(0, 201, 176, 19);
            graphics.setColor(0);
            graphics.fillRect(107, 210, 36, 3);
            if (actors[1].meter < 25) {
                auxIndex = 5795464;
            } else if (actors[1].meter < 50) {
                auxIndex = 255;
            } else if (actors[1].meter < 100) {
                auxIndex = 0xff00ff;
            } else {
                auxIndex = 0xff0000;
            }
            graphics.setColor(auxIndex);
            scratchIndex = (36 * actors[1].meter) / 100;
            graphics.fillRect(107 + (36 - scratchIndex), 210, scratchIndex, 3);
        }
        if ((dirtyFlags & 0x80) != 0) {
            hudController.palette = 0;
            hudController.playAnimation(4);
            hudController.drawFrames(88, 216, false);
        }
        if (gameMode != 45 && gameMode != 2 && gameMode != 3 && gameMode != 50 && gameMode != 64) {
            if ((dirtyFlags & 0x10) != 0 && !tutorialRunning && !autoBattle) {
                graphics.setClip(0, 201, 176, 19);
                hudController.facingRight = true;
                hudController.palette = 0;
                hudController.playAnimation(3);
                scratchIndex = 0;
                // roundsWon[i] icons are drawn 6 px apart. The first player's run from the left
                // edge, the second player's from x 176 leftwards.
                for (; scratchIndex < roundsWon[0]; scratchIndex++) {
                    hudController.drawFrames(0 + scratchIndex * 6, 216, false);
                }

            }
            if ((dirtyFlags & 0x20) != 0 && !bonusStage && !tutorialRunning && !autoBattle) {
                graphics.setClip(0, 201, 176, 19);
                hudController.palette = 0;
                hudController.playAnimation(3);
                hudController.facingRight = false;
                scratchIndex = 0;
                for (; scratchIndex < roundsWon[1]; scratchIndex++) {
                    hudController.drawFrames(176 - scratchIndex * 6, 216, false);
                }

                hudController.facingRight = true;
            }
        }
        if ((dirtyFlags & 0x200) != 0) {
            graphics.setClip(0, 8, 176, 204);
            drawString(statusText, 0, 15, 54, Graphics.TOP | Graphics.LEFT);
        }
        if ((dirtyFlags & 0x400) != 0 && !bonusStage) {
            graphics.setClip(0, 8, 176, 204);
            drawString(statusText, 0, 166, 54, Graphics.TOP | Graphics.RIGHT);
        }
        if ((dirtyFlags & 0x800) != 0) {
            graphics.setClip(0, 8, 176, 204);
            drawString(statusText, 0, 88, 54, Graphics.TOP | Graphics.HCENTER);
        }
        if ((dirtyFlags & 0x1000) != 0) {
            graphics.setClip(0, 8, 176, 204);
            drawString(statusText, 1, 166, 40, Graphics.TOP | Graphics.RIGHT);
        }
        if (showLessonLabels && tutorialRunning) {
            drawLabels(playMode == 6 ? 20 : 87, 85);
        }
        dirtyFlags = 0;
    }

    public final void drawProgressBar(int progress) {
        graphics.setColor(8816262);
        graphics.fillRect(63, 206, 50, 2);
        // progress is a percentage: 50 fills 25 of the 50 px.
        if (progress > 0) {
            graphics.setColor(0xffffff);
            graphics.fillRect(63, 206, (50 * progress) / 100, 2);
        }
        graphics.setColor(8816262);
        graphics.drawString(new String(textTable[83]), 88, 186, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Ignored under tutorialRunning and outside modes 30, 38 and 41, the same modes in which drawHud
     * counts the popup down.
     */
    public static final void showPopup(int who, int index) {
        if (tutorialRunning) {
            return;
        }
        if (gameMode == 30 || gameMode == 38 || gameMode == 41) {
            if (index == 69) {
                statusText = new StringBuffer().append(new String(textTable[index])).append(" ").append(actors[who].lastDamage).append(" %").toString();
            } else if (index == 68) {
                statusText = new StringBuffer().append(actors[who].comboHits).append(" ").append(new String(textTable[index])).toString();
            } else if (index == 71 || index == 70 || index == 72 || index == 73) {
                statusText = new StringBuffer().append(targetsHit).append(" ").append(new String(textTable[index])).toString();
            } else {
                statusText = new String(textTable[index]);
            }
            GameCanvas.popupSlot = who;
            popupTimer = 10;
            // Damage popups (index 69) always use position slot 3, whichever fighter they belong
            // to.
            if (index == 69) {
                GameCanvas.popupSlot = 3;
            }
        }
    }

    public final void drawVersusScreen() {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(2302838);
        graphics.fillRect(0, 30, 176, 48);
        graphics.fillRect(0, 128, 176, 48);
        graphics.setColor(8816262);
        graphics.drawString(new String(textTable[83]), 88, 187, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(8816262);
        graphics.fillRect(63, 207, 50, 2);
        if (animCounter > 0) {
            graphics.setColor(0xffffff);
            // animCounter runs 0..11, so 11 fills all 50 px.
            graphics.fillRect(63, 207, (50 * animCounter) / 11, 2);
        }
        menuController.playAnimation(14);
        menuController.drawFrames(88, 110, false);
        try {
            // Each portrait image is loaded once and kept in slots 38 and 39. A load failure is
            // only logged, and the screen is still drawn.
            if (images[38] == null) {
                loadImage("/SPRITE.pak", 38, fighterSprites[playerCharacters[0]], 0, 1);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("1111 : ").append(ex).toString());
        }
        menuController.playAnimation(15);
        scratchIndex = playerCharacters[0];
        menuController.setFrameOffset(scratchIndex);
        // The palette is capped at 1.
        menuController.palette = playerPalettes[0] > 1 ? 1 : playerPalettes[0];
        menuController.drawFrames(0, 8, false);
        scratchBytes = textTable[37 + scratchIndex];
        drawString(new String(scratchBytes).toUpperCase(), 0, 10, 86, Graphics.VCENTER | Graphics.LEFT);
        try {
            if (images[39] == null) {
                loadImage("/SPRITE.pak", 39, fighterSprites[playerCharacters[1]], 0, 1);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("222 : ").append(ex).toString());
        }
        menuController.playAnimation(16);
        auxIndex = playerCharacters[1];
        menuController.setFrameOffset(auxIndex);
        if (tutorialRunning || (stageIndex == 1 && advancedLessons)) {
            menuController.palette = savedOpponentPalette;
        } else {
            menuController.palette = playerPalettes[1] > 1 ? 1 : playerPalettes[1];
        }
        menuController.drawFrames(176, 212, false);
        scratchBytes = textTable[37 + auxIndex];
        drawString(new String(scratchBytes).toUpperCase(), 0, 166, 184, Graphics.VCENTER | Graphics.RIGHT);
        scratchBytes = textTable[44 + vsQuotes[0]];
        wrapText(scratchBytes, 1, 110, 60);
        drawBytesAligned(wrappedText, wrappedLength, 1, 121, 52, Graphics.VCENTER | Graphics.HCENTER);
        scratchBytes = textTable[44 + vsQuotes[1]];
        wrapText(scratchBytes, 1, 110, 60);
        drawBytesAligned(wrappedText, wrappedLength, 1, 55, 150, Graphics.VCENTER | Graphics.HCENTER);
        scratchBytes = null;
        System.gc();
    }

    public final void drawLoadingScreen(int percent) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        drawProgressBar(percent);
    }

    // Returns the slot used, or -1 when every slot holds a colliding effect.
    public static final int spawnEffect(Fighter owner, int x, int y, int velX, int velY, int startAnim, int animId, int flags) {
        int slot;
        // When all 12 slots are busy, the first slot without collision bit 4 is taken over, so a
        // running non-colliding effect can be cut short; -1 comes back only when all 12 slots hold
        // colliding effects.
        for (slot = 0; slot < 12 && (effectFlags[slot] != 0); slot++) {
        }
        if (slot >= 12) {
            for (slot = 0; slot < 12 && (effectFlags[slot] & 4) != 0; slot++) {
            }
            if (slot >= 12) {
                return -1;
            }
        }
        effectX[slot] = x;
        effectY[slot] = y;
        effectVelX[slot] = velX;
        effectVelY[slot] = velY;
        effectFlags[slot] = flags;
        effectOwners[slot] = owner;
        effectAnimId[slot] = animId;
        // Flag 1 takes the owner's animation data and palette, so owner must be non-null whenever
        // flag 1 is set.
        if ((effectFlags[slot] & 1) != 0) {
            effectControllers[slot].data = owner.frames.data;
            effectControllers[slot].palette = owner.frames.palette;
        } else {
            effectControllers[slot].data = effectAnim;
        }
        if (owner != null) {
            effectControllers[slot].facingRight = owner.frames.facingRight;
            // Callers pass X velocity as seen by a right-facing owner; it is negated here for an
            // owner facing left.
            if (!owner.facingRight) {
                effectVelX[slot] *= -1;
            }
        }
        effectControllers[slot].playAnimation(startAnim);
        // It stops while a focus target is set; an effect without bit 4 is freed once its animation
        // finishes.
        effectControllers[slot].advancesDuringFocus = false;
        return slot;
    }

    public final void updateEffects() {
        for (int slot = 0; slot < 12; slot++) {
            if (effectFlags[slot] == 0) {
                continue;
            }
            // In these modes effects are only drawn. They do not move, expire or collide.
            if (gameMode == 2 || gameMode == 3 || gameMode == 50 || gameMode == 64) {
                if (returnMode != 31 && returnMode != 32) {
                    effectControllers[slot].drawFrames(effectX[slot], effectY[slot], true);
                }
            } else {
                // Flag 2 effects move only while actors[0].inputCursor is negative.
                if ((effectFlags[slot] & 2) != 0 && actors[0].inputCursor < 0) {
                    effectX[slot] += effectVelX[slot];
                    effectY[slot] += effectVelY[slot];
                } else if ((effectFlags[slot] & 0x400) != 0) {
                    // Pins the effect halfway across distance from the leftmost fighter, at ground
                    // height 173.
                    scratchIndex = distance / 2;
                    scratchIndex += actors[0].posX > actors[1].posX ? actors[1].posX : actors[0].posX;
                    effectX[slot] = scratchIndex;
                    effectY[slot] = 173;
                } else if ((effectFlags[slot] & 0x100) != 0) {
                    effectX[slot] += effectVelX[slot];
                    effectY[slot] += effectVelY[slot];
                    effectTargets[slot].posX += effectVelX[slot];
                    effectTargets[slot].posY += effectVelY[slot];
                    // The target stops moving sideways within 30 px of either screen edge.
                    if (effectTargets[slot].posX <= scrollX + 30 || effectTargets[slot].posX >= (scrollX + 176) - 30) {
                        effectVelX[slot] = 0;
                    }
                    if (effectTargets[slot].posY < 68) {
                        effectVelY[slot] = 0;
                    }
                    // A fury effect ends on one of three conditions: the round time runs out
                    // (never when timeSetting is 4), the target's health reaches 0, or the target's
                    // furyDamageTaken reaches the owner's abilityFlags[3]. Both fighters are then
                    // returned to fixed states. A kill adds 3000 to the owner player's roundScores
                    // and playerScores and marks the score for redraw.
                    if (timeSetting != 4 && roundTimer <= 0 || effectTargets[slot].health <= 0 || effectTargets[slot].furyDamageTaken >= effectOwners[slot].abilityFlags[3]) {
                        System.out.println("FX_FLAG_TARGETING : fury finished");
                        effectFlags[slot] = 0;
                        effectTargets[slot].setState(effectTargets[slot].stateIds[5]);
                        effectOwners[slot].setState(effectOwners[slot].stateIds[1]);
                        if (effectTargets[slot].health <= 0) {
                            roundScores[effectOwners[slot].playerIndex] += 3000;
                            playerScores[effectOwners[slot].playerIndex] += 3000;
                            dirtyFlags |= 0x100;
                        }
                    }
                } else if ((effectFlags[slot] & 0x200) != 0) {
                    effectTargets[slot].posX += effectVelX[slot];
                    effectTargets[slot].posY += effectVelY[slot];
                    if (effectTargets[slot].posY < 108) {
                        effectVelY[slot] = 0;
                    }
                    if (timeSetting != 4 && roundTimer <= 0 || effectTargets[slot].health <= 0 || effectTargets[slot].furyDamageTaken >= effectOwners[slot].abilityFlags[3]) {
                        System.out.println("FX_FLAG_TARGETING_GROUND : fury finished");
                        if (timeSetting != 4 && roundTimer <= 0) {
                            System.out.println("time finished");
                        }
                        if (effectTargets[slot].health <= 0) {
                            System.out.println("life finished");
                        }
                        if (effectTargets[slot].furyDamageTaken >= effectOwners[slot].abilityFlags[3]) {
                            System.out.println("hurt finished");
                        }
                        effectFlags[slot] = 0;
                        effectTargets[slot].setState(effectTargets[slot].stateIds[5]);
                        effectOwners[slot].setState(effectOwners[slot].stateIds[1]);
                        if (effectTargets[slot].health <= 0) {
                            roundScores[effectOwners[slot].playerIndex] += 3000;
                            playerScores[effectOwners[slot].playerIndex] += 3000;
                            dirtyFlags |= 0x100;
                        }
                    }
                }
                // Gravity is applied every tick for flag 8, but only on even ticks for flag 0x10,
                // which halves its pull. The && binds before ||.
                if ((effectFlags[slot] & 8) != 0 || (effectFlags[slot] & 0x10) != 0 && (frameIndex & 1) == 0) {
                    effectVelY[slot]++;
                }
                if ((effectFlags[slot] & 0x20) != 0 && effectY[slot] > 168) {
                    effectY[slot] = 168;
                    // A bounce reverses the velocity at 3/4 strength. For example, vy 8 becomes
                    // -24, then -6. Integer division drops small speeds to zero, so vy 1 ends at
                    // 0.
                    effectVelY[slot] *= -3;
                    effectVelY[slot] /= 4;
                }
                // The first exit of a reflecting effect (0x40 without 0x80) turns it back, and
                // 0x80 then blocks any further turn at the edges. Any other effect is freed, and
                // only exits on the left add to slowDownMisses.
                if (effectX[slot] < scrollX) {
                    if ((effectFlags[slot] & 0x40) != 0 && (effectFlags[slot] & 0x80) == 0) {
                        effectControllers[slot].playAnimation(effectAnimId[slot]);
                        effectVelX[slot] *= -1;
                        effectFlags[slot] |= 0x80;
                        effectOwners[slot].shotReflected = 1;
                    } else {
                        effectFlags[slot] = 0;
                        slowDownMisses++;
                    }
                } else if (effectX[slot] > scrollX + 176) {
                    if ((effectFlags[slot] & 0x40) != 0 && (effectFlags[slot] & 0x80) == 0) {
                        effectControllers[slot].playAnimation(effectAnimId[slot]);
                        effectVelX[slot] *= -1;
                        effectFlags[slot] |= 0x80;
                        effectOwners[slot].shotReflected = 1;
                    } else {
                        effectFlags[slot] = 0;
                    }
                } else if (effectY[slot] < 0) {
                    effectFlags[slot] = 0;
                } else if (effectY[slot] > 173) {
                    effectFlags[slot] = 0;
                } else {
                    // An effect is drawn only in this branch, so it is not drawn on the tick it
                    // leaves the screen.
                    effectControllers[slot].drawFrames(effectX[slot], effectY[slot], true);
                    if ((effectFlags[slot] & 4) == 0) {
                        if (effectControllers[slot].finished) {
                            effectFlags[slot] = 0;
                        }
                    } else {
                        // Two opposing colliding effects cancel or reflect each other
                        for (int other = slot + 1; other < 12; other++) {
                            // Each pair is tested once, from the lower slot. Effects moving the
                            // same way are skipped, but a zero X velocity makes the product zero,
                            // so a still effect counts as opposing. The break lets a slot resolve
                            // at most one collision per tick.
                            if ((effectFlags[other] & 4) == 0 || (effectVelX[slot] * effectVelX[other]) > 0 || findHitBox(effectControllers[slot], effectControllers[other]) == -1) {
                                continue;
                            }
                            // A reflecting effect (0x40) turns back every time it collides. Any
                            // other effect loses bit 4, plays its end animation and stops, and is
                            // then freed once that animation finishes.
                            if ((effectFlags[slot] & 0x40) != 0) {
                                effectControllers[slot].playAnimation(effectAnimId[slot]);
                                effectVelX[slot] *= -1;
                                effectFlags[slot] |= 0x80;
                                effectOwners[slot].shotReflected = 1;
                            } else {
                                effectFlags[slot] &= ~4;
                                effectControllers[slot].playAnimation(effectAnimId[slot]);
                                effectVelX[slot] = 0;
                                effectVelY[slot] = 0;
                            }
                            if ((effectFlags[other] & 0x40) != 0) {
                                effectControllers[other].playAnimation(effectAnimId[other]);
                                effectVelX[other] *= -1;
                                effectFlags[other] |= 0x80;
                                effectOwners[other].shotReflected = 1;
                                break;
                            }
                            effectFlags[other] &= ~4;
                            effectControllers[other].playAnimation(effectAnimId[other]);
                            effectVelX[other] = 0;
                            effectVelY[other] = 0;
                            break;
                        }

                    }
                }
            }
        }

    }

    /**
     * Only the flags are reset. The other per-slot arrays keep stale values until spawnEffect
     * overwrites them.
     */
    public final void clearEffects() {
        scratchIndex = 0;
        for (; scratchIndex < 12; scratchIndex++) {
            effectFlags[scratchIndex] = 0;
        }

    }

    /**
     * Checks attackerAnim's boxes against targetAnim's boxes for overlap, each box given by a centre and
     * half-sizes. Strict less-than means boxes that only touch edges do not count. Returns the
     * attackBoxCode of attackerAnim's first overlapping box.
     */
    public final int findHitBox(AnimPlayer attackerAnim, AnimPlayer targetAnim) {
        // Loop counters live in the instance fields scratchIndex, auxIndex, scratchValue and secondScratchValue,
        // so a caller must not keep its own values in them across this call.
        scratchIndex = 0;
        for (; scratchIndex < attackerAnim.attackBoxCount; scratchIndex++) {
            auxIndex = 0;
            for (; auxIndex < targetAnim.rectCount; auxIndex++) {
                scratchValue = attackerAnim.attackBoxX[scratchIndex] - targetAnim.rectX[auxIndex];
                if (scratchValue < 0) {
                    scratchValue *= -1;
                }
                secondScratchValue = attackerAnim.attackBoxY[scratchIndex] - targetAnim.rectY[auxIndex];
                if (secondScratchValue < 0) {
                    secondScratchValue *= -1;
                }
                if (scratchValue < attackerAnim.attackBoxHalfW[scratchIndex] + targetAnim.rectHalfW[auxIndex]
                        && secondScratchValue < attackerAnim.attackBoxHalfH[scratchIndex] + targetAnim.rectHalfH[auxIndex]) {
                    return attackerAnim.attackBoxCode[scratchIndex];
                }
            }

        }

        return -1;
    }

    /**
     * Stops at the first hit, so the result is only ever 0 or 1. The hit effect loses bit 4 and
     * stops.
     */
    public final int countHits(AnimPlayer attackerAnim) {
        int count = 0;
        int slot = 0;
        for (; slot < 12; slot++) {
            if (effectFlags[slot] == 0) {
                continue;
            }
            if ((effectFlags[slot] & 4) == 0) {
                continue;
            }
            if (findHitBox(attackerAnim, effectControllers[slot]) == -1) {
                continue;
            }
            count++;
            effectFlags[slot] &= ~4;
            effectControllers[slot].playAnimation(effectAnimId[slot]);
            effectVelX[slot] = 0;
            effectVelY[slot] = 0;
            queueSound(4, 1, 100, 10);
            break;
        }

        return count;
    }

    public final int countGroundHits(AnimPlayer attackerAnim) {
        int count = 0;
        int slot = 0;
        for (; slot < 12; slot++) {
            if (effectFlags[slot] == 0) {
                continue;
            }
            if ((effectFlags[slot] & 4) == 0) {
                continue;
            }
            if (findHitBox(attackerAnim, effectControllers[slot]) == -1) {
                continue;
            }
            // An effect still on animation 0 whose first box sits at or above attackerAnim's first box is
            // not counted. It switches to animation 1, gets end animation 4 and keeps its
            // collision bit.
            if (effectControllers[slot].rectY[0] - attackerAnim.attackBoxY[0] <= 0 && effectControllers[slot].animIndex == 0) {
                effectControllers[slot].playAnimation(1);
                effectAnimId[slot] = 4;
                break;
            }
            count++;
            effectFlags[slot] &= ~4;
            effectControllers[slot].playAnimation(effectAnimId[slot]);
            effectVelX[slot] = 0;
            effectVelY[slot] = 0;
            queueSound(4, 1, 100, 10);
            break;
        }

        return count;
    }

    /**
     * One step of staged loading, selected by stepIndex. Known steps return 1 and unknown ids return -1.
     */
    public final int runLoadStep(int stepIndex) {
        switch (stepIndex) {
            case 0: {
                clearEffects();

                loadProgress();
                // cycleCounter starts at -1, so the first call gives variant 1, then 2, 3, 1 and
                // so on.
                int variant = 1 + (++cycleCounter % 3);
                
                if (hardCleared) {
                    loadBackground(variant, 2);
                } else {
                    loadBackground(0, 3);
                }
                
                cameraX = -72;
                cameraY = 15;
                return 1;
            }
            

            case 1: {
                try {
                    newBadgeImage = Image.createImage("/an.pak");
                    moreGamesImage = Image.createImage("/mg.pak");
                    highlightImage = Image.createImage("/mg_select.pak");
                } catch (Exception e) {
                    System.out.println("Load an " + e);
                }
                return 1;
            }
            
            case 2: {
                loadImage("/SPRITE.pak", 9, 0, 0, 1);
                return 1;
            }
            
            case 3: {
                loadImage("/SPRITE.pak", 11, 3, 0, 1);
                return 1;
            }
            
            case 4: {
                loadImage("/SPRITE.pak", 19, 6, 0, 1);
                return 1;
            }
            
            case 5: {
                loadImage("/SPRITE.pak", 20, 11, 0, 1);
                return 1;
            }
            
            case 6: {
                loadImage("/SPRITE.pak", 21, 7, 0, 1);
                return 1;
            }
            
            case 7: {
                loadImage("/SPRITE.pak", 22, 21, 0, 1);
                return 1;
            }
            
            case 8: {
                loadImage("/SPRITE.pak", 23, 9, 0, 1);
                return 1;
            }
            
            case 9: {
                loadImage("/SPRITE.pak", 35, 2, 0, 1);
                return 1;
            }
            
            case 10: {
                loadImage("/SPRITE.pak", 24, 8, 3, 3);
                return 1;
            }
            
            case 11: {
                loadImage("/SPRITE.pak", 25, 8, 0, 3);
                return 1;
            }
            
            case 12: {
                loadImage("/SPRITE.pak", 26, 10, 3, 3);
                return 1;
            }
            
            case 13: {
                loadImage("/SPRITE.pak", 27, 10, 0, 3);
                return 1;
            }
            
            case 14: {
                loadImage("/SPRITE.pak", 28, 6, 2, 3);
                return 1;
            }
            
            case 15: {
                loadImage("/SPRITE.pak", 29, 11, 2, 3);
                return 1;
            }
            
            case 16: {
                loadImage("/SPRITE.pak", 30, 7, 2, 3);
                return 1;
            }
            
            case 17: {
                loadImage("/SPRITE.pak", 31, 21, 2, 3);
                return 1;
            }
            
            case 18: {
                loadImage("/SPRITE.pak", 32, 9, 2, 3);
                return 1;
            }
            
            case 19: {
                loadImage("/SPRITE.pak", 33, 8, 2, 3);
                return 1;
            }
            
            case 20: {
                loadImage("/SPRITE.pak", 34, 10, 2, 3);
                return 1;
            }

            case 21: {
                loadImage("/SPRITE.pak", 12, 12, 0, 1);
                return 1;
            }
            
            case 22: {
                loadImage("/SPRITE.pak", 13, 13, 0, 1);
                return 1;
            }
            
            case 23: {
                loadImage("/SPRITE.pak", 14, 14, 0, 1);
                return 1;
            }
            
            case 24: {
                loadImage("/SPRITE.pak", 16, 22, 0, 1);
                return 1;
            }
            
            case 25: {
                loadImage("/SPRITE.pak", 15, 15, 0, 1);
                return 1;
            }
            
            case 26: {
                loadImage("/SPRITE.pak", 17, 16, 0, 1);
                return 1;
            }
            
            case 27: {
                loadImage("/SPRITE.pak", 18, 17, 0, 1);
                return 1;
            }

            case 28: {
                return 1;
            }

            case 29: {
                // The first nine boxes share menuAnim. Their start frames are staggered 0 to 3 so
                // they do not animate in step. effectControllers needs at least 11 entries.
                for (scratchIndex = 0; scratchIndex < 9; scratchIndex++) {
                    effectControllers[scratchIndex].data = menuAnim;
                    effectControllers[scratchIndex].playAnimation(0);
                    effectControllers[scratchIndex].setFrameOffset(scratchIndex % 4);
                }

                effectControllers[9].data = menuAnim;
                effectControllers[9].playAnimation(3);
                effectControllers[9].facingRight = true;

                effectControllers[10].data = menuAnim;
                effectControllers[10].playAnimation(4);
                effectControllers[10].facingRight = true;
                return 1;
            }

            case 30:
                return 1;
        }

        return -1;
    }

    
    /**
     * Reads one TEXT.pak entry: a 2-byte little-endian count, then count 2-byte lengths, then the
     * strings back to back. The values in offsets are used as lengths. On a read error the array
     * is returned partly filled, or null if the count itself failed. The stream is closed in every
     * case.
     */
    public static final byte[][] loadTexts(int index) {
        byte[][] result = null;
        seekPakEntry("/TEXT.pak", index);
        try {
            short count;
            result = new byte[ count = (short) ((resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8)) ][];
            short[] offsets = new short[count];
            for (int j = 0; j < count; j++) {
                offsets[j] = (short) (resourceStream.read() & 0xFF | ((resourceStream.read() & 0xFF) << 8));
            }
            for (int j = 0; j < count; j++) {
                byte[] entry = new byte[offsets[j]];
                readBytes(entry, 0, entry.length);
                result[j] = entry;
            }
        } catch (Exception t) {
            System.out.println("Error loadTexts: " + t);
        }
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
        System.gc();
        return result;
    }

    /**
     * Drops the images, fighter scripts, players and audio of one match so the garbage collector
     * can reclaim them.
     */
    public static final void releaseResources() {
        for (int idx = 8; idx <= 35; idx++) {
            images[idx] = null;
        }

        images[0] = null;
        images[9] = null;
        images[10] = null;

        scratchBytes = null;

        actors[0].scriptBytes = null;
        actors[0].scriptTable = null;

        actors[1].scriptBytes = null;
        actors[1].scriptTable = null;

        clearPlayer(0);
        clearPlayer(1);

        fighterAnimData[0].clear();
        fighterAnimData[1].clear();

        // Must come before freeMusics, which skips players that are still started.
        stopAllSounds();
        freeMusics();
        System.gc();
    }

    
    public static final void openSpritePak() {
        if (cachedPak == null) {
            try {
                resourceStream = "".getClass().getResourceAsStream("/SPRITE.pak");
                
                // Only the first 65000 bytes of SPRITE.pak are cached. Entries beyond that are
                // read as zeros from the buffer.
                byte[] buf = new byte[65000];
                readBytes(buf, 0, buf.length);
                cachedPak = new ByteArrayInputStream(buf);
                
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } catch (Exception t) {
            }
        }
    }

    public static final void closeSpritePak() {
        try {
            if (cachedPak != null) {
                
                cachedPak.close();
                cachedPak = null;
                System.gc();
            }
            
        } catch (Exception t) {
        }
    }

    /**
     * Positions resourceStream at the start of entry index of a pak file. A pak starts with a
     * 2-byte little-endian entry count, then one 4-byte little-endian offset per entry, counted
     * from the end of that header. At most 50 entries fit in entryOffsets and entrySizes.
     */
    public static final void seekPakEntry(String path, int index) {
        try {
            if (path.compareTo("/SPRITE.pak") == 0 && cachedPak != null) {
                resourceStream = cachedPak;
                // The stream's mark is still at 0, so reset() rewinds the cached copy to the
                // header.
                resourceStream.reset();
            } else {
                resourceStream = path.getClass().getResourceAsStream(path);
            }
            
            int skip = 0;
            
            // Only one header is cached, keyed on the String reference of the last path. Calling
            // with the same literal reuses it; any other path re-reads the header.
            if (path != pakName) {
                pakName = path;
                
                entryCount = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8);
                
                
                // Example: 3 entries give 2 + 3*4 = 14 header bytes.
                entryHeaderSize = 2 + (entryCount << 2);
                
                for (int idx = 0; idx < entryCount; idx++) {
                    entryOffsets[idx] = (resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8) | ((resourceStream.read() & 0xFF) << 16) | ((resourceStream.read() & 0xFF) << 24);
                    if (idx != 0) {
                        // Each size is the gap to the next offset, so the last entry never gets a
                        // size. Example: offsets 0, 100, 250 give sizes 100 and 150.
                        entrySizes[idx - 1] = entryOffsets[idx] - entryOffsets[idx - 1];
                    }
                }
            } else {
                // A freshly opened or reset stream is at byte 0, so the header has to be skipped
                // as well. Just after parsing, the stream already sits past it.
                skip = entryHeaderSize;
            }
            
            // Example: with the 14-byte header above, entry 2 on a later call skips 14 + 250 = 264
            // bytes.
            int toSkip = skip + entryOffsets[index];
            
            byte[] chunk = new byte[1024];
            while (toSkip > 1024) {
                readBytes(chunk, 0, 1024);
                toSkip -= 1024;
            }
            if (toSkip > 0) {
                readBytes(chunk, 0, toSkip);
            }
            
            System.gc();
        } catch (Exception r) {
        }
    }

    
    public static final void closeStream() {
        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
        System.gc();
    }

    public final void releaseImages() {
        // Clears all 44 sprite slots, then drops the array itself. Later sprite access needs a new
        // array.
        for (loopIndex = 0; loopIndex < 44; loopIndex++) {
            images[loopIndex] = null;
        }

        images = null;
        System.gc();
    }

    
    public static final void loadMusic(int index) {
        if (index >= 0 && index <= 5) {
            if (musicPlayers == null) {
                musicPlayers = new Player[5];
            }
            
            try {
                seekPakEntry("/BGM.pak", index);
                // The size comes from the BGM.pak header that seekPakEntry just parsed. The bytes
                // are copied into memory so the pak stream can be closed before the player uses
                // them.
                byte[] data = new byte[entrySizes[index]];
                readBytes(data, 0, data.length);
                closeStream();
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                musicPlayers[index] = Manager.createPlayer(stream, "audio/midi");
                musicPlayers[index].realize();
            } catch (Exception t) {
                System.out.println("1 FAILED: exception for loadMusic:" + t);
            }
        }
    }

    
    public static final void loadSound(int index) {
        if (index < 0 || index > 9) {
            return;
        }
        if (sfxPlayers == null) {
            sfxPlayers = new Player[9];
        }
        try {
            seekPakEntry("/SFX.pak", index);
            // The size comes from the SFX.pak header that seekPakEntry just parsed.
            byte[] data = new byte[entrySizes[index]];
            readBytes(data, 0, data.length);
            closeStream();
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            sfxPlayers[index] = Manager.createPlayer(stream, "audio/x-wav");
            sfxPlayers[index].realize();
        } catch (Exception t) {
            System.out.println("2 FAILED: exception for loadMusic:" + t);
        }
    }

    public final void loadAllSounds() {
        for (int index = 0; index < 9; index++) {
            loadSound(index);
        }
    }

    
    /**
     * Only plays while musicEnabled is set. The volume is scaled by masterVolume as a percentage: 80 *
     * 50 / 100 = 40.
     */
    public static final void playMusic(int index, int loops, int volume) {
        if (musicEnabled) {
            if (index >= 0 && index < 5) {
                if (musicPlayers == null || musicPlayers[index] == null) {
                    loadMusic(index);
                }
                try {
                    // Every other player is stopped first. The loop count is only set when that
                    // stop finished without an exception.
                    boolean stopped = stopAllSounds();
                    musicPlayers[index].prefetch();
                    ((VolumeControl) musicPlayers[index].getControl("VolumeControl")).setLevel(masterVolume * volume / 100);
                    
                    if (stopped) {
                        musicPlayers[index].setLoopCount(loops);
                    }
                    musicPlayers[index].start();
                } catch (Exception t) {
                    new StringBuffer().append("err ").append(t.getMessage()).toString();
                    System.out.println("FAILED: exception for playMusic:" + t);
                }
            }
        }
    }

    
    /**
     * Only records the request in static fields for later use.
     */
    public static final void queueSound(int soundId, int soundLoops, int volumePercent, int param) {
        
        pendingSound = soundId;
        pendingSoundLoops = soundLoops;
        GameCanvas.pendingSoundVolume = volumePercent;
        pendingParam = param;
    }

    /**
     * Stopping all players first means a sound also cuts off any music that is playing, except
     * tracks 3 and 4, which block sounds.
     */
    public static final void playSound(int index, int loops, int volume, int unused) {
        // Sounds are skipped while music track 3 or 4 is playing
        if (musicPlayers == null
                || (musicPlayers[3] == null || musicPlayers[3].getState() != Player.STARTED)
                && (musicPlayers[4] == null || musicPlayers[4].getState() != Player.STARTED)) {
            if (sfxEnabled) {
                if (index >= 0 && index < 9) {
                    try {
                        stopAllSounds();
                        sfxPlayers[index].prefetch();
                        ((VolumeControl) sfxPlayers[index].getControl("VolumeControl")).setLevel(masterVolume * volume / 100);
                        sfxPlayers[index].setLoopCount(loops);
                        sfxPlayers[index].start();
                    } catch (Exception t) {
                        new StringBuffer().append("err ").append(t.getMessage()).toString();
                        System.out.println("FAILED: exception for playSound:" + t);
                    }
                }
            }
        }
    }

    
    public static final boolean stopAllSounds() {
        try {
            if (musicPlayers != null) {
                for (int index = 0; index < 5; index++) {
                    if (musicPlayers[index] != null) {
                        // A stopped player drops to PREFETCHED, so it is deallocated in the same
                        // pass.
                        if (musicPlayers[index].getState() == Player.STARTED) {
                            try {
                                musicPlayers[index].stop();
                            } catch (Exception t) {
                                System.out.println("Could not stop music number " + index + " : " + t);
                            }
                        }
                        if (musicPlayers[index].getState() == Player.PREFETCHED) {
                            try {
                                musicPlayers[index].deallocate();
                            } catch (Exception t) {
                                System.out.println("Could not dealocate music number " + index + " : " + t);
                            }
                        }
                    }
                }
            }
            if (sfxPlayers != null) {
                for (int index = 0; index < 9; index++) {
                    if (sfxPlayers[index] != null) {
                        if (sfxPlayers[index].getState() == Player.STARTED) {
                            try {
                                sfxPlayers[index].stop();
                            } catch (Exception t) {
                                System.out.println("Could not stop sound number " + index + " : " + t);
                            }
                        }
                        if (sfxPlayers[index].getState() == Player.PREFETCHED) {
                            try {
                                sfxPlayers[index].deallocate();
                            } catch (Exception t) {
                                System.out.println("Could not dealocate sound number " + index + " : " + t);
                            }
                        }
                    }
                }
            }
            return true;
        } catch (Exception t) {
            System.out.println("FAILED: exception for stopAllSounds:" + t);
        }
        return false;
    }

    
    public static final void freeMusics() {
        try {
            if (musicPlayers == null) {
                return;
            }
            for (int index = 0; index < 5; index++) {
                // Started players are kept open. That is why releaseResources stops all sounds
                // before calling this.
                if (musicPlayers[index] != null && musicPlayers[index].getState() != Player.STARTED) {
                    musicPlayers[index].close();
                    musicPlayers[index] = null;
                }
            }
        } catch (Exception t) {
            System.out.println("FAILED: exception for freeMusics:" + t);
        }
    }

    /**
     * Word-wraps bytes into wrappedText, with byte 10 between lines, leaving its length in wrappedLength.
     * metrics holds letter spacing at [0], line height at [1] and space width at [2]. A byte 10 in
     * the input forces a break.
     */
    public static final void wrapText(byte[] bytes, int font, int width, int height) {

        short[] charMap = charIndex[font];
        short[] metrics = fontMetrics[font];

        int spareWidth = 0;

        int lineWidth = 0;
        int lineCount = 0;

        int i;
        int scanIndex;

        int currentWordWidth;
        int currentSpaceWidth = 0;

        int currentWordStartPointer;

        int currentTempLineArrayPointer = 0;

        fontController.playAnimation(font);

        // Output stops after this many lines. Example: height 60 with a 12-pixel line height
        // allows 5 lines.
        int maxLines = height / metrics[1];
        int lastTempLineArrayPointer = 0;

        wrappedLength = 0;

        currentWordWidth = 0;
        currentSpaceWidth = 0;

        currentWordStartPointer = 0;

        currentTempLineArrayPointer = 0;


        i = 0;
        while (i < bytes.length) {

            scanIndex = i;


            // Test for space
            if (i < bytes.length && bytes[scanIndex] == ' ') {
                currentSpaceWidth = 0;
                while (scanIndex < bytes.length && bytes[scanIndex] == ' ') {
                    currentSpaceWidth += metrics[2];
                    scanIndex++;
                }
            }

            // Read word
            if (scanIndex < bytes.length && bytes[scanIndex] != 32 && bytes[scanIndex] != 10) {
                currentWordWidth = 0;
                currentWordStartPointer = scanIndex;
                while (scanIndex < bytes.length && bytes[scanIndex] != 32 && bytes[scanIndex] != 10) {
                    if ((bytes[scanIndex] & 0xFF) < charMap.length) {
                        fontController.setFrameAndSize(charMap[bytes[scanIndex] & 0xFF]);
                        // Bytes whose code is at or past the end of charMap add no width.
                        currentWordWidth += fontController.frameWidth + metrics[0];
                    }
                    scanIndex++;
                }
            }

            if (currentWordWidth + currentSpaceWidth + lineWidth <= width) {
                lineWidth += currentWordWidth + currentSpaceWidth;
                currentWordWidth = 0;
                currentSpaceWidth = 0;
                for (int j = i; j < scanIndex; j++) {
                    lineBuffer[currentTempLineArrayPointer++] = bytes[j];
                }

                if (scanIndex < bytes.length) {
                    i = scanIndex - 1;
                }
            }

            if (currentWordWidth + currentSpaceWidth + lineWidth > width || scanIndex == bytes.length || bytes[scanIndex] == 10) {
                if (currentTempLineArrayPointer != 0) {
                    // lineBuffer must still hold a 0 after the current line, which is why all 256
                    // bytes are zeroed after each flush. A line longer than 256 bytes would
                    // overrun it.
                    for (int j = 0; lineBuffer[j] != 0; j++) {
                        wrappedText[wrappedLength++] = lineBuffer[j];
                    }

                    for (int j = 0; j < 256; j++) {
                        lineBuffer[j] = 0;
                    }

                    if (currentWordWidth + currentSpaceWidth + lineWidth > width) {
                        // The word that did not fit starts the next line. The loop's i++ lands on
                        // its first letter, so the spaces before it are dropped.
                        i = currentWordStartPointer - 1;
                    } else {
                        i = scanIndex;
                    }

                    currentWordWidth = 0;
                    currentSpaceWidth = 0;
                    currentTempLineArrayPointer = 0;
                } else {
                    // A word wider than the whole box takes a line of its own.
                    if (currentWordWidth + currentSpaceWidth + lineWidth > width) {
                        for (int j = i; j < scanIndex; j++) {
                            wrappedText[wrappedLength++] = bytes[j];
                        }
                        currentWordWidth = 0;
                        currentSpaceWidth = 0;
                    }
                    i = scanIndex;
                }
                // No separator is written after the last line.
                if (i < bytes.length - 1) {
                    wrappedText[wrappedLength++] = 10;
                }
                lineWidth = 0;
                lineCount++;
                if (lineCount == maxLines) {
                    return;
                }
            }
            i++;
        }
    }

    public static final int measureString(String text, int font) {
        return measureBytes(text.getBytes(), font);
    }

    /**
     * Returns the pixel width without the spacing after the last glyph. Example: glyphs 5 and 6
     * wide with spacing 1 give 6 + 7 - 1 = 12. An empty array gives -metrics[0].
     */
    public static final int measureBytes(byte[] bs, int font) {
        int width = 0;
        int spare = 0;
        short[] map = charIndex[font];
        short[] metrics = fontMetrics[font];
        for (int idx = 0; idx < bs.length; idx++) {
            int code;
            if ((code = bs[idx] & 0xFF) < map.length) {
                if (code == 32) {
                    width += metrics[2];
                } else {
                    fontController.playAnimation(font);
                    fontController.setFrameAndSize(charIndex[font][code]);
                    width += fontController.frameWidth + metrics[0];
                }
            }
        }
        return width - metrics[0];
    }
        
    public static final void drawString(String text, int font, int x, int y, int align) {
        drawBytes(text.getBytes(), font, x, y, align);
    }
    
    public static final void drawBytes(byte[] bs, int font, int x, int y, int align) {
        drawBytesAligned(bs, bs.length, font, x, y, align);
    }
    
    /**
     * Draws the first len bytes, using the Graphics anchor bits: 8 right, 1 centre, 32 bottom, 2
     * middle. Byte 10 starts a new line, and each line is aligned on its own against x.
     */
    public static final void drawBytesAligned(byte[] bs, int len, int font, int x, int y, int align) {
        short[] charMap = charIndex[font];
        short[] metrics = fontMetrics[font];
        int height = metrics[1];
        int totalWidth = 0;
        int curX = x;
        int curY = y;
        fontController.playAnimation(font);
        for (int idx = 0; idx < len; idx++) {
            int code;
            if ((code = bs[idx] & 0xFF) < charMap.length) {
                if (code != 10) {
                    // Only the first line is measured here. After a byte 10, height grows by one
                    // line instead, and that total drives the vertical alignment. Example: 3 lines
                    // of 10 pixels move a bottom-anchored text up 30.
                    if (height == metrics[1]) {
                        if (code == 32) {
                            totalWidth += metrics[2];
                        } else {
                            fontController.setFrameAndSize(charMap[code]);
                            totalWidth += fontController.frameWidth + metrics[0];
                        }
                    }
                } else {
                    height += metrics[1];
                }
            }
        }
        if ((align & Graphics.RIGHT) != 0) {
            //Align right
            curX -= totalWidth - 1;
        } else if ((align & Graphics.HCENTER) != 0) {
            //Align center
            curX -= totalWidth >> 1;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            //Align bottom
            curY -= height;
        } else if ((align & Graphics.VCENTER) != 0) {
            //Align middle
            curY -= height >> 1;
        }
        for (int idx = 0; idx < len; idx++) {
            int code;
            if ((code = bs[idx] & 0xFF) < charMap.length) {
                if (code == 32) {
                    curX += metrics[2];
                } else {
                    if (code == 10) {
                        //Start a new line
                        curX = x;
                        int lineWidth = 0;
                        // Measures the next line up to the following byte 10, so it can be
                        // right-aligned or centred like the first.
                        for (int j = idx + 1; j < len; j++) {
                            int code2;
                            if ((code2 = bs[j] & 0xFF) < charMap.length) {
                                if (code2 == 10) {
                                    break;
                                }
                                if (code2 == 32) {
                                    lineWidth += metrics[2];
                                } else {
                                    fontController.setFrameAndSize(charMap[code2]);
                                    lineWidth += fontController.frameWidth + metrics[0];
                                }
                            }
                        }
                        if ((align & Graphics.RIGHT) != 0) {
                            //Align right
                            curX -= lineWidth - 1;
                        } else if ((align & Graphics.HCENTER) != 0) {
                            //Align center
                            curX -= lineWidth >> 1;
                        }
                        curY += metrics[1];
                        continue;
                    }
                    fontController.setFrameAndSize(charMap[code]);
                    fontController.drawFrames(curX, curY, false);
                    curX += fontController.frameWidth + metrics[0];
                }
            }
        }
    }

    public final void drawCenteredText(String text, int centerX, int y, Font font) {
        int nextLine = 0;
        graphics.setColor(255, 255, 255);
        if (text != null) {
            for (int i = 0; (i = text.indexOf(10, nextLine)) != -1; nextLine = i + 1) {
                String line = text.substring(nextLine, i);
                // Centres on a fixed 176-pixel width, and centerX is not used. The shift binds
                // after the subtraction, so a 60-pixel line gives (176 - 60) >> 1 = 58.
                int lineX = 176 - font.stringWidth(line) >> 1;
                // Lines are 14 pixels apart.
                graphics.drawString(line, lineX, y, Graphics.TOP | Graphics.LEFT);
                y += 14;
            }
            int lineX = 176 - font.stringWidth(text.substring(nextLine, text.length())) >> 1;
            graphics.drawString(text.substring(nextLine, text.length()), lineX, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static boolean isHardCleared() {
        return hardCleared;
    }

	public final void drawPage(boolean isFirstTime) {
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		graphics.setFont(f);
		graphics.setClip(0, 0, 176, 204);

		final int middleY = 102;
		final int bandCount = 16;

		int i;
		int intens = 255;

		// On repeat draws, the clip limits the band repaint to the strip between placementGrid[1] and
		// placementGrid[2]. This leaves the other parts of the page intact.
		if (!isFirstTime) {
			if (shownPage != 3)
				graphics.setClip(0, placementGrid[1][shownPage], 176, placementGrid[2][shownPage] - placementGrid[1][shownPage]);

		}

		// background bands fading out from the middle of the screen
		for (i = 0; i < bandCount; i++) {
			// Sixteen bands fade from 255 down to 30 in steps of 15. They spread out from y 102,
			// with each band 13 px tall so that neighbours overlap.
			graphics.setColor(intens);
			graphics.fillRect(0, middleY + (middleY * i) / bandCount, 176, 13);
			graphics.fillRect(0, middleY - (middleY * (i + 1)) / bandCount, 176, 13);
			intens -= 15;
		}
		graphics.setClip(0, 0, 176, 204);

		if (!exitConfirmShown) {

			if (shownPage != 3) {
				int imageX;

				Image partImage;

				// The x offset that centres the page image. The loaded parts reuse it.
				imageX = (176 - helpImages[shownPage].getWidth()) >> 1;

				if (isFirstTime) {
					// load the page parts, retrying a few times, and remember where each one ends
					int retries = 0;
					partImage = null;

					do {
						// Freeing heap before each decode makes a large image load more likely to
						// succeed. The first part is tried up to four times.
						System.gc();
						try {
							partImage = Image.createImage("/G" + (shownPage + 1) + "1" +
									".pak");
						} catch (Exception ex) {
							System.out.println("Load image G" + (shownPage + 1)
									+ "1" + ".pak error");
						}
					}
					while (partImage == null && retries++ < 3);

					if (partImage != null) {
						placementGrid[0][shownPage] = partImage.getHeight();
						graphics.drawImage(partImage, imageX, 2, 0);
					}
					retries = 0;
					partImage = null;
					do {
						System.gc();

						try {
							partImage = Image.createImage("/G" + (shownPage + 1) + "2" +
									".pak");
						} catch (Exception ex) {
							System.out.println("Load image G" + (shownPage + 1)
									+ "2" + ".pak error");
						}
					}
					while (partImage == null && retries++ < 3);

					if (partImage != null) {
						placementGrid[1][shownPage] = placementGrid[0][shownPage] + partImage.getHeight();
						graphics.drawImage(partImage, imageX, placementGrid[0][shownPage], 0);
					}

					placementGrid[2][shownPage] = helpImages[shownPage].getHeight() + placementGrid[1][shownPage];

					graphics.drawImage(helpImages[shownPage], imageX, placementGrid[1][shownPage], 0);
					retries = 0;
					partImage = null;

					do {
						System.gc();

						try {
							partImage = Image.createImage("/G" + (shownPage + 1) + "4" +
									".pak");
						} catch (Exception ex) {
							System.out.println("Load image G" + (shownPage + 1)
									+ "4" + ".pak error");
						}
					}
					while (partImage == null && retries++ < 3);

					if (partImage != null) {
						placementGrid[3][shownPage] = placementGrid[2][shownPage] + partImage.getHeight();
						graphics.drawImage(partImage, imageX, placementGrid[2][shownPage], 0);
					}

				} else {
					graphics.drawImage(helpImages[shownPage], imageX, placementGrid[1][shownPage], 0);
				}

				// The text sits just above the end of the last part.
				drawCenteredText(helpLines[shownPage], 87, placementGrid[3][shownPage] - 1, f);
			}

			else {
				// Page 3 uses the INIT image, loaded into slot 40 on first use, and places its
				// text by lastPageTextY.
				if (images[40] == null)
					loadImage("/INIT.pak", 40, 0, 0, 0);
				if (images[40] != null)
					graphics.drawImage(images[40], 88 - images[40].getWidth() / 2, 10, 0);
				drawCenteredText(helpLines[shownPage], 88, lastPageTextY + 8, f);
			}
			if (arrowImages[leftArrowFrame] != null)
				graphics.drawImage(arrowImages[leftArrowFrame], 7 + arrowOffset - 6, 88, 0);
			if (arrowImages[rightArrowFrame] != null)
				graphics.drawImage(arrowImages[rightArrowFrame], 153 - arrowOffset + 6, 88, 0);

			if (linkPromptVisible && linkUrls[shownPage] != null) {
				graphics.setColor(0xff0000);
				graphics.setClip(0, 0, 176, 204);
				if (shownPage == 3) {
					graphics.fillRect(linkPromptBoxes[1][0], linkPromptBoxes[1][1], linkPromptBoxes[1][2], linkPromptBoxes[1][3]);
					drawCenteredText(helpText, 20, linkPromptBoxes[1][1] + 3 + 2, f);
				} else {
					graphics.fillRect(linkPromptBoxes[0][0], linkPromptBoxes[0][1], linkPromptBoxes[0][2], linkPromptBoxes[0][3]);
					drawCenteredText(hintText, 15, linkPromptBoxes[0][1] + 3 + 3, f);
				}
			}

		} else {
			if (images[40] == null)
				loadImage("/INIT.pak", 40, 0, 0, 0);

			if (images[40] != null)
				graphics.drawImage(images[40], 88 - images[40].getWidth() / 2, 10, 0);
		}

		hideHud(false, true);
	}

	public final void drawGrid() {

		// The grid side shrinks as menuOpenStep rises. Step 0 (or any negative step) gives 2 +
		// 16 = 18 cells, step 1 gives 10, step 2 gives 6 and step 3 gives 4.
		gridSize = 2 + (2 << (3 - (menuOpenStep < 0 ? 0 : menuOpenStep)));

		hudController.playAnimation(7);
		hudController.setFrameAndSize(0);

		cellWidth = hudController.frameWidth;
		cellHeight = hudController.frameHeight;

		// Centres the grid horizontally. For example, with 8-pixel cells and gridSize of 18, this
		// gives (176 - 144) / 2 = 16.
		gridX = (176 - gridSize * cellWidth) / 2;
		gridY = 29 + ((164 - gridSize * cellHeight) / 2) + 8;

		graphics.setClip(0, 0, 176, 204);
		for (int i = 0; i < gridSize; i++)
			for (int h = 0; h < gridSize; h++)
				hudController.drawFrames(gridX + h * (cellWidth), gridY + i * (cellHeight), false);
		if (menuOpenStep <= 0) {
			drawBytes(textTable[152], 1, 44, 99, Graphics.TOP | Graphics.LEFT);
			drawBytes(textTable[156], 1, 44, 118, Graphics.TOP | Graphics.LEFT);

			graphics.setColor(0xffffff);
			graphics.drawRect(gridX, gridY, (gridSize * cellWidth) + 1, (gridSize * cellHeight) + 1);

			// The +2 offsets the pointer so that menuCursorRow 0 lines up with the text row at y 99,
			// not the one at 61.
			drawPointer(24, 69 + (menuCursorRow + 2) * 19);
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
		int textLength = s.length();
		for (int i = 0; i < textLength; ++i) {
			char c = s.charAt(i);
			boolean escaped = false;
			char c2 = '?';
			boolean appendBackslash = false;
			boolean twoChars = false;
			if (c == '\\' && i < textLength - 1) {
				c = s.charAt(++i);
				if (c == 'n') {
					b.append('\n');
					escaped = true;
				} else {
					appendBackslash = true;
					c = s.charAt(i);
					if (c == '\\')
						appendBackslash = false;
					else if (c >= '0' && c <= '9' && i < textLength - 1) {
						twoChars = true;
						c2 = s.charAt(++i);
						if (c2 >= '0' && c2 <= '9') {
							// Example: "\41" looks up the key "41".
							String accented = (String) accentMap.get(c + "" + c2);
							if (accented != null) {
								b.append(accented);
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
		int lineTotal = 0;
		if (s != null) {
			lineTotal = 1; /* a non-null string has at least one line */

			// The line count is the number of '\n' plus one, so "a\nb\n" gives 3. A null string
			// gives 0.
			byte[] bytes = s.getBytes();
			for (int i = 0; i < bytes.length; ++i) {
				int ch;

				ch = bytes[i] & 0xff;
				switch (ch) {
					case '\n':
						++lineTotal;
						break;
				}
			}
		}

		return lineTotal;
	}

	public static final String[] splitLines(String s) {
		if (s == null)
			return null;

		int i = 0;
		int lineStart = 0;
		int lineEnd;
		int idx = 0;

		graphics.setColor(255, 255, 255);
		// The array is sized by countLines, so a trailing newline yields a final empty string.
		// This method also leaves the graphics colour set to white.
		String[] lineArray = new String[countLines(s)];
		while ((lineEnd = s.indexOf('\n', i)) != -1) {
			lineArray[idx++] = s.substring(lineStart, lineEnd);
			lineStart = lineEnd + 1;
			i = lineStart;
		}
		lineArray[idx] = s.substring(lineStart, s.length());

		return lineArray;
	}

	public static final int measureMaxWidth(String[] lines, Font f) {
		// A null array gives 0.
		int maxWidth = 0;
		if (lines != null) {
			for (int i = 0; i < lines.length; ++i) {
				int lineWidth;
				lineWidth = f.stringWidth(lines[i]);
				if (lineWidth > maxWidth)
					maxWidth = lineWidth;
			}
		}

		return maxWidth;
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
		menuController.playAnimation(18);
		menuController.facingRight = true;
		if (showLeft) {
			graphics.fillRect(0, 204, 25, 16);
			menuController.drawFrames(8, 204, false);
		}
		if (showRight) {
			graphics.fillRect(151, 204, 25, 16);
			menuController.setFrameOffset(1);
			menuController.drawFrames(156, 204, false);
		}
	}


	public final void drawFighterSelect() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);

		graphics.setClip(0, 8, 176, 220);
		drawBytes(textTable[36], 0, 88, 14, Graphics.VCENTER | Graphics.HCENTER);

		graphics.setClip(0, 24, 176, 172);
		drawScenery(cameraX, cameraY);
		graphics.setColor(0x620c00);
		graphics.fillRect(0, 133, 176, 35);

		menuController.playAnimation(9);
		scratchIndex = 0;
		while (scratchIndex < 8) {

			// Entries 5 and 6 use palette 3 while bit 0 or bit 1 of seconds is still set.
			if (((scratchIndex == 5) && (unlockFlags & ((1 << 0))) != 0) || ((scratchIndex == 6) && (unlockFlags & ((1 << 1))) != 0))
				menuController.palette = 3;
			else
				menuController.palette = 0;

			if (playMode == 1 && (clearedMask & (1 << scratchIndex)) != 0 && gameMode != 9)
				menuController.palette = 2;

			menuController.setFrameOffset(scratchIndex);
			menuController.drawFrames(88, 8, false);
			scratchIndex++;
		}
		menuController.palette = 0;
		menuController.playAnimation(7);
		menuController.drawFrames(88, 212, false);

		if (gameMode == 9)
			scratchIndex = cursor;
		else
			scratchIndex = playerCharacters[0];

		menuController.playAnimation(10);


		menuController.setFrameOffset(scratchIndex);

		screenTimer++;
		// In mode 9 this frame is drawn on only 2 of every 4 calls, which makes it blink.
		if ((screenTimer % 4 < 2) || gameMode != 9) {
			menuController.drawFrames(88, 8, false);
		}

		if (playMode == 4)
			scratchIndex = 11;
		else
			scratchIndex = 12;

		menuController.playAnimation(scratchIndex);

		if (gameMode == 9)
			scratchIndex = 0;
		else
			scratchIndex = cursor;
		menuController.setFrameOffset(scratchIndex);

		if ((screenTimer % 4 < 2) || gameMode != 10 || auxIndex > 1 || playMode != 5 && playMode != 1) {
			menuController.drawFrames(88, 8, false);
		}
		if (blink) {
			if ((unlockFlags & ((1 << 2))) != 0) {
				menuController.playAnimation(13);
				menuController.setFrameOffset(0);
				menuController.drawFrames(88, 8, false);
			}
			if ((unlockFlags & ((1 << 3))) != 0) {
				menuController.playAnimation(13);
				menuController.setFrameOffset(1);
				menuController.drawFrames(88, 8, false);
			}
		}

		// 7 picks a random opponent: cycle through the ones still available
		if (cursor != 7)
			selectedSlot = cursor;
		else if (blink) {
			selectedSlot = (selectedSlot == 6) ? 0 : selectedSlot + 1;
			if (selectedSlot == 5 && (unlockFlags & ((1 << 0))) != 0)
				selectedSlot++;
			if (selectedSlot == 6 && (unlockFlags & ((1 << 1))) != 0)
				selectedSlot = 0;
			if (playMode == 1 && clearedMask != 0) {
				scratchIndex = 0;
				// Also skips opponents flagged in turning. The cap of 7 steps keeps the loop
				// finite when every entry is excluded.
				while (scratchIndex < 7 && ((clearedMask & (1 << selectedSlot)) != 0 && gameMode != 9 ||
						(selectedSlot == 6 && (unlockFlags & ((1 << 1))) != 0) || (selectedSlot == 5 && (unlockFlags & ((1 << 0))) != 0))) {
					selectedSlot = (selectedSlot + 1) % 7;
					scratchIndex++;
				}
			}
		}

		menuController.playAnimation(8);


		if (gameMode == 9)
			scratchIndex = selectedSlot;
		else
			scratchIndex = playerCharacters[0];

		menuController.setFrameOffset(scratchIndex);


		menuController.drawFrames(88, 212, false);

		if (gameMode == 9)
			auxIndex = 0;
		else
			auxIndex = selectedSlot;

		// The second figure is drawn mirrored. facingRight is then put back to true, because the
		// other draws in this class expect it set.
		menuController.facingRight = false;
		menuController.setFrameOffset(auxIndex);
		menuController.drawFrames(88, 212, false);
		menuController.facingRight = true;


		drawString(new String(textTable[37 + scratchIndex]).toUpperCase(), 0, 10, 124, Graphics.BOTTOM | Graphics.LEFT);
		drawString(new String(textTable[37 + auxIndex]).toUpperCase(), 0, 166, 124, Graphics.BOTTOM | Graphics.RIGHT);

		scratchIndex = 0;
		while (scratchIndex < 9) {
			// Nine boxes are spaced 19 px apart, from x 12 to x 164.
			auxIndex = 12 + scratchIndex * 19;
			effectControllers[scratchIndex].drawFrames(auxIndex, 212, false);
			scratchIndex++;
		}


		drawLabels(20, 86);
	}

	public final void drawTitleScreen() {
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 176, 220);

		// Mode 6 shows fixed text and mode 7 shows modeTitle. Other modes show no title.
		switch (gameMode) {
			case 6:
				drawBytes(textTable[162], 0, 88, 4, Graphics.TOP | Graphics.HCENTER);
				break;
			case 7:
				drawString(modeTitle, 0, 88, 4, Graphics.TOP | Graphics.HCENTER);
				break;
			default:
				break;
		}
		graphics.setClip(0, 24, 176, 172);
		drawScenery(cameraX, cameraY);

		graphics.setClip(0, 8, 176, 220);
		scratchIndex = 0;
		while (scratchIndex < 9) {
			auxIndex = 12 + scratchIndex * 19;
			effectControllers[scratchIndex].drawFrames(auxIndex, 212, false);
			scratchIndex++;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 220 - 16, 176, 24);

	}

	public final void drawScrollList() {
		drawTitleScreen();

		++frameCount;

		// Shows ten rows starting at textTable[cursor], 17 px apart from y 33.
		// cursor + 9 must be a valid index.
		for (int i = 0; i < 10; i++) {
			final int idx = cursor + i;
			final int labelWidth = measureBytes(textTable[idx], 1);
			final int rowY = 33 + i * 17;
			if (i == cursorOffset) {
				menuController.playAnimation(6);
				// The arrow frame alternates: frame 0 shows for 2 ticks out of every 5 and frame 1
				// for 3.
				menuController.setFrameOffset((frameIndex % 5 < 2) ? 0 : 1);
				menuController.facingRight = true;
				// The arrows sit either side of the text. A 60-px label puts them at x 33 and x
				// 145.
				menuController.drawFrames(((176 - labelWidth - 50) / 2), rowY - 6, false);
				menuController.facingRight = false;
				menuController.setFrameOffset((frameIndex % 5 < 2) ? 0 : 1);
				menuController.drawFrames(((176 + labelWidth + 54) / 2), rowY - 6, false);
				menuController.facingRight = true;

			}

			drawBytes(textTable[idx], 1, 88, rowY, Graphics.VCENTER | Graphics.HCENTER);

			if (i == 7) {
				newBadgeX = 149;
				// The image is anchored to row 6, at 33 + 6 * 17 - 3 = 132.
				moreGamesRowY = 33 + (i - 1) * 17 - 3;
				if (moreGamesSelected) {
					graphics.drawImage(highlightImage, ((176 - highlightImage.getWidth()) >> 1) + 1, moreGamesRowY - 3, 0);
				} else if (moreGamesImage != null)
					graphics.drawImage(moreGamesImage, ((176 - moreGamesImage.getWidth()) >> 1) + 1, moreGamesRowY - 3, 0);
			}

		}
		// Shown for the second half of each 500-unit period of tickTime.
		if (newBadgeImage != null && moreGamesUnseen == 1 && (tickTime % 500L) > 250L)
			graphics.drawImage(newBadgeImage, newBadgeX, moreGamesRowY, 0);

	}

	public final void drawIngameMenu() {

		drawPausedScene();

		gridSize = 2 + (2 << (3 - (menuOpenStep < 0 ? 0 : menuOpenStep)));

		hudController.playAnimation(7);
		hudController.setFrameAndSize(0);

		cellWidth = hudController.frameWidth;
		cellHeight = hudController.frameHeight;

		gridX = (176 - gridSize * cellWidth) / 2;
		gridY = 29 + ((164 - gridSize * cellHeight) / 2) + 8;

		graphics.setClip(0, 0, 176, 220);
		for (int i = 0; i < gridSize; i++)
			for (int h = 0; h < gridSize; h++)
				hudController.drawFrames(gridX + h * (cellWidth), gridY + i * (cellHeight), false);

		if (menuOpenStep <= 0) {

			drawBytes(textTable[152], 1, 44, 61, Graphics.TOP | Graphics.LEFT);
			drawBytes(textTable[153], 1, 44, 80, Graphics.TOP | Graphics.LEFT);

			drawBytes(textTable[sfxEnabled ? 158 : 159], 1, 44 + 77, 80, Graphics.TOP | Graphics.LEFT);
			drawBytes(textTable[154], 1, 44, 99, Graphics.TOP | Graphics.LEFT);

			drawBytes(textTable[musicEnabled ? 158 : 159], 1, 44 + 77, 99, Graphics.TOP | Graphics.LEFT);
			drawBytes(textTable[155], 1, 44, 118, Graphics.TOP | Graphics.LEFT);
			drawBytes(textTable[autoGuard ? 158 : 159], 1, 44 + 77, 118, Graphics.TOP | Graphics.LEFT);

			drawBytes(textTable[156], 1, 44, 137, Graphics.TOP | Graphics.LEFT);
			drawBytes(textTable[157], 1, 44, 156, Graphics.TOP | Graphics.LEFT);

			graphics.setColor(0xffffff);
			graphics.drawRect(gridX, gridY, (gridSize * cellWidth) + 1, (gridSize * cellHeight) + 1);

			// Rows are 19 px apart. Pointer y is 69 + 19 * menuCursorRow, which is 8 px below each text
			// row.
			drawPointer(24, 69 + menuCursorRow * 19);

			// Rows 1 to 3 are on/off toggles whose value text is at x 121. The arrows bracket that
			// value: the left one sits at 118 and the right one at 124 plus the value's width, and
			// both shift by 2 px on the bounce frame.
			if (menuCursorRow <= 3 && menuCursorRow >= 1) //combo box
			{
				graphics.setColor(0xffffff);
				// pointerFacesLeft is raised only for this one pointer call.
				pointerFacesLeft = true;
				drawPointer(118 - 2 * ((frameIndex % 5 < 2) ? 0 : 1), 69 + menuCursorRow * 19);
				pointerFacesLeft = false;

				int k = 0;

				switch (menuCursorRow) {
					case 1:
						k = sfxEnabled ? 158 : 159;
						break;
					case 2:
						k = musicEnabled ? 158 : 159;
						break;
					case 3:
						k = autoGuard ? 158 : 159;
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

				drawPointer(124 + k + 2 * ((frameIndex % 5 < 2) ? 0 : 1), 69 + menuCursorRow * 19);

			}

			drawSoftKeys(true, true);
		}

	}

	public final void drawTrainingMenu() {


		drawPausedScene();

		gridSize = 2 + (2 << (3 - (menuOpenStep < 0 ? 0 : menuOpenStep)));

		hudController.playAnimation(7);
		hudController.setFrameAndSize(0);

		cellWidth = hudController.frameWidth;
		cellHeight = hudController.frameHeight;

		gridX = (176 - gridSize * cellWidth) / 2;
		// This grid has two fewer rows than columns.
		gridY = 29 + ((172 - (gridSize - 2) * cellHeight) / 2) + 3;

		for (int i = 0; i < gridSize - 2; i++)
			for (int h = 0; h < gridSize; h++)
				hudController.drawFrames(gridX + h * (cellWidth), gridY + i * (cellHeight), false);


		if (menuOpenStep <= 0) {

			// Centres the title between y 37 and the top of the grid.
			drawBytes(textTable[195], 1, 88, (gridY - 3 + 29 + 8) / 2, Graphics.VCENTER | Graphics.HCENTER);


			drawBytes(textTable[152], 1, 29, 69, Graphics.TOP | Graphics.LEFT);
			// trainingChoices[0] selects a row of optionGroups and must be 0 to 3. trainingChoices[1] must
			// be inside that row, whose lengths are 5, 2, 3 and 2.
			scratchIndex = trainingChoices[0];

			auxIndex = trainingChoices[1];
			cpuAction = optionGroups[scratchIndex][auxIndex];
			drawBytes(textTable[166], 1, 29, 88, Graphics.TOP | Graphics.LEFT);
			drawBytes(textTable[168 + scratchIndex], 1, 147, 88, Graphics.TOP | Graphics.RIGHT);

			drawBytes(textTable[167], 1, 29, 107, Graphics.TOP | Graphics.LEFT);
			drawBytes(textTable[172 + cpuAction], 1, 147, 107, Graphics.TOP | Graphics.RIGHT);

			drawBytes(textTable[156], 1, 29, 126, Graphics.TOP | Graphics.LEFT);
			drawBytes(textTable[157], 1, 29, 145, Graphics.TOP | Graphics.LEFT);

			graphics.setColor(0xffffff);
			graphics.drawRect(gridX, gridY, (gridSize * cellWidth) + 1, ((gridSize - 2) * cellHeight) + 1);

			drawPointer(20, 77 + menuCursorRow * 19);

			if (menuCursorRow <= 2 && menuCursorRow >= 1) //combo box
			{

				int k = 0;

				switch (menuCursorRow) {
					case 1:
						k = 168 + scratchIndex;
						break;
					case 2:
						k = 172 + cpuAction;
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

				pointerFacesLeft = true;
				// The left arrow sits just before the value, whose right edge is at x 147. The
				// right arrow sits at 152.
				drawPointer(144 - k - 2 * ((frameIndex % 5 < 2) ? 0 : 1), 77 + menuCursorRow * 19);
				pointerFacesLeft = false;

				graphics.setColor(0xffffff);

				drawPointer(152 + 2 * ((frameIndex % 5 < 2) ? 0 : 1), 77 + menuCursorRow * 19);

			}


			drawSoftKeys(true, true);
		}

	}

	/**
	 * Moves flags in the seconds byte, which starts at 3 (bits 0 and 1 set). A set bit 0 or 1 is
	 * turned into bit 2 or 3, and that source bit is cleared, so each one can be granted only
	 * once. Returns -1 when nothing is granted, including for any clearedDifficulty other than 0 to 2.
	 */
	public final byte unlockHiddenFighters() {

		byte unlockMode = -1;
		if (clearedDifficulty == 0) {
			if ((unlockFlags & ((1 << 0))) != 0)
				unlockMode = NEW_FIGHTER_5_MODE;
			unlockFlags |= (1 << 6);
		} else if (clearedDifficulty == 1) {
			// For difficulty 1, once bit 6 has been set by difficulty 0, only bit 1 can be granted. Before
			// that, only bit 0 can be.
			if ((unlockFlags & (1 << (6))) != 0) {
				if (((unlockFlags & (1 << (1)))) != 0)
					unlockMode = NEW_FIGHTER_6_MODE;

			} else if (((unlockFlags & (1 << (0)))) != 0)
				unlockMode = NEW_FIGHTER_5_MODE;
			unlockFlags |= (1 << 5);
		} else if (clearedDifficulty == 2) {
			if (((unlockFlags & (1 << (0)))) != 0 && ((unlockFlags & (1 << (1)))) != 0)
				unlockMode = NEW_FIGHTERS_MODE;
			else if (((unlockFlags & (1 << (0)))) != 0)
				unlockMode = NEW_FIGHTER_5_MODE;
			else if (((unlockFlags & (1 << (1)))) != 0)
				unlockMode = NEW_FIGHTER_6_MODE;
			unlockFlags &= ~(1 << 4);
		}

		if (unlockMode == NEW_FIGHTERS_MODE) {
			unlockFlags &= ~(1 << (0));
			unlockFlags |= (1 << (2));

			unlockFlags &= ~(1 << (1));
			unlockFlags |= (1 << (3));
		} else if (unlockMode == NEW_FIGHTER_5_MODE) {
			unlockFlags &= ~(1 << (0));
			unlockFlags |= (1 << (2));
		} else if (unlockMode == NEW_FIGHTER_6_MODE) {
			unlockFlags &= ~(1 << (1));
			unlockFlags |= (1 << (3));
		}
		// Saving happens on every call, even when unlockMode stays -1.
		saveProgress();
		return unlockMode;
	}

	public final void resetState() {
		boss = false;
		stageIndex = 0;
		tutorialRunning = false;
		actionCountdown = -1;
		pendingAction = -1;
		basicLessons = false;
		bonusStage = false;
		// -1 means no difficulty is cleared, so unlockHiddenFighters returns -1.
		clearedDifficulty = -1;
	}

	public final void tick() {
		tickTime = System.currentTimeMillis();
		secondTick = false;
		if (tickTime - frameTime > 25L) {
			frameIndex++;
			frameTime = tickTime;
			if (tickTime - lastSecondTime > 1000L) {
				secondTick = true;
				lastSecondTime = tickTime;
			}
		}
		blink = !blink;
		readInput();
		// menus and dialogs pause the in-game timers
		if (gameMode != 2 && gameMode != 3 && gameMode != 50 && gameMode != 64) {
			if (animTimer >= 0) {
				animTimer--;
			}
			if (flashTimer >= 0) {
				flashTimer--;
				if (flashTimer < 0) {
					flashColor = -1;
				}
			}
			if (focusTimer >= 0) {
				focusTimer--;
				if (focusTimer < 0) {
					focusTarget = null;
				}
			}
		}
		switch (gameMode) {
			case 0: {
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				if (images[40] != null) {
					graphics.drawImage(images[40], 88 - images[40].getWidth() / 2, 110 - images[40].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
				}
				int loaded = 0;
				if (cursor < 21) {
					loadResource(cursor);
				} else {
					loaded = runLoadStep(cursor - 21);
				}
				drawProgressBar(cursor * 2 - 5);
				if (loaded != -1) {
					cursor++;
					return;
				}
				gameMode = 1;
				images[40] = null;
				System.gc();
				return;
			}
			case 1: {
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(16777215);
				drawBytes(textTable[81], 1, 81, 106, Graphics.TOP | Graphics.LEFT);
				drawBytes(textTable[82], 1, 81, 122, Graphics.TOP | Graphics.LEFT);
				drawBytes(textTable[80], 1, 88, 50, Graphics.TOP | Graphics.HCENTER);
				drawPointer(69, 115 + menuCursorRow * 16);
				drawLabels(-1, 86);
				if ((keyState & ~lastKeyState & 0x201) != 0) {
					menuCursorRow--;
					if (menuCursorRow < 0) {
						menuCursorRow = 1;
						return;
					}
					break;
				}
				if ((keyState & ~lastKeyState & 0x8002) != 0) {
					menuCursorRow = (menuCursorRow + 1) % 2;
					return;
				}
				if ((keyState & ~lastKeyState & 0x401010) != 0) {
					freeMusics();
					if (firstStart) {
						loadDefaultRecords();
						timeSetting = 2;
						saveProgress();
					}
					gameMode = 65;
					musicEnabled = menuCursorRow == 0;
					sfxEnabled = menuCursorRow == 0;
					menuCursorRow = 0;
					cursor = 0;
					playMusic(2, 1, 100);
					return;
				}
				break;
			}
			case 2: {
				if ((keyState & ~lastKeyState & 0x8002) != 0) {
					menuCursorRow = (menuCursorRow + 1) % 6;
					menuOpenStep = 0;
				} else if ((keyState & ~lastKeyState & 0x200000) != 0) {
					gameMode = returnMode;
					menuOpenStep = -1;
					focusTarget = savedFocusTarget;
				} else if ((keyState & ~lastKeyState & 0x201) != 0) {
					menuCursorRow--;
					if (menuCursorRow < 0) {
						menuCursorRow = 5;
					}
					menuOpenStep = 0;
				} else if ((keyState & ~lastKeyState & 0x401010) != 0
						|| menuCursorRow >= 1 && menuCursorRow <= 3 && (keyState & ~lastKeyState & 0x280c) != 0) {
					switch (menuCursorRow) {
						case 0:
							gameMode = returnMode;
							menuOpenStep = -1;
							focusTarget = savedFocusTarget;
							resumeRendering();
							break;
						case 1:
							menuOpenStep = 0;
							sfxEnabled = !sfxEnabled;
							break;
						case 2:
							menuOpenStep = 0;
							musicEnabled = !musicEnabled;
							if (!musicEnabled) {
								stopAllSounds();
							}
							break;
						case 3:
							menuOpenStep = 0;
							autoGuard = !autoGuard;
							break;
						case 4:
							savedReturnMode = returnMode;
							returnMode = gameMode;
							redrawBackdrop = true;
							gameMode = 64;
							menuPosition = 1;
							animTick = 1;
							break;
						case 5:
							savedReturnMode = returnMode;
							returnMode = gameMode;
							gameMode = 50;
							menuPosition = 1;
							animTick = 1;
							break;
						default:
							break;
					}
				}
				if (gameMode == returnMode) {
					resumeRendering();
					dirtyFlags = 511;
					drawHud();
					return;
				}
				if (menuOpenStep == 3) {
					menuCursorRow = 0;
				}
				drawIngameMenu();
				pauseRequested = false;
				if (menuOpenStep < 0) {
					return;
				}
				menuOpenStep--;
				return;
			}
			case 3: {
				if ((keyState & ~lastKeyState & 0x8002) != 0) {
					menuCursorRow = menuCursorRow == 4 ? 0 : menuCursorRow + 1;
					menuOpenStep = 0;
				} else if ((keyState & ~lastKeyState & 0x200000) != 0) {
					trainingMenu = false;
					gameMode = returnMode;
					menuOpenStep = -1;
					focusTarget = savedFocusTarget;
				} else if ((keyState & ~lastKeyState & 0x201) != 0) {
					menuCursorRow = menuCursorRow == 0 ? 4 : menuCursorRow - 1;
					menuOpenStep = 0;
				} else if ((keyState & ~lastKeyState & 0x401010) != 0
						|| (menuCursorRow == 1 || menuCursorRow == 2) && (keyState & ~lastKeyState & 0x280c) != 0) {
					trainingMenu = false;
					switch (menuCursorRow) {
						case 0:
							gameMode = returnMode;
							menuOpenStep = -1;
							focusTarget = savedFocusTarget;
							break;
						case 1:
							scratchIndex = trainingChoices[0];
							if ((keyState & ~lastKeyState & 0x200804) != 0) {
								scratchIndex = scratchIndex == 0 ? 3 : scratchIndex - 1;
							} else {
								scratchIndex = scratchIndex == 3 ? 0 : scratchIndex + 1;
							}
							trainingChoices[0] = scratchIndex;
							trainingChoices[1] = 0;
							menuOpenStep = 0;
							animTimer = 20;
							break;
						case 2:
							scratchIndex = trainingChoices[0];
							auxIndex = trainingChoices[1];
							scratchBytes = optionGroups[scratchIndex];
							if ((keyState & ~lastKeyState & 0x200804) != 0) {
								auxIndex = auxIndex == 0 ? scratchBytes.length - 1 : auxIndex - 1;
							} else {
								auxIndex = auxIndex == scratchBytes.length - 1 ? 0 : auxIndex + 1;
							}
							trainingChoices[1] = auxIndex;
							menuOpenStep = 0;
							animTimer = 20;
							break;
						case 3:
							savedReturnMode = returnMode;
							returnMode = gameMode;
							redrawBackdrop = true;
							gameMode = 64;
							menuPosition = 1;
							animTick = 1;
							break;
						case 4:
							savedReturnMode = returnMode;
							returnMode = gameMode;
							gameMode = 50;
							menuPosition = 1;
							animTick = 1;
							break;
						default:
							break;
					}
				}
				if (gameMode == returnMode) {
					resumeRendering();
					dirtyFlags = 511;
					drawHud();
					return;
				}
				if (menuOpenStep == 3) {
					menuCursorRow = 0;
				}
				drawTrainingMenu();
				pauseRequested = false;
				if (menuOpenStep < 0) {
					return;
				}
				menuOpenStep--;
				return;
			}
			case 4: {
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				if (cursor == 0) {
					for (scratchIndex = 8; scratchIndex <= 40; scratchIndex++) {
						images[scratchIndex] = null;
					}
					actors[0].scriptBytes = null;
					actors[0].scriptTable = null;
					actors[1].scriptBytes = null;
					actors[1].scriptTable = null;
					clearPlayer(0);
					clearPlayer(1);
					fighterAnimData[0].clear();
					fighterAnimData[1].clear();
					stopAllSounds();
					clearEffects();
					System.gc();
				}
				if (runLoadStep(cursor) > 0) {
					drawProgressBar(10 + 3 * cursor);
					cursor++;
					return;
				}
				if (nextMode != -1) {
					cursor = 0;
					gameMode = nextMode;
					if (gameMode == 10) {
						// start on the first opponent not yet beaten
						for (scratchIndex = 0; scratchIndex < 7; scratchIndex++) {
							if ((clearedMask & 1 << scratchIndex) == 0) {
								cursor = scratchIndex;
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
				enteredName = null;
				statusText = null;
				if (returnMode != 65) {
					playMusic(2, 1, 100);
				}
				if (lastCursor == -1) {
					cursor = 1;
				} else {
					cursor = lastCursor - cursorOffset;
				}
				gameMode = 6;
				focusTarget = null;
				menuRepaint = 3;
				freeMusics();
				roundsWon[1] = 0;
				roundsWon[0] = 0;
				roundsPlayed = 0;
				winsInRow = 0;
				playerScores[1] = 0;
				playerScores[0] = 0;
				returnMode = gameMode;
			}
			case 6: {
				drawScrollList();
				drawLabels(-1, 86);
				if (menuRepaint > 0) {
					resumeRendering();
				}
				menuRepaint--;
				if ((keyState & ~lastKeyState & 0x8002) != 0) {
					if (cursorOffset >= 9) {
						if (cursor + cursorOffset < 10) {
							cursor++;
						} else {
							cursorOffset = 0;
						}
					} else {
						cursorOffset++;
					}
					if (cursorOffset == 6) {
						moreGamesSelected = true;
						return;
					}
					moreGamesSelected = false;
					return;
				}
				if ((keyState & ~lastKeyState & 0x201) != 0) {
					if (cursorOffset > 0) {
						cursorOffset--;
					} else if (cursor > 1) {
						cursor--;
					} else {
						cursorOffset = 9;
					}
					if (cursorOffset == 6) {
						moreGamesSelected = true;
						return;
					}
					moreGamesSelected = false;
					return;
				}
				if ((keyState & ~lastKeyState & 0x401030) != 0) {
					frameCount = 0;
					cursor += cursorOffset;
					resetState();
					savedTimeSetting = timeSetting;
					lastCursor = cursor;
					if (cursor == 1) {
						stopAllSounds();
						playMode = 0;
						continuesLeft = 2;
						modeTitle = new String(textTable[1 + playMode]).toUpperCase();
						gameMode = 7;
						menuCursorRow = difficultyIndex;
						if (tutorialEnabled) {
							tutorialRunning = true;
							lessonsPassed = 0;
						}
					} else if (cursor == 4) {
						playMode = 5;
						timeSetting = 4;
						gameMode = 8;
						trainingChoices[0] = 0;
						trainingChoices[1] = 0;
						autoGuard = false;
						trainingMenu = true;
					} else if (cursor == 2) {
						clearedMask = 0;
						playMode = 1;
						gameMode = 8;
					} else if (cursor == 3) {
						stopAllSounds();
						playMode = 2;
						carriedHealth = 100;
						modeTitle = new String(textTable[1 + playMode]).toUpperCase();
						gameMode = 7;
						menuCursorRow = difficultyIndex;
					} else if (cursor == 7) {
						if (moreGamesUnseen == 1) {
							moreGamesUnseen = 0;
							saveProgress();
						}
						extrasStep = 0;
						extrasImage = null;
						System.gc();
						gameMode = 66;
					} else if (cursor == 6) {
						stopAllSounds();
						playSound(1, 1, 100, 10);
						gameMode = 12;
					} else if (cursor == 5) {
						stopAllSounds();
						playSound(1, 1, 100, 10);
						playMode = 6;
						gameMode = 19;
						lessonsPassed = 0;
						tutorialRunning = true;
						stageIndex = -1;
						basicLessons = true;
						advancedLessons = true;
						lessonCount = 9;
						playerCharacters[0] = 0;
						playerPalettes[0] = 0;
						playerScores[0] = 0;
						playerCharacters[1] = 0;
						playerPalettes[1] = 2;
						for (scratchIndex = 8; scratchIndex <= 40; scratchIndex++) {
							images[scratchIndex] = null;
						}
						stopAllSounds();
						clearEffects();
						System.gc();
						resumeRendering();
					} else if (cursor == 8) {
						stopAllSounds();
						playSound(1, 1, 100, 10);
						listSlide = 4;
						listPage = 0;
						returnMode = gameMode;
						gameMode = 14;
					} else if (cursor == 9) {
						stopAllSounds();
						playSound(1, 1, 100, 10);
						returnMode = -1;
						gameMode = 15;
					} else if (cursor == 10) {
						playSound(1, 1, 100, 10);
						cursor -= cursorOffset;
						savedReturnMode = returnMode;
						returnMode = gameMode;
						redrawBackdrop = true;
						gameMode = 50;
						menuPosition = 1;
						animTick = 1;
						return;
					}
					if (cursor == 1 || cursor == 2 || cursor == 4 || cursor == 3) {
						selectedSlot = 0;
						if (cursor != 2) {
							playerCharacters[0] = 0;
						}
						playerCharacters[1] = 0;
						for (scratchIndex = 0; scratchIndex < 4; scratchIndex++) {
							randomOpponents[scratchIndex] = -1;
						}
						if ((cursor == 1 || cursor == 3) && loadGame(false, playMode == 0 ? 2 : 3)) {
							menuCursorRow = 1;
							gameMode = 58;
						}
						cursor = 1;
						return;
					}
				}
				break;
			}
			case 7: {
				frameCount++;
				drawTitleScreen();
				graphics.setClip(0, 0, 176, 220);
				for (int row = 0; row < 3; row++) {
					int textIndex = 21 + row;
					int width = measureBytes(textTable[textIndex], 1);
					if (row == menuCursorRow) {
						menuController.playAnimation(6);
						menuController.setFrameOffset(frameIndex % 5 < 2 ? 0 : 1);
						menuController.facingRight = true;
						menuController.drawFrames((176 - width - 50) / 2, 90 + row * 17 - 6 - 17, false);
						menuController.facingRight = false;
						menuController.setFrameOffset(frameIndex % 5 < 2 ? 0 : 1);
						menuController.drawFrames((176 + width + 50) / 2, 90 + row * 17 - 6 - 17, false);
						menuController.facingRight = true;
					}
					drawBytes(textTable[textIndex], 1, 88, 90 + row * 17 - 17, Graphics.VCENTER | Graphics.HCENTER);
				}
				drawLabels(20, 86);
				if ((keyState & ~lastKeyState & 0x200000) != 0) {
					gameMode = 5;
					return;
				}
				if ((keyState & ~lastKeyState & 0x8002) != 0) {
					menuCursorRow = menuCursorRow == 2 ? 0 : menuCursorRow + 1;
					return;
				}
				if ((keyState & ~lastKeyState & 0x201) != 0) {
					menuCursorRow = menuCursorRow == 0 ? 2 : menuCursorRow - 1;
					return;
				}
				if ((keyState & ~lastKeyState & 0x401010) != 0) {
					gameMode = 8;
					difficultyIndex = 0 + menuCursorRow;
					if (playMode == 0) {
						saveProgress();
					}
					roundsPlayed = 0;
					lastScore = 0;
					roundsWon[0] = 0;
					roundsWon[1] = 0;
					return;
				}
				break;
			}
			case 8:
				playMusic(1, -1, 100);
				gameMode = 9;
				cursor = 0;
				autoRepeat = false;
				resumeRendering();
			case 9:
			case 10: {
				menuController.facingRight = true;
				drawFighterSelect();
				if ((keyState & ~lastKeyState & 0x200000) != 0) {
					trainingMenu = false;
					gameMode = 5;
					playSound(1, 1, 100, 10);
					freeMusics();
					if ((unlockFlags & 4) != 0) {
						unlockFlags &= ~4;
					}
					if ((unlockFlags & 8) != 0) {
						unlockFlags &= ~8;
					}
					saveProgress();
					return;
				}
				if (cheatKeys && (keyState & ~lastKeyState & 0x40000) != 0) {
					unlockFlags = 0;
				}
				auxIndex = 0;
				if (gameMode == 10 && playMode != 1 && playMode != 5) {
					// the opponent cursor walks to the preselected character
					if (gameMode == 10 && (playMode == 0 || playMode == 1 || playMode == 2) && (frameIndex & 3) == 0) {
						if (playerCharacters[1] == cursor) {
							selectedSlot = playerCharacters[1];
							auxIndex = 2 + playerPalettes[1];
						} else {
							cursor = playerCharacters[1];
						}
					}
				} else {
					if (autoRepeat || (keyState & ~lastKeyState & 0x8203) != 0) {
						auxIndex = 1;
						scratchValue = cursor;
						cursor = cursor > 3 ? cursor - 4 : cursor + 4;
						if (cursor == 5 && (unlockFlags & 1) != 0) {
							cursor = 4;
						}
						if (cursor == 6 && (unlockFlags & 2) != 0) {
							cursor = 7;
						}
					}
					if (autoRepeat || (keyState & ~lastKeyState & 0x804) != 0) {
						cursor = cursor != 0 && cursor != 4 ? cursor - 1 : cursor + 3;
						if (cursor == 6 && (unlockFlags & 2) != 0) {
							cursor--;
						}
						if (cursor == 5 && (unlockFlags & 1) != 0) {
							cursor--;
						}
						auxIndex = 1;
						if (playMode == 1) {
							for (scratchIndex = 0; scratchIndex < 3; scratchIndex++) {
								if (gameMode != 9 && gameMode != 10) {
									if ((clearedMask & 1 << cursor) == 0 && (cursor != 6 || (unlockFlags & 2) == 0)
											&& (cursor != 5 || (unlockFlags & 1) == 0)) {
										break;
									}
									cursor = cursor / 4 * 4 + (cursor - 1 + 4) % 4;
								}
							}
						}
					}
					if (autoRepeat || (keyState & ~lastKeyState & 0x2008) != 0) {
						cursor = cursor != 3 && cursor != 7 ? cursor + 1 : cursor - 3;
						if (cursor == 5 && (unlockFlags & 1) != 0) {
							cursor++;
						}
						if (cursor == 6 && (unlockFlags & 2) != 0) {
							cursor++;
						}
						auxIndex = 1;
						if (playMode == 1) {
							for (scratchIndex = 0; scratchIndex < 3; scratchIndex++) {
								if (gameMode != 9 && gameMode != 10) {
									if ((clearedMask & 1 << cursor) == 0 && (cursor != 6 || (unlockFlags & 2) == 0)
											&& (cursor != 5 || (unlockFlags & 1) == 0)) {
										break;
									}
									cursor = cursor / 4 * 4 + (cursor + 1) % 4;
								}
							}
						}
					}
					autoRepeat = false;
					if ((keyState & ~lastKeyState & 0x401010) != 0) {
						auxIndex = 2;
					} else if ((keyState & ~lastKeyState & 0x20020) != 0) {
						auxIndex = 3;
					}
					if (auxIndex > 1 && (unlockFlags & 4) != 0 || auxIndex > 1 && (unlockFlags & 8) != 0) {
						int chosen = auxIndex;
						freeMusics();
						if ((unlockFlags & 4) != 0) {
							unlockFlags &= ~4;
						}
						if ((unlockFlags & 8) != 0) {
							unlockFlags &= ~8;
						}
						saveProgress();
						auxIndex = chosen;
					}
					if (auxIndex == 1 && cursor == 7) {
						selectedSlot = 0;
					}
				}
				if (auxIndex > 1) {
					if (playMode != 1) {
						playSound(1, 1, 100, 10);
					}
					if (gameMode == 9) {
						playerCharacters[0] = selectedSlot;
						playerPalettes[0] = auxIndex == 2 ? 0 : 1;
					} else if (gameMode == 10) {
						playerCharacters[1] = selectedSlot;
						playerPalettes[1] = 1 - playerPalettes[0];
						if (playMode == 5) {
							playerPalettes[1] = 2;
						}
						blink = false;
						drawFighterSelect();
					}
					if (gameMode == 9) {
						if (playMode != 0 && playMode != 2) {
							autoRepeat = true;
							cursor = 0;
							gameMode = 10;
						} else {
							gameMode = 11;
						}
						cursor = 0;
						return;
					}
					for (scratchIndex = 8; scratchIndex <= 40; scratchIndex++) {
						images[scratchIndex] = null;
					}
					images[9] = null;
					actors[0].scriptBytes = null;
					actors[0].scriptTable = null;
					images[10] = null;
					actors[1].scriptBytes = null;
					actors[1].scriptTable = null;
					stopAllSounds();
					System.gc();
					gameMode = 18;
					if (!keepScore) {
						playerScores[0] = 0;
					}
					playerScores[1] = 0;
					return;
				}
				break;
			}
			case 11: {
				if (playMode == 0) {
					scratchIndex = arcadeSchedule[stageIndex];
				} else {
					scratchIndex = stageIndex % 7;
					scratchIndex = survivalSchedule[scratchIndex];
				}
				if (scratchIndex >= 9 && scratchIndex <= 12) {
					if (playMode == 2 && stageIndex >= 7) {
						playerPalettes[1] = 1 - playerPalettes[0];
						playerCharacters[1] = randomOpponents[scratchIndex - 9];
					} else {
						// pick a random opponent that differs from the player and earlier picks
						int opponent = getRandomNum(0, 5);
						if (opponent == playerCharacters[0]) {
							return;
						}
						if (scratchIndex >= 10 && opponent == randomOpponents[0]) {
							return;
						}
						if (scratchIndex >= 11 && opponent == randomOpponents[1]) {
							return;
						}
						if (scratchIndex >= 12 && opponent == randomOpponents[2]) {
							return;
						}
						playerPalettes[1] = 1 - playerPalettes[0];
						playerCharacters[1] = opponent;
						randomOpponents[scratchIndex - 9] = playerCharacters[1];
					}
				} else if (scratchIndex == 13) {
					if (playerCharacters[0] == 5 || playerCharacters[0] == 6) {
						for (scratchIndex = 0; scratchIndex < 5; scratchIndex++) {
							auxIndex = 0;
							while (auxIndex < 4 && randomOpponents[auxIndex] != scratchIndex) {
								auxIndex++;
							}
							if (auxIndex == 4) {
								scratchValue = scratchIndex;
								break;
							}
						}
						playerPalettes[1] = 1 - playerPalettes[0];
						playerCharacters[1] = scratchValue;
					} else {
						playerPalettes[1] = 1 - playerPalettes[0];
						playerCharacters[1] = playerCharacters[0];
					}
				} else {
					playerCharacters[1] = scratchIndex;
					if (playerCharacters[1] == playerCharacters[0]) {
						playerPalettes[1] = 1 - playerPalettes[0];
					} else {
						playerPalettes[1] = 0;
					}
				}
				if (stageIndex != 0) {
					if (playerCharacters[1] != 7 && playerCharacters[1] != 8) {
						bonusStage = false;
					} else {
						bonusStage = true;
					}
					if (bonusStage) {
						gameMode = 20;
					} else {
						gameMode = 18;
					}
					if (playMode != 0 && playMode != 2) {
						break;
					}
					saveGame(true, playMode == 0 ? 2 : 3);
					return;
				}
				if (playMode == 0 || playMode == 2) {
					saveGame(true, playMode == 0 ? 2 : 3);
				}
				autoRepeat = true;
				cursor = 0;
				gameMode = 10;
				cursor = playerCharacters[1];
				return;
			}
			case 12:
				gameMode = 13;
				cursor = 0;
				musicSetting = musicEnabled;
				sfxSetting = sfxEnabled;
			case 13: {
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				drawBytes(textTable[11], 0, 88, 4, Graphics.TOP | Graphics.HCENTER);
				graphics.setClip(0, 24, 176, 172);
				drawScenery(cameraX, cameraY);
				drawBytes(textTable[14], 1, 24, 28, Graphics.TOP | Graphics.LEFT);
				drawBytes(textTable[24 + timeSetting], 1, 152, 28, Graphics.TOP | Graphics.RIGHT);
				drawBytes(textTable[15], 1, 24, 46, Graphics.TOP | Graphics.LEFT);
				drawBytes(textTable[33 + roundsSetting], 1, 152, 46, Graphics.TOP | Graphics.RIGHT);
				drawBytes(textTable[16], 1, 24, 64, Graphics.TOP | Graphics.LEFT);
				drawBytes(textTable[sfxSetting ? 29 : 30], 1, 152, 64, Graphics.TOP | Graphics.RIGHT);
				drawBytes(textTable[17], 1, 24, 82, Graphics.TOP | Graphics.LEFT);
				drawBytes(textTable[musicSetting ? 29 : 30], 1, 152, 82, Graphics.TOP | Graphics.RIGHT);
				drawBytes(textTable[18], 1, 24, 100, Graphics.TOP | Graphics.LEFT);
				drawBytes(textTable[autoGuard ? 29 : 30], 1, 152, 100, Graphics.TOP | Graphics.RIGHT);
				drawBytes(textTable[19], 1, 24, 118, Graphics.TOP | Graphics.LEFT);
				drawBytes(textTable[fullStartMeter ? 32 : 31], 1, 152, 118, Graphics.TOP | Graphics.RIGHT);
				drawBytes(textTable[5], 1, 24, 136, Graphics.TOP | Graphics.LEFT);
				drawBytes(textTable[tutorialEnabled ? 29 : 30], 1, 152, 136, Graphics.TOP | Graphics.RIGHT);
				menuController.playAnimation(6);
				menuController.drawFrames(0, 30 + cursor * 18, false);
				menuController.setFrameOffset(frameIndex % 5 < 2 ? 0 : 1);
				menuController.drawFrames(146, 30 + cursor * 18, false);
				// text index of the selected value, then its width
				int option = 0;
				switch (cursor) {
					case 0:
						option = 24 + timeSetting;
						break;
					case 1:
						option = 33 + roundsSetting;
						break;
					case 2:
						option = sfxSetting ? 29 : 30;
						break;
					case 3:
						option = musicSetting ? 29 : 30;
						break;
					case 4:
						option = autoGuard ? 29 : 30;
						break;
					case 5:
						option = fullStartMeter ? 32 : 31;
						break;
					case 6:
						option = tutorialEnabled ? 29 : 30;
						break;
					default:
						break;
				}
				try {
					option = measureBytes(textTable[option], 1);
				} catch (Exception ex) {
					System.out.println("Exception found using stringWidth when drawing option screen : " + ex);
				}
				menuController.facingRight = false;
				menuController.setFrameOffset(frameIndex % 5 < 2 ? 0 : 1);
				menuController.drawFrames(152 - option + 9, 30 + cursor * 18, false);
				menuController.facingRight = true;
				drawLabels(20, 196);
				if ((keyState & ~lastKeyState & 0x8002) != 0) {
					cursor = (cursor + 1) % 7;
					return;
				}
				if ((keyState & ~lastKeyState & 0x201) != 0) {
					cursor = (cursor - 1 + 7) % 7;
					return;
				}
				if ((keyState & ~lastKeyState & 0x200000) != 0) {
					freeMusics();
					gameMode = 5;
					return;
				}
				if ((keyState & ~lastKeyState & 0x400000) != 0) {
					sfxEnabled = sfxSetting;
					musicEnabled = musicSetting;
					saveProgress();
					freeMusics();
					gameMode = 5;
					return;
				}
				if ((keyState & ~lastKeyState & 0x381c) != 0) {
					if (cursor == 0) {
						if ((keyState & ~lastKeyState & 0x3018) != 0) {
							timeSetting = timeSetting == 4 ? 0 : timeSetting + 1;
							return;
						}
						timeSetting = timeSetting == 0 ? 4 : timeSetting - 1;
						return;
					}
					if (cursor == 1) {
						if ((keyState & ~lastKeyState & 0x3018) != 0) {
							roundsSetting = roundsSetting == 2 ? 0 : roundsSetting + 1;
							return;
						}
						roundsSetting = roundsSetting == 0 ? 2 : roundsSetting - 1;
						return;
					}
					if (cursor == 2) {
						sfxSetting = !sfxSetting;
						if (!sfxSetting) {
							stopAllSounds();
							return;
						}
						break;
					}
					if (cursor == 3) {
						musicSetting = !musicSetting;
						if (!musicSetting) {
							stopAllSounds();
							return;
						}
						break;
					}
					if (cursor == 4) {
						autoGuard = !autoGuard;
						return;
					}
					if (cursor == 5) {
						fullStartMeter = !fullStartMeter;
						return;
					}
					if (cursor == 6) {
						tutorialEnabled = !tutorialEnabled;
						return;
					}
				}
				break;
			}
			case 14: {
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setClip(0, 24, 176, 172);
				drawScenery(cameraX, cameraY);
				for (scratchIndex = 0; scratchIndex < 9; scratchIndex++) {
					auxIndex = 12 + scratchIndex * 19;
					effectControllers[scratchIndex].drawFrames(auxIndex, 212, false);
				}
				graphics.setColor(0);
				graphics.fillRect(0, 196, 176, 24);
				graphics.setClip(0, 8, 176, 220);
				String title = new String(textTable[1]).toUpperCase();
				if (listPage > 1) {
					title = new String(textTable[3]).toUpperCase();
				}
				drawString(title + " " + new String(textTable[109]), 0, 88, 11, Graphics.TOP | Graphics.HCENTER);
				menuController.setFrameAndSize(0);
				menuController.playAnimation(9);
				menuController.palette = 0;
				for (scratchIndex = listPage * 5; scratchIndex < listPage * 5 + (5 - listSlide); scratchIndex++) {
					int y = listSlide * 29 + 16 + 8 + 15 + 8 + (scratchIndex - listPage * 5) * 29;
					byte character;
					int rank;
					String valueText;
					String nameText;
					if (scratchIndex < 10) {
						character = highScoreFighters[scratchIndex];
						rank = scratchIndex;
						valueText = padNumber(highScores[scratchIndex]);
						nameText = "" + highScoreNames[scratchIndex];
					} else {
						character = winRecordFighters[scratchIndex - 10];
						rank = scratchIndex - 10;
						valueText = "" + (int) winRecords[scratchIndex - 10] + " "
								+ new String(textTable[winRecords[scratchIndex - 10] > '\u0001' ? 202 : 203]);
						nameText = "" + winRecordNames[scratchIndex - 10];
					}
					menuController.setFrameOffset(character);
					if (character < 4) {
						menuController.drawFrames(64 - 34 * (character - 0), y - 34, false);
					} else {
						menuController.drawFrames(64 - 34 * (character - 4), y - 34 - 37, false);
					}
					if (rank < 4) {
						drawString("" + (rank + 1) + new String(textTable[111 + rank]), 1, 36, y, Graphics.TOP | Graphics.LEFT);
					} else {
						drawString("" + (rank + 1) + new String(textTable[114]), 1, 36, y, Graphics.TOP | Graphics.LEFT);
					}
					drawString(valueText, 1, 67, y, Graphics.TOP | Graphics.LEFT);
					drawString(nameText, 1, 123, y, Graphics.TOP | Graphics.LEFT);
				}
				if (listPage < 3) {
					drawLabels(110, 85);
				} else {
					drawLabels(110, -1);
				}
				if ((keyState & ~lastKeyState & 0x200000) != 0) {
					if (returnToDifficultyMenu) {
						modeTitle = new String(textTable[1 + playMode]).toUpperCase();
						gameMode = 7;
					} else {
						gameMode = 5;
					}
					returnToDifficultyMenu = false;
					winsInRow = 0;
					return;
				}
				if ((keyState & ~lastKeyState & 0x400000) != 0) {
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
				creditsLines = loadTexts(1);
				creditsLines[1] = (new String(creditsLines[1]) + " "
						+ cMIDlet.instance.getAppProperty("MIDlet-Version")).getBytes();
				creditsPage = 0;
				gameMode = 16;
				resumeRendering();
			case 16:
				graphics.setClip(0, 0, 176, 220);
				drawTitleScreen();
				drawLabels(110, creditsPage < 4 ? 85 : -1);
				for (scratchIndex = 0; scratchIndex < 11 && scratchIndex + creditsPage * 11 < creditsLines.length; scratchIndex++) {
					drawBytes(creditsLines[scratchIndex + creditsPage * 11], 1, 88, 22 + scratchIndex * 14, Graphics.TOP | Graphics.HCENTER);
				}
				if ((keyState & ~lastKeyState & 0x400008) != 0) {
					if (creditsPage < 4) {
						cursor = 1;
						creditsPage++;
						return;
					}
					break;
				}
				if ((keyState & ~lastKeyState & 0x200000) != 0) {
					gameMode = 5;
					return;
				}
				if ((keyState & ~lastKeyState & 4) != 0) {
					if (creditsPage == 0) {
						gameMode = 5;
						return;
					}
					if (creditsPage > 0) {
						creditsPage--;
						cursor = 1;
						return;
					}
				}
				break;
			case 18: {
				menuController.facingRight = true;
				clearEffects();
				closeSpritePak();
				pakName = null;
				System.gc();
				graphics.setClip(0, 8, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				scratchIndex = playerCharacters[0];
				auxIndex = playerCharacters[1];
				scratchValue = playerPalettes[0] > 1 ? 1 : playerPalettes[0];
				secondScratchValue = playerPalettes[1] > 1 ? 1 : playerPalettes[1];
				vsQuotes[0] = (scratchIndex << 1) + getRandomNum(0, 2);
				vsQuotes[1] = (auxIndex << 1) + getRandomNum(0, 2);
				loadImage("/SPRITE.pak", 38, fighterSprites[scratchIndex], scratchValue, 3);
				loadImage("/SPRITE.pak", 39, fighterSprites[auxIndex], secondScratchValue, 3);
			}
			case 19:
				animCounter = 0;
				gameMode = 20;
				if (playMode == 2) {
					advancedLessons = false;
					tutorialRunning = false;
				}
				if (tutorialRunning || stageIndex == 1 && advancedLessons) {
					savedOpponentPalette = playerPalettes[1];
					playerPalettes[1] = 2;
				}
				if (!bonusStage && !skipVersusScreen && playMode != 6) {
					drawVersusScreen();
					return;
				}
				drawLoadingScreen(0);
				return;
			case 20:
				closeSpritePak();
				gameMode = 21;
				cursor = 0;
				return;
			case 21:
				if (loadPlayer(0, cursor) > 0) {
					animCounter++;
					cursor++;
				} else {
					cursor = 0;
					gameMode = 22;
				}
				if (!bonusStage && !skipVersusScreen && playMode != 6) {
					drawVersusScreen();
					return;
				}
				if (tutorialRunning) {
					drawLoadingScreen(animCounter * 3);
					return;
				}
				drawLoadingScreen(animCounter * 3);
				return;
			case 22:
				if (playMode == 0) {
					if ((unlockFlags & 0x10) == 0) {
						scratchIndex = stageBackgrounds[stageIndex][0];
						auxIndex = stageBackgrounds[stageIndex][1];
					} else {
						scratchIndex = getRandomNum(0, 4);
						auxIndex = getRandomNum(0, 2) + 1;
						if (scratchIndex == 0) {
							auxIndex++;
						}
					}
				} else {
					scratchIndex = getRandomNum(0, 4);
					auxIndex = getRandomNum(0, 2);
				}
				animCounter++;
				if (tutorialRunning || loadBackground(scratchIndex, auxIndex) > 0) {
					cursor = 0;
					gameMode = 23;
				}
				if (!bonusStage && !skipVersusScreen && playMode != 6) {
					drawVersusScreen();
					return;
				}
				drawLoadingScreen(40);
				return;
			case 23:
				if (loadPlayer(1, cursor) > 0) {
					animCounter++;
					cursor++;
					if (!bonusStage && !skipVersusScreen && playMode != 6) {
						drawVersusScreen();
						return;
					}
					drawLoadingScreen(animCounter * 100 / 11);
					return;
				}
				skipVersusScreen = false;
				cursor = 0;
				gameMode = 26;
				return;
			case 26:
				actors[0].frames.data = fighterAnimData[0];
				actors[0].frames.playAnimation(0);
				actors[1].frames.data = fighterAnimData[1];
				actors[1].frames.playAnimation(0);
				if (fullStartMeter) {
					actors[0].meter = 100;
					actors[1].meter = 100;
				} else if (!resumedGame || roundsPlayed == 0) {
					actors[0].meter = 0;
					actors[1].meter = 0;
				}
				if (stageIndex == 0 && !resumedGame) {
					totalTime = 0;
					winsInRow = 0;
					newRecord = false;
				}
				gameMode = 27;
				return;
			case 27:
				actors[0].cpuControlled = false;
				actors[0].setKeyLayout(0);
				if (playMode == 4) {
					actors[1].cpuControlled = false;
					actors[0].setKeyLayout(1);
					actors[1].setKeyLayout(2);
				} else if (playMode == 5) {
					actors[1].cpuControlled = false;
					actors[1].setKeyLayout(3);
				} else {
					actors[1].cpuControlled = true;
					actors[1].setKeyLayout(3);
				}
				if (tutorialRunning) {
					actors[1].cpuControlled = false;
					actors[0].setKeyLayout(0);
					actors[1].setKeyLayout(3);
				}
				if (playMode == 2) {
					requiredWins = 1;
				} else {
					requiredWins = roundsSetting + 1;
				}
				if (playMode == 0) {
					if (stageIndex == 0) {
						actors[1].aiBias = stageAiBias[difficultyIndex][stageIndex];
					}
					actors[1].aiBias += stageAiBias[difficultyIndex][stageIndex + 1];
				} else if (playMode == 2 || playMode == 1) {
					if (stageIndex == 0) {
						actors[1].aiBias = difficultyLevels[difficultyIndex];
					}
					actors[1].aiBias += (100 - difficultyLevels[difficultyIndex]) / 21;
					if (actors[1].aiBias > 100) {
						actors[1].aiBias = 100;
					}
				}
				for (scratchIndex = 0; scratchIndex < 7; scratchIndex++) {
					scoreTally[scratchIndex] = 0;
				}
				if (!resumedGame) {
					roundsWon[0] = 0;
					roundsWon[1] = 0;
				}
				gameMode = 28;
				return;
			case 28:
				pauseRequested = false;
				furyFinish = false;
				flashTimer = -1;
				flashColor = -1;
				cameraFollowsFighters = false;
				cameraX = 72;
				cameraY = -20;
				scrollX = cameraX;
				scrollY = cameraY;
				dirtyFlags = 511;
				statusText = null;
				popupTimer = -1;
				resetCamera();
				cursor = 0;
				roundScores[0] = 0;
				roundScores[1] = 0;
				for (scratchIndex = 0; scratchIndex < 6; scratchIndex++) {
					scoreTally[scratchIndex] = 0;
				}
				focusTarget = null;
				actors[0].reset(true);
				actors[0].posX = cameraX + 38;
				actors[0].posY = 168;
				actors[0].facingRight = true;
				actors[0].opponent = actors[1];
				actors[0].stateId = -1;
				actors[0].frames.finished = true;
				if (playMode == 2 && (stageIndex != 0 || roundsPlayed != 0)) {
					// survival carries life over and restores part of it each stage
					actors[0].health = carriedHealth;
					System.out.println("start : player[0].life : " + actors[0].health);
					scratchIndex = (11 - stageIndex) * 5 * 100 / 100;
					if (scratchIndex > 0) {
						actors[0].health += scratchIndex;
					}
					if (actors[0].health > 100) {
						actors[0].health = 100;
					}
				} else {
					actors[0].health = 100;
				}
				actors[1].reset(true);
				actors[1].posX = cameraX + 138;
				actors[1].posY = 168;
				actors[1].facingRight = false;
				actors[1].opponent = actors[0];
				actors[1].stateId = -1;
				actors[1].frames.finished = true;
				actors[1].health = 100;
				actors[0].setState(0);
				if (!bonusStage) {
					actors[1].setState(0);
				}
				actors[0].update();
				if (!bonusStage) {
					actors[1].update();
				}
				timeStart = roundTimer = timeLimits[timeSetting];
				drawOrder[0] = actors[1];
				drawOrder[1] = actors[0];
				if (playerCharacters[1] == 7) {
					gameMode = 37;
					return;
				}
				if (playerCharacters[1] == 8) {
					gameMode = 40;
					return;
				}
				if (playMode == 0 && stageIndex == 1 && advancedLessons) {
					tutorialRunning = true;
				}
				if (tutorialRunning && (playMode == 0 || playMode == 6)) {
					gameMode = 46;
					savedTimeSetting = timeSetting;
					timeSetting = 4;
					actors[1].meter = 0;
					actors[0].meter = 0;
					lessonIndex = 0;
					animTimer = 50;
					clearLessonGoals();
					wellDoneShowing = false;
					actors[0].posX = cameraX + 38 + 21;
					actors[1].posX = cameraX + 138 - 12;
					if (roundsPlayed == 0) {
						if (stageIndex == 0) {
							lessonCount = 5;
							basicLessons = true;
							advancedLessons = false;
						} else if (stageIndex == 1) {
							lessonCount = 4;
							tutorialRunning = true;
							basicLessons = false;
							advancedLessons = true;
						}
						actors[1].cpuControlled = false;
						actors[0].setKeyLayout(0);
						actors[1].setKeyLayout(3);
					}
					bannerState = 3;
					return;
				}
				animTimer = -1;
				gameMode = 29;
				cameraY = -80;
				playMusic(0, 1, 80);
				return;
			case 29:
				checkPauseRequest();
				if (cursor != 0) {
					actors[0].update();
					actors[1].update();
				}
				renderFrame();
				if (cursor != 0) {
					drawOrder[0].drawSprite();
					drawOrder[1].drawSprite();
				}
				drawHud();
				// the camera slides down before the round starts
				if (cameraY != -20) {
					cameraY += 2;
				}
				if (cameraY > -40 && cursor == 0) {
					cursor = 1;
					animTimer = 60;
				} else if (cameraY == -20 && !cameraFollowsFighters) {
					cameraFollowsFighters = true;
				}
				if (cursor == 0) {
					return;
				}
				if (cheatKeys && (keyState & ~lastKeyState & 0x40000) != 0) {
					animTimer = -1;
				}
				if (gameMode == 29) {
					if (animTimer > 20) {
						graphics.setClip(0, 8, 176, 220);
						hudController.palette = 0;
						hudController.playAnimation(0);
						hudController.setFrameOffset(roundsPlayed);
						if (playMode != 5 && playMode != 2) {
							hudController.drawFrames(88, 102, false);
						}
						refreshMenuLabel();
					} else if (animTimer > 0) {
						graphics.setClip(0, 8, 176, 220);
						hudController.palette = 0;
						hudController.playAnimation(1);
						hudController.drawFrames(88, 102, false);
						refreshMenuLabel();
					} else {
						gameMode = 30;
						dirtyFlags = 0;
						if (playMode == 5) {
							animTimer = 20;
						}
					}
				}
				introPhase = 0;
				return;
			case 30:
			case 46:
				if (gameMode != 46) {
					checkPauseRequest();
					switch (forcedResult) {
						case 0:
							actors[1].health = 0;
							forcedResult = -1;
							break;
						case 1:
							actors[0].health = 0;
							forcedResult = -1;
							break;
						case 2:
							actors[1].health = 0;
							break;
						case 3:
							actors[0].health = 0;
							break;
						default:
							break;
					}
				}
				if (advancedLessons && lessonIndex == 2) {
					actors[1].meter = 100;
				}
				if (playMode == 5) {
					actors[1].meter = 25;
					dirtyFlags |= 8;
				}
				distance = Math.abs(actors[0].posX - actors[1].posX);
				for (scratchIndex = 0; scratchIndex < 2; scratchIndex++) {
					if (actors[scratchIndex].cpuControlled) {
						if (tutorialRunning) {
							if (idleCounter == 30) {
								actors[scratchIndex].performLessonAttack();
								idleCounter = 0;
							}
							if (animTimer < 20) {
								idleCounter++;
							}
						} else {
							actors[scratchIndex].chooseAiAction();
						}
					} else if (playMode == 5 && scratchIndex == 1) {
						actors[scratchIndex].applyTrainingAction();
					} else {
						actors[scratchIndex].readKeys();
					}
				}
				updateAdvancedLesson();
				if (actors[0].actionCode != 0 && actors[0].inputCursor < 0) {
					drawOrder[0] = actors[0];
					drawOrder[1] = actors[1];
				} else if (actors[1].actionCode == 0 && actors[0].inputCursor < 0) {
					if (drawOrder[1] == actors[0] && actors[1].frames.attackBoxCount > 0) {
						drawOrder[0] = actors[0];
						drawOrder[1] = actors[1];
					} else if (drawOrder[1] == actors[1] && actors[0].frames.attackBoxCount > 0) {
						drawOrder[0] = actors[1];
						drawOrder[1] = actors[0];
					}
				} else {
					drawOrder[0] = actors[1];
					drawOrder[1] = actors[0];
				}
				checkEffectHits(actors[0]);
				checkEffectHits(actors[1]);
				if (actors[0].collideBoxes(actors[1].frames, true, true) == -1) {
					actors[0].aiSignal = 2;
					actors[1].aiSignal = 2;
				} else if (actors[1].collideBoxes(actors[0].frames, true, true) == -1) {
					actors[0].aiSignal = 2;
					actors[1].aiSignal = 2;
				}
				if (focusTarget == null) {
					actors[0].update();
					actors[1].update();
				} else if (focusTarget == actors[0]) {
					actors[0].update();
				} else if (focusTarget == actors[1]) {
					actors[1].update();
				}
				if (gameMode == 30 && secondTick && focusTarget == null) {
					roundTimer--;
					dirtyFlags |= 0x40;
				}
				renderFrame();
				if (gameMode == 46) {
					if (basicLessons) {
						if (lessonIndex < 2) {
							actors[0].meter = 0;
							actors[1].meter = 0;
						}
						if (lessonIndex == 2 && actors[0].meter > 25) {
							actors[0].meter = 25;
						} else if (lessonIndex == 3 && actors[0].meter > 50) {
							actors[0].meter = 50;
						} else if (lessonIndex == 4 && actors[0].meter > 100) {
							actors[0].meter = 100;
						}
					}
					if (animTimer >= 20) {
						bannerState = 3;
					}
					if (animTimer < bannerDuration && animTimer >= 20 && wellDoneShowing) {
						if ((animTimer & 3) == 0) {
							drawBytes(textTable[76], 0, 88, 45, Graphics.TOP | Graphics.HCENTER);
						}
						if (animTimer == 20) {
							wellDoneShowing = false;
							clearLessonGoals();
							nextLesson();
							if (gameMode != 46) {
								return;
							}
						}
					}
					if (animTimer < 20) {
						if (basicLessons) {
							if (animTimer == 19) {
								scratchBytes = textTable[184 + lessonIndex];
								if (lessonIndex < 2) {
									wrapText(scratchBytes, 1, 121, 60);
								} else {
									wrapText(scratchBytes, 1, 160, 60);
								}
							}
							drawBytes(textTable[182], 0, 88, 39, Graphics.TOP | Graphics.HCENTER);
							drawBytesAligned(wrappedText, wrappedLength, 1, 8, 59, Graphics.TOP | Graphics.LEFT);
						} else if (advancedLessons) {
							if (animTimer == 19) {
								scratchBytes = textTable[189 + lessonIndex];
								if (lessonIndex == 0) {
									wrapText(scratchBytes, 1, 115, 60);
								} else if (lessonIndex == 1) {
									wrapText(scratchBytes, 1, 175, 60);
								} else {
									wrapText(scratchBytes, 1, 160, 60);
								}
							}
							drawBytes(textTable[183], 0, 88, 39, Graphics.TOP | Graphics.HCENTER);
							if (lessonIndex == 1) {
								drawBytesAligned(wrappedText, wrappedLength, 1, 1, 59, Graphics.TOP | Graphics.LEFT);
							} else {
								drawBytesAligned(wrappedText, wrappedLength, 1, 8, 59, Graphics.TOP | Graphics.LEFT);
							}
							if (lessonIndex == 0) {
								promptController.playAnimation(9);
								promptController.setFrameAndSize(0);
								promptController.drawFrames(137, 81, false);
								promptController.drawFrames(137 + promptController.frameWidth + 3, 81, false);
							}
							actors[0].meter = 0;
						}
					}
					bannerState = 2;
					bannerState |= 1;
					showLessonLabels = true;
				}
				drawOrder[0].drawSprite();
				drawOrder[1].drawSprite();
				if (gameMode == 46) {
					if (basicLessons && (lessonIndex == 2 || lessonIndex == 3 || lessonIndex == 4)
							&& drawOrder[1].stateId == drawOrder[1].stateIds[1]) {
						drawOrder[1].meter = lessonIndex == 2 ? 25 : lessonIndex == 3 ? 50 : 100;
						dirtyFlags |= 4;
					}
					if (animTimer < 20) {
						for (int i = 0; i < 9; i++) {
							if (lessonGoalsMet[i]) {
								wellDoneShowing = true;
								bannerState = 3;
								if (lessonGoalsMet[4]) {
									bannerDuration = 140;
								} else if (lessonGoalsMet[5]) {
									bannerDuration = 70;
								} else {
									bannerDuration = 60;
								}
								lessonsPassed++;
								if (lessonsPassed == 9) {
									tutorialEnabled = false;
								}
								animTimer = bannerDuration;
							}
						}
						if ((keyState & ~lastKeyState & 0x400000) != 0) {
							nextLesson();
							actors[0].inputCursor = -1;
							actors[0].frameTimer = -1;
							focusTarget = null;
							drawHud();
							return;
						}
						if ((keyState & ~lastKeyState & 0x200000) != 0) {
							endTutorialPart(true);
							pendingAction = -1;
							actionCountdown = -1;
							return;
						}
					}
				}
				updateEffects();
				drawOrder[0].drawTimerBar();
				drawOrder[1].drawTimerBar();
				if (playerResetPending) {
					playerResetPending = false;
					actors[0].posX = cameraX + 38 + 21;
				}
				drawHud();
				if (gameMode != 46) {
					if (playMode == 5) {
						// training: no clock and life refills
						roundTimer = -1;
						if (actors[0].health < 20) {
							actors[0].health = 100;
							dirtyFlags |= 1;
						}
						if (actors[1].health < 20) {
							actors[1].health = 100;
							dirtyFlags |= 2;
							return;
						}
						break;
					}
					if (timeSetting != 4 && roundTimer <= 0 || actors[0].health <= 0 || actors[1].health <= 0) {
						if (timeSetting != 4 && roundTimer <= 0) {
							cursor = 1;
						} else {
							cursor = 0;
						}
						actors[0].reset(false);
						actors[1].reset(false);
						pendingAction = -1;
						actionCountdown = -1;
						statusText = null;
						popupTimer = -1;
						if (cursor == 0) {
							flashColor = 16711680;
							flashTimer = -1;
							focusTarget = this;
						}
						if (actors[0].health < actors[1].health) {
							roundWinner = 1;
							roundsWon[1]++;
							actors[1].roundResult = 1;
							drawOrder[0] = actors[1];
							drawOrder[1] = actors[0];
							if (cursor == 1) {
								actors[0].roundResult = 3;
							} else {
								actors[0].roundResult = 2;
								if (actors[1].health == 100 && !actors[1].cpuControlled) {
									scoreTally[6]++;
									if (scoreTally[6] == 2) {
										scoreTally[2] = 3600;
									} else {
										scoreTally[2] = 900;
									}
								}
							}
						} else if (actors[0].health > actors[1].health) {
							roundWinner = 0;
							roundsWon[0]++;
							actors[0].roundResult = 1;
							drawOrder[0] = actors[0];
							drawOrder[1] = actors[1];
							if (playMode == 2) {
								carriedHealth = actors[0].health;
							}
							if (cursor == 1) {
								actors[1].roundResult = 3;
							} else {
								actors[1].roundResult = 2;
								if (actors[0].health == 100 && !actors[0].cpuControlled) {
									scoreTally[6]++;
									if (scoreTally[6] == 2) {
										scoreTally[2] = 3600;
									} else {
										scoreTally[2] = 900;
									}
								}
							}
						} else {
							roundWinner = -1;
							if (actors[0].health > 0) {
								actors[0].roundResult = 3;
								actors[1].roundResult = 3;
							} else {
								actors[0].roundResult = 2;
								actors[1].roundResult = 2;
							}
						}
						if (cursor == 1) {
							focusTarget = null;
							flashColor = -1;
							flashTimer = -1;
							for (scratchIndex = 0; scratchIndex < 2; scratchIndex++) {
								actors[scratchIndex].frameTimer = -1;
								actors[scratchIndex].update();
								actors[scratchIndex].inputCursor = -1;
								if ((actors[scratchIndex].stateFlags & 0x10000) != 0) {
									actors[scratchIndex].setState(actors[scratchIndex].stateIds[1]);
								}
							}
						}
						dirtyFlags |= 0x30;
						if (cursor == 0) {
							animTimer = 50;
						} else {
							animTimer = 60;
						}
						gameMode = 32;
						return;
					}
				}
				break;
			case 32:
				if (cursor == 0 && flashColor != -1) {
					flashColor = flashColor == 16711680 ? 16777215 : 16711680;
				}
				renderFrame();
				drawOrder[0].drawSprite();
				drawOrder[1].drawSprite();
				drawHud();
				if (cursor == 0 && flashColor != -1) {
					if (animTimer < 25 && furyFinish) {
						if (animTimer % 4 < 2) {
							graphics.setClip(0, 8, 176, 220);
							drawBytes(textTable[211], 0, 88, 54, Graphics.TOP | Graphics.HCENTER);
						}
						flashColor = 16711680;
					}
					if (animTimer < 40) {
						if (animTimer == 39) {
							playSound(1, 1, 100, 10);
						}
						graphics.setClip(0, 8, 176, 220);
						hudController.palette = 0;
						hudController.playAnimation(2);
						hudController.setFrameOffset(0);
						hudController.drawFrames(88, 102, false);
					}
					if (animTimer < 30) {
						if (animTimer == 29) {
							playSound(1, 1, 100, 10);
						}
						graphics.setClip(0, 8, 176, 220);
						hudController.palette = 0;
						hudController.playAnimation(2);
						hudController.setFrameOffset(1);
						hudController.drawFrames(88, 102, false);
					}
					if (animTimer < 0) {
						animTimer = 30;
						flashColor = -1;
						focusTarget = null;
						if (actors[0].roundResult == 1) {
							playMusic(3, 1, 100);
							return;
						}
						playMusic(4, 1, 100);
						return;
					}
				} else if (cursor != 0 && animTimer == 59) {
					playMusic(4, 1, 100);
				}
				if (flashColor == -1) {
					actors[0].update();
					actors[1].update();
					if (clashMarkerSlot != -1) {
						actors[0].setState(actors[0].stateIds[1]);
						actors[1].setState(actors[1].stateIds[1]);
						clashMarkerSlot = -1;
						pendingAction = -1;
						actionCountdown = -1;
					}
					if (scoreTally[2] != 0 && animTimer < 15) {
						graphics.setClip(0, 0, 176, 204);
						drawBytes(textTable[60], 0, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
					} else if (cursor == 0 && animTimer > 15 || cursor == 1 && animTimer < 30) {
						graphics.setClip(0, 0, 176, 204);
						if (roundWinner == 0) {
							drawBytes(textTable[61], 0, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
						} else if (roundWinner == 1) {
							drawBytes(textTable[62], 0, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
						} else {
							drawBytes(textTable[59], 0, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
				}
				if (cursor == 1 && animTimer > 30) {
					graphics.setClip(0, 0, 176, 204);
					drawBytes(textTable[58], 0, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
				}
				if (cheatKeys && (keyState & ~lastKeyState & 0x40000) != 0) {
					flashColor = -1;
					animTimer = -1;
				}
				if (flashColor == -1 && animTimer < 0) {
					cursor = 1;
					animCounter = 0;
					tallyAdded = false;
					if (playMode != 0 && playMode != 1 && playMode != 2 || roundWinner != 0) {
						gameMode = 33;
					} else {
						// round won by the player: tally life, time, perfect and combo bonuses
						gameMode = 45;
						scoreTally[0] = actors[roundWinner].health * 55;
						scoreTally[1] = roundTimer <= 0 ? 0 : roundTimer * 60;
						scoreTally[3] = roundScores[roundWinner];
						scoreTally[4] = 0;
						for (scratchIndex = 0; scratchIndex < 4; scratchIndex++) {
							scoreTally[4] += scoreTally[scratchIndex];
						}
						if (scoreTally[4] >= 19000) {
							scoreTally[5] = 5;
						} else if (scoreTally[4] >= 16000) {
							scoreTally[5] = 4;
						} else if (scoreTally[4] >= 13000) {
							scoreTally[5] = 3;
						} else if (scoreTally[4] >= 11000) {
							scoreTally[5] = 2;
						} else if (scoreTally[4] >= 8000) {
							scoreTally[5] = 1;
						} else {
							scoreTally[5] = 0;
						}
					}
				}
				checkPauseRequest();
				return;
			case 33:
				if (roundWinner == 0 || roundWinner == 1) {
					roundsPlayed++;
				}
				switch (forcedResult) {
					case 2:
						roundsWon[0] = (byte) requiredWins;
						break;
					case 3:
						roundsWon[1] = (byte) requiredWins;
						break;
					default:
						break;
				}
				if (roundsWon[0] < requiredWins && roundsWon[1] < requiredWins && !bonusStage) {
					gameMode = 28;
				} else {
					gameMode = 34;
				}
				totalTime += timeStart - roundTimer;
				if (roundWinner == 0) {
					winsInRow++;
				}
				if (playMode == 0 || playMode == 2) {
					saveGame(true, playMode == 0 ? 2 : 3);
				}
				actors[0].frames.playAnimation(0);
				actors[1].frames.playAnimation(0);
				return;
			case 34:
				switch (forcedResult) {
					case 2:
						roundsWon[0] = (byte) requiredWins;
						if (playMode == 0) {
							stageIndex = 8;
						}
						forcedResult = -1;
						break;
					case 3:
						roundsWon[1] = (byte) requiredWins;
						forcedResult = -1;
						break;
					default:
						break;
				}
				if (playMode == 0) {
					if (roundsWon[0] < requiredWins && !bonusStage) {
						if (continuesLeft > 0) {
							gameMode = 35;
							continuesLeft--;
							roundsWon[1] = 0;
							roundsWon[0] = 0;
							roundsPlayed = 0;
							saveGame(true, 2);
						} else {
							saveGame(false, 2);
							nextMode = 36;
							animTimer = 40;
							gameMode = 47;
						}
						cursor = 0;
					} else {
						stageIndex++;
						if (stageIndex == 1 && tutorialEnabled) {
							tutorialRunning = true;
						}
						if (stageIndex == 9) {
							clearedDifficulty = difficultyIndex;
							if (playMode == 0) {
								saveGame(false, 2);
								menuPosition = 0;
								nextMode = unlockHiddenFighters();
								if (nextMode == -1) {
									if (difficultyIndex < 2) {
										nextMode = 53;
									} else {
										nextMode = 54;
									}
								}
								gameMode = 47;
							}
						} else {
							gameMode = 11;
							cursor = 0;
						}
					}
				} else if (playMode == 2) {
					if (roundsWon[0] >= requiredWins) {
						stageIndex++;
						gameMode = 11;
						cursor = 0;
					} else {
						nextMode = 36;
						animTimer = 40;
						gameMode = 47;
					}
				} else if (playMode == 1) {
					gameMode = 47;
					if (roundsWon[0] >= requiredWins) {
						clearedMask |= 1 << playerCharacters[1];
						// all regular opponents beaten, plus the unlocked hidden ones
						if ((clearedMask & 0x1f) == 31 && ((clearedMask & 0x20) != 0 ? 1 : 0) == ((unlockFlags & 1) == 0 ? 1 : 0)
								&& ((clearedMask & 0x40) != 0 ? 1 : 0) == ((unlockFlags & 2) == 0 ? 1 : 0)) {
							clearedDifficulty = difficultyIndex;
							nextMode = unlockHiddenFighters();
						} else {
							nextMode = 8;
						}
					} else {
						nextMode = 36;
						animTimer = 40;
					}
				}
				roundsWon[0] = 0;
				roundsWon[1] = 0;
				roundsPlayed = 0;
				if (gameMode != 47) {
					images[10] = null;
					images[39] = null;
					images[37] = null;
					actors[1].scriptBytes = null;
					actors[1].scriptTable = null;
					clearPlayer(1);
					fighterAnimData[1].clear();
					System.gc();
					return;
				}
				break;
			case 35:
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setColor(16777215);
				menuController.facingRight = true;
				menuController.palette = playerPalettes[0];
				menuController.playAnimation(17);
				menuController.setFrameOffset(playerCharacters[0]);
				menuController.drawFrames(88, 120, false);
				drawLabels(-1, 86);
				drawString(new String(textTable[91]) + "=" + (continuesLeft + 1), 1, 88, 104, Graphics.TOP | Graphics.HCENTER);
				drawBytes(textTable[90], 1, 88, 122, Graphics.TOP | Graphics.HCENTER);
				drawBytes(textTable[158], 1, 78, 152, Graphics.TOP | Graphics.LEFT);
				drawBytes(textTable[159], 1, 78, 170, Graphics.TOP | Graphics.LEFT);
				menuController.playAnimation(6);
				menuController.drawFrames(52, 152 + cursor * 18, false);
				if ((keyState & ~lastKeyState & 0x201) != 0) {
					cursor = cursor == 1 ? 0 : 1;
				}
				if ((keyState & ~lastKeyState & 0x8002) != 0) {
					cursor = cursor == 1 ? 0 : 1;
					return;
				}
				if ((keyState & ~lastKeyState & 0x401010) != 0) {
					if (cursor == 1) {
						saveGame(false, 2);
						clearedDifficulty = -1;
						nextMode = 36;
						animTimer = 40;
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
				if (animTimer >= 0) {
					graphics.setClip(0, 8, 176, 212);
					graphics.setColor(0);
					graphics.fillRect(0, 8, 176, 212);
					graphics.setColor(16777215);
					drawBytes(textTable[89], 1, 88, 110, Graphics.VCENTER | Graphics.HCENTER);
				}
				if (playMode == 0 || playMode == 2) {
					saveGame(false, playMode == 0 ? 2 : 3);
				}
				if (animTimer >= 0 && (keyState & ~lastKeyState & 0x1030) == 0) {
					break;
				}
				if (gameMode != 55 && gameMode != 56) {
					if (playMode == 0 && findRankByScore(playerScores[0]) || playMode == 2 && findRankByWins(winsInRow)) {
						gameMode = 51;
					} else {
						if (returnToDifficultyMenu) {
							modeTitle = new String(textTable[1 + playMode]).toUpperCase();
							gameMode = 7;
						} else {
							gameMode = 5;
						}
						returnToDifficultyMenu = false;
						winsInRow = 0;
					}
				}
				if (playMode == 1) {
					gameMode = 9;
					return;
				}
				break;
			case 37:
			case 40:
				actors[0].frames.playAnimation(0);
				actors[0].frames.palette = 0;
				for (scratchIndex = 0; scratchIndex < 4; scratchIndex++) {
					actors[1].abilityFlags[scratchIndex] = 0;
				}
				for (scratchIndex = 0; scratchIndex < 4; scratchIndex++) {
					actors[1].damageTable[scratchIndex] = 0;
				}
				for (scratchIndex = 0; scratchIndex < 4; scratchIndex++) {
					actors[1].pushTable[scratchIndex][0] = -10;
					actors[1].pushTable[scratchIndex][1] = -10;
				}
				for (scratchIndex = 0; scratchIndex < 13; scratchIndex++) {
					actors[1].aiOdds[scratchIndex] = 0;
				}
				dirtyFlags = 511;
				roundTimer = 30;
				timeStart = 30;
				targetsSpawned = 0;
				targetsHit = 0;
				bonusStageStarted = false;
				spawnInterval = 40;
				targetSpeed = 3;
				speedUpHits = 0;
				slowDownMisses = 0;
				missesApplied = 0;
				animTimer = 60;
				if (gameMode == 37) {
					gameMode = 38;
					return;
				}
				gameMode = 41;
				return;
			case 38: {
				distance = 88;
				actors[1].posX = actors[0].posX + distance;
				actors[1].facingRight = false;
				actors[1].frames.facingRight = false;
				if (actors[0].cpuControlled) {
					actors[0].chooseAiAction();
				} else {
					actors[0].readKeys();
				}
				actors[1].frames.palette = 0;
				renderFrame();
				updateEffects();
				actors[0].drawSprite();
				checkEffectHits(actors[0]);
				auxIndex = countHits(actors[0].frames);
				if (focusTarget == null) {
					actors[0].update();
					actors[0].chargeLevel = 0;
					actors[0].meter = 0;
				} else if (focusTarget == actors[0]) {
					actors[0].update();
					actors[0].chargeLevel = 0;
					actors[0].meter = 0;
				}
				if (animTimer == 60 && !bonusStageStarted) {
					playMusic(0, 1, 80);
				} else if (animTimer > 20 && !bonusStageStarted) {
					drawString(new String(textTable[64]), 0, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
				} else if (animTimer > 0 && !bonusStageStarted) {
					graphics.setClip(0, 8, 176, 220);
					hudController.palette = 0;
					hudController.playAnimation(1);
					hudController.drawFrames(88, 102, false);
				} else if (animTimer == 0) {
					if (!bonusStageStarted) {
						bonusStageStarted = true;
					}
					animTimer = spawnInterval;
					if (getRandomNum(0, 100) > 50) {
						spawnEffect(actors[1], cameraX + 176, 168 - getRandomNum(30, 70), targetSpeed, getRandomNum(-5, 2), 0, 1, 55);
					} else {
						spawnEffect(actors[1], cameraX + 176, 168 - getRandomNum(70, 110), targetSpeed, getRandomNum(-5, 1), 0, 1, 55);
					}
					targetsSpawned++;
				}
				// misses slow the spawning down and the targets too
				if (slowDownMisses != missesApplied) {
					spawnInterval += (slowDownMisses - missesApplied) * 4;
					if (spawnInterval > 40) {
						spawnInterval = 40;
					}
					missesApplied = slowDownMisses;
				}
				if (slowDownMisses >= 4) {
					if (targetSpeed > 3) {
						targetSpeed--;
					}
					missesApplied = slowDownMisses %= 4;
				}
				if (auxIndex > 0) {
					targetsHit += auxIndex;
					spawnInterval -= auxIndex * 4;
					if (spawnInterval < 10) {
						spawnInterval = 10;
					}
					speedUpHits += auxIndex;
					if (speedUpHits >= 4) {
						if (targetSpeed < 6) {
							targetSpeed++;
						}
						speedUpHits %= 4;
					}
					showPopup(0, targetsHit > 1 ? 72 : 71);
				}
				if (bonusStageStarted && secondTick && roundTimer > 0) {
					roundTimer--;
					dirtyFlags |= 0x40;
				}
				drawHud();
				if (animTimer > 0 && !bonusStageStarted) {
					refreshMenuLabel();
				}
				if (cheatKeys && (keyState & ~lastKeyState & 0x40000) != 0) {
					roundTimer = 0;
				}
				if (roundTimer <= 0) {
					for (scratchIndex = 0; scratchIndex < 12; scratchIndex++) {
						if (effectFlags[scratchIndex] == 55) {
							effectControllers[scratchIndex].playAnimation(effectAnimId[scratchIndex]);
							effectFlags[scratchIndex] &= ~4;
							effectVelX[scratchIndex] = 0;
							effectVelY[scratchIndex] = 0;
						}
					}
					playMusic(3, 1, 100);
					actors[0].reset(false);
					actors[0].roundResult = 1;
					cursor = 1;
					animCounter = 0;
					tallyAdded = false;
					gameMode = 39;
					scoreTally[0] = targetsHit;
					scoreTally[1] = targetsHit * 100 / targetsSpawned;
					scoreTally[2] = targetsHit == targetsSpawned ? 1200 : 0;
					scoreTally[3] = targetsHit * 2000 + scoreTally[2];
					if (scoreTally[3] >= 19000) {
						scoreTally[4] = 5;
					} else if (scoreTally[3] >= 16000) {
						scoreTally[4] = 4;
					} else if (scoreTally[3] >= 13000) {
						scoreTally[4] = 3;
					} else if (scoreTally[3] >= 11000) {
						scoreTally[4] = 2;
					} else if (scoreTally[3] >= 8000) {
						scoreTally[4] = 1;
					} else {
						scoreTally[4] = 0;
					}
				}
				checkPauseRequest();
				return;
			}
			case 39:
			case 42:
				actors[1].health = -1;
				renderFrame();
				actors[0].drawSprite();
				actors[0].update();
				updateEffects();
				if (cursor < 4) {
					screenTimer = tickTime + 5000L;
					if (cursor == 1 && animCounter < scoreTally[0]) {
						animCounter++;
					} else if (cursor == 2 && animCounter < scoreTally[1]) {
						animCounter += 2;
					} else if (cursor > 2 && animCounter < scoreTally[cursor - 1]) {
						animCounter += 500;
					} else {
						cursor++;
						if (cursor != 5) {
							animCounter = 0;
						} else {
							animCounter = 40;
							playerScores[0] += scoreTally[3];
							dirtyFlags = 511;
							tallyAdded = true;
						}
					}
				} else if (animCounter - 16 > 0) {
					animCounter -= 16;
				} else {
					animCounter = 0;
				}
				graphics.setClip(0, 8, 176, 220);
				for (scratchIndex = 0; scratchIndex < 4; scratchIndex++) {
					if (scratchIndex == 0 && gameMode == 39) {
						drawBytes(textTable[98], 1, 24, 56 + scratchIndex * 15, Graphics.TOP | Graphics.LEFT);
					} else if (scratchIndex == 0 && gameMode == 42) {
						drawBytes(textTable[99], 1, 24, 56 + scratchIndex * 15, Graphics.TOP | Graphics.LEFT);
					} else {
						drawBytes(textTable[99 + scratchIndex], 1, 24, 56 + scratchIndex * 15, Graphics.TOP | Graphics.LEFT);
					}
					if (scratchIndex == cursor - 1 && cursor < 4) {
						auxIndex = animCounter;
					} else if (scratchIndex > cursor - 1) {
						auxIndex = 0;
					} else {
						auxIndex = scoreTally[scratchIndex];
					}
					if (scratchIndex == 1) {
						drawString("" + auxIndex + "%", 1, 152, 56 + scratchIndex * 15, Graphics.TOP | Graphics.RIGHT);
					} else {
						drawString("" + auxIndex, 1, 152, 56 + scratchIndex * 15, Graphics.TOP | Graphics.RIGHT);
					}
				}
				if (cursor == 4) {
					scratchIndex = scoreTally[4];
					drawBytes(textTable[97], 1, 24, 116, Graphics.TOP | Graphics.LEFT);
					drawBytes(textTable[103 + scratchIndex], 0, 152 + animCounter, 120, Graphics.TOP | Graphics.RIGHT);
					hudController.playAnimation(14);
					hudController.setFrameOffset(scratchIndex);
					hudController.drawFrames(152 + animCounter + 5, 117, false);
					if (animCounter == 0 && (tickTime > screenTimer || (keyState & ~lastKeyState & 0x409000) != 0)) {
						if (!tallyAdded) {
							playerScores[0] += scoreTally[3];
							tallyAdded = true;
						}
						gameMode = 33;
					}
				} else if ((keyState & ~lastKeyState & 0x9000) != 0) {
					cursor = 4;
					animCounter = 0;
					animTimer = -1;
					dirtyFlags = 511;
				}
				drawHud();
				hideHud(false, true);
				return;
			case 41:
				distance = 88;
				actors[1].posX = actors[0].posX + distance;
				actors[1].facingRight = false;
				actors[1].frames.facingRight = true;
				if (actors[0].cpuControlled) {
					actors[0].chooseAiAction();
				} else {
					actors[0].readKeys();
				}
				renderFrame();
				actors[0].drawSprite();
				updateEffects();
				actors[1].frames.palette = 0;
				checkEffectHits(actors[0]);
				scratchIndex = countGroundHits(actors[0].frames);
				if (focusTarget == null) {
					actors[0].update();
					actors[0].chargeLevel = 0;
					actors[0].meter = 0;
				} else if (focusTarget == actors[0]) {
					actors[0].update();
					actors[0].chargeLevel = 0;
					actors[0].meter = 0;
				}
				if (animTimer == 60 && !bonusStageStarted) {
					playMusic(0, 1, 100);
				} else if (animTimer > 20 && !bonusStageStarted) {
					drawBytes(textTable[64], 0, 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
				} else if (animTimer > 0 && !bonusStageStarted) {
					graphics.setClip(0, 8, 176, 220);
					hudController.palette = 0;
					hudController.playAnimation(1);
					hudController.drawFrames(88, 102, false);
				} else if (animTimer == 0) {
					if (!bonusStageStarted) {
						bonusStageStarted = true;
					}
					if (spawnInterval > 10) {
						spawnInterval--;
					}
					animTimer = spawnInterval;
					if (getRandomNum(0, 100) > 50) {
						spawnEffect(actors[1], cameraX + 176, 168, getRandomNum(2, 4), 0, 0, 3, 55);
					} else {
						spawnEffect(actors[1], cameraX + 176, 168, getRandomNum(1, 3), 0, 2, 4, 55);
					}
					targetsSpawned++;
				}
				if (scratchIndex > 0) {
					targetsHit += scratchIndex;
					spawnInterval--;
					showPopup(0, targetsHit > 1 ? 73 : 70);
				}
				if (bonusStageStarted && secondTick && roundTimer > 0) {
					roundTimer--;
					dirtyFlags |= 0x40;
				}
				drawHud();
				if (animTimer > 0 && !bonusStageStarted) {
					refreshMenuLabel();
				}
				if (cheatKeys && (keyState & ~lastKeyState & 0x40000) != 0) {
					roundTimer = 0;
				}
				if (roundTimer <= 0) {
					for (scratchIndex = 0; scratchIndex < 12; scratchIndex++) {
						if (effectFlags[scratchIndex] == 55) {
							effectControllers[scratchIndex].playAnimation(effectAnimId[scratchIndex]);
							effectFlags[scratchIndex] &= ~4;
							effectVelX[scratchIndex] = 0;
							effectVelY[scratchIndex] = 0;
						}
					}
					playMusic(3, 1, 100);
					actors[0].reset(false);
					actors[0].roundResult = 1;
					cursor = 1;
					animCounter = 0;
					tallyAdded = false;
					gameMode = 42;
					scoreTally[0] = targetsHit;
					scoreTally[1] = targetsHit * 100 / targetsSpawned;
					scoreTally[2] = targetsHit == targetsSpawned ? 1200 : 0;
					scoreTally[3] = targetsHit * 2000 + scoreTally[2];
					if (scoreTally[3] >= 19000) {
						scoreTally[4] = 5;
					} else if (scoreTally[3] >= 16000) {
						scoreTally[4] = 4;
					} else if (scoreTally[3] >= 13000) {
						scoreTally[4] = 3;
					} else if (scoreTally[3] >= 11000) {
						scoreTally[4] = 2;
					} else if (scoreTally[3] >= 8000) {
						scoreTally[4] = 1;
					} else {
						scoreTally[4] = 0;
					}
				}
				checkPauseRequest();
				return;
			case 45:
				renderFrame();
				drawOrder[0].drawSprite();
				drawOrder[1].drawSprite();
				actors[0].update();
				actors[1].update();
				if (cursor < 5) {
					screenTimer = tickTime + 5000L;
					if (animCounter + 500 < scoreTally[cursor - 1]) {
						animCounter += 500;
					} else {
						cursor++;
						if (cursor != 5) {
							animCounter = 0;
						} else {
							animCounter = 40;
						}
						if (cursor == 2) {
							dirtyFlags = 511;
						} else if (cursor == 4) {
							dirtyFlags = 511;
						} else if (cursor == 5) {
							playerScores[0] += scoreTally[4];
							dirtyFlags = 511;
							tallyAdded = true;
						}
					}
				} else if (animCounter - 16 > 0) {
					animCounter -= 16;
				} else {
					animCounter = 0;
				}
				graphics.setClip(0, 0, 176, 204);
				for (scratchIndex = 0; scratchIndex < 5; scratchIndex++) {
					drawBytes(textTable[92 + scratchIndex], 1, 24, 56 + scratchIndex * 15, Graphics.TOP | Graphics.LEFT);
					if (scratchIndex == cursor - 1 && cursor < 5) {
						auxIndex = animCounter;
					} else if (scratchIndex > cursor - 1) {
						auxIndex = 0;
					} else {
						auxIndex = scoreTally[scratchIndex];
					}
					drawString("" + auxIndex, 1, 152, 56 + scratchIndex * 15, Graphics.TOP | Graphics.RIGHT);
				}
				if (cursor == 5) {
					scratchIndex = scoreTally[5];
					drawBytes(textTable[97], 1, 24, 131, Graphics.TOP | Graphics.LEFT);
					drawString(new String(textTable[103 + scratchIndex]), 0, 152 + animCounter, 135, Graphics.TOP | Graphics.RIGHT);
					graphics.setClip(0, 0, 176, 204);
					hudController.palette = 0;
					hudController.playAnimation(14);
					hudController.setFrameOffset(scratchIndex);
					hudController.drawFrames(152 + animCounter + 5, 130, false);
					if (animCounter == 0 && (tickTime > screenTimer || (keyState & ~lastKeyState & 0x409000) != 0)) {
						gameMode = 33;
					}
					lastScore = playerScores[0];
				} else if ((keyState & ~lastKeyState & 0x9000) != 0) {
					cursor = 5;
					animCounter = 0;
					animTimer = -1;
					if (!tallyAdded) {
						playerScores[0] += scoreTally[4];
					}
					dirtyFlags = 511;
				}
				drawHud();
				hideHud(false, true);
				return;
			case 47:
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				drawProgressBar(10);
				timeSetting = savedTimeSetting;
				closeSpritePak();
				gameMode = 4;
				cursor = 0;
				return;
			case 50:
			case 64: {
				// yes/no dialog drawn over the previous screen
				if ((keyState & ~lastKeyState & 0x8002) != 0) {
					menuPosition = (menuPosition + 1) % 2;
				} else if ((keyState & ~lastKeyState & 0x201) != 0) {
					menuPosition--;
					if (menuPosition < 0) {
						menuPosition = 1;
					}
				} else if ((keyState & ~lastKeyState & 0x601010) != 0) {
					if (menuPosition == 0 && (keyState & ~lastKeyState & 0x200000) == 0) {
						if (gameMode == 50) {
							gameMode = -1;
						} else {
							nextMode = -1;
							gameMode = 47;
						}
						focusTarget = null;
						playSound(1, 1, 100, 10);
					} else if (menuPosition == 1 || (keyState & ~lastKeyState & 0x200000) != 0) {
						if (returnMode == 2 || returnMode == 3) {
							animTick = 0;
							menuOpenStep = 0;
							resumeRendering();
						}
						gameMode = returnMode;
						returnMode = savedReturnMode;
						return;
					}
				}
				if (redrawBackdrop) {
					menuOpenStep = 0;
					if (returnMode == 6) {
						drawScrollList();
					} else if (returnMode == 2) {
						drawIngameMenu();
						dirtyFlags = 511;
					} else if (returnMode == 3) {
						drawTrainingMenu();
						dirtyFlags = 511;
					}
					redrawBackdrop = false;
				}
				if (animTick == 1) {
					graphics.setColor(0);
					if (gameMode == 50) {
						graphics.fillRect(0, 152, 176, 16);
					} else {
						graphics.fillRect(0, 143, 176, 35);
					}
				}
				if (animTick >= 2) {
					graphics.setColor(0);
					if (gameMode != 50 && gameMode != -1) {
						graphics.fillRect(0, 123, 176, 73);
					} else {
						graphics.fillRect(0, 132, 176, 54);
					}
				}
				if (animTick >= 3) {
					if (gameMode != 50 && gameMode != -1) {
						scratchBytes = textTable[161];
					} else {
						scratchBytes = textTable[160];
					}
					int top = gameMode != 50 && gameMode != -1 ? 133 : 142;
					wrapText(scratchBytes, 1, 116, 54);
					drawBytesAligned(wrappedText, wrappedLength, 1, 12, top, Graphics.TOP | Graphics.LEFT);
					drawBytes(textTable[158], 1, 136, top, Graphics.TOP | Graphics.LEFT);
					drawBytes(textTable[159], 1, 136, top + 19, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(16777215);
					drawPointer(123, top + 9 + menuPosition * 19);
					scratchBytes = null;
					hideHud(true, true);
				}
				animTick++;
				return;
			}
			case 51: {
				splitTime();
				timeText = new String(textTable[116]) + twoDigits(timeHours) + new String(textTable[115])
						+ twoDigits(timeMinutes) + new String(textTable[115]) + twoDigits(timeSeconds);
				winsText = new String(textTable[117]) + winsInRow;
				new StringBuffer().append(new String(textTable[118])).append(padNumber(highScores[0])).toString();
				if (playMode == 0 && playerScores[0] > highScores[0]) {
					newRecord = true;
					new StringBuffer().append(new String(textTable[118])).append(padNumber(playerScores[0])).toString();
				} else if (playMode == 2 && winsInRow > winRecords[0]) {
					newRecord = true;
					new StringBuffer().append(new String(textTable[118])).append(winsInRow).append(" ")
							.append(new String(textTable[winsInRow > 1 ? 202 : 203])).toString();
				}
				enteredName = new String(textTable[121]);
				nameCursor = 0;
				gameMode = 52;
				focusTarget = null;
			}
			case 52: {
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				drawScenery(cameraX, cameraY);
				graphics.setColor(0);
				graphics.fillRect(0, 204, 176, 32);
				graphics.setClip(0, 0, 176, 220);
				int textLeft = 88 - measureString(enteredName, 1) / 2 + 1;
				int cursorX = textLeft + (measureString(enteredName.substring(0, nameCursor), 1)
						+ measureString(enteredName.substring(nameCursor, nameCursor + 1), 1) / 2);
				effectControllers[9].drawFrames(cursorX, 172, false);
				effectControllers[10].drawFrames(cursorX, 175, false);
				drawBytes(textTable[109], 0, 88, 11, Graphics.TOP | Graphics.HCENTER);
				hudController.setFrameAndSize(0);
				hudController.playAnimation(5);
				hudController.setFrameOffset(playerCharacters[0]);
				hudController.drawFrames(176 - hudController.frameWidth / 2, 43, false);
				drawString(timeText, 1, 88, 68, Graphics.TOP | Graphics.HCENTER);
				drawString(winsText, 1, 88, 85, Graphics.TOP | Graphics.HCENTER);
				if (playMode == 0) {
					drawString(new String(textTable[102]) + " " + playerScores[0], 1, 88, 102, Graphics.TOP | Graphics.HCENTER);
				}
				if (newRecord) {
					drawBytes(textTable[119], 1, 88, 119, Graphics.TOP | Graphics.HCENTER);
				}
				drawBytes(textTable[120], 1, 88, 136, Graphics.TOP | Graphics.HCENTER);
				drawString(enteredName, 1, 88, 164, Graphics.TOP | Graphics.HCENTER);
				drawLabels(110,
						enteredName.charAt(0) == '_' && enteredName.charAt(1) == '_' && enteredName.charAt(2) == '_'
						&& enteredName.charAt(3) == '_' && enteredName.charAt(4) == '_' ? -1 : 85);
				if ((keyState & ~lastKeyState & 0x2008) != 0) {
					nameCursor = (nameCursor + 1) % 5;
				} else if ((keyState & ~lastKeyState & 0x804) != 0) {
					nameCursor--;
					if (nameCursor < 0) {
						nameCursor = 4;
					}
				} else if ((keyState & ~lastKeyState & 0x201) != 0) {
					charBuffer[0] = enteredName.charAt(nameCursor);
					charBuffer[0]--;
					if (charBuffer[0] < 'A') {
						charBuffer[0] = '_';
					}
					if (charBuffer[0] + 1 == 95) {
						charBuffer[0] = 'Z';
					}
					enteredName = enteredName.substring(0, nameCursor) + new String(charBuffer)
							+ enteredName.substring(nameCursor + 1, enteredName.length());
				} else if ((keyState & ~lastKeyState & 0x8002) != 0) {
					charBuffer[0] = enteredName.charAt(nameCursor);
					charBuffer[0]++;
					if (charBuffer[0] - 1 == 95) {
						charBuffer[0] = 'A';
					}
					if (charBuffer[0] > 'Z') {
						charBuffer[0] = '_';
					}
					enteredName = enteredName.substring(0, nameCursor) + new String(charBuffer)
							+ enteredName.substring(nameCursor + 1, enteredName.length());
				}
				if (enteredName.compareTo("_____") != 0 && (keyState & ~lastKeyState & 0x400000) != 0) {
					enteredName = enteredName + ' ';
					enteredName = enteredName.replace('_', ' ');
					if (playMode == 0) {
						for (int i = 9; i > recordRank; i--) {
							highScoreNames[i] = highScoreNames[i - 1];
							highScores[i] = highScores[i - 1];
							highScoreFighters[i] = highScoreFighters[i - 1];
						}
						highScoreNames[recordRank] = enteredName;
						highScores[recordRank] = playerScores[0];
						if (highScores[recordRank] > 999999) {
							highScores[recordRank] = 999999;
						}
						highScoreFighters[recordRank] = (byte) playerCharacters[0];
						listPage = 0;
					} else {
						for (int i = 9; i > recordRank; i--) {
							winRecordNames[i] = winRecordNames[i - 1];
							winRecords[i] = winRecords[i - 1];
							winRecordFighters[i] = winRecordFighters[i - 1];
						}
						winRecordNames[recordRank] = enteredName;
						winRecords[recordRank] = (char) winsInRow;
						if (winRecords[recordRank] > '\u00ff') {
							winRecords[recordRank] = '\u00ff';
						}
						winRecordFighters[recordRank] = (byte) playerCharacters[0];
						listPage = 2;
					}
					enteredName = null;
					saveProgress();
					listSlide = 4;
					returnMode = gameMode;
					gameMode = 14;
				}
				if ((keyState & ~lastKeyState & 0x200000) != 0) {
					if (returnToDifficultyMenu) {
						modeTitle = new String(textTable[1 + playMode]).toUpperCase();
						gameMode = 7;
					} else {
						gameMode = 5;
					}
					returnToDifficultyMenu = false;
					winsInRow = 0;
					return;
				}
				break;
			}
			case 53:
			case 54:
				graphics.setClip(0, 0, 176, 220);
				drawTitleScreen();
				menuController.playAnimation(15);
				menuController.setFrameOffset(playerCharacters[0]);
				menuController.palette = playerPalettes[0];
				if (gameMode == 53) {
					menuController.drawFrames(51, -8, false);
					wrapText((new String(textTable[163]) + new String(textTable[21 + difficultyIndex]) + new String(textTable[164])).getBytes(),
							1, 171, 204);
					drawBytesAligned(wrappedText, wrappedLength, 1, 88, 72, Graphics.TOP | Graphics.HCENTER);
					drawBytes(textTable[158], 1, 79, 164, Graphics.TOP | Graphics.LEFT);
					drawBytes(textTable[159], 1, 79, 183, Graphics.TOP | Graphics.LEFT);
					graphics.setColor(16777215);
					drawPointer(66, 173 + menuPosition * 19);
					if ((keyState & ~lastKeyState & 0x8002) != 0) {
						menuPosition = (menuPosition + 1) % 2;
					} else if ((keyState & ~lastKeyState & 0x201) != 0) {
						menuPosition--;
						if (menuPosition < 0) {
							menuPosition = 1;
						}
					} else if ((keyState & ~lastKeyState & 0x60101c) != 0) {
						if (menuPosition == 0) {
							// continue on the next difficulty
							freeMusics();
							difficultyIndex++;
							saveProgress();
							keepScore = true;
							menuCursorRow = difficultyIndex;
							animTimer = -1;
							returnToDifficultyMenu = true;
							gameMode = 36;
							focusTarget = null;
							resetState();
							cursor = 1;
							if (tutorialEnabled) {
								tutorialRunning = true;
								lessonsPassed = 0;
								return;
							}
							break;
						}
						animTimer = -1;
						gameMode = 36;
						return;
					}
				} else {
					menuController.drawFrames(51, 28, false);
					wrapText(textTable[165], 1, 171, 204);
					drawBytesAligned(wrappedText, wrappedLength, 1, 88, 108, Graphics.TOP | Graphics.HCENTER);
					if ((keyState & ~lastKeyState & 0x60101c) != 0) {
						nextMode = unlockHiddenFighters();
						animTimer = -1;
						gameMode = 36;
					}
				}
				drawLabels(-1, 85);
				return;
			case 55:
			case 56:
			case 57:
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				graphics.setClip(0, 24, 176, 172);
				drawScenery(cameraX, cameraY);
				menuController.playAnimation(17);
				if (gameMode == 57) {
					menuController.setFrameOffset(5);
					menuController.drawFrames(58, 122, false);
					menuController.setFrameOffset(6);
					menuController.drawFrames(116, 122, false);
					wrapText(textTable[194], 1, 171, 204);
					drawBytesAligned(wrappedText, wrappedLength, 1, 88, 99, Graphics.TOP | Graphics.HCENTER);
				} else {
					if (gameMode == 55) {
						menuController.setFrameOffset(5);
					} else {
						menuController.setFrameOffset(6);
					}
					menuController.drawFrames(88, 114, false);
					wrapText(textTable[193], 1, 171, 204);
					drawBytesAligned(wrappedText, wrappedLength, 1, 88, 110, Graphics.TOP | Graphics.HCENTER);
				}
				drawLabels(-1, 85);
				if ((keyState & ~lastKeyState & 0x60101c) != 0) {
					if (playMode != 0 && playMode != 2) {
						gameMode = 8;
						return;
					}
					if (difficultyIndex < 2) {
						gameMode = 53;
						return;
					}
					gameMode = 54;
					return;
				}
				break;
			case 58:
				frameCount++;
				drawTitleScreen();
				for (int row = 0; row < 2; row++) {
					int textIndex = 197 + row;
					int width = measureBytes(textTable[textIndex], 1);
					if (row == menuCursorRow) {
						menuController.playAnimation(6);
						menuController.setFrameOffset(frameIndex % 5 < 2 ? 0 : 1);
						menuController.facingRight = true;
						menuController.drawFrames((176 - width - 50) / 2, 90 + row * 17 - 8 - 6, false);
						menuController.facingRight = false;
						menuController.setFrameOffset(frameIndex % 5 < 2 ? 0 : 1);
						menuController.drawFrames((176 + width + 50) / 2, 90 + row * 17 - 8 - 6, false);
					}
					drawBytes(textTable[textIndex], 1, 88, 90 + row * 17 - 8, Graphics.VCENTER | Graphics.HCENTER);
				}
				drawLabels(20, 86);
				if ((keyState & ~lastKeyState & 0x200000) != 0) {
					gameMode = 5;
					playSound(1, 1, 100, 10);
					return;
				}
				if ((keyState & ~lastKeyState & 0x8203) != 0) {
					menuCursorRow = (menuCursorRow + 1) % 2;
					return;
				}
				if ((keyState & ~lastKeyState & 0x401010) != 0) {
					if (menuCursorRow == 0) {
						gameMode = 59;
						return;
					}
					loadGame(true, playMode == 0 ? 2 : 3);
					playSound(1, 1, 100, 10);
					return;
				}
				break;
			case 59:
				drawTitleScreen();
				graphics.setClip(0, 8, 176, 212);
				graphics.setColor(0);
				scratchIndex = 162;
				graphics.fillRect(0, scratchIndex, 176, 50);
				drawBytes(textTable[199], 1, 88, scratchIndex + 14, Graphics.VCENTER | Graphics.HCENTER);
				drawBytes(textTable[200], 1, 88, scratchIndex + 28, Graphics.VCENTER | Graphics.HCENTER);
				drawBytes(textTable[201], 1, 88, scratchIndex + 42, Graphics.VCENTER | Graphics.HCENTER);
				drawLabels(82, 81);
				if ((keyState & ~lastKeyState & 0x200000) != 0) {
					gameMode = 58;
					return;
				}
				if ((keyState & ~lastKeyState & 0x400000) != 0) {
					winsInRow = 0;
					playerScores[1] = 0;
					playerScores[0] = 0;
					saveGame(false, playMode == 0 ? 2 : 3);
					resumedGame = false;
					modeTitle = new String(textTable[1 + playMode]).toUpperCase();
					gameMode = 7;
					playSound(1, 1, 100, 10);
					return;
				}
				break;
			case 65:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 176, 220);
				for (int x = 0; x < 176; x += images[10].getWidth()) {
					graphics.drawImage(images[10], x, 212 - images[10].getHeight(), Graphics.TOP | Graphics.LEFT);
				}
				for (scratchIndex = 0; scratchIndex < 9; scratchIndex++) {
					auxIndex = 12 + scratchIndex * 19;
					effectControllers[scratchIndex].drawFrames(auxIndex, 212, false);
				}
				graphics.drawImage(images[9], (176 - images[9].getWidth()) / 2, 8, Graphics.TOP | Graphics.LEFT);
				graphics.fillRect(0, 192, 176, 20);
				screenTimer += 1L;
				if (screenTimer % 6L != 0L) {
					drawBytes(textTable[212], 1, 88, 191, Graphics.TOP | Graphics.HCENTER);
				}
				if ((keyState & ~lastKeyState) != 0) {
					images[9] = null;
					images[10] = null;
					System.gc();
					returnMode = gameMode;
					nextMode = -1;
					gameMode = 5;
					menuCursorRow = 0;
					cursor = 0;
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
								helpLines[line - 1] = new String(textTable[214 + line - 1]);
							}
							helpLines[line - 1] = expandEscapes(new String(textTable[217]));
							String[] propertyNames = {"URL-PPTT", "URL-KIKO", "URL-ASP2", "URL-OPERATOR"};
							linkUrls = new String[4];
							for (int link = 0; link <= 3; link++) {
								try {
									linkUrls[link] = expandEscapes(cMIDlet.instance.getAppProperty(propertyNames[link]));
									if (linkUrls[link] != null && (linkUrls[link].trim().toLowerCase().compareTo("no") == 0
											|| linkUrls[link].trim().toLowerCase().compareTo("none") == 0
											|| linkUrls[link].trim().toLowerCase().compareTo("null") == 0
											|| linkUrls[link].trim().toLowerCase().compareTo("") == 0)) {
										linkUrls[link] = null;
									}
								} catch (Exception e1) {
									linkUrls[link] = null;
								}
							}
						} catch (Exception e1) {
							System.out.println(e1);
						}
						Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
						helpText = expandEscapes(new String(textTable[218]));
						String[] helpRows = splitLines(helpText);
						int height = countLines(helpLines[3]) * 19 + 17;
						lastPageTextY = 204 - height + 19 >> 1;
						linkPromptBoxes[1][1] = (204 + height >> 1) + 19;
						linkPromptBoxes[1][2] = measureMaxWidth(helpRows, font);
						linkPromptBoxes[1][0] = 176 - linkPromptBoxes[1][2] >> 1;
						linkPromptBoxes[1][3] = (countLines(helpText) - 1) * 19 + 17;
						hintText = expandEscapes(new String(textTable[213]));
						String[] promptRows = splitLines(hintText);
						int promptHeight = (promptRows.length - 1) * 19 + 17;
						linkPromptBoxes[0][1] = 204 - promptHeight >> 1;
						linkPromptBoxes[0][2] = measureMaxWidth(promptRows, font);
						linkPromptBoxes[0][0] = 176 - linkPromptBoxes[0][2] >> 1;
						linkPromptBoxes[0][3] = promptHeight;
						// pad both boxes by a 3 pixel border
						for (int box = 0; box < 2; box++) {
							linkPromptBoxes[box][0] -= 3;
							linkPromptBoxes[box][1] -= 3;
							linkPromptBoxes[box][2] += 6;
							linkPromptBoxes[box][3] += 6;
						}
						arrowTime = tickTime + 200L;
						arrowDirection = 1;
						arrowOffset = 0;
						leftArrowFrame = 0;
						rightArrowFrame = 1;
						linkPromptVisible = true;
						backBuffer = null;
						cycleCounter = -1;
						System.gc();
						drawPage(true);
						extrasStep++;
						break;
					}
					case 1:
						if (tickTime > arrowTime) {
							arrowOffset += arrowDirection * 1;
							if (arrowOffset > 3 || arrowOffset < 0) {
								arrowDirection *= -1;
								arrowOffset += arrowDirection * 1;
								arrowOffset += arrowDirection * 1;
							}
							drawPage(false);
							arrowTime = tickTime + 200L;
						}
						if (selectTime != 0L && tickTime > selectTime) {
							shownPage = targetLink;
							drawPage(true);
							leftArrowFrame = 0;
							rightArrowFrame = 1;
							selectTime = 0L;
						}
						if (tickTime > blinkTime) {
							linkPromptVisible = !linkPromptVisible;
							drawPage(true);
							blinkTime = tickTime + 700L;
						}
						if ((keyState & ~lastKeyState & 0x280c) != 0) {
							targetLink = targetLink;
							if ((keyState & ~lastKeyState & 0x804) != 0) {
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
							drawPage(false);
							selectTime = tickTime + 200L;
						}
						if ((keyState & ~lastKeyState & 0x1010) != 0 && linkUrls[shownPage] != null) {
							try {
								linkRequested = true;
								cMIDlet.instance.destroyApp(true);
							} catch (Exception e1) {
								System.out.println("Connection error");
							}
						}
						if ((keyState & ~lastKeyState & 0x400000) != 0) {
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
						shownPage = 0;
						targetLink = 0;
						linkUrls = null;
						backBuffer = Image.createImage(160, 173);
						int background = 1 + ++cycleCounter % 3;
						if (hardCleared) {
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
						menuCursorRow = 0;
						promptStep = 1;
						linkPromptVisible = false;
						exitConfirmShown = true;
						menuOpenStep = 2;
						drawPage(true);
						drawGrid();
						menuOpenStep = 1;
						return;
					case 1:
						promptStep = 2;
						drawPage(true);
						drawGrid();
						menuOpenStep = 0;
						return;
					case 2:
						promptStep = 3;
						drawPage(true);
						drawGrid();
						return;
					case 3:
						if ((keyState & ~lastKeyState & 0x201) != 0) {
							menuCursorRow--;
							if (menuCursorRow < 0) {
								menuCursorRow = 1;
							}
							drawPage(false);
							drawGrid();
						}
						if ((keyState & ~lastKeyState & 0x8002) != 0) {
							menuCursorRow++;
							if (menuCursorRow > 1) {
								menuCursorRow = 0;
							}
							drawPage(false);
							drawGrid();
						}
						if ((keyState & ~lastKeyState & 0x200000) != 0) {
							extrasStep = 1;
							promptStep = 4;
						}
						if ((keyState & ~lastKeyState & 0x401030) != 0) {
							if (menuCursorRow == 0) {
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
						exitConfirmShown = false;
						if (extrasStep != 2) {
							drawPage(true);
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

  public static final void checkLessonGoals(int eventFlags, int value, int stage, boolean success, Fighter fighter) {
    if (!tutorialRunning) {
      return;
    }
    // Only the low three bits of the event flags take part in the checks below.
    eventFlags &= 7;
    clearLessonGoals();
    if (basicLessons) {
      if (stage != 0 || pendingAction != -1) {
        return;
      }
      if (eventFlags == 1 && lessonIndex == 0 && actors[0].stateId == actors[0].stateIds[19]) {
        lessonGoalsMet[0] = true;
        return;
      }
      if (eventFlags == 2 && lessonIndex == 1 && actors[0].stateId == actors[0].stateIds[20]) {
        lessonGoalsMet[1] = true;
        return;
      }
      if (lessonIndex == 2 && actors[0].recentInputs[1] == 131072) {
        lessonGoalsMet[2] = true;
        return;
      }
      if (lessonIndex == 3) {
        if (eventFlags == 4) {
          lessonGoalsMet[3] = true;
          return;
        }
        // In charge mode 3, any event other than 4 resets the player's meter to 50 so the attempt
        // can be repeated.
        actors[0].meter = 50;
        return;
      }
      if (lessonIndex == 4) {
        if (success) {
          lessonGoalsMet[4] = true;
          return;
        }
        actors[0].meter = 100;
        dirtyFlags |= 4;
        return;
      }
    } else if (advancedLessons) {
      if (stage == 1 && lessonIndex == 0) {
        lessonGoalsMet[5] = true;
        return;
      }
      if (fighter == actors[0] && lessonIndex == 1) {
        lessonGoalsMet[6] = true;
        return;
      }
      if (fighter == actors[0] && lessonIndex == 2) {
        lessonGoalsMet[7] = true;
        return;
      }
      if (actors[1].meter <= 50 && lessonIndex == 3) {
        lessonGoalsMet[8] = true;
        return;
      }
    }
  }

  public static final void updateAdvancedLesson() {
    if (basicLessons || !advancedLessons) {
      return;
    }
    if (lessonIndex == 1) {
      actors[0].towardFlag = 0;
      actors[0].blockFlag = 0;
      actors[0].upFlag = 0;
      actors[0].kickFlag = 0;
      actors[0].lowFlag = 0;
      actors[0].downFlag = 0;
      actors[0].throwFlag = 0;
      actors[0].jumpFlag = 0;
      actors[0].dashDirection = 0;
      // Places the opponent at a fixed offset of 126 from cameraX.
      actors[1].posX = cameraX + 138 - 12;
      playerResetPending = true;
    } else if (lessonIndex == 3) {
      // With fighter null and stage 0, this call can only pass the opponent-meter check for
      // achievement 8.
      checkLessonGoals(0, actors[1].meter, 0, false, null);
    }
  }

  public final void drawLabels(int leftTextId, int rightTextId) {
    // Resets the clip to the full 176x220 screen, since earlier drawing may have narrowed it.
    graphics.setClip(0, 0, 176, 220);
    if (leftTextId != -1) {
      String text = new String(textTable[leftTextId]);
      // Title-cases the label. The text must not be empty, or charAt(0) throws.
      String label = String.valueOf(text.charAt(0)).toUpperCase() + text.substring(1).toLowerCase();
      // Anchored TOP|LEFT and TOP|RIGHT, the two labels hug opposite edges.
      drawString(label, 1, 5, 217 - fontMetrics[1][1], Graphics.TOP | Graphics.LEFT);
    }
    if (rightTextId != -1) {
      String text = new String(textTable[rightTextId]);
      String str = String.valueOf(text.charAt(0)).toUpperCase() + text.substring(1).toLowerCase();
      if (gameMode == 66) {
        drawString(str, 1, 171, 217 - fontMetrics[1][1] + 3, Graphics.TOP | Graphics.RIGHT);
      } else {
        drawString(str, 1, 171, 217 - fontMetrics[1][1], Graphics.TOP | Graphics.RIGHT);
      }
    }
  }

  public final void drawSoftKeys(boolean showLeft, boolean showRight) {
    graphics.setClip(0, 9 - 1, 176, 220 - 8);
    graphics.setColor(0);
    graphics.fillRect(0, 216 - 12, 25, 16);
    graphics.fillRect(151, 216 - 12, 25, 16);
    menuController.playAnimation(18);
    menuController.facingRight = true;
    if (showLeft) {
      graphics.fillRect(0, 216 - 12, 25, 16);
      menuController.drawFrames(8, 216 - 12, false);
    }
    if (showRight) {
      graphics.fillRect(151, 216 - 12, 25, 16);
      menuController.setFrameOffset(1);
      menuController.drawFrames(156, 216 - 12, false);
    }
  }

  /**
   * Pads to six digits, e.g. 42 becomes "000042". Values of a million or more come back unpadded.
   */
  public final String padNumber(int value) {
    if (value < 10) {
      return "00000" + value;
    }
    if (value < 100) {
      return "0000" + value;
    }
    if (value < 1000) {
      return "000" + value;
    }
    if (value < 10000) {
      return "00" + value;
    }
    if (value < 100000) {
      return "0" + value;
    }
    return "" + value;
  }

  // Reads the ten high-score entries (name, six-digit score, tier) from the text table.
  public final void loadDefaultRecords() {
    scratchIndex = 0;
    while (scratchIndex < 10) {
      scoreDigits = textTable[132 + scratchIndex];
      highScoreNames[scratchIndex] = new String(textTable[122 + scratchIndex]);
      int digitWeight = 100000;
      auxIndex = 0;
      while (auxIndex < 6) {
        // Digits are read as ASCII from most to least significant, so "012345" adds 12345. The sum
        // uses +=, so it relies on the score slots starting at zero; a second call would add the
        // digits again.
        highScores[scratchIndex] += digitWeight * (scoreDigits[auxIndex] - 48);
        digitWeight /= 10;
        auxIndex += 1;
      }
      highScoreFighters[scratchIndex] = (byte) (textTable[142 + scratchIndex][0] - 48);
      winRecordNames[scratchIndex] = new String(highScoreNames[scratchIndex]);
      winRecordFighters[scratchIndex] = highScoreFighters[scratchIndex];
      // Gives symbols 10 down to 1, so slot 0 has the highest key, matching the descending order
      // findRankByWins expects.
      winRecords[scratchIndex] = (char) (10 - scratchIndex);
      scratchIndex += 1;
    }
    scoreDigits = null;
    System.gc();
  }

  /**
   * Splits totalTime into hours, minutes and seconds: 3725 gives timeHours 1, timeMinutes 2,
   * timeSeconds 5.
   */
  public final void splitTime() {
    int remainingSeconds = totalTime;
    timeHours = remainingSeconds / 3600;
    remainingSeconds -= timeHours * 3600;
    timeMinutes = remainingSeconds / 60;
    remainingSeconds -= timeMinutes * 60;
    timeSeconds = remainingSeconds;
  }

  /**
   * 7 becomes "07"; values of 10 and up are returned as they are.
   */
  public final String twoDigits(int value) {
    String str = "";
    str += (value < 10 ? "0" : "");
    return str + value;
  }

  /**
   * Same search as findRankByScore, run over winRecords instead of the scores.
   */
  public final boolean findRankByWins(int winCount) {
    recordRank = 0;
    if (winCount != 0) {
      scratchIndex = 0;
      while (scratchIndex < 10) {
        if (winCount > winRecords[scratchIndex]) {
          recordRank = scratchIndex;
          return true;
        }
        if (winCount == winRecords[scratchIndex] && scratchIndex < 10 - 1) {
          recordRank = scratchIndex;
          scratchIndex += 1;
          return true;
        }
        scratchIndex += 1;
      }
    }
    return false;
  }

  /**
   * Assumes highScores is sorted highest first. On success the slot to take is left in recordRank.
   * A score of 0 never ranks. A tie takes the tied slot, except on the last slot, where a tie
   * returns false.
   */
  public final boolean findRankByScore(int score) {
    recordRank = 0;
    if (score != 0) {
      scratchIndex = 0;
      while (scratchIndex < 10) {
        if (score > highScores[scratchIndex]) {
          recordRank = scratchIndex;
          return true;
        }
        if (score == highScores[scratchIndex] && scratchIndex < 10 - 1) {
          recordRank = scratchIndex;
          scratchIndex += 1;
          return true;
        }
        scratchIndex += 1;
      }
    }
    return false;
  }

	// ============ Teclado ============
	// teclas apertadas desde o último quadro, mesmo que já soltas
	public static int latchedKeys;

	/**
	 * Bit of a key code: game actions UP 0x1, DOWN 0x2, LEFT 0x4, RIGHT 0x8, FIRE 0x10; keypad
	 * digits 1..9 are 0x100..0x10000, '*' 0x20000, '#' 0x40000, '0' 0x80000; the left soft key
	 * (back) is 0x200000 and the right soft key (select, next, pause) 0x400000.
	 */
	public final int keyBit(int keyCode) {
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			return 0x100 << (keyCode - KEY_NUM1);
		}
		switch (keyCode) {
			case KEY_NUM0:
				return 0x80000;
			case KEY_STAR:
				return 0x20000;
			case KEY_POUND:
				return 0x40000;
			case -6:
				return 0x200000;
			case -7:
				return 0x400000;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 0x10;
		}
		return 0;
	}

	public final synchronized void keyPressed(int keyCode) {
		int bit = keyBit(keyCode);
		heldKeys |= bit;
		latchedKeys |= bit;
	}

	public final synchronized void keyReleased(int keyCode) {
		heldKeys &= ~keyBit(keyCode);
	}

	// A press is seen by at least one frame, even when the key is let go before it.
	public final synchronized void readInput() {
		lastKeyState = keyState;
		keyState = heldKeys | latchedKeys;
		latchedKeys = 0;
	}

	public final synchronized void resetInputState() {
		keyState = 0;
		lastKeyState = 0;
		heldKeys = 0;
		latchedKeys = 0;
	}

	// ============ Carga ============
	// Reads a little-endian 16-bit value from resourceStream.
	public static final short readShort() throws java.io.IOException {
		return (short) ((resourceStream.read() & 0xFF) | ((resourceStream.read() & 0xFF) << 8));
	}

	// Reads len bytes from resourceStream into buf at off, in as many reads as the stream takes;
	// returns the count read, which is less only at the end of the stream.
	public static final int readBytes(byte[] buf, int off, int len) throws java.io.IOException {
		int read = 0;
		int n;
		while (read < len && (n = resourceStream.read(buf, off + read, len - read)) > 0) {
			read += n;
		}
		return read;
	}

	// What the first frame of mode 0 draws: the splash and the loading text.
	public final void loadGameAssets() {
		images = new Image[44];
		imageSlots = new int[50][4];
		textTable = loadTexts(0);
		loadImage("/INIT.pak", 40, 0, 0, 0);
	}

	/**
	 * One step of the start-up load, 0..20. INIT.pak entry 1 holds, per font, a 16-bit map length,
	 * the glyph cell of each byte code and the three metrics; BASIC_ANIM.pak entry 0 holds the
	 * menu, effect, font and HUD animations back to back.
	 */
	public final void loadResource(int step) {
		switch (step) {
			case 0:
				seekPakEntry("/INIT.pak", 1);
				try {
					charIndex = new short[3][];
					fontMetrics = new short[3][3];
					for (loopIndex = 0; loopIndex < 3; loopIndex++) {
						charIndex[loopIndex] = new short[readShort()];
						for (scratchIndex = 0; scratchIndex < charIndex[loopIndex].length; scratchIndex++) {
							charIndex[loopIndex][scratchIndex] = readShort();
						}
						for (scratchIndex = 0; scratchIndex < 3; scratchIndex++) {
							fontMetrics[loopIndex][scratchIndex] = readShort();
						}
					}
				} catch (Exception e) {
					System.out.println("Error fonts: " + e);
				}
				closeStream();
				break;
			case 1:
				seekPakEntry("/BASIC_ANIM.pak", 0);
				menuAnim.load("/BASIC_ANIM.pak", 0);
				effectAnim.load("/BASIC_ANIM.pak", 1);
				fontAnim.load("/BASIC_ANIM.pak", 2);
				hudAnim.load("/BASIC_ANIM.pak", 3);
				closeStream();
				menuController.data = menuAnim;
				shadowController.data = effectAnim;
				fontController.data = fontAnim;
				promptController.data = hudAnim;
				hudController.data = hudAnim;
				break;
			case 2:
				effectControllers = new AnimPlayer[12];
				for (scratchIndex = 0; scratchIndex < 12; scratchIndex++) {
					effectControllers[scratchIndex] = new AnimPlayer();
				}
				for (scratchIndex = 0; scratchIndex < 2; scratchIndex++) {
					actors[scratchIndex] = new Fighter();
					actors[scratchIndex].playerIndex = scratchIndex;
					fighterAnimData[scratchIndex] = new AnimData();
				}
				break;
			case 3:
				loadImage("/SPRITE.pak", 1, 1, 0, 1);
				break;
			case 4:
				loadImage("/SPRITE.pak", 2, 4, 0, 1);
				break;
			case 5:
				loadImage("/SPRITE.pak", 4, 4, 1, 3);
				break;
			case 6:
				loadImage("/SPRITE.pak", 5, 4, 2, 3);
				break;
			case 7:
				loadImage("/SPRITE.pak", 3, 5, 0, 1);
				break;
			case 8:
				loadImage("/SPRITE.pak", 10, 18, 0, 1);
				break;
			case 9:
				backBuffer = Image.createImage(160, 173);
				break;
			case 10:
				loadAllSounds();
				break;
			case 11:
				loadImage("/SPRITE.pak", 6, 5, 1, 3);
				break;
			case 12:
				loadImage("/SPRITE.pak", 7, 5, 2, 3);
				break;
		}
	}

	/**
	 * Loads the PNG of a pak entry into an image slot, in colour variant palette (0 as stored,
	 * 1 red and blue swapped, 2 grey, 3 dark), and records the slot in imageSlots[entry][palette],
	 * where the animation modules of that entry look it up.
	 */
	public static final void loadImage(String path, int slot, int entry, int palette, int variants) {
		seekPakEntry(path, entry);
		try {
			byte[] png = new byte[entrySizes[entry]];
			int n;
			readBytes(png, 0, png.length);
			Image image = Image.createImage(png, 0, png.length);
			if (palette != 0) {
				int[] rgb = new int[image.getWidth() * image.getHeight()];
				image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
				for (n = 0; n < rgb.length; n++) {
					int r = rgb[n] >> 16 & 0xFF;
					int g = rgb[n] >> 8 & 0xFF;
					int b = rgb[n] & 0xFF;
					if (palette == 1) {
						rgb[n] = rgb[n] & 0xFF000000 | b << 16 | g << 8 | r;
					} else if (palette == 2) {
						g = (r * 3 + g * 6 + b) / 10;
						rgb[n] = rgb[n] & 0xFF000000 | g << 16 | g << 8 | g;
					} else {
						rgb[n] = rgb[n] & 0xFF000000 | (r >> 2) << 16 | (g >> 2) << 8 | b >> 2;
					}
				}
				image = Image.createRGBImage(rgb, image.getWidth(), image.getHeight(), true);
			}
			images[slot] = image;
			imageSlots[entry][palette] = slot;
		} catch (Exception e) {
			System.out.println("Error loadImage " + path + " " + entry + ": " + e);
		}
		closeStream();
	}

	/**
	 * Draws the 160x173 stage of a theme and variation into backBuffer: a wall in the theme's sky
	 * colour over a darker floor. Returns 1 when done.
	 */
	public final int loadBackground(int theme, int variant) {
		themeIndex = theme;
		themeVariant = variant;
		Graphics g = backBuffer.getGraphics();
		g.setColor(skyColors[theme][variant]);
		g.fillRect(0, 0, 160, 173);
		g.setColor(skyColors[theme][variant] >> 1 & 0x7F7F7F);
		g.fillRect(0, 128, 160, 45);
		g.setColor(groundColors[theme][variant]);
		g.drawLine(0, 128, 160, 128);
		return 1;
	}

	// ============ Menus ============
	// On entering the main menu the menu sprite goes back to palette 0 and the default facing,
	// whatever the select, VS or continue screens left in it.
	public final void prepareMenu() {
		menuController.palette = 0;
		menuController.facingRight = true;
	}


	// ============ Lutadores ============
	/**
	 * One of the five load steps of a player's character c: FIGHTER.pak entry 2c+1 holds the
	 * state table (a 16-bit count of rows of four 16-bit values), the script bytes (a 16-bit
	 * length, then the bytes), then damageTable[4], pushTable[4][2], abilityFlags[4] and
	 * aiOdds[13]; entry 2c holds the character's animations. The sheet goes into slot 9 or 10 in
	 * its own colours (the bonus stages draw the player in those) and into 36 or 37 in the
	 * player's. Returns 0 when all are done.
	 */
	public final int loadPlayer(int player, int step) {
		Fighter fighter = actors[player];
		int character = playerCharacters[player];
		switch (step) {
			case 0:
				seekPakEntry("/FIGHTER.pak", character * 2 + 1);
				try {
					fighter.scriptTable = new short[readShort()][4];
					for (scratchIndex = 0; scratchIndex < fighter.scriptTable.length; scratchIndex++) {
						for (auxIndex = 0; auxIndex < 4; auxIndex++) {
							fighter.scriptTable[scratchIndex][auxIndex] = readShort();
						}
					}
					fighter.scriptBytes = new byte[readShort() & 0xFFFF];
					readBytes(fighter.scriptBytes, 0, fighter.scriptBytes.length);
				} catch (Exception e) {
					System.out.println("Error script: " + e);
				}
				closeStream();
				break;
			case 1:
				seekPakEntry("/FIGHTER.pak", character * 2 + 1);
				try {
					// Read past the state table and script, as skip() may stop short.
					int skip = 4 + fighter.scriptTable.length * 8 + fighter.scriptBytes.length;
					readBytes(new byte[skip], 0, skip);
					fighter.damageTable = new byte[4];
					readBytes(fighter.damageTable, 0, 4);
					fighter.pushTable = new byte[4][2];
					for (scratchIndex = 0; scratchIndex < 4; scratchIndex++) {
						readBytes(fighter.pushTable[scratchIndex], 0, 2);
					}
					fighter.abilityFlags = new byte[4];
					readBytes(fighter.abilityFlags, 0, 4);
					fighter.aiOdds = new byte[13];
					readBytes(fighter.aiOdds, 0, 13);
				} catch (Exception e) {
					System.out.println("Error tables: " + e);
				}
				closeStream();
				break;
			case 2:
				fighterAnimData[player].load("/FIGHTER.pak", character * 2);
				break;
			case 3:
				loadImage("/SPRITE.pak", 9 + player, fighterSheets[character], 0, 3);
				break;
			case 4:
				loadImage("/SPRITE.pak", 36 + player, fighterSheets[character], playerPalettes[player], 3);
				fighter.frames.palette = playerPalettes[player];
				break;
			default:
				return 0;
		}
		return 1;
	}

	// Drops the tables loadPlayer read, after the callers have dropped the scripts.
	public static final void clearPlayer(int player) {
		actors[player].damageTable = null;
		actors[player].pushTable = null;
		actors[player].abilityFlags = null;
		actors[player].aiOdds = null;
	}

	// At round start: no shake left over from the last round, and the unshaken camera is the start.
	public final void resetCamera() {
		shakeEndTime = 0L;
		shakeAmount = 0;
		baseCameraX = cameraX;
		baseCameraY = cameraY;
	}

	// The opponent's colliding effects (projectiles) hit the fighter like the opponent's own hit
	// boxes do; the effect then stops and plays its end animation.
	public final void checkEffectHits(Fighter fighter) {
		for (int slot = 0; slot < 12; slot++) {
			if ((effectFlags[slot] & 4) != 0 && effectOwners[slot] == fighter.opponent
					&& fighter.collideBoxes(effectControllers[slot], true, true) > 0) {
				effectFlags[slot] &= ~4;
				effectControllers[slot].playAnimation(effectAnimId[slot]);
				effectVelX[slot] = 0;
				effectVelY[slot] = 0;
				return;
			}
		}
	}

	// ============ Efeitos dos lutadores ============
	// Script op 18 and hit sparks: a shared effect at (x, y) that frees itself when it ends.
	public static final void placeSpriteBasic(Fighter owner, int x, int y, int velX, int velY, int anim) {
		spawnEffect(owner, x, y, velX, velY, anim, anim, 2);
	}

	// Items: thrown with gravity, from the owner's own animations when ownData is set.
	public static final int placeThrownSprite(Fighter owner, int x, int y, int velX, int velY, int anim, boolean ownData) {
		return spawnEffect(owner, x, y, velX, velY, anim, anim, ownData ? 11 : 10);
	}

	// Script op 19: an effect of the owner's own animations that it holds until it is hit.
	public static final void attachPlayerSprite(Fighter owner, int anim, int velX, int velY) {
		owner.heldSlot = spawnEffect(owner, owner.posX, owner.posY, velX, velY, anim, anim, 3);
	}

	// Script op 20: a fury effect that carries the opponent along (0x100) while the owner holds it.
	public static final void attachActorSprite(Fighter owner, int anim, int velX, int velY) {
		owner.heldSlot = spawnEffect(owner, owner.opponent.posX, owner.opponent.posY, velX, velY, anim, anim, 0x100);
		if (owner.heldSlot >= 0) {
			effectTargets[owner.heldSlot] = owner.opponent;
		}
	}

	// Script op 21: a ground fury effect (0x200) under the opponent, which is lifted off the ground.
	public static final void attachActorGroundSprite(Fighter owner, int anim) {
		owner.heldSlot = spawnEffect(owner, owner.opponent.posX, owner.opponent.posY, 0, -4, anim, anim, 0x200);
		if (owner.heldSlot >= 0) {
			effectTargets[owner.heldSlot] = owner.opponent;
		}
	}

	// Script op 22: a shared projectile at (x + dx, y + dy) that flies toward the opponent and hits.
	public static final void placeProjectileSprite(Fighter owner, int x, int y, int dx, int dy, int velX, int anim) {
		spawnEffect(owner, x + (owner.facingRight ? dx : -dx), y + dy, velX, 0, anim, anim + 1, 6);
	}

	// Script op 23: the same from the owner's own animations.
	public static final void placeOwnProjectileSprite(Fighter owner, int x, int y, int dx, int dy, int velX, int anim) {
		spawnEffect(owner, x + (owner.facingRight ? dx : -dx), y + dy, velX, 0, anim, anim + 1, 7);
	}

	// Script op 24: a shared effect at a random point between (x1, y1) and (x2, y2).
	public static final void placeSpriteInRange(Fighter owner, int x1, int y1, int x2, int y2, int anim) {
		spawnEffect(owner, x1 < x2 ? getRandomNum(x1, x2) : getRandomNum(x2, x1), y1 < y2 ? getRandomNum(y1, y2) : getRandomNum(y2, y1), 0, 0, anim, anim, 2);
	}

	// Script op 25: one of four shared effects spread dx apart in front of the owner, picked by rowIndex.
	public static final void placeSpriteInRow(Fighter owner, int rowIndex, int dx, int dy, int anim) {
		spawnEffect(owner, owner.posX + (owner.facingRight ? dx * rowIndex : -dx * rowIndex), owner.posY + dy, 0, 0, anim, anim, 2);
	}

	// Script op 26: frees the effect the owner holds.
	public static final void releaseSprite(Fighter owner) {
		if (owner.heldSlot >= 0) {
			effectFlags[owner.heldSlot] = 0;
			owner.heldSlot = -1;
		}
	}
}
