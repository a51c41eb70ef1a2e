/**
 * Fighter models one side of a two-fighter match: its action flags, position, health, meter and
 * guard values, and a bytecode state machine. Each update runs a block of scriptBytes for the
 * current state through runScript, whose conditional jumps ask evaluateConditions about flags,
 * timers and the opponent. Contacts found by collideBoxes with applyHit, or made by opcode 42,
 * pass through registerHit into actionCode, which update applies through takeFullHit or
 * takeGuardedHit. Human sides fill the action flags in readKeys or applyTrainingAction, and CPU
 * sides in chooseAiAction by walking advanceAI. The two fighters reach each other through opponent
 * and share GameCanvas statics and the two static popup flags.
 */
public final class Fighter {

    /**
     * Each action flag is 1 while its input or AI leaf asks for the action and 0 otherwise.
     * readKeys, applyTrainingAction, performLessonAttack and the advanceAI leaves set them,
     * evaluateConditions tests 22 to 58 read them, and reset, setState for CPU sides and the end
     * of update clear them in bulk.
     */
    public byte towardFlag;
    public byte blockFlag;
    public byte upFlag;
    public byte kickFlag;
    public byte lowFlag;
    public byte downFlag;
    public byte throwFlag;
    public byte jumpFlag;
    public byte fireFlag;
    public byte rushFlag;
    public byte tauntFlag;

    /**
     * The masks are the keyState bits that readKeys tests for each action, and these starting
     * values equal setKeyLayout(0). They also serve as canonical codes: recentInputs stores them,
     * and setKeyPattern casts them into inputKeys for comparison.
     */
    public int leftMask = 2048;
    public int rightMask = 8192;
    public int upMask = 512;
    public int lowMask = 256;
    public int kickMask = 1024;
    public int downMask = 32768;
    public int jumpMask = 16384;
    public int throwMask = 65536;
    public int fireMask = 4096;
    public int rushMask = 131072;
    public int tauntMask = 262144;
    /**
     * keyLayout is set by setKeyLayout. When it is nonzero, readKeys stops accepting the secondary
     * keyState bits 1, 2, 4, 8 and 16 for up, down, away, toward and fire.
     */
    public int keyLayout = 0;
    /**
     * historyChanged is true only for the update in which readKeys pushed a new entry onto
     * recentInputs, so opcode 37 grades a key press once rather than on every update while it
     * stays held.
     */
    public boolean historyChanged = false;
    /**
     * The two items are one-shot. dropFirstItem and dropSecondItem clear these flags, and only
     * reset(true) restores them, together with frames.clearSkips.
     */
    public boolean hasFirstItem = true;
    public boolean hasSecondItem = true;
    /**
     * lastDamage and comboHits describe this fighter's own attacks. takeFullHit, running on the
     * defender, sets them on the attacker, and opcode 46 in the defender's script pays a combo
     * bonus from them and zeroes both.
     */
    public int lastDamage = 0;
    public int comboHits = 0;
    /**
     * onHitHoldTimers are set on the attacker by opcode 15. After each applied hit, update copies
     * them into the defender's holdTimers, where opcode 44 adds one of them to frameDelay.
     */
    public byte[] onHitHoldTimers = new byte[2];
    /**
     * Both flags are static, so the two fighters share them. tauntPopupShown is raised by opcode 3
     * when it enters stateIds[17] and cleared by setState when the fighter leaves that state, and
     * firstAttackPopupQueued holds back popup 66 in the meantime.
     */
    public static boolean tauntPopupShown = false;
    public static boolean firstAttackPopupQueued = false;
    /**
     * cooldown and accumDamage measure hits taken in quick succession. takeFullHit restarts the
     * 100-frame cooldown on each hit and turns a running total above 50 into dizzyFlag 1.
     */
    public int cooldown = 0, accumDamage = 0;
    /**
     * These are scratch fields shared across methods. collideBoxes, canCounter,
     * updatePosition, drawTimerBar and others all write them, so a value in tempA..tempF does not
     * survive a call to another method.
     */
    public int tempA, tempB, tempC, tempD, tempE, tempF;
    /**
     * dizzyFlag blocks counters in registerHit and passes test 4 outside the tutorial.
     * dashDirection is +1 or -1 for a forward or back double tap and 0 otherwise. stanceIndex is
     * compared with 1, 2 and 3 by tests 47 to 49. shotReflected gates counters, guard tests 22 and
     * 24 and training option 8. aiSignal 1 is the AI's counter answer, and test 23 checks for 2.
     * roundResult 1 to 3 feeds tests 15 to 17, and idleTimer 0 passes test 59.
     */
    public int dizzyFlag, dashDirection, stanceIndex, shotReflected, aiSignal, roundResult, idleTimer;
    /**
     * hitStreak is raised by opcode 36, set by opcode 48 and cleared by reset. Test 62 passes when
     * it equals 5 and the animation has finished.
     */
    public int hitStreak;
    /**
     * The defender's hit handlers write attackResult on the attacker: 1 for a full hit and 2 for a
     * guarded one. setState logs it into historyBuffer when stateFlags bit 128 is set and then
     * clears it, so tests 8 and 9 only see results from the current state.
     */
    public int attackResult;
    /**
     * lastHitFrame holds the opponent's frames.prevFrame from the last applied hit, and update
     * refuses another hit while the two match. The attacker's drawSprite zeroes this field when
     * the attacker's frameTick is 0.
     */
    public int lastHitFrame;
    /**
     * outcome is compared only with 1 and 2, by tests 70 and 71.
     */
    public int outcome;
    /**
     * playerIndex, 0 or 1, selects this fighter's score slot and its dirtyFlags bits: 1 or 2 after
     * a health change and 4 or 8 after a meter change.
     */
    public int playerIndex;
    /**
     * actionCode is the pending hit built by registerHit, and 0 means none. update applies it when
     * it is positive and clears it again in the same update.
     */
    public int actionCode;
    /**
     * direction is set by opcode 54 and raised by one with opcode 55.
     */
    public int direction = 0;
    /**
     * furyDamageTaken totals the damage this fighter took from repeated opcode 43 steps. Opcode 16
     * in the opponent's script zeroes it before starting the sequence.
     */
    public int furyDamageTaken;

    /**
     * meter runs from 0 to 100 and is capped at 100 wherever it rises. Opcode 35 can leave it at
     * -1 for the rest of an update, and the end of update turns that back into 0.
     */
    public int meter = 0;
    public Fighter opponent;


    /**
     * health starts at 100 and can fall below 0. takeFullHit, takeGuardedHit and opcode 43 lower
     * it, but only outside the tutorial, and reset never restores it.
     */
    public int health = 100;
    /**
     * guardHealth matters only when abilityFlags[0] is set. Hits wear it down, the second item
     * drops at 0 or below, and reset(true) restores it to 50.
     */
    public int guardHealth = 50;
    /**
     * clashPoints gains 3 or 1 per clash round in resolveRound and checkRoundEnd, and beginClash
     * zeroes it for both sides.
     */
    public int clashPoints;
    /**
     * chargeLevel -1 means not charging. Opcode 35 builds it from meter and opcode 52 sets it
     * directly. registerHit and reset(true) return it to -1, and tests 51 to 58 compare it with
     * 25, 50 and 100.
     */
    public int chargeLevel = -1;

    /**
     * This is the input log, newest first: recentInputs[0] is the latest input as a canonical
     * mask, 0 for a release, and recentInputTimes holds its tickTime stamp.
     */
    public int[] recentInputs = new int[5];
    public long[] recentInputTimes = new long[5];

    /**
     * hitboxX and hitboxY are the contact point used to place hit sprites and dropped items.
     * collideBoxes, registerHit in stateIds[13] and opcode 43 set them. update zeroes them at the
     * end of each update outside stateIds[13], and inside it right after a pending hit.
     */
    public int hitboxX;
    public int hitboxY;
    /**
     * patternLength mirrors inputKeys.length after setKeyPattern and bounds the icon loop in
     * drawTimerBar.
     */
    private int patternLength = 0;
    /**
     * upDoubleTapStep is 0 when idle. It becomes 2 once readKeys sees up, release, up within 1200
     * tickTime units, and 1 after test 30 has consumed that double tap.
     */
    public int upDoubleTapStep = 0;

    /**
     * strikeScores is static and indexed by strike level minus 1, like damageTable and pushTable.
     */
    public static int[] strikeScores = {30, 90, 150, 210};

    /**
     * clashResult is 0 outside a clash, plus or minus 1 after a round and plus or minus 2 after
     * the third. setState resets it to 0, and tests 65 to 69 read it.
     */
    public int clashResult;

    /**
     * velocity is relative to facing: it is kept as given when facingRight is set and negated
     * otherwise. The call is ignored entirely while knockedBack is set, which updatePosition
     * clears once the fighter has stopped on the ground.
     */
    public final void setVelocity(int velocity, int verticalVelocity) {
        if (knockedBack) {
            return;
        }
        this.velocityX = velocity;
        if (!this.facingRight) {
            this.velocityX *= (-1);
        }
        this.velocityY = verticalVelocity;
        // A positive verticalVelocity also lifts posY by one pixel, so a grounded fighter at 168
        // moves to 167. updatePosition's airborne branch only runs below 168, so it then starts
        // integrating the jump.
        if (verticalVelocity > 0) {
            this.posY--;
        }
    }

    /**
     * cpuControlled switches this side from keys to the AI. canCounter then asks chooseAiAction,
     * beginChallenge gives this side cpuAnswerTick, and update and setState clear its action
     * flags.
     */
    public boolean cpuControlled = false;
    /**
     * needsRefresh tells update and setState to drop the action flags at their next chance. AI
     * leaves set it true for one-shot actions and false for actions held until aiDelay reaches 0,
     * and registerHit and reset set it true.
     */
    public boolean needsRefresh = false;

    /**
     * aiState is the current advanceAI node, and -1 means no walk is in progress. aiDelay counts
     * the chooseAiAction calls still to be skipped, with -1 meaning none. aiGoal picks the root of
     * the next walk, and aiBias is added to the odds of every leaf.
     */
    public int aiState = -1;
    public int aiDelay = -1;
    public int aiGoal = 0;
    public int aiBias = 0;

    /**
     * facingRight decides the sign applied by setVelocity, the mirroring of pattern keys and
     * sprite offsets, and which of the left and right masks readKeys treats as toward.
     */
    public boolean facingRight = false;
    /**
     * posX and posY are stage positions in pixels. posY 168 is the ground line, and smaller values
     * are higher. updatePosition keeps posX at least 15 px inside the 176-px view that starts at
     * scrollX, and within 0 to 320.
     */
    public int posX;
    public int posY;
    /**
     * velocityX is in stage direction, positive toward larger posX. velocityY is positive upward,
     * because updatePosition subtracts it from posY, and it loses 3 on each airborne update.
     */
    public int velocityX;
    public int velocityY;

    /**
     * knockedBack is set when a landing opponent bumps this fighter. While it holds, setVelocity
     * does nothing, and updatePosition clears it once ground friction has stopped the fighter.
     */
    public boolean knockedBack = false;
    public boolean stateJustEntered = true;
    /**
     * stateId indexes scriptTable. stateFlags collects the bits set by the state's opcode 9 and is
     * zeroed by every setState, so its bits only describe the current state.
     */
    public int stateId = 0;
    public int stateFlags = 0;

    /**
     * archetype is written by opcode 8, and the AI roots in advanceAI branch on the opponent's
     * archetype.
     */
    public int archetype = 0;
    /**
     * stateIds maps 21 role slots to script state numbers. Opcode 2 fills the slots, and the hit
     * handlers, the clash and taunt code and opcodes 12, 13, 16, 17 and 43 send fighters to roles
     * by slot number.
     */
    public int[] stateIds = new int[21];


    public AnimPlayer frames = null;

    /**
     * frameTimer is set by opcode 10 and drops by 1 per update until it reaches -1. Tests 1 and 2
     * split on it, test 60 needs it positive, and drawTimerBar draws a value of 60 as the full
     * 74-px bar.
     */
    public int frameTimer = 0;
    /**
     * cpuAnswerTick is the frameIndex at which checkRoundEnd awards the CPU side its clash round.
     * beginChallenge sets it two ticks before the deadline.
     */
    public int cpuAnswerTick = 0;

    /**
     * heldSlot is an effect slot bound to this fighter, or -1 for none. registerHit frees it.
     * While this fighter holds one, the opcode 43 sequence it runs against the opponent does not
     * end by the furyDamageTaken total.
     */
    public int heldSlot = -1;

    /**
     * holdTimers are copied from the attacker's onHitHoldTimers after a hit; on the attacker,
     * takeGuardedHit sets holdTimers[1] to 2, 4 or 6. Opcode 44 adds one of them to frameDelay,
     * and setState zeroes both.
     */
    public byte[] holdTimers = new byte[2];


    /**
     * cancelNextFlash suppresses exactly one setFlash. registerHit arms it when a charge that
     * stood at exactly 100 is interrupted.
     */
    public boolean cancelNextFlash = false;
    /**
     * keyMatchResult is 1 after a correct pattern key and -1 after a wrong one or a timeout, and
     * opcode 53 can set it directly. Tests 18 and 19 read its sign.
     */
    public int keyMatchResult = 0;

    /**
     * After setKeyPattern, inputKeys holds the key pattern as mask values. inputCursor is the
     * index of the next expected key, and a negative cursor hides the timer bar and skips matching
     * in opcode 37.
     */
    public char[] inputKeys = new char[10];
    public int inputCursor = -1;
    /**
     * Opcode 14 sets or clears inControl, and it is also cleared when an opcode 43 sequence ends
     * and by reset(true). While it is set, updatePosition returns at once, so the fighter neither
     * moves nor falls.
     */
    public boolean inControl = false;


    /**
     * bumped marks that this fighter has already knocked its opponent back during the current
     * airborne phase. Landing clears it, and while either fighter has it set, the grounded push
     * rules are skipped.
     */
    public boolean bumped = false;
    /**
     * abilityFlags slots read here: 0 enables guardHealth and dropSecondItem, 1 enables
     * dropFirstItem, 2 is the damage of each opcode 43 step, and 3 is the furyDamageTaken total that
     * ends it.
     */
    public byte[] abilityFlags;
    /**
     * damageTable is read on the attacker and indexed by strike level minus 1, so levels 1 to 4
     * need four entries.
     */
    public byte[] damageTable;

    /**
     * The pushTable values are facing-relative speeds, passed to setVelocity on whichever fighter
     * takes the push.
     */
    public byte[][] pushTable;
    /**
     * aiOdds holds one base percentage per AI leaf action: [0] up, [1] low, [2] kick, [3] block,
     * [4] toward, [5] back dash, [6] forward dash, [7] jump, [8] fire, [9] down, [10] throw, [11]
     * rush and [12] taunt, so it needs 13 entries. Leaf 75's block uses a fixed 40 instead.
     */
    public byte[] aiOdds;
    /**
     * scriptBytes holds the bytecode of every state. scriptTable[stateId] gives the state's start
     * offset, followed by the lengths of its enter, per-frame and exit blocks, in that order.
     */
    public byte[] scriptBytes;
    public short[][] scriptTable;
    /**
     * scriptPos is the read cursor shared by runScript, evaluateConditions and readOperands.
     * scriptMode is 0 before the enter block has run, 1 afterwards, and 2 only while the exit
     * block runs.
     */
    public int scriptPos = 0;
    public int scriptMode = 0;
    /**
     * scriptArgs receives the decoded operands of the current opcode; opcode 24 uses the most,
     * five.
     */
    public int[] scriptArgs = new int[7];
    /**
     * flagWords holds the three 32-bit condition masks of the jump being evaluated.
     */
    public int[] flagWords = new int[3];


    /**
     * The constructor only allocates frames. scriptTable, scriptBytes, abilityFlags, damageTable,
     * pushTable and aiOdds start null and must be assigned before update or a hit handler reads
     * them, and the two fighters must be linked to each other through opponent.
     */
    public Fighter() {
        this.frames = new AnimPlayer();
    }

    public final void awardFirstAttack() {
        // This runs at most once per opponent until reset(true) clears firstAttackScored. The first call
        // marks the opponent and awards it 450, unless this fighter already has firstAttackScored or
        // tutorialRunning is set.
        if (!this.opponent.firstAttackScored) {
            // Here opponent is the attacker. Because the attacker is marked before the award, the
            // bonus goes only to the first fighter to land a hit. If B has already hit A,
            // B.firstAttackScored is set, so A's own first hit marks A but awards nothing.
            this.opponent.firstAttackScored = true;
            if (!this.firstAttackScored && !GameCanvas.tutorialRunning) {
                // While a stateIds[17] popup is up (tauntPopupShown), popup 66 is queued
                // instead, and setState shows it when the fighter leaves stateIds[17].
                if (!tauntPopupShown) {
                    GameCanvas.showPopup(this.opponent.playerIndex, 66);
                } else {
                    firstAttackPopupQueued = true;
                }
                GameCanvas.roundScores[this.opponent.playerIndex] += 450;
                GameCanvas.playerScores[this.opponent.playerIndex] += 450;
                GameCanvas.dirtyFlags |= 256;
            }
        }
    }

    // Applies a landed hit from the opponent to this fighter
    public final void takeFullHit() {
        // strikeIdx indexes damageTable, pushTable and the four-entry strikeScores, so the low
        // three actionCode bits must be 1 to 4 when this runs.
        int strikeIdx = (this.actionCode & 7) - 1;

        // The combo count and last damage live on the attacker, so that opcode 46, run later in
        // this defender's script, can pay out the whole combo at once. From the second consecutive
        // hit on, popup 68 is raised here.
        this.opponent.comboHits++;
        this.opponent.attackResult = 1;
        this.opponent.lastDamage = this.opponent.damageTable[strikeIdx];

        if (this.opponent.comboHits >= 2) GameCanvas.showPopup(this.opponent.playerIndex, 68);

        // awardFirstAttack runs on every full hit, and its flags limit it to one award until
        // reset(true).
        awardFirstAttack();

        if (!GameCanvas.tutorialRunning) {
            // strikeScores adds 30, 90, 150 or 210 by hit level. roundScores and playerScores always
            // receive the same amount, and dirtyFlags bit 256 follows every such change.
            GameCanvas.roundScores[this.opponent.playerIndex] += strikeScores[strikeIdx];
            GameCanvas.playerScores[this.opponent.playerIndex] += strikeScores[strikeIdx];
            GameCanvas.dirtyFlags |= 256;
        }

        // The first half of this test holds for every valid strike level, so every full hit shakes
        // the screen and plays a sound. Levels 1 and 2 outside stateIds[13] use sound 4, or sound
        // 6 when bit 64 is set, and heavier hits use sound 2. The defender's characters 1 and 6
        // replace 6 with 7 and 2 with 3.
        if ((this.actionCode & 7) >= 1 || this.stateId == this.stateIds[13]) {
            GameCanvas.startScreenShake(0);

            if ((this.actionCode & 7) <= 2 && this.stateId != this.stateIds[13]) {
                if ((this.actionCode & 64) != 0) {
                    if (GameCanvas.playerCharacters[this.playerIndex] != 1 && GameCanvas.playerCharacters[this.playerIndex] != 6) GameCanvas.queueSound(6, 1, 100, 10);
                    else GameCanvas.queueSound(7, 1, 100, 10);
                } else GameCanvas.queueSound(4, 1, 100, 10);
            } else if (GameCanvas.playerCharacters[this.playerIndex] != 1 && GameCanvas.playerCharacters[this.playerIndex] != 6) GameCanvas.queueSound(2, 1, 100, 10);
            else GameCanvas.queueSound(3, 1, 100, 10);
        }

        // No health, guard or score changes happen while GameCanvas.tutorialRunning is set; the rest of
        // the reaction still runs.
        if (!GameCanvas.tutorialRunning) {
            this.health -= this.opponent.damageTable[strikeIdx];
            GameCanvas.dirtyFlags |= (this.playerIndex == 0 ? 1 : 2);
        }

        // Worked example: three 20-damage hits, each within 100 frames of the one before, give
        // accumDamage 20, 40 and then 60. That is over 50, so dizzyFlag becomes 1 and the total
        // restarts at 0. A hit that arrives after the window has closed restarts the total at its
        // own damage.
        if (GameCanvas.frameIndex > this.cooldown) this.accumDamage = this.opponent.damageTable[strikeIdx];
        else {
            this.accumDamage += this.opponent.damageTable[strikeIdx];
            if (this.accumDamage > 50) {
                this.dizzyFlag = 1;
                this.accumDamage = 0;
            }
        }

        // The window is restarted on every hit, so it measures the gap between consecutive hits
        // rather than the time since the first.
        this.cooldown = GameCanvas.frameIndex + 100;

        // Every full hit places a sprite with last argument 2 at the contact point, plus 0 for
        // levels 1 and 2 outside stateIds[13], or 1 otherwise.
        GameCanvas.placeSpriteBasic(this, this.hitboxX, this.hitboxY, 0, 0, 2);

        if ((this.actionCode & 7) <= 2 && this.stateId != this.stateIds[13]) GameCanvas.placeSpriteBasic(this, this.hitboxX, this.hitboxY, 0, 0, 0);
        else GameCanvas.placeSpriteBasic(this, this.hitboxX, this.hitboxY, 0, 0, 1);

        // With abilityFlags[0] set, a full hit also wears guardHealth down by a third of the
        // damage, so 20 damage takes 6. At 0 or below, dropSecondItem fires once, since it clears
        // hasSecondItem.
        if (!GameCanvas.tutorialRunning && this.abilityFlags[0] != 0 && this.hasSecondItem) {
            this.guardHealth -= this.opponent.damageTable[strikeIdx] / 3;
            if (this.guardHealth <= 0) dropSecondItem();
        }

        // checkLessonGoals sees the attacker's meter before this hit's gain is added.
        GameCanvas.checkLessonGoals(this.actionCode, this.opponent.meter, 0, false, null);
        // The meter gain is one and a half times the damage, rounded down: 10 damage gives 15, and
        // 7 gives 10.
        this.opponent.meter += (this.opponent.damageTable[strikeIdx] * 3) / 2;

        if (this.opponent.meter > 100) this.opponent.meter = 100;

        GameCanvas.dirtyFlags |= (this.opponent.playerIndex == 0 ? 4 : 8);

        // A level 3 or 4 hit, or any hit in stateIds[13], calls setFlash with duration 1, which a
        // pending cancelNextFlash turns into -1/-1.
        if ((this.actionCode & 7) > 2 || this.stateId == this.stateIds[13]) setFlash(16711680, 1);

        // abilityFlags[1] triggers dropFirstItem once, the first time health is below 50 after a
        // hit.
        if (!GameCanvas.tutorialRunning && this.abilityFlags[1] != 0 && this.hasFirstItem && this.health < 50) dropFirstItem();

        // In stateIds[13] neither fighter is pushed and no reaction state is chosen, so the
        // defender stays in that state.
        if (this.stateId != this.stateIds[13]) {
            // If this fighter stands more than 30 px inside the visible span (scrollX to scrollX +
            // 176), it takes the push itself. Near an edge the attacker recoils instead, unless
            // either fighter was airborne (bits 64 and 128). pushTable[i][1] holds the push for
            // full hits and [i][0] for guarded ones.
            if (this.posX > GameCanvas.scrollX + 30 && this.posX < GameCanvas.scrollX + 176 - 30) setVelocity(this.opponent.pushTable[strikeIdx][1], 0);
            else if ((this.actionCode & 64) == 0 && (this.actionCode & 128) == 0) this.opponent.setVelocity(this.opponent.pushTable[strikeIdx][1], 0);

            // Reactions are checked in this order. Bit 32 goes to stateIds[6] regardless of
            // health. Health at 0 or below goes to stateIds[5]. stateFlags bit 2048 sends levels 1
            // and 2 to stateIds[2] and higher levels to [5]. Otherwise grounded level 1 and 2 hits
            // pick stateIds[3] or [4] by the height bit, and everything else goes to stateIds[5].
            if ((this.actionCode & 32) != 0) setState(this.stateIds[6]);
            else {
                // Each reaction goes through setState, which runs the current state's exit block
                // first. The early returns only skip the remaining state checks.
                if (this.health <= 0) {
                    setState(this.stateIds[5]);
                    return;
                }
                if ((this.stateFlags & 2048) != 0) {
                    if ((this.actionCode & 7) <= 2) setState(this.stateIds[2]);
                    else if ((this.actionCode & 7) > 2) setState(this.stateIds[5]);
                    return;
                }

                if ((this.actionCode & 16) == 0) {
                    if ((this.actionCode & 7) <= 2) {
                        if ((this.actionCode & 8) == 0) setState(this.stateIds[3]);
                        else setState(this.stateIds[4]);
                        return;
                    }

                    setState(this.stateIds[5]);
                } else setState(this.stateIds[5]);
            }
        }
    }

    // Applies a hit from the opponent that this fighter guarded
    public final void takeGuardedHit() {
        // strikeIdx follows the same rule as in takeFullHit, so the low three actionCode bits must
        // be 1 to 4.
        int strikeIdx = (this.actionCode & 7) - 1;
        // attackResult 2 on the attacker tells its scripts, through test 8, that the hit was
        // guarded.
        this.opponent.attackResult = 2;

        // The attacker's holdTimers[1] grows with strike level: 2, 4 or 6. Opcode 44 with argument
        // 1 adds it to that fighter's frameDelay, so heavier guarded hits hold the attacker's
        // animation longer, until the attacker's next setState clears it.
        if (strikeIdx == 0) this.opponent.holdTimers[1] = 2;
        else if (strikeIdx == 1) this.opponent.holdTimers[1] = 4;
        else this.opponent.holdTimers[1] = 6;

        // A guarded hit always plays sound 1 and places the sprite with last argument 3, and the
        // screen shakes only from level 2 up.
        GameCanvas.queueSound(1, 1, 100, 10);
        GameCanvas.placeSpriteBasic(this, this.hitboxX, this.hitboxY, 0, 0, 3);

        if ((this.actionCode & 7) >= 2) GameCanvas.startScreenShake(0);

        // tempA keeps the raw damage for the chip calculation in the else branch below.
        this.tempA = this.opponent.damageTable[strikeIdx];
        GameCanvas.checkLessonGoals(this.actionCode, this.opponent.meter, 0, false, null);
        // Each side's meter rises by a fraction of the damage, with each division rounding down.
        // 20 damage gives the attacker 20/2 = 10, times 3/2, so 15, and gives the defender 20/4 =
        // 5, times 3/2, so 7. Damage below 4 gives the defender nothing.
        this.opponent.meter += ((this.opponent.damageTable[strikeIdx] / 2) * 3) / 2;

        if (this.opponent.meter > 100) this.opponent.meter = 100;

        GameCanvas.dirtyFlags |= (this.opponent.playerIndex == 0 ? 4 : 8);
        this.meter += ((this.opponent.damageTable[strikeIdx] / 4) * 3) / 2;

        if (this.meter > 100) this.meter = 100;

        GameCanvas.dirtyFlags |= (this.playerIndex == 0 ? 4 : 8);

        // With an active guard item, the whole damage comes off guardHealth and health is spared.
        // Without one, the defender loses an eighth of the damage, so 24 damage costs 3 health and
        // anything under 8 costs none.
        if (this.abilityFlags[0] != 0 && this.hasSecondItem && this.guardHealth > 0) {
            if (!GameCanvas.tutorialRunning) {
                this.guardHealth -= this.opponent.damageTable[strikeIdx];
                if (this.guardHealth <= 0) dropSecondItem();
            }
        } else if (!GameCanvas.tutorialRunning) {
            this.health -= this.tempA / 8;
            GameCanvas.dirtyFlags |= (this.playerIndex == 0 ? 1 : 2);
        }

        // The same view-edge rule as in takeFullHit applies, using the guarded push
        // pushTable[i][0].
        if (this.posX > GameCanvas.scrollX + 30 && this.posX < GameCanvas.scrollX + 176 - 30) setVelocity(this.opponent.pushTable[strikeIdx][0], 0);
        else if ((this.actionCode & 64) == 0 && (this.actionCode & 128) == 0) this.opponent.setVelocity(this.opponent.pushTable[strikeIdx][0], 0);

        // Chip damage can still bring health to 0, and stateIds[5] then takes precedence over
        // every guard reaction.
        if (this.health <= 0) {
            setState(this.stateIds[5]);
            return;
        }

        // Level 4 always leaves the guard: bit 32 sends the fighter to stateIds[6], an attacker in
        // its stateIds[18] sends it to [5], and otherwise it goes to [8].
        if ((this.actionCode & 7) == 4) {
            if ((this.actionCode & 32) != 0) setState(this.stateIds[6]);
            else if (this.opponent.stateId == this.opponent.stateIds[18]) setState(this.stateIds[5]);
            else setState(this.stateIds[8]);
            return;
        }

        // Outside guard states 7 and 8, for example in stateIds[9], a guarded hit changes state
        // only when height bit 8 is set, and then goes to stateIds[3]. Inside them, level 1 and 2
        // hits select [7] and heavier ones [8], and entering the same state again reruns its enter
        // block.
        if (this.stateId != this.stateIds[7] && this.stateId != this.stateIds[8]) {
            if ((this.actionCode & 8) != 0) setState(this.stateIds[3]);
            return;
        }

        if ((this.actionCode & 7) <= 2) setState(this.stateIds[7]);
        else setState(this.stateIds[8]);
    }

    public final boolean isInFaceOff() {
        // All of the following must hold: the fighters are within 120 px, both animations carry
        // attack boxes (attackBoxCount), both have stateFlags bit 4096, neither has a round result, both stand
        // on the ground line at 168, and facingRight is true exactly when this fighter's posX is
        // below the opponent's.
        if (GameCanvas.distance <= 120 && this.opponent.frames.attackBoxCount != 0 && this.frames.attackBoxCount != 0 && (this.stateFlags & 4096) != 0 && (this.opponent.stateFlags & 4096) != 0 && this.roundResult == 0 && this.opponent.roundResult == 0 && this.posY == 168 && this.opponent.posY == 168 && this.facingRight == this.posX < this.opponent.posX) return true;
        return false;
    }

    /**
     * phaseStep 0 means no clash round has been asked yet. Each beginChallenge adds one, and the
     * resolution after the third closes the sequence.
     */
    public final void beginClash() {
        GameCanvas.phase = 0;
        GameCanvas.phaseStep = 0;
        // The effect slot spawned here is kept in clashMarkerSlot. It is freed, and clashMarkerSlot set back
        // to -1, when the third round is resolved.
        GameCanvas.clashMarkerSlot = GameCanvas.spawnEffect(null, 0, 0, 0, 0, 4, 0, 1024);
        this.clashPoints = 0;
        this.opponent.clashPoints = 0;
    }

    public final void beginChallenge() {
        // phase 1 marks a round in progress until resolveRound or checkRoundEnd sets it back to 0,
        // or to -1 after round 3.
        GameCanvas.phaseStep++;
        GameCanvas.phase = 1;
        // Each round gets 32 ticks. The cpuControlled side gets cpuAnswerTick two ticks earlier, and
        // checkRoundEnd compares frameIndex against that field.
        GameCanvas.phaseDeadline = GameCanvas.frameIndex + 32;

        // At most one side gets cpuAnswerTick, and this fighter is checked first. With two human
        // sides neither side gets it.
        if (this.cpuControlled) this.cpuAnswerTick = GameCanvas.phaseDeadline - 2;
        else if (this.opponent.cpuControlled) this.opponent.cpuAnswerTick = GameCanvas.phaseDeadline - 2;

        // resolveRound answers pendingAction 8 with fireFlag and pendingAction 9 with towardFlag.
        GameCanvas.pendingAction = GameCanvas.getRandomNum(8, 10);
        GameCanvas.actionCountdown = 24;
        // The prompt plays the animation whose number equals pendingAction, so each possible
        // pendingAction value needs a matching prompt animation.
        GameCanvas.promptController.playAnimation(GameCanvas.pendingAction);
    }

    public final void resolveRound() {
        // readKeys runs here even for a CPU side, so the answer is read from the live keyState.
        readKeys();
        // winner 1 names this fighter and 2 the opponent, as the clashResult values below show.
        // goodTiming records whether the answer was the right key in time.
        int winner = 0;
        boolean goodTiming = true;

        // Past the deadline, the result depends only on whether this fighter is in stateIds[15].
        // Before the deadline, the wrong key (toward for 8, fire for 9) loses, and no key leaves
        // winner 0, so the round keeps waiting.
        if (GameCanvas.frameIndex > GameCanvas.phaseDeadline) {
            if (this.stateId == this.stateIds[15]) winner = 2;
            else winner = 1;
            goodTiming = false;
        } else if (GameCanvas.pendingAction == 8) {
            if (this.fireFlag > 0) winner = 1;
            else if (this.towardFlag > 0) {
                winner = 2;
                goodTiming = false;
            }
        } else if (GameCanvas.pendingAction == 9) {
            if (this.towardFlag > 0) winner = 1;
            else if (this.fireFlag > 0) {
                winner = 2;
                goodTiming = false;
            }
        }

        // With no answer yet and the deadline not passed, nothing changes, and pendingAction stays
        // set for the next call.
        if (winner == 0) return;

        // Clearing pendingAction and actionCountdown closes the round to further answers.
        GameCanvas.pendingAction = -1;
        GameCanvas.actionCountdown = -1;


        if (goodTiming) GameCanvas.showPopup(2, 78);
        else GameCanvas.showPopup(2, 79);

        // Across every reachable outcome, the 3 points go to this fighter exactly when
        // goodTiming is true and to the opponent otherwise; the other side gets 1. Popups 78 and
        // 79 follow the same split. clashResult gives +1 to the side named by winner and -1 to the
        // other, for tests 66 and 67.
        if (winner == 1) {
            // Worked example: pendingAction 9 with the fire key gives winner 2 and goodTiming
            // false, so this fighter gets 1 point, the opponent gets 3, and clashResult becomes -1
            // here and +1 there. Running out of time outside stateIds[15] gives winner 1, but
            // goodTiming is false, so this fighter still takes only 1.
            if (goodTiming) {
                this.clashPoints += 3;
                this.opponent.clashPoints++;
            } else {
                this.clashPoints++;
                this.opponent.clashPoints += 3;
            }
            this.clashResult = 1;
            this.opponent.clashResult = -1;
        }

        if (winner == 2) {
            if (goodTiming) {
                this.clashPoints += 3;
                this.opponent.clashPoints++;

            } else {
                this.clashPoints++;
                this.opponent.clashPoints += 3;

            }
            this.clashResult = -1;
            this.opponent.clashResult = 1;
        }

        // After the third round the totals decide. The higher total gets clashResult 2 and the
        // lower -2, and a tie gives -2 to both; three front wins make 9 against 3. phase
        // -1 ends the sequence; otherwise it returns to 0, which test 63 waits for.
        if (GameCanvas.phaseStep == 3) {
            // tempA holds the marker slot only long enough to clear its effectFlags entry;
            // clashMarkerSlot -1 then records that no marker exists.
            this.tempA = GameCanvas.clashMarkerSlot;
            GameCanvas.phase = -1;
            GameCanvas.effectFlags[tempA] = 0;
            GameCanvas.clashMarkerSlot = -1;

            // Worked example: rounds scored 3-1, 3-1 and 1-3 give totals of 7 against 5, so this
            // fighter ends with clashResult 2 and the opponent with -2.
            if (clashPoints > opponent.clashPoints) {
                clashResult = 2;
                opponent.clashResult = -2;
            } else if (clashPoints < opponent.clashPoints) {
                clashResult = -2;
                opponent.clashResult = 2;
            } else {
                clashResult = -2;
                opponent.clashResult = -2;
            }
            return;
        }
        GameCanvas.phase = 0;
    }

    public final void checkRoundEnd() {
        // This runs for the side holding cpuAnswerTick. Once that tick arrives, this fighter takes 3
        // points to the opponent's 1 and clashResult +1 (popup 79), with the same third-round tally
        // as resolveRound.
        if (GameCanvas.frameIndex >= this.cpuAnswerTick) {
            this.clashPoints += 3;
            this.opponent.clashPoints++;
            this.clashResult = 1;
            this.opponent.clashResult = -1;
            GameCanvas.showPopup(2, 79);
            // This tally repeats resolveRound's third-round block, so any change to the final
            // scoring has to be made in both places.
            if (GameCanvas.phaseStep == 3) {
                this.tempA = GameCanvas.clashMarkerSlot;
                GameCanvas.phase = -1;
                GameCanvas.effectFlags[this.tempA] = 0;
                GameCanvas.clashMarkerSlot = -1;
                if (this.clashPoints > this.opponent.clashPoints) {
                    this.clashResult = 2;
                    this.opponent.clashResult = -2;
                } else if (this.clashPoints < this.opponent.clashPoints) {
                    this.clashResult = -2;
                    this.opponent.clashResult = 2;
                } else {
                    this.clashResult = -2;
                    this.opponent.clashResult = -2;
                }
            } else GameCanvas.phase = 0;
        }
    }

    public final int collideBoxes(AnimPlayer attackerFrames, boolean applyHit, boolean allowCounter) {

        // Every attack box of attackerFrames is tested against every body rect of this fighter,
        // each stored as a centre with half extents, and the first overlapping pair ends the
        // search. Worked example: a box centred at x 100 with half width 10 and a rect centred at
        // x 115 with half width 8 overlap on x, since 15 < 18.
        this.tempA = 0;
        while (this.tempA < attackerFrames.attackBoxCount) {
            this.tempB = 0;

            while (this.tempB < this.frames.rectCount) {

                this.tempC = attackerFrames.attackBoxX[this.tempA] - this.frames.rectX[this.tempB];
                this.tempE = 0;
                this.tempD = attackerFrames.attackBoxY[this.tempA] - this.frames.rectY[this.tempB];

                // dy at or below zero means the attack box centre lies no lower on screen than the
                // rect centre. That case becomes height bit 8 in tempE, and dy is made positive
                // for the overlap test.
                if (this.tempD <= 0) {
                    this.tempD *= (-1);
                    this.tempE = 8;
                }

                if (Math.abs(this.tempC) < (attackerFrames.attackBoxHalfW[this.tempA] + this.frames.rectHalfW[this.tempB]) && this.tempD < (attackerFrames.attackBoxHalfH[this.tempA] + this.frames.rectHalfH[this.tempB])) {


                    // The contact point takes the body rect's x and the midpoint of the two
                    // centres' y values, and hit sprites are placed there.
                    this.hitboxX = this.frames.rectX[this.tempB];
                    this.hitboxY = (this.frames.rectY[this.tempB] + attackerFrames.attackBoxY[this.tempA]) / 2;


                    // attackBoxCode & 39 keeps bits 0, 1, 2 and 5 of the box type. Without applyHit
                    // only 1 is returned and nothing changes.
                    if (applyHit) return registerHit(attackerFrames.attackBoxCode[this.tempA] & 39, this.tempE, allowCounter);
                    return 1;
                }

                this.tempB++;
            }

            this.tempA++;
        }
        // 0 means no overlap. With applyHit, any other result comes from registerHit: -1 for an
        // ignored or countered hit, or else the new actionCode.
        return 0;
    }

    public final int registerHit(int hitBits, int heightBit, boolean allowCounter) {
        // A fighter in stateIds[17] cannot be hit at all, and -1 is returned before any field
        // changes.
        if (this.stateId == this.stateIds[17]) {
            return -1;
        }
        // A counter check runs before the hit is taken. If it succeeds the hit is cancelled:
        // actionCode stays 0, a popup is shown and -1 is returned, so update has nothing to apply.
        // It requires dizzyFlag 0 and allowCounter true; opcode 42 always passes false.
        if (this.dizzyFlag == 0 && !GameCanvas.bonusStage && allowCounter && canCounter()) {
            if (this.shotReflected == 1) {
                GameCanvas.showPopup(this.playerIndex, 65);
            } else {
                GameCanvas.showPopup(this.playerIndex, 67);
            }
            this.actionCode = 0;
            GameCanvas.checkLessonGoals(0, 0, 0, false, this);
            return -1;
        }
        // needsRefresh true and aiDelay -1 make a CPU defender drop its held action flags and
        // decide afresh on its next chooseAiAction, instead of finishing a countdown.
        this.needsRefresh = true;
        this.aiDelay = -1;
        // A chargeLevel of exactly 100 arms cancelNextFlash, which makes the next setFlash set
        // flashTimer and flashColor to -1 instead of applying them. chargeLevel itself always
        // returns to -1, meaning not charging.
        if (this.chargeLevel == 100) {
            this.cancelNextFlash = true;
        }
        this.chargeLevel = -1;
        // An effect slot held by the defender is released and its motion stopped, and then
        // heldSlot is cleared.
        if (this.heldSlot >= 0) {
            GameCanvas.effectFlags[this.heldSlot] = 0;
            GameCanvas.effectVelX[this.heldSlot] = 0;
            GameCanvas.effectVelY[this.heldSlot] = 0;
            this.heldSlot = -1;
        }

        // actionCode bits are as follows. Bits 0..2 select the damageTable, strikeScores and
        // pushTable entry, minus 1. Bit 8 means the contact came from level or above, bit 32 is
        // copied from the attacking box type, bit 16 means this fighter is airborne and bit 128
        // means the opponent is. 163 lies five pixels above the ground line at 168, so posY 163 to
        // 168 counts as grounded here.
        this.actionCode = heightBit & 8 | hitBits & 7 | hitBits & 32;
        if (this.posY < 163) {
            this.actionCode |= 16;
        }
        if (this.opponent.posY < 163) {
            this.actionCode |= 128;
        }
        // In stateIds[13] the contact point is fixed relative to the body, 12 px against the
        // facing direction and 44 px above posY, instead of the box overlap point.
        if (this.stateId == this.stateIds[13]) {
            this.hitboxX = this.posX + (this.facingRight ? -12 : 12);
            this.hitboxY = this.posY - 44;
        }
        // Worked example: hitBits 35, that is level 3 with bit 32, heightBit 8 and this fighter at
        // posY 150 give 8 | 3 | 32 | 16 = 59, which is strike level 3.
        return this.actionCode;
    }

    public final boolean canCounter() {
        // Human sides answer from their input and CPU sides from the AI tree, and a true result
        // cancels the hit in registerHit.
        if (!cpuControlled) {
            // With playMode 5, player 1 answers from the on-screen option selection instead,
            // and only option 9 counts.
            if (GameCanvas.playMode == 5 && this.playerIndex == 1) {
                this.tempA = GameCanvas.trainingChoices[0];
                this.tempB = GameCanvas.trainingChoices[1];
                this.tempC = GameCanvas.optionGroups[this.tempA][this.tempB];
                if (this.tempC == 9) {
                    return true;
                }
                return false;
            }
            // With cpuControlled false, the answer comes from the input log. The entry before the newest
            // must be an away press (leftMask) with stateFlags 512, or a special press
            // (fireMask) with shotReflected 1 and stateFlags 32, and it must be less than 800
            // tickTime units old.
            if (this.recentInputs[1] == this.leftMask && (this.stateFlags & 512) != 0 && GameCanvas.tickTime - this.recentInputTimes[1] < 800L || this.recentInputs[1] == this.fireMask && this.shotReflected == 1 && (this.stateFlags & 32) != 0 && GameCanvas.tickTime - this.recentInputTimes[1] < 800L) {
                return true;
            }
            return false;
        }

        // With cpuControlled true, the answer is rolled by the AI tree. stateFlags 512 uses goal 6;
        // stateFlags 32 with shotReflected 1 uses goal 7, which always ends in state 5 and so always
        // answers yes. aiDelay is cleared first so that chooseAiAction decides now instead of
        // counting down.
        if ((this.stateFlags & 512) != 0) {
            this.aiDelay = -1;
            this.aiGoal = 6;
        } else {
            if ((this.stateFlags & 32) != 0 && this.shotReflected == 1) {
                this.aiDelay = -1;
                this.aiGoal = 7;
            } else {
                return false;
            }
        }
        // The walk leaves aiGoal at 6 or 7, so later chooseAiAction calls start from that root
        // until a script sets aiGoal again with opcode 7.
        chooseAiAction();
        if (this.aiSignal == 1) {
            this.aiSignal = 0;
            return true;
        }
        return false;
    }

    public final void setFlash(int color, int duration) {
        // A duration of 0 or less stores -1 as the timer, while the colour is stored in every
        // case.
        if (duration > 0) {
            GameCanvas.flashTimer = duration;
        } else {
            GameCanvas.flashTimer = -1;
        }
        GameCanvas.flashColor = color;
        // cancelNextFlash is one-shot. The first setFlash after registerHit armed it is cancelled
        // to -1/-1, and the flag is cleared.
        if (this.cancelNextFlash) {
            GameCanvas.flashTimer = -1;
            GameCanvas.flashColor = -1;
            this.cancelNextFlash = false;
        }
    }

    public final void setKeyPattern(String first, String second, String third) {
        // One of the three patterns is picked at random, and patternLength keeps its length for
        // drawTimerBar.
        this.tempA = GameCanvas.getRandomNum(0, 3);
        if (this.tempA == 0) {
            this.inputKeys = first.toCharArray();
        } else if (this.tempA == 1) {
            this.inputKeys = second.toCharArray();
        } else if (this.tempA == 2) {
            this.inputKeys = third.toCharArray();
        }
        this.patternLength = this.inputKeys.length;
        this.tempA = 0;
        // Worked example: "LLRR" with facingRight false becomes rightMask, rightMask, leftMask,
        // leftMask, while facing right it keeps L as leftMask. U and D ignore facing.
        while (this.tempA < this.patternLength) {
            // U becomes upMask and D becomes downMask; L and R are mirrored by facing. (char)
            // keeps only the low 16 bits of each mask, and opcode 37 compares these entries with
            // recentInputs[0].
            if (this.inputKeys[this.tempA] == 'U') {
                this.inputKeys[this.tempA] = (char) this.upMask;
            } else if (this.inputKeys[this.tempA] == 'D') {
                this.inputKeys[this.tempA] = (char) this.downMask;
            } else if (this.inputKeys[this.tempA] == 'L') {
                if (this.facingRight) {
                    this.inputKeys[this.tempA] = (char) this.leftMask;
                } else {
                    this.inputKeys[this.tempA] = (char) this.rightMask;
                }
            } else if (this.inputKeys[this.tempA] == 'R') {
                if (this.facingRight) {
                    this.inputKeys[this.tempA] = (char) this.rightMask;
                } else {
                    this.inputKeys[this.tempA] = (char) this.leftMask;
                }
            }
            this.tempA++;
        }
    }

    public final void freezeAndFlash() {
        // Setting focusTarget here stops updatePosition for both fighters. focusTimer and the
        // effect both last 14.
        GameCanvas.focusTarget = GameCanvas.graphics;
        GameCanvas.focusTimer = 14;
        setFlash(16777215, 14);
    }

    public final void dropFirstItem() {
        // The item is one-shot: hasFirstItem is cleared, skipIds marks the slot, and the effect
        // spawned at the contact point is marked linked.
        GameCanvas.queueSound(8, 1, 100, 10);
        // skipIds[0] = 1 here, and skipIds[1] = 2 for the second item, are read by frames, and
        // reset(true) undoes both with clearSkips.
        this.frames.skipIds[0] = 1;
        this.hasFirstItem = false;
        freezeAndFlash();
        // placeThrownSprite puts the item at the contact point, and advancesDuringFocus lets that
        // effect advance during the freeze that freezeAndFlash has just started.
        this.tempF = GameCanvas.placeThrownSprite(this, this.hitboxX, this.hitboxY, -2, -15, 0, true);
        GameCanvas.effectControllers[this.tempF].advancesDuringFocus = true;
    }

    public final void dropSecondItem() {
        GameCanvas.queueSound(8, 1, 100, 10);
        this.frames.skipIds[1] = 2;
        this.hasSecondItem = false;
        freezeAndFlash();
        this.tempF = GameCanvas.placeThrownSprite(this, this.hitboxX, this.hitboxY, -2, -15, 1, true);
        GameCanvas.effectControllers[this.tempF].advancesDuringFocus = true;
    }

    public final void drawTimerBar() {
        // The pattern icons and the time bar are drawn only while inputCursor is 0 or more, that
        // is, while opcode 37 has an active pattern.
        if (this.inputCursor >= 0) {
            GameCanvas.graphics.setClip(0, 37, 176, 164);

            this.tempA = 0;
            // Key icons 10 to 13 are drawn 21 px apart from x 56, and keys before inputCursor are
            // drawn lit. rightMask and leftMask swap icons 11 and 13 with facing.
            while (this.tempA < patternLength) {
                if (inputKeys[tempA] == upMask) {
                    this.tempB = 10;
                } else if (inputKeys[tempA] == rightMask) {
                    if (facingRight) {
                        this.tempB = 11;
                    } else {
                        this.tempB = 13;
                    }
                } else if (inputKeys[tempA] == downMask) {
                    tempB = 12;
                } else if (inputKeys[tempA] == leftMask) {
                    if (facingRight) {
                        this.tempB = 13;
                    } else {
                        this.tempB = 11;
                    }
                }
                if (this.tempA < this.inputCursor) {
                    this.tempC = 1;
                } else {
                    this.tempC = 0;
                }
                GameCanvas.hudController.playAnimation(this.tempB);
                // Frame offset 1 draws a key that has already been passed as lit, and 0 draws an
                // outstanding one. The icons sit at y 92, or at y 122 in the tutorial.
                GameCanvas.hudController.setFrameOffset(this.tempC);
                if (GameCanvas.tutorialRunning) {
                    GameCanvas.hudController.drawFrames(56 + this.tempA * 21, 122, false);
                } else {
                    GameCanvas.hudController.drawFrames(56 + this.tempA * 21, 92, false);
                }

                this.tempA++;
            }

            GameCanvas.graphics.setClip(0, 37, 176, 164);
            GameCanvas.graphics.setColor(0xFFFFFF);

            int y = 73;
            if (GameCanvas.tutorialRunning) {
                y += 30;
            }

            // The bar is a 77 x 6 outline whose 74 x 3 interior is cleared first; the whole bar
            // sits 30 px lower in the tutorial.
            GameCanvas.graphics.drawRect(50, y, 77, 6);
            GameCanvas.graphics.setColor(0);
            GameCanvas.graphics.fillRect(52, y + 2, 74, 3);
            // The filled width scales frameTimer so that 60 fills all 74 px, and the fill is
            // centred. frameTimer 30 gives 37 px starting 18 px in, at x 70, so the bar shrinks
            // toward the middle.
            this.tempA = this.frameTimer;
            this.tempB = 74 * this.tempA / 60;
            this.tempC = 74 - this.tempB;

            // Widths under 24 alternate between two colours with blink, widths 24 to 48 use a
            // single colour, and longer widths use a third.
            if (this.tempB < 24) {
                if (GameCanvas.blink) {
                    this.tempD = 16777215;
                } else {
                    this.tempD = 16711680;
                }
            } else if (this.tempB < 49) {
                this.tempD = 16711680;
            } else {
                this.tempD = 255;
            }

            // An expired timer, frameTimer 0 or -1, gives a width of 0 or -1 and leaves the
            // interior empty.
            if (this.tempB > 0) {
                GameCanvas.graphics.setColor(this.tempD);
                GameCanvas.graphics.fillRect(52 + this.tempC / 2, y + 2, this.tempB, 3);
            }
        }
    }

    public final void drawSprite() {
        // Player 1 is not drawn once bonusStage is set.
        if (GameCanvas.bonusStage && this.playerIndex == 1) {
            return;
        }
        // The shadow is animation 7 of the shared shadowController, drawn at y 173, 5 px below the
        // ground line. For characters 3, 5 and 6 it shifts against the facing of
        // GameCanvas.actors[playerIndex], by 10 px for character 3 and 5 px for the others.
        GameCanvas.shadowController.palette = 0;
        GameCanvas.shadowController.playAnimation(7);
        GameCanvas.shadowController.facingRight = this.facingRight;
        int shadowOffset = GameCanvas.playerCharacters[this.playerIndex] == 3 ? 10 : 5;
        GameCanvas.shadowController.drawFrames(this.posX + ((GameCanvas.playerCharacters[this.playerIndex] != 3 && GameCanvas.playerCharacters[this.playerIndex] != 5 && GameCanvas.playerCharacters[this.playerIndex] != 6) ? 0 : (GameCanvas.actors[this.playerIndex].facingRight ? (-shadowOffset) : shadowOffset)), 173 + ((GameCanvas.playMode != 6 && !GameCanvas.tutorialRunning) ? 0 : 8), true);
        // The opponent's update compares its lastHitFrame with this fighter's frames.prevFrame.
        // Clearing it whenever this animation's frameTick is 0 lets the same serial land again.
        if (this.frames.frameTick == 0) {
            this.opponent.lastHitFrame = 0;
        }
        this.frames.facingRight = this.facingRight;
        // Both draws shift 8 px down when playMode is 6 or tutorialRunning is set.
        this.frames.drawFrames(this.posX, this.posY + ((GameCanvas.playMode != 6 && !GameCanvas.tutorialRunning) ? 0 : 8), true);
    }

    public final void repositionPair(int gap) {
        // Both fighters are placed on the ground exactly gap px apart around their old midpoint,
        // facing each other, and the pair is then shifted to stay 20 px from each view edge. A tie
        // in posX counts as this fighter being on the right.
        if (this.posX < this.opponent.posX) {
            this.facingRight = true;
            this.opponent.facingRight = false;
        } else {
            this.facingRight = false;
            this.opponent.facingRight = true;
        }

        this.posY = 168;
        this.opponent.posY = 168;
        // Worked example: posX 100 and 140 with gap 60 give 90 and 150. With a midpoint of 40 and
        // scrollX 0, this fighter would start at 10 and is moved to 20, and the opponent to 80.
        this.posX = (this.posX + this.opponent.posX) / 2;
        if (this.facingRight) {
            this.posX -= gap / 2;

            this.opponent.posX = this.posX + gap;
            if (this.posX < GameCanvas.scrollX + 15 + 5) {
                this.posX = GameCanvas.scrollX + 15 + 5;
                this.opponent.posX = this.posX + gap;
            } else if (this.opponent.posX > GameCanvas.scrollX + 176 - 15 - 5) {
                this.opponent.posX = GameCanvas.scrollX + 176 - 15 - 5;
                this.posX = this.opponent.posX - gap;
            }
        } else {
            this.posX += gap / 2;

            this.opponent.posX = this.posX - gap;
            if (this.opponent.posX < GameCanvas.scrollX + 15 + 5) {
                this.opponent.posX = GameCanvas.scrollX + 15 + 5;
                this.posX = this.opponent.posX + gap;
            } else if (this.posX > GameCanvas.scrollX + 176 - 15 - 5) {
                this.posX = GameCanvas.scrollX + 176 - 15 - 5;
                this.opponent.posX = this.posX - gap;
            }
        }
    }

    public final void updatePosition() {
        // inControl freezes all motion, including gravity and the view clamps.
        if (this.inControl) {
            return;
        }
        if (this.velocityX != 0) {
            // Contact rules apply within 46 px. A fighter dropping (velocityY < 0) onto a grounded
            // opponent within 41 px of height either has its speed forced to 16 (under 23 px) or
            // 8, negative when facingRight, if the opponent is within 30 px of a view edge, or
            // otherwise bumps the opponent once. The bump throws the opponent 20 away and stops
            // this fighter's horizontal speed if it was moving toward the opponent.
            if (GameCanvas.distance <= 46) {
                if (this.posY < 163 && this.velocityY < 0 && this.opponent.posY >= 163 && this.opponent.velocityY == 0 && Math.abs(this.opponent.posY - this.posY) <= 41) {
                    if (this.opponent.posX <= GameCanvas.scrollX + 30 || this.opponent.posX >= GameCanvas.scrollX + 176 - 30) {
                        if (GameCanvas.distance < 23) {
                            this.velocityX = (this.facingRight) ? -16 : 16;
                        } else {
                            this.velocityX = (this.facingRight) ? -8 : 8;
                        }
                    } else if (!this.bumped) {
                        this.bumped = true;
                        if (this.velocityX > 0) {
                            if (this.posX < this.opponent.posX) {
                                this.velocityX = 0;
                            }
                            this.opponent.velocityX = (this.posX >= this.opponent.posX) ? -20 : 20;
                            this.opponent.knockedBack = true;
                        } else if (this.velocityX < 0) {
                            if (this.posX > this.opponent.posX) {
                                this.velocityX = 0;
                            }
                            this.opponent.velocityX = (this.posX <= this.opponent.posX) ? 20 : -20;
                            this.opponent.knockedBack = true;
                        }
                    }
                    this.posX += this.velocityX;
                } else if (this.posY < 163 && this.velocityY != 0 && this.opponent.posY < 163 && this.opponent.velocityY != 0 && Math.abs(this.opponent.posY - this.posY) <= 41) {
                    this.velocityX = 0;
                    this.velocityY = 0;
                    this.opponent.velocityX = 0;
                    this.opponent.velocityY = 0;
                } else if (this.velocityY == 0 && this.opponent.velocityY == 0 && this.posY >= 163 && this.opponent.posY >= 163 && !this.bumped && !this.opponent.bumped && ((this.velocityX > 0 && this.opponent.posX > this.posX) || (this.velocityX < 0 && this.opponent.posX < this.posX))) {
                    if ((this.stateFlags & 2) != 0 && (this.opponent.stateFlags & 4) != 0) {
                        this.velocityX = (this.velocityX > 0) ? (this.velocityX - 1) : (this.velocityX + 1);
                        this.setVelocity(this.velocityX, 0);
                        this.opponent.setVelocity(-this.velocityX, 0);
                    } else {
                        this.velocityX = 0;
                        this.opponent.velocityX = 0;
                    }

                } else {
                    this.posX += this.velocityX;
                }
            } else {
                this.posX += this.velocityX;
            }
        }
        // Worked example: rising from posY 167 with velocityY 12 gives posY 155 and velocityY 9,
        // then 146 and 6, and so on until the fighter passes 168 and is snapped back to the ground
        // below.
        if (this.posY < 168) {
            this.posY -= this.velocityY;
            this.velocityY -= 3;
            this.tempA = 55 - GameCanvas.distance;
            // On the landing update, tempA is how far the pair stands inside 55 px, and each
            // fighter is pushed half of it away, so a distance of 35 moves each 10 px apart. A
            // push past 0 or 320 is passed to the other fighter instead.
            if (this.posY >= 168 && this.tempA > 0) {
                if (this.posX < this.opponent.posX) {
                    this.posX -= this.tempA / 2;
                    this.opponent.posX += this.tempA / 2;
                    if (this.posX < 0) {
                        this.opponent.posX -= this.posX;
                        this.posX = 0;
                    }
                    if (this.opponent.posX > 320) {
                        this.posX -= this.opponent.posX - 320;
                        this.opponent.posX = 320;
                    }
                } else {
                    this.posX += this.tempA / 2;
                    this.opponent.posX -= this.tempA / 2;
                    if (this.posX > 320) {
                        this.opponent.posX -= this.posX - 320;
                        this.posX = 320;
                    }
                    if (this.opponent.posX < 0) {
                        this.posX -= this.opponent.posX;
                        this.opponent.posX = 0;
                    }
                }
            }
        }

        // Landing snaps posY to 168 and clears the vertical speed and bumped, so a new jump can
        // bump once again.
        if (this.posY > 168) {
            this.posY = 168;
            this.velocityY = 0;
            this.bumped = false;
        }

        // Ground friction halves velocityX each update until its size is 1 or less: 16 becomes 8,
        // 4, 2, 1 and then 0, and -3 becomes -2, then -1, then 0, because the shift rounds toward
        // negative. Only then is knockedBack cleared.
        if (this.posY == 168) {
            if (Math.abs(this.velocityX) > 1) {
                this.velocityX >>= 1;
            } else {
                this.velocityX = 0;
                this.knockedBack = false;
            }
        }
        // This clamp keeps posX 15 px inside the view [scrollX, scrollX + 176].
        if (this.posX < GameCanvas.scrollX + 15) {
            this.posX = GameCanvas.scrollX + 15;
        } else if (this.posX > GameCanvas.scrollX + 176 - 15) {
            this.posX = GameCanvas.scrollX + 176 - 15;
        }

        // The pair may be at most 176 px apart. With posX 300 and the opponent at 100, tempA is
        // 200, and posX is pulled back by 24 to 276.
        this.tempA = this.posX - this.opponent.posX;
        if (this.tempA < -176) {
            this.posX -= this.tempA + 176;
        } else if (this.tempA > 176) {
            this.posX -= this.tempA - 176;
        }

        // When both fighters sit at or past the same stage end, the opponent is nudged one pixel
        // inward so the two never share the extreme position.
        if (this.posX >= 320 && this.opponent.posX >= 320) {
            this.opponent.posX = 319;
        } else if (this.posX <= 0 && this.opponent.posX <= 0) {
            this.opponent.posX = 1;
        }

        // stateFlags 64 turns the fighter toward the opponent on every update.
        if ((stateFlags & 64) != 0) {
            if (this.opponent.posX > this.posX) {
                this.facingRight = true;
            } else {
                this.facingRight = false;
            }
        }
    }

    public final void reset(boolean fully) {
        // reset(false) clears inputs, AI, the input log and timers. reset(true) also restores
        // guardHealth 50, both items, velocity and stateId, and clears the static popup flags for
        // both fighters. Neither touches health, meter, clashPoints or position.
        this.towardFlag = 0;
        this.blockFlag = 0;
        this.upFlag = 0;
        this.kickFlag = 0;
        this.lowFlag = 0;
        this.downFlag = 0;
        this.throwFlag = 0;
        this.jumpFlag = 0;
        this.fireFlag = 0;
        this.rushFlag = 0;
        this.tauntFlag = 0;
        this.dizzyFlag = 0;
        this.dashDirection = 0;
        this.stanceIndex = 0;
        this.shotReflected = 0;
        this.aiSignal = 0;
        this.idleTimer = 0;
        this.hitStreak = 0;
        this.attackResult = 0;
        this.lastHitFrame = 0;
        this.bumped = false;
        this.knockedBack = false;
        this.aiState = -1;
        this.inputCursor = -1;
        // frameTimer -1 reads as expired, so test 1 passes and the timer bar stays empty, and
        // inputCursor -1 hides the key pattern.
        this.frameTimer = -1;

        this.tempA = 0;
        while (this.tempA < 5) {
            this.recentInputs[this.tempA] = 0;
            this.recentInputTimes[this.tempA] = 0L;
            this.tempA++;
        }

        this.tempA = 0;
        while (this.tempA < 5) {
            this.historyBuffer[this.tempA] = 0;
            this.tempA++;
        }

        // historyIndex and historyCount restart at 0, so the attack history starts afresh.
        this.historyIndex = 0;
        this.historyCount = 0;
        this.aiGoal = 0;
        this.aiDelay = -1;
        // needsRefresh true makes update drop a CPU side's action flags on its next pass.
        this.needsRefresh = true;

        if (fully) {
            this.roundResult = 0;
            this.chargeLevel = -1;
            this.guardHealth = 50;
            this.velocityX = 0;
            this.velocityY = 0;
            this.stateId = 0;
            this.cooldown = 0;
            this.accumDamage = 0;
            this.comboHits = 0;
            this.lastDamage = 0;
            this.hasFirstItem = true;
            this.hasSecondItem = true;
            this.firstAttackScored = false;
            this.inControl = false;
            tauntPopupShown = false;
            firstAttackPopupQueued = false;
            // clearSkips undoes the skipIds that dropFirstItem and dropSecondItem set on frames.
            this.frames.clearSkips();
        }
    }

    // Runs one block of the current state's bytecode: scriptMode 0 = enter, 1 = per frame, 2 = exit
    public final void runScript() {
        // A scriptTable row holds the start offset followed by the enter, per-frame and exit block
        // lengths, and the blocks lie end to end. Worked example: a row {100, 10, 20, 5} runs
        // bytes 100 to 109 in mode 0, 110 to 129 in mode 1 and 130 to 134 in mode 2.
        this.scriptPos = this.scriptTable[this.stateId][0];
        int endPos = 0;
        boolean continueExecution = true;

        switch (this.scriptMode) {
            case 0:
                endPos = this.scriptPos + this.scriptTable[this.stateId][1];
                break;
            case 1:
                this.scriptPos += this.scriptTable[this.stateId][1];
                endPos = this.scriptPos + this.scriptTable[this.stateId][2];
                break;
            case 2:
                this.scriptPos += this.scriptTable[this.stateId][1];
                this.scriptPos += this.scriptTable[this.stateId][2];
                endPos = this.scriptPos + this.scriptTable[this.stateId][3];
                break;
        }

        // A block ends at its last byte or at opcode 1. Operands are two bytes each and are
        // consumed by readOperands, so an opcode must read exactly the operand count stored after
        // it for the following opcodes to stay aligned.
        while (this.scriptPos < endPos && continueExecution) {
            switch (this.scriptBytes[this.scriptPos++]) {
                case 0: {
                    // conditional jump: skip the following block when the conditions fail
                    if (evaluateConditions() == 0) {
                        // A jump is laid out as opcode 0, twelve bytes of condition masks read by
                        // evaluateConditions, a two-byte little-endian length, and then the
                        // guarded bytes. With length bytes 5 and 0, a failed condition skips 2 + 5
                        // = 7 bytes and lands just past the five guarded bytes.
                        this.scriptPos += 2 + (this.scriptBytes[this.scriptPos] & 255 | (this.scriptBytes[(this.scriptPos + 1)] & 255) << 8);
                    } else {
                        this.scriptPos += 2;
                    }
                    break;
                }
                case 1: {
                    // Opcode 1 ends the block early, and everything after it in the block is
                    // skipped.
                    continueExecution = false;
                    break;
                }
                case 2: {
                    readOperands(2);
                    // Opcode 2 rebinds a role. scriptArgs[0] must be 0 to 20, and the binding
                    // lasts until another opcode 2 overwrites it.
                    this.stateIds[this.scriptArgs[0]] = this.scriptArgs[1];
                    break;
                }
                case 3: {
                    readOperands(1);

                    // Entering stateIds[17] raises popup 204 + playerCharacters with popupTimer 1000
                    // and sets the shared tauntPopupShown. setState undoes both when this
                    // fighter later leaves that state.
                    if (this.scriptArgs[0] == this.stateIds[17]) {
                        GameCanvas.tauntPopupIndex = 204 + GameCanvas.playerCharacters[(this.playerIndex)];
                        GameCanvas.showPopup(this.playerIndex, GameCanvas.tauntPopupIndex);
                        GameCanvas.popupTimer = 1000;
                        tauntPopupShown = true;
                    }

                    // Before switching, setState runs the current state's exit block through a
                    // nested runScript, and it resets scriptMode to 0 so that update runs the new
                    // enter block.
                    setState(this.scriptArgs[0]);
                    break;
                }
                case 4: {
                    readOperands(2);
                    setVelocity(this.scriptArgs[0], this.scriptArgs[1]);
                    break;
                }
                case 5: {
                    readOperands(1);

                    // A nonzero argument swaps in GameCanvas.effectAnim; zero restores this
                    // player's own data.
                    if (this.scriptArgs[0] != 0) {
                        this.frames.data = GameCanvas.effectAnim;
                    } else {
                        this.frames.data = GameCanvas.fighterAnimData[this.playerIndex];
                    }
                    break;
                }
                case 6: {
                    readOperands(1);

                    // An animation number beyond the entries of the current data, such as one
                    // meant for the player's own set while effectAnim is active, first restores
                    // the player's data.
                    if (this.scriptArgs[0] >= this.frames.data.entryOffsets.length) {
                        this.frames.data = GameCanvas.fighterAnimData[this.playerIndex];
                    }

                    this.frames.playAnimation(this.scriptArgs[0]);
                    break;
                }
                case 7: {
                    readOperands(1);
                    // Opcode 7 sets aiGoal, the root that chooseAiAction starts its next walk
                    // from.
                    this.aiGoal = this.scriptArgs[0];
                    break;
                }
                case 8: {
                    readOperands(1);
                    this.archetype = this.scriptArgs[0];
                    break;
                }
                case 9: {
                    readOperands(1);
                    // Opcode 9 only adds bits, and these build up within a state because setState
                    // zeroes stateFlags on entry.
                    this.stateFlags |= this.scriptArgs[0];
                    break;
                }
                case 10: {
                    readOperands(1);
                    // Opcode 10 starts a countdown of that many updates, read by tests 1, 2 and 60
                    // and by drawTimerBar.
                    this.frameTimer = this.scriptArgs[0];
                    break;
                }
                case 11: {
                    // Opcode 11 marks the animation as finished, so tests 0, 61 and 62 can pass at
                    // once.
                    this.frames.finished = true;
                    break;
                }
                case 12: {
                    // Opcodes 12, 13, 16 and 17 force the opponent into its roles 12, 14, 16 and
                    // 5, and the opponent's own exit block runs first inside its setState.
                    this.opponent.setState(this.opponent.stateIds[12]);
                    break;
                }
                case 13: {
                    this.opponent.setState(this.opponent.stateIds[14]);
                    break;
                }
                case 14: {
                    readOperands(1);

                    if (this.scriptArgs[0] == 0) {
                        // Opcode 14 with argument 0 releases the freeze on updatePosition, and any
                        // other value sets it.
                        this.inControl = false;
                    } else {
                        this.inControl = true;
                    }
                    break;
                }
                case 15: {
                    readOperands(2);
                    // The byte casts keep the low eight bits, so arguments above 127 wrap to
                    // negative values.
                    this.onHitHoldTimers[0] = (byte) this.scriptArgs[0];
                    this.onHitHoldTimers[1] = (byte) this.scriptArgs[1];
                    break;
                }
                case 16: {
                    // The opponent's furyDamageTaken starts from 0 here; opcode 43 in its scripts
                    // builds it up.
                    this.opponent.furyDamageTaken = 0;
                    this.opponent.setState(this.opponent.stateIds[16]);
                    break;
                }
                case 17: {
                    this.opponent.setState(this.opponent.stateIds[5]);
                    break;
                }
                case 18: {
                    readOperands(3);
                    // The sprite opcodes pass their operands straight to GameCanvas; 18, 22 and 23
                    // add this fighter's position as the origin.
                    GameCanvas.placeSpriteBasic(this, this.posX, this.posY, this.scriptArgs[0], this.scriptArgs[1], this.scriptArgs[2]);
                    break;
                }
                case 19: {
                    readOperands(3);
                    GameCanvas.attachPlayerSprite(this, this.scriptArgs[0], this.scriptArgs[1], this.scriptArgs[2]);
                    break;
                }
                case 20: {
                    readOperands(3);
                    GameCanvas.attachActorSprite(this, this.scriptArgs[0], this.scriptArgs[1], this.scriptArgs[2]);
                    break;
                }
                case 21: {
                    readOperands(1);
                    GameCanvas.attachActorGroundSprite(this, this.scriptArgs[0]);
                    break;
                }
                case 22: {
                    readOperands(4);
                    GameCanvas.placeProjectileSprite(this, this.posX, this.posY, this.scriptArgs[0], this.scriptArgs[1], this.scriptArgs[2], this.scriptArgs[3]);
                    break;
                }
                case 23: {
                    readOperands(4);
                    GameCanvas.placeOwnProjectileSprite(this, this.posX, this.posY, this.scriptArgs[0], this.scriptArgs[1], this.scriptArgs[2], this.scriptArgs[3]);
                    break;
                }
                case 24: {
                    readOperands(5);

                    // x offsets are mirrored by facing, added when facingRight is set and
                    // subtracted otherwise; y offsets are not.
                    GameCanvas.placeSpriteInRange(this, this.posX + (this.facingRight ? this.scriptArgs[0] : (-this.scriptArgs[0])), this.posY + this.scriptArgs[2], this.posX + (this.facingRight ? this.scriptArgs[1] : (-this.scriptArgs[1])), this.posY + this.scriptArgs[3], this.scriptArgs[4]);
                    break;
                }
                case 25: {
                    readOperands(3);
                    // The slot cycles 0..3 with frameIndex.
                    GameCanvas.placeSpriteInRow(this, (GameCanvas.frameIndex & 3), this.scriptArgs[0], this.scriptArgs[1], this.scriptArgs[2]);
                    break;
                }
                case 26: {
                    GameCanvas.releaseSprite(this);
                    break;
                }
                case 27: {
                    readOperands(1);
                    // Opcode 27 passes its argument to startScreenShake, to which the hit handlers
                    // always pass 0.
                    GameCanvas.startScreenShake(this.scriptArgs[0]);
                    break;
                }
                case 28: {
                    readOperands(4);
                    // Opcode 28 forwards four operands to queueSound, which the hit handlers call
                    // with the pattern (id, 1, 100, 10).
                    GameCanvas.queueSound(this.scriptArgs[0], this.scriptArgs[1], this.scriptArgs[2], this.scriptArgs[3]);
                    break;
                }
                case 29: {
                    readOperands(2);

                    // Worked example for the expansion below: each 4-bit field times 17 fills a
                    // byte, so 0xF8C0 gives alpha 255, red 136, green 204 and blue 0. The
                    // multipliers are 17 shifted to bits 24, 16, 8 and 0. A value of -1 instead
                    // passes -1 as the colour and keeps the duration.
                    if (this.scriptArgs[0] == -1) {
                        setFlash(-1, this.scriptArgs[1]);
                    } else {
                        // expands a 16-bit ARGB4444 colour to 32-bit ARGB
                        setFlash(
                                (
                                ((this.scriptArgs[0] & 61440) >>> 12) * 285212672
                                | ((this.scriptArgs[0] & 3840) >>> 8) * 1114112
                                | ((this.scriptArgs[0] & 240) >>> 4) * 4352
                                | ((this.scriptArgs[0] & 15)) * 17),
                                this.scriptArgs[1]);
                    }
                    break;
                }
                case 30: {
                    // Opcodes 30 and 31 set and clear focusTarget, and while it is set neither
                    // fighter's update moves it.
                    GameCanvas.focusTarget = this;
                    break;
                }
                case 31: {
                    GameCanvas.focusTarget = null;
                    break;
                }
                case 32: {
                    // Opcode 32 raises prompt 8 with no countdown and no deadline, outside the
                    // clash rounds that beginChallenge times.
                    GameCanvas.pendingAction = 8;
                    GameCanvas.actionCountdown = -1;
                    GameCanvas.promptController.playAnimation(8);
                    break;
                }
                case 33:
                    GameCanvas.pendingAction = -1;
                    break;
                case 34: {

                    // Opcode 34 drains 10 from the opponent's meter, never below 0, and sets the
                    // opponent's meter bit in dirtyFlags.
                    this.opponent.meter -= 10;
                    if (this.opponent.meter < 0) {
                        this.opponent.meter = 0;
                    }

                    GameCanvas.dirtyFlags |= (this.opponent.playerIndex == 0 ? 4 : 8);
                    break;
                }
                case 35: {

                    // Worked example with meter 40: the first call sets chargeLevel 25 and leaves
                    // meter 15. Later calls move 6 at a time, giving 31 and 9, then 37 and 3. The
                    // next takes the last 3, giving 40, and leaves meter -1, after which calls
                    // change nothing. A first call with meter under 25 takes all of it at once and
                    // also leaves -1.
                    if (this.chargeLevel == -1) {
                        this.chargeLevel = 0;

                        if (this.meter >= 25) {
                            this.chargeLevel += 25;
                            this.meter -= 25;
                        } else {
                            this.chargeLevel += this.meter;
                            this.meter = -1;
                        }
                    } else if (this.meter >= 6) {
                        this.chargeLevel += 6;
                        this.meter -= 6;
                    } else if (this.meter > 0) {
                        this.chargeLevel += this.meter;
                        this.meter = -1;
                    }

                    GameCanvas.dirtyFlags |= (this.playerIndex == 0 ? 4 : 8);
                    break;
                }
                case 36: {
                    // Opcode 36 counts hitStreak up, and test 62 waits for 5.
                    this.hitStreak++;
                    break;
                }
                case 37: {

                    readOperands(1);

                    // inputCursor is stored even when it is negative, which hides the timer bar,
                    // and matching stops until a non-negative index arrives.
                    this.inputCursor = this.scriptArgs[0];

                    if (this.inputCursor >= 0) {
                        if (this.historyChanged && this.recentInputs[0] != 0) {
                            // This checks the newest logged input against the pattern key at the
                            // given index: keyMatchResult is 1 on a match and -1 otherwise, and it
                            // is set only when the log changed on this update. The index must lie
                            // within the pattern from opcode 38.
                            if (this.recentInputs[0] == this.inputKeys[this.scriptArgs[0]]) {
                                this.keyMatchResult = 1;
                            } else {
                                this.keyMatchResult = -1;
                            }
                            // When the round timer has run out, with timeSetting other than 4, any
                            // key now counts as wrong.
                            if (GameCanvas.timeSetting != 4 && (GameCanvas.roundTimer <= 0 || GameCanvas.roundTimer == 1 && GameCanvas.secondTick)) {
                                this.keyMatchResult = -1;
                            }
                        }

                        // The lesson check receives true only for a correct fourth key, index 3,
                        // while frameTimer is still running; patterns from opcode 38 are four keys
                        // long.
                        GameCanvas.checkLessonGoals(0, 0, 0, (this.keyMatchResult == 1 && this.inputCursor == 3 && this.frameTimer > 0), null);
                    }

                    break;
                }
                case 38: {
                    // Opcode 38 draws one of three fixed four-key patterns through setKeyPattern,
                    // mirrored by the current facing.
                    setKeyPattern("UUDD", "DDUU", "LLRR");
                    break;
                }
                case 39: {
                    readOperands(1);
                    repositionPair(this.scriptArgs[0]);
                    break;
                }
                case 40: {
                    beginClash();
                    break;
                }
                case 41: {
                    beginChallenge();
                    break;
                }
                case 42: {
                    readOperands(2);
                    // Opcode 42 registers a hit on this fighter itself from the given bits, with
                    // counters disabled. update applies the resulting actionCode like any other,
                    // once stateFlags bit 1 allows it.
                    registerHit(this.scriptArgs[0], this.scriptArgs[1], false);
                    break;
                }
                case 43: {
                    // Each call moves the fighter 20 px, to one side or the other by the argument,
                    // and costs it abilityFlags[2] of the opponent in health; furyDamageTaken
                    // collects the total.
                    awardFirstAttack();
                    readOperands(1);

                    // Argument 1 steps 20 px toward larger posX and puts the contact point 12 px
                    // against facing and 44 px up. Any other value steps 20 px the other way, with
                    // 16 px and 33 px.
                    if (this.scriptArgs[0] == 1) {
                        this.posX += 20;
                        this.hitboxX = this.posX + (this.facingRight ? -12 : 12);
                        this.hitboxY = this.posY - 44;
                    } else {
                        this.posX -= 20;
                        this.hitboxX = this.posX + (this.facingRight ? -16 : 16);
                        this.hitboxY = this.posY - 33;
                    }

                    GameCanvas.placeSpriteBasic(this, this.hitboxX, this.hitboxY, 0, 0, 2);
                    GameCanvas.placeSpriteBasic(this, this.hitboxX, this.hitboxY, 0, 0, 1);
                    // A nonzero roll plays sound 2, or sound 3 for characters 1 and 6, and a zero
                    // roll plays sound 4.
                    this.tempA = GameCanvas.getRandomNum(0, 2);

                    if (this.tempA != 0) {
                        if (GameCanvas.playerCharacters[this.playerIndex] != 1 && GameCanvas.playerCharacters[this.playerIndex] != 6) {
                            GameCanvas.queueSound(2, 1, 100, 10);
                        } else {
                            GameCanvas.queueSound(3, 1, 100, 10);
                        }
                    } else {
                        GameCanvas.queueSound(4, 1, 100, 10);
                    }

                    this.furyDamageTaken += this.opponent.abilityFlags[2];
                    if (!GameCanvas.tutorialRunning) {
                        this.health -= this.opponent.abilityFlags[2];
                        GameCanvas.dirtyFlags |= (this.playerIndex == 0 ? 1 : 2);
                    }

                    // The sequence ends when health reaches 0 or, if the opponent holds no effect
                    // slot, once furyDamageTaken reaches abilityFlags[3]; with 5 per step and a
                    // limit of 20, that happens on the fourth step. Reaching 0 health also awards
                    // 3000 and sets furyFinish.
                    if (this.health <= 0 || (this.opponent.heldSlot == -1 && this.furyDamageTaken >= this.opponent.abilityFlags[3])) {
                        this.inControl = false;
                        // The attacker returns to its stateIds[1] and this fighter leaves
                        // inControl, so both resume normal movement.
                        this.opponent.setState(this.opponent.stateIds[1]);

                        if (this.health <= 0) {
                            GameCanvas.roundScores[this.opponent.playerIndex] += 3000;
                            GameCanvas.playerScores[this.opponent.playerIndex] += 3000;
                            GameCanvas.dirtyFlags |= 256;
                            GameCanvas.furyFinish = true;
                        }

                    }

                    break;
                }
                case 44: {
                    readOperands(1);

                    if (this.scriptArgs[0] == 0) {
                        // Opcode 44 stretches the current frame by holdTimers[0] or holdTimers[1].
                        // Both are 0 unless a hit has copied timers in since the last setState.
                        this.frames.frameDelay += this.holdTimers[0];
                    } else {
                        this.frames.frameDelay += this.holdTimers[1];
                    }

                    break;
                }
                case 45: {
                    // Opcode 45 adds a random value from getRandomNum(-3, 0) to frameDelay.
                    this.frames.frameDelay += GameCanvas.getRandomNum(-3, 0);
                    break;
                }
                case 46: {
                    // Worked example: comboHits 4 shows popup 77 and pays 900, and comboHits 7
                    // shows 77 and pays 1500 + 210 * 2 = 1920. A single hit shows no popup and
                    // pays nothing. Both counters are cleared at the end in every case.
                    if (this.opponent.comboHits > 3) {
                        GameCanvas.showPopup(this.opponent.playerIndex, 77);
                    } else if (this.opponent.comboHits > 1) {
                        GameCanvas.showPopup(this.opponent.playerIndex, 76);
                    }

                    if (!GameCanvas.tutorialRunning) {
                        if (this.opponent.comboHits == 2) {
                            GameCanvas.roundScores[this.opponent.playerIndex] += 300;
                            GameCanvas.playerScores[this.opponent.playerIndex] += 300;
                        } else if (this.opponent.comboHits == 3) {
                            GameCanvas.roundScores[this.opponent.playerIndex] += 450;
                            GameCanvas.playerScores[this.opponent.playerIndex] += 450;
                        } else if (this.opponent.comboHits == 4) {
                            GameCanvas.roundScores[this.opponent.playerIndex] += 900;
                            GameCanvas.playerScores[this.opponent.playerIndex] += 900;
                        } else if (this.opponent.comboHits == 5) {
                            GameCanvas.roundScores[this.opponent.playerIndex] += 1500;
                            GameCanvas.playerScores[this.opponent.playerIndex] += 1500;
                        } else if (this.opponent.comboHits > 5) {
                            this.tempA = this.opponent.comboHits - 5;
                            GameCanvas.roundScores[this.opponent.playerIndex] += 1500 + 210 * this.tempA;
                            GameCanvas.playerScores[this.opponent.playerIndex] += 1500 + 210 * this.tempA;
                        }

                        if (this.opponent.comboHits >= 2) {
                            GameCanvas.dirtyFlags |= 256;
                        }
                    }


                    // In playMode 5, player 1's script shows popup 69 for the opponent when the
                    // opponent has landed damage.
                    if (GameCanvas.playMode == 5 && this.opponent.lastDamage > 0 && this.playerIndex == 1) {
                        GameCanvas.showPopup(this.opponent.playerIndex, 69);
                    }

                    this.opponent.comboHits = 0;
                    this.opponent.lastDamage = 0;
                    break;
                }
                case 47: {

                    readOperands(1);

                    if (!GameCanvas.tutorialRunning) {
                        // Opcode 47 pays its argument to this fighter itself rather than the
                        // opponent, and it is skipped in the tutorial.
                        GameCanvas.roundScores[this.playerIndex] += this.scriptArgs[0];
                        GameCanvas.playerScores[this.playerIndex] += this.scriptArgs[0];
                        GameCanvas.dirtyFlags |= 256;
                    }

                    break;
                }
                case 48: {
                    readOperands(1);
                    // Opcodes 48 to 54 each store their argument straight into one field.
                    this.hitStreak = this.scriptArgs[0];
                    break;
                }
                case 49: {
                    readOperands(1);
                    this.stanceIndex = this.scriptArgs[0];
                    break;
                }
                case 50: {
                    readOperands(1);
                    this.idleTimer = this.scriptArgs[0];
                    break;
                }
                case 51: {
                    readOperands(1);
                    this.dizzyFlag = this.scriptArgs[0];
                    break;
                }
                case 52: {
                    readOperands(1);
                    this.chargeLevel = this.scriptArgs[0];
                    break;
                }
                case 53: {
                    readOperands(1);
                    this.keyMatchResult = this.scriptArgs[0];
                    break;
                }
                case 54: {
                    readOperands(1);
                    this.direction = this.scriptArgs[0];
                    break;
                }
                case 55:
                    this.direction++;
                    break;
                case 56: {
                    // Opcodes 56 and 57 pass a clash round to resolveRound for an answer from
                    // keys, or to checkRoundEnd for the CPU's timed answer.
                    resolveRound();
                    break;
                }
                case 57: {
                    checkRoundEnd();
                    break;
                }
                default:
                    // An unknown opcode reads no operands, so the next byte is decoded as the next
                    // opcode.
                    System.out.println("** WARNING no function for opcode : " + (this.scriptBytes[(this.scriptPos - 1)]));
            }
        }
    }

    // Reads three 32-bit condition masks; every set bit names a test that must hold
    public final int evaluateConditions() {
        // The masks are read as three little-endian 32-bit words covering tests 0 to 95, and
        // scriptPos ends 12 bytes further on. A mask with no bits set passes. The first failing
        // test returns 0 at once, so tests later in bit order, including test 21 and its side
        // effect, do not run.
        for (int i = 0; i < 3; i++) {
            this.flagWords[i] = (this.scriptBytes[this.scriptPos] & 255) | (this.scriptBytes[(this.scriptPos + 1)] & 255) << 8 | (this.scriptBytes[(this.scriptPos + 2)] & 255) << 16 | (this.scriptBytes[(this.scriptPos + 3)] & 255) << 24;
            this.scriptPos += 4;
        }

        for (int i = 0; i < 96; i++) {
            boolean passed = false;

            int word = i >> 5;
            int bit = i & 31;
            // Bit i sits in word i / 32 at bit i % 32, so test 37 is bit 5 of flagWords[1]. When
            // none of the eight bits from there up is set, i jumps eight bits ahead, or to the
            // start of the next word when fewer than eight bits remain.
            if ((this.flagWords[word] & 255 << bit) == 0) {
                // no bit set in the next byte: skip ahead
                i += bit > 24 ? 31 - bit : 7;
            } else {
                // Tests run in ascending bit order. Test 21 clears upDoubleTapStep before test 30 reads
                // it, so a mask holding both bits can never pass test 30 through its upDoubleTapStep
                // branch.
                if ((this.flagWords[word] & 1 << bit) != 0) {
                    switch (i) {
                        case 0:
                            if (this.frames.finished) {
                                passed = true;
                            }
                            break;
                        case 1: {
                            if (this.frameTimer <= 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 2: {
                            if (this.frameTimer > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 3: {
                            if (!this.knockedBack) {
                                passed = true;
                            }
                            break;
                        }
                        case 4: {
                            // Test 4 never passes during the tutorial, so a dizzy state cannot
                            // start there.
                            if (!GameCanvas.tutorialRunning && this.dizzyFlag != 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 5: {
                            if (GameCanvas.blink) {
                                passed = true;
                            }
                            break;
                        }
                        case 6: {
                            if (this.cpuControlled) {
                                passed = true;
                            }
                            break;
                        }
                        case 7: {
                            if (!this.cpuControlled) {
                                passed = true;
                            }
                            break;
                        }
                        case 8: {
                            if (this.attackResult != 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 9: {
                            if (this.attackResult == 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 10: {
                            // Test 10 passes when the fighters are more than 74 px apart.
                            if (GameCanvas.distance > 74) {
                                passed = true;
                            }
                            break;
                        }
                        case 11: {
                            // Test 11 passes only on the first tick of the animation's first
                            // advance.
                            if (this.frames.advanceCount == 1 && this.frames.frameTick == 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 12: {
                            if (this.velocityX == 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 13: {
                            // Test 13 always passes, so a jump whose mask holds only this bit
                            // always runs its block.
                            passed = true;
                            break;
                        }
                        case 14: {
                            // stateJustEntered is true only between the enter block and the end of the
                            // first per-frame run.
                            if (this.stateJustEntered) {
                                passed = true;
                            }
                            break;
                        }
                        case 15: {
                            if (this.roundResult == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 16: {
                            if (this.roundResult == 2) {
                                passed = true;
                            }
                            break;
                        }
                        case 17: {
                            if (this.roundResult == 3) {
                                passed = true;
                            }
                            break;
                        }
                        case 18: {
                            if (this.keyMatchResult > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 19: {
                            if (this.keyMatchResult < 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 20: {
                            // Test 20 passes from the top of a jump onward, since velocityY falls
                            // by 3 on each airborne update, and also on the ground, where it is 0.
                            if (this.velocityY <= 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 21: {
                            // Test 21 always clears upDoubleTapStep, whether it passes or fails.
                            this.upDoubleTapStep = 0;
                            if (this.posY == 168) {
                                passed = true;
                            }
                            break;
                        }
                        case 22: {
                            // Test 22 never passes in gameMode 38 or 41. Without autoGuard it
                            // needs blockFlag together with an opponent that has stateFlags 16 or
                            // a reflected shot. With autoGuard, except in gameMode 46, an opponent
                            // with stateFlags 16 is enough, while a reflected shot still needs
                            // blockFlag.
                            if (GameCanvas.gameMode != 38 && GameCanvas.gameMode != 41) {
                                if (!GameCanvas.autoGuard) {
                                    if (((this.opponent.stateFlags & 16) != 0 || this.shotReflected > 0) && this.blockFlag > 0) {
                                        passed = true;
                                    }
                                } else if (GameCanvas.gameMode != 46 && ((this.opponent.stateFlags & 16) != 0 || (this.shotReflected > 0 && this.blockFlag > 0))) {
                                    passed = true;
                                }
                            }
                            break;
                        }
                        case 23: {
                            if (this.aiSignal == 2) {
                                passed = true;
                            }
                            break;
                        }
                        case 24: {
                            // Test 24 pairs with test 22. Without autoGuard it passes when
                            // blockFlag is 0 or neither threat is present. With autoGuard it needs
                            // an opponent without stateFlags 16, and either no reflected shot or
                            // no block.
                            if (!GameCanvas.autoGuard) {
                                if ((this.opponent.stateFlags & 16) == 0 && this.shotReflected == 0 || this.blockFlag == 0) {
                                    passed = true;
                                }
                            } else if ((this.opponent.stateFlags & 16) == 0 && (this.shotReflected == 0 || this.blockFlag == 0)) {
                                passed = true;
                            }
                            break;
                        }
                        case 25: {
                            if (this.dashDirection == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 26: {
                            if (this.dashDirection == -1) {
                                passed = true;
                            }
                            break;
                        }
                        case 27: {
                            if (this.tauntFlag > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 28: {
                            if (this.tauntFlag <= 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 29: {
                            if (this.upFlag > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 30: {
                            // CPU sides pass test 30 with upFlag 1, while human sides pass it only
                            // through the double-tap step below.
                            if (this.cpuControlled && this.upFlag == 1) {
                                passed = true;
                            }

                            // upDoubleTapStep 2 passes once while velocityY <= 0 and then drops to 1.
                            // Test 21 must reset it to 0 before another up double tap can arm it
                            // again.
                            if (this.upDoubleTapStep == 2 && this.velocityY <= 0) {
                                this.upDoubleTapStep = 1;
                                passed = true;
                            }
                            break;
                        }
                        case 31: {
                            if (this.lowFlag > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 32: {
                            if (this.lowFlag == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 33: {
                            if (this.kickFlag > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 34: {
                            if (this.kickFlag == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 35: {
                            if (this.blockFlag > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 36: {
                            if (this.blockFlag <= 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 37: {
                            if (this.towardFlag > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 38: {
                            if (this.towardFlag <= 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 39: {
                            if (this.downFlag > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 40: {
                            if (this.downFlag == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 41: {
                            if (this.jumpFlag > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 42: {
                            if (this.jumpFlag <= 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 43: {
                            if (this.throwFlag > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 44: {
                            if (this.throwFlag == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 45: {
                            if (this.fireFlag > 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 46: {
                            if (this.fireFlag == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 47: {
                            if (this.stanceIndex == 3) {
                                passed = true;
                            }
                            break;
                        }
                        case 48: {
                            if (this.stanceIndex == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 49: {
                            if (this.stanceIndex == 2) {
                                passed = true;
                            }
                            break;
                        }
                        case 50: {
                            if (this.rushFlag == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 51: {
                            // Tests 51 to 58 split a charge by release and level, and an empty
                            // meter counts as released. Worked example: rush released with
                            // chargeLevel 60 passes 52, 55 and 57 and fails 51, 53, 54, 56 and 58.
                            if ((this.rushFlag <= 0 || this.meter <= 0) && this.chargeLevel < 25) {
                                passed = true;
                            }
                            break;
                        }
                        case 52: {
                            if ((this.rushFlag <= 0 || this.meter <= 0) && this.chargeLevel >= 25) {
                                passed = true;
                            }
                            break;
                        }
                        case 53: {
                            if (this.rushFlag > 0 && this.chargeLevel >= 25) {
                                passed = true;
                            }
                            break;
                        }
                        case 54: {
                            if ((this.rushFlag <= 0 || this.meter <= 0) && this.chargeLevel < 50) {
                                passed = true;
                            }
                            break;
                        }
                        case 55: {
                            if ((this.rushFlag <= 0 || this.meter <= 0) && this.chargeLevel >= 50) {
                                passed = true;
                            }
                            break;
                        }
                        case 56: {
                            if (this.rushFlag > 0 && this.chargeLevel == 100) {
                                passed = true;
                            }
                            break;
                        }
                        case 57: {
                            if ((this.rushFlag <= 0 || this.meter <= 0) && this.chargeLevel < 100) {
                                passed = true;
                            }
                            break;
                        }
                        case 58: {
                            if ((this.rushFlag <= 0 || this.meter <= 0) && this.chargeLevel == 100 && this.roundResult == 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 59: {
                            if (this.idleTimer == 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 60: {
                            // Test 60 needs both fighters on the ground within 48 px and
                            // frameTimer running. It also needs either this fighter as player 0 on
                            // stage 0 or 1, or in the tutorial, with the opponent in its
                            // stateIds[1], or an opponent with no attack boxes and stateFlags 8.
                            if (GameCanvas.distance <= 48 && this.posY == 168 && this.frameTimer > 0 && this.opponent.posY == 168 && (this.playerIndex == 0 && (GameCanvas.stageIndex <= 1 || GameCanvas.tutorialRunning) && this.opponent.stateId == this.opponent.stateIds[1] || this.opponent.frames.attackBoxCount == 0 && (this.opponent.stateFlags & 8) != 0)) {
                                passed = true;
                            }
                            break;
                        }
                        case 61: {
                            if (GameCanvas.distance <= 48 && this.frames.finished && this.stanceIndex == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 62: {
                            // Test 62 passes at the end of an animation once hitStreak has reached
                            // exactly 5.
                            if (this.frames.finished && this.hitStreak == 5) {
                                passed = true;
                            }
                            break;
                        }
                        case 63: {
                            if (GameCanvas.phase == 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 64: {
                            // Test 64 delegates to isInFaceOff.
                            if (isInFaceOff()) {
                                passed = true;
                            }
                            break;
                        }
                        case 65: {
                            if (this.clashResult == 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 66: {
                            if (this.clashResult == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 67: {
                            if (this.clashResult == -1) {
                                passed = true;
                            }
                            break;
                        }
                        case 68: {
                            if (this.clashResult == 2) {
                                passed = true;
                            }
                            break;
                        }
                        case 69: {
                            if (this.clashResult == -2) {
                                passed = true;
                            }
                            break;
                        }
                        case 70: {
                            if (this.outcome == 1) {
                                passed = true;
                            }
                            break;
                        }
                        case 71: {
                            if (this.outcome == 2) {
                                passed = true;
                            }
                            break;
                        }
                        case 72: {
                            // Test 72 passes on the first tick of the last frame, when frameIndex
                            // + 1 reaches frameEnd.
                            if (this.frames.frameIndex + 1 == this.frames.frameEnd && this.frames.frameTick == 0) {
                                passed = true;
                            }
                            break;
                        }
                        case 73:
                        {
                            // This passes against the 15 px view margin: the left margin when
                            // facingRight is false, the right margin when it is true.
                            if (!this.facingRight && this.posX <= GameCanvas.scrollX + 15 || this.facingRight && this.posX >= GameCanvas.scrollX + 176 - 15) {
                                passed = true;
                            }
                            break;
                        }
                        default: {
                            // An unknown test leaves passed false, so the whole condition fails.
                            System.out.println("** WARNING no test for flag : " + i);
                            break;
                        }
                    }
                    if (!passed) {
                        return 0;
                    }
                }
            }
        }

        return 1;
    }

    public final void readOperands(int count) {
        // Operands are little-endian 16-bit values, sign-extended through the short cast: bytes
        // 0x34 then 0x12 give 4660, and 0xFF then 0xFF give -1. count must not exceed the 7 slots
        // of scriptArgs.
        for (int i = 0; i < count; i++) {
            this.scriptArgs[i] = (short) ((this.scriptBytes[this.scriptPos] & 255) | (this.scriptBytes[(this.scriptPos + 1)] & 255) << 8);
            this.scriptPos += 2;
        }
    }


    /**
     * historyIndex is the next ring slot, historyCount is the number of valid entries up to 16,
     * and firstAttackScored records that this fighter has landed a hit since reset(true).
     */
    public int historyIndex = 0;
    public int historyCount = 0;
    public boolean firstAttackScored = false;
    public int[] historyBuffer = new int[16];

    public final void setKeyLayout(int index) {
        this.keyLayout = index;

        // index picks the key-mask layout used by readKeys and setKeyPattern: 0 is
        // the default values, 1 and 2 are other layouts, and 3 puts every mask on 0x100000. Values
        // outside 0..3 only change keyLayout, and any nonzero keyLayout drops the secondary bits that layout 0
        // also accepts.
        if (index == 0) {
            this.leftMask = 2048;
            this.rightMask = 8192;
            this.upMask = 512;
            this.lowMask = 256;
            this.kickMask = 1024;
            this.downMask = 32768;
            this.jumpMask = 16384;
            this.throwMask = 65536;
            this.fireMask = 4096;
            this.rushMask = 131072;
            this.tauntMask = 262144;
            return;
        }

        if (index == 1) {
            this.leftMask = 4;
            this.rightMask = 8;
            this.upMask = 0x1;
            this.downMask = 2;
            this.fireMask = 16;
            this.rushMask = 256;
            this.jumpMask = 2048;
            this.throwMask = 512;
            // In layouts 1 and 2, the low, kick and taunt masks share bit 0x100000, so lowFlag, kickFlag
            // and tauntFlag all follow that one bit.
            this.lowMask = 0x100000;
            this.kickMask = 0x100000;
            this.tauntMask = 0x100000;
            return;
        }

        if (index == 2) {
            this.leftMask = 16384;
            this.rightMask = 65536;
            this.upMask = 4096;
            this.downMask = 131072;
            this.fireMask = 32768;
            this.rushMask = 8192;
            this.jumpMask = 524288;
            this.throwMask = 262144;
            this.lowMask = 0x100000;
            this.kickMask = 0x100000;
            this.tauntMask = 0x100000;
            return;
        }

        // With layout 3 every action reads the same bit. A single held key raises every held flag
        // at once, and the press sets the edge flags too, while the input log records it as
        // toward, the first in priority.
        if (index == 3) {
            this.leftMask = 0x100000;
            this.rightMask = 0x100000;
            this.upMask = 0x100000;
            this.downMask = 0x100000;
            this.fireMask = 0x100000;
            this.lowMask = 0x100000;
            this.kickMask = 0x100000;
            this.jumpMask = 0x100000;
            this.throwMask = 0x100000;
            this.rushMask = 0x100000;
            this.tauntMask = 0x100000;
        }
    }

    public final void setState(int newState) {
        // Leaving stateIds[17] ends the popup started by opcode 3 and shows any popup 66 that
        // awardFirstAttack queued in the meantime.
        if (this.stateId == this.stateIds[17]) {
            GameCanvas.popupTimer = -1;
            tauntPopupShown = false;
            if (firstAttackPopupQueued) {
                GameCanvas.showPopup(this.playerIndex, 66);
                firstAttackPopupQueued = false;
            }
        }

        // Leaving stateIds[10] or stateIds[11] for any state other than [11] zeroes the opponent's
        // idleTimer, which test 59 reads.
        if ((this.stateId == this.stateIds[10] || this.stateId == this.stateIds[11]) && newState != this.stateIds[11]) {
            this.opponent.idleTimer = 0;
        }

        // With stateFlags 128, the attackResult this fighter scored in the state being left (1
        // landed, 2 guarded, plus 4 with stateFlags 256) is logged into historyBuffer. It is a
        // 16-slot ring: historyIndex is the next slot and wraps from 15 to 0, and historyCount
        // stops at 16. After 17 entries the index is 1 and the count 16.
        if ((this.stateFlags & 128) != 0 && this.attackResult != 0) {
            if ((this.stateFlags & 256) != 0) {
                this.attackResult |= 4;
            } else {
                this.attackResult |= 0;
            }
            this.historyBuffer[this.historyIndex] = this.attackResult;
            this.historyIndex = this.historyIndex == 15 ? 0 : this.historyIndex + 1;
            this.historyCount = this.historyCount == 16 ? 16 : this.historyCount + 1;
        }

        // The old state's exit block runs while stateId still names that state, and stateId -1
        // skips it.
        if (this.stateId != -1 && this.scriptTable[this.stateId][3] != 0) {
            this.scriptMode = 2;
            runScript();
        }

        this.stateId = newState;
        // Everything below is per state. stateFlags are rebuilt by the new state's opcode 9,
        // holdTimers and onHitHoldTimers by hits and opcode 15, and scriptMode 0 makes update run the
        // new enter block.
        this.stateFlags = 0;
        this.onHitHoldTimers[0] = 0;
        this.onHitHoldTimers[1] = 0;
        this.holdTimers[0] = 0;
        this.holdTimers[1] = 0;

        // Only cpuControlled fighters with needsRefresh drop their held action flags on a state change.
        if (this.cpuControlled && this.needsRefresh) {
            this.rushFlag = 0;
            this.fireFlag = 0;
            this.towardFlag = 0;
            this.blockFlag = 0;
            this.upFlag = 0;
            this.kickFlag = 0;
            this.lowFlag = 0;
            this.downFlag = 0;
            this.throwFlag = 0;
            this.jumpFlag = 0;
            this.dashDirection = 0;
        }

        // Tests 65 to 69, 47 to 49, 8 and 9 therefore start each state at their zero values;
        // attackResult was logged above before this reset.
        this.clashResult = 0;
        this.stanceIndex = 0;
        this.attackResult = 0;
        this.scriptMode = 0;
    }

    public final void advanceAI() {
        // Each call takes one step through the decision tree, and chooseAiAction keeps calling
        // until aiState is -1. Inner nodes branch on distance bands, stage zones, health, meter,
        // the opponent's archetype or stateFlags, or a roll from getRandomNum(0, 100). Leaves may
        // set one action flag and then end the walk, setting aiDelay and needsRefresh.
        switch (this.aiState) {
            case 0: {
                // This zone test recurs throughout the tree: the left zone is posX 119 or less and
                // the right zone is 201 or more. The first form holds when both fighters share a
                // zone and the opponent is nearer its outer end, and the second when this fighter
                // is; posX 50 against 90 fits the second. For goal 6 the first form leads to 3,
                // the second to 2, and anything else to 1, a refusal.
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 3;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 2;
                } else {
                    this.aiState = 1;
                }
                break;
            }
            case 1: {
                this.aiState = -1;
                this.needsRefresh = true;
                break;
            }
            case 2: {
                // Only health 0 to 25 reaches the roll in state 4, and other values refuse at
                // state 1.
                if (this.health >= 0 && this.health <= 25) {
                    this.aiState = 4;
                } else {
                    this.aiState = 1;
                }
                break;
            }
            case 3: {
                // An opponent at health 0 to 25 is never countered; otherwise state 6 answers yes
                // only on a roll of 90 or more.
                if (this.opponent.health >= 0 && this.opponent.health <= 25) {
                    this.aiState = 1;
                } else {
                    this.aiState = 6;
                }
                break;
            }
            case 4: {
                if (GameCanvas.getRandomNum(0, 100) < 60) {
                    this.aiState = 1;
                } else {
                    this.aiState = 5;
                }
                break;
            }
            case 5: {
                // State 5 is the only state that sets aiSignal, and canCounter reads it as
                // a yes.
                this.aiSignal = 1;
                this.aiState = -1;
                this.needsRefresh = true;
                break;
            }
            case 6: {
                if (GameCanvas.getRandomNum(0, 100) < 90) {
                    this.aiState = 1;
                } else {
                    this.aiState = 5;
                }
                break;
            }
            case 7: {
                if (GameCanvas.getRandomNum(0, 100) < 80) {
                    this.aiState = 1;
                } else {
                    this.aiState = 5;
                }
                break;
            }
            case 8: {
                if (GameCanvas.getRandomNum(0, 100) < 60) {
                    this.aiState = 1;
                } else {
                    this.aiState = 5;
                }
                break;
            }
            case 9: {
                this.aiState = 5;
                break;
            }
            case 10: {
                // Goals 4 and 5 take one extra step, through 10 or 12, before setting fireFlag,
                // and both leave needsRefresh true so update drops the flag at its next clearing.
                this.aiState = 11;
                break;
            }
            case 11: {
                this.fireFlag = 1;
                this.aiState = -1;
                this.needsRefresh = true;
                break;
            }
            case 12: {
                this.aiState = 13;
                break;
            }
            case 13: {
                this.fireFlag = 1;
                this.aiState = -1;
                this.needsRefresh = true;
                break;
            }
            case 14: {
                // Goal 0 root: archetypes 0, 1, 2, 3, 5, 6 and 7 each get a subtree, and 4 and any
                // other value fall to node 74.
                if (this.opponent.archetype == 0) {
                    this.aiState = 15;
                } else if (this.opponent.archetype == 1) {
                    this.aiState = 26;
                } else if (this.opponent.archetype == 2) {
                    this.aiState = 32;
                } else if (this.opponent.archetype == 3) {
                    this.aiState = 76;
                } else if (this.opponent.archetype == 5) {
                    this.aiState = 20;
                } else if (this.opponent.archetype == 6) {
                    this.aiState = 35;
                } else if (this.opponent.archetype == 7) {
                    this.aiState = 39;
                } else {
                    this.aiState = 74;
                }
                break;
            }
            case 15: {
                // Most subtrees use these distance bands: over 100, 51 to 100, and 50 or less.
                if (GameCanvas.distance > 100) {
                    this.aiState = 40;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 18;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 16;
                }
                break;
            }
            case 16: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 24;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 19;
                } else {
                    this.aiState = 25;
                }
                break;
            }
            case 17: {
                // Leaf pattern: the flag is set when getRandomNum(0, 100) is below aiBias +
                // aiOdds[k], so aiBias raises every leaf alike. For example, aiOdds 30 with aiBias
                // 10 accepts rolls under 40. aiDelay makes chooseAiAction skip that many calls
                // plus one.
                this.tempE = this.aiBias + this.aiOdds[2];
                // Kick leaf: needsRefresh true lets update clear kickFlag at its next flag
                // clearing, and aiDelay 8 pauses new decisions.
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    this.kickFlag = 1;
                }
                this.aiState = -1;
                this.aiDelay = 8;
                this.needsRefresh = true;
                break;
            }
            case 18: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 21;
                } else {
                    this.aiState = 50;
                }
                break;
            }
            case 19: {
                this.tempE = this.aiBias + this.aiOdds[6];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    // Forward dash leaf: it sets dashDirection 1 with no aiDelay, so the next
                    // chooseAiAction decides again at once.
                    this.dashDirection = 1;
                }
                this.aiState = -1;
                this.needsRefresh = true;
                break;
            }
            case 20: {
                // Node 20 reacts to the opponent's stateFlags: 0x8000 leads to the jump leaf,
                // 0x2000 or 0x4000 to the fixed-odds block leaf 75, and none of them to node 80.
                if ((this.opponent.stateFlags & 0x8000) != 0) {
                    this.aiState = 22;
                } else if ((this.opponent.stateFlags & 0x2000) != 0) {
                    this.aiState = 75;
                } else if ((this.opponent.stateFlags & 0x4000) != 0) {
                    this.aiState = 75;
                } else {
                    this.aiState = 80;
                }
                break;
            }
            case 21: {
                if (this.health >= 0 && this.health <= 25) {
                    this.aiState = 48;
                } else {
                    this.aiState = 23;
                }
                break;
            }
            case 22: {
                this.tempE = this.aiBias + this.aiOdds[7];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    this.jumpFlag = 1;
                }
                this.aiState = -1;
                this.aiDelay = 8;
                // Jump leaf: needsRefresh false keeps jumpFlag set through update and setState
                // until update sees aiDelay reach 0, eight chooseAiAction calls later.
                this.needsRefresh = false;
                break;
            }
            case 23: {
                this.tempE = this.aiBias + this.aiOdds[4];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    this.towardFlag = 1;
                }
                this.aiState = -1;
                // Toward leaf: with needsRefresh false and aiDelay 5, towardFlag stays held for
                // five chooseAiAction calls.
                this.aiDelay = 5;
                this.needsRefresh = false;
                break;
            }
            case 24: {
                // Node 24 sends own health 51 to 100 on to node 51, and any other health to the
                // kick leaf.
                if (this.health >= 51 && this.health <= 100) {
                    this.aiState = 51;
                } else {
                    this.aiState = 17;
                }
                break;
            }
            case 25: {
                if (this.health >= 0 && this.health <= 25) {
                    this.aiState = 53;
                } else {
                    this.aiState = 54;
                }
                break;
            }
            case 26: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 43;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 27;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 28;
                }
                break;
            }
            case 27: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 30;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 29;
                } else {
                    this.aiState = 56;
                }
                break;
            }
            case 28: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 31;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 19;
                } else {
                    this.aiState = 58;
                }
                break;
            }
            case 29: {
                this.tempE = this.aiBias + this.aiOdds[5];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    // The back dash leaf mirrors leaf 19, with dashDirection -1 and aiOdds[5].
                    this.dashDirection = -1;
                }
                this.aiState = -1;
                this.needsRefresh = true;
                break;
            }
            case 30: {
                if (this.health >= 0 && this.health <= 25) {
                    this.aiState = 55;
                } else {
                    this.aiState = 23;
                }
                break;
            }
            case 31: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 49;
                } else {
                    this.aiState = 75;
                }
                break;
            }
            case 32: {
                if (GameCanvas.distance > 50) {
                    this.aiState = 33;
                } else if (GameCanvas.distance > 100) {
                    this.aiState = 44;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 34;
                }
                break;
            }
            case 33: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 17;
                } else {
                    this.aiState = 59;
                }
                break;
            }
            case 34: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 19;
                } else {
                    this.aiState = 60;
                }
                break;
            }
            case 35: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 45;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 36;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 37;
                }
                break;
            }
            case 36: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 17;
                } else {
                    this.aiState = 23;
                }
                break;
            }
            case 37: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 38;
                } else {
                    this.aiState = 19;
                }
                break;
            }
            case 38: {
                if (this.health >= 0 && this.health <= 25) {
                    this.aiState = 61;
                } else {
                    this.aiState = 62;
                }
                break;
            }
            case 39: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 46;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 63;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 64;
                }
                break;
            }
            case 40: {
                if (GameCanvas.getRandomNum(0, 100) < 50) {
                    this.aiState = 41;
                } else {
                    this.aiState = 17;
                }
                break;
            }
            case 41: {
                // Meter bands: 51 to 100 leads to node 67, 25 to 50 to the toward leaf, and
                // anything else to node 66.
                if (this.meter >= 51 && this.meter <= 100) {
                    this.aiState = 67;
                } else if (this.meter >= 25 && this.meter <= 50) {
                    this.aiState = 23;
                } else {
                    this.aiState = 66;
                }
                break;
            }
            case 42: {
                this.tempE = this.aiBias + this.aiOdds[11];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    // Rush leaf 42 is one-shot. Leaves 65 and 73 draw on the same aiOdds[11] but
                    // hold rushFlag for 20 or 5 calls.
                    this.rushFlag = 1;
                }
                this.aiState = -1;
                this.needsRefresh = true;
                break;
            }
            case 43: {
                if (GameCanvas.getRandomNum(0, 100) < 40) {
                    this.aiState = 42;
                } else {
                    this.aiState = 23;
                }
                break;
            }
            case 44: {
                if (GameCanvas.getRandomNum(0, 100) < 60) {
                    this.aiState = 42;
                } else {
                    this.aiState = 19;
                }
                break;
            }
            case 45: {
                if (GameCanvas.getRandomNum(0, 100) < 60) {
                    this.aiState = 42;
                } else {
                    this.aiState = 17;
                }
                break;
            }
            case 46: {
                if (GameCanvas.getRandomNum(0, 100) < 50) {
                    this.aiState = 42;
                } else {
                    this.aiState = 23;
                }
                break;
            }
            case 47: {
                this.tempE = this.aiBias + this.aiOdds[3];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    // Block leaf 47 holds blockFlag for five calls with aiOdds[3], while leaf 75
                    // holds it for ten calls with a base of 40.
                    this.blockFlag = 1;
                }
                this.aiState = -1;
                this.aiDelay = 5;
                this.needsRefresh = false;
                break;
            }
            case 48: {
                if (GameCanvas.getRandomNum(0, 100) < 10) {
                    this.aiState = 47;
                } else {
                    this.aiState = 22;
                }
                break;
            }
            case 49: {
                this.tempE = this.aiBias + this.aiOdds[8];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    // Fire leaf: one-shot, with no aiDelay.
                    this.fireFlag = 1;
                }
                this.aiState = -1;
                this.needsRefresh = true;
                break;
            }
            case 50: {
                // Where a node rolls twice, the second roll happens only after the first fails.
                // Here that gives fire first, then down, and block otherwise.
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 49;
                } else if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 57;
                } else {
                    this.aiState = 47;
                }
                break;
            }
            case 51: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 49;
                } else {
                    this.aiState = 52;
                }
                break;
            }
            case 52: {
                this.tempE = this.aiBias + this.aiOdds[10];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    // Throw leaf: one-shot, with aiOdds[10] and no aiDelay.
                    this.throwFlag = 1;
                }
                this.aiState = -1;
                this.needsRefresh = true;
                break;
            }
            case 53: {
                if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 47;
                } else {
                    this.aiState = 22;
                }
                break;
            }
            case 54: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 49;
                } else if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 57;
                } else {
                    this.aiState = 47;
                }
                break;
            }
            case 55: {
                if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 22;
                } else {
                    this.aiState = 47;
                }
                break;
            }
            case 56: {
                if (GameCanvas.getRandomNum(0, 100) < 60) {
                    this.aiState = 69;
                } else {
                    this.aiState = 70;
                }
                break;
            }
            case 57: {
                this.tempE = this.aiBias + this.aiOdds[9];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    // Down leaf: one-shot, with aiOdds[9] and no aiDelay.
                    this.downFlag = 1;
                }
                this.aiState = -1;
                this.needsRefresh = true;
                break;
            }
            case 58: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 57;
                } else if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 75;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 59: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 19;
                } else {
                    this.aiState = 23;
                }
                break;
            }
            case 60: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 19;
                } else if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 49;
                } else {
                    this.aiState = 23;
                }
                break;
            }
            case 61: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 47;
                } else {
                    this.aiState = 22;
                }
                break;
            }
            case 62: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 49;
                } else {
                    this.aiState = 52;
                }
                break;
            }
            case 63: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 49;
                } else {
                    this.aiState = 57;
                }
                break;
            }
            case 64: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 57;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 65: {
                this.tempE = this.aiBias + this.aiOdds[11];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    this.rushFlag = 1;
                }
                this.aiState = -1;
                // Leaf 65 holds rushFlag for twenty chooseAiAction calls, the longest hold in the
                // tree.
                this.aiDelay = 20;
                this.needsRefresh = false;
                break;
            }
            case 66: {
                if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 23;
                } else {
                    this.aiState = 42;
                }
                break;
            }
            case 67: {
                if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 19;
                } else if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 68;
                } else {
                    this.aiState = 65;
                }
                break;
            }
            case 68: {
                if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 47;
                } else {
                    this.aiState = 42;
                }
                break;
            }
            case 69: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 49;
                } else {
                    this.aiState = 57;
                }
                break;
            }
            case 70: {
                if (this.meter >= 51 && this.meter <= 100) {
                    this.aiState = 71;
                } else {
                    this.aiState = 72;
                }
                break;
            }
            case 71: {
                if (GameCanvas.getRandomNum(0, 100) < 10) {
                    this.aiState = 42;
                } else if (GameCanvas.getRandomNum(0, 100) < 10) {
                    this.aiState = 47;
                } else {
                    this.aiState = 65;
                }
                break;
            }
            case 72: {
                if (GameCanvas.getRandomNum(0, 100) < 70) {
                    this.aiState = 73;
                } else {
                    this.aiState = 29;
                }
                break;
            }
            case 73: {
                this.tempE = this.aiBias + this.aiOdds[11];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    this.rushFlag = 1;
                }
                this.aiState = -1;
                this.aiDelay = 5;
                this.needsRefresh = false;
                break;
            }
            case 74: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 23;
                } else if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 22;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 75: {
                // Leaf 75 ignores aiOdds and starts from 40 plus aiBias, so with aiBias 10 a roll
                // under 50 blocks.
                this.tempE = this.aiBias + 40;
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    this.blockFlag = 1;
                }
                this.aiState = -1;
                this.aiDelay = 10;
                this.needsRefresh = false;
                break;
            }
            case 76: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 42;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 77;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 78;
                }
                break;
            }
            case 77: {
                this.aiState = 79;
                break;
            }
            case 78: {
                if (GameCanvas.getRandomNum(0, 100) < 40) {
                    this.aiState = 22;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 79: {
                if ((this.stateFlags & 0x8000) != 0) {
                    this.aiState = 52;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 80: {
                if (GameCanvas.getRandomNum(0, 100) < 50) {
                    this.aiState = 49;
                } else {
                    this.aiState = 75;
                }
                break;
            }
            case 81: {
                // Goal 1 root: archetype 3 and unlisted values end at node 1 without an action.
                if (this.opponent.archetype == 0) {
                    this.aiState = 82;
                } else if (this.opponent.archetype == 1) {
                    this.aiState = 85;
                } else if (this.opponent.archetype == 2) {
                    this.aiState = 87;
                } else if (this.opponent.archetype == 5) {
                    this.aiState = 84;
                } else if (this.opponent.archetype == 6) {
                    this.aiState = 89;
                } else if (this.opponent.archetype == 7) {
                    this.aiState = 91;
                } else {
                    this.aiState = 1;
                }
                break;
            }
            case 82: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 96;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 98;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 83;
                }
                break;
            }
            case 83: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 113;
                } else {
                    this.aiState = 99;
                }
                break;
            }
            case 84: {
                if (GameCanvas.distance > 50) {
                    this.aiState = 94;
                } else if (GameCanvas.distance > 100) {
                    this.aiState = 17;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 93;
                }
                break;
            }
            case 85: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 97;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 86;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 112;
                }
                break;
            }
            case 86: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 49;
                } else {
                    this.aiState = 100;
                }
                break;
            }
            case 87: {
                if (GameCanvas.distance > 50) {
                    this.aiState = 92;
                } else if (GameCanvas.distance > 100) {
                    this.aiState = 17;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 88;
                }
                break;
            }
            case 88: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 110;
                } else {
                    this.aiState = 102;
                }
                break;
            }
            case 89: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 17;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 90;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 106;
                }
                break;
            }
            case 90: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 107;
                } else {
                    this.aiState = 105;
                }
                break;
            }
            case 91: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 114;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 115;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 116;
                }
                break;
            }
            case 92: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 111;
                } else {
                    this.aiState = 101;
                }
                break;
            }
            case 93: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 108;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 108;
                } else {
                    this.aiState = 104;
                }
                break;
            }
            case 94: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 109;
                } else {
                    this.aiState = 103;
                }
                break;
            }
            case 95: {
                // Up leaf 95 uses aiOdds[0] and aiDelay 8 and is one-shot.
                this.tempE = this.aiBias + this.aiOdds[0];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    this.upFlag = 1;
                }
                this.aiState = -1;
                this.aiDelay = 8;
                this.needsRefresh = true;
                break;
            }
            case 96: {
                if (GameCanvas.getRandomNum(0, 100) < 40) {
                    this.aiState = 95;
                } else {
                    this.aiState = 17;
                }
                break;
            }
            case 97: {
                if (GameCanvas.getRandomNum(0, 100) < 40) {
                    this.aiState = 95;
                } else {
                    this.aiState = 17;
                }
                break;
            }
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105: {
                // Nodes 98 to 105 share one body, as do nodes 106 to 113; they differ only in
                // which node leads to them.
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 49;
                } else {
                    this.aiState = 57;
                }
                break;
            }
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 57;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 114: {
                if (GameCanvas.getRandomNum(0, 100) < 40) {
                    this.aiState = 19;
                } else {
                    this.aiState = 17;
                }
                break;
            }
            case 115: {
                if (GameCanvas.getRandomNum(0, 100) < 40) {
                    this.aiState = 52;
                } else {
                    this.aiState = 57;
                }
                break;
            }
            case 116: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 19;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 117: {
                // Goal 2 root: like goal 0 it branches on the opponent's archetype, but unlisted
                // values end at node 1.
                if (this.opponent.archetype == 0) {
                    this.aiState = 118;
                } else if (this.opponent.archetype == 1) {
                    this.aiState = 121;
                } else if (this.opponent.archetype == 2) {
                    this.aiState = 122;
                } else if (this.opponent.archetype == 3) {
                    this.aiState = 142;
                } else if (this.opponent.archetype == 5) {
                    this.aiState = 120;
                } else if (this.opponent.archetype == 6) {
                    this.aiState = 124;
                } else if (this.opponent.archetype == 7) {
                    this.aiState = 127;
                } else {
                    this.aiState = 1;
                }
                break;
            }
            case 118: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 140;
                } else {
                    this.aiState = 47;
                }
                break;
            }
            case 119: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 47;
                } else {
                    this.aiState = 23;
                }
                break;
            }
            case 120: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 130;
                } else {
                    this.aiState = 141;
                }
                break;
            }
            case 121: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 1;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 49;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 47;
                }
                break;
            }
            case 122: {
                if (GameCanvas.distance <= 50) {
                    this.aiState = 123;
                } else {
                    this.aiState = 23;
                }
                break;
            }
            case 123: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 129;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 129;
                } else {
                    this.aiState = 47;
                }
                break;
            }
            case 124: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 1;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 125;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 126;
                }
                break;
            }
            case 125: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 132;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 131;
                } else {
                    this.aiState = 57;
                }
                break;
            }
            case 126: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 133;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 128;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 127: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 23;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 57;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 49;
                }
                break;
            }
            case 128: {
                // Low leaf 128 uses aiOdds[1] and aiDelay 8 and is one-shot.
                this.tempE = this.aiBias + this.aiOdds[1];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    this.lowFlag = 1;
                }
                this.aiState = -1;
                this.aiDelay = 8;
                this.needsRefresh = true;
                break;
            }
            case 129: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 19;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 130: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 1;
                } else {
                    this.aiState = 57;
                }
                break;
            }
            case 131: {
                if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 17;
                } else {
                    this.aiState = 52;
                }
                break;
            }
            case 132: {
                if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 47;
                } else {
                    this.aiState = 57;
                }
                break;
            }
            case 133: {
                if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 22;
                } else {
                    this.aiState = 52;
                }
                break;
            }
            case 134: {
                // Nodes 135 and 134 only step through to the low leaf, so node 140 at middle range
                // ends in 128.
                this.aiState = 128;
                break;
            }
            case 135: {
                this.aiState = 134;
                break;
            }
            case 136: {
                this.aiState = 49;
                break;
            }
            case 137: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 139;
                } else {
                    this.aiState = 138;
                }
                break;
            }
            case 138: {
                if (GameCanvas.getRandomNum(0, 100) < 30) {
                    this.aiState = 57;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 139: {
                if (GameCanvas.getRandomNum(0, 100) < 40) {
                    this.aiState = 57;
                } else {
                    this.aiState = 128;
                }
                break;
            }
            case 140: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 119;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 135;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 47;
                }
                break;
            }
            case 141: {
                if ((this.stateFlags & 0x2000) != 0) {
                    this.aiState = 49;
                } else {
                    this.aiState = 47;
                }
                break;
            }
            case 142: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 42;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 143;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 144;
                }
                break;
            }
            case 143: {
                this.aiState = 145;
                break;
            }
            case 144: {
                this.aiState = 145;
                break;
            }
            case 145: {
                if ((this.stateFlags & 0x8000) != 0) {
                    this.aiState = 52;
                } else if ((this.stateFlags & 0x8000) != 0) {
                    this.aiState = 52;
                } else {
                    this.aiState = 75;
                }
                break;
            }
            case 146: {
                // Goal 3 root: it checks archetype 3 before 2, sends 7 to the toward leaf and
                // sends unlisted values to the block leaf.
                if (this.opponent.archetype == 0) {
                    this.aiState = 147;
                } else if (this.opponent.archetype == 1) {
                    this.aiState = 154;
                } else if (this.opponent.archetype == 3) {
                    this.aiState = 167;
                } else if (this.opponent.archetype == 2) {
                    this.aiState = 156;
                } else if (this.opponent.archetype == 5) {
                    this.aiState = 150;
                } else if (this.opponent.archetype == 6) {
                    this.aiState = 158;
                } else if (this.opponent.archetype == 7) {
                    this.aiState = 23;
                } else {
                    this.aiState = 47;
                }
                break;
            }
            case 147: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 17;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 149;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 148;
                }
                break;
            }
            case 148: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 152;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 19;
                } else {
                    this.aiState = 153;
                }
                break;
            }
            case 149: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 151;
                } else {
                    this.aiState = 164;
                }
                break;
            }
            case 150: {
                if ((this.opponent.stateFlags & 0x8000) != 0) {
                    this.aiState = 22;
                } else if ((this.opponent.stateFlags & 0x2000) != 0) {
                    this.aiState = 75;
                } else if ((this.opponent.stateFlags & 0x4000) != 0) {
                    this.aiState = 75;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 151: {
                if (this.health >= 0 && this.health <= 25) {
                    this.aiState = 22;
                } else {
                    this.aiState = 163;
                }
                break;
            }
            case 152: {
                if (this.health >= 51 && this.health <= 100) {
                    // Node 152 with health 51 to 100 goes to the throw leaf. Otherwise it goes
                    // back to itself, so the walk keeps rolling until a roll below 20 sends it to
                    // the kick leaf.
                    this.aiState = 52;
                } else if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 17;
                } else {
                    this.aiState = 152;
                }
                break;
            }
            case 153: {
                if (this.health >= 0 && this.health <= 25) {
                    this.aiState = 22;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            case 154: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 23;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 155;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 47;
                }
                break;
            }
            case 155: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 165;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 29;
                } else {
                    this.aiState = 165;
                }
                break;
            }
            case 156: {
                if (GameCanvas.distance > 50) {
                    this.aiState = 166;
                } else if (GameCanvas.distance > 100) {
                    this.aiState = 23;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 157;
                }
                break;
            }
            case 157: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 19;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 52;
                } else {
                    this.aiState = 47;
                }
                break;
            }
            case 158: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 161;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 159;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 160;
                }
                break;
            }
            case 159: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 17;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 57;
                } else {
                    this.aiState = 47;
                }
                break;
            }
            case 160: {
                if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 22;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX > this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX < this.opponent.posX) {
                    this.aiState = 49;
                } else {
                    this.aiState = 128;
                }
                break;
            }
            case 161: {
                // Node 161 ends without an action on a roll below 70, and otherwise tries taunt
                // leaf 162 with aiOdds[12].
                if (GameCanvas.getRandomNum(0, 100) < 70) {
                    this.aiState = 1;
                } else {
                    this.aiState = 162;
                }
                break;
            }
            case 162: {
                this.tempE = this.aiBias + this.aiOdds[12];
                this.tempF = GameCanvas.getRandomNum(0, 100);
                if (this.tempF < this.tempE) {
                    this.tauntFlag = 1;
                }
                this.aiState = -1;
                this.needsRefresh = true;
                break;
            }
            case 163: {
                if (GameCanvas.getRandomNum(0, 100) < 10) {
                    this.aiState = 49;
                } else {
                    this.aiState = 23;
                }
                break;
            }
            case 164: {
                if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 52;
                } else {
                    this.aiState = 57;
                }
                break;
            }
            case 165: {
                if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 49;
                } else if (GameCanvas.getRandomNum(0, 100) < 20) {
                    this.aiState = 49;
                } else if (this.posX <= 119 && this.opponent.posX <= 119 && this.posX < this.opponent.posX || this.posX >= 201 && this.opponent.posX >= 201 && this.posX > this.opponent.posX) {
                    this.aiState = 47;
                } else {
                    this.aiState = 47;
                }
                break;
            }
            case 166: {
                if (GameCanvas.getRandomNum(0, 100) < 10) {
                    this.aiState = 49;
                } else {
                    this.aiState = 23;
                }
                break;
            }
            case 167: {
                if (GameCanvas.distance > 100) {
                    this.aiState = 42;
                } else if (GameCanvas.distance > 50) {
                    this.aiState = 168;
                } else if (GameCanvas.distance <= 50) {
                    this.aiState = 169;
                }
                break;
            }
            case 168: {
                this.aiState = 170;
                break;
            }
            case 169: {
                this.aiState = 52;
                break;
            }
            case 170: {
                if ((this.stateFlags & 0x8000) != 0) {
                    this.aiState = 52;
                } else {
                    this.aiState = 49;
                }
                break;
            }
            default:
                break;
        }
    }

    public final void chooseAiAction() {
        // A pending aiDelay makes this call only count down. Flags set by the last leaf keep their
        // values meanwhile, and update clears held ones when aiDelay reaches 0.
        if (this.aiDelay > -1) {
            this.aiDelay--;
            return;
        }
        // aiGoal picks the tree's root. Goals 0 to 3 branch on the opponent's archetype from
        // different roots, goals 4 and 5 end in fireFlag, goal 6 starts at the position check of
        // state 0, and goal 7 goes straight to state 5. Other values keep whatever aiState already
        // holds.
        switch (this.aiGoal) {
            case 0:
                this.aiState = 14;
                break;
            case 1:
                this.aiState = 81;
                break;
            case 2:
                this.aiState = 117;
                break;
            case 3:
                this.aiState = 146;
                break;
            case 4:
                this.aiState = 12;
                break;
            case 5:
                this.aiState = 10;
                break;
            case 6:
                this.aiState = 0;
                break;
            case 7:
                this.aiState = 9;
                break;
            default:
                break;
        }

        // A leaf ends this loop by setting aiState to -1, so a whole walk runs within one call.
        while (this.aiState > -1) {
            advanceAI();
        }

    }

    public final void performLessonAttack() {
        // lessonIndex 1 sets fireFlag and lessonIndex 2 sets rushFlag; other lessons set nothing.
        if (GameCanvas.lessonIndex == 1) {
            this.fireFlag = 1;
            return;
        }
        if (GameCanvas.lessonIndex == 2) {
            this.rushFlag = 1;
        }
    }

    // Turns the selected on-screen command into input flags
    public final void applyTrainingAction() {
        // The selected option (optionGroups indexed by trainingChoices) becomes one action flag. Most
        // options then set animTimer, and nothing is read while it is above 0.
        if (GameCanvas.animTimer > 0) {
            return;
        }
        // trainingChoices[0] picks the option group and [1] the entry. The group also matters for
        // option 0, which jumps in group 1 and presses up on the ground in group 2.
        this.tempA = GameCanvas.trainingChoices[0];
        this.tempB = GameCanvas.trainingChoices[1];
        this.tempC = GameCanvas.optionGroups[this.tempA][this.tempB];
        switch (this.tempC) {
            case 0:
                if (this.tempA == 1) {
                    this.jumpFlag = 1;
                    return;
                }
                if (this.tempA == 2 && this.posY == 168) {
                    this.upFlag = 1;
                    GameCanvas.animTimer = 20;
                    return;
                }
                break;
            case 1:
                this.fireFlag = 1;
                GameCanvas.animTimer = 20;
                return;
            case 2:
                this.downFlag = 1;
                GameCanvas.animTimer = 20;
                return;
            case 3:
                // Option 3 sets dashDirection 1 while standing still; otherwise it sets fireFlag, and
                // only within 74 px.
                if (this.velocityX == 0) {
                    this.dashDirection = 1;
                    GameCanvas.animTimer = 8;
                    return;
                }
                if (GameCanvas.distance < 74) {
                    this.fireFlag = 1;
                    GameCanvas.animTimer = 50;
                    return;
                }
                break;
            case 4:
                this.rushFlag = 1;
                GameCanvas.animTimer = 50;
                return;
            case 5:
                this.throwFlag = 1;
                GameCanvas.animTimer = 20;
                return;
            case 6:
                // Options 6 and 7 depend on height: airborne they give fire or down, on the ground
                // both give up, and both set animTimer 8.
                if (this.posY < 168) {
                    this.fireFlag = 1;
                } else {
                    this.upFlag = 1;
                }
                GameCanvas.animTimer = 8;
                return;
            case 7:
                if (this.posY < 168) {
                    this.downFlag = 1;
                } else {
                    this.upFlag = 1;
                }
                GameCanvas.animTimer = 8;
                return;
            case 8:
                // Option 8 sets blockFlag only when the opponent has stateFlags 16 or shotReflected is
                // above 0, and it sets no cooldown.
                if ((this.opponent.stateFlags & 16) == 0 && this.shotReflected <= 0) {
                    break;
                }
                this.blockFlag = 1;
                break;
            default:
                break;
        }
    }

    // Reads the key state into the action flags and records direction changes
    public final void readKeys() {
        // Toward and away swap with facing, as do the low/kick and jump/throw masks, so the flags
        // follow the fighter's orientation rather than the screen.
        int towardKey;
        int awayKey;
        int towardPad;
        int awayPad;
        int lowKey;
        int kickKey;
        int jumpKey;
        int throwKey;
        if (this.facingRight) {
            towardKey = this.rightMask;
            awayKey = this.leftMask;
            towardPad = 8;
            awayPad = 4;
            lowKey = this.lowMask;
            kickKey = this.kickMask;
            jumpKey = this.jumpMask;
            throwKey = this.throwMask;
        } else {
            towardKey = this.leftMask;
            awayKey = this.rightMask;
            towardPad = 4;
            awayPad = 8;
            lowKey = this.kickMask;
            kickKey = this.lowMask;
            jumpKey = this.throwMask;
            throwKey = this.jumpMask;
        }
        // With layout 0, toward, away, up, down and fire each also accept a fixed secondary bit: 8
        // and 4 for toward and away, swapped with facing, then 1, 2 and 16.
        if (this.keyLayout != 0) {
            this.towardFlag = (GameCanvas.keyState & towardKey) != 0 ? (byte) 1 : (byte) 0;
            this.blockFlag = (GameCanvas.keyState & awayKey) != 0 ? (byte) 1 : (byte) 0;
            this.upFlag = (GameCanvas.keyState & this.upMask) != 0 ? (byte) 1 : (byte) 0;
            this.downFlag = (GameCanvas.keyState & this.downMask) != 0 ? (byte) 1 : (byte) 0;
            this.fireFlag = (GameCanvas.keyState & this.fireMask) != 0 ? (byte) 1 : (byte) 0;
        } else {
            this.towardFlag = (GameCanvas.keyState & towardKey) != 0 ? (byte) 1 : (GameCanvas.keyState & towardPad) != 0 ? (byte) 1 : (byte) 0;
            this.blockFlag = (GameCanvas.keyState & awayKey) != 0 ? (byte) 1 : (GameCanvas.keyState & awayPad) != 0 ? (byte) 1 : (byte) 0;
            this.upFlag = (GameCanvas.keyState & this.upMask) != 0 ? (byte) 1 : (GameCanvas.keyState & 1) != 0 ? (byte) 1 : (byte) 0;
            this.downFlag = (GameCanvas.keyState & this.downMask) != 0 ? (byte) 1 : (GameCanvas.keyState & 2) != 0 ? (byte) 1 : (byte) 0;
            this.fireFlag = (GameCanvas.keyState & this.fireMask) != 0 ? (byte) 1 : (GameCanvas.keyState & 16) != 0 ? (byte) 1 : (byte) 0;
        }
        // lowFlag, kickFlag and throwFlag fire only on the update in which a key goes down (set
        // now, clear in lastKeyState). The other flags follow the key while it is held.
        this.lowFlag = (GameCanvas.keyState & ~GameCanvas.lastKeyState & lowKey) != 0 ? (byte) 1 : (byte) 0;
        this.kickFlag = (GameCanvas.keyState & ~GameCanvas.lastKeyState & kickKey) != 0 ? (byte) 1 : (byte) 0;
        this.jumpFlag = (GameCanvas.keyState & jumpKey) != 0 ? (byte) 1 : (byte) 0;
        this.throwFlag = (GameCanvas.keyState & ~GameCanvas.lastKeyState & throwKey) != 0 ? (byte) 1 : (byte) 0;
        this.rushFlag = (GameCanvas.keyState & this.rushMask) != 0 ? (byte) 1 : (byte) 0;
        this.tauntFlag = (GameCanvas.keyState & this.tauntMask) != 0 ? (byte) 1 : (byte) 0;
        // historyChanged is reset on every call, so it reports only a push made by this call.
        this.historyChanged = false;
        // Only one input is logged per update, by priority: toward, block, up, kick, low, down,
        // throw, jump, fire, rush. A release logs 0. Entries are canonical: toward is stored as
        // rightMask and block as leftMask whatever the facing. Nothing is logged while the same
        // input stays held.
        if (this.towardFlag > 0) {
            if (this.recentInputs[0] != this.rightMask) {
                this.historyChanged = true;
                for (int slot = 4; slot > 0; slot--) {
                    this.recentInputs[slot] = this.recentInputs[slot - 1];
                    this.recentInputTimes[slot] = this.recentInputTimes[slot - 1];
                }
                this.recentInputs[0] = this.rightMask;
                this.recentInputTimes[0] = GameCanvas.tickTime;
            }
        } else if (this.blockFlag > 0) {
            if (this.recentInputs[0] != this.leftMask) {
                this.historyChanged = true;
                for (int slot = 4; slot > 0; slot--) {
                    this.recentInputs[slot] = this.recentInputs[slot - 1];
                    this.recentInputTimes[slot] = this.recentInputTimes[slot - 1];
                }
                this.recentInputs[0] = this.leftMask;
                this.recentInputTimes[0] = GameCanvas.tickTime;
            }
        } else if (this.upFlag > 0) {
            if (this.recentInputs[0] != this.upMask) {
                this.historyChanged = true;
                for (int slot = 4; slot > 0; slot--) {
                    this.recentInputs[slot] = this.recentInputs[slot - 1];
                    this.recentInputTimes[slot] = this.recentInputTimes[slot - 1];
                }
                this.recentInputs[0] = this.upMask;
                this.recentInputTimes[0] = GameCanvas.tickTime;
            }
        } else if (this.kickFlag > 0) {
            if (this.recentInputs[0] != this.kickMask) {
                this.historyChanged = true;
                for (int slot = 4; slot > 0; slot--) {
                    this.recentInputs[slot] = this.recentInputs[slot - 1];
                    this.recentInputTimes[slot] = this.recentInputTimes[slot - 1];
                }
                this.recentInputs[0] = this.kickMask;
                this.recentInputTimes[0] = GameCanvas.tickTime;
            }
        } else if (this.lowFlag > 0) {
            if (this.recentInputs[0] != this.lowMask) {
                this.historyChanged = true;
                for (int slot = 4; slot > 0; slot--) {
                    this.recentInputs[slot] = this.recentInputs[slot - 1];
                    this.recentInputTimes[slot] = this.recentInputTimes[slot - 1];
                }
                this.recentInputs[0] = this.lowMask;
                this.recentInputTimes[0] = GameCanvas.tickTime;
            }
        } else if (this.downFlag > 0) {
            if (this.recentInputs[0] != this.downMask) {
                this.historyChanged = true;
                for (int slot = 4; slot > 0; slot--) {
                    this.recentInputs[slot] = this.recentInputs[slot - 1];
                    this.recentInputTimes[slot] = this.recentInputTimes[slot - 1];
                }
                this.recentInputs[0] = this.downMask;
                this.recentInputTimes[0] = GameCanvas.tickTime;
            }
        } else if (this.throwFlag > 0) {
            if (this.recentInputs[0] != this.throwMask) {
                this.historyChanged = true;
                for (int slot = 4; slot > 0; slot--) {
                    this.recentInputs[slot] = this.recentInputs[slot - 1];
                    this.recentInputTimes[slot] = this.recentInputTimes[slot - 1];
                }
                this.recentInputs[0] = this.throwMask;
                this.recentInputTimes[0] = GameCanvas.tickTime;
            }
        } else if (this.jumpFlag > 0) {
            if (this.recentInputs[0] != this.jumpMask) {
                this.historyChanged = true;
                for (int slot = 4; slot > 0; slot--) {
                    this.recentInputs[slot] = this.recentInputs[slot - 1];
                    this.recentInputTimes[slot] = this.recentInputTimes[slot - 1];
                }
                this.recentInputs[0] = this.jumpMask;
                this.recentInputTimes[0] = GameCanvas.tickTime;
            }
        } else if (this.fireFlag > 0) {
            if (this.recentInputs[0] != this.fireMask) {
                this.historyChanged = true;
                for (int slot = 4; slot > 0; slot--) {
                    this.recentInputs[slot] = this.recentInputs[slot - 1];
                    this.recentInputTimes[slot] = this.recentInputTimes[slot - 1];
                }
                this.recentInputs[0] = this.fireMask;
                this.recentInputTimes[0] = GameCanvas.tickTime;
            }
        } else if (this.rushFlag > 0) {
            if (this.recentInputs[0] != this.rushMask) {
                this.historyChanged = true;
                for (int slot = 4; slot > 0; slot--) {
                    this.recentInputs[slot] = this.recentInputs[slot - 1];
                    this.recentInputTimes[slot] = this.recentInputTimes[slot - 1];
                }
                this.recentInputs[0] = this.rushMask;
                this.recentInputTimes[0] = GameCanvas.tickTime;
            }
        } else if (this.recentInputs[0] != 0) {
            this.historyChanged = true;
            for (int slot = 4; slot > 0; slot--) {
                this.recentInputs[slot] = this.recentInputs[slot - 1];
                this.recentInputTimes[slot] = this.recentInputTimes[slot - 1];
            }
            this.recentInputs[0] = 0;
            this.recentInputTimes[0] = GameCanvas.tickTime;
        }
        // double taps: toward-release-toward dashes forward, away-release-away dashes back
        this.dashDirection = 0;
        // Worked example: toward pressed at tickTime 1000, released at 1200 and pressed again at
        // 1500 leaves rightMask, 0, rightMask, with entry 2 at 1000. 1500 - 1000 = 500 is under
        // 900, so dashDirection is 1. It stays 1 on later calls while toward is held, until 900
        // units have passed since that first press.
        if (this.recentInputs[0] == this.rightMask && this.recentInputs[1] == 0 && this.recentInputs[2] == this.rightMask && GameCanvas.tickTime - this.recentInputTimes[2] < 900L) {
            this.dashDirection = 1;
            return;
        }
        if (this.recentInputs[0] == this.leftMask && this.recentInputs[1] == 0 && this.recentInputs[2] == this.leftMask && GameCanvas.tickTime - this.recentInputTimes[2] < 900L) {
            this.dashDirection = -1;
            return;
        }
        // The up double tap arms upDoubleTapStep only from 0, with a longer 1200-unit window; test
        // 30 consumes it and test 21 rearms it.
        if (this.recentInputs[0] == this.upMask && this.recentInputs[1] == 0 && this.recentInputs[2] == this.upMask && GameCanvas.tickTime - this.recentInputTimes[2] < 1200L && this.upDoubleTapStep == 0) {
            this.upDoubleTapStep = 2;
        }
    }

    public final void update() {
        // An empty enter block leaves scriptMode at 0, so this check repeats on every update
        // without running anything.
        if (this.scriptMode == 0 && this.scriptTable[this.stateId][1] != 0) {
            runScript();
            this.scriptMode = 1;
            // stateJustEntered is set after the enter block and cleared after the per-frame block. Test
            // 14 therefore passes in the per-frame block only on the update in which the state was
            // entered.
            this.stateJustEntered = true;
        }
        if (this.actionCode > 0) {
            // A hit lands only while the state's scripts have set stateFlags bit 1, and only once
            // per opponent animation frame, because lastHitFrame remembers the opponent's
            // frames.prevFrame. In stateIds[13] it is reset to 0 so the same serial can land again.
            // bonusStage bypasses the once-per-frame check.
            if ((this.lastHitFrame != this.opponent.frames.prevFrame || GameCanvas.bonusStage) && (this.stateFlags & 1) != 0) {
                if (this.stateId != this.stateIds[13]) {
                    this.lastHitFrame = this.opponent.frames.prevFrame;
                } else {
                    this.lastHitFrame = 0;
                }
                // Being struck in stateIds[7], [8] or [9] counts as guarded and goes through
                // takeGuardedHit; any other state takes the full hit.
                if (this.stateId != this.stateIds[7] && this.stateId != this.stateIds[9] && this.stateId != this.stateIds[8]) {
                    takeFullHit();
                } else {
                    takeGuardedHit();
                }
                // These copies must follow the hit handler. Its setState clears holdTimers, so
                // copying afterwards carries the attacker's onHitHoldTimers into the new state, where
                // opcode 44 adds them to frameDelay.
                this.holdTimers[0] = this.opponent.onHitHoldTimers[0];
                this.holdTimers[1] = this.opponent.onHitHoldTimers[1];
                // actionCode is cleared here only once the hit has been applied; a hit still
                // blocked is dropped at the end of this update outside stateIds[13].
                this.actionCode = 0;
            }
            if (this.stateId == this.stateIds[13]) {
                this.actionCode = 0;
                this.hitboxX = 0;
                this.hitboxY = 0;
            }
        }
        // This is the second enter check. takeFullHit or takeGuardedHit above may have called
        // setState, which resets scriptMode to 0, and this check then runs the new state's enter
        // block in the same update, before its per-frame block.
        if (this.scriptMode == 0 && this.scriptTable[this.stateId][1] != 0) {
            runScript();
            this.scriptMode = 1;
            this.stateJustEntered = true;
        }
        // The per-frame block runs on every update of a state that has one, including the update
        // of entry, after the enter block.
        if (this.scriptTable[this.stateId][2] != 0) {
            runScript();
            this.stateJustEntered = false;
        }
        // Clearing here discards any hit that could not be applied during this update, so a
        // contact must be applied in the same pass that first sees it.
        if (this.stateId != this.stateIds[13]) {
            this.actionCode = 0;
            this.hitboxX = 0;
            this.hitboxY = 0;
        }
        // While GameCanvas.focusTarget is set, by opcode 30 or freezeAndFlash, each fighter's
        // update skips updatePosition, so neither moves.
        if (GameCanvas.focusTarget == null) {
            updatePosition();
        }
        // frameTimer counts down to -1 and stays there until opcode 10 sets it again.
        if (this.frameTimer >= 0) {
            this.frameTimer--;
        }
        // aiSignal never carries over from one update to the next.
        this.aiSignal = 0;
        // Action flags are cleared here only for cpuControlled fighters, or for player 1 when
        // playMode is 5. They are cleared only when needsRefresh is set or aiDelay has reached
        // 0. Leaves in advanceAI that set needsRefresh false therefore keep their flag held until
        // chooseAiAction has counted aiDelay down to 0.
        if ((this.cpuControlled || GameCanvas.playMode == 5 && this.playerIndex == 1) && (this.needsRefresh || !this.needsRefresh && this.aiDelay == 0 || GameCanvas.playMode == 5 && this.playerIndex == 1)) {
            this.towardFlag = 0;
            this.blockFlag = 0;
            this.upFlag = 0;
            this.kickFlag = 0;
            this.lowFlag = 0;
            this.downFlag = 0;
            this.throwFlag = 0;
            this.jumpFlag = 0;
            this.dashDirection = 0;
            this.rushFlag = 0;
            this.tauntFlag = 0;
            this.fireFlag = 0;
        }
        // A meter of -1 left by opcode 35 lasts through the scripts of this update, where tests 51
        // to 58 read it as empty, and only then returns to 0.
        if (this.meter == -1) {
            this.meter = 0;
        }
    }

}
