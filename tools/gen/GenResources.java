import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes every resource pak the game reads into the directory args[0]:
 * TEXT, INIT, SPRITE, BASIC_ANIM, the plain PNG paks, BGM, SFX, and (through FighterData) FIGHTER.
 * Usage: javac -d target/gen tools/gen/*.java && java -cp target/gen GenResources src/main/resources
 */
public final class GenResources {
    static final File SOURCES = new File("tools/gen");
    static final int MIN_TEXTS = 219;
    static final int SPRITE_LIMIT = 65000;
    static final int TITLE_ROW = 0, FONT_ROW = 1, GROUND_ROW = 18, SPRITE_ENTRIES = 38;

    private GenResources() {
    }

    public static void main(String[] args) throws Exception {
        // Set before any AWT class is touched: Glyphs and the label renderer build fonts and
        // images, and headless mode lets them run with no display.
        System.setProperty("java.awt.headless", "true");
        File dir = new File(args[0]);
        dir.mkdirs();
        Glyphs glyphs = new Glyphs();
        BasicAnim basic = new BasicAnim(glyphs);

        // The credits need at least two entries, and the main table fails below MIN_TEXTS.
        Pak.write(dir, "TEXT.pak", List.of(texts("texts.txt", MIN_TEXTS), texts("credits.txt", 2)));
        Pak.write(dir, "INIT.pak", List.of(logo(120, 48), glyphs.tables()));
        Pak.write(dir, "BASIC_ANIM.pak", List.of(basic.bytes()));
        // The pak is built in memory first so its size can be checked before anything is written.
        byte[] sprite = Pak.build(sprites(glyphs, basic));
        Sheet.check(sprite.length <= SPRITE_LIMIT, "SPRITE.pak is " + sprite.length + " bytes");
        Pak.writeFile(new File(dir, "SPRITE.pak"), sprite);
        writePlainImages(dir);

        List<byte[]> tunes = new ArrayList<>();
        for (int[] tune : Sounds.TUNES) {
            tunes.add(Sounds.midi(tune));
        }
        Pak.write(dir, "BGM.pak", tunes);
        List<byte[]> sfx = new ArrayList<>();
        for (int[] fx : Sounds.EFFECTS) {
            sfx.add(Sounds.wav(fx));
        }
        Pak.write(dir, "SFX.pak", sfx);

        FighterData.writePak(new File(dir, "FIGHTER.pak"));
    }

    /**
     * One TEXT.pak entry from "index<TAB>text" lines: u16 n, n x u16 length, the strings.
     * The two characters \n become byte 10; # lines are comments.
     */
    static byte[] texts(String file, int minimum) throws IOException {
        List<String> table = new ArrayList<>();
        for (String line : Files.readAllLines(new File(SOURCES, file).toPath(), StandardCharsets.US_ASCII)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            // A line with no tab makes substring(0, -1) throw, so every non-comment line needs
            // one.
            int index = Integer.parseInt(line.substring(0, tab));
            String text = line.substring(tab + 1).replace("\\n", "\n");
            // Indices must run 0, 1, 2 ... exactly; a gap or a repeat stops the build instead of
            // shifting later texts.
            Sheet.check(index == table.size(), file + ": index " + index + " out of order");
            Sheet.check(!text.isEmpty(), file + ": text " + index + " is empty");
            table.add(text);
        }
        Sheet.check(table.size() >= minimum, file + " has " + table.size() + " texts");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Pak.le16(out, table.size());
        for (String s : table) {
            Pak.le16(out, s.length());
        }
        for (String s : table) {
            // The lengths above count chars, and US_ASCII gives one byte per char, so they match
            // the bytes written here. readAllLines has already rejected any non-ASCII input.
            out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
        }
        return out.toByteArray();
    }

    /** SPRITE.pak entries 0..37, one PNG each (tiny 1 x 1 PNGs for the unused entries). */
    static List<byte[]> sprites(Glyphs glyphs, BasicAnim basic) {
        byte[][] entries = new byte[SPRITE_ENTRIES][];
        entries[TITLE_ROW] = logo(160, 64);
        entries[FONT_ROW] = glyphs.png();
        // Later assignments overwrite earlier ones, so if two sources name the same row only the
        // last is kept.
        for (Sheet sheet : new Sheet[] {basic.ui, basic.base, basic.hud, basic.fx}) {
            entries[sheet.row] = sheet.png();
        }
        for (int c = 0; c < 7; c++) {
            int rgb = BasicAnim.FIGHTER_RGB[c];
            entries[BasicAnim.SELECT_ROW[c]] = Sheet.flat(BasicAnim.SELECT_W, BasicAnim.SELECT_H, rgb);
            entries[BasicAnim.PORTRAIT_ROW[c]] = Sheet.flat(BasicAnim.PORTRAIT_W, BasicAnim.PORTRAIT_H, rgb);
        }
        entries[GROUND_ROW] = Sheet.flat(16, 40, 0x405030);
        // character sheets 0..8, sized by the fighter animations (FighterData, fighterSheets rows)
        for (int c = 0; c < FighterData.SHEET_ROW.length; c++) {
            entries[FighterData.SHEET_ROW[c]] = Sheet.flat(FighterData.SHEET_W, FighterData.SHEET_H, BasicAnim.FIGHTER_RGB[c]);
        }
        List<byte[]> list = new ArrayList<>();
        for (byte[] e : entries) {
            // Every index up to SPRITE_ENTRIES - 1 gets an entry, so unused rows still hold their
            // place in the pak.
            list.add(e != null ? e : Sheet.flat(1, 1, 0));
        }
        return list;
    }

    /** The title logo (SPRITE 0) and the splash (INIT 0): the game's name on a dark red panel. */
    static byte[] logo(int w, int h) {
        return label(w, h, "FIGHTER", Font.BOLD, 0x600000, 0xFFFFFF);
    }

    /** An opaque w x h PNG with `text` centred in DejaVu Sans, as large as fits (at most h - 8). */
    static byte[] label(int w, int h, String text, int style, int back, int ink) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(back));
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The first size tried is h - 8, but never below 8: 64 gives 56, and 14 gives 8. The loop
        // stops after trying size 7 even if the text is still too wide, and the centred x then
        // goes negative.
        int size = Math.max(8, h - 8);
        FontMetrics fm;
        do {
            // An unknown family name makes AWT fall back to its default font, so the output
            // depends on the fonts installed.
            g.setFont(new Font("DejaVu Sans Condensed", style, size--));
            fm = g.getFontMetrics();
        } while (fm.stringWidth(text) > w - 4 && size > 6);
        g.setColor(new Color(ink));
        // Adding the ascent and subtracting the descent centres the ascent-to-descent box on h /
        // 2.
        g.drawString(text, (w - fm.stringWidth(text)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
        return Sheet.png(img);
    }

    /** A w x h arrow PNG: a triangle pointing left or right on black. */
    static byte[] arrow(int w, int h, boolean right, int rgb) {
        // A new TYPE_INT_RGB image is all zero, which is the black background.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        int tip = right ? w - 1 : 0;
        int back = right ? 1 : w - 2;
        // This keeps a 1-pixel margin: for a 12 x 16 arrow pointing right the corners are (1, 1),
        // (11, 8) and (1, 14).
        g.fillPolygon(new int[] {back, tip, back}, new int[] {1, h / 2, h - 2}, 3);
        g.dispose();
        return Sheet.png(img);
    }

    /**
     * The PNG files read with Image.createImage: "new" badge at (149, 132), the more-games menu
     * row (drawn over that row's text at y 129, centred, so it carries the label itself and stays
     * narrow enough for the menu arrows), page arrows (left, right, left pressed, right pressed)
     * and the promo page bands G<page><part> (top, second, middle, bottom).
     */
    static void writePlainImages(File dir) throws IOException {
        Pak.writeFile(new File(dir, "an.pak"), label(22, 10, "NEW", Font.BOLD, 0xFFD000, 0x000000));
        Pak.writeFile(new File(dir, "mg.pak"), label(76, 14, "MORE GAMES", Font.BOLD, 0x303848, 0xFFFFFF));
        Pak.writeFile(new File(dir, "mg_select.pak"), label(76, 14, "MORE GAMES", Font.BOLD, 0x3070FF, 0xFFFFFF));
        for (int i = 0; i < 4; i++) {
            // Even i point left and odd i point right; the first pair is grey and the pressed pair
            // white.
            boolean right = i % 2 == 1;
            int rgb = i < 2 ? 0xA0A0A0 : 0xFFFFFF;
            Pak.writeFile(new File(dir, "a" + (i + 1) + ".pak"), arrow(12, 16, right, rgb));
        }
        int[] bandHeights = {20, 30, 40, 20};
        int[] pageColours = {0x804020, 0x208040, 0x204080};
        for (int page = 1; page <= 3; page++) {
            for (int part = 1; part <= 4; part++) {
                int rgb = pageColours[page - 1];
                if (part % 2 == 1) {
                    // Odd parts are drawn at half brightness. The mask stops the low bit of one
                    // channel from spilling into the channel below after the shift: 0x804020
                    // becomes 0x402010.
                    rgb = (rgb >> 1) & 0x7F7F7F;
                }
                // Part 3 is the 40-pixel band that carries the page label; the other parts are
                // flat.
                byte[] png = part == 3 ? label(150, bandHeights[2], "GAME " + page, Font.BOLD, rgb, 0xFFFFFF)
                        : Sheet.flat(150, bandHeights[part - 1], rgb);
                Pak.writeFile(new File(dir, "G" + page + part + ".pak"), png);
            }
        }
    }
}
