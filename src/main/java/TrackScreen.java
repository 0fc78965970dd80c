/*
 * Runs a timing round in which a ball travels along a path of points and the player presses the
 * digit on each marker as the ball reaches it. reset must run before paint, which builds the path
 * from the stage's packed track on first use. state goes from 0 (waiting) through 1 (countdown)
 * and 3 (moving) to 4 (finished). onEvent(21) starts the round, update moves the ball and the
 * animations, and handleDigit judges key presses. At the end, update scores the markers, rewards
 * or lowers level, and leaves through onEvent(2).
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TrackScreen {
	public static final void initTables() {
		// Marker animations by state: 0 = pending, 1 = correct, 2 = wrong or missed
		steps = new short[][] {
			{ -1, 7, 8, 9, 10 },
			{ 10, 9, 8, 7, 4, 5, 6 }, // right
			{ 10, 9, 8, 7, 1, 2, 3 } // wrong
		};

		// Path data packed as: (x, y, segType, duration) where x,y are scaled from a 400 unit range
		tracks = new int[][] { LevelData.track0, LevelData.track1, LevelData.track2, LevelData.track3, LevelData.track4, LevelData.track5, LevelData.track6, LevelData.track7 };
	}

	public static final void reset() {
		// Builds the tables only once. Points are kept as they are, so clearLists must run before
		// a new path can be built.
		if (tracks == null) {
			initTables();
		}
		index = 0;
		state = 0;
	}

	public static final void clearLists() {
		points = null;
		markers = null;
	}

	/**
	 * Appends points from just past the start up to the end, stepping in 8.8 fixed point along the
	 * longer axis. Example: (0,0) to (10,4) takes 10 steps of 256 and 102, ending at (10,3) after
	 * truncation. The endpoints must differ, as steps is the divisor, and points must already be a
	 * Vector.
	 */
	public static final void addSegment(int startX, int startY, int endX, int endY) {
		int deltaX = endX - startX;
		int deltaY = endY - startY;
		startX *= 256;
		startY *= 256;
		int steps = Math.max(Math.abs(deltaX), Math.abs(deltaY));
		int stepX = deltaX * 256 / steps;
		int stepY = deltaY * 256 / steps;
		for (int i = 0; i < steps; i++) {
			startX += stepX;
			startY += stepY;
			points.addElement(new short[] { (short) (startX / 256), (short) (startY / 256) });
		}
	}

	public static final void buildPath(int width, int height) {
		points = new Vector();
		markers = new Vector();
		currentTrack = tracks[stage];
		int numSegments = currentTrack.length;
		int prevX = 0;
		int prevY = 0;

		for (int i = 0; i < numSegments; i++) {
			final int packed = currentTrack[i];
			// Unpack: x(9 bits), y(9 bits), segType(4 bits), duration(4 bits)
			int x = (packed >> 0 & 0x1FF) * width / 400;
			int y = (packed >> 9 & 0x1FF) * height / 400;
			final int segType = packed >> 18 & 0xF;
			final int duration = packed >> 22 & 0xF;
			if (i != 0) {
				addSegment(prevX, prevY, x, y);
			}
			prevX = x;
			prevY = y;
			// Only durations from 1 to level keep a marker, so higher levels get more markers.
			// Each marker is {point index, digit, animation row, counter}, and the counter starts
			// at minus the marker's rank, so markers appear one after another.
			if (duration > 0 && duration <= level) {
				markers.addElement(new short[] { (short) points.size(), (short) segType, 0, (short) -markers.size() });
			}
		}
	}

	public static final void paint(Graphics g) {
		GraphicsUtil.resetClip(g);
		if (points == null) {
			buildPath(GraphicsUtil.clipWidth, GraphicsUtil.clipHeight - MAP_HEIGHT);
			GraphicsUtil.initPanel(canvas.backGraphics);

			// Draw path background (border and fill)
			GraphicsUtil.applyClip(canvas.backGraphics);

			// The fill for a point trails its border by five points, so it is drawn over its
			// neighbours' border blocks. At level 2 the border is 9 pixels and the fill 7.
			for (int loopCount = 0; loopCount < points.size() + 5; loopCount++) {
				for (int i = 0; i < 2; i++) {
					int pointIdx = loopCount;
					if (i != 0) {
						pointIdx -= 5;
					}
					if (pointIdx < points.size() && pointIdx >= 0) {
						final short[] p = (short[]) points.elementAt(pointIdx);
						int pixelX = GraphicsUtil.clipX + p[0];
						int pixelY = GraphicsUtil.clipY + p[1] + MAP_HEIGHT;
						canvas.backGraphics.setColor(i == 0 ? 0xF17F00 : 0xEFC500);
						int blockSize = 11 - i * 2 - level;
						int half = blockSize / 2;
						canvas.backGraphics.fillRoundRect(pixelX - half, pixelY - half, blockSize, blockSize, blockSize, blockSize);
					}
				}
			}

		}
		canvas.drawBackdrop(g);

		// Draw stadium icon, level number and stadium name
		int iconX = GraphicsUtil.clipX + 3;
		int iconY = GraphicsUtil.clipY + 3;
		ItemMenu2.drawFrame(g, stage, iconX, iconY);
		iconX += 3 - 3 + 35;
		int displayLevel = level;
		// The top bar blinks until the round is finished.
		if (state != 4 && canvas.blinkPhase) {
			displayLevel--;
		}
		ItemMenu2.drawBars(g, displayLevel, iconX, GraphicsUtil.clipY, 300);
		g.setColor(0xFFFFFF);
		// stageInfo holds 13 entries per stage, and entry 1 is the name's text id.
		String levelName = TextResources.getString(LevelData.stageInfo[stage * 13 + 1]);
		GameFont.smallFont.drawText(g, levelName, iconX, GraphicsUtil.clipY + 15 + 2, 20);

		// Pass 0: draw marker animation frames
		short[] arcSegs;
		// Pass 1: draw digit labels on markers that are still pending
		for (int pass = 0; pass < 2; pass++) {
			for (int k = 0; k < markers.size(); k++) {
				arcSegs = (short[]) markers.elementAt(k);
				final short[] p = (short[]) points.elementAt(arcSegs[0]);
				final int px = GraphicsUtil.clipX + p[0];
				final int py = GraphicsUtil.clipY + p[1] + MAP_HEIGHT;
				short[] stepTable = steps[arcSegs[2]];
				// A negative counter shows the first entry, and a counter past the end holds the
				// last entry.
				int frameIdx = GraphicsUtil.clamp(0, arcSegs[3], stepTable.length - 1);

				if (pass == 0) {
					// Draw marker frame
					if (stepTable[frameIdx] >= 0) {
						SpriteTable.drawFrame(g, stepTable[frameIdx], px, py);
					}
				} else {
					// Draw label only on final frame of segment type 0, at the marker position
					if (arcSegs[2] == 0 && frameIdx == stepTable.length - 1) {
						g.setColor(0xFFFFFF);
						GraphicsUtil.resetClip(g);
						// arcSegs[1] is the digit the player must press for this marker.
						GameFont.smallFont.drawText(g, arcSegs[1] + "", px, py - 2, 3);
					}
				}
			}
		}

		// Draw the ball at the current cursor position
		final boolean showBall = state == 3 || state == 1 && timer % 10 >= 5;
		if (showBall && index < points.size()) {
			short[] ballPos = (short[]) points.elementAt(index);
			int ballX = GraphicsUtil.clipX + ballPos[0];
			int ballY = GraphicsUtil.clipY + ballPos[1] + MAP_HEIGHT;
			SpriteTable.drawFrame(g, 19, ballX, ballY);

			if (state == 1) {
				g.setColor(0);
				// timer starts at 35, so the countdown reads 4, 3, 2 and 1.
				int countDown = timer / 10 + 1;
				GameFont.smallFont.drawText(g, "" + countDown, ballX, ballY - 1, 3);
			}
		}
	}

	public static final void update() {
		// Update marker animation frames
		boolean arcsFinished = false;
		if (markers != null) {
			arcsFinished = true;
			// arcsFinished stays true only if every marker's counter has reached its row length.
			// Counters keep rising even while a dialog is open.
			for (int i = markers.size() - 1; i >= 0; i--) {
				final short[] segment = (short[]) markers.elementAt(i);
				short[] stepTable = steps[segment[2]];
				if (arcsFinished && segment[3] < stepTable.length) {
					arcsFinished = false;
				}
				segment[3]++;
				// A pending marker that the ball has passed by 10 points counts as missed.
				if (state == 3 && segment[2] == 0 && index >= segment[0] + 10) {
					segment[2] = 2;
					segment[3] = 0;
				}
			}
		}

		if (Dialog.isVisible()) {
			return;
		}

		if (state == 0) {
			if (arcsFinished) {
				EventTrigger.checkEvent(6, 0);
			}
		}
		if (state == 1) {
			// Post-decrement leaves timer at -1 in state 3, so the ball moves on every tick.
			if (timer-- == 0) {
				state = 3;
			}
		} else if (state == 3) {
			if (timer-- <= 0) {
				index += ballSpeed;
			}
			// Check if round is over
			if (points != null && index >= points.size() && arcsFinished) {
				state = 4;
				resetView();
				index = 0;
				int correctCount = 0;
				for (int m = 0; m < markers.size(); m++) {
					final short[] activeSeg = (short[]) markers.elementAt(m);
					if (activeSeg[2] == 0) {
						activeSeg[2] = 2;
						activeSeg[3] = 0;
					}
					if (activeSeg[2] == 1) {
						correctCount++;
					}
				}
				// Example: 3 of 4 markers correct gives 75, which lowers level; only 100 counts as
				// perfect.
				int scoreRatio = correctCount * 100 / markers.size();
				int memberIdx = 95;
				String scoreText;
				if (scoreRatio == 100) {
					// Perfect score: reward
					TextResources.appendMessage(player.getName());
					TextResources.appendInt(level);
					scoreText = TextResources.getText(208);
					memberIdx = player.kind == 3 ? 97 : 97;
					player.slots[stage]++;
					player.zone.recalcVisitFee();
				} else {
					// Imperfect: reduce level
					TextResources.appendInt(scoreRatio);
					level--;
					scoreText = TextResources.getText(209);
				}
				Dialog2.showTimed(TextResources.getString(78), scoreText, 1, memberIdx);
				// Each finished round raises extraValue, which divides the ball speed at the next
				// start on this stage.
				GameWorld.extraValue++;
				player.currentKind = -1;
				if (scoreRatio == 100) {
					player.currentKind = stage;
					GameWorld.mapStyle = -1;
					EventTrigger.checkEvent(7, player.kind);
					// Takes the highest count of each of the nine slots over all units. Award 0
					// needs exactly four slots at 3 or more, and award 1 exactly eight slots at 5
					// or more.
					byte[] maxCounts = new byte[9];
					for (int i = 0; i < GameWorld.zones.length; i++) {
						final Territory zone = GameWorld.zones[i];
						for (int j = 0; j < zone.units.length; j++) {
							byte[] slots = zone.units[j].slots;
							if (slots != null) {
								for (int k = 0; k < 9; k++) {
									maxCounts[k] = (byte) Math.max(maxCounts[k], slots[k]);
								}
							}
						}
					}
					int counter3 = 0;
					int counter5 = 0;
					for (int k = 0; k < 9; k++) {
						if (maxCounts[k] >= 3) {
							counter3++;
						}
						if (maxCounts[k] >= 5) {
							counter5++;
						}
					}
					if (counter3 == 4) {
						GameWorld.grantAward(0);
					}
					if (counter5 == 8) {
						GameWorld.grantAward(1);
					}
				}
				// state is 4 here, so leaving charges entryFee.
				onEvent(2);
			}
		}
	}

	public static final void onEvent(int eventType) {
		if (eventType == 21) // START game
		{
			state = 1;
			resetView();
			timer = 35;
			// Switching to another stage restores extraValue to 20, the value at which speed is
			// unscaled.
			if (GameWorld.mapStyle != stage) {
				GameWorld.mapStyle = stage;
				GameWorld.extraValue = 20;
			}
			int maxSpeed = GraphicsUtil.clipWidth * 9 / 149;
			int minSpeed = GraphicsUtil.clipWidth * 5 / 149;
			// Example with width 240 at level 3: max 14, min 8, speed 8 + 6 * 2 / 4 = 11, which
			// drops to 10 with extraValue 22.
			int speed = minSpeed + (maxSpeed - minSpeed) * (level - 1) / 4;
			speed = speed * 20 / GameWorld.extraValue;
			ballSpeed = Math.max(1, speed);
		}
		if (eventType == 2) // back
		{
			clearLists();
			canvas.setScreen(4);
			// The entry fee is charged only once a round has been started
			if (state != 0) {
				GameWorld.funds -= entryFee;
			}
		}
	}

	public static final void resetView() {
		if (state == 0) {
			SoftKeyBar.setSoftKeys(2097152 | 4);
		} else {
			SoftKeyBar.setSoftKeys(4);
		}
		TitleBar.setTitle(TextResources.getString(78));
	}

	public static final boolean handleDigit(int numberKey) {
		if (state == 3) {
			// Key codes are character codes, so '1' (49) becomes 1; 0 and other keys are ignored.
			int num = numberKey - 48;
			if (num > 0 && num <= 9) {
				for (int i = 0; i < markers.size(); i++) {
					final short[] nextSeg = (short[]) markers.elementAt(i);
					if (nextSeg[2] != 0) {
						continue;
					}
					// A marker is judged only while index is within 20 points before it and 10
					// after it; the first such pending marker takes the press, right or wrong.
					if (index < nextSeg[0] - 2 * 10) {
						continue;
					}
					if (index > nextSeg[0] + 1 * 10) {
						continue;
					}
					if (nextSeg[1] == num) {
						nextSeg[2] = 1;
						nextSeg[3] = 0;
					} else {
						nextSeg[2] = 2;
						nextSeg[3] = 0;
					}
					break;
				}
			}
		}
		// The key always counts as handled.
		return true;
	}

	public static final void startRound() {
		// Nothing happens while waiting or finished; otherwise the countdown restarts from 35.
		if (state == 0) {
			return;
		}
		if (state == 4) {
			return;
		}
		state = 1;
		resetView();
		timer = 35;
	}

	public static short[][] steps;

	public static int[][] tracks;

	/**
	 * Each element is {x, y} from the clip origin, drawn MAP_HEIGHT lower.
	 */
	public static Vector points;

	public static Vector markers;

	static final int MAP_HEIGHT = 33;

	public static int[] currentTrack;

	/**
	 * The ball's position in points, which moves ballSpeed points per tick.
	 */
	public static int index;

	public static int timer;

	/**
	 * stage picks the track and the player slot that is raised; level sets marker count, path
	 * width and speed.
	 */
	public static int stage;
	public static int level;

	public static int entryFee;

	public static int state;
	public static Unit player;
	public static int ballSpeed;
}
