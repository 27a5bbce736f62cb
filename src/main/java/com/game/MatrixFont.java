/*
 * Loads a bitmap font from a .kdmf resource and draws strings with it one pixel at a time through
 * Graphics.drawLine. getInstance hands out one shared object, and load must run on it before
 * drawString, stringWidth or getHeight, which read the arrays load fills. drawString measures the
 * string, moves the origin by the anchor bits, then for each character copies its glyph into a
 * reusable buffer and plots the set bits.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class MatrixFont {
    private int glyphDataLength;
    private int glyphRows;
    private int glyphColumns;
    private int charCount;
    private String charset = "";
    private int spaceWidth;
    private int[] advanceWidths;
    private int[] glyphData;
    private int[] glyphBuffer;
    private int glyphSize;
    private static MatrixFont instance;

    public MatrixFont() {
        new Random();
    }

    /**
     * Lazily creates the single shared font; without synchronisation it assumes calls from one
     * thread.
     */
    public static MatrixFont getInstance() {
        if (instance == null) {
            instance = new MatrixFont();
        }
        return instance;
    }

    public final void load(String name) {
        try {
            // File layout read in order: rows byte, bytes-per-row byte, 16-bit character count,
            // that many UTF-16 chars, ASCII advance byte, two bytes for the wide advance and line
            // height, then count*rows*columns glyph bytes.
            InputStream inputStream = this.getClass().getResourceAsStream("/bin/" + name + ".kdmf");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            this.glyphRows = inputStream.read();
            this.glyphColumns = inputStream.read();
            this.glyphSize = this.glyphRows * this.glyphColumns;
            this.glyphBuffer = new int[this.glyphSize];
            // The count is big-endian: bytes 0x01 then 0x02 give 258.
            this.charCount = (inputStream.read() << 8) + inputStream.read();
            this.glyphDataLength = this.charCount * this.glyphRows * this.glyphColumns;
            int i = 0;
            while (i < this.charCount) {
                // Reads through the DataInputStream and the raw stream stay in file order because
                // DataInputStream adds no buffering.
                this.charset += dataInputStream.readChar();
                ++i;
            }
            // Used as the advance for every character below code 127.
            this.spaceWidth = inputStream.read();
            this.advanceWidths = new int[2];
            i = 0;
            while (i < 2) {
                this.advanceWidths[i] = inputStream.read();
                ++i;
            }
            this.glyphData = new int[this.glyphDataLength];
            i = 0;
            while (i < this.glyphDataLength) {
                this.glyphData[i] = inputStream.read();
                ++i;
            }
            System.out.println("load MatrixFontData Success!");
            inputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void drawString(Graphics graphics, String string, int x, int y, int anchor) {
        int length = string.length();
        int offset = 0;
        // Width comes from stringWidth, so anchoring uses the same advances the drawing loop adds.
        int width = this.stringWidth(string);
        // Anchor bits as in Graphics: RIGHT, BOTTOM, HCENTER, VCENTER / BASELINE
        if ((anchor & 8) != 0) {
            x -= width;
        }
        if ((anchor & 32) != 0) {
            // Bottom anchoring lifts the text by the full line height.
            y -= this.advanceWidths[1];
        }
        if ((anchor & 1) != 0) {
            // For a 36-pixel-wide string, horizontal centring moves x left by 18.
            x -= width >> 1;
        }
        if ((anchor & 2) != 0 || (anchor & 64) != 0) {
            // Vertical centre and baseline both shift up by half the line height.
            y -= this.advanceWidths[1] >> 1;
        }
        int i = 0;
        while (i < length) {
            char character = string.charAt(i);
            int index = this.charset.indexOf(character);
            // Characters missing from the font use the last glyph
            if (index == -1) {
                System.arraycopy(this.glyphData, (this.charCount - 1) * this.glyphSize, this.glyphBuffer, 0, this.glyphSize);
            } else {
                System.arraycopy(this.glyphData, index * this.glyphSize, this.glyphBuffer, 0, this.glyphSize);
            }
            // With spaceWidth 6 and a wide advance of 12, drawing 'A', a CJK character, then 'B'
            // places them at offsets 0, 6 and 18.
            if (character < 127) {
                this.drawGlyph(graphics, x + offset, y);
                offset += this.spaceWidth;
            } else {
                this.drawGlyph(graphics, x + offset, y);
                offset += this.advanceWidths[0];
            }
            ++i;
        }
    }

    // Each glyph row is glyphColumns bytes, one pixel per bit, high bit first
    private void drawGlyph(Graphics graphics, int x, int y) {
        int row = 0;
        while (row < this.glyphRows) {
            int column = 0;
            while (column < this.glyphColumns) {
                int bit = 0;
                while (bit < 8) {
                    // The mask 128 >> bit tests bits from left to right, so byte 0xC0 at column 1
                    // plots pixels x+8 and x+9.
                    if ((this.glyphBuffer[row * this.glyphColumns + column] & 128 >> bit) != 0) {
                        // A line whose two endpoints are equal plots a single pixel.
                        graphics.drawLine(x + (column << 3) + bit, y + row, x + (column << 3) + bit, y + row);
                    }
                    ++bit;
                }
                ++column;
            }
            ++row;
        }
    }

    /**
     * Sums advances from character codes alone, never touching glyph data, so it matches
     * drawString even for characters the font lacks.
     */
    public final int stringWidth(String string) {
        char character;
        int length = string.length();
        int width = 0;
        int i = 0;
        while (i < length) {
            if ((character = string.charAt(i)) < '\u007f') {
                width += this.spaceWidth;
            } else {
                width += this.advanceWidths[0];
            }
            ++i;
        }
        return width;
    }

    /**
     * The second advance byte doubles as the line height used by drawString for vertical anchors.
     */
    public final int getHeight() {
        return this.advanceWidths[1];
    }
}
