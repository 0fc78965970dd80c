/*
 * Shows a modal message panel whose whole state lives in static fields, with a non-null lines
 * array meaning the panel is open. paint, update, handleKey, activate and scroll do nothing while
 * lines is null, and reset sets it back to null. show and showItem both go through open, which
 * wraps the message to the panel width that GraphicsUtil.initPanel computes. paint clamps
 * scrollPos and draws only the lines in view, update scrolls type 2 dialogs by itself and closes
 * them at the end, and handleKey and scroll take input while the panel is shown.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog {

    /**
     * Type passed to open: 2 makes the text scroll by itself and close once it has passed, and 3
     * (unit info) reserves 57 px at the top and turns off vertical centering.
     */
    public static int type;
    public static String lines[];
    public static String title;

    public static int totalHeight;     // total pixel height of text (incl. spacing)
    public static int lineHeight;
    /**
     * Pixels of text scrolled above the panel top; a negative value pushes the text down.
     */
    public static int scrollPos;
    public static boolean scrollable;  // text scrolls by itself

    public static int topY;            // y offset of the 1st line
    public static int align;
    public static int unit;            // unit kind shown with an icon, or -1


    public static final void reset() {
        lines = null;
        title = null;
        TitleBar.setTitle(null);
        canvas.refreshInput();
    }


    public static final void showItem(Unit item) {
        if (item == null) return;

        // Each unit kind owns 9 consecutive entries in LevelData.kindInfo. Entry +3 holds the
        // name string ID and +7 the description ID.
        int unitOfs = 9 * item.kind;
        String name = TextResources.getString(LevelData.kindInfo[unitOfs + 3]);
        String desc = TextResources.getString(LevelData.kindInfo[unitOfs + 7]);
        unit = item.kind;
        open(TextResources.getString(79),
                new StringBuffer(String.valueOf(name)).append('\n').append(desc).toString(),
                3);
        // open never sets align, so it has to be set after open: unit info is left-aligned, while
        // show centres.
        align = Graphics.LEFT | Graphics.TOP;
    }


    public static final void show(String s0, String s1, int dt) {
        // -1 stops paint from drawing a unit icon.
        unit = -1;
        open(s0, s1, dt);
        align = Graphics.HCENTER | Graphics.TOP;
    }

    /**
     * @param   s0 title String
     * @param   s1 message String
     */
    public static final void open(String s0, String s1, int dt) {
        title = s0;
        type = dt;
        scrollable = (dt == 2);
        // With a null Graphics, this only recomputes the panel metrics, which wrapLines needs for
        // clipWidth; the wrap width leaves 3 px on each side.
        GraphicsUtil.initPanel(null);
        lines = GraphicsUtil.wrapLines(s1, GameFont.bodyFont, GraphicsUtil.clipWidth - 3 - 3, null);
        lineHeight = GameFont.bodyFont.getLineHeight();
        topY = (dt == 3) ? 57 : 0;
        // Example: type 3, 10 lines of 12 px gives 57 + 120 + 2 = 179.
        totalHeight = topY + lines.length * lineHeight + 1 + 1;
        // Starts below the panel. paint clamps this to -clipHeight/2 for scrolling text, or to 0
        // otherwise.
        scrollPos = -canvas.contentHeight;
        canvas.refreshInput();
        // Makes the next paint redraw the panel frame into the back buffer.
        canvas.flashFrames = 1;
    }

    public static final void paint(Graphics g) {
        if (lines == null) return;

        if (canvas.flashFrames > 0) {
            GraphicsUtil.initPanel(canvas.backGraphics);
        }
        canvas.drawBackdrop(g);

        if (scrollable) {
            scrollPos = Math.max(-GraphicsUtil.clipHeight / 2, Math.min(scrollPos, totalHeight));
        } else {
            // Fixed text, for example clipHeight 200 and totalHeight 179: min(pos, -21) is then
            // raised to 0.
            scrollPos = Math.max(0, Math.min(scrollPos, totalHeight - GraphicsUtil.clipHeight));
        }

        int scrollX = GraphicsUtil.drawScrollbar(g, GraphicsUtil.clipX + GraphicsUtil.clipWidth, GraphicsUtil.clipY, GraphicsUtil.clipHeight, scrollPos, totalHeight);
        // Centred text is shifted left by the scrollbar width that drawScrollbar returned.
        int x = ((align & Graphics.LEFT) != 0) ? GraphicsUtil.clipX : (canvas.centerX - scrollX);
        int y = GraphicsUtil.clipY - scrollPos;

        // Text that fits is centred vertically, except for unit info, which keeps its icon layout.
        if (totalHeight <= GraphicsUtil.clipHeight && type != 3) {
            y = GraphicsUtil.clipY + (GraphicsUtil.clipHeight - totalHeight) / 2;
        }

        // Draw unit icon
        if (unit >= 0) {
            // Drawn at the panel top before y is advanced by topY, so the icon sits in the
            // reserved area.
            ItemMenu2.drawIconTile(g, x + 2, y + 1, 54, LevelData.kindInfo, unit * 9, true);
        }
        y += topY;

        for (int i = 0; i < lines.length; i++) {
            // Stops at the first line below the panel and skips lines above it.
            if (y > GraphicsUtil.clipY + GraphicsUtil.clipHeight) break;

            if (y >= GraphicsUtil.clipY - lineHeight) {
                g.setClip(GraphicsUtil.clipX, GraphicsUtil.clipY, GraphicsUtil.clipWidth, GraphicsUtil.clipHeight + 1 + 1);

                if (lines[i] != null && lines[i].length() != 0) {
                    g.setColor(0xFFFFFF);
                    GameFont.bodyFont.drawText(g, lines[i], x + 2, y + 1, align);
                }
            }
            y += lineHeight;
        }
    }

    public static final void update() {
        if (lines == null) return;

        // Advances 3 px per update only while no action is held; past the end, it closes through
        // the same path as key 11.
        if (scrollable && canvas.actionMask == 0) {
            if ((scrollPos += 3) > totalHeight) {
                handleKey(11);
            }
        }
    }


    public static final boolean handleKey(int keys) {
        if (lines == null) return false;

        // Keys 11 and 2 close the panel; any other key is still taken (true) while it is open.
        if (keys == 11 || keys == 2) {
            reset();
        }
        return true;
    }

    public static final boolean activate() {
        if (lines == null) return false;

        TitleBar.setTitle(title);
        SoftKeyBar.setSoftKeys(2048);
        return true;
    }

    public static final boolean scroll() {
        if (lines == null) return false;

        // Masks 4 and 8 move one line, and masks 1 and 2 move one page.
        if (canvas.actionMask == 4) {
            scrollPos -= GameFont.bodyFont.getLineHeight();
        }
        if (canvas.actionMask == 8) {
            scrollPos += GameFont.bodyFont.getLineHeight();
        }
        if (canvas.actionMask == 1) {
            scrollPos -= canvas.contentHeight;
        }
        if (canvas.actionMask == 2) {
            scrollPos += canvas.contentHeight;
        }
        return true;
    }

    public static final boolean isVisible() {
        return (lines != null);
    }

    public static final boolean onKeyHeld(int i) {
        return scroll();
    }
}
