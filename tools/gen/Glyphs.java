import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

/**
 * The bitmap fonts: glyphs drawn white on transparent from DejaVu into the font sheet (SPRITE
 * entry 1), one fontAnim animation per font (one cell per glyph, each frame one placement of the
 * glyph's rectangle) and the INIT.pak font tables mapping byte codes to those cells.
 */
final class Glyphs {
    static final int ROW = 1;
    /** Font 0 large (titles, popups), 1 normal (menus, soft keys), 2 HUD timer digits. */
    static final Font[] FONTS = {
        new Font("DejaVu Sans Condensed", Font.BOLD, 13),
        new Font("DejaVu Sans Condensed", Font.BOLD, 10),
        new Font("DejaVu Sans", Font.BOLD, 15),
    };
    /** Codes each font maps (codes >= n are skipped by the game). */
    static final int[] CODES = {128, 128, 168};
    /** Byte 0xA7 ("\247", the unlimited-time sign on the HUD) is drawn as this character. */
    static final int INFINITY_CODE = 0xA7;
    private static final char INFINITY = '\u221e';
    /**
     * One transparent pixel between cells and rows keeps a region from picking up ink from its
     * neighbour.
     */
    private static final int GAP = 1;

    /** Per font: the characters drawn; glyph 0 of each font is a blank 1-pixel-wide cell. */
    private final String[] chars = new String[3];
    /** Per font and glyph: x, y, width on the sheet; per font: cell height, space width. */
    private final int[][] gx = new int[3][], gy = new int[3][], gw = new int[3][];
    /**
     * top is the font's first inked row below the text top, and cellH spans from the first to the
     * last inked row.
     */
    private final int[] cellH = new int[3], top = new int[3], space = new int[3];
    private final BufferedImage sheet = new BufferedImage(Sheet.MAX, Sheet.MAX, BufferedImage.TYPE_INT_ARGB);
    private int usedH;

    Glyphs() {
        StringBuilder ascii = new StringBuilder();
        // Printable ASCII 33..126 is 94 characters; with blank cell 0, fonts 0 and 1 have 95
        // cells.
        for (char c = 33; c < 127; c++) {
            ascii.append(c);
        }
        chars[0] = ascii.toString();
        chars[1] = ascii.toString();
        chars[2] = "0123456789?" + INFINITY;
        Graphics2D g = sheet.createGraphics();
        // Anti-aliasing off keeps glyph pixels fully white or fully transparent, which matches the
        // alpha test in measureInk.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        int x = 0;
        int y = 0;
        for (int f = 0; f < 3; f++) {
            g.setFont(FONTS[f]);
            FontMetrics fm = g.getFontMetrics();
            measureInk(f, fm);
            space[f] = fm.charWidth(' ');
            int n = chars[f].length() + 1;
            gx[f] = new int[n];
            gy[f] = new int[n];
            gw[f] = new int[n];
            // Each font starts on a fresh row; y was moved past the previous font at the end of
            // its loop.
            x = 0;
            for (int i = 0; i < n; i++) {
                // Cells are advance width, not ink width, and text() places them edge to edge.
                int w = i == 0 ? 1 : fm.charWidth(chars[f].charAt(i - 1));
                // Wraps to the next row when the cell would pass the sheet's right edge.
                if (x + w > Sheet.MAX) {
                    x = 0;
                    y += cellH[f] + GAP;
                }
                gx[f][i] = x;
                gy[f][i] = y;
                gw[f][i] = w;
                if (i > 0) {
                    // Shifting the baseline up by top puts the font's topmost inked row at y, so
                    // the cell holds only inked rows.
                    g.drawString(String.valueOf(chars[f].charAt(i - 1)), x, y - top[f] + fm.getAscent());
                }
                x += w + GAP;
            }
            y += cellH[f] + GAP;
        }
        g.dispose();
        usedH = y;
        // Drawing past the sheet edge is silently clipped, so the height is checked afterwards.
        Sheet.check(usedH <= Sheet.MAX, "font sheet too tall");
    }

    /** Finds the rows any glyph of font f inks, so cells are cropped to them. */
    private void measureInk(int f, FontMetrics fm) {
        int h = fm.getAscent() + fm.getDescent();
        // All glyphs are drawn over each other at x 0, because only the rows they touch matter
        // here.
        BufferedImage probe = new BufferedImage(64, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = probe.createGraphics();
        g.setFont(FONTS[f]);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        for (char c : chars[f].toCharArray()) {
            g.drawString(String.valueOf(c), 0, fm.getAscent());
        }
        g.dispose();
        int first = h;
        int last = 0;
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < 64; px++) {
                if ((probe.getRGB(px, py) >>> 24) != 0) {
                    first = Math.min(first, py);
                    last = Math.max(last, py);
                }
            }
        }
        top[f] = first;
        cellH[f] = last - first + 1;
    }

    byte[] png() {
        return Sheet.png(sheet.getSubimage(0, 0, Sheet.MAX, usedH));
    }

    int height(int font) {
        return cellH[font];
    }

    /** {letterSpacing, lineHeight, spaceWidth} as fontMetrics[f]. */
    int[] metrics(int font) {
        // The line height is the cell height plus one pixel.
        return new int[] {0, cellH[font] + 1, space[font]};
    }

    /** The glyph (cell) index of byte code c in font f: blank 0 for codes without a glyph. */
    int cellOf(int font, int c) {
        if (font == 2 && c == INFINITY_CODE) {
            // Infinity is the last character of chars[2], and cells are 1-based, so its cell is
            // chars[2].length(), which is 12.
            return chars[2].length();
        }
        // indexOf gives -1 for a missing char, so it maps to blank cell 0. Space is never in
        // chars, so ' ' maps to 0 too.
        return chars[font].indexOf((char) c) + 1;
    }

    /** fontAnim: animation f = font f, one held cell per glyph, each one image placement. */
    void addFonts(Sheet.Art base) {
        for (int f = 0; f < 3; f++) {
            int[] frames = new int[gx[f].length];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = base.put(base.region(ROW, gx[f][i], gy[f][i], gw[f][i], cellH[f]), 0, 0).frame();
            }
            // still must return f, so the font animations have to be the first ones added to base,
            // in font order.
            Sheet.check(base.still(frames) == f, "font animation order");
        }
    }

    /** INIT.pak entry 1: per font u16 n, n x u16 cell, s16 spacing, s16 lineHeight, s16 space. */
    byte[] tables() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int f = 0; f < 3; f++) {
            // Font 2 maps 168 codes so that 0xA7 (167) falls inside its table.
            Pak.le16(out, CODES[f]);
            for (int c = 0; c < CODES[f]; c++) {
                Pak.le16(out, cellOf(f, c));
            }
            for (int v : metrics(f)) {
                Pak.le16(out, v);
            }
        }
        return out.toByteArray();
    }

    /** Adds the glyphs of s in font f to the frame being built, centred on (cx, cy). */
    Sheet.Art text(Sheet.Art art, int font, String s, int cx, int cy) {
        int width = 0;
        for (char c : s.toCharArray()) {
            // An unmapped char other than space counts as the 1-pixel blank cell.
            width += c == ' ' ? space[font] : gw[font][cellOf(font, c)];
        }
        // Halving is integer division: width 31 centred on 50 starts at 35, and the cell top is cy
        // - cellH / 2.
        int x = cx - width / 2;
        for (char c : s.toCharArray()) {
            int i = cellOf(font, c);
            if (c != ' ') {
                art.put(art.region(ROW, gx[font][i], gy[font][i], gw[font][i], cellH[font]), x, cy - cellH[font] / 2);
            }
            x += c == ' ' ? space[font] : gw[font][i];
        }
        return art;
    }
}
