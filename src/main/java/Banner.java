/*
 * Shows one message at a time in a 21-pixel strip under the title bar. show accepts text only when
 * none is pending. tick is skipped while the canvas has an overlay; otherwise it counts
 * slideOffset from -21 up to 21, scrolls wide text left 3 pixels a step to targetX, then counts
 * slideOffset back to -21 and drops the text.
 */
import javax.microedition.lcdui.Graphics;

public final class Banner {

    public static String text;
    public static int slideOffset;
    public static int textX;
    public static int targetX;
    public static boolean sliding;

    public static final boolean isIdle()
    {
        return text == null;
    }

    public static final void paint(Graphics g)
    {
        GraphicsUtil.resetClip(g);
        // Positive offsets clamp to 0, so the text rests in place while the counter keeps
        // climbing.
        int i = Math.min(slideOffset, 0);
        int y = TitleBar.getHeight() + 0;
        g.setColor(0x13D69);
        g.fillRect(0, y, canvas.screenWidth, 21);
        g.setColor(0xEEEEBB);
        g.fillRect(0, y + 21, canvas.screenWidth + 2, 1);
        if(text != null)
        {
            g.setColor(0xffffff);
            GameFont.bodyFont.drawText(g, text, textX, TitleBar.getHeight() + i + 1, 20);
        }
    }

    public static final boolean show(String s)
    {
        if(text != null)
        {
            return false;
        }
        text = s;
        int w = GameFont.bodyFont.stringWidth(text);
        // Example: a 100-pixel message on a 176-pixel screen starts and ends at x 39. Wider text
        // starts at 2 and stops with its right end 2 pixels inside the screen.
        if(w < canvas.screenWidth)
        {
            textX = targetX = (canvas.screenWidth - w) / 2 + 1;
        } else
        {
            textX = 2;
            targetX = -(w - canvas.screenWidth) - 2;
        }
        slideOffset = -21;
        sliding = true;
        return true;
    }

    public static final void stopSlide()
    {
        // This ends both the scroll and the count-up, so the next ticks slide the text out.
        targetX = textX;
        sliding = false;
    }

    public static final void clear()
    {
        text = null;
    }

    public static final void tick()
    {
        if(canvas.hasOverlay())
        {
            return;
        }
        if(text == null)
        {
            return;
        }
        if(sliding)
        {
            slideOffset++;
            if(slideOffset >= 21)
            {
                sliding = false;
            }
        } else
        if(textX > targetX)
        {
            textX -= 3;
        } else
        {
            slideOffset--;
            if(slideOffset <= -21)
            {
                text = null;
            }
        }
    }
}
