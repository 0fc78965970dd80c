/*
 * Shows four splash images centred on white, each for 16 timer ticks, then clears the image cache
 * and selects item 125 on the canvas.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen {
	public static final void reset() {
		imageIndex = 0;
		advance();
	}

	public static final void advance() {
		// reset starts at 0, so the first call shows image 1 and the fifth call ends the sequence.
		if (++imageIndex <= 4) {
			timer = 15;
			return;
		}
		ImageCache.clearImageCache();
		canvas.pendingAction = 1;
		canvas.selectItem(125);
	}

	public static final void paintSplash(Graphics g) {
		GraphicsUtil.resetClip(g);
		g.setColor(16777215);
		g.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
		g.drawImage(ImageCache.loadImage(imageIndex), canvas.centerX, canvas.centerY, 3);
	}

	public static final void tickTimer() {
		if (timer-- <= 0) {
			advance();
		}
	}

	public static int imageIndex;
	public static int timer;
}
