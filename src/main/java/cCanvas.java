import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class cCanvas extends Canvas implements Runnable
{
    public static boolean paused = false;
    public static boolean optionFlag = false;
    public static InputStream resourceStream;
    public static short[][] shortTable;
    public static boolean pauseRequested = false;
    public static Image bufferImage = null;
    public static Image[] images = null;
    public static Graphics graphics = null;
    public long lTlastQuake = 0L;
    public static long dbLastTime = 0L;
    public static int frameCount = 0;
    public static int screenStage = 0;
    public static boolean holdFlag = false;
    public long dbLast = 0L;
    public static Object focus = null;
    public static boolean initialFlag = true;
    public static boolean bSoundEnabled = true;
    public static int dirtyFlags = 0;
    public static String messageText = null;
    public static int auxCounter = 0;
    public static String titleText;
    public static boolean finishedFlag = false;
    public static int dbVelX = 0;
    public static AnimData primaryAnim = new AnimData();
    public static AnimData secondaryAnim = new AnimData();
    public static AnimPlayer animPlayer = new AnimPlayer();
    public static Fighter[] fighters = new Fighter[2];
    public static Fighter[] duelFighters = new Fighter[2];
    public int stage;
    public static int[] characterIds = new int[2];
    public int[] characterStates = new int[2];
    public static int[] dbHealth = new int[2];
    public static boolean actionFlag = false;
    public byte[] hands = new byte[2];
    public static boolean _cgoto = false;
    public static boolean gateFlag = false;
    public static int blockValue;
    public int[] slots = new int[4];
    public static int gameType = 0;
    public int selectedOption = -1;
    public static int trackNumber = 0;
    public int minDamage = 100;
    public int scrollOffset = 0;
    public int menuTimer = 0;
    public static int coffset = 0;
    public static int lives = 3;
    public static int level = 1;
    public static boolean _lastX = false;
    public static boolean bMoved = false;
    public int maxHealth = 0;
    public static int timerValue = 0;
    public static int _cursorShow = -1;
    public static int stepValue;
    public byte inputDelay = 3;
    public static int phaseValue = 0;
    public static int pauseTimer = 0;
    public static int resumeStep = 0;
    public static byte mcHide = 1;
    public static byte lastMode;
    public static boolean _cc = false;
    public static int _monsterDamage = -1;
    public static int mA = 5;
    public static boolean mM = false;
    public static boolean _monsterArmour = false;
    public static boolean[] keysPressed = new boolean[9];
    public static boolean _last_1 = false;
    public static int savedLives = 0;
    public static int keyDelay = 0;
    public static boolean _invincible = false;
    public static boolean _lastY1 = true;
    public static int hairColour = 0;
    public static int lastLevel = 0;
    public static boolean screenChanged = false;
    public static String[] hsNames = new String[10];
    public static int[] hsPoints = new int[10];
    public static byte[] hsTags = new byte[10];
    public static String[] hsTagsS = new String[10];
    public static char[] hsTagsC = new char[10];
    public static byte[] hsTagsV = new byte[10];
    public static int hsCount = 0;
    public static int score = 0;
    public static int pause = 0;
    public static boolean bReadb3 = false;
    public static int[][] levels = {{8, 4, 4, 0, 4, 5, 0, 10, 15, 18}, {42, 3, 4, 0, 6, 7, 0, 8, 11, 4},
            {60, 3, 4, 0, 7, 8, 0, 8, 8, 10}, {80, 1, 2, 0, 3, 3, 0, 3, 4, 4}};
    public static long lTlastInputTime = 0L;
    public static int viewValue;
    public static int keyState;
    public static int lastKeyState;
    public static int screenOffsetX = 0;
    public static byte unlockedTrack;
    public static int dbMoveAngle1;
    public static boolean _cUp;
    private boolean hasFocus;
    public int idx;
    public int ii;
    public static byte gameMode;
    public static byte selectedItem;
    public static boolean repaintSuspended;
    public static Random random;
    public static int randomValue;
    public Thread soundThread;
    public static long dbTime;
    public static byte[] data;
    public static boolean bR1;
    public static byte[] pData;
    public static byte[] points;
    public static byte[] nameBuffer;
    public static Object previousFocus;
    public boolean flip;

    public cCanvas() {
        hasFocus = true;
        // Polling sound worker: a btDefCommand above -1 marks a pending request, which is played
        // with the other bt values and then reset to -1. The loop never exits.
        soundThread = new Thread(new Runnable() {
            public final void run() {
                Thread.currentThread().setPriority(5);
                do {
                    if (btDefCommand > -1) {
                        playSound(btDefCommand, btStartCommand, btStopCommand, btHandleCommand);
                        btDefCommand = -1;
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
        // hasFocus stays true until the assets are loaded, and paint returns early while it is
        // set, so nothing is drawn before loadGameAssets finishes.
        setFullScreenMode(true);
        loadGameAssets();
        hasFocus = false;
        random = new Random(System.currentTimeMillis());
        // The loop ends only when gameMode is set to -1; images are then released and the MIDlet
        // destroyed from this thread.
        while (gameMode != -1)
        {
            Thread.yield();
            dbTime = System.currentTimeMillis();
            if (!repaintSuspended)
            {
                repaint();
                serviceRepaints();
            }
            // modes 19-25 and 61 run without the frame delay
            if (gameMode >= 19 && gameMode <= 25 || gameMode == 61)
                continue;
            // Each frame takes at least 62 ms (about 16 frames a second), measured from dbTime
            // taken before the repaint.
            while (System.currentTimeMillis() - dbTime < 62L)
                Thread.yield();
        }
        releaseImages();
        cMIDlet.instance.destroyApp(true);
    }

    public final void showNotify()
    {
        bSoundEnabled = true;
        // Every timestamp is moved to now so elapsed-time checks do not count the time spent
        // hidden.
        long l = System.currentTimeMillis();
        lTlastQuake = l;
        dbLast = l;
        lTlastInputTime = l;
        dbLastTime = l;
        dbTime = l;
        resetInputState();
        screenStage = 1;
        dirtyFlags = 511;
        // Returning to any of these modes raises pauseRequested, which checkGameOver turns into
        // the pause screen.
        if (gameMode == 18 || gameMode == 30 || gameMode == 29 || gameMode == 38 || gameMode == 39 || gameMode == 41 || gameMode == 42 || gameMode == 32 || gameMode == 45)
        {
            pauseRequested = true;
            pauseTimer = 0;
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
                // Modes 66 and 67 both resume as 67, with dbMoveAngle1 restarted at 0.
                gameMode = 67;
                dbMoveAngle1 = 0;
                break;
        }
        if (gameMode == 50 || gameMode == 64)
            resumeStep = 1;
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
        if (hasFocus)
            return;
        if (repaintSuspended)
            return;
        graphics = g;
        try
        {
            tick();
        }
        catch (Exception _ex)
        {
           Exception e;
           (e = _ex).printStackTrace();
           e.getMessage();
        }
    }

    /**
     * For k < j the result lies in k..j-1, e.g. getRandomNum(2, 5) gives 2, 3 or 4. Equal bounds
     * return j without drawing a number.
     */
    public static final int getRandomNum(int k, int j)
    {
        if (j != k)
        {
            randomValue = random.nextInt();
            if (randomValue < 0)
                randomValue *= -1;
            return k + randomValue % (j - k);
        }
        else
        {
            return j;
        }
    }

    /**
     * Record layout: byte 0 is flag, bytes 1-4 the slots, then one byte each for track, both
     * character ids and states, stage, lives, level and three booleans, the score as four
     * big-endian bytes and pause. Slot 2 adds health and hand data; any other slot adds vitality
     * and coffset. Single-byte fields keep only the low 8 bits.
     */
    public final void saveGame(boolean flag, int k)
    {
        try
        {
            idx = 1;
            for (ii = 0; ii < 4; ii++)
                data[idx++] = (byte)(slots[ii]);

            data[idx++] = (byte)(trackNumber);
            data[idx++] = (byte)(characterIds[0]);
            data[idx++] = (byte)(characterStates[0]);
            data[idx++] = (byte)(characterIds[1]);
            data[idx++] = (byte)(characterStates[1]);
            data[idx++] = (byte)(stage);
            data[idx++] = (byte)(lives);
            data[idx++] = (byte)(level);
            data[idx++] = bMoved ? (byte)1 : (byte)0;
            data[idx++] = _lastX ? (byte)1 : (byte)0;
            data[idx++] = _lastY1 ? (byte)1 : (byte)0;
            // Score 70000 (0x00011170) is stored as 0, 1, 17, 112.
            data[idx++] = (byte)((score & 0xff000000) >> 24);
            data[idx++] = (byte)((score & 0xff0000) >> 16);
            data[idx++] = (byte)((score & 0xff00) >> 8);
            data[idx++] = (byte)(score & 0xff);
            data[idx++] = (byte)(pause);
            if (k == 2)
            {
                data[idx++] = (byte)(dbHealth[0] >> 24 & 0xff);
                data[idx++] = (byte)(dbHealth[0] >> 16 & 0xff);
                data[idx++] = (byte)(dbHealth[0] >> 8 & 0xff);
                data[idx++] = (byte)(dbHealth[0] & 0xff);
                data[idx++] = (byte)(maxHealth);
                data[idx++] = hands[0];
                data[idx++] = hands[1];
                data[idx++] = (byte)(fighters[0].health);
                data[idx++] = (byte)(fighters[1].health);
            } else
            {
                data[idx++] = (byte)(fighters[0].vitality);
                data[idx++] = (byte)(coffset);
            }

            // Record 1 is the progress record written by saveProgress; game slots use record ids 2
            // and 3.
            RecordStore rs = RecordStore.openRecordStore("ROK", true);
            // Record ids are handed out in order from 1, so when only record 1 exists a
            // placeholder with flag 0 is added as record 2 first, letting the slot 3 save land on
            // id 3.
            if (k == 3 && rs.getNumRecords() == 1)
            {
                data[0] = 0;
                rs.addRecord(data, 0, data.length);
            }
            data[0] = (byte)(flag ? 1 : 0);
            // With exactly k - 1 records the new record gets id k; otherwise record k is
            // overwritten.
            if (rs.getNumRecords() == k - 1)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(k, data, 0, data.length);
            rs.closeRecordStore();
        }
        catch (Exception _ex)
        {
            Exception e;
            System.out.println((new StringBuffer()).append("RMS saving game exception e = ").append(e = _ex).toString());
        }
    }

    /**
     * Returns byte 0 of record k as a boolean and copies it to paused; fewer than k records gives
     * false. The remaining fields are applied only when flag is true. Any exception is only
     * printed, and paused still takes the value read so far.
     */
    public final boolean loadGame(boolean flag, int k)
    {
        boolean flag1 = false;
        try
        {
            RecordStore rs;
            if ((rs = RecordStore.openRecordStore("ROK", true)).getNumRecords() < k)
            {
                flag1 = false;
            }
            else
            {
                data = rs.getRecord(k);
                idx = 0;
                flag1 = data[idx++] == 1;
                if (flag)
                {
                    for (ii = 0; ii < 4; ii++)
                        slots[ii] = data[idx++];

                    trackNumber = data[idx++];
                    characterIds[0] = data[idx++];
                    characterStates[0] = data[idx++];
                    characterIds[1] = data[idx++];
                    characterStates[1] = data[idx++];
                    stage = data[idx++];
                    lives = data[idx++];
                    level = data[idx++];
                    bMoved = data[idx++] == 1;
                    _lastX = data[idx++] == 1;
                    _cc = _lastY1 = data[idx++] == 1;
                    score = 0;
                    score |= (data[idx++] & 0xff) << 24;
                    score |= (data[idx++] & 0xff) << 16;
                    score |= (data[idx++] & 0xff) << 8;
                    score |= data[idx++] & 0xff;
                    pause = data[idx++];
                    if (k == 2)
                    {
                        // The top byte is masked with 0x7f, so the restored value is never
                        // negative.
                        dbHealth[0] = (data[idx++] & 0x7f) << 24 | (data[idx++] & 0xff) << 16 | (data[idx++] & 0xff) << 8 | data[idx++] & 0xff;
                        maxHealth = data[idx++];
                        hands[0] = data[idx++];
                        hands[1] = data[idx++];
                        fighters[0].health = data[idx++];
                        fighters[1].health = data[idx++];
                        if (maxHealth > 0 || trackNumber > 2)
                            _cc = false;
                        // Slot 2 does not store coffset, so the value already in memory is used;
                        // it must index one of the four rows of levels and trackNumber one of its
                        // ten columns.
                        fighters[1].difficulty = levels[coffset][trackNumber];
                    } else
                    {
                        fighters[0].vitality = data[idx++];
                        minDamage = fighters[0].vitality;
                        coffset = data[idx++];
                    }
                    // These image references are dropped so the resumed mode loads its own set.
                    images[9] = images[10] = images[36] = images[37] = null;
                    scrollOffset = 0;
                    for (idx = 8; idx <= 35; idx++)
                        images[idx] = null;

                    // Character ids 7 and 8 resume through mode 11; all others resume in mode 18.
                    if (characterIds[1] == 7 || characterIds[1] == 8)
                    {
                        _cgoto = true;
                        gameMode = 11;
                        _cc = false;
                    } else
                    {
                        gameMode = 18;
                    }
                }
            }
            rs.closeRecordStore();
        }
        catch (Exception _ex)
        {
            Exception e;
            System.out.println((new StringBuffer()).append("RMS loading game exception e = ").append(e = _ex).toString());
        }
        paused = flag1;
        return flag1;
    }

    /**
     * Layout is 13 header bytes followed by ten high-score entries of 19 bytes (6 score digits, 5
     * name bytes, tag, tag char, 5 tag-string bytes, tag value), 203 bytes in all, kept in record
     * 1. pData must hold at least that, padNumber must give six characters and every name and tag
     * string at least five bytes.
     */
    public final void saveProgress()
    {
        try
        {
            int pos = 0;
            RecordStore rs = RecordStore.openRecordStore("ROK", true);
            pData[pos++] = (byte)(coffset);
            pData[pos++] = unlockedTrack;
            pData[pos++] = (byte)(lives);
            pData[pos++] = (byte)(level);
            pData[pos++] = bMoved ? (byte)1 : (byte)0;
            pData[pos++] = _lastX ? (byte)1 : (byte)0;
            pData[pos++] = _lastY1 ? (byte)1 : (byte)0;
            pData[pos++] = inputDelay;
            pData[pos++] = (byte)(dbVelX >> 24 & 0xff);
            pData[pos++] = (byte)(dbVelX >> 16 & 0xff);
            pData[pos++] = (byte)(dbVelX >> 8 & 0xff);
            pData[pos++] = (byte)(dbVelX & 0xff);
            // Once set, bR1 stays true; otherwise it becomes true when selectedOption is 2.
            bR1 = !bR1 ? selectedOption == 2 : true;
            pData[pos++] = (byte)(bR1 ? 1 : 0);
            hsCount = 0;
            for (idx = 0; idx < 10; idx++)
            {
                points = padNumber(hsPoints[idx]).getBytes();
                for (ii = 0; ii < 6; ii++)
                    pData[pos++] = points[ii];

                nameBuffer = hsNames[idx].getBytes();
                for (ii = 0; ii < 5; ii++)
                    pData[pos++] = nameBuffer[ii];

                pData[pos++] = hsTags[idx];
                pData[pos++] = (byte)hsTagsC[idx];
                nameBuffer = hsTagsS[idx].getBytes();
                for (ii = 0; ii < 5; ii++)
                    pData[pos++] = nameBuffer[ii];

                pData[pos++] = hsTagsV[idx];
                hsCount++;
            }

            if (rs.getNumRecords() == 0)
                rs.addRecord(pData, 0, pData.length);
            else
                rs.setRecord(1, pData, 0, pData.length);
            rs.closeRecordStore();
        }
        catch (Exception _ex)
        {
            Exception e;
            System.out.println((new StringBuffer()).append("RMS saving exception e = ").append(e = _ex).toString());
        }
        System.gc();
    }

    public final void loadProgress()
    {
        try
        {
            int pos = 0;
            RecordStore rs;
            // An empty store sets bReadb3 and leaves all fields untouched.
            if ((rs = RecordStore.openRecordStore("ROK", true)).getNumRecords() == 0)
            {
                bReadb3 = true;
                return;
            }
            bReadb3 = false;
            byte record[] = rs.getRecord(1);
            rs.closeRecordStore();

            coffset = record[pos++];
            unlockedTrack = record[pos++];
            lives = record[pos++];
            level = record[pos++];
            bMoved = record[pos++] == 1;
            _lastX = record[pos++] == 1;
            _lastY1 = record[pos++] == 1;
            inputDelay = record[pos++];
            dbVelX = (record[pos++] & 0x7f) << 24 | (record[pos++] & 0xff) << 16 | (record[pos++] & 0xff) << 8 | record[pos++] & 0xff;
            bR1 = record[pos++] == 1;
            hsCount = 0;
            for (idx = 0; idx < 10; idx++)
            {
                hsPoints[idx] = 0;
                int factor = 100000;
                for (ii = 0; ii < 6; ii++)
                {
                    // digits are stored as ASCII characters
                    points[ii] = (byte)(record[pos++] - 48);
                    hsPoints[idx] += factor * points[ii];
                    factor /= 10;
                }

                hsNames[idx] = "";
                for (ii = 0; ii < 5; ii++)
                    nameBuffer[ii] = record[pos++];

                // new String takes the whole of nameBuffer, so names come back five characters
                // long only when the buffer holds exactly five bytes.
                hsNames[idx] += new String(nameBuffer);
                hsTags[idx] = record[pos++];
                hsTagsC[idx] = (char)record[pos++];
                hsTagsS[idx] = "";
                for (ii = 0; ii < 5; ii++)
                    nameBuffer[ii] = record[pos++];

                hsTagsS[idx] += new String(nameBuffer);
                hsTagsV[idx] = record[pos++];
                hsCount++;
            }

        }
        catch (Exception _ex)
        {
            Exception e;
            System.out.println((new StringBuffer()).append("RMS loading exception e = ").append(e = _ex).toString());
        }
        System.gc();
    }

    public final void handleAnimation()
    {
        // Modes 29, 38 and 41 redraw the labels on every third frame.
        if ((gameMode == 29 || gameMode == 38 || gameMode == 41) && frameCount % 3 == 0)
        {
            drawLabels(-1, 84);
            dirtyFlags = 511;
        }
    }

    public final void checkGameOver()
    {
        // Bit 0x400000 counts only on the frame it goes from released to pressed, so holding the
        // key does not retrigger. In gameType 5, _cUp also triggers.
        if ((keyState & ~lastKeyState & 0x400000) != 0 || pauseRequested || gameType == 5 && _cUp)
        {
            // The current mode and focus are kept in mcHide and previousFocus before switching to
            // the pause screen.
            mcHide = gameMode;
            previousFocus = focus;
            focus = this;
            if (gameType == 5)
            {
                gameMode = 3;
                screenStage = 3;
            } else
            {
                gameMode = 2;
                screenStage = 3;
            }
            renderFrame();
            duelFighters[0].drawSprite();
            duelFighters[1].drawSprite();
            updateEffects();
            dirtyFlags = 511;
        }
    }

        public final void finishTurn()
        {
            renderFrame();
            // In modes 50 and 64 the mode remembered in lastMode decides instead of mcHide. Modes
            // 29, 30, 32 and 45 draw both duel fighters, and 38, 39, 41 and 42 draw only
            // fighters[0].
            if (mcHide == 30 || mcHide == 29 || mcHide == 32 || mcHide == 45 || (gameMode == 50 || gameMode == 64) && (lastMode == 30 || lastMode == 29 || lastMode == 32 || lastMode == 45))
            {
                duelFighters[0].drawSprite();
                duelFighters[1].drawSprite();
            } else
            if (mcHide == 38 || mcHide == 39 || mcHide == 41 || mcHide == 42 || (gameMode == 50 || gameMode == 64) && (lastMode == 38 || lastMode == 41 || lastMode == 42 || lastMode == 39))
                fighters[0].drawSprite();
            updateEffects();
            // Mode 3 does not force a full redraw here.
            if (gameMode != 3)
                dirtyFlags = 511;
            drawHud();
        }

        /**
         * Draws a six-pixel triangle at (k, j) pointing right, or left when flip is set. The body
         * uses the caller's current colour, then the outline uses a fixed colour.
         */
        public final void drawPointer(int k, int j)
        {
            int i1 = flip ? -1 : 1;
            graphics.drawLine(k + i1 * 1, j - 5, k + i1 * 1, j + 5);
            graphics.drawLine(k + i1 * 2, j - 4, k + i1 * 2, j + 4);
            graphics.drawLine(k + i1 * 3, j - 3, k + i1 * 3, j + 3);
            graphics.drawLine(k + i1 * 4, j - 2, k + i1 * 4, j + 2);
            graphics.drawLine(k + i1 * 5, j - 1, k + i1 * 5, j + 1);
            graphics.setColor(4391423);
            graphics.drawLine(k, j - 6, k, j + 6);
            graphics.drawLine(k + i1 * 6, j, k + i1 * 6, j);
            graphics.drawLine(k, j - 6, k + i1 * 6, j);
            graphics.drawLine(k + i1 * 6, j, k + i1 * 6, j);
        }

        public final void changeScreen(boolean flag)
        {
            if (gameType == 6)
            {
                if (_monsterArmour || flag)
                {
                    _monsterArmour = false;
                    _cc = false;
                    _last_1 = false;
                    selectedItem = -1;
                    gameMode = 47;
                    menuTimer = 0;
                } else
                if (mM)
                {
                    _monsterArmour = true;
                    mM = false;
                    mA = 4;
                    _monsterDamage = 0;
                }
            } else
            {
                _cursorShow = -1;
                _cc = false;
                _last_1 = false;
                if (mM)
                {
                    mM = false;
                    _monsterArmour = true;
                    _monsterDamage = -1;
                } else
                if (_monsterArmour)
                {
                    _monsterArmour = false;
                    menuTimer = 0;
                }
                characterStates[1] = lastLevel;
                images[10] = null;
                images[37] = null;
                screenChanged = true;
                menuTimer = 0;
                gameMode = 19;
            }
            // A forced change also restores lives from savedLives.
            if (flag)
            {
                lives = savedLives;
            }
        }

        public final void updatePhase()
        {
            // Each call advances _monsterDamage one step; with armour on for character 1 or 3 it
            // jumps from 2 to 3 in one call and hairColour is incremented.
            _monsterDamage++;
            if (_monsterArmour && _monsterDamage == 2 && (characterIds[1] == 3 || characterIds[1] == 1))
            {
                hairColour++;
                _monsterDamage++;
            }
            frameCount = 20;
            dirtyFlags = 511;
            if (mM)
            {
                // Health climbs over the steps: 0 below step 2, then 25, 50 and 100 at steps 2, 3
                // and 4.
                if (_monsterDamage < 2)
                {
                    fighters[0].health = 0;
                    fighters[1].health = 0;
                } else
                if (_monsterDamage == 2)
                    fighters[0].health = 25;
                else
                if (_monsterDamage == 3)
                    fighters[0].health = 50;
                else
                if (_monsterDamage == 4)
                    fighters[0].health = 100;
                if (_monsterDamage > 4 && _monsterArmour)
                {
                    mM = false;
                    _monsterDamage = 0;
                    fighters[1].setCharacter(3);
                    fighters[1].isHuman = false;
                    mA = 4;
                }
            } else
            if (_monsterArmour)
            {
                fighters[1].setCharacter(3);
                if (_monsterDamage == 1 || _monsterDamage == 2)
                    fighters[1].isHuman = true;
                else
                    fighters[1].isHuman = false;
                if (_monsterDamage > 0)
                    fighters[1].health = 100;
            }
            // The fighters stand at screenOffsetX + 59 and + 126; at armour step 2 each moves 29
            // further out, to + 30 and + 155.
            fighters[0].sx = screenOffsetX + 38 + 21;
            fighters[1].sx = screenOffsetX + 138 - 12;
            if (_monsterArmour && _monsterDamage == 2)
            {
                fighters[0].sx -= 29;
                fighters[1].sx += 29;
                _invincible = false;
            }
            // Reaching mA ends the phase through changeScreen(true), which also restores lives.
            if (_monsterDamage == mA)
                changeScreen(true);
            keyDelay = 0;
        }

        public static final void clearKeys()
        {
            for (int i = 0; i < 9; i++)
                keysPressed[i] = false;
            keyDelay = 0;
        }
}
