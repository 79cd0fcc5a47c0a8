/*
 * Draws text in bitmap fonts loaded from resources, where each glyph is a list of filled
 * rectangles. The constructor reads the glyph count from /s and the character for each glyph from
 * /m. loadFont reads advance widths, data sizes and rectangle data for one of three styles, and
 * has to run before anything is measured or drawn. measureText and drawText map characters to
 * glyph indices the same way and share the advance widths. drawText places text by the anchors
 * last set through setAlignment or drawAligned, and loop counters and the current glyph live in
 * fields reused by every method.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class FontRenderer
{
    private InputStream glyphStream;
    private DataInputStream glyphInput;
    /**
     * Vertical anchor: 1 treats y as the top of the line, 3 as its middle, and 2 uses y as the
     * baseline unchanged.
     */
    private int alignVertical = 1;
    /**
     * Horizontal anchor: 5 starts text at x, 4 centres it on x, 6 ends it at x.
     */
    private int alignHorizontal = 5;
    /**
     * Stays -1 until loadFont finishes, so the first call with a valid style always loads.
     */
    private int fontStyle = -1;
    private int[] glyph;
    private int index;
    private int dataIndex;
    private int charIndex;
    private int charCount;
    /**
     * Extra shift added to every baseline: 1 for style 7, 0 otherwise.
     */
    private int lineOffset = 0;
    /**
     * Character for each glyph index; characters outside А..я are searched here from index 64 on.
     */
    private char[] charMap;
    private int[] advanceWidths;
    private int[] glyphSizes;
    /**
     * Per glyph, a flat run of signed values in groups of four (x, y, width, height of one
     * rectangle) relative to the pen and the baseline.
     */
    private int[][] glyphData;

    public FontRenderer(Graph midlet) {
        try {
            this.glyphStream = this.getClass().getResourceAsStream("/s");
            this.glyphInput = new DataInputStream(this.glyphStream);
        } catch (Exception e) {
            // empty catch block
        }
        try {
            // The first byte of /s is the glyph count, 0 to 255, and it sizes every per-glyph
            // array.
            this.charCount = this.glyphInput.read() & 0xFF;
        } catch (IOException iOException) {
            // empty catch block
        }
        try {
            this.glyphInput.close();
        } catch (IOException iOException) {}
        this.glyphInput = null;
        this.charMap = new char[this.charCount];
        try {
            this.glyphStream = this.getClass().getResourceAsStream("/m");
            this.glyphInput = new DataInputStream(this.glyphStream);
        } catch (Exception e) {
            // empty catch block
        }
        try {
            this.index = 0;
            while (this.index < this.charCount) {
                // Each byte goes through Graph.toCyrillic, so single-byte Cyrillic codes in the
                // file become the Unicode characters that text is compared with.
                this.charMap[this.index] = Graph.toCyrillic((char)this.glyphInput.read());
                ++this.index;
            }
        } catch (IOException iOException) {
            // empty catch block
        }
        try {
            this.glyphInput.close();
        } catch (IOException iOException) {}
        this.glyphInput = null;
        this.glyphStream = null;
        // Rows stay null until loadFont fills them.
        this.glyphData = new int[this.charCount][];
    }

    /**
     * Only 4, 5 or 6 replaces the horizontal anchor. The second argument has no effect, and the
     * vertical anchor always returns to 1, top.
     */
    final void setAlignment(int horizontal, int unused) {
        if (horizontal == 5 || horizontal == 6 || horizontal == 4) {
            this.alignHorizontal = horizontal;
        }
        this.alignVertical = 1;
    }

    final void loadFont(int glyphStyle) {
        // Only styles 7, 8 and 9 load, and asking again for the current style returns without
        // rereading anything.
        if (this.fontStyle == glyphStyle || glyphStyle != 9 && glyphStyle != 7 && glyphStyle != 8) {
            return;
        }
        this.lineOffset = 0;
        String widthsFile = "/l2";
        String sizesFile = "/k2";
        String dataFile = "/d2";
        // Style 9 reads the files ending in 3, and style 7 reads those ending in 1 and adds a
        // one-pixel baseline shift. Style 8 keeps the defaults ending in 2.
        switch (glyphStyle) {
            case 9: {
                widthsFile = "/l3";
                sizesFile = "/k3";
                dataFile = "/d3";
                break;
            }
            case 7: {
                widthsFile = "/l1";
                sizesFile = "/k1";
                dataFile = "/d1";
                this.lineOffset = 1;
            }
        }
        this.advanceWidths = new int[this.charCount];
        try {
            this.glyphStream = this.getClass().getResourceAsStream(widthsFile);
            this.glyphInput = new DataInputStream(this.glyphStream);
        } catch (Exception e) {
            // empty catch block
        }
        try {
            this.index = 0;
            while (this.index < this.charCount) {
                this.advanceWidths[this.index] = this.glyphInput.read();
                ++this.index;
            }
        } catch (IOException iOException) {
            // empty catch block
        }
        try {
            this.glyphInput.close();
        } catch (IOException iOException) {}
        this.glyphSizes = new int[this.charCount];
        try {
            this.glyphStream = this.getClass().getResourceAsStream(sizesFile);
            this.glyphInput = new DataInputStream(this.glyphStream);
        } catch (Exception e) {
            // empty catch block
        }
        try {
            this.index = 0;
            while (this.index < this.charCount) {
                // Each size is the number of values that glyph takes in the data file, which is
                // read straight through in glyph order. drawGlyph reads four at a time, so sizes
                // are multiples of four.
                this.glyphSizes[this.index] = this.glyphInput.read();
                ++this.index;
            }
        } catch (IOException iOException) {
            // empty catch block
        }
        try {
            this.glyphInput.close();
        } catch (IOException iOException) {}
        try {
            this.glyphStream = this.getClass().getResourceAsStream(dataFile);
            this.glyphInput = new DataInputStream(this.glyphStream);
        } catch (Exception e) {
            // empty catch block
        }
        try {
            this.index = 0;
            while (this.index < this.charCount) {
                this.glyphData[this.index] = new int[this.glyphSizes[this.index]];
                this.dataIndex = 0;
                while (this.dataIndex < this.glyphSizes[this.index]) {
                    // The cast makes each byte signed, -128 to 127, so a rectangle can sit above
                    // the baseline with a negative y.
                    this.glyphData[this.index][this.dataIndex] = (byte)this.glyphInput.read();
                    ++this.dataIndex;
                }
                ++this.index;
            }
        } catch (IOException iOException) {
            // empty catch block
        }
        try {
            this.glyphInput.close();
        } catch (IOException iOException) {}
        this.glyphStream = null;
        this.glyphInput = null;
        // Recorded only after all three files have been read.
        this.fontStyle = glyphStyle;
    }

    /**
     * Style 7 gives 7 and style 9 gives 15; style 8, or no font loaded yet, gives 11.
     */
    final int getLineHeight() {
        switch (this.fontStyle) {
            case 7: {
                return 7;
            }
            case 9: {
                return 15;
            }
        }
        return 11;
    }

    final int measureText(String text) {
        int length = text.length();
        int width = 0;
        for (int i = 0; i < length; ++i) {
            try {
                this.charIndex = 90;
                char ch = text.charAt(i);
                int glyphIndex;
                // А..я (U+0410..U+044F) map straight to indices 0..63 because 1040 is U+0410; for
                // example 'Б' gives 1.
                if (ch >= '\u0410' && ch <= '\u044F') {
                    glyphIndex = ch - 1040;
                } else {
                    // Other characters are searched for from 64 on. A miss leaves glyphIndex at
                    // charCount, the lookup throws, and glyph 90's width is used instead.
                    for (glyphIndex = 64; glyphIndex < this.charCount && ch != this.charMap[glyphIndex]; ++glyphIndex) {
                    }
                }
                width += this.advanceWidths[glyphIndex];
            }
            catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                width += this.advanceWidths[90];
            }
        }
        return width;
    }

    /**
     * These anchors stay in effect for later drawText calls. Values outside 4–6 or 1–3 leave the
     * previous anchor unchanged.
     */
    public final void drawAligned(Graphics graphics, int x, int y, String text, int anchorX, int anchorY) {
        if (anchorX == 5 || anchorX == 6 || anchorX == 4) {
            this.alignHorizontal = anchorX;
        }
        if (anchorY == 1 || anchorY == 2 || anchorY == 3) {
            this.alignVertical = anchorY;
        }
        this.drawText(graphics, x, y, text);
    }

    public final void drawText(Graphics graphics, int x, int y, String text) {
        int startX = x;
        int baseY = y + this.lineOffset;
        int length = text.length();
        // With line height 11 and y 10, the top anchor gives baseline 20, the middle anchor 15,
        // and the baseline anchor 10, each plus lineOffset.
        if (this.alignVertical == 1) {
            baseY += this.getLineHeight() - 1;
        } else if (this.alignVertical == 3) {
            baseY += this.getLineHeight() / 2;
        }
        // Centring subtracts half the measured width, so text 30 wide at x 64 starts at 49.
        if (this.alignHorizontal == 4) {
            startX -= this.measureText(text) / 2;
        } else if (this.alignHorizontal == 6) {
            startX -= this.measureText(text);
        }
        for (int i = 0; i < length; ++i) {
            // Each glyph returns its advance, which moves the pen for the next one.
            startX += this.drawGlyph(graphics, startX, baseY, text.charAt(i));
        }
    }

    /**
     * Finds the glyph the same way measureText does but keeps the index in charIndex, so the
     * fallback glyph and the returned advance refer to the same glyph.
     */
    private int drawGlyph(Graphics graphics, int x, int y, char ch) {
        try {
            if (ch >= '\u0410' && ch <= '\u044F') {
                this.charIndex = ch - 1040;
            } else {
                this.charIndex = 64;
                while (this.charIndex < this.charCount && ch != this.charMap[this.charIndex]) {
                    ++this.charIndex;
                }
            }
            this.glyph = this.glyphData[this.charIndex];
        }
        catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
            // An unknown character draws glyph 90.
            this.glyph = this.glyphData[this.charIndex = 90];
        }
        this.index = 0;
        while (this.index < this.glyph.length) {
            // Each rectangle is offset from the pen x and the baseline y.
            graphics.fillRect(x + this.glyph[this.index], y + this.glyph[this.index + 1], this.glyph[this.index + 2], this.glyph[this.index + 3]);
            this.index += 4;
        }
        return this.advanceWidths[this.charIndex];
    }
}
