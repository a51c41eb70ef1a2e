import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is held in static fields. Every draw method goes through the static graphics
 * field, which must be set first.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int[] slotOrder = {0, 2, 1, 3, 5, 4, 7, 6};
    public static InputStream resourceStream;
    public static byte[][] textTable;
    public static byte[][] dataTable;
    public static int frameIndex;
    public static Image[] spriteImages = null;
    public static int[][] tileMap = (int[][]) null;
    public static Graphics graphics = null;
    public static int tickCount = 0;
    public static int dirtyFlags = 0;
    public static String statusText = null;
    public static int difficulty3 = 0;
    public static int popupTimer = 0;
    public static AnimPlayer hitController = new AnimPlayer();
    public static AnimPlayer bodyController = new AnimPlayer();
    public static AnimData emptyBoxes = new AnimData();
    public static AnimData baseAnim = new AnimData();
    public static AnimPlayer countdownRenderer = new AnimPlayer();
    public static Fighter[] actors = new Fighter[2];
    public int actorRow;
    public static int[] actorHeights = new int[2];
    public int[] actorXs = new int[2];
    public int[] actorYs = new int[2];
    public static int[] actorStates = new int[2];
    public static int[] actorKinds = new int[2];
    public byte[] actorBytes = new byte[2];
    public static boolean levelComplete = false;
    public static int bonusCount = 0;
    public static int leftExitCount;
    public static int frameCounter = 0;

    public int activeSlot = -1;
    public static int pauseTicks = 0;
    public int animCounter = 0;

    public static int distance = 100;
    public static int lives = 3;
    public static boolean autoPlay = false;
    public static int roundTimer = 0;

    public static int pendingAction = -1;
    public static int actionCountdown = -1;

    public static int phase;
    public static int[] hitCounts = new int[2];
    public static byte direction = 1;

    public static boolean autoPlay2 = false;

    public static int chargeMode = -1;
    public static boolean bonusActive = false;
    public static boolean isScrolling = false;
    public static int lastLevel = 0;
    public static int inputPhase = 0;
    public static int bonusValue = 0;

    public static int elapsedFrames = 0;
    public static byte[] fighterSprites = {12, 13, 14, 15, 22, 16, 17};
    /**
     * Parallel per-slot arrays for 12 effects, all indexed by the same slot. A flags value of 0
     * marks a free slot.
     */
    public static int[] effectX = new int[12];
    public static int[] effectY = new int[12];
    public static int[] effectVelX = new int[12];
    public static int[] effectVelY = new int[12];
    public static int[] effectFlags = new int[12];
    public static int[] effectAnimId = new int[12];
    public static AnimPlayer[] effectBoxes;
    /**
     * Owner of each effect slot, set by spawnEffect.
     */
    public static Fighter[] actorPool = new Fighter[12];
    public static Fighter[] actorPoolAlt = new Fighter[12];
    public static int spareCounter;
    public static int scrollX = 0;
    public static boolean introLoop = false;
    public static byte[] barPixels;
    public static int barWidth;
    public static int enemyCount;
    public static boolean autoBattle;
    public static byte[] currentName;
    public int actorIndex;
    public int auxIndex;
    public int scratchValue;
    public int tempD;

    public static byte gameMode;

    // Redraws the HUD parts whose bits are set in dirtyFlags, then clears them.
    public final void drawHud() {
        // 511 sets bits 0 to 8, so outside mode 3 every HUD part is redrawn on each call. The
        // popup bits 0x200 to 0x1000 lie above that range and come only from popupTimer.
        if (gameMode != 3) {
            dirtyFlags = 511;
        }
        if (pendingAction != -1) {
            if (pendingAction == 9) {
                hitController.mirrored = actors[0].facingLeft;
            } else {
                hitController.mirrored = true;
            }
            if (autoPlay2) {
                if (chargeMode == 0 && bonusActive) {
                    hitController.playAnimation(8);
                }
                hitController.drawFrames(88, 113, false);
            } else {
                hitController.drawFrames(88, 91, false);
            }
            updateScene(0, 0, 1, false, null);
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
                // difficulty3 picks the popup position: 0 is left, 1 is right, 2 is centred, and 3
                // (damage popup) is a separate right-aligned slot.
                if (difficulty3 == 3) {
                    dirtyFlags |= 0x1000;
                } else if (difficulty3 == 2) {
                    dirtyFlags |= 0x800;
                } else {
                    dirtyFlags |= difficulty3 == 0 ? 512 : 1024;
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
            if (!levelComplete) {
                graphics.drawRect(101, 25, 49, 8);
                if (frameCounter != 5) {
                    // The name entry is 37 plus the character id, shown with only the first letter
                    // capitalised.
                    String s = new String(textTable[37 + actorHeights[1]]);
                    String s1;
                    drawString(s1 = new StringBuffer().append(String.valueOf(s.charAt(0)).toUpperCase()).append(s.substring(1).toLowerCase()).toString(), 1, 100, 23, 36);
                } else {
                    drawBytes(textTable[75], 1, 88, 7, 17);
                }
            } else {
                drawBytes(textTable[63], 1, 172, 12, 24);
            }
        }
        if ((dirtyFlags & 0x100) != 0 && frameCounter != 5) {
            graphics.setClip(0, 8, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(26, 8, 48, 16);
            String s = "";
            int score = actorStates[0];
            if (frameCounter == 2) {
                score = bonusValue;
            }
            // Pad the score with leading zeros
            actorIndex = 100000;
            for (; actorIndex > 1; actorIndex /= 10) {
                if (score >= actorIndex) {
                    break;
                }
                s = new StringBuffer().append(s).append("0").toString();
            }

            String s1;
            drawString(s1 = new StringBuffer().append(s).append(score).toString(), 1, 70, 24, 40);
        }
        if ((dirtyFlags & 1) != 0) {
            graphics.setClip(0, 8, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(27, 27, 46, 5);
            // Health 0..100 scales to the 46 px slot, so 50 gives 23 px. Any living fighter keeps
            // at least 1 px.
            actorIndex = (46 * actors[0].health) / 100;
            if (actorIndex == 0 && actors[0].health > 0) {
                actorIndex = 1;
            }
            if (actorIndex > 0) {
                graphics.setColor(0xff0000);
                graphics.fillRect(27, 27, actorIndex, 5);
                graphics.setColor(10362398);
                graphics.drawLine(27, 27, 27 + (actorIndex - 1), 27);
                graphics.drawLine(27, 31, 27 + (actorIndex - 1), 31);
                graphics.setColor(16731706);
                graphics.drawLine(27, 29, 27 + (actorIndex - 1), 29);
            }
        }
        if ((dirtyFlags & 2) != 0 && !levelComplete) {
            graphics.setClip(0, 8, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(103, 27, 46, 5);
            actorIndex = (46 * actors[1].health) / 100;
            if (actorIndex == 0 && actors[1].health > 0) {
                actorIndex = 1;
            }
            if (actorIndex > 0) {
                graphics.setColor(0xff0000);
                // The second player's bar is anchored at the right edge (x 148) and shrinks toward
                // it.
                graphics.fillRect(103 + (46 - actorIndex), 27, actorIndex, 5);
                graphics.setColor(10362398);
                graphics.drawLine(103 + (46 - actorIndex), 27, 148, 27);
                graphics.drawLine(103 + (46 - actorIndex), 31, 148, 31);
                graphics.setColor(16731706);
                graphics.drawLine(103 + (46 - actorIndex), 29, 148, 29);
            }
        }
        if ((dirtyFlags & 0x80) != 0) {
            countdownRenderer.palette = actorXs[0];
            countdownRenderer.playAnimation(5);
            countdownRenderer.setFrameOffset(actorHeights[0]);
            countdownRenderer.drawFrames(88, 8, false);
            if (!levelComplete) {
                countdownRenderer.mirrored = false;
                countdownRenderer.palette = actorXs[1];
                countdownRenderer.playAnimation(5);
                countdownRenderer.setFrameOffset(actorHeights[1]);
                countdownRenderer.drawFrames(88, 8, false);
                // mirrored is left true after the opponent portrait, which is drawn unmirrored.
                countdownRenderer.mirrored = true;
            }
        }
        if ((dirtyFlags & 0x40) != 0 && frameCounter != 5) {
            graphics.setClip(0, 8, 176, 29);
            graphics.setColor(0);
            graphics.fillRect(75, 19, 26, 17);
            // When lives is 4 the timer is replaced by a fixed glyph.
            if (lives == 4 && !levelComplete) {
                drawString("\247", 2, 88, 36, 33);
            } else {
                drawString(String.valueOf(roundTimer < 0 ? 0 : roundTimer), 2, 88, 37, 33);
            }
        }
        if ((dirtyFlags & 0x80) != 0) {
            graphics.setColor(0);
            graphics.setClip(0, 201, 176, 19);
            graphics.fillRect(0, 201, 176, 19);
            graphics.setColor(0xffffff);
            graphics.drawRect(31, 208, 39, 6);
            if (!levelComplete) {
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
            actorIndex = (36 * actors[0].meter) / 100;
            graphics.fillRect(33, 210, actorIndex, 3);
        }
        if ((dirtyFlags & 8) != 0 && !levelComplete) {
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
            actorIndex = (36 * actors[1].meter) / 100;
            graphics.fillRect(107 + (36 - actorIndex), 210, actorIndex, 3);
        }
        if ((dirtyFlags & 0x80) != 0) {
            countdownRenderer.palette = 0;
            countdownRenderer.playAnimation(4);
            countdownRenderer.drawFrames(88, 216, false);
        }
        if (gameMode != 45 && gameMode != 2 && gameMode != 3 && gameMode != 50 && gameMode != 64) {
            if ((dirtyFlags & 0x10) != 0 && !autoPlay2 && !autoBattle) {
                graphics.setClip(0, 201, 176, 19);
                countdownRenderer.mirrored = true;
                countdownRenderer.palette = 0;
                countdownRenderer.playAnimation(3);
                actorIndex = 0;
                // actorBytes[i] icons are drawn 6 px apart. The first player's run from the left
                // edge, the second player's from x 176 leftwards.
                for (; actorIndex < actorBytes[0]; actorIndex++) {
                    countdownRenderer.drawFrames(0 + actorIndex * 6, 216, false);
                }

            }
            if ((dirtyFlags & 0x20) != 0 && !levelComplete && !autoPlay2 && !autoBattle) {
                graphics.setClip(0, 201, 176, 19);
                countdownRenderer.palette = 0;
                countdownRenderer.playAnimation(3);
                countdownRenderer.mirrored = false;
                actorIndex = 0;
                for (; actorIndex < actorBytes[1]; actorIndex++) {
                    countdownRenderer.drawFrames(176 - actorIndex * 6, 216, false);
                }

                countdownRenderer.mirrored = true;
            }
        }
        if ((dirtyFlags & 0x200) != 0) {
            graphics.setClip(0, 8, 176, 204);
            drawString(statusText, 0, 15, 54, 20);
        }
        if ((dirtyFlags & 0x400) != 0 && !levelComplete) {
            graphics.setClip(0, 8, 176, 204);
            drawString(statusText, 0, 166, 54, 24);
        }
        if ((dirtyFlags & 0x800) != 0) {
            graphics.setClip(0, 8, 176, 204);
            drawString(statusText, 0, 88, 54, 17);
        }
        if ((dirtyFlags & 0x1000) != 0) {
            graphics.setClip(0, 8, 176, 204);
            drawString(statusText, 1, 166, 40, 24);
        }
        if (isScrolling && autoPlay2) {
            drawLabels(frameCounter == 6 ? 20 : 87, 85);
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
        graphics.drawString(new String(textTable[83]), 88, 186, 17);
    }

    /**
     * Ignored under autoPlay2 and outside modes 30, 38 and 41, the same modes in which drawHud
     * counts the popup down.
     */
    public static final void showPopup(int who, int index) {
        if (autoPlay2) {
            return;
        }
        if (gameMode == 30 || gameMode == 38 || gameMode == 41) {
            if (index == 69) {
                statusText = new StringBuffer().append(new String(textTable[index])).append(" ").append(actors[who].lastDamage).append(" %").toString();
            } else if (index == 68) {
                statusText = new StringBuffer().append(actors[who].comboHits).append(" ").append(new String(textTable[index])).toString();
            } else if (index == 71 || index == 70 || index == 72 || index == 73) {
                statusText = new StringBuffer().append(bonusCount).append(" ").append(new String(textTable[index])).toString();
            } else {
                statusText = new String(textTable[index]);
            }
            GameCanvas.difficulty3 = who;
            popupTimer = 10;
            // Damage popups (index 69) always use position slot 3, whichever fighter they belong
            // to.
            if (index == 69) {
                GameCanvas.difficulty3 = 3;
            }
        }
    }

    public final void drawSelectScreen() {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(2302838);
        graphics.fillRect(0, 30, 176, 48);
        graphics.fillRect(0, 128, 176, 48);
        graphics.setColor(8816262);
        graphics.drawString(new String(textTable[83]), 88, 187, 17);
        graphics.setColor(8816262);
        graphics.fillRect(63, 207, 50, 2);
        if (animCounter > 0) {
            graphics.setColor(0xffffff);
            // animCounter runs 0..11, so 11 fills all 50 px.
            graphics.fillRect(63, 207, (50 * animCounter) / 11, 2);
        }
        bodyController.playAnimation(14);
        bodyController.drawFrames(88, 110, false);
        try {
            // Each portrait image is loaded once and kept in slots 38 and 39. A load failure is
            // only logged, and the screen is still drawn.
            if (spriteImages[38] == null) {
                loadImage("/SPRITE.pak", 38, fighterSprites[actorHeights[0]], 0, 1);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("1111 : ").append(ex).toString());
        }
        bodyController.playAnimation(15);
        actorIndex = actorHeights[0];
        bodyController.setFrameOffset(actorIndex);
        // The palette is capped at 1.
        bodyController.palette = actorXs[0] > 1 ? 1 : actorXs[0];
        bodyController.drawFrames(0, 8, false);
        currentName = textTable[37 + actorIndex];
        drawString(new String(currentName).toUpperCase(), 0, 10, 86, 6);
        try {
            if (spriteImages[39] == null) {
                loadImage("/SPRITE.pak", 39, fighterSprites[actorHeights[1]], 0, 1);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("222 : ").append(ex).toString());
        }
        bodyController.playAnimation(16);
        auxIndex = actorHeights[1];
        bodyController.setFrameOffset(auxIndex);
        if (autoPlay2 || (pauseTicks == 1 && bonusActive)) {
            bodyController.palette = lastLevel;
        } else {
            bodyController.palette = actorXs[1] > 1 ? 1 : actorXs[1];
        }
        bodyController.drawFrames(176, 212, false);
        currentName = textTable[37 + auxIndex];
        drawString(new String(currentName).toUpperCase(), 0, 166, 184, 10);
        currentName = textTable[44 + actorYs[0]];
        wrapText(currentName, 1, 110, 60);
        drawBytesAligned(barPixels, barWidth, 1, 121, 52, 3);
        currentName = textTable[44 + actorYs[1]];
        wrapText(currentName, 1, 110, 60);
        drawBytesAligned(barPixels, barWidth, 1, 55, 150, 3);
        currentName = null;
        System.gc();
    }

    public final void beginProgress(int messageIndex) {
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        drawProgressBar(messageIndex);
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
        actorPool[slot] = owner;
        effectAnimId[slot] = animId;
        // Flag 1 takes the owner's animation data and palette, so owner must be non-null whenever
        // flag 1 is set.
        if ((effectFlags[slot] & 1) != 0) {
            effectBoxes[slot].animData = owner.frames.animData;
            effectBoxes[slot].palette = owner.frames.palette;
        } else {
            effectBoxes[slot].animData = emptyBoxes;
        }
        if (owner != null) {
            effectBoxes[slot].mirrored = owner.frames.mirrored;
            // Callers pass X velocity as seen by a left-facing owner; it is negated here for an
            // owner facing right.
            if (!owner.facingLeft) {
                effectVelX[slot] *= -1;
            }
        }
        effectBoxes[slot].playAnimation(startAnim);
        // Non-looping, so an effect without bit 4 is freed once its animation finishes.
        effectBoxes[slot].loop = false;
        return slot;
    }

    public final void updateEffects() {
        for (int slot = 0; slot < 12; slot++) {
            if (effectFlags[slot] == 0) {
                continue;
            }
            // In these modes effects are only drawn. They do not move, expire or collide.
            if (gameMode == 2 || gameMode == 3 || gameMode == 50 || gameMode == 64) {
                if (direction != 31 && direction != 32) {
                    effectBoxes[slot].drawFrames(effectX[slot], effectY[slot], true);
                }
            } else {
                // Flag 2 effects move only while actors[0].inputCursor is negative.
                if ((effectFlags[slot] & 2) != 0 && actors[0].inputCursor < 0) {
                    effectX[slot] += effectVelX[slot];
                    effectY[slot] += effectVelY[slot];
                } else if ((effectFlags[slot] & 0x400) != 0) {
                    // Pins the effect halfway across distance from the leftmost fighter, at ground
                    // height 173.
                    actorIndex = distance / 2;
                    actorIndex += actors[0].posX > actors[1].posX ? actors[1].posX : actors[0].posX;
                    effectX[slot] = actorIndex;
                    effectY[slot] = 173;
                } else if ((effectFlags[slot] & 0x100) != 0) {
                    effectX[slot] += effectVelX[slot];
                    effectY[slot] += effectVelY[slot];
                    actorPoolAlt[slot].posX += effectVelX[slot];
                    actorPoolAlt[slot].posY += effectVelY[slot];
                    // The target stops moving sideways within 30 px of either screen edge.
                    if (actorPoolAlt[slot].posX <= scrollX + 30 || actorPoolAlt[slot].posX >= (scrollX + 176) - 30) {
                        effectVelX[slot] = 0;
                    }
                    if (actorPoolAlt[slot].posY < 68) {
                        effectVelY[slot] = 0;
                    }
                    // A fury effect ends on one of three conditions: the round time runs out
                    // (never when lives is 4), the target's health reaches 0, or the target's
                    // chargeCounter reaches the owner's abilityFlags[3]. Both fighters are then
                    // returned to fixed states. A kill adds 3000 to the owner player's actorKinds
                    // and actorStates and marks the score for redraw.
                    if (lives != 4 && roundTimer <= 0 || actorPoolAlt[slot].health <= 0 || actorPoolAlt[slot].chargeCounter >= actorPool[slot].abilityFlags[3]) {
                        System.out.println("FX_FLAG_TARGETING : fury finished");
                        effectFlags[slot] = 0;
                        actorPoolAlt[slot].setState(actorPoolAlt[slot].stateIds[5]);
                        actorPool[slot].setState(actorPool[slot].stateIds[1]);
                        if (actorPoolAlt[slot].health <= 0) {
                            actorKinds[actorPool[slot].playerIndex] += 3000;
                            actorStates[actorPool[slot].playerIndex] += 3000;
                            dirtyFlags |= 0x100;
                        }
                    }
                } else if ((effectFlags[slot] & 0x200) != 0) {
                    actorPoolAlt[slot].posX += effectVelX[slot];
                    actorPoolAlt[slot].posY += effectVelY[slot];
                    if (actorPoolAlt[slot].posY < 108) {
                        effectVelY[slot] = 0;
                    }
                    if (lives != 4 && roundTimer <= 0 || actorPoolAlt[slot].health <= 0 || actorPoolAlt[slot].chargeCounter >= actorPool[slot].abilityFlags[3]) {
                        System.out.println("FX_FLAG_TARGETING_GROUND : fury finished");
                        if (lives != 4 && roundTimer <= 0) {
                            System.out.println("time finished");
                        }
                        if (actorPoolAlt[slot].health <= 0) {
                            System.out.println("life finished");
                        }
                        if (actorPoolAlt[slot].chargeCounter >= actorPool[slot].abilityFlags[3]) {
                            System.out.println("hurt finished");
                        }
                        effectFlags[slot] = 0;
                        actorPoolAlt[slot].setState(actorPoolAlt[slot].stateIds[5]);
                        actorPool[slot].setState(actorPool[slot].stateIds[1]);
                        if (actorPoolAlt[slot].health <= 0) {
                            actorKinds[actorPool[slot].playerIndex] += 3000;
                            actorStates[actorPool[slot].playerIndex] += 3000;
                            dirtyFlags |= 0x100;
                        }
                    }
                }
                // Gravity is applied every tick for flag 8, but only on even ticks for flag 0x10,
                // which halves its pull. The && binds before ||.
                if ((effectFlags[slot] & 8) != 0 || (effectFlags[slot] & 0x10) != 0 && (tickCount & 1) == 0) {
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
                // only exits on the left add to leftExitCount.
                if (effectX[slot] < scrollX) {
                    if ((effectFlags[slot] & 0x40) != 0 && (effectFlags[slot] & 0x80) == 0) {
                        effectBoxes[slot].playAnimation(effectAnimId[slot]);
                        effectVelX[slot] *= -1;
                        effectFlags[slot] |= 0x80;
                        actorPool[slot].playerSlot = 1;
                    } else {
                        effectFlags[slot] = 0;
                        leftExitCount++;
                    }
                } else if (effectX[slot] > scrollX + 176) {
                    if ((effectFlags[slot] & 0x40) != 0 && (effectFlags[slot] & 0x80) == 0) {
                        effectBoxes[slot].playAnimation(effectAnimId[slot]);
                        effectVelX[slot] *= -1;
                        effectFlags[slot] |= 0x80;
                        actorPool[slot].playerSlot = 1;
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
                    effectBoxes[slot].drawFrames(effectX[slot], effectY[slot], true);
                    if ((effectFlags[slot] & 4) == 0) {
                        if (effectBoxes[slot].finished) {
                            effectFlags[slot] = 0;
                        }
                    } else {
                        // Two opposing colliding effects cancel or reflect each other
                        for (int other = slot + 1; other < 12; other++) {
                            // Each pair is tested once, from the lower slot. Effects moving the
                            // same way are skipped, but a zero X velocity makes the product zero,
                            // so a still effect counts as opposing. The break lets a slot resolve
                            // at most one collision per tick.
                            if ((effectFlags[other] & 4) == 0 || (effectVelX[slot] * effectVelX[other]) > 0 || findHitBox(effectBoxes[slot], effectBoxes[other]) == -1) {
                                continue;
                            }
                            // A reflecting effect (0x40) turns back every time it collides. Any
                            // other effect loses bit 4, plays its end animation and stops, and is
                            // then freed once that animation finishes.
                            if ((effectFlags[slot] & 0x40) != 0) {
                                effectBoxes[slot].playAnimation(effectAnimId[slot]);
                                effectVelX[slot] *= -1;
                                effectFlags[slot] |= 0x80;
                                actorPool[slot].playerSlot = 1;
                            } else {
                                effectFlags[slot] &= ~4;
                                effectBoxes[slot].playAnimation(effectAnimId[slot]);
                                effectVelX[slot] = 0;
                                effectVelY[slot] = 0;
                            }
                            if ((effectFlags[other] & 0x40) != 0) {
                                effectBoxes[other].playAnimation(effectAnimId[other]);
                                effectVelX[other] *= -1;
                                effectFlags[other] |= 0x80;
                                actorPool[other].playerSlot = 1;
                                break;
                            }
                            effectFlags[other] &= ~4;
                            effectBoxes[other].playAnimation(effectAnimId[other]);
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
        actorIndex = 0;
        for (; actorIndex < 12; actorIndex++) {
            effectFlags[actorIndex] = 0;
        }

    }

    /**
     * Checks la's boxes against la1's boxes for overlap, each box given by a centre and
     * half-sizes. Strict less-than means boxes that only touch edges do not count. Returns the
     * polyType of la's first overlapping box.
     */
    public final int findHitBox(AnimPlayer la, AnimPlayer la1) {
        // Loop counters live in the instance fields actorIndex, auxIndex, scratchValue and tempD,
        // so a caller must not keep its own values in them across this call.
        actorIndex = 0;
        for (; actorIndex < la.polyCount; actorIndex++) {
            auxIndex = 0;
            for (; auxIndex < la1.rectCount; auxIndex++) {
                scratchValue = la.polyX[actorIndex] - la1.rectX[auxIndex];
                if (scratchValue < 0) {
                    scratchValue *= -1;
                }
                tempD = la.polyY[actorIndex] - la1.rectY[auxIndex];
                if (tempD < 0) {
                    tempD *= -1;
                }
                if (scratchValue < la.polyHalfW[actorIndex] + la1.rectHalfW[auxIndex]
                        && tempD < la.polyHalfH[actorIndex] + la1.rectHalfH[auxIndex]) {
                    return la.polyType[actorIndex];
                }
            }

        }

        return -1;
    }

    /**
     * Stops at the first hit, so the result is only ever 0 or 1. The hit effect loses bit 4 and
     * stops.
     */
    public final int countHits(AnimPlayer la) {
        int count = 0;
        int slot = 0;
        for (; slot < 12; slot++) {
            if (effectFlags[slot] == 0) {
                continue;
            }
            if ((effectFlags[slot] & 4) == 0) {
                continue;
            }
            if (findHitBox(la, effectBoxes[slot]) == -1) {
                continue;
            }
            count++;
            effectFlags[slot] &= ~4;
            effectBoxes[slot].playAnimation(effectAnimId[slot]);
            effectVelX[slot] = 0;
            effectVelY[slot] = 0;
            setSpriteState(4, 1, 100, 10);
            break;
        }

        return count;
    }

    public final int countGroundHits(AnimPlayer la) {
        int count = 0;
        int slot = 0;
        for (; slot < 12; slot++) {
            if (effectFlags[slot] == 0) {
                continue;
            }
            if ((effectFlags[slot] & 4) == 0) {
                continue;
            }
            if (findHitBox(la, effectBoxes[slot]) == -1) {
                continue;
            }
            int diff;
            // An effect still on animation 0 whose first box sits at or above la's first box is
            // not counted. It switches to animation 1, gets end animation 4 and keeps its
            // collision bit.
            if ((diff = effectBoxes[slot].rectY[0] - la.polyY[0]) <= 0 && effectBoxes[slot].animIndex == 0) {
                effectBoxes[slot].playAnimation(1);
                effectAnimId[slot] = 4;
                break;
            }
            count++;
            effectFlags[slot] &= ~4;
            effectBoxes[slot].playAnimation(effectAnimId[slot]);
            effectVelX[slot] = 0;
            effectVelY[slot] = 0;
            setSpriteState(4, 1, 100, 10);
            break;
        }

        return count;
    }

}
