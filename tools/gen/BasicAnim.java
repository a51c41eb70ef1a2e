import java.io.ByteArrayOutputStream;

/**
 * BASIC_ANIM.pak entry 0: the AnimData records menuAnim, effectAnim, fontAnim and hudAnim, and
 * the placeholder sheets their image modules name (SPRITE entries 2, 3, 4, 5). Sizes and
 * positions follow the game's drawing calls, which the comments name.
 *
 * Rows and palettes: menuAnim pieces drawn with whatever palette menuController was left with
 * (menus after a VS screen keep the fighter's palette 0/1/2) use the HUD sheet (row 4, loaded with
 * palettes 0, 1 and 2); the select-screen chrome, drawn right after palette = 0, uses rows 2 and 3.
 */
final class BasicAnim {
    /** Character colours 0..8 (fighters 0..6, bonus targets, barrels): R and B far apart, so the
     *  palette-1 copy (red and blue swapped) differs from the original. */
    static final int[] FIGHTER_RGB = {
        0xE04030, 0x30B0E0, 0x10C090, 0xE060A0, 0x8040E0, 0xF0E020, 0xA05020, 0xF09000, 0x806040,
    };
    /** SPRITE entry of the select picture / portrait of fighter 0..6 (GameCanvas lookupD, fighterSprites). */
    static final int[] SELECT_ROW = {6, 11, 7, 9, 21, 8, 10};
    /**
     * Same fighter order as SELECT_ROW.
     */
    static final int[] PORTRAIT_ROW = {12, 13, 14, 15, 22, 16, 17};
    /** Select picture and portrait PNG sizes (flat colour; the modules name regions inside them). */
    static final int SELECT_W = 48, SELECT_H = 64, PORTRAIT_W = 64, PORTRAIT_H = 72;
    /** Select-grid / record cell: 28 x 28, grid pitch 34 x 37 (GameCanvas.tick, mode 14). */
    static final int CELL = 28, PITCH_X = 34, PITCH_Y = 37;

    final Glyphs glyphs;
    /**
     * The numbers passed to Sheet are the SPRITE entries 2..5 that the image modules name.
     */
    final Sheet ui = new Sheet(2);
    final Sheet base = new Sheet(3);
    final Sheet hud = new Sheet(4);
    final Sheet fx = new Sheet(5);

    // row 2: select cursors and "new" badge
    final Sheet.Swatch cursorP1 = ui.swatch(0xFF3030, 32, 32);
    final Sheet.Swatch cursorP2 = ui.swatch(0x3070FF, 32, 32);
    final Sheet.Swatch cursorCpu = ui.swatch(0xC0C0C0, 32, 32);
    final Sheet.Swatch badge = ui.swatch(0xFFD000, 10, 6);
    // row 3: plinths under the select figures
    final Sheet.Swatch plinth = base.swatch(0x806040, 56, 6);
    // row 4: HUD sheet
    final Sheet.Swatch[] face = new Sheet.Swatch[FIGHTER_RGB.length];
    /**
     * The ROUND and FIGHT! banners are cut at 100 and 80 wide from this 110-wide swatch.
     */
    final Sheet.Swatch banner = hud.swatch(0x700000, 110, 22);
    final Sheet.Swatch panel = hud.swatch(0x183060, 8, 8);
    final Sheet.Swatch white = hud.swatch(0xFFFFFF, 16, 16);
    final Sheet.Swatch yellow = hud.swatch(0xF0D020, 16, 16);
    final Sheet.Swatch grey = hud.swatch(0x505050, 16, 16);
    final Sheet.Swatch black = hud.swatch(0x000000, 16, 16);
    final Sheet.Swatch key = hud.swatch(0x303848, 18, 18);
    final Sheet.Swatch accent = hud.swatch(0xC02020, 32, 16);
    final Sheet.Swatch lamp = hud.swatch(0x4070C0, 8, 8);
    /**
     * Grey backing of grid cell 7, one cell in size.
     */
    final Sheet.Swatch random = hud.swatch(0x707070, CELL, CELL);
    // row 5: effects sheet
    final Sheet.Swatch[] spark = {
        fx.swatch(0xFFF040, 12, 12), fx.swatch(0xFFFFFF, 12, 12), fx.swatch(0xFF8020, 12, 12), fx.swatch(0x40A0FF, 12, 12),
    };
    /**
     * Source of the 4 x 40 clash bar in effectAnim 4.
     */
    final Sheet.Swatch flash = fx.swatch(0xFFFFFF, 4, 40);
    final Sheet.Swatch shot = fx.swatch(0x40FFFF, 16, 16);
    final Sheet.Swatch shadow = fx.swatch(0x202020, 24, 4);
    /** Generic flashes 8..15; the fighter scripts use 8 dust, 9 thud, 10 flash (FighterData FX_*). */
    final Sheet.Swatch[] glow = {
        fx.swatch(0xC0A080, 12, 12), fx.swatch(0xA0A0A0, 12, 12), fx.swatch(0xFFFFFF, 12, 12), fx.swatch(0xFFFF40, 12, 12),
        fx.swatch(0xFF40FF, 12, 12), fx.swatch(0x40FFFF, 12, 12), fx.swatch(0xFFA040, 12, 12), fx.swatch(0x4040FF, 12, 12),
    };

    /**
     * Field initialisers run before this body, so the face swatches are added to the HUD sheet
     * after every other HUD swatch.
     */
    BasicAnim(Glyphs glyphs) {
        this.glyphs = glyphs;
        for (int c = 0; c < face.length; c++) {
            // One 24 x 24 face per character colour 0..8, including the two bonus entries.
            face[c] = hud.swatch(FIGHTER_RGB[c], 24, 24);
        }
    }

    /** The four records back to back, in load order. */
    byte[] bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // This order decides which record is which: menu, effect, font, HUD.
        for (Sheet.Art art : new Sheet.Art[] {menuAnim(), effectAnim(), fontAnim(), hudAnim()}) {
            byte[] b = art.anim.bytes();
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    private static void expect(int anim, int id) {
        // The game draws these animations by fixed number. A build that adds or drops one stops
        // here instead of shifting every later id.
        Sheet.check(anim == id, "animation " + anim + " built where " + id + " was expected");
    }

    /** Top-left of select-grid cell c relative to the draw point (88, 8) (GameCanvas.drawFighterSelect). */
    private static int cellX(int c) {
        // Four columns at pitch 34. Cell 5 (column 1) gives -30, i.e. x 58 from the draw point 88.
        return -64 + PITCH_X * (c % 4);
    }

    private static int cellY(int c) {
        // Row pitch 37. Cell 5 (row 1) gives 65, i.e. y 73 from the draw point 8.
        return 28 + PITCH_Y * (c / 4);
    }

    /** menuAnim: menus (menuController, effectControllers[0..10] in menus). */
    Sheet.Art menuAnim() {
        Sheet.Art a = new Sheet.Art();
        // 0: decor lights, effectControllers[0..8] at (12 + 19i, 212), frame offset i % 4
        // (GameCanvas.runLoadStep, step 29)
        int[] bob = {0, 1, 2, 1};
        int[] lights = new int[4];
        for (int k = 0; k < 4; k++) {
            // Lifts the lamp by 0, 1, 2, 1 px. Since light i starts at frame i % 4, the row of
            // lights ripples; light 5 starts one px up.
            lights[k] = a.centred(lamp, 0, -18 - bob[k], 8, 8).frame();
        }
        expect(a.loop(4, lights), 0);
        // One empty frame serves animations 1, 2 and 5, which keep their ids without drawing
        // anything.
        int empty = a.frame();
        expect(a.hold(empty), 1);
        expect(a.hold(empty), 2);
        // 3, 4: name-entry cursor above / below the letter, at (x, 172) and (x, 175)
        // (GameCanvas.tick, mode 52)
        expect(a.loop(6, a.arrowY(yellow, -3, -13, 4, -1).frame(), empty), 3);
        // Like animation 3, the cursor alternates with the empty frame, so it blinks.
        expect(a.loop(6, a.rect(yellow, -4, 4, 8, 2).frame(), empty), 4);
        expect(a.hold(empty), 5);
        // 6: menu arrows beside the selected row, top at the text's top (GameCanvas.drawScrollList);
        // facingRight = false turns the right-hand one round. Frame 1 is the bounce.
        expect(a.still(a.arrowX(yellow, 14, 0, 6, 1).frame(), a.arrowX(yellow, 16, 0, 6, 1).frame()), 6);
        // 7: plinths under the two select figures, drawn at (88, 212) (GameCanvas.drawFighterSelect)
        expect(a.hold(a.rect(plinth, -84, -20, 56, 6).rect(plinth, 28, -20, 56, 6).frame()), 7);
        // 8: select figures at (88, 212): P1 facingRight (left), P2 not (right)
        // (GameCanvas.drawFighterSelect)
        int[] figures = new int[7];
        for (int c = 0; c < 7; c++) {
            // A 48 x 64 picture at (-80, -84) from (88, 212) covers x 8..56 and y 128..192. It
            // stands on the plinth top at y 192 (plinths span x 4..60 and 116..172).
            figures[c] = a.put(a.region(SELECT_ROW[c], 0, 0, SELECT_W, SELECT_H), -80, -84).frame();
        }
        expect(a.still(figures), 8);
        // 9: grid cells at (88, 8) (GameCanvas.drawFighterSelect); the records draw frame c at
        // (64 - 34 * (c % 4), y - 34 - 37 * (c / 4)) (GameCanvas.tick, mode 14), i.e. at (0, y - 6).
        int[] cells = new int[8];
        // Only seven fighters fill cells 0..6; slot 7 is the random cell built below.
        for (int c = 0; c < 7; c++) {
            cells[c] = a.put(a.region(SELECT_ROW[c], 0, 0, CELL, CELL), cellX(c), cellY(c)).frame();
        }
        // The random cell is a grey square with a white 8 x 8 mark at its centre.
        cells[7] = a.rect(random, cellX(7), cellY(7), CELL, CELL).centred(white, cellX(7) + CELL / 2, cellY(7) + CELL / 2, 8, 8).frame();
        expect(a.still(cells), 9);
        // 10: P1 cursor (outside the cell); 11: P2 cursor, 12: CPU cursor (inside the cell)
        expect(a.still(cursorFrames(a, cursorP1, true)), 10);
        // P1's frame lies on the cell's edge and the others 2 px inside it, so two cursors on one
        // cell stay apart.
        expect(a.still(cursorFrames(a, cursorP2, false)), 11);
        expect(a.still(cursorFrames(a, cursorCpu, false)), 12);
        // 13: "new" badges on cells 5 and 6 (GameCanvas.drawFighterSelect)
        expect(a.still(a.rect(badge, cellX(5) + CELL - 12, cellY(5) + 2, 10, 6).frame(),
                a.rect(badge, cellX(6) + CELL - 12, cellY(6) + 2, 10, 6).frame()), 13);
        // 14: VS emblem at (88, 110) between the two bands (GameCanvas.drawVersusScreen)
        expect(a.hold(a.centred(accent, 0, 0, 32, 16).centred(white, 0, 0, 16, 2).frame()), 14);
        // 15: big P1 portrait, top-left at (0, 8) on the VS screen (quote centred at x 121, 110 wide),
        // (51, -8) / (51, 28) on the endings (GameCanvas.drawVersusScreen; GameCanvas.tick, modes 53/54)
        // 16: big P2 portrait drawn at (176, 212): right edge, above the name at y 184
        // (GameCanvas.drawVersusScreen)
        // 17: continue / unlock figure centred on x, bottom 24 px above the draw point (88, 120)
        int[] p1 = new int[7];
        int[] p2 = new int[7];
        int[] figure = new int[7];
        for (int c = 0; c < 7; c++) {
            p1[c] = a.put(a.region(PORTRAIT_ROW[c], 0, 0, PORTRAIT_W, PORTRAIT_H), 0, 0).frame();
            // From (176, 212) the 64 x 72 portrait covers x 112..176 and y 106..178, clear of the
            // name at y 184.
            p2[c] = a.put(a.region(PORTRAIT_ROW[c], 0, 0, PORTRAIT_W, PORTRAIT_H), -PORTRAIT_W, -106).frame();
            // Only the top-left 48 x 64 of the portrait sheet is used. From (88, 120) it covers x
            // 64..112 and y 32..96, with its bottom 24 px above the draw point.
            figure[c] = a.put(a.region(PORTRAIT_ROW[c], 0, 0, SELECT_W, SELECT_H), -SELECT_W / 2, -88).frame();
        }
        expect(a.still(p1), 15);
        expect(a.still(p2), 16);
        expect(a.still(figure), 17);
        // 18: soft-key icons at (8, 204) and (156, 204): back (points left), select (points right)
        expect(a.still(a.arrowX(white, 2, 2, 5, -1).frame(), a.arrowX(white, 4, 2, 5, 1).frame()), 18);
        return a;
    }

    private int[] cursorFrames(Sheet.Art a, Sheet.Swatch s, boolean outside) {
        // One frame per grid cell, the random cell 7 included.
        int[] frames = new int[8];
        for (int c = 0; c < 8; c++) {
            // Inside cursors shrink by 2 px per side, giving 24 x 24 in a 28 px cell.
            int inset = outside ? 0 : 2;
            frames[c] = a.frameAround(s, cellX(c) + inset, cellY(c) + inset, CELL - 2 * inset, CELL - 2 * inset, 2).frame();
        }
        return frames;
    }

    /** effectAnim: effects spawned without flag 1 and the fighter shadow (anim 7). */
    Sheet.Art effectAnim() {
        Sheet.Art a = new Sheet.Art();
        // 0..3: hit sparks at the contact point (3 = guarded hit): a cross, then a dot
        for (int k = 0; k < 4; k++) {
            // A 12 px cross, then a 6 px dot, then a 2 px one.
            int big = a.centred(spark[k], 0, 0, 12, 4).centred(spark[k], 0, 0, 4, 12).frame();
            int small = a.centred(spark[k], 0, 0, 6, 6).frame();
            expect(a.once(2, big, small, a.centred(spark[k], 0, 0, 2, 2).frame()), k);
        }
        // 4: clash marker, pinned between the fighters at ground height 173: a flickering bar that
        // loops until the clash frees its slot (Fighter.resolveRound / checkRoundEnd)
        int bar = a.rect(flash, -2, -48, 4, 40).frame();
        int none = a.frame();
        // From ground 173 the bar covers y 125..165; the empty frame makes it flicker.
        expect(a.loop(2, bar, none), 4);
        // 5: projectile, 12 x 8 with one hit box (level 1, code 3983) and one hurt box, looping
        int hit = a.anim.hit(1, 12, 8);
        int hurt = a.anim.hurt(12, 8);
        // The box modules come from the Anim itself, not from a sheet, so they carry no image.
        int shotA = a.centred(shot, 0, 0, 12, 8).put(hit, -6, -4).put(hurt, -6, -4).frame();
        // Only the image shrinks. Both boxes stay 12 x 8 at (-6, -4), centred like the image, so
        // the hit area is the same in both frames.
        int shotB = a.centred(shot, 0, 0, 10, 6).put(hit, -6, -4).put(hurt, -6, -4).frame();
        expect(a.loop(2, shotA, shotB), 5);
        // 6: projectile burst
        expect(a.once(2, a.centred(shot, 0, 0, 16, 16).frame(), a.centred(spark[1], 0, 0, 10, 10).frame(),
                a.centred(shot, 0, 0, 4, 4).frame()), 6);
        // 7: shadow under a fighter at (posX, 173), held (Fighter.drawSprite)
        expect(a.hold(a.centred(shadow, 0, 0, 24, 4).frame()), 7);
        // 8..15: generic short flashes for the scripts
        for (int k = 0; k < glow.length; k++) {
            // glow[k] becomes animation 8 + k, matching FX_DUST 8, FX_THUD 9 and FX_FLASH 10.
            expect(a.once(2, a.centred(glow[k], 0, 0, 12, 12).frame(), a.centred(glow[k], 0, 0, 6, 6).frame()), 8 + k);
        }
        return a;
    }

    /** fontAnim: the three fonts. */
    Sheet.Art fontAnim() {
        Sheet.Art a = new Sheet.Art();
        glyphs.addFonts(a);
        return a;
    }

    /** hudAnim: HUD, banners, prompts, key and rank icons (hudController, promptController). */
    Sheet.Art hudAnim() {
        Sheet.Art a = new Sheet.Art();
        // 0: "ROUND n" centred on (88, 102), frame = rounds played (GameCanvas.tick, mode 29)
        int[] rounds = new int[5];
        for (int r = 0; r < 5; r++) {
            // Frames 0..4 read ROUND 1..5; a sixth round has no frame.
            rounds[r] = glyphs.text(a.centred(banner, 0, 0, 100, 22), 0, "ROUND " + (r + 1), 0, 0).frame();
        }
        expect(a.still(rounds), 0);
        // 1: "FIGHT!" (GameCanvas.tick, mode 29)
        expect(a.hold(glyphs.text(a.centred(banner, 0, 0, 80, 22), 0, "FIGHT!", 0, 0).frame()), 1);
        // 2: KO: frame 0 the left half "K", frame 1 the right half "O", drawn over it
        // (GameCanvas.tick, mode 32)
        expect(a.still(glyphs.text(a.rect(banner, -24, -11, 24, 22), 0, "K", -12, 0).frame(),
                glyphs.text(a.rect(banner, 0, -11, 24, 22), 0, "O", 12, 0).frame()), 2);
        // 3: round-win mark, drawn at (6i, 216) for P1 and mirrored at (176 - 6i, 216) for P2
        expect(a.hold(a.rect(yellow, 2, -10, 5, 5).frame()), 3);
        // 4: bottom-HUD centre piece at (88, 216) between the meters (GameCanvas.drawHud)
        expect(a.hold(a.rect(accent, -14, -13, 28, 10).frame()), 4);
        // 5: HUD portraits at (88, 8): P1 at the left edge, P2 mirrored to the right edge;
        // frames 7 and 8 (bonus stages) only for safety
        int[] faces = new int[face.length];
        for (int c = 0; c < face.length; c++) {
            // -88 from the draw x 88 puts the face at the screen's left edge, 10 px from the top.
            faces[c] = a.rect(face[c], -88, 2, 24, 24).frame();
        }
        expect(a.still(faces), 5);
        // An empty placeholder keeps animation 6 in its slot.
        int empty = a.frame();
        expect(a.hold(empty), 6);
        // 7: menu grid cell; frame 0's first placement gives the cell size (GameCanvas.drawGrid)
        expect(a.hold(a.rect(panel, 0, 0, 8, 8).frame()), 7);
        // 8: challenge prompt "press 5", 9: "forward" arrow; centred on (88, 91) (GameCanvas.drawHud)
        expect(a.hold(glyphs.text(a.centred(key, 0, 0, 18, 18), 1, "5", 0, 0).frame()), 8);
        // The arrow points toward the opponent for a fighter facing right (direction 1).
        expect(a.hold(a.arrowX(white, -4, -7, 8, 1).frame()), 9);
        // 10..13: key icons punch, right, down, left at (56 + 21i, 92); frame 0 unlit, 1 lit
        // (Fighter.drawTimerBar)
        expect(a.still(keyIcon(a, grey, black, 0), keyIcon(a, yellow, black, 0)), 10);
        expect(a.still(keyIcon(a, grey, black, 1), keyIcon(a, yellow, black, 1)), 11);
        expect(a.still(keyIcon(a, grey, black, 2), keyIcon(a, yellow, black, 2)), 12);
        expect(a.still(keyIcon(a, grey, black, 3), keyIcon(a, yellow, black, 3)), 13);
        // 14: rank icons E..S, top-left at (157 + slide, 117 / 130): 1..6 rising bars
        // (GameCanvas.tick, modes 39/42 and 45)
        int[] ranks = new int[6];
        for (int r = 0; r < 6; r++) {
            for (int i = 0; i <= r; i++) {
                // Bar i is 2 px wide at x 3i and 4 + 2i high, all standing on y 14. Rank S (r = 5)
                // has six bars, 4..14 high, 17 px wide in all.
                a.rect(yellow, 3 * i, 14 - (4 + 2 * i), 2, 4 + 2 * i);
            }
            ranks[r] = a.frame();
        }
        expect(a.still(ranks), 14);
        return a;
    }

    /** A 16 x 16 key: punch (a dot), right, down or left (a triangle). */
    private int keyIcon(Sheet.Art a, Sheet.Swatch back, Sheet.Swatch mark, int kind) {
        // The background is placed first so the mark lies over it.
        a.rect(back, 0, 0, 16, 16);
        if (kind == 0) {
            a.rect(mark, 5, 5, 6, 6);
        } else if (kind == 1) {
            a.arrowX(mark, 6, 3, 5, 1);
        } else if (kind == 2) {
            a.arrowY(mark, 3, 6, 5, 1);
        } else {
            a.arrowX(mark, 5, 3, 5, -1);
        }
        return a.frame();
    }
}
