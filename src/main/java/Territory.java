/**
 * A rectangular map zone, minX..maxX by minY..maxY, holding member units, spawned residents and a
 * 32-byte table of eight 4-byte slot records. recompute scans the rectangle and its surrounding
 * ring to fill counts, coords, owner and kind, then calls recalcShares. recalcShares turns those
 * counts into each unit's wear, wearMax and statusHistory. addUnit and removeUnit replace the
 * units array and rerun recalcShares and recalcVisitFee. updateGrowth decays buildProgress, moves
 * pressure and adds or removes at most one resident per call to follow it.
 */
public final class Territory {

    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int centerX;
    public int centerY;
    public int area;
    public int pressure;
    public int buildProgress;
    public int kind;
    public int owner;
    public int freeSlot;
    public Unit[] units;
    public Unit[] residents;
    public byte[] slots;
    public int cursor;
    public int cursorEnd;
    public int visitFee;
    public int lastTick;
    public int[] counts;
    public int focusId;
    public int spare;
    public int swimState;
    public boolean active;
    public int FLAG_NONE;
    public int FLAG_ONE;
    public int FLAG_TWO;
    public int FLAG_THREE;
    public int FLAG_FOUR;
    public int FLAG_FIVE;
    public int FLAG_SIX;
    public byte[] coords;

    public final int getWarningId()
    {
        // Returns 221 only when the level index lies outside 0 to 4 and the zone is active.
        // Otherwise buildProgress of 1 to 512 gives 240, 513 to 10239 gives 239, and anything else
        // gives 0.
        if((GameWorld.levelIndex >= 0 && GameWorld.levelIndex <= 4) || !active)
        {
            if(buildProgress > 0)
            {
                if(buildProgress <= 512)
                {
                    return 240;
                }
                if(buildProgress < 10240)
                {
                    return 239;
                }
            }
            return 0;
        }
        return 221;
    }

    public final void findFreeSlot()
    {
        // Takes the smallest positive kind for which GameWorld.zoneIndexOfKind returns -1; the
        // loop has no upper bound of its own.
        for(int i = 1; ; i++)
        {
            if(GameWorld.zoneIndexOfKind(i) == -1)
            {
                freeSlot = i;
                break;
            }
        }
    }

    public final void recompute()
    {
        // freeSlot is chosen once, and later recomputes keep it.
        if(freeSlot == 0)
        {
            findFreeSlot();
        }
        owner = 0;
        centerX = (minX + maxX) / 2;
        centerY = (minY + maxY) / 2;
        // Bounds are inclusive: x 2..4 and y 1..3 give area 9 and centre (3, 2).
        area = ((maxX - minX) + 1) * ((maxY - minY) + 1);
        // Holds an x,y pair for each of the nine stage entries at indexes 0 to 17, and the
        // entrance at 18 and 19.
        byte positions[] = new byte[20];
        counts = new int[50];
        kind = 0;
        for(int i = minX; i <= maxX; i++)
        {
            for(int k = minY; k <= maxY; k++)
            {
                int i1 = GameWorld.getBuildingKind(i, k);
                if(i1 != 0)
                {
                    // Kinds 38 to 46 are tallied in counts[17..25]. Other kinds that match an
                    // entry's building in LevelData.stageInfo record this tile, so the last match
                    // in scan order wins.
                    if(i1 >= 38 && i1 <= 46)
                    {
                        counts[(17 + i1) - 38]++;
                    } else
                    {
                        for(int j1 = 0; j1 < 9; j1++)
                        {
                            if(i1 == LevelData.stageInfo[j1 * 13 + 3])
                            {
                                positions[j1 * 2] = (byte)i;
                                positions[j1 * 2 + 1] = (byte)k;
                            }
                        }

                    }
                }
                // Every tile is also tallied by type; recalcShares reads types 2 to 6 as supplies.
                counts[GameWorld.getTileType(i, k)]++;
                if(owner == 0)
                {
                    owner = GameWorld.getTileBonus(i, k);
                }
            }
        }

        // walk the ring of tiles around the rectangle, looking for an entrance belonging to this territory
        int i = minX;
        // The walk goes along the top row left to right, down the right column, along the bottom
        // row right to left, and up the left column; the four diagonal corner tiles are never
        // examined. The first tile with a positive category bit whose zone is this one sets kind
        // and the entrance.
        int j = minY - 1;
        while(true)
        {
            int l = GameWorld.getBuildingKind(i, j);
            int k1 = GameWorld.kindCategoryBit(l);
            if(k1 > 0 && GameWorld.getZoneAt(i, j) == this)
            {
                positions[18] = (byte)i;
                positions[19] = (byte)j;
                kind = k1;
                break;
            }
            if(j == minY - 1)
            {
                i++;
            }
            if(i == maxX + 1)
            {
                j++;
            }
            if(j == maxY + 1)
            {
                i--;
            }
            if(i != minX - 1)
            {
                continue;
            }
            j--;
            if(j < minY)
            {
                break;
            }
        }
        // A newly found entrance starts buildProgress at 51200, which is progress level 100; an
        // existing value is kept.
        if(kind != 0 && buildProgress == 0)
        {
            buildProgress = 51200;
        }
        coords = positions;
        // coords[16] is the x found for the ninth stage entry. A value of 0 means none was found,
        // and this also resets swimState.
        if(coords[16] <= 0)
        {
            swimState = 0;
        }
        recalcShares();
    }

    public final void recalcShares()
    {
        // Does nothing until recompute has filled counts, or when there are no units.
        if(counts == null)
        {
            return;
        }
        if(units.length == 0)
        {
            return;
        }
        // Holds the integer wear/wearMax from the previous pass, or 0 when there was none. It is
        // compared at the end to report a rise or a fall.
        int oldRatio[] = new int[units.length];
        for(int i = 0; i < oldRatio.length; i++)
        {
            if(units[i].wearMax != 0)
            {
                oldRatio[i] = units[i].wear / units[i].wearMax;
            }
        }

        // supply[r][0] is the zone's amount of resource r (tile types 2, 3, 4, and 5 plus 6).
        // supply[r][1] is the sum of positive demands, and supply[r][2 + j] is unit j's demand
        // from LevelData.tileFlags.
        int supply[][] = new int[4][2 + units.length];
        int scores[][] = new int[units.length][9];
        supply[0][0] = counts[2];
        supply[1][0] = counts[3];
        supply[2][0] = counts[4];
        supply[3][0] = counts[5] + counts[6];
        for(int j = 0; j < units.length; j++)
        {
            int k = units[j].kind * 6;
            for(int j1 = 0; j1 < 4; j1++)
            {
                byte need = LevelData.tileFlags[k + j1];
                supply[j1][2 + j] = need;
                if(need > 0)
                {
                    supply[j1][1] += need;
                }
            }

        }

        for(int k = 0; k < units.length; k++)
        {
            int score[] = scores[k];
            // statusHistory is rebuilt on each pass; the FLAG_ fields index into it.
            units[k].statusHistory = new int[FLAG_SIX];
            for(int k1 = 0; k1 < 4; k1++)
            {
                if(supply[k1][2 + k] <= 0)
                {
                    continue;
                }
                // The percentage of total demand that is met, capped at 100: 6 tiles against a
                // demand of 8 give 75 and set a shortage status. The divisor includes this unit's
                // own positive demand, so it is never zero here.
                int l1 = 100 * supply[k1][0] / supply[k1][1];
                if(l1 > 100)
                {
                    l1 = 100;
                }
                if(l1 < 100)
                {
                    if(k1 == 3)
                    {
                        units[k].statusHistory[FLAG_TWO] = 0x17a;
                    } else
                    {
                        units[k].statusHistory[FLAG_THREE] = 0x17b;
                    }
                }
                score[k1] = l1;
                // score[6] counts the unit's positive demands and later divides the summed
                // percentages.
                score[6]++;
            }

        }

        // For each of the nine building types, the mask gives the unit kinds it serves. Its share
        // is buildings per served unit, capped at 100; for example, 2 buildings for 4 units give
        // 50. The share is added into scores[7], and scores[8] counts the additions.
        for(int i2 = 0; i2 <= 8; i2++)
        {
            short mask = LevelData.buildingStats[5 + (18 + i2) * 7];
            int j2 = 0;
            for(int k2 = 0; k2 < units.length; k2++)
            {
                if((1 << units[k2].kind & mask) != 0)
                {
                    j2++;
                }
            }

            if(j2 <= 0)
            {
                continue;
            }
            int l2 = 100 * counts[17 + i2] / j2;
            if(l2 > 100)
            {
                l2 = 100;
            }
            for(int i3 = 0; i3 < units.length; i3++)
            {
                if((1 << units[i3].kind & mask) != 0)
                {
                    if(l2 < 100)
                    {
                        units[i3].statusHistory[FLAG_FOUR] = 0x17f;
                    }
                    scores[i3][7] += l2;
                    scores[i3][8]++;
                }
            }

        }

        for(int l = 0; l < units.length; l++)
        {
            int j1 = units[l].kind * 6;
            int score[] = scores[l];
            // This is 25 times the mean supply percentage: 100 and 50 across two demands give 25 *
            // 150 / 2 = 1875.
            int k1 = 25 * (score[0] + score[1] + score[2] + score[3]) / score[6];
            int l1 = 25;
            for(int i2 = 0; i2 < 4; i2++)
            {
                // A negative demand scales the score by (demand + supply) / demand. Demand -4 with
                // supply 2 halves it, and a supply of 4 or more yields 0 or below, which clamps to
                // 0.
                if(supply[i2][2 + l] < 0 && supply[i2][0] > 0)
                {
                    k1 = k1 * (supply[i2][2 + l] + supply[i2][0]) / supply[i2][2 + l];
                    units[l].statusHistory[FLAG_FIVE] = 0x17c;
                    if(k1 < 0)
                    {
                        k1 = 0;
                    }
                }
            }

            // Building coverage adds up to 3000 to the score and 30 to the weight.
            if(scores[l][8] != 0)
            {
                l1 += 30;
                k1 += 30 * (score[7] / score[8]);
            }
            byte requiredOwner = LevelData.tileFlags[j1 + 4];
            l1 += 15;
            // Slot 4 of the unit kind's tileFlags is the owner it needs. A value of 0, or a match
            // with owner, adds 1500; otherwise a status entry is set, chosen by whether the need
            // is 2.
            if(requiredOwner == 0 || owner == requiredOwner)
            {
                k1 += 1500;
            } else
            if(requiredOwner == 2)
            {
                units[l].statusHistory[FLAG_NONE] = 0x17d;
            } else
            {
                units[l].statusHistory[FLAG_ONE] = 0x17e;
            }
            units[l].wear = k1;
            // l1 ends at 40 without building coverage or 70 with it, so wearMax is 70 or 100; for
            // example, a score of 3375 over 70 gives a ratio of 48.
            units[l].wearMax = 30 + l1;
            if(oldRatio[l] != 0)
            {
                // A rise against the old integer ratio adds status 169, and a fall adds 168. The
                // check is skipped when the old ratio was 0.
                int j2 = k1 / (30 + l1) - oldRatio[l];
                if(j2 > 0)
                {
                    units[l].addStatus(169);
                } else
                if(j2 < 0)
                {
                    units[l].addStatus(168);
                }
            }
        }

    }

    public final boolean isOccupied()
    {
        for(int i = 0; i < 32; i += 4)
        {
            if(slots[i] != 0)
            {
                return true;
            }
        }

        return false;
    }

    public final int getPressureLevel()
    {
        // updateGrowth keeps pressure within 0 to 51200, so after it this level runs from 0 to
        // 100.
        return pressure >> 9;
    }

    public final int getProgressLevel()
    {
        return buildProgress >> 9;
    }

    /**
     * unit must be in units exactly once. Slot records held by its side are emptied, and swimState is
     * cleared if the focus was on it.
     */
    public final void removeUnit(Unit unit)
    {
        if(focusId == unit.slot)
        {
            swimState = 0;
        }
        Unit remaining[] = new Unit[units.length - 1];
        boolean flag = false;
        for(int i = 0; i < units.length; i++)
        {
            if(units[i] == unit)
            {
                flag = true;
            } else
            {
                remaining[flag ? i - 1 : i] = units[i];
            }
        }

        for(int j = 0; j < 32; j += 4)
        {
            if(slots[j] == unit.slot)
            {
                slots[j] = 0;
            }
        }

        units = remaining;
        recalcShares();
        recalcVisitFee();
    }

    public final void addUnit(Unit unit)
    {
        Unit grown[] = new Unit[units.length + 1];
        System.arraycopy(units, 0, grown, 0, units.length);
        grown[units.length] = unit;
        units = grown;
        recalcShares();
        recalcVisitFee();
    }

    public final void advanceCursor()
    {
        lastTick = GameWorld.frameCounter;
        // Steps through the records 4 bytes at a time to the next one whose byte 0 is positive.
        // Running off the end leaves cursor -1 and cursorEnd 0, while a hit sets cursorEnd to -1.
        do
        {
            cursor += 4;
            if(cursor >= slots.length)
            {
                cursor = -1;
                cursorEnd = 0;
                return;
            }
        } while(slots[cursor] <= 0);
        cursorEnd = -1;
    }

    public final void showBanner(int i)
    {
        if(!Banner.isIdle())
        {
            return;
        } else
        {
            // pickedTarget is set only when the banner is idle, which is when Banner.show accepts
            // the text.
            GameWorld.pickedTarget = this;
            Banner.show(TextResources.getText(i));
            return;
        }
    }

    /**
     * Starting at -4 makes index 0 the first record examined. This only runs when swimState is 0 and
     * more than 512 frames have passed since the last advance.
     */
    public final void tickIdle()
    {
        active = false;
        if(swimState != 0 || GameWorld.frameCounter - lastTick <= 512)
        {
            return;
        } else
        {
            cursor = -4;
            advanceCursor();
            if(cursor >= 0)
            {
                Sounds.requestSound(97);
                showBanner(0xe3);
            }
            return;
        }
    }

    /**
     * Byte 2 of a record set to 1 makes byte 3 count toward visitFee. activate sets byte 2 to 4
     * everywhere, so records stop counting.
     */
    public final void recalcVisitFee()
    {
        visitFee = GameWorld.scaleByDifficulty(5) * units.length;
        for(int i = 0; i < 32; i += 4)
        {
            if(slots[2 + i] == 1)
            {
                visitFee += slots[3 + i] * GameWorld.scaleByDifficulty(3);
            }
        }

        GameWorld.needsRefresh = true;
    }

    public final void activate()
    {
        active = true;
        for(int i = 2; i < 32; i += 4)
        {
            slots[i] = 4;
        }

        recalcVisitFee();
    }

    public final void updateGrowth()
    {
        // Levels 0 to 2 have no growth.
        if(GameWorld.levelIndex >= 0 && GameWorld.levelIndex < 3)
        {
            return;
        }
        if(buildProgress > 512)
        {
            // Decay per call is 8 for kind 1, 6 for kind 2 and 4 otherwise. Starting from 51200,
            // kind 1 reaches 512 after 6336 calls.
            buildProgress -= kind != 1 ? kind != 2 ? 4 : 6 : 8;
            if(buildProgress <= 512)
            {
                // Pinning buildProgress at 1 keeps this branch from running again and makes
                // getWarningId return 240. The entrance tile keeps its low 3 bits and gets 8, 9 or
                // 10 in the bits above them.
                buildProgress = 1;
                int i;
                if(kind == 1)
                {
                    i = 8;
                } else
                if(kind == 2)
                {
                    i = 9;
                } else
                {
                    i = 10;
                }
                GameWorld.tileGrid[coords[18]][coords[19]] = (byte)(GameWorld.tileGrid[coords[18]][coords[19]] & 7 | i << 3);
            }
            // The shift applies after the division. Kind 1 with 51200 progress on 9 tiles gives
            // 51200 * 1500 / 100 / 9 = 85333, which shifted right by 9 drains 166.
            pressure -= (kind * buildProgress * 75 * 20 / 100) / area >> 9;
        }
        pressure += 5;
        for(int j = 0; j < units.length; j++)
        {
            pressure += (units[j].bonus * 10) / area;
        }

        if(pressure < 0)
        {
            pressure = 0;
        }
        if(pressure > 51200)
        {
            pressure = 51200;
        }
        // The target resident count is the pressure level times area over 900; for example, level
        // 50 on 36 tiles gives 2. The count moves toward the target by one per call, and spawning
        // stops at 10 residents.
        int k = ((pressure >> 9) * area) / 900;
        int l = k - residents.length;
        if(l > 0)
        {
            if(residents.length < 10)
            {
                int i1 = minX + canvas.randomInt(maxX - minX);
                int j1 = minY + canvas.randomInt(maxY - minY);
                for(int k1 = 0; k1 < residents.length; k1++)
                {
                    if(residents[k1].tileX == i1 && residents[k1].tileY == j1)
                    {
                        i1 = 0;
                        break;
                    }
                }

                if(GameWorld.isPassage(i1, j1))
                {
                    Unit unit = GameWorld.createUnit(8);
                    if(unit != null)
                    {
                        unit.setPosition(i1 << 8, j1 << 8);
                        Unit grown[] = new Unit[residents.length + 1];
                        System.arraycopy(residents, 0, grown, 0, residents.length);
                        grown[residents.length] = unit;
                        residents = grown;
                    }
                }
            }
        } else
        if(l < 0)
        {
            // Removal takes the last resident, both from the world and from the array.
            Unit shrunk[] = new Unit[residents.length - 1];
            GameWorld.removeUnit(residents[shrunk.length]);
            System.arraycopy(residents, 0, shrunk, 0, shrunk.length);
            residents = shrunk;
        }
    }

    public final int totalRating()
    {
        int i = 0;
        for(int j = 0; j < units.length; j++)
        {
            i += units[j].getUsedSlots();
        }

        return i;
    }

    public final int indexOfUnit(int i)
    {
        for(int j = 0; j < units.length; j++)
        {
            if(units[j].slot == i)
            {
                return j;
            }
        }

        return -1;
    }

    public final String getKindLabel()
    {
        switch(kind)
        {
        case 1:
            return TextResources.getString(122);

        case 2:
            return TextResources.getString(123);
        }
        return TextResources.getString(124);
    }

    public final boolean hasSlotSupport(int i)
    {
        // Entries with no building in column 3 of LevelData.stageInfo need nothing. Others need a
        // positive x recorded for them by recompute.
        if(LevelData.stageInfo[i * 13 + 3] <= 0)
        {
            return true;
        }
        return coords[i * 2] > 0;
    }

    public Territory()
    {
        // cursor -1 means no record is selected. FLAG_NONE to FLAG_FIVE are statusHistory indexes
        // 0 to 5, and FLAG_SIX is its length.
        cursor = -1;
        units = new Unit[0];
        residents = new Unit[0];
        coords = new byte[20];
        FLAG_NONE = 0;
        FLAG_ONE = 1;
        FLAG_TWO = 2;
        FLAG_THREE = 3;
        FLAG_FOUR = 4;
        FLAG_FIVE = 5;
        FLAG_SIX = 6;
        slots = new byte[32];
    }
}
