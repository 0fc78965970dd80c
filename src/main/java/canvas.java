/*
 * Runs a full-screen MIDP canvas on its own thread. start() creates the single instance and a
 * thread whose run() loads resources behind a white screen and then a splash screen. It then
 * blocks in MessageQueue.runUntilResult; when that returns or anything throws, it stops sound,
 * saves settings and destroys the midlet. Platform key events are queued rather than handled at
 * once. onKeyDown and dispatchKey each offer a key to the overlays (Dialog2, PhotoStore, Dialog,
 * ItemMenu2) and then to the handler for screenState. tick advances per-frame state and calls
 * repaintAndWait, which blocks until paint has run and reset repaintState; all state is static and
 * shared through instance, which start must create first.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class canvas extends BaseCanvas implements Runnable, CommandListener {
    /**
     * Must be assigned before start, which passes it to Display.getDisplay; run later uses it to
     * destroy the midlet.
     */
    public static ZT2MMMidlet midlet;
    public static canvas instance;
    public static Display display;
    public static Thread thread;
    /**
     * Screen values used here: 1 is a white loading fill, 2 the splash, 3 the item menu, 4 the
     * game world and 6 the track screen. Entering 8 also clears the image cache.
     */
    public static int screenState = 0;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Random random = new Random(System.currentTimeMillis());
    public static boolean paused = false;
    public static long keyTime;
    /**
     * Set together with keyTime on each key press; repeatKeys compares against it to pace
     * auto-repeat.
     */
    public static long repeatTime;
    /**
     * Starts at 500 ms for the first repeat of a held key and drops to 100 ms after that.
     */
    public static int repeatDelay;
    public static long frameTime;
    public static boolean blinkPhase;
    public static int frameCounter;
    public static long frameStartTime;
    /**
     * A value of zero stops repeatKeys from doing anything.
     */
    public static int heldKey;
    public static int gameAction;
    /**
     * OR of the keyMask bits of every key pressed since the last clear, so pressing '2' then '6'
     * leaves 4|2 = 6.
     */
    public static int actionMask;
    public static int topHeight;
    public static int contentHeight;
    /**
     * While positive, tick skips the repaint and counts this down by one instead.
     */
    public static int pendingFrames;
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * While positive, a screen under an ItemMenu2 or Dialog overlay is redrawn into backBuffer;
     * renderScreen decrements it once per frame.
     */
    public static byte flashFrames;
    public static boolean loading;
    /**
     * Two ints per column, the start frame and the overflow width in pixels, so the 8 slots cover
     * columns 0 to 3.
     */
    public static int[] scrollTimers;
    /**
     * 1 means repaintAndWait has asked for a frame, 2 means paint is drawing it, and 0 means idle,
     * which ends the wait.
     */
    public static int repaintState;
    /**
     * run sets -1; a value of 1 makes entering screen 3 on kind 125 ask a confirm question once,
     * then resets it to 0.
     */
    public static int pendingAction;
    public static boolean initialized;

    /**
     * The first call builds the canvas and starts its thread; later calls only resume, because
     * thread is still set until stop clears it.
     */
    public static final void start() {
        if (thread == null) {
            display = Display.getDisplay(midlet);
            instance = new canvas();
            thread = new Thread(instance);
            thread.start();
        } else {
            resume();
        }

        MessageQueue.startTime = System.currentTimeMillis();
    }

    public static final void suspend() {
        pause();
    }

    /**
     * Clearing thread makes the next start build a fresh canvas and thread. The game is saved only
     * when leaving from screen 4.
     */
    public static final void stop() {
        thread = null;

        if (screenState == 4) {
            GameWorld.saveState();
        }
    }

    public canvas() {
        super.setFullScreenMode(true);
        screenState = 0;
    }

    /**
     * Called from the first paint, when screenWidth is still 0; a 240x320 screen gives a centre of
     * 120,160.
     */
    public final void updateSize() {
        screenWidth = super.getWidth();
        screenHeight = super.getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    /**
     * A limit of zero or below returns 0 without drawing from the generator.
     */
    public static final int randomInt(int limit) {
        if (limit > 0) {
            return Math.abs(random.nextInt()) % limit;
        } else {
            return 0;
        }
    }

    /**
     * The order matters: backBuffer and the tables come before any drawing. Screen 1 is painted
     * synchronously so the white screen shows while messages, menus and sounds load. initialized
     * is set only at the end, so pause and resume do nothing during startup.
     */
    public final void run() {
        display.setCurrent(instance);
        pendingAction = -1;

        try {
            initialized = false;
            backBuffer = ImageCache.createScreenImage();
            backGraphics = backBuffer.getGraphics();

            LayoutTables.init();
            Settings.load();
            GameFont.initFonts();
            SpriteTable.loadFrameTable();

            Engine.init();
            ItemMenu2.releaseAndReset();
            SoftKeyBar.init();
            paused = false;
            setScreen(1);
            repaintAndWait();

            TextResources.initMessages();
            ItemMenu.buildEntries();
            gameAction = 0;
            TitleBar.setTitle(null);
            Sounds.loadSounds();
            setScreen(2);
            System.gc();
            initialized = true;
            // Blocks for the life of the app; the empty catch makes any error fall through to the
            // shutdown steps below.
            MessageQueue.runUntilResult();
        } catch (Throwable error) {
        }

        Sounds.stopCurrent();
        Settings.save();
        midlet.notifyDestroyed();
    }

    public final void keyPressed(int key) {
        // Key code -11 is folded into -7 so both reach the queue as one key; type 0 marks a press
        // and 1 a release.
        if (key == -11) {
            key = -7;
        }

        MessageQueue.enqueue(0, key);
    }

    public final void keyReleased(int key) {
        if (key == -11) {
            key = -7;
        }

        MessageQueue.enqueue(1, key);
    }

    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    /**
     * On the game screen with no overlay up, pausing also pauses the engine and switches to the
     * item menu on kind 126.
     */
    public static final void pause() {
        if (!initialized) {
            return;
        }

        paused = true;

        if (screenState == 4 && !hasOverlay()) {
            Engine.onPause();
            selectItem(126);
        }

        clearKeys();
    }

    /**
     * clearKey(0) drops every held bit and tells Dialog2 of a release. Zeroing repaintState
     * discards any half-finished paint request from before the pause.
     */
    public static final void resume() {
        if (!initialized) {
            return;
        }

        clearKey(0);
        clearKeys();

        if (screenState == 6) {
            TrackScreen.startRound();
        }

        paused = false;
        refreshInput();
        repaintState = 0;
    }

    /**
     * Negative keys return false untouched. Otherwise the first overlay that accepts the key stops
     * dispatch; if none does, the current screen gets it, with Engine tried before GameWorld on
     * screen 4. Held keys and the queue are always cleared afterwards.
     */
    public static final boolean dispatchKey(int key) {
        if (key < 0) {
            return false;
        }

        if (!Dialog2.dismiss(key) && !Dialog.handleKey(key) && !PhotoStore.handleCommand(key) && !ItemMenu2.handleKey(key)) {
            int state = screenState;

            if (state == 3) {
                ItemMenu.handleCommand(key);
            }

            if (state == 4 && !Engine.handleCommand(key)) {
                GameWorld.handleCommand(key);
            }

            if (state == 6) {
                TrackScreen.onEvent(key);
            }
        }

        clearKeys();
        return true;
    }

    public static final void selectItem(int index) {
        ItemMenu.selectKind(index, true);
        setScreen(3);
    }

    /**
     * Resetting the frame timer restarts frameTime and blinkPhase for the new screen.
     */
    public static final void setScreen(int screen) {
        screenState = screen;
        resetFrameTimer();
        Toast.clearToast();

        if (screenState == 2) {
            SplashScreen.reset();
        }

        if (screenState == 3) {
            ItemMenu.resetScroll();

            // The answer to the confirm dialog sets or clears settings flag 0, and a yes also
            // requests sound 94.
            if (pendingAction == 1 && ItemMenu.kindAt(ItemMenu.selectedIndex) == 125) {
                pendingAction = 0;

                if (Dialog2.confirm(TextResources.getString(37), TextResources.getString(161))) {
                    Settings.setFlag(0);
                    Sounds.requestSound(94);
                } else {
                    Settings.clearFlag(0);
                }
            }
        } else {
            // Entering any screen other than 3 calls stopCurrent.
            Sounds.stopCurrent();
        }

        if (screenState == 6) {
            TrackScreen.reset();
        }

        if (screenState == 8) {
            ImageCache.clearImageCache();
        }

        // Only past the splash is queued input dropped, so keys queued for the old screen don't
        // act on the new one.
        if (screenState > 2) {
            MessageQueue.clearQueue();
        }

        refreshInput();
    }

    /**
     * Draws only when repaintState is 1, so platform repaints outside repaintAndWait paint
     * nothing. The final reset to 0 also runs after an exception, which keeps repaintAndWait from
     * waiting on a failed frame.
     */
    public final void paint(Graphics graphics) {
        try {
            if (graphics == null) {
                return;
            }

            if (screenWidth == 0) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 1, 1);
                instance.updateSize();
            }

            if (repaintState != 1) {
                return;
            }

            repaintState = 2;

            // The loading frame is centred and returns early, still releasing the waiter.
            if (loading) {
                SpriteTable.drawFrame(graphics, 103, centerX, centerY);
                repaintState = 0;
                return;
            }

            renderScreen(graphics);
            graphics.fillRect(0, 0, 0, 0);
        } catch (Throwable error) {
        }

        repaintState = 0;
    }

    public static final void drawBackdrop(Graphics graphics) {
        if (backBuffer != null) {
            // Anchor 20 is TOP|LEFT, placing the buffer at the screen origin.
            graphics.drawImage(backBuffer, 0, 0, 20);
        }
    }

    /**
     * frameTime counts from the last setScreen; blinkPhase is true in the first half of each
     * second, so 1730 ms gives 730 and false. With a 320-pixel screen, a 20-pixel title and a
     * 30-pixel soft key bar, topHeight is 21 and contentHeight is 320 - 21 - 30 - 1 = 268.
     */
    public static final void renderScreen(Graphics graphics) {
        try {
            if (graphics == null) {
                return;
            }

            frameTime = System.currentTimeMillis() - frameStartTime;
            blinkPhase = frameTime % 1000L < 500L;

            Graphics target = graphics;
            topHeight = TitleBar.getHeight() + 1;
            contentHeight = screenHeight - topHeight - SoftKeyBar.getHeight() - 1;

            // Under an ItemMenu2 or Dialog overlay, with no Dialog2, the screen layer goes to
            // backBuffer only while flashFrames lasts, and otherwise isn't redrawn this frame.
            if ((ItemMenu2.isActive() || Dialog.isVisible()) && !Dialog2.isVisible()) {
                target = flashFrames > 0 ? backGraphics : null;
            }

            if (target != null) {
                target.setClip(0, 0, screenWidth, screenHeight);
                int state = screenState;

                switch (state) {
                    case 1:
                        GraphicsUtil.resetClip(target);
                        target.setColor(16777215);
                        target.fillRect(0, 0, screenWidth, screenHeight);
                        break;

                    case 2:
                        SplashScreen.paintSplash(target);
                        break;

                    case 3:
                        drawSplashImage(target);

                        if (!Dialog.isVisible()) {
                            ItemMenu.paint(target);
                        }
                        break;

                    case 4:
                        GameWorld.render(target);

                        if (GameWorld.fastForward && blinkPhase) {
                            SpriteTable.drawFrame(graphics, 171, centerX, 55);
                        }

                        Banner.paint(target);
                        Engine.paint(target);
                        break;

                    case 6:
                        TrackScreen.paint(target);
                        break;
                }
            }

            // The overlays draw straight to the screen after the screen layer, each later one on
            // top of the earlier.
            GraphicsUtil.resetClip(graphics);
            ItemMenu2.paint(graphics);
            Dialog.paint(graphics);
            PhotoStore.drawPhotos(graphics);
            Dialog2.paint(graphics);
            SoftKeyBar.paint(graphics);

            if (screenState > 2) {
                TitleBar.paint(graphics);
            }

            Toast.paintToast(graphics);

            if (flashFrames > 0) {
                flashFrames--;
            }
        } catch (Throwable error) {
        }
    }

    public static final void drawSplashImage(Graphics graphics) {
        GraphicsUtil.resetClip(graphics);
        graphics.drawImage(ImageCache.loadImage(5), 0, 10, 20);
    }

    /**
     * The digit keys map to direction bits: left 1, right 2, up 4, down 8 and centre 16. Diagonals
     * combine them, so '1' is 4|1 = 5 and '9' is 8|2 = 10. '*', '0' and '#' give 32, 64 and 128.
     * Other keys fall back to the canvas game actions, and anything unmapped or failing yields 0.
     */
    public static final int keyMask(int key) {
        switch (key) {
            case 48:
                return 64;

            case 35:
                return 128;

            case 42:
                return 32;

            case 49:
                return 5;

            case 51:
                return 6;

            case 55:
                return 9;

            case 57:
                return 10;

            case 50:
                return 4;

            case 54:
                return 2;

            case 52:
                return 1;

            case 56:
                return 8;

            case 53:
                return 16;

            default:
                try {
                    switch (instance.getGameAction(key)) {
                        case 1:
                            return 4;

                        case 5:
                            return 2;

                        case 2:
                            return 1;

                        case 6:
                            return 8;

                        case 8:
                            if (key != 48) {
                                return 16;
                            }

                            break;
                    }
                } catch (Throwable error) {
                }

                return 0;
        }
    }

    /**
     * The first repeat comes 500 ms after the press. The soft key bar sees every key before the
     * overlays and screens get their turn.
     */
    public static final void onKeyDown(int keyCode) {
        keyTime = repeatTime = System.currentTimeMillis();
        repeatDelay = 500;
        heldKey = keyCode;
        gameAction = keyMask(keyCode);
        actionMask |= gameAction;

        // While Dialog2 waits for input, digits keep their mask bits but give no gameAction, so
        // they don't also act as movement.
        if (Dialog2.waitingInput && keyCode >= 48 && keyCode <= 57) {
            gameAction = 0;
        }

        SoftKeyBar.handleKey(keyCode);

        boolean handled = Dialog2.handleKey(keyCode) || PhotoStore.handleKey(keyCode)
                         || Dialog.onKeyHeld(keyCode) || ItemMenu2.handleAltKey(keyCode);

        if (!handled) {
            switch (screenState) {
                case 2:
                    return;

                case 3:
                    ItemMenu.cycleOnKey(keyCode);
                    return;

                case 4:
                    if (!Engine.handleKey(keyCode)) {
                        GameWorld.handleKeyScroll(keyCode);
                    }

                    return;

                case 6:
                    TrackScreen.handleDigit(keyCode);
                    break;
            }
        }
    }

    /**
     * A key pressed at t = 0 repeats once t reaches 500, then at 600, 700 and so on. Each repeat
     * is offered to Dialog2 and then Dialog for scrolling.
     */
    public static final void repeatKeys() {
        if (heldKey == 0) {
            return;
        }

        long now = System.currentTimeMillis();

        if (now - repeatTime < repeatDelay) {
            return;
        }

        repeatTime = now;
        repeatDelay = 100;

        if (Dialog2.scroll() || Dialog.scroll()) {
            return;
        }
    }

    /**
     * A key of 0 clears every bit. Any other key removes only its own bits, so releasing '1' (4|1)
     * also drops up if '2' is still down.
     */
    public static final void clearKey(int key) {
        gameAction = 0;
        heldKey = 0;

        if (key == 0) {
            actionMask = 0;
        } else {
            actionMask &= ~keyMask(key);
        }

        Dialog2.handleKeyRelease(key);
    }

    /**
     * The first interactive overlay owns the soft keys and stops the refresh; otherwise the
     * current screen sets them.
     */
    public static final void refreshInput() {
        if (Dialog2.isInteractive()) {
            Dialog2.applySoftKeys();
            return;
        }

        if (PhotoStore.showPhotoMenu() || Dialog.activate() || ItemMenu2.refresh()) {
            return;
        }

        if (screenState == 0) {
            SoftKeyBar.setSoftKeys(0);
        }

        if (screenState == 1) {
            SoftKeyBar.setSoftKeys(0);
        }

        if (screenState == 3) {
            ItemMenu.refreshStatus();
        }

        if (screenState == 4 && !Engine.refresh()) {
            GameWorld.updateCursorIcon();
        }

        if (screenState == 6) {
            TrackScreen.resetView();
        }
    }

    /**
     * Does nothing while paused. On screen 4, event 4 is checked once every 10 frames.
     */
    public static final void tick() {
        if (paused) {
            return;
        }

        try {
            repeatKeys();
            frameCounter++;
            Dialog2.update();
            Dialog.update();
            ItemMenu2.updateBlink();

            switch (screenState) {
                case 2:
                    SplashScreen.tickTimer();
                    break;

                case 4:
                    Engine.update();
                    GameWorld.runFrame();
                    Banner.tick();

                    if (frameCounter % 10 == 0) {
                        EventTrigger.checkEvent(4, 0);
                    }

                    break;

                case 6:
                    TrackScreen.update();
                    break;
            }

            TitleBar.updateShownFunds();
            Sounds.playPending();

            if (pendingFrames <= 0) {
                repaintAndWait();
            } else {
                pendingFrames--;
            }
        } catch (Throwable error) {
        }
    }

    /**
     * Busy-waits with yields until paint sets repaintState back to 0, asking again for a repaint
     * every 100 ms in case a request was dropped.
     */
    public static final void repaintAndWait() {
        try {
            repaintState = 1;
            instance.repaint();
            instance.serviceRepaints();
            long deadline = System.currentTimeMillis() + 100L;

            while (repaintState != 0) {
                Thread.yield();

                if (System.currentTimeMillis() > deadline) {
                    instance.repaint();
                    deadline = System.currentTimeMillis() + 100L;
                }
            }
        } catch (Throwable error) {
        }
    }

    public static final void resetFrameTimer() {
        frameStartTime = System.currentTimeMillis();
        frameTime = 0L;
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public static final boolean hasOverlay() {
        return Dialog2.isVisible() || ItemMenu2.isActive()
                || Dialog.isVisible() || PhotoStore.hasPhoto();
    }

    /**
     * Unlike clearKey, this also empties the message queue.
     */
    public static final void clearKeys() {
        heldKey = -1;
        gameAction = 0;
        actionMask = 0;
        MessageQueue.clearQueue();
    }

    /**
     * Turning loading on paints the loading frame at once; turning it off only clears the flag for
     * the next paint.
     */
    public static final void setLoading(boolean value) {
        loading = value;

        if (loading) {
            repaintAndWait();
        }
    }

    /**
     * Columns 0 and 1 use the title font centred on x, and columns 2 and 3 use the body font
     * starting at x. The first scrolling draw of a column records the start frame and how far the
     * text overflows width.
     */
    public static final void drawScrollingText(Graphics graphics, String text, int column, int x, int y, int width, boolean scrolling) {
        if (scrolling) {
            if (scrollTimers == null) {
                scrollTimers = new int[8];
            }

            int index = column * 2;

            if (scrollTimers[index + 0] == 0) {
                scrollTimers[index + 0] = frameCounter;
                scrollTimers[index + 1] = (column < 2 ? GameFont.titleFont : GameFont.bodyFont).stringWidth(text) - width;
            }

            int offset = 0;
            int phase;

            // Text wider than the box scrolls back and forth, holding 7 frames at the start
            if ((phase = scrollTimers[index + 1]) > 0) {
                // Take an overflow of 20: phase becomes 21, pause 28 and the cycle 56 frames.
                // Frames 0 to 7 give offset 0, 8 to 27 give 1 to 20, 28 to 35 hold at 21, and 36
                // to 55 count back down from 20 to 1.
                phase++;
                int pause = phase + 7;
                int cycle = (frameCounter - scrollTimers[index + 0]) % (pause * 2);
                offset = cycle < pause ? Math.max(cycle - 7, 0) : Math.min(pause * 2 - cycle, phase);
            }

            if (column < 2) {
                // Text narrower than the box is centred on x; wider text gets a box of width
                // centred on x and scrolls inside it.
                if ((phase = GameFont.titleFont.stringWidth(text)) < width) {
                    phase = x - phase / 2;
                } else {
                    phase = x - width / 2;
                }

                graphics.setClip(phase, 0, width, 320);
                phase -= offset;
                graphics.setColor(2445952);
                // Draws a dark shadow one pixel down and right, then the coloured text over it.
                GameFont.titleFont.drawText(graphics, text, phase + 1, y + 1, 20);
                GameFont.titleFont.drawTextColored(graphics, text, phase, y, 16761674, 16776179, 20);
                return;
            }

            graphics.setClip(x - 3, y, width + 3, GameFont.bodyFont.getLineHeight() + 2);
            GameFont.bodyFont.drawText(graphics, text, x - offset, y, 20);
            return;
        }

        // Without scrolling, text is cut to fit width with the body font.
        GameFont.bodyFont.drawText(graphics, GraphicsUtil.truncate(text, GameFont.bodyFont, width), x, y, 20);
    }

    /**
     * Zeroing the start frame makes the next scrolling draw restart the cycle and measure the
     * overflow again.
     */
    public static final void resetScroll(int column) {
        if (scrollTimers != null) {
            scrollTimers[2 * column + 0] = 0;
        }
    }
}
