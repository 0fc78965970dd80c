import javax.microedition.lcdui.Graphics;

public final class Engine {
	public static int screenState = 2;
	public static boolean infoVisible;

	public static final void init() {
	}

	public static final void reset() {
		screenState = 2;
		infoVisible = false;
	}

	public static final void onPause() {
	}

	public static final boolean handleCommand(int cmd) {
		return false;
	}

	public static final boolean handleKey(int key) {
		return false;
	}

	public static final boolean refresh() {
		return false;
	}

	public static final void update() {
	}

	public static final void paint(Graphics g) {
	}

	public static final int getMargin() {
		return 0;
	}

	public static final void hideInfo() {
	}
}
