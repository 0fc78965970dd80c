public final class AiController
{

    public static boolean pathFound;

    // Maps a delta to one of the four directions (0..3).
    public static final int directionPenalty(int dx, int dy)
    {
        // Dominant axis picks the low bit and the sign of dx+dy adds 2; for example, dx=3, dy=-1
        // gives 1+2=3.
        int direction = dx * dx > dy * dy ? 1 : 0;
        if(dx + dy >= 0)
            direction += 2;
        return direction;
    }

    public static final void updateAi(Unit unit)
    {
        // Units with move type 8 hold their base action on frame 2 and never path or wander.
        if(unit.moveType == 8)
        {
            unit.action = unit.actionBase;
            unit.frame = 2;
            return;
        }
        if(unit.kind == 1 && unit.performSpecial())
            return;
        if(unit.path != null)
        {
            // Negative entries are wait counters, others are step directions.
            if(unit.path[0] < 0)
            {
                if(unit.kind == 1 && unit.target != null)
                {
                    Building building = unit.target;
                    if(building.userId == unit.id)
                    {
                        unit.action = 0;
                        if(building.state == 1)
                            if(unit.tileX == building.params[16] && unit.tileY == building.params[17] - 1)
                                building.state = 2;
                            else
                            {
                                unit.target = null;
                                building.state = 0;
                            }
                        if(building.state == 0)
                        {
                            unit.target = null;
                            building.userId = 0;
                        }
                        return;
                    }
                    if(unit.visiting)
                    {
                        if(building.queueIndex < 0)
                        {
                            unit.visiting = false;
                            // An idle building with a service spot recruits the first of its units
                            // with trait 3 as keeper and books this unit as user.
                            if(building.state == 0 && building.params[16] > 0)
                            {
                                for(int n = 0; n < building.units.length; n++)
                                    if(building.units[n].hasTrait(3))
                                    {
                                        building.keeperId = building.units[n].id;
                                        building.userId = unit.id;
                                        building.state = 1;
                                        unit.path = findPath(unit, building.params[16], building.params[17], 1, 0);
                                        // findPath always returns an array, and its spare last
                                        // slot would read as step 0; -1 turns it into a one-tick
                                        // wait on arrival.
                                        unit.path[unit.path.length - 1] = -1;
                                        return;
                                    }

                            }
                            unit.target = null;
                        }
                    } else
                    {
                        // Clamping projects the unit onto the building's bounding box, so this is
                        // the distance to the nearest edge, not to the centre.
                        if(building.units.length != 0 && MathUtil.distance(unit.tileX - MathUtil.clamp(building.minX, unit.tileX, building.maxX), unit.tileY - MathUtil.clamp(building.minY, unit.tileY, building.maxY)) <= 5)
                        {
                            unit.visitCount++;
                            building.admit();
                            unit.face(directionPenalty(building.centerX - unit.tileX, building.centerY - unit.tileY));
                            unit.visiting = true;
                            World.money += building.fee;
                            if(building.queueIndex >= 0)
                            {
                                unit.think(169);
                                // Replaces the current wait so the unit stands for 125 calls while
                                // the building is queued.
                                unit.path[0] = -125;
                            }
                        } else
                        {
                            unit.think(168);
                            if(building.units.length > 0)
                            {
                                unit.path = findPath(unit, building.centerX, building.centerY, 1, 0);
                                // A length of 1 holds only the spare slot, meaning no step gets
                                // closer, so the building is marked blocked instead.
                                if(unit.path != null && unit.path.length > 1)
                                {
                                    unit.path[unit.path.length - 1] = -10;
                                    unit.action = 0;
                                    return;
                                }
                                building.markBlocked();
                            } else
                            {
                                unit.face(directionPenalty(building.centerX - unit.tileX, building.centerY - unit.tileY));
                            }
                            unit.target = null;
                        }
                        // Both outcomes set the building's bit, so the nearest-building search
                        // below skips it from now on.
                        unit.visitedMask |= 1 << building.index;
                        unit.visitedCount++;
                    }
                }
                // Waits count up by one per call; a -10 entry holds the unit for ten calls before
                // the next entry is used.
                unit.path[0]++;
                unit.action = 0;
                if(unit.path[0] == 0)
                {
                    if(unit.path.length <= 1)
                    {
                        unit.path = null;
                    } else
                    {
                        byte remaining[] = new byte[unit.path.length - 1];
                        System.arraycopy(unit.path, 1, remaining, 0, remaining.length);
                        unit.path = remaining;
                    }
                }
                return;
            }
            // The step is removed before tryMove, so a refused move is dropped rather than
            // retried.
            byte step = unit.path[0];
            if(unit.path.length <= 1)
                unit.path = null;
            else
            {
                byte remaining[] = new byte[unit.path.length - 1];
                System.arraycopy(unit.path, 1, remaining, 0, remaining.length);
                unit.path = remaining;
            }
            unit.tryMove(step);
            return;
        }
        if(unit.kind == 1)
        {
            if(unit.tileY < World.mapHeight)
            {
                int bestDistance = 0;
                int bestIndex = 0;
                for(int n = 0; n < World.buildings.length; n++)
                    if((unit.visitedMask & 1 << World.buildings[n].index) == 0)
                    {
                        int dist = MathUtil.distance(World.buildings[n].centerX - unit.tileX, World.buildings[n].centerY - unit.tileY);
                        // A distance of 0 doubles as "nothing found yet", so a building centred on
                        // the unit's own tile counts the same as none.
                        if(bestDistance == 0 || bestDistance > dist)
                        {
                            bestDistance = dist;
                            bestIndex = n;
                        }
                    }

                if(bestDistance <= 0)
                {
                    unit.setMode(0);
                    return;
                }
                Building nearest = World.buildings[bestIndex];
                unit.target = nearest;
                if(nearest.units.length > 0)
                    unit.path = findPath(unit, nearest.units[0].tileX, nearest.units[0].tileY, 1, 0);
                else
                    unit.path = findPath(unit, nearest.centerX, nearest.centerY, 1, 0);
                // The last slot becomes a ten-call wait at the building, and the recursive call
                // takes the first step in this same tick.
                if(unit.path != null)
                    unit.path[unit.path.length - 1] = -10;
                if(unit.path != null)
                {
                    updateAi(unit);
                    return;
                }
                if(World.gameState < 0 || World.gameState > 4)
                    unit.complain(226);
            } else
            {
                // Below the map, units drift further; past ten rows they are removed from the
                // world.
                if(unit.tileY > World.mapHeight + 10)
                    World.removeUnit(unit);
                else
                if(unit.visitedMask == -1)
                    unit.tryMove(2);
                else
                if(!unit.tryMove(0))
                    unit.setMode(0);
                return;
            }
        } else
        {
            Building building;
            // Units that are not kind 1 must already have a target here; it is dereferenced
            // without a check.
            if((building = unit.target).queueIndex >= 0)
            {
                if(building.currentUser == unit.id)
                    building.releaseUser();
                // The building serves one unit at a time: only the unit named at the queue head
                // may claim the free slot (-1).
                if(building.currentUser == -1 && building.queue[building.queueIndex] == unit.id)
                {
                    building.currentUser = unit.id;
                    // Energy above 75 is required before the queued action is attempted; otherwise
                    // the unit complains and the flag is cleared.
                    if(unit.energy > 75)
                    {
                        if(unit.tryMove(building.queue[building.queueIndex + 1] + 256))
                        {
                            // The flag in queue[queueIndex+2] is only written on change, so
                            // refresh runs once per transition.
                            if(building.queue[building.queueIndex + 2] != 1)
                            {
                                building.queue[building.queueIndex + 2] = 1;
                                building.refresh();
                            }
                            return;
                        }
                    } else
                    {
                        unit.complain(236);
                    }
                    if(building.queue[building.queueIndex + 2] != 0)
                    {
                        building.queue[building.queueIndex + 2] = 0;
                        building.refresh();
                    }
                }
            }
            // facilitiesChecked stops this search from repeating every tick after all six
            // facilities failed.
            if(!unit.facilitiesChecked && unit.need > 1024)
            {
                if(unit.rank > 0)
                {
                    Unit candidates[] = unit.target.units;
                    Unit nearest = null;
                    int nearestDistance = -1;
                    // Only units of lower rank qualify, and in scenario 7 the focus unit is
                    // skipped; -1 means no candidate yet.
                    for(int n = 0; n < candidates.length; n++)
                        if((World.scenario != 7 || candidates[n] != World.focusUnit) && candidates[n].rank < unit.rank)
                        {
                            int dist = MathUtil.distance(candidates[n].tileX - unit.tileX, candidates[n].tileY - unit.tileY);
                            if(nearestDistance == -1 || dist < nearestDistance)
                            {
                                nearestDistance = dist;
                                nearest = candidates[n];
                            }
                        }

                    if(nearestDistance == 0)
                    {
                        nearest.react(233);
                        unit.need = 0;
                        unit.playEffect(376);
                        // Actions above 68 are timed holds: animate counts frame down from 50
                        // before the unit acts again.
                        unit.action = 69;
                        unit.frame = 50;
                        return;
                    }
                    if(nearestDistance > 0)
                    {
                        unit.action = 0;
                        if(unit.tryMove(directionPenalty(nearest.tileX - unit.tileX, nearest.tileY - unit.tileY)))
                            return;
                    }
                }
                for(int n = 0; n < 6; n++)
                {
                    // Six records of seven bytes starting at record 27; for n=0 the record starts
                    // at 189, byte +5 is a move-type mask and byte +1 the tile type.
                    int offset = (n + 27) * 7;
                    if((1 << unit.moveType & Tables.facilityData[offset + 5]) != 0)
                    {
                        pathToTileType(unit, Tables.facilityData[offset + 1]);
                        // pathToTileType leaves path untouched when nothing is found, so this
                        // relies on path being null on entry.
                        if(unit.path != null)
                        {
                            // 127 replaces the trailing -1, so the final slot is consumed as a
                            // step rather than as a wait.
                            unit.path[unit.path.length - 1] = 127;
                            updateAi(unit);
                            return;
                        }
                    }
                }

                unit.facilitiesChecked = true;
            }
            if(building.keeperId == unit.id)
                if(building.params[16] == 0)
                {
                    building.state = 0;
                } else
                {
                    unit.visitCount = 0;
                    if(building.state == 3)
                    {
                        // In state 3 the keeper walks back to (params[16]-1, params[17]); only
                        // there is the service finished and paid.
                        if(unit.tileX != building.params[16] - 1 || unit.tileY != building.params[17])
                        {
                            unit.action = 0;
                            unit.path = findPath(unit, building.params[16] - 1, building.params[17], 1, 0);
                            unit.path[unit.path.length - 1] = -1;
                            updateAi(unit);
                            return;
                        }
                        building.state = 0;
                        World.money += World.reward(40);
                        unit.cash += 200;
                    }
                    // States above 3 count down once per call; from 12, nine calls bring the
                    // building to state 3.
                    if(building.state > 3)
                    {
                        if(World.scenario == 11 && World.selectedUnit.id == building.userId)
                            World.focusUnit = unit;
                        building.state--;
                    }
                    // The keeper starts the countdown at state 12 only while standing on the spot.
                    if(building.state == 2)
                        if(unit.tileX != building.params[16] - 1 || unit.tileY != building.params[17])
                        {
                            unit.action = 0;
                            unit.path = findPath(unit, building.params[16] - 1, building.params[17], 1, 0);
                            unit.path[unit.path.length - 1] = -1;
                            return;
                        } else
                        {
                            building.state = 12;
                        }
                }
        }
        // Unit.target must be non-null for every unit reaching this point.
        if(unit.target.state == 0 && unit.pendingAction >= 0 && unit.target.queueIndex == -1)
        {
            if(unit.tryMove(unit.pendingAction + 256))
            {
                unit.pendingAction = -1;
                return;
            }
            unit.pendingAction = -1;
        }
        if(unit.action != 0)
        {
            if(unit.hasTrait(6) && canvas.random(100) < 20 && unit.tryMove(4))
                return;
            int heading;
            // Headings 0..3 always continue; 4..15 only while walking. Heading 6 tries direction 2
            // first, then 3, then 1.
            if((heading = unit.action - unit.actionBase) >= 0 && (heading < 4 || heading < 16 && unit.isWalking()))
            {
                if(canvas.random(100) < 80 && unit.tryMove(heading & 3))
                    return;
                if(canvas.random(100) > 50 && unit.tryMove(heading + 1 & 3))
                    return;
                if(unit.tryMove(heading + 3 & 3))
                    return;
            }
        }
        // Four consecutive directions are tried from a random start, so no direction is always
        // preferred.
        int direction = canvas.random(128);
        for(int tries = 0; tries < 4; tries++)
            if(World.isWalkable(unit.tileX + MathUtil.dirOffset(direction), unit.tileY + MathUtil.dirOffset(direction + 1), unit.moveType) && unit.tryMove(direction & 3))
                return;
            else
                direction++;

        // If every move failed on an unwalkable tile, kind 1 units are removed and others react.
        if(World.isWalkable(unit.tileX, unit.tileY, unit.moveType))
        {
            unit.action = 0;
            if(unit.isWalking())
                unit.layer = !World.isCovered(unit.tileX, unit.tileY) ? 0 : 1;
        } else
        if(unit.kind != 1)
            unit.react(235);
        else
            World.removeUnit(unit);
    }

    public static final void animate(Unit unit)
    {
        // Timed holds use frame as a countdown, not as an index into animation data.
        if(unit.action > 68)
        {
            unit.frame--;
            if(unit.frame > 0)
                return;
            unit.action = 0;
        }
        if(unit.action == 0 || unit.frame >= Animations.frames[unit.action].length)
        {
            // A selected unit finishing the action of its pending task clears that task; taskData
            // rows are 13 bytes, field 11 giving the action offset.
            if(unit.selected && unit.action > 0 && unit.pendingTask >= 0 && Tables.taskData[13 * unit.pendingTask + 11] + unit.actionBase == unit.action)
            {
                unit.pendingTask = -1;
                Sound.play(97);
            }
            updateAi(unit);
            // After the AI runs, idle units and timed holds have no frames to draw this tick.
            if(unit.action == 0)
                return;
            if(unit.action > 68)
                return;
            if(unit.hasTrait(3))
            {
                if(unit.action == 13 || unit.action == 15 || unit.action == 14)
                    unit.layer = 0;
                else
                    unit.layer = 1;
            }
            if(unit.hasTrait(5))
            {
                if(unit.action == 66)
                    unit.layer = 0;
                else
                    unit.layer = 1;
            }
        }
        // Bytes 0 and 1 hold a 16-bit base sprite; each step then consumes three bytes: sprite
        // offset, dx, dy. For example, 0x10, 0x02, 5, 1, -1 gives sprite 533 and moves the offset
        // by (+1, -1).
        unit.sprite = (0xff & Animations.frames[unit.action][0]) + ((0xff & Animations.frames[unit.action][1]) << 8) + (0xff & Animations.frames[unit.action][unit.frame++]);
        unit.offsetX += Animations.frames[unit.action][unit.frame++];
        unit.offsetY += Animations.frames[unit.action][unit.frame++];
    }

    // Breadth-first search to the nearest tile of the given type; stores the route in unit.path.
    public static final void pathToTileType(Unit unit, int tileType)
    {
        byte steps[][] = new byte[World.mapWidth][World.mapHeight];
        byte queue[][] = new byte[512][2];
        int head = 0;
        int tail = 1;
        int startX = unit.tileX;
        int startY = unit.tileY;
        // Step counts start at 1 because 0 marks unvisited tiles. Coordinates are stored as bytes
        // and read back with 0xff, so maps up to 256 wide fit.
        steps[startX][startY] = 1;
        queue[head][0] = (byte)startX;
        queue[head][1] = (byte)startY;
        do
        {
            int x = 0xff & queue[head][0];
            int y = 0xff & queue[head][1];
            int step = steps[x][y] + 1;
            // After 255 the count skips 0, which would look unvisited, and wraps to 1.
            if((step & 0xff) == 0)
                step++;
            for(int dir = 0; dir < 4;)
            {
                int nx = x + MathUtil.dirOffset(dir);
                int ny = y + MathUtil.dirOffset(dir + 1);
                if(ny >= World.mapHeight || nx >= World.mapWidth || ny < 0 || nx < 0 || steps[nx][ny] != 0)
                {
                    dir++;
                    continue;
                }
                // The matching tile need not be walkable; it ends the search as soon as it is
                // seen.
                if(World.tileType(nx, ny) == tileType)
                {
                    steps[nx][ny] = (byte)step;
                    x = nx;
                    y = ny;
                    // A null queue is the found flag that leaves the search loop.
                    queue = (byte[][])null;
                    break;
                }
                if(World.isWalkable(nx, ny, unit.moveType))
                {
                    steps[nx][ny] = (byte)step;
                    queue[tail][0] = (byte)nx;
                    queue[tail][1] = (byte)ny;
                    tail = MathUtil.nextIndex(tail, 512);
                }
                dir++;
            }

            if(queue == null)
            {
                byte result[];
                (result = new byte[steps[x][y]])[result.length - 1] = -1;
                for(; x != startX || y != startY;)
                {
                    int previous = 0xff & steps[x][y];
                    // Undoes the wrap from 255 to 1 when tracing back.
                    if(--previous == 0)
                        previous = 255;
                    for(int dir = 0; dir < 4; dir++)
                    {
                        int px = x + MathUtil.dirOffset(dir);
                        int py = y + MathUtil.dirOffset(dir + 1);
                        if(px < 0 || py < 0 || px >= World.mapWidth || py >= World.mapHeight || steps[px][py] != previous)
                            continue;
                        x = px;
                        y = py;
                        // Opposite directions differ by 2, so the direction back from the
                        // predecessor is reversed to get the forward step.
                        result[previous - 1] = (byte)((dir ^ 2) & 3);
                        break;
                    }

                }

                unit.path = result;
                return;
            }
            head = MathUtil.nextIndex(head, 512);
        } while(head != tail);
    }

    // Breadth-first search towards the target; returns the route to the closest reachable tile.
    public static final byte[] findPath(Unit unit, int targetX, int targetY, int extraSlots, int firstDirection)
    {
        // pathFound is only set when the target itself is reached; otherwise the route leads to
        // the closest reachable tile.
        pathFound = false;
        int bestX = unit.tileX;
        int bestY = unit.tileY;
        int bestDistance = MathUtil.distance(targetX - bestX, targetY - bestY);
        byte steps[][] = new byte[World.mapWidth][World.mapHeight];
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
            if(x == targetX && y == targetY)
                break;
            int step = 0xff & steps[x][y] + 1;
            if(step == 0)
                step++;
            head = MathUtil.nextIndex(head, 512);
            for(int dir = 0; dir < 4; dir++)
            {
                int nx = x + MathUtil.dirOffset(dir);
                int ny = y + MathUtil.dirOffset(dir + 1);
                if(ny >= World.mapHeight || nx >= World.mapWidth || ny < 0 || nx < 0 || steps[nx][ny] != 0 || !World.isWalkable(nx, ny, unit.moveType))
                    continue;
                steps[nx][ny] = (byte)step;
                int dist;
                if((dist = MathUtil.distance(targetX - nx, targetY - ny)) < bestDistance)
                {
                    bestDistance = dist;
                    bestX = nx;
                    bestY = ny;
                }
                if(dist == 0)
                {
                    pathFound = true;
                    break;
                }
                // Tiles beyond 250 steps are marked but not expanded, which bounds the search
                // below the byte wrap.
                if(step <= 250)
                {
                    queue[tail][0] = (byte)nx;
                    queue[tail][1] = (byte)ny;
                    tail = MathUtil.nextIndex(tail, 512);
                }
            }

        }
        int x = bestX;
        int y = bestY;
        int length = 0xff & steps[x][y];
        // Three moves give steps=4; with extraSlots 1 the array has four slots, three moves plus
        // one spare.
        byte result[] = new byte[length + extraSlots - 1];
        while(x != unit.tileX || y != unit.tileY)
        {
            int previous = 0xff & steps[x][y];
            if(--previous == 0)
                previous = 255;
            for(int dir = 0; dir < 4; dir++)
            {
                // firstDirection rotates the neighbour order, choosing among equally short routes.
                int px = x + MathUtil.dirOffset(firstDirection + dir);
                int py = y + MathUtil.dirOffset(firstDirection + dir + 1);
                if(px >= 0 && py >= 0 && px < World.mapWidth && py < World.mapHeight && (0xff & steps[px][py]) == previous)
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
