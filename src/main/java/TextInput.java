import javax.microedition.lcdui.Graphics;

/**
 * this class is a general purpose text input field.
 *
 */
public final class TextInput {

	private static String[] keyLabels;
	private static String text;
	private static int maxLength;
	private static int pendingKey;
	private static int keyCharIndex;
	private static boolean keyPending;
	private static boolean autoCommit;
	private static int lineHeight;

	public static final void init(final String defText, final int length, final boolean autoAccept) {
		autoCommit = autoAccept;
		// Line k lists the characters key k cycles through; '*' and '#' use lines 10 and 11.
		keyLabels = GraphicsUtil.wrapText(" 0\n.,-_'@:!?/1\nabcABC2\ndefDEF3\nghiGHI4\njklJKL5\nmnoMNO6\npqrsPQRS7\ntuvTUV8\nwxyzWXYZ9\n*+\n#");
		text = defText;
		maxLength = length;

		lineHeight = GameFont.smallFont.getLineHeight() + 0;
		pendingKey = -1;
		keyCharIndex = 0;
	}

	public static final void draw(final Graphics g, final int x, final int y, final int w) {
		g.setColor(6518379);
		g.fillRect(x, y, w, getFieldHeight());
		g.setColor(0);
		g.drawRect(x, y, w, getFieldHeight());

		final int l = y + 1;
		g.setColor(16777215);
		final int tw = GameFont.smallFont.stringWidth(text);

		int textPos = x;
		// Centers the text while it plus one "W" fits, e.g. w 100 and tw 40 start it 30 in.
		// Otherwise it is right-aligned, leaving a "W" of room for the cursor.
		if (tw + GameFont.smallFont.stringWidth("W") < w) {
			textPos += (w - tw) >> 1; // check if text fits into the text field (alignment left or center)
		} else {
			textPos += (w - tw - GameFont.smallFont.stringWidth("W")); // alignment right for more text
		}

		g.setClip(x + 1, l + 1, w - 2, lineHeight);
		GameFont.smallFont.drawText(g, text, textPos, l + 1 - 2, Graphics.TOP | Graphics.LEFT);

		int curPos = textPos + tw; // draw blinking cursor
		if (pendingKey >= 0) {
			final String curLetter = keyLabels[pendingKey].substring(keyCharIndex, keyCharIndex + 1);
			g.setColor(2272428);
			g.fillRect(curPos, l, GameFont.smallFont.stringWidth(curLetter), GameFont.smallFont.getLineHeight());
			g.setColor(16777215);
			GameFont.smallFont.drawText(g, curLetter, curPos, l + 1 - 2, Graphics.TOP | Graphics.LEFT);
		} else {
			if (canvas.blinkPhase) {
				g.setColor(2272428);
				g.fillRect(curPos, l, 1, lineHeight);
			}
		}

		GraphicsUtil.resetClip(g);
	}

	public static final void tick() {
		// A letter left idle for over 500 ms is committed.
		if ((System.currentTimeMillis() - canvas.keyTime) > 500L) {
			commitPendingKey();
		}
	}

	public static final String getText() {
		commitPendingKey();
		return text.trim(); // remove spaces
	}

	public static final int getFieldHeight() {
		return GameFont.smallFont.getLineHeight() + 2;
	}

	private static void commitPendingKey() {
		if (pendingKey >= 0) {
			// While a digit key is still held, the digit itself is appended (key 5 gives "5")
			// instead of the selected letter.
			if (keyPending && pendingKey <= 9) {
				text += pendingKey;
			} else {
				text += keyLabels[pendingKey].charAt(keyCharIndex);
			}

			pendingKey = -1;
		}
	}

	public static final int getLength() {
		String text_ = (text != null) ? text : "";
		if (pendingKey >= 0) {
			text_ += keyLabels[pendingKey].charAt(keyCharIndex);
		}

		return text_.trim().length(); // ignore spaces
	}

	public static final void backspace() {
		if (pendingKey >= 0) {
			pendingKey = -1; // reset current letter
			return;
		}

		if (text.length() > 0) {
			text = text.substring(0, text.length() - 1); // remove last char
		}
	}

	/**
	 * Called when a key press event occurs. <br>
	 *
	 * @param key
	 *            the key code of the key that was pressed.
	 */
	public static final boolean keyPressed(final int key) {
		int keyIdx = -1;

		if (key >= '0' && key <= '9') {
			keyIdx = key - '0';
		} else if (key == '*') { // table: '*' 
			keyIdx = 10;
		} else if (key == '#') { // table: '#' 
			keyIdx = 11;
		}

		if (keyIdx >= 0 && keyIdx < keyLabels.length) {
			if (keyIdx == pendingKey) {
				keyCharIndex++;
				if (keyCharIndex >= keyLabels[keyIdx].length()) {
					keyCharIndex = 0;
				}
			} else if (text.length() < maxLength - ((pendingKey >= 0) ? 1 : 0)) {
				commitPendingKey();
				pendingKey = keyIdx;
				keyCharIndex = 0;
			}

			keyPending = true;
		} else // backspace
		if (key == -8 || canvas.gameAction == 1) {
			backspace();
		}

		// Committing at once ends multi-tap cycling. Since keyPending is still set, digit keys
		// append their digit.
		if (autoCommit) {
			commitPendingKey();
		}
		canvas.repaintAndWait();
		// Every key is consumed.
		return true;
	}

	/**
	 * Called when a key release event occurs. <br>
	 *
	 * @param key
	 *            the key code of the key that was released.
	 */
	public static final void keyReleased(int key) {
		keyPending = false;
	}

}
