/*
 * Keeps Graphics clip rectangles on a fixed five-level stack so drawing code can narrow the clip
 * and restore it later. applyClip resets to the saved top clip before intersecting, so repeated
 * calls don't narrow cumulatively. restoreClip restores the top clip without discarding it, while
 * popClip restores it and then discards it.
 */
import javax.microedition.lcdui.Graphics;

public final class ClipStack
{

    /**
     * Each entry is {x, y, width, height} and clipDepth counts saved entries. initClipStack must
     * run before the first push, and pushes must not nest deeper than five.
     */
    public static int clipStack[][];
    public static int clipDepth;

    public static final void initClipStack()
    {
        clipStack = new int[5][4];
    }

    public static final void pushClip(Graphics g)
    {
        int clip[];
        (clip = clipStack[clipDepth++])[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
    }

    public static final void applyClip(Graphics g, int x, int y, int width, int height)
    {
        int clip[] = clipStack[clipDepth - 1];
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        g.clipRect(x, y, width, height);
    }

    public static final void popClip(Graphics g)
    {
        restoreClip(g);
        clipDepth--;
    }

    public static final void restoreClip(Graphics g)
    {
        int clip[] = clipStack[clipDepth - 1];
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
}
