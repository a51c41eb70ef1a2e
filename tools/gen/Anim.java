import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds one AnimData record in the byte layout AnimData.load reads: modules (6 bytes),
 * placements (4 bytes), frames (u8 placement-count deltas), cells (5 bytes), animations
 * (u8 cell-count deltas), each section after a u16 LE count.
 */
final class Anim {
    /** Hit codes AnimPlayer turns into hit levels 1..4. */
    static final int[] LEVEL_CODE = {0, 3983, 3855, 2056, 1028};

    /**
     * Each section is buffered separately because bytes() writes its count before its contents.
     */
    private final ByteArrayOutputStream modules = new ByteArrayOutputStream();
    private final ByteArrayOutputStream placements = new ByteArrayOutputStream();
    private final List<Integer> frameSizes = new ArrayList<>();
    private final ByteArrayOutputStream cells = new ByteArrayOutputStream();
    private final List<Integer> animSizes = new ArrayList<>();
    private int moduleCount;
    private int placementCount;
    private int cellCount;

    /** A module: b0 is 0x80|row for an image piece, else the box kind (2 hurt, 3 hit). */
    int module(int b0, int b1, int b2, int w, int h, int id) {
        // write keeps only the low 8 bits, so every module field must be 0..255.
        modules.write(b0);
        modules.write(b1);
        modules.write(b2);
        modules.write(w);
        modules.write(h);
        modules.write(id);
        return moduleCount++;
    }

    /** An image piece: the (x, y, w, h) region of the SPRITE.pak entry `row`. */
    int image(int row, int x, int y, int w, int h) {
        return module(0x80 | row, x, y, w, h, 0);
    }

    /** A hurt box (kind 2). */
    int hurt(int w, int h) {
        return module(2, 0, 0, w, h, 0);
    }

    /** A hit box (kind 3) of hit level 1..4. */
    int hit(int level, int w, int h) {
        int code = LEVEL_CODE[level];
        // The code's low byte goes into b1 and its high byte into b2.
        return module(3, code & 0xFF, code >> 8, w, h, 0);
    }

    /** A frame made of placements {module, dx, dy} (transform 0) or {module, dx, dy, transform}. */
    int frame(int[]... parts) {
        for (int[] p : parts) {
            int transform = p.length > 3 ? p[3] : 0;
            // The module index takes bits 0..12 (at most 8191) and the transform starts at bit 13.
            // Module 5 with transform 2 gives 0x4005.
            int word = (p[0] & 0x1FFF) | (transform << 13);
            placements.write(word & 0xFF);
            placements.write(word >> 8);
            // dx and dy take one byte each; a negative offset is stored as its low byte, so -6
            // becomes 0xFA.
            placements.write(p[1]);
            placements.write(p[2]);
        }
        placementCount += parts.length;
        // This count is written as one byte in bytes(), so a frame holds at most 255 placements.
        frameSizes.add(parts.length);
        return frameSizes.size() - 1;
    }

    /**
     * An animation of cells {frame, delay} or {frame, delay, dx, dy}; a cell {JUMP, target}
     * loops back to cell `target` of this animation. Delay 0 holds the cell for ever.
     * Returns the animation's index.
     */
    int anim(int[]... parts) {
        for (int[] c : parts) {
            // 0x1FFF, the largest 13-bit index, marks a jump cell, so no real frame may have that
            // index.
            int frame = c[0] == JUMP ? 0x1FFF : c[0];
            cells.write(frame & 0xFF);
            cells.write(frame >> 8);
            // For a jump cell this byte holds the target cell.
            cells.write(c[1]);
            cells.write(c.length > 2 ? c[2] : 0);
            cells.write(c.length > 3 ? c[3] : 0);
        }
        cellCount += parts.length;
        animSizes.add(parts.length);
        return animSizes.size() - 1;
    }

    /**
     * -1 cannot collide with a frame index, which is never negative.
     */
    static final int JUMP = -1;

    byte[] bytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Counts are u16, so each section holds at most 65535 entries.
        Pak.le16(out, moduleCount);
        out.write(modules.toByteArray(), 0, modules.size());
        Pak.le16(out, placementCount);
        out.write(placements.toByteArray(), 0, placements.size());
        Pak.le16(out, frameSizes.size());
        for (int n : frameSizes) {
            out.write(n);
        }
        Pak.le16(out, cellCount);
        out.write(cells.toByteArray(), 0, cells.size());
        Pak.le16(out, animSizes.size());
        // Per-animation cell counts, one byte each, in the order the cells were written.
        for (int n : animSizes) {
            out.write(n);
        }
        return out.toByteArray();
    }
}
