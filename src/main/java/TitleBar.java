/*
 * Draws the top bar and keeps its state: a title set through setTitle, a cached barHeight written
 * by paint and read by the painting helpers, and shownFunds, which updateShownFunds eases toward
 * GameWorld.funds one call at a time. The bar shows when a title is set or canvas.screenState is
 * 4. A title takes priority and scrolls across the bar; otherwise, on screen 4, paintInfo lays out
 * the current day on the left, the funds figure on the right and a progress bar between them,
 * separated by dotted dividers.
 */
import javax.microedition.lcdui.Graphics;

public final class TitleBar {

    /* ---- State ---- */

    public static String title;
    public static int barHeight;
    /**
     * Displayed funds value, which lags GameWorld.funds while updateShownFunds eases it.
     */
    public static int shownFunds;

    /* ---- Setters ---- */

    public static final void setTitle(String newTitle)
    {
        // Compares references, so scrolling restarts only when a different String object is set.
        if (title != newTitle) {
            title = newTitle;
            canvas.resetScroll(0);
        }
    }

    /* ---- Rendering ---- */

    public static final void paint(Graphics g)
    {
        if (!isVisible()) {
            return;
        }
        barHeight = getHeight();
        GraphicsUtil.resetClip(g);
        GraphicsUtil.fillStripes(g, 0, 0, canvas.screenWidth, barHeight,
                      0x62BFE5, 0x4A6DBD, 1, null);
        g.setColor(0xEEEEBB);
        g.fillRect(0, barHeight, canvas.screenWidth, 1);

        // A title replaces the info layout entirely.
        if (title != null) {
            paintTitleText(g);
            return;
        }
        if (canvas.screenState == 4) {
            paintInfo(g);
        }
    }

    public static final void paintTitleText(Graphics g)
    {
        int edgeOffset = canvas.screenWidth;

        // Mode 3: blinking left/right arrows
        if (ItemMenu2.isActive() && ItemMenu2.mode == 3) {
            // Arrows appear only on blink frames, and 18 px is kept free at the edges for them.
            if (canvas.blinkPhase) {
                int cy = (barHeight + 1) / 2;
                SpriteTable.drawFrame(g, 371, 5, cy);
                SpriteTable.drawFrame(g, 370, canvas.screenWidth - 5, cy);
            }
            edgeOffset -= 18;
        }

        // Centres the text vertically in the fixed 20 px bar height that getHeight reports.
        canvas.drawScrollingText(g, title, 0, canvas.centerX,
                    (20 - GameFont.titleFont.getLineHeight()) / 2,
                    edgeOffset, true);
    }

    public static final void paintInfo(Graphics g)
    {
        int textY = (getHeight() + 1
                     - GameFont.labelFont.getLineHeight()) / 2;

        /* ---- Left: wave counter ---- */
        SpriteTable.drawFrame(g, 163, 9, barHeight / 2);
        GraphicsUtil.resetClip(g);

        g.setColor(0xffffff);
        TextResources.appendInt(GameWorld.currentDay());
        String waveStr = TextResources.getText(180);
        GameFont.labelFont.drawText(g, waveStr, 19, textY, 20);

        // The first divider sits 4 px after the day text, which starts at x 19.
        int labelEnd = 23 + GameFont.labelFont.stringWidth(waveStr);
        paintStripes(g, labelEnd, 0, barHeight, 0xEEEEBB);

        /* ---- Right: funds ---- */
        boolean gameActive = (GameWorld.levelIndex >= 0);
        String fundsStr = gameActive
            ? TextResources.formatCode(Math.max(shownFunds, 0))
            : TextResources.getString(181);
        int fundsW = GameFont.labelFont.stringWidth(fundsStr);

        // Funds block width is text plus 17 px for the icon and a 4 px gap; when a level is active
        // and that exceeds centerX, the icon is dropped and 4 px margins are used instead.
        int stripePad = 17 + fundsW + 4;
        int iconOffset = (gameActive && stripePad > canvas.centerX) ? 0 : 1;

        if (iconOffset == 0) {
            stripePad = 4 + fundsW + 4;
        }

        int fundsLeft = canvas.screenWidth - stripePad;

        paintStripes(g, fundsLeft, 0, barHeight, 0xEEEEBB);
        int textX = fundsLeft + 4;

        if (iconOffset != 0) {
            SpriteTable.drawFrame(g, 164, textX + 4, barHeight / 2);
            GraphicsUtil.resetClip(g);
            textX += 13;
        }

        int textOffset = 0;
        // While shownFunds is catching up, falling funds are drawn reddish one pixel lower and
        // rising funds greenish one pixel higher.
        if (shownFunds != GameWorld.funds
            && GameWorld.levelIndex >= 0) {
            if (shownFunds > GameWorld.funds) {
                g.setColor(0xFF8080);
                textOffset += 1;
            } else {
                g.setColor(0x80FF80);
                textOffset -= 1;
            }
        } else {
            g.setColor(0xffffff);
        }
        GameFont.labelFont.drawText(g, fundsStr,
            textX, textY + textOffset, 20);

      /* ---- Center: progress bar ---- */
        int halfWidth = (GameWorld.visitorHappiness
                       + GameWorld.averageRating()) / 2;
        // The bar fills the space between the two dividers with 4 px on each side, and its value
        // is the mean of visitorHappiness and averageRating.
        int barX = labelEnd + 4;
        int barW = fundsLeft - labelEnd - 8;
        int barY = (barHeight - 12) / 2;
        paintProgress(g, barX, barY, barW, halfWidth);
    }

    /* ---- Progress Bar ---- */

    public static final void paintProgress(Graphics g,
                                           int x, int y,
                                           int width, int percentage)
    {
        // Frame 168 for 30 or less, frame 169 for anything higher.
        int stateFrame = (percentage <= 30) ? 168
                       : (percentage <= 70) ? 169 : 169;
        int iconOffset = 0;

        // The icon is drawn only when the bar is wider than 40 px, and then takes 15 px from its
        // left end.
        if (width > 40) {
        GraphicsUtil.resetClip(g);
            SpriteTable.drawFrameAligned(g, stateFrame, x, y, 20);
            iconOffset = 15;
            x     += iconOffset;
            width -= iconOffset;
        }

        y += 2;
        GraphicsUtil.resetClip(g);
        GraphicsUtil.drawProgressBar(g, x, y, width, 8, percentage);
    }

    /* ---- Dotted vertical divider ---- */

    public static final void paintStripes(Graphics g,
                                          int x, int y,
                                          int h, int color)
    {
        g.setColor(color);
        // One dot every second row from the bottom up; a 20 px height gives 10 dots at rows 19, 17
        // and so on down to 1.
        int row = h;
        while (row > 0) {
            g.fillRect(x, y + row - 1, 1, 1);
            row -= 2;
        }
    }

    /* ---- Funds display easing ---- */

    public static final void updateShownFunds()
    {
        // Halves the gap each call and snaps once half the gap truncates to 0; from 0 toward 100
        // it goes 50, 75, 87, 93, 96, 98, 99, 100.
        if (shownFunds != GameWorld.funds) {
            int diff = GameWorld.funds - shownFunds;
            int step = diff / 2;
            if (step == 0) {
                shownFunds = GameWorld.funds;
            } else {
                shownFunds += step;
            }
        }
    }

    /* ---- Visibility Queries ---- */

    public static final int getHeight()
    {
        // A fixed 20 px while visible, 0 when hidden.
        if (!isVisible()) return 0;
        return 20;
    }

    public static final boolean isVisible()
    {
        return (title != null || canvas.screenState == 4);
    }
}
