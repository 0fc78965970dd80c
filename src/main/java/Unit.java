/*
 * A park creature, driven one tick at a time. Animals (kind 0 to 6, group 0) track hunger, dirt,
 * damage, stress and growth as 0 to 100 percentages; these feed a rating, breeding and death.
 * Visitors (kind 7, group 1) track timers that decide which buildings they use and when they
 * leave. Positions are fixed point with 256 units per tile, and route bytes are handed to
 * AiController for movement. Status bubbles sit in a five-slot ring in effects, which update()
 * ages and drawOverlay() paints after draw() has set the screen position.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {

	/**
	 * Tile coordinates, rounded from posX/posY by (pos + 128) >> 8 in update() and setPosition().
	 */
	public int tileX, tileY;

	/**
	 * Fixed-point position, 256 units per tile.
	 */
	public int posX, posY;

	/**
	 * Compared with zone.spare and zone.focusId in draw() to hide the unit or add an extra frame.
	 */
	public int slot;

	/**
	 * Index into SpriteTable.anims of the running animation; 0 means none.
	 */
	public int action;

	public int actionIndex;

	/**
	 * First animation index for this kind; startAction and setFrame add a direction 0..3 and set
	 * offsets to it.
	 */
	public int frameBase;

	/**
	 * Half the sprite size, recomputed in draw() and used by drawOverlay().
	 */
	public int halfW, halfH;

	/**
	 * Set by setPosition() to the first territory whose bounds contain the tile; hasSameKindNearby
	 * and getZoneLoad need it non-null.
	 */
	public Territory zone;

	public int kind;

	/**
	 * Visitor counter: buildings 20 and 21 add 20, building 23 resets it, and at 100 the visitor
	 * may leave.
	 */
	public int trouble;

	public int group;

	/**
	 * For animals this is a cleanliness reserve: full is 36*256, and it drains while hunger plus
	 * damage is 60 or more. For visitors, leavePark sets it to the zone count (at least 1), and
	 * rating is divided by it.
	 */
	public int dirt;

	public int wear;

	/**
	 * getDamage divides by this, so it must be non-zero before that call.
	 */
	public int wearMax;

	/**
	 * 100 minus the mean of cleanliness, hunger and damage; 92 or more allows breeding.
	 */
	public int morale;

	/**
	 * Animals start fully clean with neutral charge. Visitors alternate parity and are placed 10
	 * rows below the map.
	 */
	public Unit(int i) {
		actionType = -1;
		kind = i;
		// kindInfo holds 9 entries per kind and tileFlags holds 6.
		spriteId = LevelData.kindInfo[kind * 9 + 1];
		flipped = ((LevelData.kindInfo[kind * 9 + 4] & 0x60) == 0) ? 0 : 1;
		frameBase = LevelData.kindInfo[kind * 9 + 5];
		action = 0;
		if (kind <= 6) {
			group = 0;
			GameWorld.animalsCreated++;
			dirt = 36 * 256;
			if (LevelData.kindInfo[kind * 9 + 8] != 0) {
				// Only units with slots grow; progress and the growth bar depend on this array.
				slots = new byte[9];
			}
			if (kind == 0) {
				variant = 1;
			}
			if (kind == 5) {
				variant = 2;
			}
			// 10*256 is the value at which getStress reads 0.
			charge = 10 * 256;
			for (int d = 0; d < 4; d += 1) {
				if (LevelData.tileFlags[kind * 6 + d] > 0) {
					bonus += LevelData.tileFlags[kind * 6 + d];
				}
			}
			// Stat 5 of building ids 38..46 is a bitmask of kinds; each building whose bit for
			// this kind is set adds one.
			for (int c = 38; c <= 46; c++) {
				if ((GameWorld.getUnitStat(c, 5) & (1 << kind)) != 0) {
					bonus += 1;
				}
			}

		} else if (kind == 7) {
			group = 1;
			GameWorld.visitorCount++;
			// Odd visitor counts get parity 1 and even counts get parity 0.
			parity = (byte) (GameWorld.visitorCount & 1);
			rating = 50;
			tileX = GameWorld.centerColumn;
			tileY = GameWorld.mapHeight + 10;
			// Adds 0 or 64, which is 0 or a quarter tile, to each axis.
			posX = (tileX << 8) + (canvas.randomInt(2) << 6);
			posY = (tileY << 8) + (canvas.randomInt(2) << 6);
		} else {
			group = 2;
		}
	}

	/**
	 * Movement commands consumed by AiController; updateMovement puts negative commands in front.
	 */
	public byte[] route;
	/**
	 * Rises every tick. It drives animal hunger and is reset by eating (action 127). For visitors
	 * it is reset at building 20.
	 */
	public int idleTicks;
	/**
	 * Growth counter for animals with slots, capped at 10*1024; visitors use it as a multiplier in
	 * rating.
	 */
	public int progress;
	public byte[] slots;
	/**
	 * Breeding charge. Below 0 the unit is a baby counting up; at 10*256 stress is zero; above
	 * 15*256 it is ready to breed.
	 */
	public int charge;

	public int variant;
	/**
	 * Start of the status ring in effects, always a multiple of 3 from 0 to 12.
	 */
	public int head;
	/**
	 * Five statuses of three ints each, newest at head.
	 */
	public int[] effects = new int[15];
	public String name;
	/**
	 * draw() paints the overlay only when this is 0; compareOrder sorts on it first.
	 */
	public int flipped;

	public final boolean isKind(int k) {
		return kind == k;
	}

	/**
	 * Units with the larger flipped value come first. Ties go by tileX+tileY ascending, then
	 * tileX, then posX. Example: tiles (2,3) and (4,0) give signum(5-4)=1, so the second unit
	 * comes first.
	 */
	public final int compareOrder(Unit t) {
		int z = t.flipped - flipped;
		if (z != 0) {
			return z;
		}
		z = GraphicsUtil.signum(tileX + tileY - t.tileX - t.tileY);
		if (z != 0) {
			return z;
		}
		z = GraphicsUtil.signum(tileX - t.tileX);
		if (z != 0) {
			return z;
		}
		return GraphicsUtil.signum(posX - t.posX);
	}
	/**
	 * Breeding needs partners of opposite parity, and the parity-0 one starts it; parity also
	 * picks animation set +4 and icon 389 or 390.
	 */
	public byte parity;
	public int rating;

	/**
	 * Taken from kindInfo entry 2; it is also the base of sell and cleaning prices.
	 */
	public final int getMaxHealth() {
		return LevelData.kindInfo[kind * 9 + 2];
	}

	/**
	 * Example: max 200 and cleanliness 20 give 200*80/2/100 = 80.
	 */
	public final int getSellValue() {
		return getMaxHealth() * (100 - getCleanliness()) / 2 / 100;
	}
	public int timeA;
	public int timeB;

	/**
	 * Scans every zone's animals for newborns (bonusTimer == 1, set at birth). Once three
	 * different kinds have been counted, grants award 9 and stops.
	 */
	public static final void checkKindAchievement() {

		int mask;
		int count;
		Unit t2;
		int i, j;
		Territory z;

		count = 0;
		mask = 0;
		for (i = 0; i < GameWorld.zones.length; i++) {
			z = GameWorld.zones[i];
			for (j = 0; j < z.units.length; j++) {
				t2 = z.units[j];
				if (t2.bonusTimer == 1 && (mask & (1 << t2.kind)) == 0) {
					mask |= (1 << t2.kind);
					count++;
					if (count == 3) {
						GameWorld.grantAward(9);
						return;
					}
				}
			}
		}
	}
	public int bonus;
	public int routeIndex;
	/**
	 * Frame of the last status check; addStatus also sets it, so a new status delays the next
	 * check by 200 frames.
	 */
	public int lastCheck;
	public int spriteId;
	/**
	 * Sprite centre on screen, set by draw().
	 */
	public int screenY;
	/**
	 * Set when a one-tile step animation starts; updateMovement acts only once per step and clears
	 * it.
	 */
	public boolean pendingStep;
	public int screenX;
	/**
	 * For visitors it counts ticks at rating 70 or more, and building 24 pays out at 300. Newborn
	 * animals get 1.
	 */
	public int bonusTimer;
	public int actionType;
	public int effectId;
	public int effectAge;
	public byte[] particles;
	/**
	 * Set by draw() and cleared at the end of update(), so the overlay is drawn only for units
	 * painted this frame.
	 */
	public boolean visible;
	public boolean selected;
	// A visitor inside an exhibit watching its show.
	public boolean visiting;
	// Set once no food was found; cleared when food is placed in the zone.
	public boolean facilitiesChecked;
	/**
	 * getStatusText reads its length, so it has to be set before that call; only positive entries
	 * are offered.
	 */
	public int[] statusHistory;

	/**
	 * Any Throwable ends the rest of this tick without being reported.
	 */
	public final void update() {

		int i, k;
		int min, value, sum;
		Unit t;

		try {
			// A non-zero id at head means at least one status is shown.
			if (effects[head + 0] != 0) {
				// Reaching the exit tile clears every status.
				if (tileX == GameWorld.centerColumn && tileY >= GameWorld.mapHeight - 1) {
					effects = new int[15];
				} else {
					// five statuses of three ints each: id, horizontal offset, age
					for (i = 0; i < 15; i += 3) {
						if (effects[i + 0] > 0) {
							if (effects[i + 2] < 12) {
								effects[i + 2]++;
							} else {
								// k is the next older slot. A status stops aging at 12 while an
								// older one still shows. The oldest status keeps aging and is
								// dropped after 30.
								k = i + 3;
								if (k >= 15) {
									k -= 15;
								}
								if (k == head || effects[k + 0] == 0) {
									if (effects[i + 2] > 30) {
										effects[i + 0] = 0;
										continue;
									} else {
										effects[i + 2]++;
									}
								}
							}
							// Slot distance from head, in ints: 0, 3, 6, 9 or 12. Each bubble
							// slides one pixel per tick toward k*4. Example: head 6 and i 12 give
							// k 6 and a target of 24.
							k = i - head;
							if (k < 0) {
								k += 15;
							}
							if (effects[i + 1] < k * 4) {
								effects[i + 1]++;
							}
						}
					}
				}
			}
			idleTicks++;
			if (group == 1) {
				// Visitor timers run only inside the map; below it the increment is undone.
				if (tileY < GameWorld.mapHeight) {
					timeA++;
					timeB++;

					// Each term goes from 100 when fresh to 0 at its limit, so sum lies in 0..400.
					sum = scaleBetween(idleTicks, 300, 1000) + scaleBetween(timeA, 210, 700) + scaleBetween(timeB, 450, 1500) + scaleBetween(trouble, 30, 100);
					// With no divisor, rating tops out at 400/8 = 50.
					if (dirt == 0) {
						rating = sum / 2 / 4;
					} else if (dirt < 5) {
						// Example: progress 2, sum 400 and dirt 3 give 2*400/4/4 = 50.
						rating = (progress * sum / (dirt + 1)) / 4;
					} else {
						rating = (progress * sum / dirt) / 4;
					}
					if (rating >= 70) {
						bonusTimer++;
					}
				} else {
					idleTicks--;
				}
			}
			if (group == 0) {
				if (slots != null) {
					// The cap makes getGrowth top out at (10240-1536)*100/8704 = 100.
					if (progress < 10 * 1024) {
						progress++;
					}
				}
				if (GameWorld.frameCounter - lastCheck > 200) {
					lastCheck = GameWorld.frameCounter;
					if (getGrowth() > 49) {
						addStatus(161);
					}
					if (getStress() > 49 && !hasSameKindNearby()) {
						addStatus(379);
					}
					if (getDamage() > 29) {
						addStatus(168);
					}
					if (getCleanliness() > 49) {
						addStatus(168);
					}
					if (idleTicks > 3276) {
						addStatus(378);
					}
				}
				// the lowest of the five values counts fully, the others add a quarter of their mean
				min = 100 - getCleanliness();
				sum = 0;
				value = 0;
				for (i = 0; i < 4; i++) {
					if (i == 0) {
						value = 100 - getHunger();
					}
					if (i == 1) {
						value = 100 - getDamage();
					}
					if (i == 2) {
						value = 100 - getGrowth();
					}
					if (i == 3) {
						value = 100 - getStress();
					}
					if (value < min) {
						sum += min;
						min = value;
					} else {
						sum += value;
					}
				}
				rating = min * (100 + sum / 4 - min) / 100;
				if (rating == 100 && kind == 3) {
					GameWorld.grantAward(10);
				}
				morale = 100 - (getCleanliness() + getHunger() + getDamage()) / 3;

				// Levels 0 to 5 pin charge, so there is no breeding and no stress.
				if (GameWorld.levelIndex >= 0 && GameWorld.levelIndex < 6) {
					charge = 10 * 256;
				} else {
					if (charge < 0) {
						// A baby counts up to 0 and then becomes an adult at 10*256.
						charge++;
						if (charge == 0) {
							charge = 10 * 256;
						}
					} else {
						// Charge climbs by one per tick while breeding is possible. Past 15*256,
						// with fewer than 4 units in the zone, only the parity-0 unit creates the
						// young when a charged partner of the same kind and opposite parity
						// exists.
						if (canSpawn()) {
							if (charge > 15 * 256) {
								if ((zone.units).length < 4) {
									for (i = 0; i < zone.units.length; i++) {
										Unit tt = (zone.units)[i];
										if ((zone.units)[i] != this && (zone.units)[i].kind == kind && (zone.units)[i].charge > 15 * 256 && (zone.units)[i].parity != parity && parity == 0) {
											t = GameWorld.createUnit(kind);

											if (t != null) {
												t.parity = (byte) (GameWorld.animalsCreated & 1);
												t.setPosition(tileX << 8,
														tileY << 8);
												// The newborn stays a baby for 15*256 ticks.
												t.charge = -15 * 256;
												t.bonusTimer = 1;
												tt.charge = 10 * 256;
												charge = 10 * 256;
												TextResources.appendMessage(t.getKindName());
												Dialog2.show(t.getName(), TextResources.getText(229 + 0));
												EventTrigger.checkEvent(10, this.kind);
												checkKindAchievement();
												break;
											}
										}
									}
								}
							} else {
								charge++;
							}
						} else {
							// Without a partner or enough morale, charge decays toward 0, which
							// raises stress to 100.
							if (charge > 0) {
								charge--;
							}
						}
					}
				}
				// Hunger reaches 100 at idleTicks 512 + 9216 = 9728.
				if (getHunger() >= 100) {
					die(218 + 16);
					return;
				} else {
					// Outside levels 0 to 2, each tick with hunger plus damage at 60 or more
					// drains one dirt; at 0 the animal dies.
					if (GameWorld.levelIndex < 0 || GameWorld.levelIndex > 2) {
						if (getHunger() + getDamage() >= 60) {
							if (dirt <= 0) {
								die(218 + 14);
								return;
							} else {
								dirt--;
							}
						}
					}
				}
			}
			if (effectId != 0) {
				updateEffect();
			}
			AiController.animate(this);
			// Rounds to the nearest tile: 383 gives tile 1, and 384 gives tile 2.
			tileX = ((posX + (1 * 256 / 2)) >> 8);
			tileY = ((posY + (1 * 256 / 2)) >> 8);

			if (kind == 5) {
				// In this animation, frames 32..59 force overlay drawing on.
				if (action == 68) {
					if (actionIndex >= 32 && actionIndex < 60) {
						flipped = 0;
					} else {
						flipped = 1;
					}
				}
			}

			GameWorld.reorderUnit(this, false);
			// draw() sets this again if the unit is painted.
			visible = false;
		} catch (Throwable e) {
		}
	}

	/**
	 * Linear from 100 at min to 0 at max. Example: 650 between 300 and 1000 gives 100*350/700 =
	 * 50.
	 */
	public static final int scaleBetween(int value, int min, int max) {
		if (value <= min) {
			return 100;
		}
		if (value >= max) {
			return 0;
		}
		return 100 * (max - value) / (max - min);
	}

	public final boolean canSpawn() {
		if (morale < 92) {
			return false;
		}
		return hasSameKindNearby();
	}

	public final boolean hasSameKindNearby() {
		Unit[] units;
		int i;

		units = zone.units;
		for (i = 0; i < units.length; i++) {
			if (units[i] != this) {
				if (units[i].kind == kind) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Detaches the unit from its zone and the world before the message. When flag 15 is set, play
	 * ends and an extra line is appended.
	 */
	public final void die(int reasonTextId) {
		zone.removeUnit(this);
		GameWorld.removeUnit(this);
		TextResources.appendMessage(getName());
		GameWorld.stopFastForward();
		if (GameWorld.isFlagSet(15)) {
			GameWorld.exitRequested = true;
			Dialog2.showSilently(TextResources.getString(72 + 107), new StringBuffer(String.valueOf(TextResources.getText(reasonTextId))).append("\n").append(TextResources.getString(216)).toString());
		} else {
			Dialog2.showSilently(TextResources.getString(72 + 107), TextResources.getText(reasonTextId));
		}
	}

	/**
	 * Example: wear 0, zone load 100 and wearMax 100 give 100 - 3000/100 = 70.
	 */
	public final int getDamage() {
		return 100 - (wear + 30 * (getZoneLoad())) / wearMax;
	}

	public final int getZoneLoad() {
		int op;

		// Capped at 100. Example: pressure 40 and tileFlags entry 5 of 120 give 100*60/120 = 50.
		op = 100 * (100 - zone.getPressureLevel()) / LevelData.tileFlags[kind * 6 + 5];
		if (op > 100) {
			op = 100;
		}
		return op;
	}

	/**
	 * Gathers every applicable message id, then picks one at random; 377 is used when none apply.
	 */
	public final String getStatusText() {
		int[] msg;
		int count, idx;

		msg = new int[20];
		count = 0;
		if (getGrowth() > 0) {
			msg[0] = 388;
			count++;
		}
		if (getCleanliness() > 4) {
			msg[count] = 386;
			count++;
		}
		if (getStress() > 0 && !hasSameKindNearby()) {
			msg[count] = 387;
			count++;
		}
		if (idleTicks > 3276) {
			msg[count] = 385;
			count++;
		}
		if (getZoneLoad() < 100) {
			msg[count] = 384;
			count++;
		}
		for (int i = 0; i < statusHistory.length; i++) {
			if (statusHistory[i] > 0) {
				msg[count] = statusHistory[i];
				count++;
			}
		}
		if (count == 0) {
			msg[0] = 377;
			idx = 0;
		} else {
			idx = canvas.randomInt(count);
		}
		TextResources.appendMessage(getName());
		return TextResources.getText(msg[idx]);
	}

	/**
	 * Higher means dirtier: dirt 9216 gives 0, 4608 gives 50, and 0 gives 100.
	 */
	public final int getCleanliness() {
		return 100 - dirt * 100 / (36 * 256);
	}

	/**
	 * 0 below 1536; 100 at 1536 + 8704.
	 */
	public final int getGrowth() {
		if (progress < 6 * 256) {
			return 0;
		}
		return ((progress - 6 * 256) * 100) / (34 * 256);
	}

	/**
	 * 0 below 512 and 100 at 9728; it is not capped above that.
	 */
	public final int getHunger() {
		if (idleTicks < 2 * 256) {
			return 0;
		}
		return ((idleTicks - 2 * 256) * 100) / (36 * 256);
	}

	public final boolean isBaby() {
		return charge < 0;
	}

	/**
	 * 0 for babies and above 10*256. Example: charge 1280 gives 50.
	 */
	public final int getStress() {
		if (charge < 0) {
			return 0;
		}
		if (charge > 10 * 256) {
			return 0;
		}
		return (10 * 256 - charge) * 100 / (10 * 256);
	}

	/**
	 * Shows only when the banner is idle and no unit is already picked, so only one notice is out
	 * at a time.
	 */
	public final void notifyPlayer(int eventId) {
		if (!Banner.isIdle()) {
			return;
		}
		if (GameWorld.pickedTarget != null) {
			return;
		}
		GameWorld.pickedTarget = this;
		TextResources.appendMessage(getName());
		Banner.show(TextResources.getText(eventId));
	}

	/**
	 * The first call marks the visitor as leaving and sets dirt. Each call then plans a path to
	 * the exit tile. It returns false when the path could not be set up and the tile is placeable;
	 * in that case the unit is removed instead when the tile is not placeable.
	 */
	public final boolean leavePark(int eventId) {
		zone = null;
		if (routeIndex != -1) {
			route = null;
			if (eventId > 0 && tileY < GameWorld.mapHeight) {
				notifyPlayer(eventId);
			}
			routeIndex = -1;
			dirt = GameWorld.zones.length;
			if (dirt == 0) {
				dirt = 1;
			}
			if (eventId != 0) {
				addStatus(168);
			}
		}
		if (route == null) {
			route = AiController.findPath(this, GameWorld.centerColumn, GameWorld.mapHeight - 1, 30, 0);
			// A route of exactly 30 entries, away from the exit tile, is treated as unable to
			// leave.
			if (route.length == 30 && (tileX != GameWorld.centerColumn || tileY != GameWorld.mapHeight - 1)) {
				if (GameWorld.canPlace(tileX, tileY, kind)) {
					route = null;
					if (GameWorld.levelIndex < 0 || GameWorld.levelIndex > 4) {
						notifyPlayer(226);
					}
					action = 0;
					return false;
				} else {
					GameWorld.removeUnit(this);
					return true;
				}
			} else {

				// The last 30 entries are overwritten with command 2.
				for (int i = 0; i < 30; i++) {
					route[route.length - 1 - i] = 2;
				}
				AiController.updateAi(this);
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Runs after a step. It uses an adjacent building when its timer allows; otherwise it may send
	 * the visitor away. It returns true when a command was queued.
	 */
	public final boolean updateMovement() {
		int i;
		int cmd;
		byte[] temp;
		int d, t;

		if (!pendingStep) {
			return false;
		}
		if (tileY >= GameWorld.mapHeight) {
			if (GameWorld.pickedTarget == this) {
				GameWorld.pickedTarget = null;
			}
			if (tileY == GameWorld.mapHeight) {
				if (dirt != 0) {
					// Example: happiness 60 and rating 81 give (60+81+1)/2 = 71.
					GameWorld.visitorHappiness = (GameWorld.visitorHappiness + rating + 1) / 2;
					if (GameWorld.visitorHappiness >= 100) {
						GameWorld.grantAward(2);
					}
				}
			}
			return false;
		}
		pendingStep = false;
		cmd = 0;
		d = 0;
		// look at the four neighbouring tiles for a building to use
		for (i = 0; i < 4; i++) {
			t = GameWorld.getBuildingKind(tileX + GraphicsUtil.direction(i), tileY + GraphicsUtil.direction(i + 1));
			if (t != 0) {

				// If several buildings qualify, the last direction checked sets d and cmd.
				if (t == 24 && bonusTimer >= 300) {
					bonusTimer = 0;
					GameWorld.funds += GameWorld.scaleByDifficulty(25);
					d = i;
					cmd = -20;
				} else if (t == 20 && idleTicks >= 300) {
					trouble += 20;
					GameWorld.funds += GameWorld.scaleByDifficulty(10);
					idleTicks = 0;
					d = i;
					cmd = -15;
				} else if (t == 21 && timeA >= (3 * 70)) {
					trouble += 20;
					GameWorld.funds += GameWorld.scaleByDifficulty(5);
					timeA = 0;
					d = i;
					cmd = -10;
				} else if (t == 22 && timeB >= 450) {
					timeB = 0;
					d = i;
					cmd = -15;
				} else if (t == 25 || t == 26) {
					if (rating >= 70) {
						bonusTimer += 20;
					}
				} else if (t == 23) {
					trouble = 0;
				}
			}
		}
		// No building was used. Outside levels 0 to 4, the first limit exceeded sends the visitor
		// home, checked in this order.
		if (cmd == 0) {
			if (GameWorld.levelIndex > 4 || GameWorld.levelIndex < 0) {
				if (trouble >= 100) {
					return leavePark(225);
				}
				if (timeB > 1500) {
					return leavePark(224);
				}
				if (idleTicks > 1000) {
					return leavePark(223);
				}
				if (timeA > 700) {
					return leavePark(222);
				}
			}
			return false;
		}
		// Turns the visitor to face the building it used.
		setFrame(d);
		// the wait command goes in front of the current path
		if (route == null) {
			route = new byte[] {
					(byte) cmd
			};
		} else {
			temp = new byte[route.length + 1];
			System.arraycopy(route, 0, temp, 1, route.length);
			temp[0] = (byte) cmd;
			route = temp;
		}
		addStatus(169);
		action = 0;
		return true;
	}

	/**
	 * Besides moving, an animal joins the zone containing its tile, leaving its old one, and gets
	 * a name if it has none.
	 */
	public final void setPosition(int px, int py) {

		int i;
		Territory t;

		posX = px;
		posY = py;
		tileX = ((posX + (1 * 256 / 2)) >> 8);
		tileY = ((posY + (1 * 256 / 2)) >> 8);

		GameWorld.reorderUnit(this, true);

		if (group == 0) {
			for (i = 0; i < GameWorld.zones.length; i++) {
				t = GameWorld.zones[i];
				if (GraphicsUtil.inRange(tileX, t.minX, t.maxX)) {
					if (GraphicsUtil.inRange(tileY, t.minY, t.maxY)) {
						if (zone != t) {
							if (zone != null) {
								zone.removeUnit(this);
							}
							zone = t;
							zone.addUnit(this);
						}
						break;
					}
				}
			}
			if (name == null) {
				// The name is built once, from the kind's name entry offset by 7 plus
				// animalsCreated.
				name = new StringBuffer(String.valueOf(TextResources.getString(LevelData.kindInfo[kind * 9 + 3] + 7))).append(" ").append(GameWorld.animalsCreated).toString();

			}
		}
		if (isDirectional()) {
			flipped = (GameWorld.isPassage(tileX, tileY)) ? 1 : 0;
		}
	}

	public boolean declination;

	/**
	 * Ends after 50 ticks. Particles are 25 x,y byte pairs, and a move is kept only strictly
	 * inside (-spread, spread).
	 */
	public final void updateEffect() {
		effectAge++;
		if (effectAge > 50) {
			effectId = 0;
			return;
		}
		byte spread = LevelData.tileFlags[kind * 6 + 3];
		// jitter each particle coordinate by -1..1 within the spread
		for (int i = 0; i < 50; i++) {
			int moved = particles[i] + canvas.randomInt(3) - 1;
			if (moved < spread && moved > -spread) {
				particles[i] = (byte) moved;
			}
		}
		// Swaps five random pairs into the first pair.
		for (int i = 0; i < 5; i++) {
			int pick = canvas.randomInt(25);
			byte px = particles[pick * 2];
			particles[pick * 2] = particles[0];
			particles[0] = px;
			byte py = particles[pick * 2 + 1];
			particles[pick * 2 + 1] = particles[1];
			particles[1] = py;
		}
	}

	public final void startEffect(int id) {
		effectId = id;
		effectAge = 0;
		// A fresh array starts every particle at offset 0.
		particles = new byte[50];
	}

	public final void drawOverlay(Graphics g) {
		// Skipped while selected in mode 7, or when the unit was not painted this frame.
		if (this == GameWorld.selectedUnit && GameWorld.mode == 7 || !visible) {
			return;
		}
		if (effectId != 0) {
			int count = 50;
			if (effectAge > 16) {
				// Drawn bytes fall from 50 at age 16 to 0 at age 50. Age 33 gives 25, so 13
				// particles.
				count = 50 * (50 - effectAge) / 34;
			}
			for (int i = 0; i < count; i += 2) {
				SpriteTable.drawFrame(g, effectId, screenX + particles[i], screenY + particles[i + 1]);
			}
		}
		if (isBaby()) {
			SpriteTable.drawFrame(g, 365, screenX - halfW, screenY - halfH);
		}
		int idx = this.head;
		int x = screenX;
		int y = screenY - 6 - halfH * 3;
		// Walks the ring from head until an empty slot or a full circle.
		do {
			if (effects[idx + 0] == 0) {
				return;
			}
			// statuses rise in while young and drift up as they fade out
			int lift = 0;
			// Age 0 gives 12, ages 10..20 give 0, and age 30 gives -36.
			if (effects[idx + 2] < 10) {
				lift = 12 * (10 - effects[idx + 2]) / 10;
			} else if (effects[idx + 2] > 20) {
				lift = 36 * (20 - effects[idx + 2]) / 10;
			}
			SpriteTable.drawFrame(g, effects[idx + 0], x + effects[idx + 1], y + lift);
			idx += 3;
			if (idx >= 15) {
				idx = 0;
			}
		} while (idx != this.head);
	}

	/**
	 * Moves the camera to this unit to get its screen point, then derives the sprite centre from
	 * frameBytes (7 per sprite).
	 */
	public final void draw(Graphics g) {
		if (zone != null && zone.swimState >= 3 && zone.spare == slot) {
			return;
		}
		visible = true;
		GameWorld.cameraX = posX;
		GameWorld.cameraY = posY;
		GameWorld.updateCamera();
		int base = spriteId * 7;
		halfH = SpriteTable.frameBytes[base + 4] / 2;
		halfW = SpriteTable.frameBytes[base + 3] / 2;
		screenX = GameWorld.screenX - SpriteTable.frameBytes[base + 1] + halfW;
		screenY = GameWorld.screenY - SpriteTable.frameBytes[base + 2] + halfH;
		SpriteTable.drawFrame(g, spriteId, GameWorld.screenX, GameWorld.screenY);
		if (zone != null && zone.swimState >= 3 && zone.focusId == slot && action != 0) {
			// Example: action 10 and actionIndex 8 give 4 + 2 + 143 = 149.
			SpriteTable.drawFrame(g, (action - 9) * 4 + ((actionIndex - 2) / 3 & 3) + 143, GameWorld.screenX, GameWorld.screenY);
		}
		if (action == 68 && actionType == 5 && actionIndex >= 44 && actionIndex < 62) {
			SpriteTable.drawFrame(g, (actionIndex - 44) / 3 / 2 + 359, GameWorld.screenX, GameWorld.screenY);
		}
		if (flipped == 0) {
			drawOverlay(g);
		}
	}

	/**
	 * Ids of 256 or more are stage actions that plan a path, 127 is eating, 0..3 are one-tile
	 * steps, and others are animations checked tile by tile.
	 */
	public final boolean startAction(int id) {
		if (id >= 256) {
			id -= 256;
			actionType = id;
			// stageInfo has 13 entries per stage: 3 flags a fixed spot, 5 and 7 are the footprint,
			// 8 and 9 are the target offset, and 10..12 are the final route commands.
			if (LevelData.stageInfo[13 * id + 3] > 0) {
				// the action has a fixed spot in the zone
				Territory z;
				if ((z = this.zone).coords[id * 2] > 0) {
					route = AiController.findPath(this, z.coords[id * 2] + LevelData.stageInfo[13 * id + 8], z.coords[id * 2 + 1] + LevelData.stageInfo[13 * id + 9], 3, 0);
					if (AiController.pathFound) {
						for (int i = 0; i < 3; i++) {
							route[route.length - 3 + i] = (byte) LevelData.stageInfo[13 * id + 10 + i];
						}
						AiController.updateAi(this);
						progress = 0;
						return true;
					}
					route = null;
				}
				return false;
			}
			// otherwise look for a free area, starting at a random tile of the zone
			Territory z;
			int start = canvas.randomInt((z = this.zone).area);
			for (int i = 0; i < z.area; i++) {
				// Cells wrap so every tile is tried once. Example: width 5 and cell 12 give
				// (minX+2, minY+2).
				int cell = (start + i) % z.area;
				int x = z.minX + cell % (z.maxX - z.minX + 1);
				int y = z.minY + cell / (z.maxX - z.minX + 1);
				boolean free = true;
				for (int dx = 0; dx < LevelData.stageInfo[13 * id + 5]; dx++) {
					for (int dy = 0; dy < LevelData.stageInfo[13 * id + 7]; dy++) {
						if (!GameWorld.isPassage(x + dx, y + dy)) {
							free = false;
							// Only the dy loop is left, but free stays false.
							break;
						}
						int building;
						if ((building = GameWorld.getBuildingKind(x + dx, y + dy)) != 0 && building < 38) {
							free = false;
							break;
						}
					}
				}
				if (free) {
					route = AiController.findPath(this, x + LevelData.stageInfo[13 * id + 8], y + LevelData.stageInfo[13 * id + 9], 3, 0);
					if (AiController.pathFound) {
						progress = 0;
						for (int j = 0; j < 3; j++) {
							route[route.length - 3 + j] = (byte) LevelData.stageInfo[13 * id + 10 + j];
						}
						AiController.updateAi(this);
						return true;
					}
					route = null;
				}
			}
			return false;
		}
		int anim;
		if (id < 0 || id >= 4) {
			if (id == 127) {
				int building;
				// Eating needs a building 47..52 whose kind mask includes this animal. It consumes
				// the building, keeps the tile's low 3 bits and resets hunger.
				if (group == 0 && (building = GameWorld.getBuildingKind(tileX, tileY)) >= 47 && building < 53 && (1 << this.kind & GameWorld.getUnitStat(building, 5)) != 0) {
					GameWorld.buildingCounts[building - 20]--;
					GameWorld.tileGrid[tileX][tileY] = (byte) (GameWorld.tileGrid[tileX][tileY] & 7);
					idleTicks = 0;
					GameWorld.refreshView();
				}
				action = 0;
				return false;
			}
			// follow the animation's movement and check every tile it enters
			int sumX = 0;
			int sumY = 0;
			int lastX = 0;
			int lastY = 0;
			anim = id + frameBase;
			// Triples start at index 2 and hold x,y deltas in 1/256 tile. Their running sums give
			// tile offsets, and each new tile must be placeable.
			for (int i = 2; i < SpriteTable.anims[anim].length; i += 3) {
				sumX += SpriteTable.anims[anim][i + 1];
				sumY += SpriteTable.anims[anim][i + 2];
				int cx = sumX >> 8;
				int cy = sumY >> 8;
				if (lastX != cx || lastY != cy) {
					lastX = cx;
					lastY = cy;
					if (!GameWorld.canPlace(tileX + lastX, tileY + lastY, kind)) {
						action = 0;
						route = null;
						return false;
					}
				}
			}
		} else {
			if (!GameWorld.canPlace(tileX + GraphicsUtil.direction(id), tileY + GraphicsUtil.direction(id + 1), kind)) {
				action = 0;
				route = null;
				return false;
			}
			// Picks the set from the passage change: leaving a passage +12, entering +8, staying
			// in one +0 with overlay off, and on the ground +4.
			if (isDirectional()) {
				boolean passage = GameWorld.isPassage(tileX, tileY);
				if (passage != GameWorld.isPassage(tileX + GraphicsUtil.direction(id), tileY + GraphicsUtil.direction(id + 1))) {
					if (passage) {
						anim = id + frameBase + 29 - 17;
					} else {
						anim = id + frameBase + 25 - 17;
					}
					flipped = 0;
				} else if (passage) {
					anim = id + frameBase;
					flipped = 1;
				} else {
					anim = id + frameBase + 21 - 17;
					flipped = 0;
				}
			} else if (group == 1 && parity == 0) {
				// Matches setFrame, where parity 0 uses the +4 set.
				anim = id + 4 + frameBase;
			} else {
				anim = id + frameBase;
			}
			pendingStep = true;
		}
		action = anim;
		actionIndex = 2;
		return true;
	}

	/**
	 * Sprite id is anims bytes 0 and 1 as a little-endian value plus byte 5. Example: 0x10, 0x01
	 * and 3 give 275.
	 */
	public final void setFrame(int dir) {
		int anim = frameBase + dir;
		if (parity == 0) {
			anim += 4;
		}
		spriteId = (0xff & SpriteTable.anims[anim][0]) + ((0xff & SpriteTable.anims[anim][1]) << 8) + (0xff & SpriteTable.anims[anim][5]);
	}

	/**
	 * True only when a 0x60 bit and some other bit are both set.
	 */
	public final boolean isDirectional() {
		short flags;
		if (((flags = LevelData.kindInfo[kind * 9 + 4]) & 0x60) == 0) {
			return false;
		}
		if ((flags & ~0x60) == 0) {
			return false;
		}
		return true;
	}

	public final int getUsedSlots() {
		if (slots == null) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < 9; i++) {
			if (slots[i] > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Example: cleanliness 60 and max 150 cost 45. On confirmation dirt returns to full (36*256).
	 */
	public final void repair() {
		int cost = getCleanliness() * getMaxHealth() / 200;
		if (GameWorld.funds >= cost) {
			TextResources.appendMessage(getName());
			TextResources.appendCode(cost);
			if (Dialog2.confirm(TextResources.getString(76), TextResources.getText(116))) {
				dirt = 9216;
				GameWorld.funds -= cost;
				startEffect(377);
			}
		}
	}

	public final boolean isWall() {
		if (kind == 5) {
			return true;
		}
		if (kind == 0) {
			return true;
		}
		if (kind == 6) {
			return true;
		}
		return false;
	}

	public final String getName() {
		if (this.name != null) {
			return this.name;
		}
		return "";
	}

	public final String getKindName() {
		return TextResources.getString(LevelData.kindInfo[kind * 9 + 3]);
	}

	public int currentKind = -1;

	/**
	 * Duplicate ids are ignored. head steps back three with wrap (0 becomes 12), so a full ring
	 * overwrites its oldest entry.
	 */
	public final void addStatus(int id) {
		for (int i = 0; i < 15; i += 3) {
			if (effects[i] == id) {
				return;
			}
		}
		lastCheck = GameWorld.frameCounter;
		head -= 3;
		if (head < 0) {
			head = 15 + head;
		}
		effects[head + 0] = id;
		effects[head + 1] = 0;
		effects[head + 2] = 0;
	}

	/**
	 * An empty name clears it, so the next setPosition builds a default again.
	 */
	public final void setName(String s) {
		if (s.length() == 0) {
		this.name = null;
		return;
		}
		this.name = s;
	}

	/**
	 * Hunger beats dirt unless dirt is higher. Otherwise damage, stress and growth are compared,
	 * and the larger value wins. Non-animals get 0.
	 */
	public final int getWarningId() {
		if(group == 0){
			if (idleTicks > 3276 && getCleanliness() > 49){
				if(getHunger() > getCleanliness())  return 231;
				return 230;
			}
			if (idleTicks > 3276) 	return 231;
			if (getCleanliness() > 49)	return 230;
			int action = 0;
			int max = 0;

			if (getDamage() > 29) {
				action = 228;
				max = getDamage();
			}
			if (getStress() > 49 && !hasSameKindNearby() && getStress() > max){
				action = 237;
				max = getStress();
			}
			if (getGrowth() > 49 && getGrowth() > max) {
				action = 238;
			}
			if(action != 0) return action;
		}
		return 0;
	}

	public final void drawStatusBars(Graphics g) {
		int offX;
		int dx;
		int y;
		// Example: width 240 gives dx 43 and offX (240-192)/2 = 24.
		dx = 20 + (canvas.screenWidth - 100) / 6;
		offX = (canvas.screenWidth - (dx * 5 - (dx - 20))) / 2;
		y = canvas.screenHeight - 57 - 20;
		drawBar(g, offX, y, 391, getHunger());

		drawBar(g, offX += dx, y, 386, getCleanliness());

		drawBar(g, offX += dx, y, 366, getDamage());

		drawBar(g, offX += dx, y, 367, getStress());

		if (slots !=
		null) {
			drawBar(g, offX + dx, y, 19, getGrowth());

		}
		dx = canvas.centerX;
		offX = (canvas.screenWidth - dx - 10 - 3) / 2;
		y -= 15;
		TitleBar.paintProgress(g, offX, y, dx, rating);
		GraphicsUtil.resetClip(g);
		offX += canvas.centerX + 4;
		SpriteTable.drawFrameAligned(g, (parity != 0) ? 390 : 389, offX, y, 10 + 10);
		// mark that a partner of the other parity is ready to spawn
		if (canvas.blinkPhase && morale >= 92 && charge >= 0) {
			int i;
			Unit t2;

			for (i = 0; i < zone.units.length; i++) {
				t2 = zone.units[i];
				if (t2 != this && t2.kind == kind && t2.parity != parity
						&& t2.morale >= 92 && t2.charge >= 0) {
					offX += 10 + 4;
					GraphicsUtil.resetClip(g);
					SpriteTable.drawFrameAligned(g, 379,
							offX, y, 10 + 10);
					return;
				}
			}
		}
	}

	/**
	 * The first three bars reach 100 at the leave limits 1000, 700 and 1500.
	 */
	public final void drawStats(Graphics g) {
		int dx;
		int offX;
		int y;

		dx = 20 + ((canvas.screenWidth - 100) / 6);
		offX = ((canvas.screenWidth - 100) - ((canvas.screenWidth - 100) / 6) * 4) / 2;
		y = canvas.screenHeight - 57 - 20;
		drawBar(g, offX, y, 165, idleTicks / 10);
		offX += dx;
		drawBar(g, offX, y, 167, timeA / 7);
		offX += dx;
		drawBar(g, offX, y, 166, timeB / 15);
		offX += dx;
		drawBar(g, offX, y, 23, trouble);
		offX += dx;
		drawBar(g, offX, y, 170, bonusTimer / 10);

		{
			dx = canvas.screenWidth / 2;
			TitleBar.paintProgress
					(g, (canvas.screenWidth - dx) / 2, y - 15, dx,
							rating);
		}
	}

	/**
	 * Icon bottom-centred over the bar; the bar shows 100 minus the value, capped at 100.
	 */
	public static final void drawBar(Graphics g, int offX, int y, int ts, int val) {
		GraphicsUtil.resetClip(g);
		SpriteTable.drawFrameAligned(g, ts, offX + 10, y + 20, Graphics.BOTTOM | Graphics.HCENTER);
		GraphicsUtil.drawBar
				(g, offX, y + 20 + 2, 20, 2, 100 - Math.min(val, 100));
	}

}
