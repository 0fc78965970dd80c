/*
 * Static helpers shared by the game's screens for drawing, text layout, record stores, resources
 * and small arithmetic. initPanel computes the panel rectangle (clipX, clipY, clipWidth,
 * clipHeight), which Dialog, applyClip and drawSelectionBox later read, so it must run before they
 * do. drawFrame builds bordered boxes from 12-px cells of image 6 and is used by initPanel and
 * drawLabel. wrapLines splits text into lines by pixel width for Dialog. The record helpers read
 * and overwrite the record whose ID is one below getNextRecordID and swallow storage errors, and
 * the resource readers return null on any failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GraphicsUtil {
    /**
     * Inner panel area, 2 px inside the frame that initPanel draws.
     */
    public  static int clipX;
    public  static int clipY;
    public  static int clipWidth;
    public  static int clipHeight;


    /** @return width taken by the scrollbar, 0 if none is needed */
    public static final int drawScrollbar(Graphics g, int x, int y, int height, int pos, int total) {
        // Draws nothing and returns 0 when the content fits. Otherwise it draws a 3-px bar ending
        // at x and returns 4, the bar plus a one-pixel gap, which Dialog subtracts when centring.
        if (total <= height) return 0;

        int w = 3;
        x -= w;
        g.setClip(x, y, w, height);
        // Example: height 100, total 400, pos 200 gives a thumb of 25 px with its top at clamp(0,
        // 50, 74) = 50.
        int y2 = height * height / total;                           // scrollbar height
        int top = clamp(0, pos * height / total, height - y2 - 1);

        g.setColor(0x88BBCC);
        // A one-pixel track line is drawn in column x+1 above and below the thumb, leaving a gap
        // around the thumb's outline.
        if (top - 1 > 0) {
            g.fillRect(x + 1, y, 1, top - 1);
        }
        int bottom = top + y2 + 2;
        if (height - bottom > 0) {
            g.fillRect(x + 1, y + bottom, 1, height - bottom);
        }

        g.setColor(0xBBDAE2);
        g.drawRect(x, y + top, 2, y2);

        resetClip(g);
        return 4;
    }

    public static final void drawLabel(Graphics g, int x, int y, int width, int height, String s) {
        drawFrame(g, x, y, width, height, 42);
        resetClip(g);
        if (s != null) {
            // The text is centred vertically as one titleFont line, with 2 px of margin on each
            // side.
            canvas.drawScrollingText(g, s, 1, x + width / 2, y + (height - GameFont.titleFont.getLineHeight()) / 2,
                    width - 4, true);
        }
    }


    public static final void initPanel(Graphics g) {
        clipX = 6;
        clipY = canvas.topHeight;
        // Rounds the width up to an even number: screen 240 gives 228, and screen 241 gives 230.
        clipWidth = (canvas.screenWidth - clipX * 2 + 1) & 0xFFFFFFFE;
        clipHeight = canvas.contentHeight - 6;
        if (g != null) {
            // The frame starts one pixel above clipY and is one pixel taller.
            drawFrame(g, clipX, clipY - 1, clipWidth, clipHeight + 1, 640);
        }
        // Shrinking by 2 px on each side gives the text area. With a null g, only these metrics
        // are computed, which Dialog.open relies on.
        clipX += 2;
        clipY += 2;
        clipWidth -= (2 + 2);
        clipHeight -= (2 + 2);
        if (g != null) {
            resetClip(g);
        }
    }

    public static final boolean inRange(int n, int max, int min) {
        // True when n lies between the two bounds, inclusive, in either order: (5, 8, 3) and (5,
        // 3, 8) are true, and (9, 3, 8) is false.
        if (n > min && n > max) return false;
        if (n < min && n < max) return false;
        return true;
    }

    public static final int clamp(int min, int n, int max) {
        if (n < min) return min;
        if (n > max) return max;
        return n;
    }

    public static final void resetClip(Graphics g) {
        g.setClip(0, 0, canvas.screenWidth, canvas.screenHeight);
    }

    public static final void applyClip(Graphics g) {
        // Lets drawing reach two rows below clipHeight, matching the clip that Dialog.paint sets
        // for its text.
        g.setClip(clipX, clipY, clipWidth, clipHeight + 1 + 1);
    }

    /**
     * Breaks a multi-line string into an array of strings.
     */
    public static final String[] wrapText(String s0) {
        // With width 0 and no font, text splits only at newlines, and spaces stay in place.
        return wrapLines(s0, null, 0, null);
    }

    /**
     * Breaks a multi-line string into an array of strings.
     *
     * @param single maximum line width in pixels, 0 breaks at newlines only
     */
    public static final String[] wrapLines(String s0, GameFont font, int single, short sizes[]) {
        // Stays null for an empty s0, because no line is produced.
        String lines[] = null;
        Vector lineArray = new Vector();
        char ch[] = s0.toCharArray();
        int numLines = 0;
        int lineIndex = 0;
        int nextIndex;
        int breakStart;
        int breakSpace;
        int breakSymbol;
        int lineWidth;
        int newWidth = 0;


        // Texts longer than 150 chars show the loading indicator while they wrap; it is turned off
        // again after the loop.
        if (ch.length > 150) {
            canvas.setLoading(true);
        }

        // (0 <= lineIndex <= ch.length)
        while (lineIndex < ch.length) {
            breakStart = lineIndex;
            breakSpace = -1;
            breakSymbol = -1;
            lineWidth = 0;

            // Break string at newline or whitespace or symbol
            // (lineIndex < ch.length)
            while (lineWidth <= single) {
                // With single 0, lineWidth never grows, so the inner loop runs until a newline or
                // the end of the string.
                if (single > 0) {
                    lineWidth += (font != null) ? font.charWidth(ch[lineIndex]) : 0;
                }

                // A space marks the latest break point, and one of the symbols . - \ / allows a
                // break after it.
                if (ch[lineIndex] == ' ') {             // whitespace
                    breakSpace = lineIndex;
                } else if (".-\\/".indexOf(ch[lineIndex]) >= 0) {   // path separator
                    breakSymbol = lineIndex;
                } else if (ch[lineIndex] == '\n') {     // newline
                    breakSpace = lineIndex;
                    break;
                }

                // With no break point found, the overflowing char stays at lineIndex and starts
                // the next line.
                if (lineWidth > single) break;      // don't increment in cases (lineIndex >= ch.length)
                if (++lineIndex >= ch.length) {
                    // Treating the end as a space makes the rest a full line, and the increment
                    // below then moves lineIndex past the end, which stops the outer loop.
                    breakSpace = lineIndex;
                    break;
                }
            }

            // (breakSpace, breakSymbol, end) is newLine length
            nextIndex = (breakSpace >= 0) ? breakSpace : (breakSymbol >= 0) ? (breakSymbol + 1) : lineIndex;
            // A line ends before the last space or newline, which is then skipped; otherwise just
            // after the last symbol; otherwise before the overflowing char. Example with 6-px
            // chars, single 30, "hello world": the space at index 5 reaches 36 px, so "hello" is
            // added, lineIndex becomes 6, and "world" (30 px) fills the next line.
            String newLine = (nextIndex - breakStart != 0) ? String.valueOf(ch, breakStart, nextIndex - breakStart) : "";
            lineArray.addElement(newLine);
            if (single > 0) {
                newWidth = Math.max(newWidth, (font != null) ? font.stringWidth(newLine) : 0);
            }
            lineIndex = breakStart + (nextIndex - breakStart);
            numLines++;

            if (breakSpace >= 0) {
                lineIndex++;
            }
            if (font != null) {
                // When a font is given, leading spaces of the next line are dropped; wrapText
                // keeps them.
                while (lineIndex < ch.length && ch[lineIndex] == ' ') {
                    lineIndex++;
                }
            }
        }

        if (numLines > 0) {
            lines = new String[numLines];
            for (int i = 0; i < numLines; i++) {
                lines[i] = (String)lineArray.elementAt(i);
            }
        }
        // sizes[0] is the widest line in px and sizes[1] the total height; both are 0 without a
        // font.
        if (sizes != null) {
            sizes[0] = (short)newWidth;
            int height = (font != null) ? font.getLineHeight() : 0;
            sizes[1] = (short)(numLines * height);
        }
        if (ch.length > 150) {
            canvas.setLoading(false);
        }

        return lines;
    }

    /**
     * Gradually shortens the string until it fits in the specified width, then appends an ellipsis.
     */
    public static final String truncate(String s0, GameFont font, int width) {
        // Tries the whole string, then prefixes of shrinking length plus "..." down to one char.
        // Returns "???" when none fits or s0 is empty.
        for (int last = s0.length(); last > 0; last--) {
            String s1 = (last == s0.length()) ? s0 : (s0.substring(0, last) + "...");
            if (font.stringWidth(s1) <= width) return s1;
        }
        return "???";
    }


    public static final byte[] loadRecord(String name) {
        byte rec[] = null;
        RecordStore rs = null;
        try {
            // The true argument creates the store if it is missing. The record read is the one
            // with the last ID handed out.
            if ((rs = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                rec = rs.getRecord(rs.getNextRecordID() - 1);
            }
        } catch (Throwable t) {
        }
        // Any failure leaves rec null, and the store is closed either way.
        GraphicsUtil.closeStore(rs);
        return rec;
    }

    public static final void saveRecord(String name, byte buffer[]) {
        RecordStore rs = null;
        try {
            if ((rs = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                // Overwrites that same record, so repeated saves keep one record; the first save
                // adds it.
                rs.setRecord(rs.getNextRecordID() - 1, buffer, 0, buffer.length);
            } else {
                rs.addRecord(buffer, 0, buffer.length);
            }
        } catch (Throwable t) {
            // The exception text is shown to the player.
            Dialog2.show("RMS", t.toString());
        }
        GraphicsUtil.closeStore(rs);
    }

    public static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Throwable t) {
        }
        // Pauses 10 ms after the delete, as closeStore does after closing.
        sleep(10L);
    }

    public static final void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Throwable t) {
            }
            sleep(10L);
        }
    }


    public static final int lowestSetBit(int n) {
        // Example: 12 gives 2, and 0 gives -1.
        for (int i = 0; i < 32; i++) {
            if ((n & (1 << i)) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static final void sleep(long timeout) {
        if (timeout <= 0) return;

        // Yields first and ignores an interrupted sleep.
        Thread.yield();

        try {
            Thread.sleep(timeout);
        } catch (Throwable t) {
        }
    }


    /**
     * Returns the specified resource as an array of bytes.
     */
    public static final byte[] readResource(int i) {
        try {
            // The resource name is "/" plus the decimal index. A missing resource gives a null
            // stream, and the resulting exception returns null.
            InputStream is = canvas.midlet.getClass().getResourceAsStream("/" + i);
            byte b[] = new byte[500];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int count;
            // Copies in blocks of up to 500 bytes until read reports no more data.
            while((count = is.read(b)) > 0) {
                bytes.write(b, 0, count);
            }
            is.close();
            return bytes.toByteArray();
        } catch (Throwable t) {
            return null;
        }
    }

    public static final int readShort(InputStream is) throws Exception {
        // Little-endian unsigned 16 bits: bytes 0x34, 0x12 give 0x1234.
        return is.read() + (is.read() << 8);     // low + high << 8
    }

    /**
     * Returns the specified resource as an array of arrays of bytes.
     */
    public static final byte[][] readResourceChunks(int i) {
        try {
            InputStream is;
            int numByteArrays;
            byte b[];
            byte bb[][];
            // Layout: a 16-bit chunk count, then for each chunk a 16-bit length followed by that
            // many bytes.
            bb = new byte[numByteArrays = readShort(is = canvas.midlet.getClass().getResourceAsStream("/" + i))][];
            for (int n = 0; n < numByteArrays; n++) {
                int length = readShort(is);
                b = bb[n] = new byte[length];
                for (int j = 0; j < length; j++) {
                    b[j] = (byte)is.read();
                }
            }
            is.close();
            return bb;
        } catch (Throwable t) {
            return null;
        }
    }


    public static final void tileImage(Graphics g, Image img, int x, int y, int width, int height) {
        // clipRect narrows the current clip; the resetClip at the end restores the full screen,
        // not the earlier clip.
        g.clipRect(x, y, width, height);
        int w = img.getWidth();
        int h = img.getHeight();
        // width and height become the right and bottom edges.
        width += x;
        height += y;
        // Snapping the start down to a multiple of the tile size keeps tiles on a screen-wide
        // grid: x=13 with w=8 puts the first tile at 8, clipped.
        x -= (x % w);
        y -= (y % h);
        for (int i = x; i < width; i += w) {
            for (int j = y; j < height; j += h) {
                g.drawImage(img, i, j, Graphics.LEFT | Graphics.TOP);
            }
        }
        resetClip(g);
    }

    public static final void fillStripes(Graphics g, int x, int y, int width, int height, int colorA, int colorB, int colorC, int inset[]) {
        g.setColor(colorA);
        for (int i = 0; inset != null && i < inset.length; i++) {
            // Row i is inset inset[i] px on each side to shape the top corners. For {3, 1, 1},
            // rows 0-2 are inset 3, 1, 1, and the fill is solid from row 3.
            g.fillRect(x + inset[i], y + i, width - inset[i] * 2, 1);
        }

        int rows = (inset != null ? inset.length : 0);
        g.fillRect(x, y + rows, width, height - rows);
    }

    public static final void drawFrame(Graphics g, int x, int y, int width, int height, int type) {
        // The frame is drawn 2 px taller than asked. In type, bits 0-1 pick a 12-px column group
        // of image 6, and bits 2-3, 4-5, 6-7 and 8-9 pick a 12-px row for the top-left, top-right,
        // bottom-left and bottom-right corners. A type of exactly 1024 skips the background.
        height += 2;
        int colorTable = type & 0x3;
        Image imgFrame = ImageCache.loadImage(6);
        resetClip(g);

        int shift = colorTable * 12;
        int w = 12;
        // Corners take half of the 12-px cell, so 6 px, or less when the frame is under 12 px.
        // cornerEdge and cornerRim are the rest of the cell, so the right and bottom corners come
        // from the far side of the cell.
        int cornerWidth = Math.min(width, 12) / 2;
        int cornerEdge = 12 - cornerWidth;
        int cornerHeight = Math.min(height, 12) / 2;
        int cornerRim = 12 - cornerHeight;
        int innerWidth = width - 12;
        int innerHeight = height - 12;

        // Paint background
        if (type != 1024) {
            if (colorTable == 2) {
                // Column group 2 gets a flat fill with a shaped top instead of tiles.
                fillStripes(g, x + 1, y + 1, width - 2, height - 2, 0x4A6DBD, 0x62BFE5, 0x1, new int[] {3, 1, 1});
            } else {
                if (innerWidth > 0 && innerHeight > 0) {
                    // 8x8 tiles taken from image pixel (shift+2, 2) cover x+6 to x+width-6. The
                    // loops run while the remainder is >= 0, so the last tile can be 0 wide and
                    // draw nothing.
                    for (int hh = innerHeight, yOffset = y + 6; hh >= 0; hh -= 8, yOffset += 8) {
                        int tileHeight = Math.min(8, hh);
                        int xOffset = x + 6;
                        for (int ww = innerWidth; ww >= 0; ww -= 8, xOffset += 8) {
                            int tileWidth = Math.min(8, ww);
                            g.setClip(xOffset, yOffset, tileWidth, tileHeight);
                            g.drawImage(imgFrame, xOffset - shift - 2, yOffset - 0 - 2, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
        }

        // Paint corners
        g.setClip(x, y, cornerWidth, cornerHeight);
        // Each corner is drawn by clipping to its area and placing the image so that the chosen
        // cell lands there.
        g.drawImage(imgFrame, x - shift, y - 0 - ((type >> 2) & 0x3) * w, Graphics.LEFT | Graphics.TOP);

        g.setClip(x + width - cornerEdge, y, cornerEdge, cornerHeight);
        g.drawImage(imgFrame, x + width - shift - w, y - 0 - ((type >> 4) & 0x3) * w, Graphics.LEFT | Graphics.TOP);

        g.setClip(x, y + height - cornerRim, cornerWidth, cornerRim);
        g.drawImage(imgFrame, x - shift, y + height - 0 - w - ((type >> 6) & 0x3) * w, Graphics.LEFT | Graphics.TOP);

        g.setClip(x + width - cornerEdge, y + height - cornerRim, cornerEdge, cornerRim);
        g.drawImage(imgFrame, x + width - shift - w, y + height - 0 - w - ((type >> 8) & 0x3) * w, Graphics.LEFT | Graphics.TOP);

        // Paint top and bottom edges
        for (int i = 0; i < innerWidth; i += 6) {
            int tileWidth = Math.min(innerWidth - i, 6);
            int xOffset = x + i + cornerWidth;
            g.setClip(xOffset, y, tileWidth, cornerHeight);
            int imgX = xOffset - shift - 2;
            g.drawImage(imgFrame, imgX, y - 0, Graphics.LEFT | Graphics.TOP);

            g.setClip(xOffset, y + height - cornerRim, tileWidth, cornerRim);
            g.drawImage(imgFrame, imgX, y + height - 0 - 12, Graphics.LEFT | Graphics.TOP);
        }

        // Paint left and right edges
        for (int i = 0; i < innerHeight; i += 6) {
            int tileHeight = Math.min(innerHeight - i, 6);
            int yOffset = y + i + cornerHeight;
            g.setClip(x, yOffset, cornerWidth, tileHeight);
            int imgY = yOffset - 0 - 2;
            g.drawImage(imgFrame, x - shift, imgY, Graphics.LEFT | Graphics.TOP);

            g.setClip(x + width - cornerEdge, yOffset, cornerEdge, tileHeight);
            g.drawImage(imgFrame, x + width - shift - 12, imgY, Graphics.LEFT | Graphics.TOP);
        }
    }


    /*-------------------------------------------------------------------------
     * Arithmetic
     */

    public static final int nextIndex(int index, int length) {
        // Wraps around: nextIndex(4, 5) is 0, and prevIndex(0, 5) is 4.
        return ((index + 1) >= length) ? 0 : (index + 1);
    }

    public static final int prevIndex(int index, int length) {
        return (index == 0) ? (length - 1) : (index - 1);
    }

    /**
     * @return step (-1, 0 or +1) along one axis for the direction code n
     */
    public static final int direction(int n) {
        // With bit 0 clear the step is 0; with bit 0 set, bit 1 picks the sign: 1 gives -1 and 3
        // gives +1.
        return (n & 0x1) * ((n & 0x2) - 1);
    }

    /**
     * @return 0 or +/- 1
     */
    public static final int signum(int n) {
        return (n > 0) ? 1 : (n == 0) ? 0 : -1;
    }

    /**
     * @return (dx * dx + dy * dy)
     */
    public static final int lengthSquared(int dx, int dy) {
        return dx * dx + dy * dy;
    }


    public static final void drawBackground(Graphics g) {
        resetClip(g);

        // Fill the area around the 150x150 box
        g.setColor(0xDECD0E);
        // Four fills surround the 150x150 box at (45, 91) and leave it untouched; 195 and 241 are
        // its right and bottom edges.
        g.fillRect(0, 0, canvas.screenWidth, 91);
        g.fillRect(0, 91, 45, 150);
        g.fillRect(195, 91, canvas.screenWidth - 195, 150);
        g.fillRect(0, 241, canvas.screenWidth, canvas.screenHeight - 91 - 150);

        g.setColor(0x7C7308);
        // A dark outline one pixel up-left and a light one one pixel down-right, then black on the
        // box edge.
        g.drawRect(44, 90, 151, 151);
        g.setColor(0xF0E88F);
        g.drawRect(45, 91, 151, 151);
        g.setColor(0);
        g.drawRect(45, 91, 150, 150);

        g.setColor(0xFFFFFF);
        // The circle is centred on the box centre (45+75, 91+75), with a radius of one tenth of
        // the screen width.
        int circX = 120;
        int circY = 166;
        int circR = canvas.screenWidth / 10;
        g.drawArc(circX - circR, circY - circR, circR * 2, circR * 2, 0, 360);

        // Draw corner marks
        int w = circR * 2;
        int i = 8;

        // Two passes, white at 8 px in and then grey at 9 px, each drawing 8 bars. In k, bit 0
        // picks left or right, bit 1 picks top or bottom, and bit 2 makes a bar w wide and 1 tall
        // instead of 1 wide and w tall, so each corner gets two bars.
        for (int n = 0; n < 2; n++) {
            g.setColor((n == 0) ? 0xFFFFFF : 0xC8C8C8);
            for (int k = 0; k < 8; k++) {
                boolean vert = (k & 0x4) != 0;
                int px = 45 + (((k & 0x1) != 0) ? i : (150 - i - (vert ? w : 0)));
                int py = 91 + (((k & 0x2) != 0) ? i : (150 - i - (vert ? 0 : w)));
                int dx = vert ? w : 1;
                int dy = vert ? 1 : w;
                g.fillRect(px, py, dx, dy);
            }
            i++;
        }
    }


    public static final void drawFrameBackground(Graphics g) {
        resetClip(g);

        // Fill the area around the 150x150 box
        g.setColor(0x2F4608);
        g.fillRect(0, 0, canvas.screenWidth, 91);
        g.fillRect(0, 91, 45, 150);
        g.fillRect(195, 91, canvas.screenWidth - 195, 150);
        g.fillRect(0, 241, canvas.screenWidth, canvas.screenHeight - 91 - 150);

        // Draw frame
        for (int n = 0; n < 4; n++) {
            g.setColor((n == 0) ? 0x9E9E9E : 0xFFFFFF);
            g.drawRect(45 - n, 91 - n, 150 + n * 2, 150 + n * 2);
        }
    }


    /**
     * @param n resource string ID
     */
    public static final int drawIconText(Graphics g, int n, int x, int y, int icon) {
        int iconWidth = 0;
        // When g is null, nothing is drawn and only the width is returned.
        String s = TextResources.formatCode(n);

        if (icon >= 0) {
            if (g != null) {
                ClipStack.pushClip(g);
                // The icon is centred vertically on y+9 and drawn inside a pushed clip, so the
                // sprite's clip changes are undone.
                SpriteTable.drawFrameAligned(g, icon, x, y + 5 + 4, Graphics.LEFT | Graphics.VCENTER);
                ClipStack.popClip(g);
            }
            iconWidth = SpriteTable.getFrameWidth(icon) + 2;
        }
        if (g != null) {
            // Amounts: red when above the funds, else green
            g.setColor((icon >= 0 && icon != 164) ? 0xFFFFFF : (n > GameWorld.funds ? 0xFF8080 : 0x80FF80));
            GameFont.bodyFont.drawText(g, s, x + iconWidth, y, Graphics.LEFT | Graphics.TOP);
        }
        return iconWidth + GameFont.bodyFont.stringWidth(s);
    }


    /**
     * @param progress [0 ... 100]
     */
    public static final void drawProgressBar(Graphics g, int x, int y, int width, int height, int progress) {
        resetClip(g);
        // Example: width 104 and progress 50 give 100*50/100 + 1 = 51 px; progress 0 still fills 1
        // px.
        int w = (width - 2 - 2) * progress / 100;
        w += 1;

        // Pass i=1 draws a dark outline and fill offset by one pixel as a shadow. Pass 0 draws the
        // outline and the level-coloured fill on top.
        for (int i = 1; i >= 0; i--) {
            g.setColor((i == 0) ? 0xCDB24F : 0x3C7392);
            g.drawRect(x + i, y + i, width, height);

            if (i == 0) {
                GraphicsUtil.setLevelColor(g, progress);
            }
            g.fillRect(x + i + 2, y + i + 2, w, height - 2 - 1);
        }
    }

    public static final void drawBar(Graphics g, int x, int y, int width, int height, int progress) {
        // Example: width 40 gives 1 px for progress 0 and 40 px for progress 150.
        int w = clamp(1, width * progress / 100, width);
        resetClip(g);
        g.setColor(0);
        // Black border, one pixel wide, around the bar.
        g.fillRect(x - 1, y - 1, width + 1 + 1, height + 1 + 1);
        GraphicsUtil.setLevelColor(g, progress);
        g.fillRect(x, y, w, height);
    }

    /**
     * Sets risk color
     */
    public static final void setLevelColor(Graphics g, int n) {
        // Up to 30 is red, 31 to 70 is yellow, and above 70 is green.
        g.setColor((n <= 30) ? 0xE71414 : (n <= 70) ? 0xF8E515 : 0x0FB11B);
    }


    /**
     * Halves each 8-bit channel of n if dim is set.
     */
    public static final int dimColor(int n, boolean dim) {
        // The masks keep each shifted channel from spilling into the one below: 0xFF8040 gives
        // 0x7F4020. Bits above 24 are dropped.
        return dim ? ((int)(((n & 0xFF) >> 1) & 0xFF) | (((n & 0xFF00) >> 1) & 0xFF00) | (((n & 0xFF0000) >> 1) & 0xFF0000)) : n;
    }


    public static final void drawSelectionBox(Graphics g, int x, int y, int wCircle, int hCircle) {
        Image imgSelection = ImageCache.loadImage(7);
        // Image 7 is tiled inside a one-pixel border.
        tileImage(g, imgSelection, x + 1, y + 1, wCircle - 2, hCircle - 2);

        g.setColor(0xFFFF00);
        // tileImage reset the clip to the full screen, so applyClip limits the outline to the
        // panel area.
        GraphicsUtil.applyClip(g);
        g.drawRoundRect(x, y, wCircle - 1, hCircle - 1, 4, 4);
    }
}
