import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * A placeholder image sheet (one SPRITE.pak entry = imageSlots row): flat-colour swatches packed in
 * shelves. An image module names a rectangle at the top-left corner of one swatch, so every module
 * lies inside the PNG by construction. Module coordinates are bytes, hence the 256-pixel limit.
 */
final class Sheet {
    static final int MAX = 256;

    /** One flat-colour rectangle of the sheet. */
    static final class Swatch {
        final Sheet sheet;
        final int x, y, w, h, rgb;

        Swatch(Sheet sheet, int x, int y, int w, int h, int rgb) {
            this.sheet = sheet;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.rgb = rgb;
        }
    }

    final int row;
    private final List<Swatch> swatches = new ArrayList<>();
    private int shelfX, shelfY, shelfH, width, height;

    Sheet(int row) {
        this.row = row;
    }

    /** Adds a w x h swatch of colour rgb. */
    Swatch swatch(int rgb, int w, int h) {
        // Shelf packing. A swatch that would cross the right edge starts a new shelf, placed below
        // the tallest swatch of the current one.
        if (shelfX + w > MAX) {
            shelfX = 0;
            shelfY += shelfH;
            shelfH = 0;
        }
        Swatch s = new Swatch(this, shelfX, shelfY, w, h, rgb);
        // This is checked after wrapping, so it catches a swatch too tall for the rows left or
        // wider than MAX on its own.
        check(s.x + w <= MAX && s.y + h <= MAX, "sheet " + row + " is full");
        swatches.add(s);
        shelfX += w;
        shelfH = Math.max(shelfH, h);
        // The PNG is only as big as the swatches reach. png() therefore needs at least one swatch,
        // since BufferedImage does not accept a 0 x 0 size.
        width = Math.max(width, shelfX);
        height = Math.max(height, shelfY + shelfH);
        return s;
    }

    byte[] png() {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (Swatch s : swatches) {
            g.setColor(new java.awt.Color(s.rgb));
            g.fillRect(s.x, s.y, s.w, s.h);
        }
        g.dispose();
        return png(img);
    }

    /** An opaque w x h PNG of one colour. */
    static byte[] flat(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException(what);
        }
    }

    /**
     * Frame parts drawn into one AnimData: image modules (cached per rectangle) and placements.
     * Shapes are built from flat rectangles, so no transform is ever needed.
     */
    static final class Art {
        final Anim anim = new Anim();
        private final Map<String, Integer> modules = new HashMap<>();
        private final List<int[]> parts = new ArrayList<>();

        /** The w x h module at the corner of swatch s. */
        int module(Swatch s, int w, int h) {
            check(w > 0 && h > 0 && w <= s.w && h <= s.h, "module " + w + "x" + h + " too big for its swatch");
            return region(s.sheet.row, s.x, s.y, w, h);
        }

        /** The module of any (x, y, w, h) region of the image of a row. */
        int region(int row, int x, int y, int w, int h) {
            // w and h stay below 256 to fit a byte, while x and y may reach 255. Row 0 is refused.
            check(row > 0 && x >= 0 && y >= 0 && x < MAX && y < MAX && w < MAX && h < MAX, "bad region");
            // Equal rectangles share one module, so each is stored in the AnimData only once.
            String key = row + ":" + x + ":" + y + ":" + w + ":" + h;
            Integer m = modules.get(key);
            if (m == null) {
                m = anim.image(row, x, y, w, h);
                modules.put(key, m);
            }
            return m;
        }

        /** Adds a placement of module m at (dx, dy) to the frame being built. */
        Art put(int m, int dx, int dy) {
            // Placement offsets are stored as signed bytes.
            check(dx >= -128 && dx <= 127 && dy >= -128 && dy <= 127, "offset out of byte range");
            parts.add(new int[] {m, dx, dy});
            return this;
        }

        /** Adds a filled w x h rectangle of swatch s at (dx, dy). */
        Art rect(Swatch s, int dx, int dy, int w, int h) {
            return put(module(s, w, h), dx, dy);
        }

        /** Adds a w x h rectangle centred on (cx, cy). */
        Art centred(Swatch s, int cx, int cy, int w, int h) {
            // Integer halving keeps odd sizes exact: w 5 at cx 10 covers x 8..12. Even sizes sit
            // half a pixel up or left: w 4 covers 8..11.
            return rect(s, cx - w / 2, cy - h / 2, w, h);
        }

        /** A triangle of n columns (height 2n-1) pointing right (dir 1) or left (dir -1). */
        Art arrowX(Swatch s, int dx, int dy, int n, int dir) {
            for (int i = 0; i < n; i++) {
                // Column i is 2(n-i)-1 tall and starts i lower, so n 3 gives heights 5, 3, 1. dir
                // -1 reverses the columns, and any dir of 0 or below also points left.
                int col = dir > 0 ? i : n - 1 - i;
                rect(s, dx + col, dy + i, 1, 2 * (n - i) - 1);
            }
            return this;
        }

        /** A triangle of n rows (width 2n-1) pointing down (dir 1) or up (dir -1). */
        Art arrowY(Swatch s, int dx, int dy, int n, int dir) {
            for (int i = 0; i < n; i++) {
                // Row i is 2(n-i)-1 wide and starts i further right, so n 3 gives widths 5, 3, 1.
                // Any dir of 0 or below points up.
                int line = dir > 0 ? i : n - 1 - i;
                rect(s, dx + i, dy + line, 2 * (n - i) - 1, 1);
            }
            return this;
        }

        /** A border of thickness t around the w x h rectangle at (x, y), drawn outside it. */
        Art frameAround(Swatch s, int x, int y, int w, int h, int t) {
            // The top and bottom strips are w+2t wide so they cover the corners, and the sides
            // need only be h tall.
            rect(s, x - t, y - t, w + 2 * t, t);
            rect(s, x - t, y + h, w + 2 * t, t);
            rect(s, x - t, y, t, h);
            return rect(s, x + w, y, t, h);
        }

        /** Ends the frame being built (possibly empty) and returns its index. */
        int frame() {
            int f = anim.frame(parts.toArray(new int[0][]));
            // Cleared so the next frame starts with no parts.
            parts.clear();
            return f;
        }

        /** An animation holding one frame for ever. */
        int hold(int frame) {
            // A delay of 0 keeps the cell on screen, as in still().
            return anim.anim(new int[] {frame, 0});
        }

        /** An animation of frames that are only picked by setFrameOffset (each cell held). */
        int still(int... frames) {
            int[][] cells = new int[frames.length][];
            for (int i = 0; i < frames.length; i++) {
                cells[i] = new int[] {frames[i], 0};
            }
            return anim.anim(cells);
        }

        /** A finite animation: each frame shown for `delay` (so it ends and frees its effect). */
        int once(int delay, int... frames) {
            int[][] cells = new int[frames.length][];
            for (int i = 0; i < frames.length; i++) {
                cells[i] = new int[] {frames[i], delay};
            }
            return anim.anim(cells);
        }

        /** A looping animation: the frames with `delay` each, then a jump back to the first. */
        int loop(int delay, int... frames) {
            int[][] cells = new int[frames.length + 1][];
            for (int i = 0; i < frames.length; i++) {
                cells[i] = new int[] {frames[i], delay};
            }
            cells[frames.length] = new int[] {Anim.JUMP, 0};
            return anim.anim(cells);
        }
    }
}
