import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

	// ============ Som pendente (consumido pela thread de som) ============
	public static int lastKey = -1;
	public static int pendingX;
	public static int level3;
	public static int pendingParam;
	public static boolean paused = false;
	public static boolean soundEnabled = false;

	/**
	 * This holds each of 0..7 exactly once.
	 */
	public static int[] slotOrder = {0, 2, 1, 3, 5, 4, 7, 6};

	// ============ Dados de recursos ============
	public static InputStream resourceStream;
	public static short[][] charIndex;
	public static short[][] fontMetrics;
	public static byte[][] textTable;
	public static byte[][] dataTable;
	public static int resourceIndex;
	public static boolean resourceOpen = false;
	public static Image backBuffer = null;
	public static Image[] images = null;
	public static int[][] tileMap = (int[][]) null;
	public static Graphics graphics = null;

	// ============ Estado de render / tempo ============
	public static int frameIndex = 0;
	public long frameTime = 0L;
	public static long blinkClock = 0L;
	public static int animTimer = 0;
	public static int frameCount = 0;
	public static int level2 = 0;
	public static int animTick = 0;
	public static boolean autoRepeat = false;
	public static boolean secondTick = false;
	public long elapsedTime = 0L;
	public static Object focusTarget = null;

	// ============ Estado de UI ============
	public static boolean blink = true;
	public static boolean active = true;
	// cor de fundo fixa; negativo = desenhar o cenário
	public static int flashColor = -1;
	public static int flashTimer = -1;
	public static int themeIndex;
	public static int menuState;
	public static int focusTimer = -1;
	public static int dirtyFlags = 0;
	public static String statusText = null;
	public static int difficulty3 = 0;
	public static int popupTimer = 0;
	public static String customText;
	public static boolean dirty = false;
	public static int lastScore = 0;

	// ============ Animações compartilhadas ============
	public static AnimData[] animPlayers = new AnimData[2];
	public static AnimPlayer hitController = new AnimPlayer();
	public static AnimData bodyAnim = new AnimData();
	public static AnimPlayer bodyController = new AnimPlayer();
	public static AnimData emptyBoxes = new AnimData();
	public static AnimPlayer dialogRenderer = new AnimPlayer();
	public static AnimData baseAnim = new AnimData();
	public static AnimPlayer baseController = new AnimPlayer();
	public static AnimData effectAnim = new AnimData();
	public static AnimPlayer countdownRenderer = new AnimPlayer();

	// ============ Lutadores ============
	public static Fighter[] actors = new Fighter[2];
	public static Fighter[] actorsAlt = new Fighter[2];
	public int actorRow;
	public static int[] actorHeights = new int[2];
	public int[] actorXs = new int[2];
	public int[] actorYs = new int[2];
	public static int[] actorStates = new int[2];
	public static int[] actorKinds = new int[2];
	/**
	 * actorFrames has 7 entries, matching the length of lookupB, lookupD, lookupG and
	 * fighterSprites.
	 */
	public static int[] actorFrames = new int[7];
	public static boolean isPaused = false;
	public byte[] actorBytes = new byte[2];
	public static boolean levelComplete = false;
	public static boolean levelLoaded = false;
	public static int bonusCount = 0;
	public static int bonusTicks = 0;
	public static int comboScale = 0;
	public static int comboCount2;
	public static int comboX;
	public static int comboY;
	public static int comboLimit;
	public int[] lanes = new int[4];
	public static int frameCounter = 0;
	public int activeSlot = -1;
	public static int pauseTicks = 0;
	public int maxSpeed = 100;
	public int animCounter = 0;
	public int cursor = 0;
	public int cursorOffset = 0;
	public static int lastCursor = -1;
	public int holdTicks = 0;
	public static int distance = 100;
	public static byte[] buffer = new byte[10240];
	public static int bufferPos = 0;
	public static int lives = 3;
	public static int level = 1;
	public static boolean hardMode = false;
	public static boolean autoPlay = false;
	public int requiredWins = 0;
	public int bonusCount2 = 0;
	public static int roundTimer = 0;
	public static int pendingAction = -1;
	public static int actionCountdown = -1;
	public static int phaseTimer;
	public static int phaseStep;
	public static int lastIndex = -1;
	public static int phase;
	public static int[] hitCounts = new int[2];
	public byte difficulty2 = 3;
	public static int cellWidth = 0;
	public static int cellHeight = 0;
	public static int gridX = 0;
	public static int gridY = 0;
	public static int gridSize = 0;
	public static int menuCursorRow = 0;
	public static int menuPosition = 0;
	public static byte direction = 1;
	public static byte difficulty;
	public static boolean autoPlay2 = false;
	public static int chargeMode = -1;
	public static int maxRounds = 5;
	public static boolean bonusRound = false;
	public static boolean bonusActive = false;
	public static boolean matchOver = false;
	public static boolean[] achievements = new boolean[9];
	public static boolean isScrolling = false;
	// bit 0 = faixas de cima, bit 1 = faixas de baixo
	public static int bannerState = 0;
	public static int pendingVolume = 0;
	public static int idleCounter = 0;
	public static boolean canDrop = false;
	public static int bannerDuration = 0;
	public static boolean autoSave = true;
	public static int cursorPos = 0;
	public static int lastLevel = 0;
	public static boolean gameOver = false;

	// ============ Recordes ============
	public static String[] highScoreNames = new String[10];
	public static int[] highScores = new int[10];
	public static byte[] highScoreTier = new byte[10];
	public static String[] itemDescriptions = new String[10];
	public static char[] itemSymbols = new char[10];
	public static byte[] itemCounts = new byte[10];

	public static int inputX = 0;
	public static int inputY = 0;
	public static int inputTimer = 0;
	public static int inputCount = 0;
	public static int inputState = 0;
	public static int inputFlags = 0;
	public static int inputLast = 0;
	public static int inputRepeat = 0;
	public static String promptText = null;
	public static String titleText = null;
	public static boolean promptVisible = false;
	public static String messageText = null;
	public static int messageTimer = 0;
	public static char[] charBuffer = new char[1];
	public static int textWidth = 0;
	public static boolean textDirty = false;

	// ============ Tabelas de sprites ============
	public static byte[] animIndexTable = {0, 1, 2, 3, 2, 4, 4, 5, 6};
	public static byte[] lookupB = {0, 1, 2, 3, 2, 4, 4};
	public static byte[] lookupC = {33, 31, 30, 32, 37, 29, 36, 34, 28};
	public static byte[] lookupD = {6, 11, 7, 9, 21, 8, 10};
	public static byte[] fighterSprites = {12, 13, 14, 15, 22, 16, 17};
	public static byte[] lookupF = {9, 10, 7, 11, 12, 8, 13, 5, 6};
	public static byte[] lookupG = {9, 10, 11, 12, 13, 5, 6};
	public static byte cycleCounter = -1;
	public static byte[][] pairTable = {
			{0, 0}, {0, 1}, {0, 2}, {3, 0}, {3, 1},
			{1, 0}, {1, 1}, {2, 0}, {2, 1}
	};

	// ============ Cores do cenário [tema][variação] ============
	// céu acima do cenário
	public static int[][] paletteA = {
			{7713495, 15576947, 10067830, 11212289},
			{13532116, 13751765, 15028283},
			{4737096, 4210520, 8851969},
			{9316379, 2572943, 7869447}
	};
	// chão abaixo do cenário
	public static int[][] paletteB = {
			{16777215, 16777215, 16777215, 16755802},
			{16777215, 16777215, 16356161},
			{16777215, 16753490, 15488834},
			{16777215, 16777215, 16755802}
	};

	public static int[][] levelData = {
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
	public static long deadline = 0L;
	// amplitude do tremor em pixels
	public static int delayAmount = 0;
	public int baseCameraX;
	public int baseCameraY;
	public boolean canAnimate = true;

	// ============ Efeitos ============
	public static int[] effectX = new int[12];
	public static int[] effectY = new int[12];
	public static int[] effectVelX = new int[12];
	public static int[] effectVelY = new int[12];
	public static int[] effectFlags = new int[12];
	public static int[] effectAnimId = new int[12];
	public static AnimPlayer[] effectBoxes;
	public static Fighter[] actorPool = new Fighter[12];
	public static Fighter[] actorPoolAlt = new Fighter[12];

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
	public static int shakeY = 0;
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
	public static boolean introSkip = false;
	public static int introSpeed = 80;
	public static boolean introLoop = false;
	public static boolean introStarted = false;
	public static Player[] musicPlayers;
	public static Player[] sfxPlayers;
	public static byte[] barPixels = new byte[1024];
	public static byte[] lineBuffer = new byte[1024];
	public static int barWidth;
	public static byte musicTrack = 1;
	public static int pointerX;
	public static int soundChannels;

	// ============ Imagens ============
	public static Image animationImage = null;
	public static Image altImage = null;
	public static Image highlightImage = null;
	public static int imageOffsetX = 0;
	public static int imageOffsetY = 0;
	public static boolean imageFlipX = false;
	public static boolean imageFlipY = false;

	// ============ Ajuda ============
	public static String helpText;
	public static String[] helpLines = new String[4];
	public static Image[] helpImages = new Image[3];
	public static int[][] placementGrid = new int[4][3];
	public static int[][] menuLayout = new int[2][4];
	public static long timerA = 0L;
	public static long timerB = 0L;
	public static long timerC = 0L;
	public static short speedFactor = 1;
	public static int arrowOffset = 0;
	public static int listTop = 0;
	public static int listCount = 0;
	public static Image[] arrowImages = new Image[4];
	public static boolean iconVisible = true;
	public static boolean iconPressed = false;
	public static int iconIndex;
	public static int enemyCount = 0;
	public static int iconFlags = 0;
	public static String[] hintTexts = null;
	public static String hintText = null;

	// códigos de dois dígitos para letras acentuadas
	public static Hashtable accentMap = new Hashtable();

	// ============ Toque prolongado ============
	public static long holdStartTime;
	public static boolean holdActive;
	public static int holdIndex;
	public static int holdLength;
	public static boolean holdFired;
	public static int holdOffset;
	private boolean hasFocus = true;
	public static byte[] nameBytes;

	// ============ Temporários de desenho ============
	public byte loopIndex;
	public int actorIndex;
	public int auxIndex;
	public int scratchValue;
	public int tempD;
	public int selectedSlot;

	public static byte gameMode = 0;
	public static byte queuedEvent = 1;
	public static boolean repaintSuspended = false;
	public static Random random = null;
	public static int randomValue = 0;

	// toca o som pedido por lastKey fora da thread principal
	public Thread renderThread = new Thread(new Runnable() {
	    public final void run() {
	        // Priority 5 is Thread.NORM_PRIORITY.
	        Thread.currentThread().setPriority(5);
	        while (true) {
	            // A request starts when lastKey becomes non-negative. Callers should set pendingX,
	            // level3 and pendingParam before lastKey, because the values are read as soon as
	            // lastKey changes.
	            if (lastKey > -1) {
	                playSound(lastKey, pendingX, level3, pendingParam);
	                // Clearing lastKey after playSound returns means this thread handles one
	                // request at a time.
	                lastKey = -1;
	            } else
	                Thread.yield();
	        }
	    }
	});
	public static long frameStartTime;
	public static byte[] headerBytes = new byte[33];
	public static boolean hardMode2;
	public static byte[] pcmBuffer = new byte[207];
	public static byte[] buffer2 = new byte[6];
	public static byte[] dataBytes = new byte[5];
	public static Object audioLock = null;
	public boolean audioStarted;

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
	public static final void setDelay(int delay) {
	    int delayTime = delay == 0 ? 800 : 1000;
	    int amount = delay == 0 ? 4 : 6;
	    deadline = blinkClock + delayTime;
	    delayAmount = amount;
	}

	// desenha o cenário de 160px de largura e completa os 176px com a parte espelhada
	public final void drawSlide(int srcX, int destX) {
	    // srcX is minus cameraX, and cameraX is kept in 0..142, so drawWidth stays between 18 and
	    // 160. For example, cameraX 30 draws source columns 30..159 at screen x 0, then a 46-pixel
	    // mirrored strip from source x 114 at screen x 130, filling 176 pixels.
	    int drawWidth = 160 + srcX;
	    graphics.drawRegion(backBuffer, -srcX, 0, drawWidth, 173, Sprite.TRANS_NONE, 0, destX, Graphics.TOP | Graphics.LEFT);
	    // actorIndex is a shared scratch field; here it holds the mirrored strip width, and
	    // renderFrame reuses it for other values.
	    actorIndex = 176 - drawWidth;
	    graphics.drawRegion(backBuffer, 160 - actorIndex, 0, actorIndex, 173, Sprite.TRANS_MIRROR, srcX + 160, destX, Graphics.TOP | Graphics.LEFT);
	}

	public final void renderFrame() {
		// The scenery path runs only when lastIndex is -1 and, under autoPlay2, frameCounter is
		// not 0 or 6. Every other case falls through to the banner bands below.
		if (lastIndex == -1 && (!autoPlay2 || frameCounter != 0 && frameCounter != 6)) {
			// The camera is frozen in game modes 2, 3, 50 and 64, or when canAnimate is false. The
			// last cameraX and cameraY are still used to draw.
			if (gameMode != 2 && gameMode != 3 && gameMode != 50 && gameMode != 64 && canAnimate) {
				// câmera segue os dois lutadores
				if (actors[0].posX < cameraX) {
					cameraX -= cameraX - actors[0].posX;
				} else if (actors[0].posX < cameraX + 40) {
					actorIndex = (actors[0].posX + actors[1].posX - 176) / 2 - cameraX;
					if (actorIndex < -2) {
						actorIndex = -2;
					} else if (actorIndex > 2) {
						actorIndex = 2;
					}
					cameraX += actorIndex;
				} else if (actors[0].posX > cameraX + 176) {
					cameraX += actors[0].posX - (cameraX + 176);
				} else if (actors[0].posX > cameraX + 176 - 40) {
					actorIndex = (actors[0].posX + actors[1].posX - 176) / 2 - cameraX;
					if (actorIndex < -2) {
						actorIndex = -2;
					} else if (actorIndex > 2) {
						actorIndex = 2;
					}
					cameraX += actorIndex;
				}
				// Fighter 1 is checked after fighter 0, so when both fighters pull the camera,
				// fighter 1's correction is applied last.
				if (actors[1].posX < cameraX) {
					cameraX -= cameraX - actors[1].posX;
				} else if (actors[1].posX < cameraX + 40) {
					actorIndex = (actors[1].posX + actors[0].posX - 176) / 2 - cameraX;
					if (actorIndex < -2) {
						actorIndex = -2;
					} else if (actorIndex > 2) {
						actorIndex = 2;
					}
					cameraX += actorIndex;
				} else if (actors[1].posX > cameraX + 176) {
					cameraX += actors[1].posX - (cameraX + 176);
				} else if (actors[1].posX > cameraX + 176 - 40) {
					actorIndex = (actors[1].posX + actors[0].posX - 176) / 2 - cameraX;
					if (actorIndex < -2) {
						actorIndex = -2;
					} else if (actorIndex > 2) {
						actorIndex = 2;
					}
					cameraX += actorIndex;
				}
				// This clamp keeps the 176-pixel view over the range drawSlide can fill; the same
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
				if (blinkClock < deadline) {
					// Only X is clamped again after the shake; Y may move past its floor by up to
					// delayAmount.
					cameraX = baseCameraX + randomBetween(-delayAmount, delayAmount);
					cameraY = baseCameraY + randomBetween(-delayAmount, delayAmount);
				}
				if (cameraX > 142) {
					cameraX = 142;
				} else if (cameraX < 0) {
					cameraX = 0;
				}
			}
			scrollX = cameraX;
			shakeY = cameraY - 8;
			// The play area is rows 37..200 across the full 176-pixel width; every fill below is
			// cut to it.
			graphics.setClip(0, 37, 176, 164);
			if (flashColor < 0) {
				drawSlide(0 - cameraX, 8 - cameraY);
				// The scenery top sits at screen row 8 - cameraY. The sky colour fills from row 37
				// down to 29 rows above it. For example, cameraY -42 puts the scenery top at 50
				// and skips the fill, because 50 - 29 is below 37.
				actorIndex = 8 - cameraY - 29;
				if (actorIndex > 0) {
					// menuState must be a valid variation for themeIndex: 0..3 for theme 0 and
					// 0..2 for the others. paletteB has the same shape.
					auxIndex = paletteA[themeIndex][menuState];
					graphics.setColor(auxIndex);
					graphics.fillRect(0, 37, 176, actorIndex);
				}
				actorIndex = 8 - cameraY + backBuffer.getHeight();
				// Ground fills from the scenery's bottom edge down to row 201, the bottom of the
				// clip.
				auxIndex = 201 - actorIndex;
				if (auxIndex > 0) {
					scratchValue = paletteB[themeIndex][menuState];
					graphics.setColor(scratchValue);
					graphics.fillRect(0, actorIndex, 176, auxIndex);
				}
			} else {
				graphics.setColor(flashColor);
				graphics.fillRect(0, 37, 176, 164);
			}
			// The gradient is drawn after the flat sky fill, so its bands cover the part of that
			// fill nearest the scenery.
			drawShadow();
			return;
		}
		graphics.setClip(0, 37, 176, 164);
	    // A set lastIndex forces both halves of the banner on.
	    if (lastIndex != -1) {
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
	public final int shadeColor(int color, int node, int c2) {
	    // The step depends only on the theme's root colour, which the caller passes as color; c2
	    // does not affect the result. For example, root 7713495 takes the default step, and
	    // 7713495 becomes 7384530.
	    int shaded;
	    switch (color) {
	        case 7869447:
	        case 8851969:
	        case 11212289:
	            shaded = node - 328192;
	            break;
	        case 9316379:
	            shaded = node - 328963;
	            break;
	        default:
	            shaded = node - 328965;
	            break;
	    }
	    return shaded;
	}

	// degradê do céu acima do cenário, em faixas cada vez mais escuras
	public final void drawShadow() {
	    // horizonY is the scenery's top row, the same as the offset passed to drawSlide.
	    int horizonY = 8 - cameraY;
	    int shade;
	    int rootColor = shade = paletteA[themeIndex][menuState];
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
}
