/*
 * Keeps a single framed label. showToastFor sizes it from labelFont and positions it, and
 * paintToast draws it once its delay has passed and while no Dialog2 is visible. clearToast
 * removes it, and each new call replaces the previous toast.
 */
import javax.microedition.lcdui.Graphics;

public final class Toast {

    public static long showTime;
    public static String text;
    public static int x;
    public static int y;
    public static int width;
    public static int height;

    public static final void showToast(String s, int i, int j, int k)
    {
        // Uses a default delay of 100 ms before the toast appears.
        showToastFor(s, i, j, k, 100, 50000);
    }

    /**
     * l is a delay: paintToast draws nothing until showTime passes. Bit 8 in k anchors the right
     * edge at i, and x is clamped onto the screen.
     */
    public static final void showToastFor(String s, int i, int j, int k, int l, int i1)
    {
        showTime = System.currentTimeMillis() + l;
        text = s;
        // Adds 3 pixels of padding on each side, matching the text offset in paintToast.
        width = GameFont.labelFont.stringWidth(text) + 6;
        height = GameFont.labelFont.getLineHeight() + 6;
        if((k & 8) != 0)
        {
            i -= width;
        }
        // Example: a 60-pixel toast on a 176-pixel screen gets an x between 0 and 116.
        x = GraphicsUtil.clamp(0, i, canvas.screenWidth - width);
        y = j;
    }

    public static final void clearToast()
    {
        text = null;
    }

    public static final void paintToast(Graphics g)
    {
        if(text == null)
        {
            return;
        }
        if(showTime > System.currentTimeMillis())
        {
            return;
        }
        if(Dialog2.isVisible())
        {
            return;
        } else
        {
            GraphicsUtil.drawFrame(g, x, y, width, height, 3);
            g.setColor(0xffffff);
            GraphicsUtil.resetClip(g);
            GameFont.labelFont.drawText(g, text, x + 3, y + 3, 20);
            return;
        }
    }
}
