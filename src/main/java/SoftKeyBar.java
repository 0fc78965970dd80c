/*
 * Maps a soft key mask to two on-screen labels and routes the hardware soft keys and the fire
 * action to them. setSoftKeys splits the mask between a left and a right slot and caches it in
 * currentKey, paint draws each filled slot's text in the bottom corners, and handleKey passes a
 * slot's code to canvas.dispatchKey. init must run first, since paint and handleKey read
 * softKeyCodes without a null check.
 */
import javax.microedition.lcdui.Graphics;

public final class SoftKeyBar {

    /* ---- Initialization ---- */

    public static int[] softKeyCodes;
    public static int   currentKey;

    public static final void init()
    {
        // Both slots empty; currentKey -1 makes the next setSoftKeys call recompute.
        softKeyCodes = new int[]{-1, -1};
        currentKey   = -1;
    }

    /* ---- Layout ---- */

    public static final int getHeight()
    {
        return GameFont.labelFont.getLineHeight() + 2;
    }

    /* ---- Key Code Management ---- */

    public static final void setSoftKeys(int keyMask)
    {
        if (keyMask == currentKey || softKeyCodes == null) {
            return;
        }
        currentKey = keyMask;
        for (int slot = 0; slot < 2; slot++) {
            // Each slot keeps only its own bits of the mask; mask 12 leaves bit 3 for the left
            // slot and bit 2 for the right, mask 24 leaves bit 3 left and bit 4 right.
            int bits    = currentKey & (slot == 0 ? 0x7FEEBA9 : 0xF8011456);
            softKeyCodes[slot] = GraphicsUtil.lowestSetBit(bits);
        }
        // A right-slot code of 16 is moved to the left and the left code moves right.
        if (softKeyCodes[1] == 16) {
            softKeyCodes[1] = softKeyCodes[0];
            softKeyCodes[0] = 16;
        }
    }

    /* ---- Rendering ---- */

    public static final void paint(Graphics g)
    {
        if (canvas.screenState >= 3) {
            GraphicsUtil.resetClip(g);
            int h       = getHeight();
            int bodyTop = canvas.screenHeight - h;
            GraphicsUtil.fillStripes(g, 0, bodyTop, canvas.screenWidth, h, 0x4A6DBD, 0x62BFE5, 1, null);
            g.setColor(0xEEEEBB);
            g.fillRect(0, bodyTop - 1, canvas.screenWidth, 1);
        }

        for (int slot = 0; slot < 2; slot++) {
            if (softKeyCodes[slot] < 0) continue;

            // A slot's code is an offset from text 2, so negative codes are skipped above.
            String label  = TextResources.getString(2 + softKeyCodes[slot]);
            int    labelW = GameFont.labelFont.stringWidth(label);

            int drawX = (slot == 0) ? 2 : canvas.screenWidth - labelW - 1;
            int drawY = canvas.screenHeight
                      - GameFont.labelFont.getLineHeight()
                      - 0;

            // Labels are black on screen state 2 unless SplashScreen.imageIndex is 4, otherwise
            // white.
            int labelColor = (canvas.screenState == 2 && SplashScreen.imageIndex != 4)
                           ? 0 : 0xffffff;
            g.setColor(labelColor);

            GameFont.labelFont.drawText(g, label,
                drawX, drawY + 0 + 0 + 0,
                20);
        }
    }

    /* ---- Input Handling ---- */

    public static final boolean handleKey(int keyCode)
    {
        /* Hardware soft keys */
        if (keyCode == -6) {
            int code = softKeyCodes[0];
            if (code >= 0) canvas.dispatchKey(code);
            return true;
        }
        if (keyCode == -7) {
            int code = softKeyCodes[1];
            if (code >= 0) canvas.dispatchKey(code);
            return true;
        }

        /* Fire (center) key */
        if (canvas.gameAction == 16
            && softKeyCodes[0] >= 0) {
            // When the left slot holds 16, fire triggers the right slot instead.
            if (softKeyCodes[0] == 16) {
                canvas.dispatchKey(softKeyCodes[1]);
            } else {
                canvas.dispatchKey(softKeyCodes[0]);
            }
            return true;
        }

        return false;
    }
}
