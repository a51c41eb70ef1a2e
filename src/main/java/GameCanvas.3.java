import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean dirty = false;

    public static int[] slotOrder = new int[]{
        0, 2, 1, 3, 5, 4, 7, 6
    };

    public static boolean stateFlag = false;

    public static AnimData[] animPlayers = new AnimData[2];
    public static AnimData bodyAnim = new AnimData();
    public static AnimPlayer baseController = new AnimPlayer();
    public static Fighter[] actors = new Fighter[2];
    public static int[] actorHeights = new int[2];

    public byte loopIndex;
    public int actorIndex;
    public static int frameCounter = 0;

    public static boolean autoPlay = false;

    public static int roundTimer = 0;

    public static int phase;

    public static int lastKey = -1;

    public static int pendingX;
    public static int level3;
    public static int pendingParam;
    public static boolean hardMode2;
    public static int maxRounds = 5;

    public static boolean canDrop = false;

    public static int cursorPos = 0;
    public static byte cycleCounter = -1;

    public static AnimPlayer[] effectBoxes;
    
    public static int cameraX = 0;
    public static int cameraY = -20;

    
    public static ByteArrayInputStream cachedPak = null;
    public static String currentPakPath;
    public static int entryCount;
    public static int[] entryOffsets = new int[50];
    public static int entryHeaderSize;
    public static int[] entrySizes = new int[50];

    
    public static boolean introSkip = false;
    public static int introSpeed = 80;
    public static boolean introStarted = false;

    
    public static Player[] musicPlayers;
    
    
    public static Player[] sfxPlayers;

    public static Image animationImage;

    public static Image altImage;


    public static Image highlightImage;

    public static byte[] currentName;

    /**
     * One step of staged loading, selected by id. Known steps return 1 and unknown ids return -1.
     */
    public final int runPhase(int id) {
        switch (id) {
            case 0: {
                clearEffects();

                loadProgress();
                // cycleCounter starts at -1, so the first call gives variant 1, then 2, 3, 1 and
                // so on.
                int variant = 1 + (++cycleCounter % 3);
                
                if (hardMode2) {
                    renderMapTile(variant, 2);
                } else {
                    renderMapTile(0, 3);
                }
                
                cameraX = -72;
                cameraY = 15;
                return 1;
            }
            

            case 1: {
                try {
                    animationImage = Image.createImage("/an.pak");
                    altImage = Image.createImage("/mg.pak");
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
                // The first nine boxes share bodyAnim. Their start frames are staggered 0 to 3 so
                // they do not animate in step. effectBoxes needs at least 11 entries.
                for (actorIndex = 0; actorIndex < 9; actorIndex++) {
                    effectBoxes[actorIndex].data = bodyAnim;
                    effectBoxes[actorIndex].playAnimation(0);
                    effectBoxes[actorIndex].setFrameOffset(actorIndex % 4);
                }

                effectBoxes[9].data = bodyAnim;
                effectBoxes[9].playAnimation(3);
                effectBoxes[9].mirrored = true;

                effectBoxes[10].data = bodyAnim;
                effectBoxes[10].playAnimation(4);
                effectBoxes[10].mirrored = true;
                return 1;
            }

            case 30:
                return 1;
        }

        return -1;
    }

    public static InputStream resourceStream;

    public static short[][] charIndex;
    public static short[][] fontMetrics;
    public static byte[][] textTable;

    public static byte[][] dataTable;


    public static Image backBuffer = null;
    public static Image[] spriteImages = null;

    public static int[][] tileMap = (int[][]) null;

    public static Graphics graphics = null;

    
    /**
     * Reads one TEXT.pak entry: a 2-byte little-endian count, then count 2-byte lengths, then the
     * strings back to back. The values in offsets are used as lengths. On a read error the array
     * is returned partly filled, or null if the count itself failed. The stream is closed in every
     * case.
     */
    public static final byte[][] loadTexts(int index) {
        byte[][] result = (byte[][]) null;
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
                resourceStream.read(entry);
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
            spriteImages[idx] = null;
        }

        spriteImages[0] = null;
        spriteImages[9] = null;
        spriteImages[10] = null;

        currentName = null;

        actors[0].scriptBytes = null;
        actors[0].scriptTable = (short[][]) null;

        actors[1].scriptBytes = null;
        actors[1].scriptTable = (short[][]) null;

        clearPlayer(0);
        clearPlayer(1);

        animPlayers[0].clear();
        animPlayers[1].clear();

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
                resourceStream.read(buf);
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
            if (path != currentPakPath) {
                currentPakPath = path;
                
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
                resourceStream.read(chunk, 0, 1024);
                toSkip -= 1024;
            }
            if (toSkip > 0) {
                resourceStream.read(chunk, 0, toSkip);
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
            spriteImages[loopIndex] = null;
        }

        spriteImages = null;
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
                resourceStream.read(data);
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
            resourceStream.read(data);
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
     * Only plays while introSkip is set. The volume is scaled by introSpeed as a percentage: 80 *
     * 50 / 100 = 40.
     */
    public static final void playMusic(int index, int loops, int volume) {
        if (introSkip) {
            if (index >= 0 && index < 5) {
                if (musicPlayers == null || musicPlayers[index] == null) {
                    loadMusic(index);
                }
                try {
                    // Every other player is stopped first. The loop count is only set when that
                    // stop finished without an exception.
                    boolean stopped = stopAllSounds();
                    musicPlayers[index].prefetch();
                    ((VolumeControl) musicPlayers[index].getControl("VolumeControl")).setLevel(introSpeed * volume / 100);
                    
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
    public static final void setSpriteState(int id, int x, int level, int param) {
        
        lastKey = id;
        pendingX = x;
        GameCanvas.level3 = level;
        pendingParam = param;
    }

    /**
     * Stopping all players first means a sound also cuts off any music that is playing, except
     * tracks 3 and 4, which block sounds.
     */
    public static final void playSound(int index, int loops, int volume, int unused) {
        // Sounds are skipped while music track 3 or 4 is playing
        if (musicPlayers == null
                || (musicPlayers[3] == null || musicPlayers[3].getState() != 400)
                && (musicPlayers[4] == null || musicPlayers[4].getState() != 400)) {
            if (introStarted) {
                if (index >= 0 && index < 9) {
                    try {
                        stopAllSounds();
                        sfxPlayers[index].prefetch();
                        ((VolumeControl) sfxPlayers[index].getControl("VolumeControl")).setLevel(introSpeed * volume / 100);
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
                        // 400 is Player.STARTED and 300 is Player.PREFETCHED. A stopped player
                        // drops to PREFETCHED, so it is deallocated in the same pass.
                        if (musicPlayers[index].getState() == 400) {
                            try {
                                musicPlayers[index].stop();
                            } catch (Exception t) {
                                System.out.println("Could not stop music number " + index + " : " + t);
                            }
                        }
                        if (musicPlayers[index].getState() == 300) {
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
                        if (sfxPlayers[index].getState() == 400) {
                            try {
                                sfxPlayers[index].stop();
                            } catch (Exception t) {
                                System.out.println("Could not stop sound number " + index + " : " + t);
                            }
                        }
                        if (sfxPlayers[index].getState() == 300) {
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
                if (musicPlayers[index] != null && musicPlayers[index].getState() != 400) {
                    musicPlayers[index].close();
                    musicPlayers[index] = null;
                }
            }
        } catch (Exception t) {
            System.out.println("FAILED: exception for freeMusics:" + t);
        }
    }

    public static int barWidth;

    public static byte[] lineBuffer;

    public static byte[] barPixels;

    /**
     * Word-wraps bytes into barPixels, with byte 10 between lines, leaving its length in barWidth.
     * metrics holds letter spacing at [0], line height at [1] and space width at [2]. A byte 10 in
     * the input forces a break.
     */
    public static final void wrapText(byte[] bytes, int texture, int width, int height) {

        short[] charMap = charIndex[texture];
        short[] metrics = fontMetrics[texture];

        int spareWidth = 0;

        int lineWidth = 0;
        int lineCount = 0;

        int i;
        int charX;

        int currentWordWidth;
        int currentSpaceWidth = 0;

        int currentWordStartPointer;

        int currentTempLineArrayPointer = 0;

        baseController.playAnimation(texture);

        // Output stops after this many lines. Example: height 60 with a 12-pixel line height
        // allows 5 lines.
        int maxLines = height / metrics[1];
        int lastTempLineArrayPointer = 0;

        barWidth = 0;

        currentWordWidth = 0;
        currentSpaceWidth = 0;

        currentWordStartPointer = 0;

        currentTempLineArrayPointer = 0;


        i = 0;
        while (i < bytes.length) {

            charX = i;


            // Test for space
            if (i < bytes.length && bytes[charX] == ' ') {
                currentSpaceWidth = 0;
                while (charX < bytes.length && bytes[charX] == ' ') {
                    currentSpaceWidth += metrics[2];
                    charX++;
                }
            }

            // Read word
            if (charX < bytes.length && bytes[charX] != 32 && bytes[charX] != 10) {
                currentWordWidth = 0;
                currentWordStartPointer = charX;
                while (charX < bytes.length && bytes[charX] != 32 && bytes[charX] != 10) {
                    if ((bytes[charX] & 0xFF) < charMap.length) {
                        baseController.setFrameAndSize(charMap[bytes[charX] & 0xFF]);
                        // Bytes whose code is at or past the end of charMap add no width.
                        currentWordWidth += baseController.frameWidth + metrics[0];
                    }
                    charX++;
                }
            }

            if (currentWordWidth + currentSpaceWidth + lineWidth <= width) {
                lineWidth += currentWordWidth + currentSpaceWidth;
                currentWordWidth = 0;
                currentSpaceWidth = 0;
                for (int j = i; j < charX; j++) {
                    lineBuffer[currentTempLineArrayPointer++] = bytes[j];
                }

                if (charX < bytes.length) {
                    i = charX - 1;
                }
            }

            if (currentWordWidth + currentSpaceWidth + lineWidth > width || charX == bytes.length || bytes[charX] == 10) {
                if (currentTempLineArrayPointer != 0) {
                    // lineBuffer must still hold a 0 after the current line, which is why all 256
                    // bytes are zeroed after each flush. A line longer than 256 bytes would
                    // overrun it.
                    for (int j = 0; lineBuffer[j] != 0; j++) {
                        barPixels[barWidth++] = lineBuffer[j];
                    }

                    for (int j = 0; j < 256; j++) {
                        lineBuffer[j] = 0;
                    }

                    if (currentWordWidth + currentSpaceWidth + lineWidth > width) {
                        // The word that did not fit starts the next line. The loop's i++ lands on
                        // its first letter, so the spaces before it are dropped.
                        i = currentWordStartPointer - 1;
                    } else {
                        i = charX;
                    }

                    currentWordWidth = 0;
                    currentSpaceWidth = 0;
                    currentTempLineArrayPointer = 0;
                } else {
                    i = charX;
                }
                // No separator is written after the last line.
                if (i < bytes.length - 1) {
                    barPixels[barWidth++] = 10;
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

    public static final int measureString(String text, int texture) {
        return measureBytes(text.getBytes(), texture);
    }

    /**
     * Returns the pixel width without the spacing after the last glyph. Example: glyphs 5 and 6
     * wide with spacing 1 give 6 + 7 - 1 = 12. An empty array gives -metrics[0].
     */
    public static final int measureBytes(byte[] bs, int texture) {
        int width = 0;
        int spare = 0;
        short[] map = charIndex[texture];
        short[] metrics = fontMetrics[texture];
        for (int idx = 0; idx < bs.length; idx++) {
            int code;
            if ((code = bs[idx] & 0xFF) < map.length) {
                if (code == 32) {
                    width += metrics[2];
                } else {
                    baseController.playAnimation(texture);
                    baseController.setFrameAndSize(charIndex[texture][code]);
                    width += baseController.frameWidth + metrics[0];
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
        baseController.playAnimation(font);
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
                            baseController.setFrameAndSize(charMap[code]);
                            totalWidth += baseController.frameWidth + metrics[0];
                        }
                    }
                } else {
                    height += metrics[1];
                }
            }
        }
        if ((align & 8) != 0) {
            //Align right
            curX -= totalWidth - 1;
        } else if ((align & 1) != 0) {
            //Align center
            curX -= totalWidth >> 1;
        }
        if ((align & 32) != 0) {
            //Align bottom
            curY -= height;
        } else if ((align & 2) != 0) {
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
                                    baseController.setFrameAndSize(charMap[code2]);
                                    lineWidth += baseController.frameWidth + metrics[0];
                                }
                            }
                        }
                        if ((align & 8) != 0) {
                            //Align right
                            curX -= lineWidth - 1;
                        } else if ((align & 1) != 0) {
                            //Align center
                            curX -= lineWidth >> 1;
                        }
                        curY += metrics[1];
                        continue;
                    }
                    baseController.setFrameAndSize(charMap[code]);
                    baseController.drawFrames(curX, curY, false);
                    curX += baseController.frameWidth + metrics[0];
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
                // 0x14 is TOP | LEFT. Lines are 14 pixels apart.
                graphics.drawString(line, lineX, y, 0x14);
                y += 14;
            }
            int lineX = 176 - font.stringWidth(text.substring(nextLine, text.length())) >> 1;
            graphics.drawString(text.substring(nextLine, text.length()), lineX, y, 0x14);
        }
    }

    public static boolean hardMode2Flag() {
        return hardMode2;
    }

}
