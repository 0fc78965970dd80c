/*
 * A modal message box driven by static state. showAndWait plays a sound, lays out the title,
 * optional icon and wrapped text with initLayout, then blocks in MessageQueue.runUntilResult and
 * returns its value; dismiss stores a result and closes the box. While the box is open, paint
 * draws it, update ticks the input field and the timeout, and handleKey sends keys to the field or
 * to scroll. The wrappers only choose soft keys, sound and icon. showPromptInput sets waitingInput
 * so that layout, painting and keys include a TextInput field.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog2 {

    private static String title;
    private static String[] lines;
    private static long expireTime;
    private static int softKeys;
    private static int accentColor;
    private static int iconId;
    private static short width;
    private static int iconWidth;
    private static int textWidth;
    private static int contentHeight;
    private static int iconHeight;
    private static int textHeight;
    private static int visibleHeight;
    public static boolean active;
    public static boolean waitingInput;
    private static int scrollOffset;

    public static final String showPrompt(String s, String s1, int i, String s2)
    {
        return showPromptInput(s, s1, 3, i, s2, false);
    }

    public static final String showPromptInput(String s, String s1, int i, int j, String s2, boolean flag)
    {
        // This must be set before showAndWait, because initLayout reads it to reserve room for the
        // field and applySoftKeys reads it to pick the soft keys.
        waitingInput = true;
        TextInput.init(s2, j, flag);
        int k = showAndWait(s, s1, i, -1, -1, -1, 2);
        waitingInput = false;
        // The typed text is returned only when the result equals GraphicsUtil.lowestSetBit of the
        // soft-key set masked with this constant; any other result gives null.
        if(k == GraphicsUtil.lowestSetBit(i & 0x7feeba9))
        {
            return TextInput.getText();
        } else
        {
            return null;
        }
    }

    public static final void showTimed(String s, String s1, int i, int j)
    {
        showAndWait(s, s1, 1, j, -1, -1, i);
    }

    public static final void showTyped(String s, String s1, int i)
    {
        showAndWait(s, s1, 1, 95, -1, -1, i);
    }

    public static final void show(String s, String s1)
    {
        showAndWait(s, s1, 1, 95, -1, -1, 1);
    }

    public static final void showSilently(String s, String s1)
    {
        showAndWait(s, s1, 1, 95, -1, -1, 0);
    }

    public static final boolean confirm(String s, String s1)
    {
        return showAndWait(s, s1, 96, 95, -1, -1, 2) == 5;
    }

    /**
     * Arguments: i is the soft-key set and j the sound. k is a timeout in milliseconds, where zero
     * or less means none. l is the accent, where -1 gives white text and any other value 0xff8080.
     * i1 is an index into LevelData.dialogIcons, where a negative value means no icon.
     */
    public static final int showAndWait(String s, String s1, int i, int j, int k, int l, int i1)
    {
        Sounds.requestSound(j);
        accentColor = l;
        // Set before waiting, since update, handleKey and dismiss all ignore the dialog while
        // active is false.
        active = true;
        initLayout(s, s1, i, k, i1);
        MessageQueue.clearQueue();
        int j1 = MessageQueue.runUntilResult();
        canvas.pendingFrames++;
        active = false;
        return j1;
    }

    public static final void initLayout(String s, String s1, int i, int j, int k)
    {
        scrollOffset = 0;
        iconHeight = 0;
        iconWidth = 0;
        iconId = 0;
        softKeys = i;
        width = (short)Math.min(GameFont.titleFont.stringWidth(s) + 4, 238);
        // The wrap width is the larger of 85% of the screen and the title box, less 3 for the
        // border and 10 for the side margins, and less the icon column below. Example: a 176-pixel
        // screen with a short title wraps at 149 - 3 - 10 = 136.
        int l = Math.max((canvas.screenWidth * 85) / 100, width) - ((1 + 1) + 1);
        l -= 5 + 5;
        title = s;
        if(k >= 0)
        {
            iconId = LevelData.dialogIcons[k];
            iconWidth = 5 + 5 + SpriteTable.getFrameWidth(iconId);
            iconHeight = SpriteTable.getFrameHeight(iconId);
            l -= iconWidth;
        }
        short size[] = new short[2];
        lines = GraphicsUtil.wrapLines(s1, GameFont.smallFont, l, size);
        // Never narrower than the title box minus its margins, so a long title widens the frame.
        textWidth = Math.max(size[0] + iconWidth + 3, width - 5 - 5);
        textHeight = size[1];
        contentHeight = Math.max(iconHeight, textHeight);
        if(waitingInput)
        {
            // Adds the field height and a 2-pixel gap to the height the scroll range uses.
            contentHeight += 2 + TextInput.getFieldHeight();
        }
        // -1 marks no timeout; otherwise update dismisses with result 0 once this time has passed.
        expireTime = j > 0 ? System.currentTimeMillis() + j : -1L;
        applySoftKeys();
        canvas.resetScroll(1);
    }

    public static final void paint(Graphics graphics)
    {
        if(lines == null)
        {
            return;
        }
        int titleH = title == null ? 0 : GameFont.titleFont.getLineHeight() + 4 - 1;
        // The visible part is capped by the screen height less the title band and 20 pixels of
        // margin. When it is less than contentHeight, the box scrolls.
        visibleHeight = Math.min((canvas.screenHeight - ((5 + 5) + titleH)) - (5 + 5), contentHeight);
        int frameH = visibleHeight + titleH + (5 + 5);
        int frameY = (canvas.screenHeight - frameH) / 2;
        // Addition binds before &, so this rounds textWidth + 10 up to an even width: 136 gives
        // 146 and 137 gives 148.
        int frameW = textWidth + (5 + 5) + 1 & ~1;
        if(visibleHeight < contentHeight)
        {
            frameW += 2;
        }
        int frameX = (canvas.screenWidth - frameW) / 2;
        int lineH = GameFont.smallFont.getLineHeight();
        int textTop = frameY + titleH;
        int textH = frameH - titleH;
        GraphicsUtil.resetClip(graphics);
        GraphicsUtil.drawFrame(graphics, frameX, textTop, frameW, textH, titleH > 0 ? 0x281 : 0x2a9);
        GraphicsUtil.resetClip(graphics);
        int sbX = (frameX + frameW) - 3;
        GraphicsUtil.drawScrollbar(graphics, sbX, textTop + 5, visibleHeight, scrollOffset, contentHeight);
        // scroll changes scrollOffset without limits. Here it is held between 0 and the hidden
        // height, after the scrollbar has been drawn.
        scrollOffset = GraphicsUtil.clamp(0, scrollOffset, contentHeight - visibleHeight);
        int tx = frameX + 5;
        int ty = textTop + 5;
        graphics.setClip(frameX + 5, textTop + 5, textWidth, visibleHeight);
        if(iconId != 0)
        {
            SpriteTable.drawFrameAligned(graphics, iconId, tx, ty, 20);
            tx += iconWidth;
            graphics.setClip(frameX + 5, textTop + 5, textWidth, visibleHeight);
            TitleBar.paintStripes(graphics, tx - 5, ty - scrollOffset, Math.max(textHeight, iconHeight), 0xffffff);
        }
        if(accentColor == -1)
        {
            graphics.setColor(0xffffff);
        } else
        {
            graphics.setColor(0xff8080);
        }
        if(textHeight < iconHeight)
        {
            // Short text is centred against a taller icon: an icon of 30 and text of 20 move the
            // text down 5.
            ty += (iconHeight - textHeight) / 2;
        }
        graphics.setClip(frameX + 5, textTop + 5, textWidth, visibleHeight + 2);
        for(int j = 0; j < lines.length; j++)
        {
            GameFont.smallFont.drawText(graphics, lines[j], tx, ty - scrollOffset, 20);
            ty += lineH;
        }
        if(waitingInput)
        {
            TextInput.draw(graphics, frameX + 5, (textTop + 5 + Math.max(textHeight, iconHeight)) + 3 - scrollOffset, textWidth);
        }
        if(title != null)
        {
            GraphicsUtil.drawLabel(graphics, frameX, textTop - titleH, frameW, titleH + 1, title);
        }
    }

    public static final void update()
    {
        if(lines == null || !active)
        {
            return;
        }
        if(waitingInput)
        {
            TextInput.tick();
        }
        if(expireTime != -1L && System.currentTimeMillis() > expireTime)
        {
            dismiss(0);
        }
    }

    public static final void applySoftKeys()
    {
        if(waitingInput)
        {
            // with an empty input field the confirming soft keys are masked out
            SoftKeyBar.setSoftKeys(TextInput.getLength() <= 0 ? softKeys & 0xf8011456 : softKeys);
            return;
        } else
        {
            SoftKeyBar.setSoftKeys(softKeys);
            return;
        }
    }

    public static final boolean scroll()
    {
        if(lines == null || !active)
        {
            return false;
        }
        // Game actions 4 and 8 move by one small-font line, and 1 and 2 by one visible page. Any
        // other action leaves the offset unchanged, but true is still returned, so the key counts
        // as used.
        if(canvas.gameAction == 4)
        {
            scrollOffset -= GameFont.smallFont.getLineHeight();
        }
        if(canvas.gameAction == 8)
        {
            scrollOffset += GameFont.smallFont.getLineHeight();
        }
        if(canvas.gameAction == 1)
        {
            scrollOffset -= visibleHeight;
        }
        if(canvas.gameAction == 2)
        {
            scrollOffset += visibleHeight;
        }
        return true;
    }

    public static final boolean handleKey(int i)
    {
        if(lines == null)
        {
            return false;
        }
        if(!active)
        {
            return false;
        }
        if(waitingInput)
        {
            // Soft keys are refreshed only when TextInput.keyPressed returns true, so the
            // empty-field mask in applySoftKeys is reapplied after such keys.
            if(TextInput.keyPressed(i))
            {
                applySoftKeys();
            }
        } else
        {
            scroll();
        }
        return true;
    }

    public static final void handleKeyRelease(int i)
    {
        if(lines == null || !active)
        {
            return;
        }
        if(waitingInput)
        {
            TextInput.keyReleased(i);
        }
    }

    public static final boolean isVisible()
    {
        return lines != null;
    }

    public static final boolean isInteractive()
    {
        return lines != null && active;
    }

    public static final boolean dismiss(int i)
    {
        if(lines == null)
        {
            return false;
        }
        if(!active)
        {
            return false;
        } else
        {
            // The result is stored before the queue is cleared. Nulling lines hides the box from
            // paint and isVisible, and so from the check in Toast.paintToast.
            MessageQueue.result = i;
            lines = null;
            active = false;
            MessageQueue.clearQueue();
            canvas.refreshInput();
            return true;
        }
    }
}
