import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SpriteFont: palette-indexed sprite sheet (modules, frames, animations) that is also a bitmap font.
public final class SpriteFont {
    // Font map: char code -> glyph module, 0xFF = none.
    public static byte[] charMap;
    // Result of the last stringWidth.
    public static int lastWidth;
    // Size of the last scaledModule result.
    public static int scaledWidth;
    public static int scaledHeight;

    public int paletteCount;
    public int currentPalette;
    public int lineHeight;
    public int spacing;
    public int shadowOn;
    public int currentFrame = -1;
    public boolean buildingCache;
    // Width byte, height byte per module.
    public byte[] moduleSizes;

    int moduleCount;
    // [palette][colour] ARGB.
    int[][] palettes;
    // [module] w*h colour indices, null after releaseData.
    byte[][] pixels;
    // [palette][module].
    Image[][] cache;
    // [frame] module, x, y, module, x, y ...
    short[][] frames;
    // [anim] frame, duration, frame, duration ...
    byte[][] anims;

    // Colour conversion buffer.
    static int[] rgb;
    // Frame bounds scratch.
    static final int[] box = new int[4];

    public SpriteFont() {
        load(null, 0);
    }

    static int u16(byte[] data, int pos) {
        // Unsigned little-endian: bytes 0x34, 0x12 give 0x1234, in the range 0 to 65535.
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
    }

    static int colour(byte[] data, int pos) {
        // The last byte needs no mask because its sign bits are shifted out past bit 31.
        return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8 | (data[pos + 2] & 0xFF) << 16 | data[pos + 3] << 24;
    }

    // Parses a sprite blob; null or empty gives a blank sprite. Numbers of two bytes are
    // little-endian (u16), colours four bytes ARGB little-endian. In order:
    // palettes: count byte, colours per palette u16, then every palette's colours;
    // modules: count u16, a width byte and a height byte each, then each module's w*h colour indices;
    // frames: count u16, then per frame a placement count byte and per placement module byte, x u16, y u16
    // (both read as signed);
    // animations: count u16, then per animation a step count byte and per step frame byte, duration byte.
    public void load(byte[] data, int flags) {
        // Everything is reset first, so a reload or blank load keeps nothing of the previous
        // sprite.
        paletteCount = moduleCount = currentPalette = lineHeight = spacing = shadowOn = 0;
        currentFrame = -1;
        palettes = new int[0][];
        cache = new Image[0][];
        pixels = new byte[0][];
        frames = new short[0][];
        anims = new byte[0][];
        moduleSizes = new byte[0];
        if (data == null || data.length == 0) {
            return;
        }

        // Colours start after the palette count byte and the u16 colour count.
        int pos = 3;
        int n = data[0] & 0xFF;
        int c = u16(data, 1);
        palettes = new int[n][];
        cache = new Image[n][];
        for (int i = 0; i < n; i++) {
            // All palettes hold the same number of colours, c.
            palettes[i] = new int[c];
            for (int j = 0; j < c; j++, pos += 4) {
                palettes[i][j] = colour(data, pos);
            }
        }
        paletteCount = n;

        n = moduleCount = u16(data, pos);
        pos += 2;
        moduleSizes = new byte[n * 2];
        // Data shorter than its counts claim makes arraycopy or indexing throw, leaving the fields
        // read so far in place.
        System.arraycopy(data, pos, moduleSizes, 0, n * 2);
        pos += n * 2;
        pixels = new byte[n][];
        for (int i = 0; i < n; i++) {
            c = (moduleSizes[i * 2] & 0xFF) * (moduleSizes[i * 2 + 1] & 0xFF);
            pixels[i] = new byte[c];
            System.arraycopy(data, pos, pixels[i], 0, c);
            pos += c;
        }
        if (n > 0) {
            // Module 0's height serves as the font's line height.
            lineHeight = moduleSizes[1] & 0xFF;
        }

        n = u16(data, pos);
        pos += 2;
        frames = new short[n][];
        for (int i = 0; i < n; i++) {
            short[] placements = frames[i] = new short[(data[pos++] & 0xFF) * 3];
            for (int j = 0; j < placements.length; j += 3, pos += 5) {
                placements[j] = (short) (data[pos] & 0xFF);
                // The short cast makes u16 values from 0x8000 up negative, e.g. 0xFFFE becomes -2,
                // so offsets can lie left of or above the origin.
                placements[j + 1] = (short) u16(data, pos + 1);
                placements[j + 2] = (short) u16(data, pos + 3);
            }
        }

        n = u16(data, pos);
        pos += 2;
        anims = new byte[n][];
        for (int i = 0; i < n; i++) {
            // Each step takes two bytes: frame, then duration.
            c = (data[pos++] & 0xFF) * 2;
            anims[i] = new byte[c];
            System.arraycopy(data, pos, anims[i], 0, c);
            pos += c;
        }
    }

    // Builds one Image per module for palette pal (last < 0 = up to the last module).
    public void buildCache(int pal, int first, int last, int flags) {
        // After releaseData there are no pixels, so nothing new can be built.
        if (pal < 0 || pal >= paletteCount || pixels == null) {
            return;
        }
        if (last < 0 || last >= moduleCount) {
            last = moduleCount - 1;
        }
        if (cache[pal] == null) {
            cache[pal] = new Image[moduleCount];
        }
        for (int m = first < 0 ? 0 : first; m <= last; m++) {
            int w = cellWidth(m);
            int h = cellHeight(m);
            // Zero-sized modules get no image, and drawModule skips them.
            if (w > 0 && h > 0) {
                cache[pal][m] = Image.createRGBImage(toRGB(pixels[m], pal, w * h), w, h, true);
            }
        }
        // While buildingCache is set, the conversion buffer is kept for the next call; finishCache
        // drops it.
        if (!buildingCache) {
            rgb = null;
        }
    }

    public void finishCache() {
        rgb = null;
    }

    // Drops raw pixels only; sizes, frames, animations, palettes and caches stay.
    public void releaseData() {
        pixels = null;
    }

    // Replaces (or adds) a colour table; caches already built are kept as they are.
    public void setPalette(int index, byte[] colours) {
        if (index < 0 || colours == null) {
            return;
        }
        if (index >= paletteCount) {
            // Both arrays grow together so that cache[index] exists. Skipped indices get empty
            // palettes, which toRGB turns into colour 0.
            int[][] grownPalettes = new int[index + 1][];
            Image[][] grownCache = new Image[index + 1][];
            System.arraycopy(palettes, 0, grownPalettes, 0, paletteCount);
            System.arraycopy(cache, 0, grownCache, 0, paletteCount);
            for (int i = paletteCount; i < index; i++) {
                grownPalettes[i] = new int[0];
            }
            palettes = grownPalettes;
            cache = grownCache;
            paletteCount = index + 1;
        }
        // Four bytes make one colour; trailing bytes short of four are ignored.
        int[] palette = palettes[index] = new int[colours.length / 4];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = colour(colours, i * 4);
        }
    }

    int pal() {
        // An out-of-range current palette falls back to palette 0.
        return currentPalette < 0 || currentPalette >= paletteCount ? 0 : currentPalette;
    }

    int[] toRGB(byte[] px, int pal, int n) {
        // One static buffer is grown and never shrunk. It may be longer than n and is overwritten
        // by the next call.
        if (rgb == null || rgb.length < n) {
            rgb = new int[n];
        }
        int[] c = palettes[pal];
        for (int i = 0; i < n; i++) {
            int k = px[i] & 0xFF;
            // Indices past the palette give 0, which is fully transparent when alpha is processed.
            rgb[i] = k < c.length ? c[k] : 0;
        }
        return rgb;
    }

    // Draws module m top-left at (x, y) with the current palette, building its image if needed.
    void drawModule(Graphics g, int m, int x, int y) {
        if (m < 0 || m >= moduleCount || paletteCount == 0 || cellWidth(m) == 0 || cellHeight(m) == 0) {
            return;
        }
        int p = pal();
        // Images are built on first use, but only while raw pixels remain.
        if ((cache[p] == null || cache[p][m] == null) && pixels != null) {
            buildCache(p, m, m, -1);
        }
        Image img = cache[p] != null ? cache[p][m] : null;
        // Without an image for the current palette, palette 0's image is drawn instead.
        if (img == null && cache[0] != null) {
            img = cache[0][m];
        }
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        if (frame < 0 || frame >= frames.length) {
            return;
        }
        short[] placements = frames[frame];
        for (int i = 0; i < placements.length; i += 3) {
            drawModule(g, placements[i], x + dx + placements[i + 1], y + dy + placements[i + 2]);
        }
    }

    // Single module with its top-left at (x, y).
    public void drawFrame(Graphics g, int module, int x, int y, int flags) {
        drawModule(g, module, x, y);
    }

    public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int dx, int dy) {
        drawFrame(g, animFrame(anim, step), x, y, flags, dx, dy);
    }

    // Frame shown by a step of an animation, -1 if none.
    int animFrame(int anim, int step) {
        // Bytes are read as 0 to 255, so frames above 127 are reachable.
        return anim >= 0 && anim < anims.length && step >= 0 && step * 2 < anims[anim].length ? anims[anim][step * 2] & 0xFF : -1;
    }

    // Bounding box {minX, maxX, minY, maxY} of a frame's placements (zeros if none).
    int[] bounds(int frame) {
        // The static box is shared and overwritten by every call, which is why getFrameRect copies
        // it.
        box[0] = box[1] = box[2] = box[3] = 0;
        if (frame >= 0 && frame < frames.length) {
            short[] placements = frames[frame];
            for (int i = 0; i < placements.length; i += 3) {
                int x = placements[i + 1];
                int y = placements[i + 2];
                int x2 = x + cellWidth(placements[i]);
                int y2 = y + cellHeight(placements[i]);
                // i == 0 seeds the box with the first placement. Placements at (-2, 0) sized 10x4
                // and (5, 3) sized 4x4 give {-2, 9, 0, 7}: width 11, height 7.
                if (i == 0 || x < box[0]) {
                    box[0] = x;
                }
                if (i == 0 || x2 > box[1]) {
                    box[1] = x2;
                }
                if (i == 0 || y < box[2]) {
                    box[2] = y;
                }
                if (i == 0 || y2 > box[3]) {
                    box[3] = y2;
                }
            }
        }
        return box;
    }

    public int frameWidth(int frame) {
        int[] b = bounds(frame);
        return b[1] - b[0];
    }

    public int frameHeight(int frame) {
        int[] b = bounds(frame);
        return b[3] - b[2];
    }

    public int cellWidth(int module) {
        return module >= 0 && module < moduleCount ? moduleSizes[module * 2] & 0xFF : 0;
    }

    public int cellHeight(int module) {
        return module >= 0 && module < moduleCount ? moduleSizes[module * 2 + 1] & 0xFF : 0;
    }

    public int getFrameCount(int anim) {
        return anim >= 0 && anim < anims.length ? anims[anim].length / 2 : 0;
    }

    public int getFrameDuration(int anim, int step) {
        return animFrame(anim, step) < 0 ? 0 : anims[anim][step * 2 + 1] & 0xFF;
    }

    public int[] getFrameRect(int anim, int step) {
        int[] b = bounds(animFrame(anim, step));
        return new int[] {b[0], b[1], b[2], b[3]};
    }

    // Placement k of a frame: its coordinate (1 = x, 2 = y), 0 if out of range.
    int place(int frame, int k, int coordinate) {
        // Coordinate 0 returns the placement's module index.
        return frame >= 0 && frame < frames.length && k >= 0 && k * 3 < frames[frame].length ? frames[frame][k * 3 + coordinate] : 0;
    }

    public int layoutX(int frame, int k) {
        return place(frame, k, 1);
    }

    public int layoutY(int frame, int k) {
        return place(frame, k, 2);
    }

    public int getFrameModuleCount(int frame) {
        return frame >= 0 && frame < frames.length ? frames[frame].length / 3 : 0;
    }

    // Nearest-neighbour copy of a module scaled by num/den; size left in scaledWidth/scaledHeight.
    public byte[] scaledModule(int module, int num, int den) {
        int w = cellWidth(module);
        // den <= 0 or num <= 0 give an empty result, so the loops never divide by num.
        int cw = den > 0 ? w * num / den : 0;
        int ch = den > 0 ? cellHeight(module) * num / den : 0;
        if (pixels == null || cw <= 0 || ch <= 0) {
            cw = ch = 0;
        }
        scaledWidth = cw;
        scaledHeight = ch;
        byte[] out = new byte[cw * ch];
        for (int y = 0; y < ch; y++) {
            // The source row is y * den / num: at 2/1, output row 3 reads source row 1.
            int row = y * den / num * w;
            for (int x = 0; x < cw; x++) {
                out[y * cw + x] = pixels[module][row + x * den / num];
            }
        }
        return out;
    }

    // Draws w*h colour indices through the current palette.
    public void drawPixels(Graphics g, byte[] px, int x, int y, int w, int h) {
        // px must hold at least w * h indices.
        if (px == null || w <= 0 || h <= 0 || px.length < w * h || paletteCount == 0) {
            return;
        }
        g.drawRGB(toRGB(px, pal(), w * h), 0, w, x, y, w, h, true);
    }

    // ---- font ----

    int glyph(char c) {
        int i = c & 0xFF;
        if (charMap == null || i >= charMap.length) {
            return -1;
        }
        i = charMap[i] & 0xFF;
        // No glyph gives -1, which draws nothing and has width 0.
        return i == 0xFF || i >= moduleCount ? -1 : i;
    }

    // Width of s[start..end), no line breaks.
    int width(String s, int start, int end) {
        int w = 0;
        for (; start < end; start++) {
            w += cellWidth(glyph(s.charAt(start)));
        }
        return w;
    }

    // Width of the widest line; does not touch lastWidth.
    int measure(String s) {
        int widest = 0;
        int lineStart = 0;
        int n = s.length();
        // i == n closes the last line, which has no '\n'.
        for (int i = 0; i <= n; i++) {
            if (i == n || s.charAt(i) == '\n') {
                int lineWidth = width(s, lineStart, i);
                if (lineWidth > widest) {
                    widest = lineWidth;
                }
                lineStart = i + 1;
            }
        }
        return widest;
    }

    public int stringWidth(String s) {
        // Null gives 0 and also sets lastWidth to 0.
        return lastWidth = s == null ? 0 : measure(s);
    }

    public int widthOf(String s, SpriteFont font) {
        return font.stringWidth(s);
    }

    public int lineHeight(String s) {
        return lineHeight;
    }

    public static int countLines(String s) {
        if (s == null) {
            return 0;
        }
        // An empty string is one line; null is none.
        int n = 1;
        for (int i = s.length(); --i >= 0;) {
            if (s.charAt(i) == '\n') {
                n++;
            }
        }
        return n;
    }

    public void reset() {
        currentPalette = 0;
        shadowOn = 0;
    }

    // Draws s[start..end) with top at y, aligned horizontally by anchor.
    void drawLine(Graphics g, String s, int start, int end, int x, int y, int anchor) {
        // HCENTER wins over RIGHT. With neither set, x is the left edge.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(s, start, end) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(s, start, end);
        }
        for (; start < end; start++) {
            int m = glyph(s.charAt(start));
            if (m >= 0) {
                drawModule(g, m, x, y);
                x += cellWidth(m);
            }
        }
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        // BASELINE is treated like BOTTOM. s is drawn as a single line, so a '\n' goes through
        // charMap like any other character.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lineHeight;
        }
        drawLine(g, s, 0, s.length(), x, y, anchor);
    }

    // Lines startLine .. startLine+maxLines-1 of text; vertical anchor applies to the whole block.
    public void drawText(Graphics g, String text, int x, int y, int startLine, int maxLines, int lineHeight, int anchor) {
        if (text == null) {
            return;
        }
        int first = startLine < 0 ? 0 : startLine;
        int last = first + maxLines;
        int n = countLines(text);
        if (last > n) {
            last = n;
        }
        int shownLines = last - first;
        if (shownLines <= 0) {
            return;
        }
        // The lineHeight argument, not the field, sets the pitch: 3 lines of 10 with spacing 2
        // make 34.
        int h = shownLines * lineHeight + (shownLines - 1) * spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= h;
        }
        int lineStart = 0;
        int line = 0;
        int len = text.length();
        for (int i = 0; i <= len; i++) {
            if (i == len || text.charAt(i) == '\n') {
                // Lines before first are counted but not drawn.
                if (line >= first && line < last) {
                    drawLine(g, text, lineStart, i, x, y, anchor);
                    y += lineHeight + spacing;
                }
                line++;
                lineStart = i + 1;
            }
        }
    }

    // Breaks lines at spaces so none is wider than width; sets GameCanvas.extraLines to the '\n' count.
    public String wrapText(String text, int x, int y, int width, int height, int lineHeight, int fontId) {
        if (text == null) {
            text = "";
        }
        int len = text.length();
        // Spaces are measured with the font's own space glyph.
        int spaceWidth = width(" ", 0, 1);
        int lineWidth = 0;
        int wordStart = 0;
        int lines = 0;
        boolean empty = true;
        StringBuffer wrapped = new StringBuffer(len + 8);
        for (int i = 0; i <= len; i++) {
            // The end of text acts as a newline to flush the last word. The i < len test below
            // keeps it out of the result.
            char c = i < len ? text.charAt(i) : '\n';
            // Only spaces and newlines end a word. A word wider than width gets a line of its own,
            // unbroken.
            if (c != ' ' && c != '\n') {
                continue;
            }
            int wordWidth = width(text, wordStart, i);
            // The first word of a line is always placed, whatever its width.
            if (empty) {
                lineWidth = wordWidth;
                empty = false;
            } else if (lineWidth + spaceWidth + wordWidth <= width) {
                wrapped.append(' ');
                lineWidth += spaceWidth + wordWidth;
            } else {
                wrapped.append('\n');
                lines++;
                lineWidth = wordWidth;
            }
            for (int j = wordStart; j < i; j++) {
                wrapped.append(text.charAt(j));
            }
            // A newline in the text is kept and starts a fresh line.
            if (c == '\n' && i < len) {
                wrapped.append('\n');
                lines++;
                empty = true;
            }
            wordStart = i + 1;
        }
        // lines counts wrapped breaks and kept newlines alike.
        GameCanvas.extraLines = lines;
        return wrapped.toString();
    }
}
