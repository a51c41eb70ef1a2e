import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fighter data: /FIGHTER.pak with, for character id c (0..6 fighters, 7 the flying-target
 * bonus stage, 8 the barrel bonus stage), entry 2c = its AnimData and entry 2c+1 = its script blob
 * (state table, script bytes, damageTable, pushTable, abilityFlags, aiOdds).
 *
 * The seven fighters share one script and one animation layout; only the sheet row differs. The
 * script is written with the small assembler below (Code): named states, opcodes, condition tests
 * and stateFlags bits of Fighter.runScript / evaluateConditions.
 *
 * Moves (keys of layout 0 for a fighter facing right; the CPU raises the same flags):
 * 6 / 4 walk (4 guards while the opponent attacks, 4+8 crouching guard), 2 jump (2+6, 2+4, 7 and
 * 9 far: diagonal jumps; in the air 5 air punch, 8 air kick), 8 crouch (then 5 crouch punch),
 * 5 punch (level 1), 3 kick (level 2), 1 sweep (level 3, knocks down), 9 next to a throwable
 * opponent or 6-6 dash into it: grab, which starts the clash minigame, 6-6 / 4-4 dashes,
 * '*' tap rush (meter 25), '*' held power blow (meter 50, level 4) or super (meter 100, a
 * four-key prompt), '#' taunt (drains the opponent's meter), 4 tapped just before a hit: counter.
 *
 * Rules of the script machine kept here:
 * every state has an enter block of at least one byte (otherwise its per-frame block never runs);
 * state changes (goTo) only happen in per-frame blocks (a setState in an enter block loses the new
 * state's enter block) and are always followed by the end opcode (opcode 3 does not stop decoding);
 * no hit box on global cell 0; animation ids stay below the animation count.
 */
final class FighterData {
    /**
     * Static helpers only.
     */
    private FighterData() {
    }

    // ---------------------------------------------------------------- sheets

    /** Size of each fighter / bonus sheet PNG in SPRITE.pak; every image module lies inside it. */
    static final int SHEET_W = 48;
    static final int SHEET_H = 48;
    /** SPRITE.pak entry (= imageSlots row of the image modules) of character id 0..8 (fighterSheets). */
    static final int[] SHEET_ROW = {33, 31, 30, 32, 37, 29, 36, 34, 28};
    /**
     * Characters 0..6 are fighters; 7 and 8, the bonus stages, follow them in the pak.
     */
    static final int FIGHTER_COUNT = 7;
    static final int TARGET_STAGE = 7;
    static final int BARREL_STAGE = 8;

    /**
     * Entry 2c is character c's animations and 2c+1 its script, so the adds must keep this order.
     */
    static void writePak(File file) throws IOException {
        byte[] fighterScript = fighterScript();
        List<byte[]> entries = new ArrayList<>();
        for (int c = 0; c < FIGHTER_COUNT; c++) {
            // The fighters differ only in the sheet row their image modules name.
            entries.add(fighterAnims(SHEET_ROW[c]));
            // The same script array is added for all seven fighters.
            entries.add(fighterScript);
        }
        // Both bonus stages share one script blob.
        byte[] bonusScript = bonusScript();
        entries.add(targetAnims(SHEET_ROW[TARGET_STAGE]));
        entries.add(bonusScript);
        entries.add(barrelAnims(SHEET_ROW[BARREL_STAGE]));
        entries.add(bonusScript);
        Pak.writeFile(file, Pak.build(entries));
    }

    // ---------------------------------------------------------------- opcodes (Fighter.runScript)

    static final int OP_IF = 0;              // mask[12] skip(u16) guarded-block
    static final int OP_END = 1;             // ends the block
    static final int OP_SET_SLOT = 2;        // slot, state: stateIds[slot] = state
    static final int OP_GOTO = 3;            // state: setState (entering stateIds[17] shows popup 204+char)
    static final int OP_VELOCITY = 4;        // vx (+ = toward the opponent), vy (> 0 = up)
    static final int OP_ANIM = 6;            // anim
    static final int OP_AI_GOAL = 7;         // root of this fighter's own AI tree (when it is the CPU)
    static final int OP_ARCHETYPE = 8;       // what the opponent's AI sees this fighter doing
    static final int OP_FLAGS = 9;           // stateFlags |= bits
    static final int OP_TIMER = 10;          // frameTimer = t (counts down once per update)
    static final int OP_THROW_OPPONENT = 12; // opponent -> its stateIds[12]
    static final int OP_CLASH_OPPONENT = 13; // opponent -> its stateIds[14]
    static final int OP_EFFECT = 18;         // velX, velY, anim: placeSpriteBasic at (posX, posY), effectAnim
    static final int OP_SHAKE = 27;          // n: screen shake
    static final int OP_FLASH = 29;          // argb4444, ticks: play-area flash colour
    static final int OP_DRAIN_METER = 34;    // opponent meter -10
    static final int OP_CHARGE = 35;         // meter -> chargeLevel (25 first, then 6 per call)
    static final int OP_KEY_CHECK = 37;      // i: inputCursor = i, newest key vs pattern key i -> keyMatchResult
    static final int OP_KEY_PATTERN = 38;    // random 4-key pattern UUDD / DDUU / LLRR
    static final int OP_REPOSITION = 39;     // gap: both fighters grounded, gap px apart
    static final int OP_CLASH_START = 40;    // beginClash: clash minigame, marker effect
    static final int OP_CLASH_ROUND = 41;    // beginChallenge: next round, prompt 8 or 9 for 24 ticks
    static final int OP_SELF_HIT = 42;       // bits, height: registerHit on itself (hit by the opponent)
    static final int OP_STANCE = 49;         // stanceIndex = n (tests 47..49)
    static final int OP_STEP_COUNT = 51;     // dizzyFlag = n (test 4; counters need 0)
    static final int OP_IDLE_TIMER = 50;     // idleTimer = n (test 59)
    static final int OP_CHARGE_LEVEL = 52;   // chargeLevel = n
    static final int OP_KEY_RESULT = 53;     // keyMatchResult = n (tests 18, 19)
    static final int OP_CLASH_ANSWER = 56;   // resolveRound: judge this fighter's keys against the prompt
    static final int OP_CLASH_CPU = 57;      // checkRoundEnd: the CPU's answer at its deadline

    // ---------------------------------------------------------------- tests (evaluateConditions)

    static final int T_ANIM_DONE = 0;
    static final int T_TIMER_OUT = 1;          // frameTimer <= 0
    static final int T_TIMER_RUNNING = 2;      // frameTimer > 0
    static final int T_DIZZY = 4;              // dizzyFlag != 0 (over 50 damage taken), not in the tutorial
    static final int T_BLINK = 5;              // the canvas's blink: flips every tick
    static final int T_CPU = 6;                // Fighter.cpuControlled: set for the CPU
    static final int T_NOT_CPU = 7;            // keys, or the training / tutorial dummy
    static final int T_MY_HIT_CONNECTED = 8;   // attackResult != 0 (hit or guarded in this state)
    static final int T_FAR = 10;               // distance > 74
    static final int T_SECOND_CELL = 11;       // the second cell has just been loaded
    static final int T_FIRST_UPDATE = 14;
    static final int T_ROUND_WON = 15;         // roundResult (the canvas's roundResult) == 1
    static final int T_KO_LOST = 16;           // == 2
    static final int T_TIME_LOST = 17;         // == 3 (time-up loss or draw)
    static final int T_KEY_RIGHT = 18;         // keyMatchResult > 0
    static final int T_KEY_WRONG = 19;         // keyMatchResult < 0
    static final int T_ON_GROUND = 21;
    static final int T_CAN_GUARD = 22;         // away held and the opponent attacking (or auto guard)
    static final int T_COUNTERED = 23;         // aiSignal == 2: this tick's hit was countered
    static final int T_CANNOT_GUARD = 24;
    static final int T_DASH_FORWARD = 25;      // dashDirection 1: toward, release, toward
    static final int T_DASH_BACK = 26;         // dashDirection -1
    static final int T_TAUNT_KEY = 27;         // tauntFlag: '#'
    static final int T_UP = 29;                // upFlag: 2 / UP
    static final int T_LOW_KEY = 31;           // lowFlag: the down-away key (1 facing right), on press
    static final int T_SWEEP_KEY = 33;         // kickFlag: the down-toward key (3 facing right), on press
    static final int T_AWAY = 35;              // blockFlag
    static final int T_TOWARD = 37;            // towardFlag
    static final int T_DOWN = 39;              // downFlag: 8 / DOWN
    static final int T_JUMP_KEY = 41;          // jumpFlag: the up-away key (7 facing right), held
    static final int T_THROW_KEY = 43;         // throwFlag: the up-toward key (9 facing right), on press
    static final int T_FIRE = 45;              // fireFlag: 5 / FIRE
    static final int T_STANCE_3 = 47;
    static final int T_STANCE_1 = 48;
    static final int T_STANCE_2 = 49;
    static final int T_RUSH_HELD = 50;         // rushFlag: '*'
    static final int T_RUSH_OFF_UNDER_25 = 51; // (rush released or meter empty) and chargeLevel < 25
    static final int T_RUSH_OFF_25 = 52;       // ... and chargeLevel >= 25
    static final int T_RUSH_OFF_50 = 55;       // ... and chargeLevel >= 50
    static final int T_RUSH_HELD_100 = 56;     // rush held and chargeLevel == 100
    static final int T_RUSH_OFF_100 = 58;      // (released or empty) and chargeLevel == 100, round running
    static final int T_IDLE_TIMER_ZERO = 59;
    static final int T_THROW_RANGE = 60;       // <= 48 px, both grounded, frameTimer > 0, opponent throwable
    static final int T_FACE_OFF = 64;          // both attacking with F_CLASH within 120 px (isInFaceOff)
    static final int T_CLASH_PENDING = 65;     // clashResult == 0
    static final int T_CLASH_ROUND_WON = 66;
    static final int T_CLASH_ROUND_LOST = 67;
    static final int T_CLASH_WON = 68;
    static final int T_CLASH_LOST = 69;
    static final int T_LAST_CELL = 72;         // the last cell has just been loaded

    // ---------------------------------------------------------------- stateFlags bits (opcode 9)

    static final int F_HITTABLE = 1;
    static final int F_PUSHER = 2;
    static final int F_PUSHABLE = 4;
    static final int F_THROWABLE = 8;
    static final int F_ATTACKING = 16;         // lets the opponent guard (tests 22 / 24)
    static final int F_FACE = 64;              // turn toward the opponent every update
    static final int F_COUNTER_WINDOW = 512;   // a hit within 800 ms of an away tap is countered
    static final int F_AIR = 2048;             // level 1-2 hits go to stateIds[2] instead of a knockdown
    static final int F_CLASH = 4096;           // may start a clash (isInFaceOff)
    static final int F_AI_HIGH = 0x2000;       // the opponent's AI guards this attack
    static final int F_AI_AIR = 0x4000;        // the opponent's AI guards this attack
    /**
     * The opponent's AI jumps over this attack. Opcode 9 reads a signed 16-bit operand, so this
     * bit sign-extends and also sets 0x10000 (back to stateIds[1] at time-up) and every higher bit.
     */
    static final int F_AI_LOW = 0x8000;

    // ---------------------------------------------------------------- archetypes (opcode 8)

    static final int ARCH_NEUTRAL = 0;
    static final int ARCH_HURT = 1;
    static final int ARCH_GUARD = 2;
    static final int ARCH_CROUCH = 3;
    static final int ARCH_POWER = 4;
    static final int ARCH_ATTACK = 5;
    static final int ARCH_AIR = 6;
    static final int ARCH_DOWN = 7;

    // AI goals (opcode 7): roots of Fighter.chooseAiAction's tree.
    static final int GOAL_FIGHT = 0;
    static final int GOAL_STRIKE = 1;
    static final int GOAL_DEFEND = 2;
    static final int GOAL_MIXED = 3;

    // ---------------------------------------------------------------- effects (effectAnim anims)

    static final int FX_DUST = 8;
    static final int FX_THUD = 9;
    static final int FX_FLASH = 10;

    // ---------------------------------------------------------------- states

    static final int INIT = 0;
    static final int IDLE = 1;
    static final int WALK_FORWARD = 2;
    static final int WALK_BACK = 3;
    static final int CROUCH = 4;
    static final int JUMP_UP = 5;
    static final int JUMP_FORWARD = 6;
    static final int JUMP_BACK = 7;
    static final int PUNCH = 8;
    static final int KICK = 9;
    static final int SWEEP = 10;
    static final int CROUCH_PUNCH = 11;
    static final int AIR_PUNCH = 12;
    static final int AIR_KICK = 13;
    static final int GUARD = 14;
    static final int GUARD_HEAVY = 15;
    static final int CROUCH_GUARD = 16;
    static final int HURT_HIGH = 17;
    static final int HURT_LOW = 18;
    static final int HURT_AIR = 19;
    static final int KNOCKDOWN = 20;
    static final int KO_DOWN = 21;
    static final int GET_UP = 22;
    static final int WIN = 23;
    static final int TIME_LOSE = 24;
    static final int DASH_FORWARD = 25;
    static final int DASH_BACK = 26;
    static final int GRAB = 27;
    static final int CLASH = 28;
    static final int CLASH_PUSH = 29;
    static final int CLASH_PUSHED = 30;
    static final int CLASH_WIN = 31;
    static final int CLASH_LOSE = 32;
    static final int THROWN = 33;
    static final int CHARGE = 34;
    static final int RUSH = 35;
    static final int POWER = 36;
    static final int SUPER = 37;
    static final int SUPER_STRIKE = 38;
    static final int SUPER_FAIL = 39;
    static final int COUNTER_STRIKE = 40;
    static final int TAUNT = 41;
    static final int DIZZY = 42;
    /**
     * Size of the state table. fighterScript must define every state 0..42, or blob() throws.
     */
    static final int STATE_COUNT = 43;

    /** Unused stateIds slots point here: no state has this number. */
    static final int NO_STATE = -1;

    /** stateIds[slot] as set by the INIT state (slots 0..20). */
    static final int[] STATE_SLOTS = {
        INIT,          // 0  (not read)
        IDLE,          // 1  neutral
        HURT_AIR,      // 2  level 1-2 hit in an F_AIR state
        HURT_LOW,      // 3  level 1-2 hit, contact below the hurt box centre
        HURT_HIGH,     // 4  level 1-2 hit, contact at or above it
        KNOCKDOWN,     // 5  level 3-4, airborne, health <= 0 (KO)
        KNOCKDOWN,     // 6  hit code with bit 32
        GUARD,         // 7  standing guard (hits there are guarded)
        GUARD_HEAVY,   // 8  guarded level 3-4
        CROUCH_GUARD,  // 9  crouching guard (guarded too)
        NO_STATE,      // 10
        NO_STATE,      // 11
        THROWN,        // 12 target of OP_THROW_OPPONENT
        NO_STATE,      // 13
        CLASH,         // 14 target of OP_CLASH_OPPONENT
        CLASH,         // 15 clash: a timed-out answer there loses the round
        NO_STATE,      // 16
        TAUNT,         // 17 hits ignored; entering it by OP_GOTO shows popup 204 + character
        POWER,         // 18 a guarded level-4 hit from this state knocks down
        PUNCH,         // 19 tutorial lesson: level-1 hit from here
        KICK,          // 20 tutorial lesson: level-2 hit from here
    };

    // ---------------------------------------------------------------- tables

    /** Damage of hit levels 1..4. */
    static final int[] DAMAGE = {6, 10, 14, 20};
    /** Push of hit levels 1..4: {guarded, full hit}; negative = away from the attacker. */
    static final int[][] PUSH = {{-4, -6}, {-5, -8}, {-6, -10}, {-8, -12}};
    /** abilityFlags: items off (0, 1), no fury (2, 3). */
    static final int[] ABILITY = {0, 0, 0, 0};
    /**
     * aiOdds[k], added to aiBias, per AI leaf: 0 jump up, 1 sweep (low key), 2 kick (sweep key),
     * 3 guard/walk back, 4 walk forward, 5 dash back, 6 dash forward, 7 jump back, 8 punch,
     * 9 crouch, 10 grab / jump forward, 11 rush, 12 taunt.
     */
    static final int[] AI_ODDS = {0, 0, 10, 20, 30, -10, 0, -10, 10, -20, -10, 0, 10};

    // ---------------------------------------------------------------- the fighter script

    static byte[] fighterScript() {
        // Sized to STATE_COUNT: blob() throws for a state left undefined, and state() throws for
        // one defined twice.
        Script s = new Script(STATE_COUNT);

        // INIT's enter block has one OP_SET_SLOT per slot. Each is 5 bytes (opcode plus two 16-bit
        // operands), so 21 slots take 105 bytes; NO_STATE goes out as FF FF.
        Code slots = new Code();
        for (int slot = 0; slot < STATE_SLOTS.length; slot++) {
            slots.op(OP_SET_SLOT, slot, STATE_SLOTS[slot]);
        }
        // The switch to IDLE sits in the per-frame block, since a setState in the enter block
        // would lose IDLE's enter block.
        s.state(INIT, slots, new Code().goTo(IDLE));

        // ---- neutral
        s.state(IDLE,
                new Code().anim(A_IDLE).flags(F_HITTABLE | F_PUSHABLE | F_THROWABLE | F_FACE | F_COUNTER_WINDOW)
                        .archetype(ARCH_NEUTRAL).op(OP_STEP_COUNT, 0),
                new Code().aiGoal(GOAL_STRIKE).when(new Code().aiGoal(GOAL_FIGHT), T_BLINK)
                        .when(new Code().goTo(WIN), T_ROUND_WON)
                        .when(new Code().goTo(TIME_LOSE), T_TIME_LOST)
                        .when(new Code().goTo(KNOCKDOWN), T_KO_LOST)
                        .when(new Code().goTo(COUNTER_STRIKE), T_COUNTERED)
                        .then(moveDispatch())
                        .then(guardDispatch())
                        .when(new Code().goTo(CROUCH), T_DOWN)
                        .when(new Code().goTo(WALK_FORWARD), T_TOWARD)
                        .when(new Code().goTo(WALK_BACK), T_AWAY)
                        .when(new Code().goTo(WALK_FORWARD), T_CPU, T_FAR));

        // Walking adds F_PUSHER to the idle flags. Each frame checks round over first, then
        // counter, attacks, guard, crouch and walk back. The two end() guards keep walking while
        // the CPU is far or toward is held; anything else falls through to IDLE, which also takes
        // the win or lose pose.
        s.state(WALK_FORWARD,
                new Code().anim(A_WALK)
                        .flags(F_HITTABLE | F_PUSHER | F_PUSHABLE | F_THROWABLE | F_FACE | F_COUNTER_WINDOW)
                        .archetype(ARCH_NEUTRAL),
                new Code().aiGoal(GOAL_MIXED).velocity(4, 0)
                        .then(roundOver())
                        .when(new Code().goTo(COUNTER_STRIKE), T_COUNTERED)
                        .then(moveDispatch())
                        .then(guardDispatch())
                        .when(new Code().goTo(CROUCH), T_DOWN)
                        .when(new Code().goTo(WALK_BACK), T_AWAY)
                        .when(new Code().end(), T_CPU, T_FAR)
                        .when(new Code().end(), T_TOWARD)
                        .goTo(IDLE));

        // Here guard is tested before the attack keys. Retreating already holds away, so
        // T_CAN_GUARD with T_AWAY guards before a pressed key can start an attack.
        s.state(WALK_BACK,
                new Code().anim(A_WALK_BACK)
                        .flags(F_HITTABLE | F_PUSHER | F_PUSHABLE | F_THROWABLE | F_FACE | F_COUNTER_WINDOW)
                        .archetype(ARCH_NEUTRAL),
                new Code().aiGoal(GOAL_FIGHT).velocity(-3, 0)
                        .when(new Code().goTo(COUNTER_STRIKE), T_COUNTERED)
                        .then(guardDispatch())
                        .then(moveDispatch())
                        .when(new Code().goTo(CROUCH), T_DOWN)
                        .when(new Code().end(), T_AWAY)
                        .goTo(IDLE));

        // A tap crouches for 8 ticks, holding DOWN keeps crouching (the CPU's and the training
        // dummy's one-tick flags get the 8 ticks).
        s.state(CROUCH,
                new Code().anim(A_CROUCH)
                        .flags(F_HITTABLE | F_PUSHABLE | F_THROWABLE | F_FACE | F_COUNTER_WINDOW)
                        .archetype(ARCH_CROUCH).timer(8),
                new Code().aiGoal(GOAL_STRIKE)
                        .when(new Code().timer(3), T_DOWN, T_TIMER_OUT)
                        .when(new Code().goTo(COUNTER_STRIKE), T_COUNTERED)
                        .when(new Code().goTo(CROUCH_GUARD), T_CAN_GUARD, T_AWAY)
                        .when(new Code().goTo(CROUCH_GUARD), T_CAN_GUARD, T_NOT_CPU)
                        .when(new Code().goTo(CROUCH_PUNCH), T_FIRE)
                        .when(new Code().goTo(SWEEP), T_LOW_KEY)
                        .when(new Code().goTo(SWEEP), T_SWEEP_KEY)
                        .when(new Code().goTo(IDLE), T_TIMER_OUT));

        // ---- jumps (vy 15: 45 px high, about 11 ticks in the air)
        jump(s, JUMP_UP, 0);
        // All three jumps use vy 15; only vx differs: 0, 5 toward, -5 away.
        jump(s, JUMP_FORWARD, 5);
        jump(s, JUMP_BACK, -5);

        // ---- ground attacks
        s.state(PUNCH,
                attack(A_PUNCH, F_CLASH | F_AI_HIGH),
                new Code()
                        .when(startClash(60), T_FACE_OFF)
                        .when(new Code().goTo(KICK), T_MY_HIT_CONNECTED, T_SWEEP_KEY)
                        .when(new Code().goTo(IDLE), T_ANIM_DONE));
        // Like PUNCH, T_FACE_OFF is tested first so two meeting attacks clash. PUNCH chains into
        // KICK only when its own hit connected and the sweep key is pressed; KICK chains into
        // nothing.
        s.state(KICK,
                attack(A_KICK, F_CLASH | F_AI_HIGH),
                new Code()
                        .when(startClash(60), T_FACE_OFF)
                        .when(new Code().goTo(IDLE), T_ANIM_DONE));
        // The low attacks carry no F_CLASH, so only PUNCH and KICK can start a face-off clash
        // (T_FACE_OFF needs F_CLASH on both fighters).
        s.state(SWEEP,
                attack(A_SWEEP, F_AI_LOW),
                new Code().when(new Code().goTo(IDLE), T_ANIM_DONE));
        // Both exits wait for the animation to finish: CROUCH if DOWN is still held, else IDLE.
        s.state(CROUCH_PUNCH,
                attack(A_CROUCH_PUNCH, F_AI_LOW),
                new Code()
                        .when(new Code().goTo(CROUCH), T_ANIM_DONE, T_DOWN)
                        .when(new Code().goTo(IDLE), T_ANIM_DONE));

        // ---- air attacks: the last cell holds until landing
        s.state(AIR_PUNCH,
                new Code().anim(A_AIR_PUNCH).flags(F_HITTABLE | F_AIR | F_ATTACKING | F_AI_AIR).archetype(ARCH_AIR),
                new Code().when(new Code().goTo(IDLE), T_ON_GROUND));
        // Air attacks keep F_AIR, so level 1-2 hits send them to slot 2 (HURT_AIR). The enter
        // velocity (4, -4) runs once: forward and downward, against the jump's vy 15 up.
        s.state(AIR_KICK,
                new Code().anim(A_AIR_KICK).flags(F_HITTABLE | F_AIR | F_ATTACKING | F_AI_AIR).archetype(ARCH_AIR)
                        .velocity(4, -4),
                new Code().when(new Code().goTo(IDLE), T_ON_GROUND));

        // ---- guarding: hits taken in stateIds[7], [8], [9] are guarded (chip damage)
        s.state(GUARD,
                new Code().anim(A_GUARD).flags(F_HITTABLE | F_PUSHABLE | F_THROWABLE | F_FACE | F_COUNTER_WINDOW)
                        .archetype(ARCH_GUARD),
                new Code().aiGoal(GOAL_STRIKE)
                        .when(new Code().goTo(COUNTER_STRIKE), T_COUNTERED)
                        .when(new Code().goTo(CROUCH_GUARD), T_CAN_GUARD, T_DOWN)
                        .when(new Code().goTo(IDLE), T_CANNOT_GUARD));
        // Slot 8: a guarded level 3-4 hit lands here for 8 ticks. It has no F_COUNTER_WINDOW and
        // no guard or counter exit, so the only way out is the timer.
        s.state(GUARD_HEAVY,
                new Code().anim(A_GUARD).flags(F_HITTABLE | F_PUSHABLE | F_FACE).archetype(ARCH_GUARD).timer(8),
                new Code().when(new Code().goTo(IDLE), T_TIMER_OUT));
        // Leaves into CROUCH, not IDLE, once guarding no longer applies; CROUCH then keeps
        // crouching while DOWN is held.
        s.state(CROUCH_GUARD,
                new Code().anim(A_CROUCH_GUARD).flags(F_HITTABLE | F_PUSHABLE | F_FACE | F_COUNTER_WINDOW)
                        .archetype(ARCH_GUARD),
                new Code().aiGoal(GOAL_STRIKE)
                        .when(new Code().goTo(COUNTER_STRIKE), T_COUNTERED)
                        .when(new Code().goTo(CROUCH), T_CANNOT_GUARD));

        // ---- being hit
        // Fighter.takeFullHit sets dizzyFlag once more than 50 damage has been taken (its sum is
        // never reset by time): a hit stun ending with dizzyFlag set leads to DIZZY. IDLE's enter
        // block clears dizzyFlag (counters need 0), also in the tutorial where test 4 never passes.
        s.state(HURT_HIGH,
                new Code().anim(A_HURT_HIGH).flags(F_HITTABLE | F_PUSHABLE).archetype(ARCH_HURT),
                new Code().aiGoal(GOAL_DEFEND)
                        .when(new Code().goTo(DIZZY), T_ANIM_DONE, T_DIZZY)
                        .when(new Code().goTo(IDLE), T_ANIM_DONE));
        // Same exits as HURT_HIGH: DIZZY if dizzyFlag is set when the stun ends.
        s.state(HURT_LOW,
                new Code().anim(A_HURT_LOW).flags(F_HITTABLE | F_PUSHABLE).archetype(ARCH_HURT),
                new Code().aiGoal(GOAL_DEFEND)
                        .when(new Code().goTo(DIZZY), T_ANIM_DONE, T_DIZZY)
                        .when(new Code().goTo(IDLE), T_ANIM_DONE));
        // Keeps F_THROWABLE, so a dizzy fighter can be grabbed. After 36 ticks dizzyFlag is
        // cleared and IDLE resumes.
        s.state(DIZZY,
                new Code().anim(A_DIZZY).flags(F_HITTABLE | F_PUSHABLE | F_THROWABLE).archetype(ARCH_HURT).timer(36),
                new Code().when(new Code().op(OP_STEP_COUNT, 0).goTo(IDLE), T_TIMER_OUT));
        // Slot 2 for F_AIR states. velocity(-3, 4) runs once on entry, pushing back and up, and
        // the state lasts until landing.
        s.state(HURT_AIR,
                new Code().anim(A_HURT_AIR).flags(F_HITTABLE | F_AIR).archetype(ARCH_HURT).velocity(-3, 4),
                new Code().when(new Code().goTo(IDLE), T_ON_GROUND));
        // flags(0): no F_HITTABLE while falling. FX_THUD spawns once, when the last (lying) cell
        // loads. A KO loser stays down in KO_DOWN; any other fighter needs both the animation
        // finished and the ground reached before GET_UP.
        s.state(KNOCKDOWN,
                new Code().anim(A_KNOCKDOWN).flags(0).archetype(ARCH_DOWN).velocity(-4, 8),
                new Code()
                        .when(new Code().effect(0, 0, FX_THUD), T_LAST_CELL)
                        .when(new Code().goTo(KO_DOWN), T_ANIM_DONE, T_KO_LOST)
                        .when(new Code().goTo(GET_UP), T_ANIM_DONE, T_ON_GROUND));
        // The empty per-frame block means nothing leaves this state.
        s.state(KO_DOWN, new Code().anim(A_LIE).flags(0).archetype(ARCH_DOWN), new Code());
        s.state(GET_UP,
                new Code().anim(A_GET_UP).flags(0).archetype(ARCH_DOWN),
                new Code().when(new Code().goTo(IDLE), T_ANIM_DONE));

        // ---- round end
        s.state(WIN, new Code().anim(A_WIN).flags(0), new Code());
        // Round-end poses with empty per-frame blocks; like KO_DOWN, nothing leaves them.
        s.state(TIME_LOSE, new Code().anim(A_LOSE).flags(0), new Code());

        // ---- dashes (double tap toward / away); a human dashing into a throwable opponent grabs
        s.state(DASH_FORWARD,
                new Code().anim(A_DASH).flags(F_HITTABLE | F_PUSHER | F_PUSHABLE | F_FACE).archetype(ARCH_NEUTRAL)
                        .timer(5).effect(0, 0, FX_DUST),
                new Code()
                        .when(new Code().velocity(10, 0), T_TIMER_RUNNING)
                        .when(new Code().goTo(GRAB), T_NOT_CPU, T_THROW_RANGE)
                        .when(new Code().goTo(PUNCH), T_FIRE)
                        .when(new Code().goTo(IDLE), T_TIMER_OUT));
        // Only F_FACE is set, so there is no F_HITTABLE, F_PUSHABLE or F_THROWABLE during the back
        // dash. Speed -10 applies only while the 4-tick timer runs.
        s.state(DASH_BACK,
                new Code().anim(A_DASH_BACK).flags(F_FACE).archetype(ARCH_NEUTRAL).timer(4).effect(0, 0, FX_DUST),
                new Code()
                        .when(new Code().velocity(-10, 0), T_TIMER_RUNNING)
                        .when(new Code().goTo(IDLE), T_TIMER_OUT));

        // ---- grab and clash: a grab, or two attacks meeting (T_FACE_OFF), start the clash
        // minigame of opcodes 40/41: three rounds of "press the prompted key" (5 or toward); the
        // CPU answers at its deadline (opcode 57), keys are judged by opcode 56. The overall
        // winner throws the loser.
        s.state(GRAB,
                new Code().anim(A_GRAB).flags(F_HITTABLE | F_FACE).archetype(ARCH_DOWN),
                new Code().when(startClash(40), T_ANIM_DONE));
        // The overall result is tested first, then the round result, then the answer opcodes while
        // the round is pending, so a decided clash judges no further keys. The 120-tick timer
        // restarts on every entry, including returns from CLASH_PUSH and CLASH_PUSHED.
        s.state(CLASH,
                new Code().anim(A_CLASH).flags(0).archetype(ARCH_DOWN).timer(120),
                new Code()
                        .when(new Code().goTo(CLASH_WIN), T_CLASH_WON)
                        .when(new Code().goTo(CLASH_LOSE), T_CLASH_LOST)
                        .when(new Code().goTo(CLASH_PUSH), T_CLASH_ROUND_WON)
                        .when(new Code().goTo(CLASH_PUSHED), T_CLASH_ROUND_LOST)
                        .when(new Code().op(OP_CLASH_ANSWER), T_NOT_CPU, T_CLASH_PENDING)
                        .when(new Code().op(OP_CLASH_CPU), T_CPU, T_CLASH_PENDING)
                        .when(new Code().goTo(IDLE), T_TIMER_OUT));
        // Only the round winner begins the next round (OP_CLASH_ROUND) before going back;
        // CLASH_PUSHED just returns, so each round is begun once.
        s.state(CLASH_PUSH,
                new Code().anim(A_CLASH_PUSH).flags(0).timer(8),
                new Code().when(new Code().op(OP_CLASH_ROUND).goTo(CLASH), T_TIMER_OUT));
        s.state(CLASH_PUSHED,
                new Code().anim(A_CLASH_PUSHED).flags(0).timer(8),
                new Code().when(new Code().goTo(CLASH), T_TIMER_OUT));
        // The throw happens on the first update only. OP_THROW_OPPONENT sends the loser to its
        // slot 12, THROWN.
        s.state(CLASH_WIN,
                new Code().anim(A_THROW).flags(0),
                new Code()
                        .when(new Code().op(OP_THROW_OPPONENT), T_FIRST_UPDATE)
                        .when(new Code().goTo(IDLE), T_ANIM_DONE));
        // Stagger for 16 ticks: hittable, but neither pushable nor throwable.
        s.state(CLASH_LOSE,
                new Code().anim(A_STAGGER).flags(F_HITTABLE).timer(16),
                new Code().when(new Code().goTo(IDLE), T_TIMER_OUT));
        // Thrown: a level-3 hit from the opponent on itself, applied in this same update, which
        // knocks down (stateIds[5]).
        s.state(THROWN,
                new Code().anim(A_THROWN).flags(F_HITTABLE).archetype(ARCH_DOWN).op(OP_SELF_HIT, 3, 8),
                new Code().goTo(KNOCKDOWN));

        // ---- '*': hold to pour meter into chargeLevel; released at 25 rush, at 50 power (level 4,
        // crushes guard), at 100 super (a 4-key prompt, then three hits).
        s.state(CHARGE,
                new Code().anim(A_CHARGE).flags(F_HITTABLE).archetype(ARCH_POWER).chargeLevel(-1),
                new Code().op(OP_CHARGE)
                        .when(new Code().goTo(SUPER), T_RUSH_OFF_100)
                        .when(new Code().goTo(SUPER), T_RUSH_HELD_100)
                        .when(new Code().goTo(POWER), T_RUSH_OFF_50)
                        .when(new Code().goTo(RUSH), T_RUSH_OFF_25)
                        .when(new Code().end(), T_RUSH_HELD)
                        .goTo(IDLE));
        // CHARGE above tests 100 before 50 before 25, so the highest level reached wins; a full
        // charge goes to SUPER even while '*' is still held, and a release under 25 falls through
        // to IDLE. RUSH, POWER and SUPER set chargeLevel to -1 on entry, as CHARGE does. Rush
        // speed 12 applies only for the 6 timer ticks.
        s.state(RUSH,
                attack(A_RUSH, F_AI_HIGH).chargeLevel(-1).timer(6).effect(0, 0, FX_DUST),
                new Code()
                        .when(new Code().velocity(12, 0), T_TIMER_RUNNING)
                        .when(new Code().goTo(IDLE), T_ANIM_DONE));
        // The second cell is the hit frame (powerHit), so the shake comes with the blow.
        // velocity(6, 0) in the enter block runs once.
        s.state(POWER,
                attack(A_POWER, F_AI_HIGH).chargeLevel(-1).velocity(6, 0),
                new Code()
                        .when(new Code().op(OP_SHAKE, 1), T_SECOND_CELL)
                        .when(new Code().goTo(IDLE), T_ANIM_DONE));
        // SUPER: the key prompt of opcodes 37/38 (60 ticks). Key 0 is checked while idleTimer is 0,
        // keys 1..3 while stanceIndex is 1..3; higher keys are checked first so that one key press
        // advances one step. The CPU strikes at once. The exit block hides the prompt.
        s.state(SUPER,
                new Code().anim(A_SUPER).flags(0).archetype(ARCH_POWER).chargeLevel(-1)
                        .op(OP_KEY_PATTERN).timer(60).op(OP_KEY_RESULT, 0).op(OP_IDLE_TIMER, 0)
                        .effect(0, -2, FX_FLASH),
                new Code()
                        .when(new Code().goTo(SUPER_STRIKE), T_CPU)
                        .when(new Code().goTo(SUPER_FAIL), T_TIMER_OUT)
                        .when(new Code().goTo(SUPER_FAIL), T_KEY_WRONG)
                        .when(new Code().keyCheck(3)
                                .when(new Code().goTo(SUPER_STRIKE), T_KEY_RIGHT), T_STANCE_3)
                        .when(new Code().keyCheck(2)
                                .when(new Code().op(OP_KEY_RESULT, 0).op(OP_STANCE, 3), T_KEY_RIGHT), T_STANCE_2)
                        .when(new Code().keyCheck(1)
                                .when(new Code().op(OP_KEY_RESULT, 0).op(OP_STANCE, 2), T_KEY_RIGHT), T_STANCE_1)
                        .when(new Code().keyCheck(0)
                                .when(new Code().op(OP_KEY_RESULT, 0).op(OP_STANCE, 1).op(OP_IDLE_TIMER, 1),
                                        T_KEY_RIGHT), T_IDLE_TIMER_ZERO),
                new Code().keyCheck(-1));
        // SUPER above clears keyMatchResult after each right key, so the next check starts with no
        // result. It sets idleTimer to 1 after key 0, so T_IDLE_TIMER_ZERO stops passing. The
        // strike lacks F_HITTABLE, and speed 9 applies while its 9-tick timer runs.
        s.state(SUPER_STRIKE,
                new Code().anim(A_SUPER_STRIKE).flags(F_ATTACKING | F_AI_HIGH).archetype(ARCH_ATTACK).timer(9)
                        .op(OP_SHAKE, 1).op(OP_FLASH, 0xFFFE, 2),
                new Code()
                        .when(new Code().velocity(9, 0), T_TIMER_RUNNING)
                        .when(new Code().goTo(IDLE), T_ANIM_DONE));
        // A wrong key or the 60-tick timeout ends here: staggered and hittable.
        s.state(SUPER_FAIL,
                new Code().anim(A_STAGGER).flags(F_HITTABLE).archetype(ARCH_HURT),
                new Code().when(new Code().goTo(IDLE), T_ANIM_DONE));

        // ---- a countered hit (aiSignal 2) answers with a strike that cannot be hit
        s.state(COUNTER_STRIKE,
                new Code().anim(A_COUNTER).flags(F_ATTACKING | F_AI_HIGH).archetype(ARCH_ATTACK).velocity(5, 0),
                new Code().when(new Code().goTo(IDLE), T_ANIM_DONE));

        // ---- '#': taunt (stateIds[17]: hits ignored, popup 204 + character), drains the
        // opponent's meter by 10 three times
        s.state(TAUNT,
                new Code().anim(A_TAUNT).flags(0).archetype(ARCH_POWER),
                new Code()
                        .when(new Code().op(OP_DRAIN_METER), T_FIRST_UPDATE)
                        .when(new Code().op(OP_DRAIN_METER), T_SECOND_CELL)
                        .when(new Code().op(OP_DRAIN_METER), T_LAST_CELL)
                        .when(new Code().goTo(IDLE), T_ANIM_DONE));

        // The tables follow the script bytes in this order: damage, push, ability, AI odds.
        return s.blob(DAMAGE, PUSH, ABILITY, AI_ODDS);
    }

    /**
     * The moves every neutral state (idle, walking) starts from its input flags, in priority order.
     * The up-toward key grabs a throwable opponent in range and jumps forward otherwise.
     */
    private static Code moveDispatch() {
        // The first passing test wins, because each goTo ends the block; '*' held beats every
        // other key. The up-toward key sets frameTimer to 2 first, because T_THROW_RANGE needs
        // frameTimer > 0 and the neutral states set no timer of their own. The same need limits
        // DASH_FORWARD's grab to its 5 timer ticks. Diagonal jumps are tested before plain up.
        return new Code()
                .when(new Code().goTo(CHARGE), T_RUSH_HELD)
                .when(new Code().goTo(TAUNT), T_TAUNT_KEY)
                .when(new Code().goTo(PUNCH), T_FIRE)
                .when(new Code().goTo(KICK), T_SWEEP_KEY)
                .when(new Code().goTo(SWEEP), T_LOW_KEY)
                .when(new Code().timer(2)
                        .when(new Code().goTo(GRAB), T_THROW_RANGE)
                        .goTo(JUMP_FORWARD), T_THROW_KEY)
                .when(new Code().goTo(DASH_FORWARD), T_DASH_FORWARD)
                .when(new Code().goTo(DASH_BACK), T_DASH_BACK)
                .when(new Code().goTo(JUMP_FORWARD), T_UP, T_TOWARD)
                .when(new Code().goTo(JUMP_BACK), T_UP, T_AWAY)
                .when(new Code().goTo(JUMP_UP), T_UP)
                .when(new Code().goTo(JUMP_BACK), T_JUMP_KEY);
    }

    /** Round over (the canvas set roundResult): back to IDLE, which takes the win / lose pose. */
    private static Code roundOver() {
        return new Code()
                .when(new Code().goTo(IDLE), T_ROUND_WON)
                .when(new Code().goTo(IDLE), T_KO_LOST)
                .when(new Code().goTo(IDLE), T_TIME_LOST);
    }

    /**
     * Away held while the opponent attacks: crouching guard with DOWN, else standing guard. With the
     * auto-guard option test 22 passes without the away key; only a fighter that is not the CPU
     * takes that (the CPU guards when its AI holds away).
     */
    private static Code guardDispatch() {
        // Crouching guards are tested first, so DOWN picks the crouching guard. Each pair covers
        // away held, or the auto-guard case for a fighter that is not the CPU.
        return new Code()
                .when(new Code().goTo(CROUCH_GUARD), T_CAN_GUARD, T_DOWN, T_AWAY)
                .when(new Code().goTo(CROUCH_GUARD), T_CAN_GUARD, T_DOWN, T_NOT_CPU)
                .when(new Code().goTo(GUARD), T_CAN_GUARD, T_AWAY)
                .when(new Code().goTo(GUARD), T_CAN_GUARD, T_NOT_CPU);
    }

    /** Enter block of a ground attack: its animation, attacking flags, archetype. */
    private static Code attack(int anim, int extraFlags) {
        // Ground attacks stay pushable but drop F_THROWABLE, F_FACE and F_COUNTER_WINDOW.
        return new Code().anim(anim).flags(F_HITTABLE | F_PUSHABLE | F_ATTACKING | extraFlags)
                .archetype(ARCH_ATTACK);
    }

    /** Opponent into the clash (stateIds[14]), minigame started, fighters placed, first round. */
    private static Code startClash(int gap) {
        // The opponent goes to its slot 14 first; then the minigame starts, both fighters are
        // placed gap px apart and the first round begins. goTo comes last because it ends the
        // block. PUNCH and KICK use a 60 px gap, GRAB 40.
        return new Code().op(OP_CLASH_OPPONENT).op(OP_CLASH_START).op(OP_REPOSITION, gap).op(OP_CLASH_ROUND)
                .goTo(CLASH);
    }

    private static void jump(Script s, int state, int vx) {
        // Jumps drop F_PUSHABLE and F_THROWABLE. DOWN in the air is the air kick.
        s.state(state,
                new Code().anim(A_JUMP).flags(F_HITTABLE | F_AIR).archetype(ARCH_AIR).velocity(vx, 15),
                new Code()
                        .when(new Code().goTo(AIR_PUNCH), T_FIRE)
                        .when(new Code().goTo(AIR_KICK), T_DOWN)
                        .when(new Code().goTo(IDLE), T_ON_GROUND));
    }

    /** Bonus stage sets: players[1] never runs its script there; one inert state for safety. */
    static byte[] bonusScript() {
        // One state is enough. flags(0) gives INIT the non-empty enter block that state()
        // requires.
        Script s = new Script(1);
        s.state(INIT, new Code().flags(0), new Code());
        // All-zero tables sized like the fighter's (4 damage, 4 push pairs, 4 ability, 13 AI
        // odds), so the blob keeps the same layout.
        return s.blob(new int[4], new int[4][2], new int[4], new int[13]);
    }

    // ---------------------------------------------------------------- assembler

    /** One block of script bytes. Every operand is a signed 16-bit little-endian value. */
    static final class Code {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Code op(int opcode, int... args) {
            out.write(opcode);
            for (int a : args) {
                // Both signed and unsigned 16-bit forms pass: -1 and 0xFFFF both go out as FF FF.
                if (a < -32768 || a > 0xFFFF) {
                    throw new IllegalArgumentException("operand out of 16 bits: " + a);
                }
                // Low byte first.
                out.write(a & 0xFF);
                out.write((a >> 8) & 0xFF);
            }
            return this;
        }

        Code anim(int anim) {
            return op(OP_ANIM, anim);
        }

        Code flags(int bits) {
            return op(OP_FLAGS, bits);
        }

        Code archetype(int a) {
            return op(OP_ARCHETYPE, a);
        }

        Code aiGoal(int g) {
            return op(OP_AI_GOAL, g);
        }

        Code velocity(int vx, int vy) {
            return op(OP_VELOCITY, vx, vy);
        }

        Code timer(int ticks) {
            return op(OP_TIMER, ticks);
        }

        Code chargeLevel(int level) {
            return op(OP_CHARGE_LEVEL, level);
        }

        Code keyCheck(int index) {
            return op(OP_KEY_CHECK, index);
        }

        Code effect(int velX, int velY, int anim) {
            return op(OP_EFFECT, velX, velY, anim);
        }

        /** Ends the block (the rest of this tick's block is skipped). */
        Code end() {
            return op(OP_END);
        }

        /** setState(state), then end: opcode 3 alone would go on decoding the old state's bytes. */
        Code goTo(int state) {
            return op(OP_GOTO, state).end();
        }

        /** Runs body when every listed test passes. */
        Code when(Code body, int... tests) {
            // Three 32-bit words hold bits for tests 0..95; the check below stops at 73. Test 45
            // sets word 1, bit 13.
            int[] mask = new int[3];
            for (int t : tests) {
                if (t < 0 || t > 73) {
                    throw new IllegalArgumentException("no such test " + t);
                }
                mask[t >> 5] |= 1 << (t & 31);
            }
            // Layout: opcode, three mask words (12 bytes), body length as u16, then the body. That
            // is 15 bytes plus the body.
            out.write(OP_IF);
            for (int word : mask) {
                Pak.le32(out, word);
            }
            Pak.le16(out, body.size());
            out.write(body.bytes(), 0, body.size());
            return this;
        }

        /**
         * Appends with no condition. The other block's bytes are copied now, so later additions to
         * it do not appear here.
         */
        Code then(Code other) {
            out.write(other.bytes(), 0, other.size());
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** The state table and script bytes of one character, and its blob. */
    static final class Script {
        private final Code[][] blocks;

        Script(int stateCount) {
            blocks = new Code[stateCount][];
        }

        void state(int id, Code enter, Code frame) {
            // No exit block: an empty one.
            state(id, enter, frame, new Code());
        }

        void state(int id, Code enter, Code frame, Code exit) {
            if (blocks[id] != null) {
                throw new IllegalStateException("state " + id + " defined twice");
            }
            if (enter.size() == 0) {
                // An empty enter block keeps scriptMode at 0, so the per-frame block never runs.
                throw new IllegalStateException("state " + id + " needs an enter block");
            }
            blocks[id] = new Code[] {enter, frame, exit};
        }

        /** u16 nStates; rows {start, enterLen, frameLen, exitLen}; u16 len; bytes; the tables. */
        byte[] blob(int[] damage, int[][] push, int[] ability, int[] aiOdds) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Pak.le16(out, blocks.length);
            for (int id = 0; id < blocks.length; id++) {
                if (blocks[id] == null) {
                    throw new IllegalStateException("state " + id + " not defined");
                }
                // The state's start offset into the script bytes; its enter, frame and exit blocks
                // follow back to back.
                Pak.le16(out, bytes.size());
                for (Code block : blocks[id]) {
                    Pak.le16(out, block.size());
                    bytes.write(block.bytes(), 0, block.size());
                }
            }
            // Offsets and the length are u16. Checked once all blocks are in, so every offset
            // written above is at most this size.
            if (bytes.size() > 0xFFFF) {
                throw new IllegalStateException("script too long");
            }
            Pak.le16(out, bytes.size());
            out.write(bytes.toByteArray(), 0, bytes.size());
            // Each table value goes out as a single byte; a push of -4 becomes 0xFC.
            for (int d : damage) {
                out.write(d);
            }
            for (int[] p : push) {
                out.write(p[0]);
                out.write(p[1]);
            }
            for (int a : ability) {
                out.write(a);
            }
            for (int o : aiOdds) {
                out.write(o);
            }
            return out.toByteArray();
        }
    }

    // ---------------------------------------------------------------- fighter animations

    // Animation ids (opcode 6). The canvas itself plays anim 0 (idle) between rounds.
    static final int A_IDLE = 0;
    static final int A_WALK = 1;
    static final int A_WALK_BACK = 2;
    static final int A_CROUCH = 3;
    static final int A_JUMP = 4;
    static final int A_PUNCH = 5;
    static final int A_KICK = 6;
    static final int A_SWEEP = 7;
    static final int A_CROUCH_PUNCH = 8;
    static final int A_AIR_PUNCH = 9;
    static final int A_AIR_KICK = 10;
    static final int A_GUARD = 11;
    static final int A_CROUCH_GUARD = 12;
    static final int A_HURT_HIGH = 13;
    static final int A_HURT_LOW = 14;
    static final int A_HURT_AIR = 15;
    static final int A_KNOCKDOWN = 16;
    static final int A_LIE = 17;
    static final int A_GET_UP = 18;
    static final int A_WIN = 19;
    static final int A_LOSE = 20;
    static final int A_DASH = 21;
    static final int A_DASH_BACK = 22;
    static final int A_GRAB = 23;
    static final int A_CLASH = 24;
    static final int A_CLASH_PUSH = 25;
    static final int A_THROW = 26;
    static final int A_THROWN = 27;
    static final int A_CHARGE = 28;
    static final int A_RUSH = 29;
    static final int A_POWER = 30;
    static final int A_SUPER = 31;
    static final int A_SUPER_STRIKE = 32;
    static final int A_COUNTER = 33;
    static final int A_TAUNT = 34;
    static final int A_STAGGER = 35;
    static final int A_CLASH_PUSHED = 36;
    static final int A_DIZZY = 37;
    static final int FIGHTER_ANIM_COUNT = 38;

    /** Cell delay for a cell shown `ticks` draws (AnimPlayer shows delay d for d/2+1 draws). */
    static int ticks(int ticks) {
        // ticks(3) = 4, drawn 4/2 + 1 = 3 times; ticks(1) = 1, drawn 0 + 1 = 1 time. The delay is
        // one byte, so ticks must stay at 128 or below.
        return ticks == 1 ? 1 : 2 * (ticks - 1);
    }

    /**
     * Delay 0: the cell is held for ever.
     */
    static final int HOLD = 0;

    /**
     * Figures are drawn facing right around the feet (0, 0): x grows forward, y up is negative.
     * Every body piece is an image module cut from the top-left of the flat-colour sheet.
     */
    static final class Figure {
        final Anim anim = new Anim();
        final int row;
        /**
         * Modules are shared by key. Every piece is cut from the sheet's top-left, so pieces of
         * one size are the same module. The prefix keeps image, hurt and hit modules apart, and
         * hit keys include the level because the code differs per level.
         */
        private final Map<String, Integer> modules = new HashMap<>();
        private final List<int[]> parts = new ArrayList<>();
        /**
         * Box counts for the frame being built; frame() resets them.
         */
        private int boxes;
        private int hits;

        Figure(int row) {
            this.row = row;
        }

        private int module(String key, int b0, int b1, int b2, int w, int h) {
            Integer m = modules.get(key);
            if (m == null) {
                m = anim.module(b0, b1, b2, w, h, 0);
                modules.put(key, m);
            }
            return m;
        }

        /** A body piece w x h with its top-left at (x, y). */
        Figure piece(int x, int y, int w, int h) {
            // Pieces are cut from (0, 0) of the 48 x 48 sheet, so nothing larger fits.
            if (w > SHEET_W || h > SHEET_H) {
                throw new IllegalArgumentException("piece " + w + "x" + h + " outside the sheet");
            }
            parts.add(new int[] {module("i" + w + "x" + h, 0x80 | row, 0, 0, w, h), x, y});
            return this;
        }

        /** The hurt box (type 2). */
        Figure hurt(int x, int y, int w, int h) {
            boxes++;
            parts.add(new int[] {module("h" + w + "x" + h, 2, 0, 0, w, h), x, y});
            return this;
        }

        /** A hit box (type 3) of level 1..4. */
        Figure hit(int level, int x, int y, int w, int h) {
            hits++;
            int code = Anim.LEVEL_CODE[level];
            parts.add(new int[] {module("a" + level + ":" + w + "x" + h, 3, code & 0xFF, code >> 8, w, h), x, y});
            return this;
        }

        // ---- body pieces

        Figure head(int x, int y) {
            return piece(x, y, 10, 10);
        }

        /** Standing body: head, torso, two legs; lean shifts the upper body forward. */
        Figure standing(int lean) {
            // The head top is at y -64 and the legs run 29 px down to the feet; only the head and
            // torso lean.
            return head(-5 + lean, -64).piece(-7 + lean, -53, 14, 24).piece(-7, -29, 6, 29).piece(1, -29, 6, 29);
        }

        Figure standingHurt() {
            // Covers the whole standing height, 24 x 64, centred on the feet.
            return hurt(-12, -64, 24, 64);
        }

        /** Crouching body, 42 high. */
        Figure crouching() {
            return head(-3, -42).piece(-8, -32, 16, 18).piece(-9, -14, 18, 14);
        }

        Figure crouchingHurt() {
            return hurt(-12, -42, 24, 42);
        }

        /** Tucked airborne body. */
        Figure tucked() {
            return head(-5, -60).piece(-7, -49, 14, 20).piece(-7, -28, 14, 12);
        }

        Figure tuckedHurt() {
            // Covers y -60..-12, the tucked body.
            return hurt(-12, -60, 24, 48);
        }

        /** Closes the parts given since the last frame into a frame; returns its index. */
        int frame() {
            if (boxes > 3 || hits > 3) {
                throw new IllegalStateException("at most 3 boxes of each kind per frame");
            }
            int f = anim.frame(parts.toArray(new int[0][]));
            parts.clear();
            boxes = 0;
            hits = 0;
            return f;
        }
    }

    static byte[] fighterAnims(int row) {
        Figure f = new Figure(row);

        // stand and stand2 differ only in the arms, 1 px lower: the idle bob.
        int stand = f.standing(0).piece(6, -50, 5, 16).piece(-11, -50, 5, 14).standingHurt().frame();
        int stand2 = f.standing(0).piece(6, -49, 5, 16).piece(-11, -49, 5, 14).standingHurt().frame();
        int walk1 = f.head(-4, -64).piece(-6, -53, 14, 24).piece(-10, -29, 6, 29).piece(4, -29, 6, 29)
                .piece(7, -50, 5, 16).standingHurt().frame();
        int walk2 = f.head(-5, -63).piece(-7, -52, 14, 24).piece(-4, -29, 6, 29).piece(-1, -29, 6, 29)
                .piece(5, -49, 5, 16).standingHurt().frame();
        int crouch = f.crouching().piece(6, -30, 5, 12).crouchingHurt().frame();
        int jump = f.tucked().piece(6, -46, 5, 12).tuckedHurt().frame();

        int punchWind = f.standing(-2).piece(-14, -48, 10, 5).standingHurt().frame();
        // Hit box x 14..60, y -52..-44: level 1 in front at chest height.
        int punchHit = f.standing(1).piece(6, -48, 30, 5).piece(36, -49, 7, 7).standingHurt()
                .hit(1, 14, -52, 46, 8).frame();
        int kickWind = f.head(-6, -64).piece(-8, -53, 14, 24).piece(-7, -29, 6, 29).piece(2, -40, 10, 12)
                .standingHurt().frame();
        int kickHit = f.head(-8, -64).piece(-9, -53, 14, 24).piece(-7, -29, 6, 29).piece(4, -40, 32, 6)
                .piece(36, -43, 6, 9).standingHurt().hit(2, 12, -40, 48, 10).frame();
        // Hit box at the feet, y -8..0, level 3.
        int sweepHit = f.crouching().piece(8, -6, 32, 6).piece(40, -8, 6, 8).crouchingHurt()
                .hit(3, 10, -8, 50, 8).frame();
        int crouchPunchHit = f.crouching().piece(6, -28, 28, 5).piece(34, -29, 7, 7).crouchingHurt()
                .hit(1, 14, -30, 44, 8).frame();
        int airPunchHit = f.tucked().piece(6, -44, 24, 5).piece(30, -45, 7, 7).tuckedHurt()
                .hit(2, 8, -48, 36, 12).frame();
        int airKickHit = f.tucked().piece(4, -22, 28, 6).piece(32, -24, 6, 8).tuckedHurt()
                .hit(3, 6, -26, 34, 14).frame();

        int guard = f.standing(-1).piece(6, -62, 5, 16).piece(10, -56, 5, 16).standingHurt().frame();
        int crouchGuard = f.crouching().piece(6, -42, 5, 16).crouchingHurt().frame();
        int hurtHigh = f.head(-11, -62).piece(-10, -52, 14, 24).piece(-7, -29, 6, 29).piece(1, -29, 6, 29)
                .piece(4, -44, 5, 14).standingHurt().frame();
        int hurtLow = f.head(1, -54).piece(-6, -48, 14, 22).piece(-7, -29, 6, 29).piece(1, -29, 6, 29)
                .standingHurt().frame();
        int hurtAir = f.head(-26, -50).piece(-16, -50, 22, 14).piece(6, -46, 16, 6).hurt(-16, -56, 32, 24)
                .frame();
        // This frame and lie, kneel, win, lose, dashBack, the clash poses, throwing and the super
        // poses carry no hurt box.
        int fall = f.head(-28, -30).piece(-18, -30, 24, 12).piece(6, -26, 16, 6).frame();
        int lie = f.head(-30, -10).piece(-20, -10, 40, 10).frame();
        int kneel = f.head(-3, -46).piece(-8, -36, 16, 20).piece(-9, -16, 18, 16).frame();
        int win = f.standing(0).piece(5, -78, 5, 16).piece(-10, -78, 5, 16).frame();
        int lose = f.head(1, -52).piece(-6, -46, 14, 20).piece(-7, -26, 6, 26).piece(1, -26, 6, 26)
                .piece(5, -38, 5, 14).frame();
        int dash = f.head(2, -60).piece(-4, -50, 14, 22).piece(-12, -28, 6, 28).piece(6, -28, 6, 28)
                .hurt(-12, -62, 24, 62).frame();
        int dashBack = f.head(-12, -60).piece(-12, -50, 14, 22).piece(-12, -28, 6, 28).piece(4, -28, 6, 28)
                .frame();
        int grab = f.standing(2).piece(8, -46, 22, 5).piece(8, -38, 22, 5).standingHurt().frame();
        int clash = f.head(3, -60).piece(-3, -50, 14, 22).piece(-12, -28, 6, 28).piece(4, -28, 6, 28)
                .piece(10, -46, 16, 5).frame();
        int clash2 = f.head(4, -60).piece(-2, -50, 14, 22).piece(-12, -28, 6, 28).piece(4, -28, 6, 28)
                .piece(11, -44, 16, 5).frame();
        int clashPush = f.head(6, -60).piece(0, -50, 14, 22).piece(-12, -28, 6, 28).piece(6, -28, 6, 28)
                .piece(13, -46, 20, 5).frame();
        int throwing = f.standing(-4).piece(-14, -74, 5, 20).piece(-6, -74, 5, 20).frame();
        int charge1 = f.crouching().piece(-12, -30, 5, 12).piece(8, -30, 5, 12).crouchingHurt().frame();
        int charge2 = f.crouching().piece(-13, -32, 5, 12).piece(9, -32, 5, 12).crouchingHurt().frame();
        int rushHit = f.head(4, -60).piece(-2, -50, 16, 22).piece(-12, -28, 6, 28).piece(6, -28, 6, 28)
                .piece(14, -52, 10, 14).hurt(-12, -62, 24, 62).hit(2, 8, -58, 42, 20).frame();
        int powerWind = f.standing(-4).piece(-20, -52, 12, 10).standingHurt().frame();
        int powerHit = f.standing(3).piece(8, -50, 30, 8).piece(38, -54, 10, 14).standingHurt()
                .hit(4, 12, -58, 50, 16).frame();
        int superPose = f.standing(0).piece(-22, -52, 16, 5).piece(8, -52, 16, 5).frame();
        int superPose2 = f.standing(0).piece(-22, -56, 16, 5).piece(8, -56, 16, 5).frame();
        int superHitA = f.standing(2).piece(6, -48, 30, 5).piece(36, -49, 7, 7).hit(2, 14, -54, 46, 10).frame();
        int superHitB = f.head(-8, -64).piece(-9, -53, 14, 24).piece(-7, -29, 6, 29).piece(4, -40, 32, 6)
                .hit(2, 12, -42, 48, 10).frame();
        // Level 4 with the tallest box, 48 x 40 reaching up to y -82.
        int superHitC = f.standing(3).piece(8, -74, 8, 26).piece(6, -80, 12, 8).hit(4, 4, -82, 48, 40).frame();
        int counterHit = f.standing(3).piece(6, -50, 20, 8).hit(2, 10, -54, 40, 14).frame();
        int taunt1 = f.standing(0).piece(6, -68, 5, 16).frame();
        int taunt2 = f.standing(0).piece(8, -70, 14, 5).frame();
        int stagger = f.head(-8, -60).piece(-9, -50, 14, 22).piece(-7, -28, 6, 28).piece(3, -28, 6, 28)
                .standingHurt().frame();

        Anim a = f.anim;
        // Appended as the last cell, it loops back to cell 0 of its animation.
        int[][] loop = {{Anim.JUMP, 0}};
        // Animation 0's first cell is global cell 0, which must carry no hit box; stand has none.
        anim(a, A_IDLE, new int[][] {{stand, ticks(6)}, {stand2, ticks(6)}}, loop);
        anim(a, A_WALK, new int[][] {{walk1, ticks(3)}, {walk2, ticks(3)}}, loop);
        anim(a, A_WALK_BACK, new int[][] {{walk2, ticks(4)}, {walk1, ticks(4)}}, loop);
        anim(a, A_CROUCH, new int[][] {{crouch, HOLD}});
        anim(a, A_JUMP, new int[][] {{jump, HOLD}});
        // Wind, hit, wind, stand: 2 + 2 + 2 + 1 = 7 draws, with the hit box only in the second
        // cell.
        anim(a, A_PUNCH, new int[][] {{punchWind, ticks(2)}, {punchHit, ticks(2)}, {punchWind, ticks(2)},
                {stand, ticks(1)}});
        anim(a, A_KICK, new int[][] {{kickWind, ticks(3)}, {kickHit, ticks(3)}, {kickWind, ticks(3)}});
        anim(a, A_SWEEP, new int[][] {{crouch, ticks(2)}, {sweepHit, ticks(3)}, {crouch, ticks(5)}});
        anim(a, A_CROUCH_PUNCH, new int[][] {{crouch, ticks(1)}, {crouchPunchHit, ticks(2)}, {crouch, ticks(2)}});
        // Ends on the jump cell with HOLD; it stays until landing sends the state to IDLE.
        anim(a, A_AIR_PUNCH, new int[][] {{jump, ticks(1)}, {airPunchHit, ticks(3)}, {jump, HOLD}});
        anim(a, A_AIR_KICK, new int[][] {{jump, ticks(1)}, {airKickHit, HOLD}});
        anim(a, A_GUARD, new int[][] {{guard, HOLD}});
        anim(a, A_CROUCH_GUARD, new int[][] {{crouchGuard, HOLD}});
        anim(a, A_HURT_HIGH, new int[][] {{hurtHigh, ticks(5)}});
        anim(a, A_HURT_LOW, new int[][] {{hurtLow, ticks(5)}});
        anim(a, A_HURT_AIR, new int[][] {{hurtAir, HOLD}});
        // The lie cell is ticks(10) = 18; FX_THUD spawns when it loads.
        anim(a, A_KNOCKDOWN, new int[][] {{hurtAir, ticks(4)}, {fall, ticks(4)}, {lie, ticks(10)}});
        anim(a, A_LIE, new int[][] {{lie, HOLD}});
        anim(a, A_GET_UP, new int[][] {{kneel, ticks(4)}, {stand, ticks(2)}});
        anim(a, A_WIN, new int[][] {{win, ticks(8)}, {stand, ticks(4)}}, loop);
        anim(a, A_LOSE, new int[][] {{lose, HOLD}});
        anim(a, A_DASH, new int[][] {{dash, HOLD}});
        anim(a, A_DASH_BACK, new int[][] {{dashBack, HOLD}});
        anim(a, A_GRAB, new int[][] {{grab, ticks(3)}});
        anim(a, A_CLASH, new int[][] {{clash, ticks(3)}, {clash2, ticks(3)}}, loop);
        anim(a, A_CLASH_PUSH, new int[][] {{clashPush, HOLD}});
        anim(a, A_THROW, new int[][] {{grab, ticks(2)}, {throwing, ticks(6)}, {stand, ticks(2)}});
        anim(a, A_THROWN, new int[][] {{hurtHigh, HOLD}});
        anim(a, A_CHARGE, new int[][] {{charge1, ticks(2)}, {charge2, ticks(2)}}, loop);
        // The hit cell appears twice (3 + 3 draws), so the hit box lasts 6 draws.
        anim(a, A_RUSH, new int[][] {{dash, ticks(1)}, {rushHit, ticks(3)}, {rushHit, ticks(3)}, {stand, ticks(3)}});
        // The second cell is powerHit, where POWER's T_SECOND_CELL shake fires.
        anim(a, A_POWER, new int[][] {{powerWind, ticks(4)}, {powerHit, ticks(3)}, {powerWind, ticks(4)}});
        anim(a, A_SUPER, new int[][] {{superPose, ticks(3)}, {superPose2, ticks(3)}}, loop);
        anim(a, A_SUPER_STRIKE, new int[][] {{dash, ticks(1)}, {superHitA, ticks(2)}, {dash, ticks(1)},
                {superHitB, ticks(2)}, {dash, ticks(1)}, {superHitC, ticks(3)}, {stand, ticks(4)}});
        anim(a, A_COUNTER, new int[][] {{counterHit, ticks(3)}, {stand, ticks(3)}});
        // Five cells. TAUNT drains meter at the first update, when cell 2 loads and when the last
        // cell loads.
        anim(a, A_TAUNT, new int[][] {{taunt1, ticks(4)}, {taunt2, ticks(4)}, {taunt1, ticks(4)}, {taunt2, ticks(4)},
                {stand, ticks(2)}});
        anim(a, A_STAGGER, new int[][] {{stagger, ticks(3)}, {hurtLow, ticks(3)}, {stagger, ticks(3)}});
        anim(a, A_CLASH_PUSHED, new int[][] {{hurtLow, HOLD}});
        anim(a, A_DIZZY, new int[][] {{stagger, ticks(4)}, {lose, ticks(4)}}, loop);
        return a.bytes();
    }

    /** Adds animation `id` (ids must come in order) from cell lists {frame, delay}. */
    private static void anim(Anim a, int id, int[][]... cellLists) {
        // The lists are joined so a shared tail such as loop can be appended.
        List<int[]> cells = new ArrayList<>();
        for (int[][] list : cellLists) {
            for (int[] c : list) {
                cells.add(c);
            }
        }
        int got = a.anim(cells.toArray(new int[0][]));
        // Anim numbers animations in creation order, so ids must be added in order.
        if (got != id) {
            throw new IllegalStateException("animation " + id + " built as " + got);
        }
    }

    // ---------------------------------------------------------------- bonus stage animations

    // Flying targets (character 7): spawned by the canvas as players[1] effects with flag 1 from
    // anim 0, ending (hit, or time over) with anim 1, which must finish so the slot is freed.
    static final int A_TARGET_FLY = 0;
    static final int A_TARGET_BREAK = 1;

    static byte[] targetAnims(int row) {
        Figure f = new Figure(row);
        int fly1 = f.piece(-8, -8, 16, 16).hurt(-10, -10, 20, 20).frame();
        int fly2 = f.piece(-6, -9, 12, 18).piece(-9, -3, 18, 6).hurt(-10, -10, 20, 20).frame();
        int shards1 = f.piece(-10, -10, 6, 6).piece(4, -10, 6, 6).piece(-10, 4, 6, 6).piece(4, 4, 6, 6).frame();
        int shards2 = f.piece(-14, -14, 4, 4).piece(10, -14, 4, 4).piece(-14, 10, 4, 4).piece(10, 10, 4, 4).frame();
        Anim a = f.anim;
        // The jump loops the target's flight until the canvas switches it to break.
        anim(a, A_TARGET_FLY, new int[][] {{fly1, ticks(3)}, {fly2, ticks(3)}, {Anim.JUMP, 0}});
        // No loop: break must finish so the slot is freed.
        anim(a, A_TARGET_BREAK, new int[][] {{shards1, ticks(3)}, {shards2, ticks(3)}});
        return a.bytes();
    }

    // Barrels (character 8), rolling on the ground line from anim 0 (end anim 3) or anim 2 (end
    // anim 4). A tall barrel (anim 0) hit low is knocked over (canvas: anim 1, end anim 4) and
    // needs a second hit; a mid or crouching hit breaks it at once. The crate (anim 2) breaks on
    // any hit that reaches it (low attacks).
    static final int A_BARREL_ROLL = 0;
    static final int A_BARREL_TIPPED = 1;
    static final int A_CRATE_ROLL = 2;
    static final int A_BARREL_BREAK = 3;
    static final int A_CRATE_BREAK = 4;

    static byte[] barrelAnims(int row) {
        Figure f = new Figure(row);
        // The hurt box equals the 20 x 32 body standing on the ground line.
        int barrel1 = f.piece(-10, -32, 20, 32).hurt(-10, -32, 20, 32).frame();
        int barrel2 = f.piece(-9, -32, 18, 32).piece(-11, -20, 22, 8).hurt(-10, -32, 20, 32).frame();
        // Knocked over, the barrel is 32 x 20, lower than when standing.
        int tipped1 = f.piece(-16, -20, 32, 20).hurt(-16, -20, 32, 20).frame();
        int tipped2 = f.piece(-16, -19, 32, 19).piece(-6, -22, 12, 3).hurt(-16, -20, 32, 20).frame();
        int crate1 = f.piece(-14, -20, 28, 20).hurt(-14, -20, 28, 20).frame();
        int crate2 = f.piece(-13, -20, 26, 20).piece(-15, -12, 30, 4).hurt(-14, -20, 28, 20).frame();
        int staves1 = f.piece(-14, -20, 6, 20).piece(-3, -24, 6, 24).piece(8, -20, 6, 20).frame();
        int staves2 = f.piece(-20, -10, 6, 10).piece(-3, -12, 6, 12).piece(14, -10, 6, 10).frame();
        int planks1 = f.piece(-16, -14, 12, 4).piece(4, -18, 12, 4).piece(-6, -8, 12, 4).frame();
        int planks2 = f.piece(-22, -4, 12, 4).piece(10, -6, 12, 4).piece(-6, -3, 12, 3).frame();
        Anim a = f.anim;
        anim(a, A_BARREL_ROLL, new int[][] {{barrel1, ticks(3)}, {barrel2, ticks(3)}, {Anim.JUMP, 0}});
        anim(a, A_BARREL_TIPPED, new int[][] {{tipped1, ticks(3)}, {tipped2, ticks(3)}, {Anim.JUMP, 0}});
        anim(a, A_CRATE_ROLL, new int[][] {{crate1, ticks(3)}, {crate2, ticks(3)}, {Anim.JUMP, 0}});
        anim(a, A_BARREL_BREAK, new int[][] {{staves1, ticks(3)}, {staves2, ticks(3)}});
        anim(a, A_CRATE_BREAK, new int[][] {{planks1, ticks(3)}, {planks2, ticks(3)}});
        return a.bytes();
    }
}
