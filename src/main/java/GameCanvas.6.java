import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  public static int auxValue;
  public static Graphics graphics = null;
  public static boolean autoRepeat = false;
  public static int dirtyFlags = 0;
  public static AnimPlayer bodyController = new AnimPlayer();
  public static AnimData baseAnim = new AnimData();
  public static AnimPlayer baseController = new AnimPlayer();
  public static AnimData effectAnim = new AnimData();
  public static Fighter[] actors = new Fighter[2];
  public static int[] actorStates = new int[2];
  public static int auxCounter;
  public static boolean hardMode = false;
  public static int pendingAction = -1;
  public static int phase = 0;
  public static byte flagByte;
  public static boolean trackingEnabled = false;
  public static int chargeMode = -1;
  public static boolean bonusRound = false;
  public static boolean bonusActive = false;
  public static boolean[] achievements = new boolean[9];
  public static boolean canDrop = false;
  public static String[] highScoreNames = new String[10];
  public static int[] highScores = new int[10];
  public static byte[] highScoreTier = new byte[10];
  public static String[] itemDescriptions = new String[10];
  public static char[] itemSymbols = new char[10];
  public static byte[] itemCounts = new byte[10];
  public static int elapsedSeconds = 0;
  public static int eventArg = 0;
  public static int eventTick = 0;
  public static int elapsedFrames = 0;
  public static int charCount = 0;
  public static int cameraX = 0;
  public static InputStream resourceStream;
  public static short[][] fontMetrics;
  public static byte[][] textTable;
  public static byte[][] dataTable;
  public int actorIndex;
  public int auxIndex;
  public static byte gameMode;
  public static byte[] buffer2;

  public static final void checkAchievement(int eventFlags, int value, int stage, boolean success, Fighter fighter) {
    if (!trackingEnabled) {
      return;
    }
    // Only the low three bits of the event flags take part in the checks below.
    eventFlags &= 7;
    clearKeys();
    if (bonusRound) {
      if (stage != 0 || pendingAction != -1) {
        return;
      }
      if (eventFlags == 1 && chargeMode == 0 && actors[0].stateId == actors[0].stateTable[19]) {
        achievements[0] = true;
        return;
      }
      if (eventFlags == 2 && chargeMode == 1 && actors[0].stateId == actors[0].stateTable[20]) {
        achievements[1] = true;
        return;
      }
      if (chargeMode == 2 && actors[0].recentAttacks[1] == 131072) {
        achievements[2] = true;
        return;
      }
      if (chargeMode == 3) {
        if (eventFlags == 4) {
          achievements[3] = true;
          return;
        }
        // In charge mode 3, any event other than 4 resets the player's meter to 50 so the attempt
        // can be repeated.
        actors[0].meter = 50;
        return;
      }
      if (chargeMode == 4) {
        if (success) {
          achievements[4] = true;
          return;
        }
        actors[0].meter = 100;
        dirtyFlags |= 4;
        return;
      }
    } else if (bonusActive) {
      if (stage == 1 && chargeMode == 0) {
        achievements[5] = true;
        return;
      }
      if (fighter == actors[0] && chargeMode == 1) {
        achievements[6] = true;
        return;
      }
      if (fighter == actors[0] && chargeMode == 2) {
        achievements[7] = true;
        return;
      }
      if (actors[1].meter <= 50 && chargeMode == 3) {
        achievements[8] = true;
        return;
      }
    }
  }

  public static final void advanceTurn() {
    if (bonusRound || !bonusActive) {
      return;
    }
    if (chargeMode == 1) {
      actors[0].hopFlag = 0;
      actors[0].blockFlag = 0;
      actors[0].strikeFlag = 0;
      actors[0].sweepFlag = 0;
      actors[0].lowFlag = 0;
      actors[0].grabFlag = 0;
      actors[0].throwFlag = 0;
      actors[0].jumpFlag = 0;
      actors[0].knockDir = 0;
      // Places the opponent at a fixed offset of 126 from cameraX.
      actors[1].posX = cameraX + 138 - 12;
      canDrop = true;
    } else if (chargeMode == 3) {
      // With fighter null and stage 0, this call can only pass the opponent-meter check for
      // achievement 8.
      checkAchievement(0, actors[1].meter, 0, false, null);
    }
  }

  public final void drawLabels(int leftTextId, int rightTextId) {
    // Resets the clip to the full 176x220 screen, since earlier drawing may have narrowed it.
    graphics.setClip(0, 0, 176, 220);
    if (leftTextId != -1) {
      String text = new String(textTable[leftTextId]);
      // Title-cases the label. The text must not be empty, or charAt(0) throws.
      String label = String.valueOf(text.charAt(0)).toUpperCase() + text.substring(1).toLowerCase();
      // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, so the two labels hug opposite edges.
      drawString(label, 1, 5, 217 - fontMetrics[1][1], 20);
    }
    if (rightTextId != -1) {
      String text = new String(textTable[rightTextId]);
      String str = String.valueOf(text.charAt(0)).toUpperCase() + text.substring(1).toLowerCase();
      if (gameMode == 66) {
        drawString(str, 1, 171, 217 - fontMetrics[1][1] + 3, 24);
      } else {
        drawString(str, 1, 171, 217 - fontMetrics[1][1], 24);
      }
    }
  }

  public final void drawSoftKeys(boolean showLeft, boolean showRight) {
    graphics.setClip(0, 9 - 1, 176, 220 - 8);
    graphics.setColor(0);
    graphics.fillRect(0, 216 - 12, 25, 16);
    graphics.fillRect(151, 216 - 12, 25, 16);
    bodyController.playAnimation(18);
    bodyController.mirrored = true;
    if (showLeft) {
      graphics.fillRect(0, 216 - 12, 25, 16);
      bodyController.drawFrames(8, 216 - 12, false);
    }
    if (showRight) {
      graphics.fillRect(151, 216 - 12, 25, 16);
      bodyController.setFrameOffset(1);
      bodyController.drawFrames(156, 216 - 12, false);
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
  public final void loadTables() {
    actorIndex = 0;
    while (actorIndex < 10) {
      buffer2 = textTable[132 + actorIndex];
      highScoreNames[actorIndex] = new String(textTable[122 + actorIndex]);
      int i1 = 100000;
      auxIndex = 0;
      while (auxIndex < 6) {
        // Digits are read as ASCII from most to least significant, so "012345" adds 12345. The sum
        // uses +=, so it relies on the score slots starting at zero; a second call would add the
        // digits again.
        highScores[actorIndex] += i1 * (buffer2[auxIndex] - 48);
        i1 /= 10;
        auxIndex += 1;
      }
      highScoreTier[actorIndex] = (byte) (textTable[142 + actorIndex][0] - 48);
      itemDescriptions[actorIndex] = new String(highScoreNames[actorIndex]);
      itemCounts[actorIndex] = highScoreTier[actorIndex];
      // Gives symbols 10 down to 1, so slot 0 has the highest key, matching the descending order
      // findRankByKey expects.
      itemSymbols[actorIndex] = (char) (10 - actorIndex);
      actorIndex += 1;
    }
    buffer2 = null;
    System.gc();
  }

  /**
   * Splits elapsedSeconds into hours, minutes and seconds: 3725 gives eventArg 1, eventTick 2,
   * elapsedFrames 5.
   */
  public final void splitTime() {
    int i1 = elapsedSeconds;
    eventArg = i1 / 3600;
    i1 -= eventArg * 3600;
    eventTick = i1 / 60;
    i1 -= eventTick * 60;
    elapsedFrames = i1;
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
   * Same search as findRankByScore, run over itemSymbols instead of the scores.
   */
  public final boolean findRankByKey(int key) {
    charCount = 0;
    if (key != 0) {
      actorIndex = 0;
      while (actorIndex < 10) {
        if (key > itemSymbols[actorIndex]) {
          charCount = actorIndex;
          return true;
        }
        if (key == itemSymbols[actorIndex] && actorIndex < 10 - 1) {
          charCount = actorIndex;
          actorIndex += 1;
          return true;
        }
        actorIndex += 1;
      }
    }
    return false;
  }

  /**
   * Assumes highScores is sorted highest first. On success the slot to take is left in charCount.
   * A score of 0 never ranks. A tie takes the tied slot, except on the last slot, where a tie
   * returns false.
   */
  public final boolean findRankByScore(int score) {
    charCount = 0;
    if (score != 0) {
      actorIndex = 0;
      while (actorIndex < 10) {
        if (score > highScores[actorIndex]) {
          charCount = actorIndex;
          return true;
        }
        if (score == highScores[actorIndex] && actorIndex < 10 - 1) {
          charCount = actorIndex;
          actorIndex += 1;
          return true;
        }
        actorIndex += 1;
      }
    }
    return false;
  }
}
