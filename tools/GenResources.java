/*
 * GenResources: makes the PLACEHOLDER art, texts and sounds of the game (the originals are lost).
 * Nothing here is real game content: flat-colour PNGs, sprites made of one-pixel outlined or flat
 * boxes, fonts drawn from DejaVu Sans, texts that read "language:id", and silent MIDI files.
 *
 * Run from the repository root:   java tools/GenResources.java
 * Output: src/main/resources/ (files without extension, named as GameCanvas loads them).
 * Plain JDK 17, headless AWT, deterministic output for a given JDK and font file.
 *
 * Formats:
 *  - library: u16 LE count N, N x u32 LE offsets (off[0] = 0, relative to the data), data;
 *    N offsets give N-1 entries.
 *  - sprite (little-endian): u8 P, u16 C, P*C colours (bytes B,G,R,A), u16 M, M*(u8 w, u8 h),
 *    pixels (1 byte each, palette index), u16 F, F*{u8 n, n*(u8 module, s16 x, s16 y)},
 *    u16 A, A*{u8 n, n*(u8 frame, u8 duration in ticks)}.
 * The game reads every resource with a single read(): the build must store them so that one
 * read returns the whole file (e.g. uncompressed in the jar).
 */
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntUnaryOperator;
import javax.imageio.ImageIO;

public class GenResources {
    /**
     * The path is relative to the working directory, which is why the tool runs from the
     * repository root.
     */
    static final Path OUT = Paths.get("src/main/resources");

    // Level data; must agree with GameData.levelBanks = {0,0,0,0} (shifted +1,+2,+3,+5 by the
    // GameCanvas constructor) and GameData.levelGoals = {3,3,4,4}.
    static final int[] BANKS = {1, 2, 3, 5};
    /**
     * Level l has screens 0..GOALS[l], so it gets GOALS[l] + 1 pictures and GOALS[l] + 1 layout
     * frames.
     */
    static final int[] GOALS = {3, 3, 4, 4};
    static final int[] LEVEL_RGB = {0xC04040, 0x40A050, 0x4070D0, 0xA050C0};

    // Screen picture of a level: top-left (PIC_X, PIC_Y), PIC_W x PIC_H.
    static final int PIC_X = 10, PIC_Y = 40, PIC_W = 100, PIC_H = 150;

    // Colours (ARGB).
    static final int WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFE040, CYAN = 0xFF40E0FF, NAVY = 0xFF2100BD;
    static final int PANEL_FILL = 0xFF1C2C70, PANEL_EDGE = 0xFFB8C8FF;
    static final int KEY_FILL = 0xFF303848, KEY_EDGE = 0xFFA0A8B8, KEY_BG = 0xFF181C24;

    /**
     * Every language writes exactly this many texts; the count and the end offsets are u16.
     */
    static final int TEXTS = 519;

    public static void main(String[] args) throws Exception {
        // AWT reads this once, so it is set before any image or font is made.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);

        // ---- plain images: logo, menu backdrop, level-select backdrop, level images ----
        write("gl", png(160, 60, 0xFF3060A0));       // logo, centred at (120,130) on white
        write("b", png(240, 290, 0xFF283848));       // menu backdrop, bottom-left at y 260 or 290
        write("m", png(240, 260, 0xFF204840));       // level-select backdrop, top at y 0
        for (int l = 0; l < 4; l++)                  // level images /1 /2 /3 /5 (bottom at y 290)
            write(String.valueOf(BANKS[l]), png(240, 290, mix(LEVEL_RGB[l], 0x000000, 0.7)));

        // ---- screen libraries /g2 /g3 /g4 /g6: entry s = picture of progress screen s ----
        for (int l = 0; l < 4; l++) {
            List<byte[]> pics = new ArrayList<>();
            for (int s = 0; s <= GOALS[l]; s++)
                pics.add(png(PIC_W, PIC_H, mix(LEVEL_RGB[l], 0xFFFFFF, 0.1 + 0.17 * s)));
            // Libraries are named one above the level's bank: g2, g3, g4, g6.
            write("g" + (BANKS[l] + 1), library(pics));
        }

        // ---- /snd: 12 silent Standard MIDI files ----
        List<byte[]> snd = new ArrayList<>();
        for (int i = 0; i < 12; i++) snd.add(emptyMidi());
        write("snd", library(snd));

        // ---- /s0: fonts, texts, UI sprites ----
        List<byte[]> s0 = new ArrayList<>(Collections.nCopies(43, (byte[]) null));
        int[] glyphChars = glyphChars();
        // charMap and the three fonts share glyphChars, so a map value is a module index in each
        // font.
        s0.set(0, charMap(glyphChars));
        s0.set(1, font(glyphChars, false, 9f, new int[]{WHITE}));                 // bodyFont
        s0.set(2, font(glyphChars, true, 10f, new int[]{YELLOW, WHITE, CYAN}));   // titleFont
        // hudFont: palette 0 dark, for the white popup box of showPopup; palette 1 white.
        s0.set(3, font(glyphChars, false, 9f, new int[]{NAVY, WHITE}));
        for (int k = 0; k < 6; k++) {
            byte[][] t = texts(k);
            // Language k's blob goes to slot 4 + 2k and its offset map to slot 5 + 2k, which fills
            // slots 4..15.
            s0.set(4 + 2 * k, t[0]);
            s0.set(5 + 2 * k, t[1]);
        }
        s0.set(16, arrowSprite().bytes());
        s0.set(17, spriteSheet().bytes());
        s0.set(18, iconSprite().bytes());
        Spr panels = panelSprite();
        s0.set(19, panels.bytes());
        // buttonSprites[i] sits at slot 17 + i. For i = 3 the kind is floorMod(-1, 3) = 2, which
        // is yellow.
        for (int i = 3; i <= 20; i++) s0.set(17 + i, outcomeSprite(i).bytes());
        s0.set(38, creditsSprite().bytes());
        s0.set(39, keypadSprite().bytes());
        // 40..42: colour lists for buttonSprites[2].setPalette(0/1/2): its own colours, then two tints.
        s0.set(40, panels.paletteBytes(c -> c));
        // As an example, PANEL_FILL 0xFF1C2C70 mixed 30% with 0x00C000 gives 0xFF14584E.
        s0.set(41, panels.paletteBytes(c -> mix(c, 0x00C000, 0.3) | (c & 0xFF000000)));
        s0.set(42, panels.paletteBytes(c -> mix(c, 0xC00000, 0.3) | (c & 0xFF000000)));
        write("s0", library(s0));

        // ---- /sel: level carousel pictures and level-select layout ----
        write("sel", library(List.of(carouselSprite().bytes(), selectLayout().bytes())));

        // ---- /gb: one layout sprite per level, one frame per screen ----
        List<byte[]> gb = new ArrayList<>();
        // The layouts are written in level order, so /gb entry L is level L.
        for (int l = 0; l < 4; l++) gb.add(levelLayout(l).bytes());
        write("gb", library(gb));
    }

    // ======================================================================================
    // Sprites
    // ======================================================================================

    /**
     * arrowSprite (/s0 16): the +/- buttons drawn top-left at (175,5) and (175,25), 16x18.
     * Frame i = module i at (0,0) (the code reads module and frame sizes): 0, 1 normal, 2 pressed.
     */
    static Spr arrowSprite() {
        Spr s = new Spr();
        for (int i = 0; i < 3; i++) {
            int fill = i == 2 ? 0xFF80A0FF : 0xFF3050A0, edge = i == 2 ? WHITE : PANEL_EDGE;
            s.moduleAt(i, 16, 18, g -> {
                g.setColor(new Color(fill, true));
                g.fillRect(0, 0, 16, 18);
                g.setColor(new Color(edge, true));
                // drawRect covers width + 1 by height + 1 pixels, so 15 x 17 outlines the full 16
                // x 18 module.
                g.drawRect(0, 0, 15, 17);
            });
            s.frame(i, List.<int[]>of(new int[]{i, 0, 0}));
        }
        return s;
    }

    /**
     * spriteSheet (/s0 17): frame f uses module f. Frames used by the game:
     * 9 menu cursor, 11 popup pointer, 12 icon, 13/14 down/up arrows, 16/17/18 soft keys and
     * 21/22/23 pressed (bottom-centre origin), 25/26 left/right arrows, 27 blinking marker.
     * The other frames are empty (their modules are 1x1 transparent).
     */
    static Spr spriteSheet() {
        Spr s = new Spr();
        // 9: menu cursor, 10x12 arrow pointing right; top-left origin (drawn left of the text).
        s.moduleAt(9, 10, 12, g -> tri(g, YELLOW, 1, 1, 9, 6, 1, 11));
        // 11: popup pointer, 12x10 triangle pointing up from the tip at (0,0) to the box below.
        s.moduleAt(11, 13, 10, g -> {
            g.setColor(new Color(WHITE, true));
            g.fillPolygon(new int[]{6, 0, 12}, new int[]{0, 9, 9}, 3);
            g.setColor(new Color(NAVY, true));
            g.drawLine(6, 0, 0, 9);
            g.drawLine(6, 0, 12, 9);
        });
        // 12: level icon / extra marker, 12x12 diamond.
        s.moduleAt(12, 12, 12, g -> {
            g.setColor(new Color(0xFFFFC020, true));
            g.fillPolygon(new int[]{6, 11, 6, 0}, new int[]{0, 6, 11, 6}, 4);
            g.setColor(new Color(0xFF805000, true));
            g.drawPolygon(new int[]{6, 11, 6, 0}, new int[]{0, 6, 11, 6}, 4);
        });
        // 13/14: down / up scroll arrows, 16x10, top-left origin.
        s.moduleAt(13, 16, 10, g -> tri(g, WHITE, 0, 0, 15, 0, 8, 9));
        s.moduleAt(14, 16, 10, g -> tri(g, WHITE, 8, 0, 15, 9, 0, 9));
        // 16/17/18: soft keys 40x24 (back, select, continue); 21/22/23 the same pressed.
        for (int k = 0; k < 3; k++) {
            final int kind = k;
            for (int pressed = 0; pressed < 2; pressed++) {
                int fill = pressed == 0 ? 0xFF304060 : 0xFFC0D0F0;
                int ink = pressed == 0 ? WHITE : 0xFF102040;
                // Module 16 + k is the normal key and module 21 + k the pressed one.
                s.moduleAt(16 + k + 5 * pressed, 40, 24, g -> {
                    g.setColor(new Color(fill, true));
                    g.fillRect(0, 0, 40, 24);
                    g.setColor(new Color(PANEL_EDGE, true));
                    g.drawRect(0, 0, 39, 23);
                    if (kind == 0) tri(g, ink, 14, 12, 25, 6, 25, 18);          // back
                    else if (kind == 1) {                                       // select (tick)
                        g.setColor(new Color(ink, true));
                        g.drawPolyline(new int[]{13, 18, 27}, new int[]{12, 17, 7}, 3);
                        g.drawPolyline(new int[]{13, 18, 27}, new int[]{13, 18, 8}, 3);
                    } else tri(g, ink, 15, 6, 26, 12, 15, 18);                 // continue
                });
            }
        }
        // 25/26: left / right arrows 9x16, top-left origin.
        s.moduleAt(25, 9, 16, g -> tri(g, YELLOW, 0, 8, 8, 0, 8, 15));
        s.moduleAt(26, 9, 16, g -> tri(g, YELLOW, 0, 0, 8, 8, 0, 15));
        // 27: blinking marker, 8x8.
        s.moduleAt(27, 8, 8, g -> {
            g.setColor(new Color(0xFFFF4040, true));
            g.fillRect(0, 0, 8, 8);
            g.setColor(new Color(WHITE, true));
            g.drawRect(0, 0, 7, 7);
        });
        // Gaps get 1 x 1 transparent modules, because bytes() reads the size of every module index
        // and would fail on a null.
        for (int f = 0; f < 28; f++) {
            if (!s.hasModule(f)) s.moduleAt(f, 1, 1, g -> { });
        }
        int[] used = {9, 11, 12, 13, 14, 16, 17, 18, 21, 22, 23, 25, 26, 27};
        // All 28 frames exist and start empty; only the used ones get their module, which keeps
        // frame index equal to module index.
        for (int f = 0; f < 28; f++) s.frame(f, new ArrayList<>());
        for (int f : used) {
            int w = s.w(f), h = s.h(f);
            int x = 0, y = 0;
            if (f == 11) x = -6;                                 // tip of the pointer at the origin
            if ((f >= 16 && f <= 18) || (f >= 21 && f <= 23)) { // bottom-centre origin
                // A 40 x 24 key gets (-20, -24), which puts the origin at its bottom centre.
                x = -w / 2;
                y = -h;
            }
            s.frame(f, List.<int[]>of(new int[]{f, x, y}));
        }
        return s;
    }

    /**
     * buttonSprites[0] (/s0 18): 53 icon frames 0..52, each a 16x16 cell (module 0, the cell
     * outline) with a coloured square (9 colours) and a white dot in one of 6 places, so frames
     * i*5 .. i*5+4 (one row of GameData.iconFrames) all differ. Animations 0, 1, 2 (2 has 4 steps).
     */
    static Spr iconSprite() {
        Spr s = new Spr();
        // module() shares identical pixels, so the cell, the 9 fills and the dot are each stored
        // once.
        int cell = s.module(16, 16, g -> {
            g.setColor(new Color(0xFFE0E0E0, true));
            g.drawRect(0, 0, 15, 15);
        });
        int[] colours = {0xFFE04040, 0xFFE0A030, 0xFFE0E040, 0xFF50D050, 0xFF40D0D0,
                0xFF4070F0, 0xFFA050F0, 0xFFF060C0, 0xFF909090};
        int[] fills = new int[9];
        for (int c = 0; c < 9; c++) {
            int col = colours[c];
            fills[c] = s.module(12, 12, g -> {
                g.setColor(new Color(col, true));
                g.fillRect(0, 0, 12, 12);
            });
        }
        int dot = s.module(4, 4, g -> {
            g.setColor(new Color(WHITE, true));
            g.fillRect(0, 0, 4, 4);
        });
        int[][] dotAt = {{4, 4}, {2, 2}, {10, 2}, {2, 10}, {10, 10}, {6, 2}};
        for (int i = 0; i < 53; i++) {
            // The colour is i % 9 and the dot place is i / 9. Five consecutive frames always
            // differ in i % 9, and frame 52 uses place 5, the last entry of dotAt.
            s.frame(i, List.of(new int[]{cell, 0, 0}, new int[]{fills[i % 9], 2, 2},
                    new int[]{dot, dotAt[i / 9][0], dotAt[i / 9][1]}));
        }
        // Each step is a (frame, duration) pair, and duration 0 lasts one tick; animation 2
        // therefore shows frames 0..3 for two ticks each.
        s.anim(0, 0, 0);
        s.anim(1, 0, 0);
        s.anim(2, 0, 1, 1, 1, 2, 1, 3, 1);
        return s;
    }

    /**
     * buttonSprites[2] (/s0 19): panels and boxes (filled, with a light border), all centred on x.
     * Module 0 is the 200-wide top edge, so cellWidth(0) = panel width = wrap width.
     * Frames 0..4 menu-opening curtain (animation 0), 13/14/15/24 menu panels centred on their
     * origin, 16 message box, 17 menu strip (top-left), 18 results box (centred), 18+n box for n
     * lines of the tally text (top edge 5 px above the origin; n = 1..10 except 6, as frame 24 is
     * the panel).
     */
    static Spr panelSprite() {
        Spr s = new Spr();
        // This is added first so it becomes module 0. box() builds the same 200 x 1 pixels with
        // sharing on, so every 200-wide edge reuses it.
        s.module(200, 1, g -> { g.setColor(new Color(PANEL_EDGE, true)); g.fillRect(0, 0, 200, 1); });
        // The curtain frames grow 40, 80, ..., 200 px high.
        for (int k = 0; k < 5; k++) s.frame(k, s.centredBox(200, 40 + 40 * k, PANEL_EDGE, PANEL_FILL));
        s.frame(13, s.centredBox(200, 200, PANEL_EDGE, PANEL_FILL));
        s.frame(14, s.centredBox(200, 176, PANEL_EDGE, PANEL_FILL));
        s.frame(15, s.centredBox(200, 176, PANEL_EDGE, PANEL_FILL));
        s.frame(24, s.centredBox(200, 130, PANEL_EDGE, PANEL_FILL));
        List<int[]> msg = new ArrayList<>();
        s.box(msg, -100, -10, 200, 32, PANEL_EDGE, PANEL_FILL);
        s.frame(16, msg);
        List<int[]> strip = new ArrayList<>();
        s.box(strip, 0, 0, 240, 24, PANEL_EDGE, PANEL_FILL);
        s.frame(17, strip);
        s.frame(18, s.centredBox(220, 48, PANEL_EDGE, PANEL_FILL));
        for (int lines = 1; lines <= 10; lines++) {
            // Frame 24 is the panel, so no six-line box is made.
            if (lines == 6) continue;
            List<int[]> b = new ArrayList<>();
            // The height is 14 px per line plus 8, so three lines give a 50 px box.
            s.box(b, -110, -5, 220, lines * 14 + 8, PANEL_EDGE, PANEL_FILL);
            s.frame(18 + lines, b);
        }
        // The curtain animation has five frames of one tick each.
        s.anim(0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0);
        return s;
    }

    /**
     * buttonSprites[3..20] (/s0 20..37): outcome animations, played centred at (120,86)/(120,130).
     * Animation 0: a box growing from 30x24 to 78x60 in 4 steps of 3 ticks (about 1 s).
     * Colour by kind, index 4 + 3*language + kind: 0 hit (green), 1 miss (red), 2 other (yellow).
     */
    static Spr outcomeSprite(int index) {
        // floorMod keeps index 3 at kind 2, where plain % would give -1.
        int kind = Math.floorMod(index - 4, 3);
        int fill = kind == 0 ? 0xFF30A040 : kind == 1 ? 0xFFC03030 : 0xFFC0A020;
        Spr s = new Spr();
        // The box sizes are 30x24, 46x36, 62x48 and 78x60.
        for (int k = 0; k < 4; k++) s.frame(k, s.centredBox(30 + 16 * k, 24 + 12 * k, WHITE, fill));
        s.anim(0, 0, 2, 1, 2, 2, 2, 3, 2);
        return s;
    }

    /** creditsSprite (/s0 38): splash drawn at (10,47); animation 0 grows a box to 80x180, 6 x 3 ticks. */
    static Spr creditsSprite() {
        Spr s = new Spr();
        for (int k = 0; k < 6; k++) {
            int w = 20 + 12 * k, h = 30 + 30 * k;
            List<int[]> f = new ArrayList<>();
            // Each box is centred on (40,90), so the last box, 80 x 180, starts at (0,0).
            s.box(f, 40 - w / 2, 90 - h / 2, w, h, WHITE, 0xFF604090);
            s.frame(k, f);
        }
        s.anim(0, 0, 2, 1, 2, 2, 2, 3, 2, 4, 2, 5, 2);
        return s;
    }

    /**
     * keypadSprite (/s0 39): on-screen keypad drawn at (0,261), cells 78x18 in a 3x3 grid with a
     * 2 px gap (columns x = 80c, rows y = 20r). Frames 0..8 cell faces (drawn 1 px right of the
     * cell; keys 2/4/5/6/8 = cells 1,3,4,5,7 show an arrow or a dot, the corners are blank),
     * 9 background 240x59 with the five keys, 10 pressed cell.
     */
    static Spr keypadSprite() {
        Spr s = new Spr();
        int[] keyCells = {1, 3, 4, 5, 7};
        List<List<int[]>> faces = new ArrayList<>();
        for (int c = 0; c < 9; c++) {
            List<int[]> f = new ArrayList<>();
            final int cell = c;
            // Only the five key cells get a border and a symbol; the corner cells are flat
            // background.
            if (Arrays.stream(keyCells).anyMatch(k -> k == cell)) {
                s.box(f, 0, 0, 78, 18, KEY_EDGE, KEY_FILL);
                int sym = s.module(13, 13, g -> {
                    switch (cell) {
                        case 1: tri(g, WHITE, 6, 0, 12, 10, 0, 10); break;    // 2 = up
                        case 3: tri(g, WHITE, 1, 6, 10, 0, 10, 12); break;    // 4 = left
                        case 5: tri(g, WHITE, 11, 6, 2, 0, 2, 12); break;     // 6 = right
                        case 7: tri(g, WHITE, 6, 11, 12, 1, 0, 1); break;     // 8 = down
                        default: g.setColor(new Color(WHITE, true)); g.fillRect(3, 3, 7, 7); // 5 = fire
                    }
                });
                // (33,3) centres the 13 x 13 symbol in the 78 x 18 cell to the nearest pixel.
                f.add(new int[]{sym, 33, 3});
            } else {
                s.box(f, 0, 0, 78, 18, KEY_BG, KEY_BG);
            }
            faces.add(f);
            s.frame(c, f);
        }
        List<int[]> bg = new ArrayList<>();
        s.box(bg, 0, 0, 240, 59, KEY_BG, KEY_BG);
        for (int c : keyCells)
            for (int[] p : faces.get(c)) bg.add(new int[]{p[0], p[1] + 1 + (c % 3) * 80, p[2] + (c / 3) * 20});
        s.frame(9, bg);
        List<int[]> pressed = new ArrayList<>();
        // x 1 matches the faces, which are drawn 1 px right of the cell.
        s.box(pressed, 1, 0, 78, 18, WHITE, 0xFF6080C0);
        s.frame(10, pressed);
        return s;
    }

    /**
     * carouselSprite (/sel 0): module 2k = centre picture of level k (64x80), 2k+1 = side picture
     * (45x56, about 7/10), flat level colour with a white border and the level number.
     * Frame i = module i at (0,0).
     */
    static Spr carouselSprite() {
        Spr s = new Spr();
        for (int l = 0; l < 4; l++) {
            for (int side = 0; side < 2; side++) {
                int w = side == 0 ? 64 : 45, h = side == 0 ? 80 : 56;
                int col = 0xFF000000 | LEVEL_RGB[l];
                String label = String.valueOf(l + 1);
                float size = side == 0 ? 28f : 20f;
                // Every module differs in colour or size, so module() returns 2l + side and the
                // frame index equals it.
                int m = s.module(w, h, g -> {
                    g.setColor(new Color(col, true));
                    g.fillRect(0, 0, w, h);
                    g.setColor(new Color(WHITE, true));
                    g.drawRect(0, 0, w - 1, h - 1);
                    g.setFont(baseFont(true).deriveFont(size));
                    FontMetrics fm = g.getFontMetrics();
                    // The label is centred: x comes from the string width, and the baseline sits
                    // at (h + ascent - descent) / 2.
                    g.drawString(label, (w - fm.stringWidth(label)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
                });
                s.frame(m, List.<int[]>of(new int[]{m, 0, 0}));
            }
        }
        return s;
    }

    /**
     * levelSelectLayout (/sel 1): layout only, frame 0 with 11 placements, coordinates relative to
     * (120,260). y of 0..6 = screen rows: 0 backdrop top (0), 1 level title row (156), 2 subtitle
     * (180), 3 label and icons (198), 4 ticker (baseline 226 after the +10), 5 prompt (230),
     * 6 carousel bottom (150). x of 7..10 = carousel columns -120,-40,40,120 (pictures centred at
     * x 40, 120, 200).
     */
    static Spr selectLayout() {
        // Placements use the layout's single 0 x 0 module; only their offsets matter.
        Spr s = Spr.layout();
        int[] rows = {0, 156, 180, 198, 216, 230, 150};
        int[] cols = {-120, -40, 40, 120};
        List<int[]> f = new ArrayList<>();
        // Rows are stored relative to y 260, so title row 156 becomes -104.
        for (int r : rows) f.add(new int[]{0, 0, r - 260});
        for (int c : cols) f.add(new int[]{0, c, 0});
        s.frame(0, f);
        return s;
    }

    /**
     * screenLayouts[L] (/gb L): layout only, frame s = screen s (0..goal). Placements (x + 120,
     * y + 289 on screen; the popup anchor y + 290): 0 unused, 1 picture top-left (10,40),
     * 2 popup anchor (80,120), 3 popup pointer tip (100,110), 4 one extra marker on screens >= 1
     * (spriteSheet frame 12, moving right along the picture's top with s).
     */
    static Spr levelLayout(int level) {
        Spr s = Spr.layout();
        for (int sc = 0; sc <= GOALS[level]; sc++) {
            List<int[]> f = new ArrayList<>();
            f.add(new int[]{0, 0, 0});
            f.add(new int[]{0, PIC_X - 120, PIC_Y - 289});
            // The popup anchor is measured against 290, the other placements against 289.
            f.add(new int[]{0, 80 - 120, 120 - 290});
            f.add(new int[]{0, 100 - 120, 110 - 289});
            // Screen 4 puts the marker at x 10 + 4 + 42 = 56, which is stored as -64.
            if (sc > 0) f.add(new int[]{0, PIC_X + 4 + 14 * (sc - 1) - 120, PIC_Y + 4 - 289});
            s.frame(sc, f);
        }
        return s;
    }

    // ======================================================================================
    // Fonts and texts
    // ======================================================================================

    /** Glyph order shared by the three fonts: ISO-8859-1 32..126 then 160..255. */
    static int[] glyphChars() {
        // There are 191 glyphs, below 255, so 0xFF stays free as the no-glyph mark and every index
        // fits a byte.
        int[] cs = new int[95 + 96];
        int n = 0;
        for (int c = 32; c <= 126; c++) cs[n++] = c;
        for (int c = 160; c <= 255; c++) cs[n++] = c;
        return cs;
    }

    /** /s0 0: charMap[c] = glyph module of character c, 0xFF = no glyph. */
    static byte[] charMap(int[] chars) {
        byte[] map = new byte[256];
        Arrays.fill(map, (byte) 0xFF);
        for (int i = 0; i < chars.length; i++) map[chars[i]] = (byte) i;
        return map;
    }

    static Font baseFont(boolean bold) {
        String file = "/usr/share/fonts/truetype/dejavu/DejaVuSans" + (bold ? "-Bold" : "") + ".ttf";
        try {
            // This is a fixed DejaVu path. If the file cannot be read, a font looked up by name is
            // used instead, and the glyphs then depend on the system.
            return Font.createFont(Font.TRUETYPE_FONT, new File(file));
        } catch (Exception e) {
            return new Font("DejaVu Sans", bold ? Font.BOLD : Font.PLAIN, 10);
        }
    }

    /**
     * A font sprite: module g = glyph of chars[g], no antialiasing, all modules as high as the
     * union of the glyphs' ink rows (the line height), each as wide as its ink plus a 1 px gap;
     * spaces are blank modules of the font's space advance (+1). One palette per colour given.
     */
    static byte[] font(int[] chars, boolean bold, float size, int[] colours) {
        Font f = baseFont(bold).deriveFont(size);
        // Each glyph is drawn alone on a 40 x 40 canvas, baseline 28, 8 px from the left; any ink
        // outside that canvas is not seen.
        int pad = 8, cw = 40, ch = 40, base = 28;
        BufferedImage im = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(f);
        // The +1 matches the gap column added to inked glyphs.
        int spaceW = g.getFontMetrics().charWidth(' ') + 1;
        boolean[][][] ink = new boolean[chars.length][][];
        // top and bottom span all glyphs, so every module shares one line height.
        int top = ch, bottom = -1;
        for (int i = 0; i < chars.length; i++) {
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, cw, ch);
            g.setComposite(AlphaComposite.SrcOver);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) chars[i]), pad, base);
            ink[i] = new boolean[ch][cw];
            for (int y = 0; y < ch; y++)
                for (int x = 0; x < cw; x++)
                    if ((im.getRGB(x, y) >>> 24) >= 128) {
                        ink[i][y][x] = true;
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
        }
        g.dispose();
        int h = bottom - top + 1;
        Spr s = new Spr();
        for (int i = 0; i < chars.length; i++) {
            int minX = cw, maxX = -1;
            for (int y = 0; y < ch; y++)
                for (int x = 0; x < cw; x++)
                    if (ink[i][y][x]) { minX = Math.min(minX, x); maxX = Math.max(maxX, x); }
            // Ink from column 8 to column 12 gives w = 6: five ink columns and one blank gap.
            int w = maxX < 0 ? spaceW : maxX - minX + 2;
            int[] px = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w - 1 && maxX >= 0; x++)
                    if (ink[i][top + y][minX + x]) px[y * w + x] = WHITE;
            // Modules are not shared here: identical glyphs keep their own modules, so the module
            // index stays equal to the glyph index.
            s.addModule(w, h, px, false);
        }
        IntUnaryOperator[] pals = new IntUnaryOperator[colours.length];
        for (int p = 0; p < colours.length; p++) {
            int c = colours[p];
            // Glyph pixels are only WHITE or transparent, so each palette just swaps WHITE for its
            // colour.
            pals[p] = v -> v == WHITE ? c : v;
        }
        return s.bytes(pals);
    }

    /**
     * Texts of language k: blob = 519 ISO-8859-1 strings each ended by a 0 byte; map = u16 count
     * + u16 end offsets (one past each terminator). Text n reads "k:n", except that in 321..444
     * every 15th (n - 320 divisible by 15) is "^", the about-page mark.
     */
    static byte[][] texts(int k) {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        le16(map, TEXTS);
        for (int n = 0; n < TEXTS; n++) {
            // The marks land on texts 335, 350, ..., 440.
            String t = (n >= 321 && n <= 444 && (n - 320) % 15 == 0) ? "^" : k + ":" + n;
            blob.writeBytes(t.getBytes(StandardCharsets.ISO_8859_1));
            blob.write(0);
            // The end offset is one past the 0 byte, so "0:0" ends at 4.
            le16(map, blob.size());
        }
        // Offsets are u16, so the blob must fit in 65535 bytes.
        if (blob.size() > 65535) throw new IllegalStateException("text blob too large");
        return new byte[][]{blob.toByteArray(), map.toByteArray()};
    }

    // ======================================================================================
    // Sprite builder
    // ======================================================================================

    /** Collects modules (ARGB pixels), frames and animations, and writes the sprite blob. */
    static class Spr {
        final List<int[]> size = new ArrayList<>();     // {w, h} per module
        final List<int[]> pix = new ArrayList<>();      // ARGB per module
        /**
         * The key is the size plus a pixel hash. Equal keys are checked with Arrays.equals before
         * reuse, and a later module with the same key replaces the entry.
         */
        final Map<String, Integer> known = new HashMap<>();
        final List<List<int[]>> frames = new ArrayList<>();
        final List<int[]> anims = new ArrayList<>();
        boolean layoutOnly;

        /** Layout-only sprite: one 0x0 module, no palette. */
        static Spr layout() {
            Spr s = new Spr();
            s.layoutOnly = true;
            // Its 0 x 0 module has no pixels, so no palette is needed.
            s.addModule(0, 0, new int[0], false);
            return s;
        }

        int addModule(int w, int h, int[] argb, boolean share) {
            String key = w + "x" + h + ":" + Arrays.hashCode(argb);
            if (share && known.containsKey(key) && Arrays.equals(pix.get(known.get(key)), argb)) return known.get(key);
            size.add(new int[]{w, h});
            pix.add(argb);
            if (share) known.put(key, size.size() - 1);
            return size.size() - 1;
        }

        /** A module painted with Java2D (no antialiasing); shared if identical to an earlier one. */
        int module(int w, int h, Consumer<Graphics2D> painter) {
            return addModule(w, h, paint(w, h, painter), true);
        }

        /** Module at a fixed index (the sheet keeps module index = frame index). */
        void moduleAt(int index, int w, int h, Consumer<Graphics2D> painter) {
            // This pads with null so the index exists; the gaps must be filled before bytes() is
            // called.
            while (size.size() <= index) { size.add(null); pix.add(null); }
            size.set(index, new int[]{w, h});
            pix.set(index, paint(w, h, painter));
        }

        boolean hasModule(int i) { return i < size.size() && size.get(i) != null; }
        int w(int m) { return size.get(m)[0]; }
        int h(int m) { return size.get(m)[1]; }

        void frame(int index, List<int[]> placements) {
            while (frames.size() <= index) frames.add(new ArrayList<>());
            frames.set(index, new ArrayList<>(placements));
        }

        /** Animation: pairs of (frame, duration in ticks; a step lasts duration + 1 ticks). */
        void anim(int index, int... steps) {
            while (anims.size() <= index) anims.add(new int[0]);
            // bytes() writes length / 2 as the step count, so steps must come in pairs.
            anims.set(index, steps);
        }

        /**
         * Adds the placements of a w x h box at (x,y): a one-pixel border (colour edge: two lines of
         * w x 1, two of 1 x h-2) and a flat inside (colour fill, 0 = none) tiled from one module
         * of up to 16 x 16 (the last tiles of a row or column overlap).
         */
        void box(List<int[]> out, int x, int y, int w, int h, int edge, int fill) {
            int line = addModule(w, 1, filled(w, 1, edge), true);
            out.add(new int[]{line, x, y});
            out.add(new int[]{line, x, y + h - 1});
            int iw = w - 2, ih = h - 2;
            // Boxes 2 px high or less get only the two horizontal lines.
            if (ih <= 0) return;
            int side = addModule(1, ih, filled(1, ih, edge), true);
            out.add(new int[]{side, x, y + 1});
            out.add(new int[]{side, x + w - 1, y + 1});
            // A fill of 0 leaves the inside empty.
            if (fill == 0 || iw <= 0) return;
            int tw = Math.min(16, iw), th = Math.min(16, ih);
            int tile = addModule(tw, th, filled(tw, th, fill), true);
            for (int ty = 0; ty < ih; ty += th)
                for (int tx = 0; tx < iw; tx += tw)
                    out.add(new int[]{tile, x + 1 + Math.min(tx, iw - tw), y + 1 + Math.min(ty, ih - th)});
        }

        List<int[]> centredBox(int w, int h, int edge, int fill) {
            List<int[]> f = new ArrayList<>();
            box(f, -w / 2, -h / 2, w, h, edge, fill);
            return f;
        }

        /** Colours of palette 0: index 0 transparent, then every opaque colour in module order. */
        List<Integer> colours() {
            LinkedHashSet<Integer> set = new LinkedHashSet<>();
            // Index 0 is transparent; opaque colours follow in first-seen order, which the palette
            // lists rely on.
            set.add(0);
            for (int[] p : pix) if (p != null) for (int c : p) if ((c >>> 24) != 0) set.add(c);
            // Pixel indices are one byte each, so there can be at most 256 entries.
            if (set.size() > 256) throw new IllegalStateException("too many colours");
            return new ArrayList<>(set);
        }

        /** A bare colour list (B,G,R,A per colour) for setPalette, recoloured by op. */
        byte[] paletteBytes(IntUnaryOperator op) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // 0 stays 0, so transparent stays transparent in every recoloured list.
            for (int c : colours()) le32(o, c == 0 ? 0 : op.applyAsInt(c));
            return o.toByteArray();
        }

        /**
         * Layout sprites write no palettes and no colours.
         */
        byte[] bytes() { return bytes(layoutOnly ? new IntUnaryOperator[0] : new IntUnaryOperator[]{v -> v}); }

        byte[] bytes(IntUnaryOperator[] palettes) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            List<Integer> cols = palettes.length == 0 ? List.of() : colours();
            Map<Integer, Integer> index = new HashMap<>();
            for (int i = 0; i < cols.size(); i++) index.put(cols.get(i), i);
            // write keeps only the low 8 bits.
            o.write(palettes.length);                                    // P
            le16(o, cols.size());                                        // C
            for (IntUnaryOperator op : palettes)
                for (int c : cols) le32(o, c == 0 ? 0 : op.applyAsInt(c));
            if (size.size() > 256) throw new IllegalStateException("too many modules");
            le16(o, size.size());                                        // M
            for (int[] wh : size) { check8(wh[0]); check8(wh[1]); o.write(wh[0]); o.write(wh[1]); }
            for (int[] p : pix)
                for (int c : p) o.write((c >>> 24) == 0 ? 0 : index.get(c));
            le16(o, frames.size());                                      // F
            for (List<int[]> f : frames) {
                check8(f.size());
                o.write(f.size());
                // The module index is one byte (at most 256 modules, checked above). x and y are
                // two's-complement s16, so -6 is written as FA FF.
                for (int[] pl : f) { o.write(pl[0]); le16(o, pl[1]); le16(o, pl[2]); }
            }
            le16(o, anims.size());                                       // A
            for (int[] a : anims) {
                // The step count is one byte.
                o.write(a.length / 2);
                for (int v : a) { check8(v); o.write(v); }
            }
            return o.toByteArray();
        }
    }

    // ======================================================================================
    // Helpers
    // ======================================================================================

    static int[] paint(int w, int h, Consumer<Graphics2D> painter) {
        // BufferedImage rejects size 0, so a 0-wide or 0-high module paints on 1 x 1 and keeps an
        // empty array.
        BufferedImage im = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        painter.accept(g);
        g.dispose();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int c = im.getRGB(x, y);
                // Alpha of 128 or more becomes fully opaque and anything less becomes 0, so
                // palettes hold only opaque colours besides 0.
                px[y * w + x] = (c >>> 24) >= 128 ? (c | 0xFF000000) : 0;
            }
        return px;
    }

    static int[] filled(int w, int h, int c) {
        int[] px = new int[w * h];
        Arrays.fill(px, c);
        return px;
    }

    /** Filled triangle with the same-colour outline. */
    static void tri(Graphics2D g, int c, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.setColor(new Color(c, true));
        int[] xs = {x1, x2, x3}, ys = {y1, y2, y3};
        g.fillPolygon(xs, ys, 3);
        g.drawPolygon(xs, ys, 3);
    }

    /** Opaque mix of two RGB colours: t = 0 gives a, 1 gives b. */
    static int mix(int a, int b, double t) {
        int r = (int) Math.round(((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int gr = (int) Math.round(((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = (int) Math.round((a & 255) * (1 - t) + (b & 255) * t);
        return 0xFF000000 | r << 16 | gr << 8 | bl;
    }

    /** Flat single-colour PNG (must stay <= 30720 bytes: the game reads it into a 30720 buffer). */
    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(argb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(im, "png", o);
        if (o.size() > 30720) throw new IllegalStateException("PNG too large");
        return o.toByteArray();
    }

    /** Standard MIDI file, format 0, one track holding only the end-of-track event. */
    static byte[] emptyMidi() {
        // The header has length 6, format 0, one track and 96 ticks per quarter note; the 4-byte
        // track is delta 0 followed by end of track.
        return new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    /** Library: u16 count of offsets, offsets (u32, first 0, one past the last entry), data. */
    static byte[] library(List<byte[]> entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // There is one more offset than entries: entries of 3 and 5 bytes give count 3 and offsets
        // 0, 3, 8.
        le16(o, entries.size() + 1);
        int off = 0;
        le32(o, 0);
        // A null entry adds no bytes, which gives two equal offsets.
        for (byte[] e : entries) { off += e == null ? 0 : e.length; le32(o, off); }
        for (byte[] e : entries) if (e != null) o.writeBytes(e);
        return o.toByteArray();
    }

    static void check8(int v) {
        if (v < 0 || v > 255) throw new IllegalStateException("value does not fit a byte: " + v);
    }

    static void le16(ByteArrayOutputStream o, int v) { o.write(v & 255); o.write((v >> 8) & 255); }

    /**
     * The unsigned shift keeps the high half right for negative values.
     */
    static void le32(ByteArrayOutputStream o, int v) { le16(o, v); le16(o, v >>> 16); }

    static void write(String name, byte[] data) throws IOException {
        // This replaces any existing file of that name.
        Files.write(OUT.resolve(name), data);
        System.out.printf("%-4s %7d bytes%n", name, data.length);
    }
}
