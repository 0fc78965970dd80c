/**
 * Drives each unit one tick at a time: animate plays the current animation's frames and, when an
 * animation ends, calls updateAi to choose the next action. updateAi first consumes the unit's
 * route, a byte array whose non-negative entries are actions and whose negative entries are wait
 * counters. It then runs logic for the unit's group: group 1 units pick and visit zones, while
 * other units serve their zone's cursor schedule, the swimState sequence and the facility
 * searches. If nothing else applies, the unit wanders. Routes come from two breadth-first
 * searches, findPath toward a point and pathToTileType toward a tile type, and callers overwrite a
 * route's last slot to append a wait or a final action. Several branches call updateAi again so
 * that a new route's first entry runs in the same tick.
 */
public final class AiController
{

    /**
     * Set by findPath: true only when the last search reached the target tile exactly, false when
     * the route ends at the closest reachable tile instead.
     */
    public static boolean pathFound;

    // Maps a delta to one of the four directions (0..3).
    public static final int directionTo(int dx, int dy)
    {
        // Horizontal dominance gives 1 and a non-negative sum adds 2; for example dx=3, dy=1 gives
        // 1+2=3, dx=0, dy=-2 gives 0, and the tie dx=2, dy=-2 gives 0+2=2.
        int direction = dx * dx > dy * dy ? 1 : 0;
        if(dx + dy >= 0)
            direction += 2;
        return direction;
    }

    public static final void updateAi(Unit unit)
    {
        // Kind 8 units never move: they restart their animation at index 2, the first frame after
        // the two header bytes that animate reads as the sprite base.
        if(unit.kind == 8)
        {
            unit.action = unit.frameBase;
            unit.actionIndex = 2;
            return;
        }
        // A group 1 unit still moving between tiles finishes that movement before it makes any new
        // decision.
        if(unit.group == 1 && unit.updateMovement())
            return;
        if(unit.route != null)
        {
            // Negative entries are wait counters, others are step directions.
            if(unit.route[0] < 0)
            {
                // While waiting, a group 1 unit bound to a zone runs its visit logic once per tick
                // before the wait counter advances.
                if(unit.group == 1 && unit.zone != null)
                {
                    Territory building = unit.zone;
                    // This unit is the zone's spare in the swimState sequence. At state 1,
                    // standing on (coords[16], coords[17]-1) moves the zone to state 2, and being
                    // anywhere else abandons the sequence. Returning here keeps the wait counter
                    // from advancing while the sequence runs.
                    if(building.spare == unit.slot)
                    {
                        unit.action = 0;
                        if(building.swimState == 1)
                            if(unit.tileX == building.coords[16] && unit.tileY == building.coords[17] - 1)
                                building.swimState = 2;
                            else
                            {
                                unit.zone = null;
                                building.swimState = 0;
                            }
                        if(building.swimState == 0)
                        {
                            unit.zone = null;
                            building.spare = 0;
                        }
                        return;
                    }
                    // The visit ends once the zone's cursor is negative. If the zone is idle and
                    // has a coords[16] spot, the unit is paired with the zone's first kind 3 unit
                    // (stored in focusId), routed to that spot with a one-tick wait appended, and
                    // swimState 1 begins.
                    if(unit.visiting)
                    {
                        if(building.cursor < 0)
                        {
                            unit.visiting = false;
                            if(building.swimState == 0 && building.coords[16] > 0)
                            {
                                for(int n = 0; n < building.units.length; n++)
                                    if(building.units[n].isKind(3))
                                    {
                                        building.focusId = building.units[n].slot;
                                        building.spare = unit.slot;
                                        building.swimState = 1;
                                        unit.route = findPath(unit, building.coords[16], building.coords[17], 1, 0);
                                        unit.route[unit.route.length - 1] = -1;
                                        return;
                                    }

                            }
                            // No pairing was possible, so the unit drops the zone and picks
                            // another on a later tick.
                            unit.zone = null;
                        }
                    } else
                    {
                        // Arrival test: the unit's tile is clamped into the zone rectangle to get
                        // the zone's nearest point, and the unit counts as arrived when
                        // lengthSquared of the offset is at most 5. A zone with no units can never
                        // pass this test.
                        if(building.units.length != 0 && GraphicsUtil.lengthSquared(unit.tileX - GraphicsUtil.clamp(building.minX, unit.tileX, building.maxX), unit.tileY - GraphicsUtil.clamp(building.minY, unit.tileY, building.maxY)) <= 5)
                        {
                            unit.progress++;
                            building.tickIdle();
                            unit.setFrame(directionTo(building.centerX - unit.tileX, building.centerY - unit.tileY));
                            unit.visiting = true;
                            // Each arrival adds the zone's visitFee to the shared funds.
                            GameWorld.funds += building.visitFee;
                            if(building.cursor >= 0)
                            {
                                unit.addStatus(169);
                                // While a cursor schedule runs, the visitor lingers: -125 becomes
                                // -124 below and then needs 124 more ticks to reach 0.
                                unit.route[0] = -125;
                            }
                        } else
                        {
                            unit.addStatus(168);
                            if(building.units.length > 0)
                            {
                                unit.route = findPath(unit, building.centerX, building.centerY, 1, 0);
                                // A length of 1 holds only the spare slot, meaning no step gets
                                // closer, so the building is marked blocked instead, and the spare
                                // slot becomes a wait that ends in this call.
                                if(unit.route != null && unit.route.length > 1)
                                {
                                    // The final slot becomes a ten-tick wait on arrival. The zone
                                    // is kept, so the visit logic runs again during that wait.
                                    unit.route[unit.route.length - 1] = -10;
                                    unit.action = 0;
                                    return;
                                }
                                unit.route[0] = -1;
                                building.activate();
                            } else
                            {
                                unit.setFrame(directionTo(building.centerX - unit.tileX, building.centerY - unit.tileY));
                            }
                            // The zone is released, so a new one is chosen once the route ends.
                            unit.zone = null;
                        }
                        // routeIndex is a bitmask of zones already handled, indexed by each zone's
                        // freeSlot. The zone choice below skips set bits, and a value of -1 (all
                        // bits set) is tested once the unit is past mapHeight.
                        unit.routeIndex |= 1 << building.freeSlot;
                        unit.dirt++;
                    }
                }
                // Wait counters count up toward zero, one step per tick. At zero the entry is
                // dropped, and dropping the last entry clears the route so that the next tick
                // makes a fresh decision.
                unit.route[0]++;
                unit.action = 0;
                if(unit.route[0] == 0)
                {
                    if(unit.route.length <= 1)
                    {
                        unit.route = null;
                    } else
                    {
                        byte remaining[] = new byte[unit.route.length - 1];
                        System.arraycopy(unit.route, 1, remaining, 0, remaining.length);
                        unit.route = remaining;
                    }
                }
                return;
            }
            // Non-negative entries are popped before startAction runs, so a step is consumed even
            // if its action fails to start.
            byte step = unit.route[0];
            if(unit.route.length <= 1)
                unit.route = null;
            else
            {
                byte remaining[] = new byte[unit.route.length - 1];
                System.arraycopy(unit.route, 1, remaining, 0, remaining.length);
                unit.route = remaining;
            }
            unit.startAction(step);
            return;
        }
        if(unit.group == 1)
        {
            // Inside the map, the unit heads for the nearest zone not yet marked in routeIndex. At
            // or past mapHeight, the branch below applies.
            if(unit.tileY < GameWorld.mapHeight)
            {
                // bestDistance 0 also means none chosen yet, so the loop ends at 0 only when no
                // zone qualifies or the last qualifying zone sits at distance 0. Both cases lead
                // to leavePark.
                int bestDistance = 0;
                int bestIndex = 0;
                for(int n = 0; n < GameWorld.zones.length; n++)
                    if((unit.routeIndex & 1 << GameWorld.zones[n].freeSlot) == 0)
                    {
                        int dist = GraphicsUtil.lengthSquared(GameWorld.zones[n].centerX - unit.tileX, GameWorld.zones[n].centerY - unit.tileY);
                        if(bestDistance == 0 || bestDistance > dist)
                        {
                            bestDistance = dist;
                            bestIndex = n;
                        }
                    }

                if(bestDistance <= 0)
                {
                    unit.leavePark(0);
                    return;
                }
                Territory nearest = GameWorld.zones[bestIndex];
                unit.zone = nearest;
                // The target is the zone's first unit's tile when the zone has units, otherwise
                // its center. The last slot becomes a ten-tick wait, and the recursive call starts
                // the route's first entry this tick.
                if(nearest.units.length > 0)
                    unit.route = findPath(unit, nearest.units[0].tileX, nearest.units[0].tileY, 1, 0);
                else
                    unit.route = findPath(unit, nearest.centerX, nearest.centerY, 1, 0);
                if(unit.route != null)
                    unit.route[unit.route.length - 1] = -10;
                if(unit.route != null)
                {
                    updateAi(unit);
                    return;
                }
                if(GameWorld.levelIndex < 0 || GameWorld.levelIndex > 4)
                    unit.notifyPlayer(226);
            } else
            {
                // More than ten rows past mapHeight the unit is removed. Before that, a unit with
                // all routeIndex bits set starts action 2, and any other unit tries action 0 and
                // calls leavePark if it cannot start.
                if(unit.tileY > GameWorld.mapHeight + 10)
                    GameWorld.removeUnit(unit);
                else
                if(unit.routeIndex == -1)
                    unit.startAction(2);
                else
                if(!unit.startAction(0))
                    unit.leavePark(0);
                return;
            }
        } else
        {
            Territory building;
            // Requires unit.zone to be set. The zone's slots array holds triples at cursor: the
            // slot of the unit due to act, an action offset added to 256, and a flag recording
            // whether that action started.
            if((building = unit.zone).cursor >= 0)
            {
                // The unit that claimed the current entry (cursorEnd) advances the cursor on its
                // next decision, and a free entry (cursorEnd -1) is claimed by the unit it names.
                if(building.cursorEnd == unit.slot)
                    building.advanceCursor();
                if(building.cursorEnd == -1 && building.slots[building.cursor] == unit.slot)
                {
                    building.cursorEnd = unit.slot;
                    // Only units with morale above 75 attempt the scheduled action. The flag at
                    // cursor+2 becomes 1 on success and 0 otherwise, and the visit fee is
                    // recalculated only when the flag changes.
                    if(unit.morale > 75)
                    {
                        if(unit.startAction(building.slots[building.cursor + 1] + 256))
                        {
                            if(building.slots[building.cursor + 2] != 1)
                            {
                                building.slots[building.cursor + 2] = 1;
                                building.recalcVisitFee();
                            }
                            return;
                        }
                    } else
                    {
                        unit.notifyPlayer(236);
                    }
                    if(building.slots[building.cursor + 2] != 0)
                    {
                        building.slots[building.cursor + 2] = 0;
                        building.recalcVisitFee();
                    }
                }
            }
            // After more than 1024 idle ticks, and until facilitiesChecked is set, the unit looks
            // for a lower-variant unit in its zone and then for tiles of up to six building types.
            if(!unit.facilitiesChecked && unit.idleTicks > 1024)
            {
                if(unit.variant > 0)
                {
                    Unit candidates[] = unit.zone.units;
                    Unit nearest = null;
                    int nearestDistance = -1;
                    for(int n = 0; n < candidates.length; n++)
                        if((GameWorld.mode != 7 || candidates[n] != GameWorld.selectedUnit) && candidates[n].variant < unit.variant)
                        {
                            int dist = GraphicsUtil.lengthSquared(candidates[n].tileX - unit.tileX, candidates[n].tileY - unit.tileY);
                            if(nearestDistance == -1 || dist < nearestDistance)
                            {
                                nearestDistance = dist;
                                nearest = candidates[n];
                            }
                        }

                    // On the same tile the candidate dies and this unit plays action 69, a hold
                    // that animate counts down for 50 calls starting from actionIndex 50.
                    if(nearestDistance == 0)
                    {
                        nearest.die(233);
                        unit.idleTicks = 0;
                        unit.startEffect(376);
                        unit.action = 69;
                        unit.actionIndex = 50;
                        return;
                    }
                    if(nearestDistance > 0)
                    {
                        // Otherwise the unit steps toward the candidate; if that step cannot
                        // start, the building search below runs.
                        unit.action = 0;
                        if(unit.startAction(directionTo(nearest.tileX - unit.tileX, nearest.tileY - unit.tileY)))
                            return;
                    }
                }
                for(int n = 0; n < 6; n++)
                {
                    // Rows 27 to 32 of buildingStats have seven entries each: entry 5 is a bitmask
                    // of unit kinds that may use the row, and entry 1 is the tile type searched
                    // for. For n=0 the row starts at offset 189.
                    int offset = (n + 27) * 7;
                    if((1 << unit.kind & LevelData.buildingStats[offset + 5]) != 0)
                    {
                        pathToTileType(unit, LevelData.buildingStats[offset + 1]);
                        // unit.route is null here because any existing route returned earlier, so
                        // a non-null route means the search succeeded. Its last slot becomes 127,
                        // which is started as an action when the route reaches it.
                        if(unit.route != null)
                        {
                            unit.route[unit.route.length - 1] = 127;
                            updateAi(unit);
                            return;
                        }
                    }
                }

                // With no match, this flag stops both searches on later ticks.
                unit.facilitiesChecked = true;
            }
            // The zone's focus unit runs the swimState sequence. After the visitor reaches its
            // spot (state 2), this unit walks to (coords[16]-1, coords[17]) and sets state 12. The
            // state then counts down by one per tick to 3, and on the following tick state 3 pays
            // the scaled reward, adds 200 charge and returns to 0.
            if(building.focusId == unit.slot)
                if(building.coords[16] == 0)
                {
                    building.swimState = 0;
                } else
                {
                    unit.progress = 0;
                    if(building.swimState == 3)
                    {
                        // If the unit has been moved off its spot, it walks back with a one-tick
                        // wait appended, and the recursive call starts the walk now.
                        if(unit.tileX != building.coords[16] - 1 || unit.tileY != building.coords[17])
                        {
                            unit.action = 0;
                            unit.route = findPath(unit, building.coords[16] - 1, building.coords[17], 1, 0);
                            unit.route[unit.route.length - 1] = -1;
                            updateAi(unit);
                            return;
                        }
                        building.swimState = 0;
                        GameWorld.funds += GameWorld.scaleByDifficulty(40);
                        unit.charge += 200;
                    }
                    if(building.swimState > 3)
                    {
                        // In mode 11, when the focus unit is the spare visitor, selection moves to
                        // this unit during the countdown.
                        if(GameWorld.mode == 11 && GameWorld.focusUnit.slot == building.spare)
                            GameWorld.selectedUnit = unit;
                        building.swimState--;
                    }
                    if(building.swimState == 2)
                        if(unit.tileX != building.coords[16] - 1 || unit.tileY != building.coords[17])
                        {
                            unit.action = 0;
                            unit.route = findPath(unit, building.coords[16] - 1, building.coords[17], 1, 0);
                            unit.route[unit.route.length - 1] = -1;
                            return;
                        } else
                        {
                            building.swimState = 12;
                        }
                }
        }
        // Unit.zone must be non-null for every unit reaching this point.
        if(unit.zone.swimState == 0 && unit.currentKind >= 0 && unit.zone.cursor == -1)
        {
            if(unit.startAction(unit.currentKind + 256))
            {
                unit.currentKind = -1;
                return;
            }
            unit.currentKind = -1;
        }
        // heading is the action's offset from frameBase. Only 0 to 3, or 4 to 15 for directional
        // units, count as a heading, and its low two bits give the direction.
        if(unit.action != 0)
        {
            // Kind 6 units first try action 4 when a random roll is below 20.
            if(unit.isKind(6) && canvas.randomInt(100) < 20 && unit.startAction(4))
                return;
            int heading;
            if((heading = unit.action - unit.frameBase) >= 0 && (heading < 4 || heading < 16 && unit.isDirectional()))
            {
                // Preference order: the same direction on a roll below 80, then heading+1 on a
                // roll above 50, then heading+3 (heading-1 modulo 4) unconditionally.
                if(canvas.randomInt(100) < 80 && unit.startAction(heading & 3))
                    return;
                if(canvas.randomInt(100) > 50 && unit.startAction(heading + 1 & 3))
                    return;
                if(unit.startAction(heading + 3 & 3))
                    return;
            }
        }
        // Random wander: starting from a random value, up to four consecutive directions are
        // tried. direction and direction+1 index GraphicsUtil.direction for the x and y offsets,
        // and the low two bits pick the action.
        int direction = canvas.randomInt(128);
        for(int tries = 0; tries < 4; tries++)
            if(GameWorld.canPlace(unit.tileX + GraphicsUtil.direction(direction), unit.tileY + GraphicsUtil.direction(direction + 1), unit.kind) && unit.startAction(direction & 3))
                return;
            else
                direction++;

        // No move started. A unit allowed on its current tile idles, and a directional unit takes
        // flipped 1 on a passage tile. A unit on a tile it may not occupy dies if outside group 1
        // or is removed if in group 1.
        if(GameWorld.canPlace(unit.tileX, unit.tileY, unit.kind))
        {
            unit.action = 0;
            if(unit.isDirectional())
                unit.flipped = !GameWorld.isPassage(unit.tileX, unit.tileY) ? 0 : 1;
        } else
        if(unit.group != 1)
            unit.die(235);
        else
            GameWorld.removeUnit(unit);
    }

    public static final void animate(Unit unit)
    {
        // Actions above 68 are holds with no frames: actionIndex counts down, and when it reaches
        // zero the action ends and a new one is chosen.
        if(unit.action > 68)
        {
            unit.actionIndex--;
            if(unit.actionIndex > 0)
                return;
            unit.action = 0;
        }
        if(unit.action == 0 || unit.actionIndex >= SpriteTable.anims[unit.action].length)
        {
            // When a selected unit finishes the action named by its actionType entry (column 11 of
            // that 13-entry stageInfo row, offset by frameBase), actionType is cleared and sound
            // 97 is requested.
            if(unit.selected && unit.action > 0 && unit.actionType >= 0 && LevelData.stageInfo[13 * unit.actionType + 11] + unit.frameBase == unit.action)
            {
                unit.actionType = -1;
                Sounds.requestSound(97);
            }
            updateAi(unit);
            // updateAi may leave the unit idle (0) or start a hold (above 68), and neither has
            // frames to read.
            if(unit.action == 0)
                return;
            if(unit.action > 68)
                return;
            // Kind 3 units are unflipped only for actions 13 to 15, and kind 5 units only for
            // action 66.
            if(unit.isKind(3))
            {
                if(unit.action == 13 || unit.action == 15 || unit.action == 14)
                    unit.flipped = 0;
                else
                    unit.flipped = 1;
            }
            if(unit.isKind(5))
            {
                if(unit.action == 66)
                    unit.flipped = 0;
                else
                    unit.flipped = 1;
            }
        }
        // Each animation row starts with two bytes forming a 16-bit sprite base (low byte first),
        // followed by three-byte frames: a sprite offset, then signed x and y moves. For example,
        // header 0x10, 0x02 with frame offset 5 gives sprite 0x215.
        unit.spriteId = (0xff & SpriteTable.anims[unit.action][0]) + ((0xff & SpriteTable.anims[unit.action][1]) << 8) + (0xff & SpriteTable.anims[unit.action][unit.actionIndex++]);
        unit.posX += SpriteTable.anims[unit.action][unit.actionIndex++];
        unit.posY += SpriteTable.anims[unit.action][unit.actionIndex++];
    }

    // Breadth-first search to the nearest tile of the given type; stores the route in unit.route.
    public static final void pathToTileType(Unit unit, int tileType)
    {
        // steps holds each tile's distance from the start plus one, with 0 meaning unvisited;
        // values run from 1 to 255 and wrap. queue is a 512-entry ring of byte coordinates that
        // are read back masked with 0xff.
        byte steps[][] = new byte[GameWorld.mapWidth][GameWorld.mapHeight];
        byte queue[][] = new byte[512][2];
        int head = 0;
        int tail = 1;
        int startX = unit.tileX;
        int startY = unit.tileY;
        steps[startX][startY] = 1;
        queue[head][0] = (byte)startX;
        queue[head][1] = (byte)startY;
        do
        {
            int x = 0xff & queue[head][0];
            int y = 0xff & queue[head][1];
            int step = steps[x][y] + 1;
            // A distance that would wrap to 0 becomes 1 instead, so 0 always means unvisited.
            if((step & 0xff) == 0)
                step++;
            for(int dir = 0; dir < 4;)
            {
                int nx = x + GraphicsUtil.direction(dir);
                int ny = y + GraphicsUtil.direction(dir + 1);
                if(ny >= GameWorld.mapHeight || nx >= GameWorld.mapWidth || ny < 0 || nx < 0 || steps[nx][ny] != 0)
                {
                    dir++;
                    continue;
                }
                // A tile of the wanted type is accepted even if the unit could not stand on it.
                // Setting queue to null flags the find and ends the search.
                if(GameWorld.getBuildingKind(nx, ny) == tileType)
                {
                    steps[nx][ny] = (byte)step;
                    x = nx;
                    y = ny;
                    queue = null;
                    break;
                }
                // Only tiles the unit may stand on are enqueued and expanded.
                if(GameWorld.canPlace(nx, ny, unit.kind))
                {
                    steps[nx][ny] = (byte)step;
                    queue[tail][0] = (byte)nx;
                    queue[tail][1] = (byte)ny;
                    tail = GraphicsUtil.nextIndex(tail, 512);
                }
                dir++;
            }

            if(queue == null)
            {
                byte result[];
                (result = new byte[0xff & steps[x][y]])[result.length - 1] = -1;
                for(; x != startX || y != startY;)
                {
                    int previous = 0xff & steps[x][y];
                    if(--previous == 0)
                        previous = 255;
                    for(int dir = 0; dir < 4; dir++)
                    {
                        int px = x + GraphicsUtil.direction(dir);
                        int py = y + GraphicsUtil.direction(dir + 1);
                        if(px < 0 || py < 0 || px >= GameWorld.mapWidth || py >= GameWorld.mapHeight || (0xff & steps[px][py]) != previous)
                            continue;
                        x = px;
                        y = py;
                        result[previous - 1] = (byte)((dir ^ 2) & 3);
                        break;
                    }

                }

                unit.route = result;
                return;
            }
            // If nothing is found, the search ends when the ring empties and unit.route is left
            // unchanged.
            head = GraphicsUtil.nextIndex(head, 512);
        } while(head != tail);
    }

    // Breadth-first search towards the target; returns the route to the closest reachable tile.
    public static final byte[] findPath(Unit unit, int targetX, int targetY, int extraSlots, int firstDirection)
    {
        // pathFound is reset at the start of every call.
        pathFound = false;
        int bestX = unit.tileX;
        int bestY = unit.tileY;
        // The start is the fallback best tile, so an unreachable target yields a route that does
        // not move.
        int bestDistance = GraphicsUtil.lengthSquared(targetX - bestX, targetY - bestY);
        byte steps[][] = new byte[GameWorld.mapWidth][GameWorld.mapHeight];
        byte queue[][] = new byte[512][2];
        int head = 0;
        int tail = 1;
        steps[bestX][bestY] = 1;
        queue[head][0] = (byte)bestX;
        queue[head][1] = (byte)bestY;
        while(head != tail)
        {
            int x = 0xff & queue[head][0];
            int y = 0xff & queue[head][1];
            // Only the start can be dequeued as the target, because the target is never enqueued.
            // A unit already standing on the target gets a route of extraSlots entries.
            if(x == targetX && y == targetY)
                break;
            // Operator precedence makes this 0xff & (steps + 1), so stored negative bytes read as
            // 128 to 255, and 255 wraps to 0 and then to 1.
            int step = 0xff & steps[x][y] + 1;
            if(step == 0)
                step++;
            head = GraphicsUtil.nextIndex(head, 512);
            for(int dir = 0; dir < 4; dir++)
            {
                int nx = x + GraphicsUtil.direction(dir);
                int ny = y + GraphicsUtil.direction(dir + 1);
                if(ny >= GameWorld.mapHeight || nx >= GameWorld.mapWidth || ny < 0 || nx < 0 || steps[nx][ny] != 0 || !GameWorld.canPlace(nx, ny, unit.kind))
                    continue;
                steps[nx][ny] = (byte)step;
                int dist;
                if((dist = GraphicsUtil.lengthSquared(targetX - nx, targetY - ny)) < bestDistance)
                {
                    bestDistance = dist;
                    bestX = nx;
                    bestY = ny;
                }
                // Reaching the target ends only the direction loop. The queue keeps draining, but
                // nothing can beat distance 0, so the best tile stays the target.
                if(dist == 0)
                {
                    pathFound = true;
                    break;
                }
                // Tiles whose value exceeds 250 are marked but not expanded, which keeps values
                // clear of the 255 wrap.
                if(step <= 250)
                {
                    queue[tail][0] = (byte)nx;
                    queue[tail][1] = (byte)ny;
                    tail = GraphicsUtil.nextIndex(tail, 512);
                }
            }

        }
        int x = bestX;
        int y = bestY;
        int length = 0xff & steps[x][y];
        // The route has one entry per move to the best tile plus extraSlots-1 trailing slots left
        // at 0 for the caller. For example, a best tile 3 moves away has value 4, so extraSlots 1
        // gives length 4 with the moves in indices 0 to 2.
        byte result[] = new byte[length + extraSlots - 1];
        while(x != unit.tileX || y != unit.tileY)
        {
            int previous = 0xff & steps[x][y];
            if(--previous == 0)
                previous = 255;
            for(int dir = 0; dir < 4; dir++)
            {
                // firstDirection rotates the order in which neighbors are checked, which chooses
                // among equal-length routes, and it is added into each stored direction.
                int px = x + GraphicsUtil.direction(firstDirection + dir);
                int py = y + GraphicsUtil.direction(firstDirection + dir + 1);
                if(px >= 0 && py >= 0 && px < GameWorld.mapWidth && py < GameWorld.mapHeight && (0xff & steps[px][py]) == previous)
                {
                    x = px;
                    y = py;
                    result[previous - 1] = (byte)((firstDirection + dir ^ 2) & 3);
                    break;
                }
            }
        }
        return result;
    }

}
