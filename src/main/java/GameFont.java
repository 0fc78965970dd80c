/*
 * Wraps a MIDP Font with extra line spacing and a drawString helper that supports vertical
 * centering. initFonts builds two shared instances: proportional bold small for title and header,
 * and proportional plain small for body, small and label text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameFont
{

    public static GameFont titleFont;
    public static GameFont headerFont;
    public static GameFont bodyFont;
    public static GameFont smallFont;
    public static GameFont labelFont;
    public Font font;
    public int spacing;
    public int height;

    public static final void initFonts()
    {
        titleFont = headerFont = new GameFont(0x49, 0);
        GameFont shared = new GameFont(0x48, 0);
        labelFont = shared;
        smallFont = shared;
        bodyFont = shared;
    }

    // Style bits: face in 0x60, style in 0x07, size in 0x18.
    public GameFont(int style, int spacing)
    {
        font = Font.getFont(style & 0x60, style & 7, style & 0x18);
        this.spacing = spacing;
        height = font.getHeight();
    }

    public final int getLineHeight()
    {
        return height + spacing;
    }

    public final int charWidth(char c)
    {
        return font.charWidth(c);
    }

    public final int stringWidth(String s)
    {
        if(s != null)
            return font.stringWidth(s);
        else
            return 0;
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        if(s == null)
            return;
        // Half the spacing goes above the text, centering it within getLineHeight.
        y += spacing / 2;
        g.setFont(font);
        // VCENTER (2) is not a valid text anchor for drawString, so it is emulated: y moves up
        // half the font height, and the anchor keeps its horizontal bits (mask 0xd) with TOP set.
        // For example, height 14, y 100 and HCENTER|VCENTER give anchor 0x11 and drawing at y 95.
        if((anchor & 2) != 0)
        {
            y -= height / 2;
            anchor = anchor & 0xd | 0x10;
        }
        g.drawString(s, x, y + 2, anchor);
    }

    /**
     * The color stays set on g afterwards, and the unused argument is ignored.
     */
    public final void drawTextColored(Graphics g, String s, int x, int y, int color, int unused, int anchor)
    {
        if(s == null)
            return;
        g.setColor(color);
        drawText(g, s, x, y, anchor);
    }
}
