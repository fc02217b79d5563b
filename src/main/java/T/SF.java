package T;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/** Font renderer that draws either from a PNG glyph sprite or from a native
 * MIDP font, with optional per-range styles read from a stream. */

final class
SF {

    // font images constants
    private static final int GLYPHS = 226;
    /**
     * Glyph indices at which sprite rows 1 to 4 begin; row 0 starts at glyph 0. A sprite is five
     * rows high, so glyph 50 is drawn from row 1 and glyph 130 from row 3.
     */
    private static final int ROW_1 = 44, ROW_2 = 84, ROW_3 = 127, ROW_4 = 155;
    private static final int ROW_STARTS [] = {0, ROW_1, ROW_2, ROW_3, ROW_4};
    /**
     * Characters for byte codes 0xa0 to 0xbf, in that order; their glyph indices run from 95 to
     * 126.
     */
    private static final String EXTRA_CHARS =
            "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6"
            + "\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407"
            + "\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb"
            + "\u0458\u0405\u0455\u0457";

    static {
        MultiME.classLoaded("T.SF");
    }

    // reference to the "parent" instance
    private final ML ml;

    // per-style data, set in loadStyle()
    private Font font;
    private Image image;
    private short [] widths;
    private byte height, styleCode = 127;

    // clip parameters
    private int clipX, clipY, clipWidth, clipHeight;

    // all cached styles and sizes, and their style ranges
    private int styles [];
    private Font fonts [];
    private Image images [];
    private int ranges [];
    private int rangeBegin, rangeEnd, rangeBits, rangeIndex;

    // additional character spacing, -5 .. 10
    private int spacing;

    // constructor sets parent instance, save clip params, detect spacing,
    // and clear cached info by calling setSize()
    public
    SF(final ML ml, final int x, final int y, final int w, final int h) {
        this.ml = ml;
        // Bits 20 to 23 of I.o: 0 to 9 give 1 to 10, and 10 to 15 give -5 to 0, so a nibble of 12
        // gives -3.
        spacing = (I.o >> 20) & 0xf;
        if (spacing >= 10) spacing -= 15;
        else spacing++;
        clipX = x;
        clipY = y;
        clipHeight = h;
        clipWidth = w;
        setSize();
    }

    // set the clip rectangle that is restored after drawing sprite text
    public void
    setClip(final int x, final int y, final int w, final int h) {
        clipX = x;
        clipY = y;
        clipHeight = h;
        clipWidth = w;
    }

    // return glyph index, given character
    private int
    glyphIndex(char c) {
        int i;
        // Index 0 is the space and 0 to 94 cover printable ASCII. 224 stands for any character
        // without a glyph, and its table entries are kept zero.
        if (c >= 0x20 && c <= 0x7e) i = c - 0x20;
        else if (c >= I.a && c <= I.j) i = c - I.a + 0x20 + 0x5f;
        else if (c < 0x20) i = 224;
        else if ((i = EXTRA_CHARS.indexOf(c)) >= 0) i += 0x5f;
        else i = 224;
        return i;
    }

    // get cached size
    public byte
    getHeight() {
        return height;
    }

    // update the size (from global setting) if needed
    public void
    setSize() {
        // Only the low three bits of I.f select size and weight. Any change, and the ranges of the
        // chapter read before, drop all styles and ranges, so readStyles must run again afterwards.
        // The sprite flag 0x80 is not compared, so the first call always loads.
        final byte current = (byte) (I.f & 7);
        if ((styleCode & 0x7f) != current || ranges != null) {
            rangeIndex = rangeBegin = rangeBits = 0;
            rangeEnd = 0xffffff;
            font = null;
            image = null;
            styles = null;
            fonts = null;
            images = null;
            ranges = null;
            // One table of GLYPHS entries; readStyles grows it to one table per style.
            widths = new short [GLYPHS];
            styleCode = loadStyle(current, 0);
        }
    }

    // if an earlier style has the same code, reuse its font, image and
    // widths and return false; return true if no such style exists

    private boolean
    copyCachedStyle(final byte code, final int index) {
        // Searches backwards, so the nearest earlier matching style is reused.
        for (int i = index - 1; i >= 0; i--) {
            if ((styles [i] & 0xfc) == code) {
                fonts [index] = fonts [i];
                image = images [i];
                font = fonts [i];
                System.arraycopy(widths, GLYPHS * i, widths, GLYPHS * index, GLYPHS);
                return false;
            }
        }
        return true;
    }

    // set font, image, width and height properties from specified global font
    // code. Return 0x80|code if a PNG sprite was loaded, else code unmodified

    private byte
    loadStyle(final byte code, final int index) {
        // Each style owns GLYPHS entries. Entry i is the left edge of glyph i in the sprite strip
        // and entry i+1 its right edge, so a glyph's width is their difference.
        final int base = index * GLYPHS;

        // start and top dummy widths are 0
        widths [base] = 0;
        // Glyph 224, used for characters without a glyph, then measures zero.
        widths [base + GLYPHS - 2] = 0;
        widths [base + GLYPHS - 1] = 0;

        // try to load PNG sprite (only set the |=80 for PNG sprites)
        try {
            image = MultiME.createImage("/Images/Font" + code + ".png", "T.SF");
            // Style 0 always reads its width file; later styles read one only when no earlier
            // sprite style matches. The file is chosen by the low three bits of the code only.
            if (index == 0 || copyCachedStyle((byte) (code | 0x80), index)) {
                final InputStream is = MultiME.getResourceAsStream(this.getClass(),
                        "/Images/Font" + (code & 7) + ".width", "T.SF");
                // 194 byte widths, summed into edges 1 to 194.
                final int count = GLYPHS - 32;
                final byte [] glyphWidths = new byte [count];
                is.read(glyphWidths);
                is.close();
                for (int i = 0; i < count; i++) {
                    widths [base + i + 1] = (short) (widths [base + i] + glyphWidths [i]);
                }
                // Five glyph rows per sprite. The line height comes from style 0 only and is
                // shared by all styles.
                if (index == 0) height = (byte) (image.getHeight() / 5);
            }
            return (byte) (code | 0x80);
        } catch (final Exception e) {
            // A later native style that matches an earlier one keeps that style's data and skips
            // the width pass.
            if (index != 0 && !copyCachedStyle(code, index)) return code;
            final byte size = (byte) (code & 3);
            image = null;
            // Bit 2 selects bold; low bits 3 and 2 give large and medium, anything else small.
            font = Font.getFont(Font.FACE_PROPORTIONAL, (code & 4) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, size == 3 ? Font.SIZE_LARGE : size == 2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
            if (index == 0) height = (byte) (font.getHeight() - (size == 1 ? 0 : 1));
        }

        // compute widths if native font is used
        final int top = base + 224;
        // Each edge is built from the one before, so glyphs are filled in the order this loop
        // reaches them. Codes that land at 224 or above are skipped so the zero entries stay zero.
        for (char c = 32; c <= 0xff; c++) {
            char p = c;
            if (p >= 0xc0) p = (char) (c - 0xc0 + I.a);
            else if (p >= 0xa0) p = EXTRA_CHARS.charAt(p - 0xa0);
            final int i = glyphIndex(p) + base;
            if (i >= top) continue;
            // Spacing is subtracted here because charWidth adds it back, so the measured width
            // equals what drawString draws with the native font.
            widths [i + 1] = (short) (widths [i] + font.charWidth(p) - spacing);
        }
        return code;
    }

    // draw a string at a specified position. The position is "top left".
    // With a sprite font each glyph is clipped out of its sprite row, and if
    // the flag is set the text is underlined. With a native font the string
    // is drawn directly from the Font object.

    public void
    drawText(final Graphics g, final String text, int x, final int y, final boolean underline, final int base) {
        int startX;
        if (image != null) {
            final int count = text.length();
            startX = x;
            for (int i = 0; i < count; i++) {
                final int k = glyphIndex(text.charAt(i)), ix = k + base;
                // Edges of glyph k in the style table selected by base.
                int shiftX = widths [ix], width = widths [ix + 1] - shiftX;
                // Glyph 0, the space, is never drawn; it only advances the pen.
                if (k > 0) {
                    int shiftY = 0;
                    for (int l = 4; l > 0; l--) {
                        if (k >= ROW_STARTS [l]) {
                            // Turns the strip offset into an offset within the row; glyph 50 sits
                            // at widths[50] minus widths[44] in row 1.
                            shiftX -= widths [ROW_STARTS [l] + base];
                            shiftY = l;
                            break;
                        }
                    }
                    // Clip to the glyph box so the rest of the sprite stays hidden.
                    g.setClip(x, y, width, height);
                    g.drawImage(image, x - shiftX, y - height * shiftY, Graphics.LEFT | Graphics.TOP);
                }
                // Same advance as charWidth, so drawn and measured widths agree.
                x += width + spacing;
            }
            if (underline) {
                g.setClip(clipX, clipY, clipWidth, 2 * clipHeight);
                // One-pixel line on the glyphs' bottom row, from the start to two pixels before
                // the final pen position.
                g.drawRect(startX, y + height - 1, x - startX - 2, 0);
            }
            // Restore the clip stored by the constructor or setClip, since glyph drawing replaced
            // it.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        } else {
            // The native path ignores spacing and the underline flag.
            g.setFont(font);
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    // draw a string split into the style ranges it covers, each part with
    // its own font, color and underline

    private void
    drawStyled(final Graphics g, final String string, int x, final int y, int charIndex) {
        String text = string;
        int remaining;
        while ((remaining = text.length()) > 0) {
            seekRun(charIndex);
            // Cut the text at the end of the current range; the remainder continues in the next
            // pass.
            final int charCount = Math.min(remaining, rangeEnd - charIndex + 1);
            final String word = text.substring(0, charCount);
            // High bits hold the underline flag in bit 7 and the style index in bits 0 to 6. The
            // low 16 bits hold the offset of that style's width table.
            final int style = rangeBits >> 16;
            final boolean underline = (style & 0x80) != 0;
            final int index = style & 0x7f;
            // Font and image stay at the last run's style after this call.
            font = fonts [index];
            image = images [index];
            // Bit 0x40 means the style carries its own colour in bits 8 and up; otherwise the
            // global colour I.r is used.
            g.setColor(((styles [index] & 0x40) != 0 ? (styles [index] >> 8) : I.r) & 0xffffff);
            // Underlined native text is drawn one character at a time so spaces get no underline.
            if (image != null || !underline) {
                drawText(g, word, x, y, underline, rangeBits & 0xffff);
                x += stringWidth(word, charIndex);
            } else {
                g.setFont(font);
                for (int i = 0; i < charCount; i++) {
                    final char c = word.charAt(i);
                    g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
                    final int width = charWidth(c, charIndex + i);
                    if (c != ' ') g.drawRect(x, y + height - 1, width - 1, 0);
                    x += width;
                }
            }
            charIndex += charCount;
            text = text.substring(charCount);
        }
    }

    // draw a string at a specified position, using the style ranges when
    // present. If justify is set, trailing spaces are dropped and, when the
    // text fits, the free space is divided between the words

    public void
    drawString(final Graphics g, final String s, int x, final int y, final boolean justify, final int charIndex) {
        String text = s;
        if (justify) {
            int wordStart, index = 0, count = text.length();
            // Count trailing spaces so they are dropped before measuring.
            while (count - index > 0 && text.charAt(count - 1 - index) == ' ') {
                index++;
            }
            if (index > 0) text = text.substring(0, count - index);
            // Justify only text that has a space and is narrower than the width left between
            // margins of x on both sides.
            if ((wordStart = text.indexOf(' ')) >= 0 && stringWidth(text, charIndex) < clipWidth - 2 * x - 1) {
                final Vector words = new Vector();
                // Each word adds three entries: start, end and its width. Runs of spaces between
                // words are skipped.
                int width = 0, k = 0, tokenStart = 0;
                boolean inWord = wordStart > 0;
                for (int i = 0, length = text.length(); i < length; i++) {
                    final char c = text.charAt(i);
                    if (c == ' ') {
                        if (!inWord) continue;
                        inWord = false;
                        words.addElement(new Integer(tokenStart));
                        words.addElement(new Integer(i));
                        words.addElement(new Integer(k));
                        width += k;
                        k = 0;
                    } else {
                        if (!inWord) {
                            inWord = true;
                            tokenStart = i;
                            // Leading spaces stay part of the first word, measured at the space
                            // width, so an indent survives.
                            if (width == 0 && k == 0) {
                                // special case: token starts after one or many spaces
                                tokenStart = 0;
                                k = i * charWidth(' ', charIndex);
                            }
                        }
                        k += charWidth(c, charIndex + i);
                    }
                }
                if (inWord) {
                    words.addElement(new Integer(tokenStart));
                    words.addElement(new Integer(text.length()));
                    words.addElement(new Integer(k));
                    width += k;
                }
                // Number of words; a single word falls through to plain drawing of the trimmed
                // text.
                index = words.size() / 3;
                if (index > 1) {
                    int free = clipWidth - 2 * x - 1 - width;
                    for (k = 0; k < index; k++) {
                        wordStart = (Integer) words.elementAt(3 * k);
                        if (ranges != null) drawStyled(g, text.substring(wordStart, ((Integer) words.elementAt(3 * k + 1)).intValue()), x, y, charIndex + wordStart);
                        else drawText(g, text.substring(wordStart, ((Integer) words.elementAt(3 * k + 1)).intValue()), x, y, false, 0);
                        if (k + 1 < index) {
                            // Split what is left evenly over the remaining gaps; 10 pixels over 3
                            // gaps gives 3, 3 and 4.
                            final int gap = free / (index - k - 1);
                            x += ((Integer) words.elementAt(3 * k + 2)).intValue() + gap;
                            free -= gap;
                        }
                    }
                    return;
                }
            }
        }
        // A negative charIndex draws with the current style only.
        if (ranges != null && charIndex >= 0) drawStyled(g, text, x, y, charIndex);
        else drawText(g, text, x, y, false, 0);
    }

    // seek run that contains position (in group of 3). Assume safe range indexes

    private void
    seekRun(final int index) {
        // Walks one range at a time from the cursor, so calls with nearby positions are cheap;
        // stops at the first or last range.
        while ((index < rangeBegin && rangeIndex > 0) || (index > rangeEnd && (rangeIndex + 1) * 3 < ranges.length)) {
            if (index < rangeBegin) rangeIndex--;
            else rangeIndex++;
            rangeBegin = ranges [rangeIndex * 3];
            rangeEnd = ranges [rangeIndex * 3 + 1];
            rangeBits = ranges [rangeIndex * 3 + 2];
        }
    }

    // get width of a given character. If style ranges are loaded, seek the
    // range at position, and add its width table offset.

    public int
    charWidth(final char c, final int index) {
        int i = glyphIndex(c);
        // The space, index 0, is always measured from the first table.
        if (i > 0 && ranges != null) {
            seekRun(index);
            i += rangeBits & 0xffff;
        }
        // Edges 10 and 16 with spacing 1 give 7.
        return widths [i + 1] - widths [i] + spacing;
    }

    // get total width of a string, sum of charWidth adjusted for styles

    public int
    stringWidth(String string, final int index) {
        int width = 0;
        for (int i = 0; i < string.length(); i++) {
            width += charWidth(string.charAt(i), index + i);
        }
        return width;
    }

    // read the styles and the style ranges from a stream. Each style gets
    // its own width table; on error the ranges are dropped.

    public void
    readStyles(final InputStream is) {
        try {
            // Stream layout: a count byte that includes style 0, then per extra style a flag byte
            // and a three-byte colour, low byte first. Then comes a three-byte range count, and
            // per range a three-byte start, a three-byte end and a style byte.
            int k = is.read();
            // Style 0's font and image come back first, since drawStyled may have left another
            // style's.
            if (fonts != null) font = fonts [0];
            if (images != null) image = images [0];
            styles = new int [k];
            fonts = new Font [k];
            images = new Image [k];
            fonts [0] = font;
            images [0] = image;
            final short [] array = new short [k * GLYPHS];
            // Table 0 is kept; the others are filled by loadStyle.
            System.arraycopy(widths, 0, array, 0, GLYPHS);
            widths = array;
            styles [0] = styleCode & 7 | (I.r << 8);
            for (int i = 1; i < k; i++) {
                final int j = is.read();
                // Bits 2 to 5 come from the stream, size bits 0 and 1 from style 0, whose code
                // styleCode keeps.
                final byte code = loadStyle((byte) (j & 0x3c | styleCode & 3), i);
                // Colour in bits 8 and up, the loaded code with its sprite flag in the low byte,
                // plus the own-colour flag 0x40.
                styles [i] = (((is.read()) | ((is.read() & 0xff) << 8) | ((is.read() & 0xff) << 16)) << 8) | (code & 0xff) | (j & 0x40);
                fonts [i] = font;
                images [i] = image;
            }
            font = fonts [0];
            image = images [0];
            k = (is.read() + ((is.read() & 0xff) << 8) + ((is.read() & 0xff) << 16)) * 3;
            if (k > 0) {
                ranges = new int [k];
                for (int i = 0; i < k; i++) {
                    ranges [i] = is.read() + ((is.read() & 0xff) << 8) + ((is.read() & 0xff) << 16);
                    i++;
                    ranges [i] = is.read() + ((is.read() & 0xff) << 8) + ((is.read() & 0xff) << 16);
                    final int j = is.read();
                    i++;
                    // Style byte in the high bits and its table offset below; 0x82 stores
                    // underline, style 2 and offset 452.
                    ranges [i] = (j << 16) + (j & 0x7f) * GLYPHS;
                }
                // The cursor starts at the first range.
                rangeIndex = 0;
                rangeBegin = ranges [0];
                rangeEnd = ranges [1];
                rangeBits = ranges [2];
            }
        } catch (final Exception e) {
            // Without ranges, all text is drawn in the current style.
            ranges = null;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("T.SF");
    }

    public static void staticSuperCleaningRoutine() {}

}
