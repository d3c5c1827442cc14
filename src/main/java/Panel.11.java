/*
 * Draws the bottom status strip, the planned-move path and per-cell unit and projectile sprites
 * for a tile map, and runs one short animation at a time. A begin or select method fills shared
 * static fields (animationType, stepCount, stepIndex, deltas, destinations) and returns at once.
 * advance() is then called once per tick to step that animation, and returns 0 while it runs and a
 * non-zero code when it ends. The paint methods read the same statics to draw in-between
 * positions. Because every animation shares these statics, starting a new one replaces the state
 * of whatever was running.
 */
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one map unit with its tile position, facing, pose frames and combat values,
 * fetched by index through get(). The static fields hold the single running animation and the view
 * state shared by all units.
 */
public final class Panel {
    public int number;
    public Panel next;
    public int code;
    /**
     * Tile column of the unit; posY is its tile row, and the pair is what toScreenCoords, findUnit
     * and highlightTile take.
     */
    public int tileX;
    public static int tick;
    public static MusicPlayer musicPlayer;
    public byte[] data;
    public String[] strings;
    public int[] values;
    public String name;
    public static boolean initialized;
    public static int mode;
    public static int total;
    public static int limit;
    public static byte[] bytes;
    public static boolean ready;
    public static int[] numbers;
    public static int currentUnit;
    public static int count;
    public static byte[] rawData;
    public static Hashtable cache;
    public static int offset;
    public static String title;
    public int typeId;
    public static int position;
    public static byte[] buffer;
    public static byte[] levelData;
    /**
     * Unit fields below are read by the paint methods: shiftX/shiftY are the pixel offset built up
     * during a walk, bodyFrame and hopOffset are the current pose frame and its vertical lift, and
     * facing is 0 to 3, wrapping during a rotation.
     */
    public Image picture;
    public int animIndex;
    public int frame;
    public int posY;
    public int elevation;
    public int facing;
    /**
     * 0 means the unit is painted normally by paintCell; 2 marks a unit that is faded by
     * refreshSettled and removed with kill() at the end of that animation.
     */
    public int flags;
    public boolean selected;
    public boolean active;
    public boolean visible;
    public int armor;
    public int capacity;
    public int reserve;
    public int healthPercent;
    public int damageRoll;
    public int shiftX;
    public int shiftY;
    public int bodyFrame;
    public int hopOffset;
    public static Vector entries;
    public static int focusX;
    public static int focusY;
    public static int scrollX;
    public static int scrollY;
    public static int anchorX;
    public static int anchorY;
    public int[] slots;
    public static boolean blinkOn;
    public static int[] coords;
    public static StringBuffer text;
    public static String left;
    public static String right;
    public static int framesPerStep;
    public static int walkSteps;
    public static int raiseDelay;
    public static int turnDelay;
    public static int fadeDelay;
    public static int shotSpeed;
    public static int animationDelay;
    public static int scrollSpeed;
    public static byte[] animTable;
    /**
     * 0 is idle, 1 walk, 2 raise or lower, 3 rotate, 4 projectile, 5 impact flash, 6 fade-out, 7
     * view slide; stepCount and stepIndex mean different things in each.
     */
    public static int animationType;
    public static int animFrame;
    public static int lastWalkFrame;
    public static int stepCount;
    public static int stepIndex;
    public static int deltaX;
    public static int deltaY;
    public static int heightStep;
    public static int stepX;
    public static int stepY;
    public static int shotX;
    public static int shotY;
    public static int heightSpan;
    public static int totalX;
    public static int totalY;
    public static int cellX;
    public static int cellY;
    public static int shotHeight;
    public static int destX;
    public static int destY;
    public static int fromX;
    public static int fromY;
    public static int activeUnit;
    public static int shotSprite;
    public static boolean viewShifted;
    public static int shooterX;
    public static int shooterY;
    public static int hitX;
    public static int hitY;
    public static int blastX;
    public static int blastY;
    public static int hitResult;
    public static int shotCount;
    public static int blastType;
    public static int shellSize;
    /**
     * Scratch holder for the sprite looked up by paintUnit and paintTarget.
     */
    public static Panel tempSprite = null;
    /**
     * Scratch pair reused for every tile-to-screen and screen-to-tile conversion, so its contents
     * are only valid right after a conversion.
     */
    public static int[] point = new int[2];

    public static void paintHud(Graphics g) {
        // The strip starts at y 176, below the map area.
        g.drawImage(ResourceLoader.background, 0, 176, 0);
        if (!isTurnActive()) {
            int armor = get(currentUnit).armor;
            int capacity = get(currentUnit).capacity;
            if (armor != -1) {
                // The stat is scaled by health: a base of 40 at healthPercent 50 shows 20.
                int damage = getSpriteOffset(armor) * get(currentUnit).healthPercent / 100;
                drawTile(g, armor, 9, 179);
                appendInt(damage, text);
                ResourceLoader.tileSets[0].drawBuffer(g, 73, 180, text);
                appendInt(capacity, text);
                ResourceLoader.tileSets[0].drawBuffer(g, 108, 195, text);
                int baseTile = 0;
                // damageRoll 30, 50 and 100 pick icon frames 2, 1 and 0; any other value keeps
                // frame 0.
                switch (get(currentUnit).damageRoll) {
                    case 30:
                        baseTile = 2;
                        break;
                    case 50:
                        baseTile = 1;
                        break;
                    case 100:
                        baseTile = 0;
                        break;
                }
                ResourceLoader.sprites[8].drawFrame(g, baseTile, 149, 180);
            }
        }
        // Both labels default to a single space so the centring below always has a string to
        // measure.
        left = " ";
        right = " ";
        // Both operands are evaluated because of the non-short-circuit &; while a turn is active
        // outside state 6 only the right label is set.
        if (isTurnActive() & Game.state != 6) {
            right = translate("m1");
        } else {
            switch (Game.state) {
                case 0:
                case 7:
                    left = translate("m2");
                    right = translate("m1");
                    break;
                case 1:
                case 8:
                    if (Game.rightKeyShown) {
                        right = translate("m4");
                    }
                    break;
                case 4:
                    left = translate("m32");
                    right = translate("m31");
                    break;
                case 13:
                    left = translate("m32");
                    right = translate("m3");
                    break;
            }
        }
        // Labels are centred on x 39 and x 155 by subtracting half their width.
        ResourceLoader.tileSets[1].drawString(g, 39 - ResourceLoader.tileSets[1].stringWidth(left) / 2, 199, left);
        ResourceLoader.tileSets[1].drawString(g, 155 - ResourceLoader.tileSets[1].stringWidth(right) / 2, 199, right);
        // Two black rows at y 174 and 175 separate the map from the strip.
        g.setColor(0);
        g.drawLine(0, 175, 176, 175);
        g.drawLine(0, 174, 176, 174);
    }

    public static void paintPaths(Graphics g) {
        // Markers appear only on the blink phase, so they flash as blinkOn toggles.
        if (blinkOn) {
            for (int index = 0; index < entries.size(); index++) {
                // Only entries whose category is not 4, that are blocking and whose tile is on
                // screen get a marker.
                if (getCategory(getKind(index)) != 4 && isBlocking(getKind(index)) && isOnScreen(getTileX(index), getTileY(index))) {
                    coords[0] = getTileX(index);
                    coords[1] = getTileY(index);
                    toScreenCoords(coords, 0);
                    // The frame is the entry's tile width plus one, and the marker is raised 7
                    // pixels per elevation level.
                    ResourceLoader.sprites[0].drawFrame(g, getTileWidth(getKind(index)) + 1, 0 + coords[0] - 16 - 32, 0 + coords[1] - getElevation(index) * 7 - 8 - 28 - 16);
                }
            }
        }
    }

    public static void paintPath(Graphics g, byte[] sequence, int length) {
        // An empty path draws nothing, not even the cost.
        if (length == 0) {
            return;
        }
        int reach = get(currentUnit).movePoints;
        int cost = 0;
        coords[0] = get(currentUnit).tileX;
        coords[1] = get(currentUnit).posY;
        int pathX = coords[0];
        int pathY = coords[1];
        // pathX/pathY track the tile reached, screenX/screenY its screen point, advanced together
        // one tile per step.
        toScreenCoords(coords, 0);
        int screenX = coords[0];
        int screenY = coords[1];
        for (int step = 0; step < length; step++) {
            // Each direction moves one tile and half a diamond on screen: 0 is x+1 and (+16,+8), 1
            // is y+1 and (-16,+8), 2 is x-1 and (-16,-8), 3 is y-1 and (+16,-8).
            switch (sequence[step]) {
                case 0:
                    pathX++;
                    screenX += 16;
                    screenY += 8;
                    break;
                case 1:
                    pathY++;
                    screenX -= 16;
                    screenY += 8;
                    break;
                case 2:
                    pathX--;
                    screenX -= 16;
                    screenY -= 8;
                    break;
                case 3:
                    pathY--;
                    screenX += 16;
                    screenY -= 8;
                    break;
            }
            // Every step costs 2, so with a reach of 6 the first three steps are within reach and
            // the fourth (cost 8) is not.
            cost += 2;
            if (screenX > 0 || screenX < 176 || screenY > 0 || screenY < 176) {
                // Frames 7 and 9 mark the last step within or beyond reach and 11 and 13 an inner
                // step; each is one higher (8, 10, 12, 14) when any of the listed neighbouring
                // tiles on layers 1 and 2 is not -1.
                int frame = getTileAt(pathX, pathY + 1, 1) == -1 && getTileAt(pathX + 1, pathY, 2) == -1 && getTileAt(pathX + 1, pathY + 1, 1) == -1
                        && getTileAt(pathX + 1, pathY + 1, 2) == -1 && getTileAt(pathX + 1, pathY + 2, 1) == -1 && getTileAt(pathX + 2, pathY + 1, 2) == -1
                        && getTileAt(pathX + 2, pathY + 2, 1) == -1 && getTileAt(pathX + 2, pathY + 2, 2) == -1
                        ? step == length - 1 ? cost <= reach ? 7 : 9 : cost <= reach ? 11 : 13
                        : step == length - 1 ? cost <= reach ? 8 : 10 : cost <= reach ? 12 : 14;
                ResourceLoader.sprites[8].drawFrame(g, frame, 0 + screenX - 32 - ResourceLoader.sprites[8].getFrameWidth(frame) / 2, 0 + screenY - 16 - ResourceLoader.sprites[8].getFrameHeight(frame) / 2);
            }
        }
        // After the loop the screen point is the path's end, so the total cost is printed centred
        // on the last tile.
        appendInt(cost, text);
        ResourceLoader.tileSets[0].drawBuffer(g, 0 + screenX - 32 - ResourceLoader.tileSets[0].bufferWidth(text) / 2, 0 + screenY - 16 - ResourceLoader.tileSets[0].getDescent() / 2, text);
    }

    public static void setMoveStyle(int index) {
        // Presets trade walk smoothness for speed; an index outside 0 to 2 keeps the previous
        // values but still recomputes the delays.
        switch (index) {
            case 0:
                // walkSteps must divide 16 and 8 evenly so that a whole tile is covered exactly:
                // with 8 steps each tick moves (2,1).
                walkSteps = 8;
                shotSpeed = 6;
                framesPerStep = 3;
                break;
            case 1:
                walkSteps = 4;
                shotSpeed = 9;
                framesPerStep = 2;
                break;
            case 2:
                walkSteps = 2;
                shotSpeed = 12;
                framesPerStep = 1;
                break;
        }
        animationDelay = 5;
        // Delays are half the walk length rounded up: 8 gives 4, 4 gives 2, 2 gives 1.
        raiseDelay = (walkSteps + 1) / 2;
        turnDelay = (walkSteps + 1) / 2;
        fadeDelay = (walkSteps + 1) / 2;
    }

    public static void selectUnit(int index) {
        Panel unit = get(index);
        int startFrame;
        // Toggles the raised state; raising plays pose offsets 0 then 1, lowering plays 1 then 0,
        // as advance counts animFrame up or down.
        if (!unit.selected) {
            unit.selected = true;
            startFrame = 0;
        } else {
            unit.selected = false;
            startFrame = 1;
        }
        animFrame = startFrame;
        stepIndex = 0;
        // Two pose frames are shown before settleUnit sets the final pose.
        stepCount = 2;
        activeUnit = index;
        animationType = 2;
        // Clears the gait phase so the next walk starts from its first frame.
        lastWalkFrame = 0;
    }

    public static void beginRotate(int index, int dir, int onPathEnd) {
        Panel unit = get(index);
        stepCount = 0;
        // Direction 10 turns one step toward lower facing and 11 one step toward higher; any other
        // value leaves stepCount 0, so the rotation ends at its first delay.
        switch (dir) {
            case 10:
                stepCount = -1;
                break;
            case 11:
                stepCount = 1;
                break;
        }
        // With onPathEnd 1 the turn waits a full turnDelay; otherwise stepIndex already equals
        // turnDelay, so the first advance acts at once.
        stepIndex = onPathEnd == 1 ? 0 : turnDelay;
        activeUnit = index;
        animFrame = unit.bodyFrame;
        animationType = 3;
    }

    public static void beginWalk(int index, int dir) {
        Panel unit = get(index);
        stepX = 0;
        stepY = 0;
        // The per-tick pixel step is one tile's offset divided by walkSteps: direction 0 with 4
        // steps moves (4,2) per tick, reaching (16,8) after four ticks.
        switch (dir) {
            case 0:
                destX = unit.tileX + 1;
                destY = unit.posY;
                stepX = 16 / walkSteps;
                stepY = 8 / walkSteps;
                break;
            case 1:
                destX = unit.tileX;
                destY = unit.posY + 1;
                stepX = -16 / walkSteps;
                stepY = 8 / walkSteps;
                break;
            case 2:
                destX = unit.tileX - 1;
                destY = unit.posY;
                stepX = -16 / walkSteps;
                stepY = -8 / walkSteps;
                break;
            case 3:
                destX = unit.tileX;
                destY = unit.posY - 1;
                stepX = 16 / walkSteps;
                stepY = -8 / walkSteps;
                break;
        }
        stepCount = 0;
        // heightSpan keeps the starting elevation for the height blend in advance.
        heightSpan = unit.elevation;
        // Continues the gait phase left by the previous step, so consecutive tiles animate without
        // a restart.
        animFrame = lastWalkFrame;
        unit.facing = dir;
        unit.shiftX = 0;
        unit.shiftY = 0;
        activeUnit = index;
        animationType = 1;
    }

    public static void settleUnit(int index) {
        Panel unit = get(index);
        int n_move_to;
        // A lowered unit takes its rest frame with no lift; a raised unit takes the second raise
        // pose and its lift.
        if (!unit.selected) {
            unit.bodyFrame = getRowCount(unit);
            n_move_to = 0;
        } else {
            unit.bodyFrame = getMoveFrame(unit, 1);
            n_move_to = getHopFrame(unit, 1);
        }
        unit.hopOffset = n_move_to;
        if (unit.visible) {
            highlightTile(unit.tileX, unit.posY, -1);
        }
        lastWalkFrame = 0;
    }

    public static void refreshSettled() {
        // Every unit flagged 2 is set to its idle frame before the two-phase fade of advance case
        // 6 starts.
        for (int index = 0; index < size(); index++) {
            Panel unit = get(index);
            if (unit.flags == 2) {
                unit.bodyFrame = getIdleFrame(unit);
            }
        }
        stepCount = 0;
        stepIndex = 0;
        animationType = 6;
    }

    public static void beginPause(int cx, int cy) {
        // The centre is moved by (-32,-16), the same shift the other map drawings apply to screen
        // points.
        blastX = cx - 32;
        blastY = cy - 16;
        animFrame = 0;
        stepCount = 0;
        animationType = 5;
    }

    public static void beginProjectile(int snd, int snd2, int from_x, int from_y, int from_up, int to_x, int to_y, int to_up, int type, int hits, int shots, int animation, int shooter) {
        shooterX = snd;
        shooterY = snd2;
        fromX = from_x;
        fromY = from_y;
        point[0] = from_x;
        point[1] = from_y;
        // Both ends are converted with their own heights, so the screen points already include
        // elevation.
        toScreenCoords(point, from_up);
        int x1 = point[0];
        int y1 = point[1];
        cellX = to_x;
        cellY = to_y;
        point[0] = to_x;
        point[1] = to_y;
        toScreenCoords(point, to_up);
        int x2 = point[0];
        int y2 = point[1];
        viewShifted = false;
        // The shot starts at the second point (to_x, to_y at height to_up) and moves by this
        // difference toward the first point, where hitX/hitY are also set.
        int dx = x1 - x2;
        int dy = y1 - y2;
        // positions are kept in thousandths of a pixel, heights in hundredths
        shotHeight = to_up * 100;
        shotX = x2 * 1000;
        shotY = y2 * 1000;
        // The step count grows with distance; with a distance of 67 and shotSpeed 6 it is 12, and
        // the +1 keeps it at least 1 so the divisions below are defined.
        stepCount = distance(0, 0, dx, dy) / shotSpeed + 1;
        stepIndex = 1;
        stepX = dx * 1000 / stepCount;
        stepY = dy * 1000 / stepCount;
        heightStep = (from_up - to_up) * 100 / stepCount;
        // Full travel is kept so advance can derive each later step from cumulative fractions
        // instead of repeating this rounded step.
        totalX = dx * 1000;
        totalY = dy * 1000;
        heightSpan = (from_up - to_up) * 100;
        shotSprite = type;
        blastType = hits;
        hitX = fromX;
        hitY = fromY;
        hitResult = animation;
        shotCount = shots;
        // Taken from the shooter's armor and later passed to probeCell when the flash ends.
        shellSize = getShellSize(get(shooter).armor);
        animationType = 4;
    }

    public static void beginSlide(int px, int py, int qx, int qy) {
        int dx = px - qx;
        int dy = py - qy;
        // The tile difference becomes the isometric pixel offset, 16 per unit of (dx-dy) across
        // and 8 per unit of (dx+dy) down, plus the current scroll; dx 2 and dy 0 give (32,16)
        // before scroll.
        int x2 = (dx - dy) * 32 / 2 + scrollX;
        int y3 = (dx + dy) * 16 / 2 + scrollY;
        stepCount = distance(0, 0, x2, y3) / scrollSpeed + 1;
        stepIndex = 1;
        // First step only; advance recomputes later steps from the cumulative total held in
        // cellX/cellY.
        deltaX = x2 / stepCount;
        deltaY = y3 / stepCount;
        cellX = x2;
        cellY = y3;
        animationType = 7;
    }

    /**
     * Returns 0 while the animation runs, 1 when it finishes, 2 when a projectile ends on a hit
     * and the flash starts, and 3 when the flash ends and probeCell returns true.
     */
    public static int advance() {
        int result = 0;
        switch (animationType) {
            case 1: {
                Panel unit = get(activeUnit);
                if (!unit.visible) {
                    // A hidden unit jumps straight to the end, finishing the walk in one call.
                    stepCount = walkSteps;
                } else {
                    animFrame++;
                    // The gait cycles over 4 * framesPerStep ticks, so animFrame / framesPerStep
                    // picks one of four poses from the walk tables.
                    if (animFrame >= 4 * framesPerStep) {
                        animFrame = 0;
                    }
                    unit.bodyFrame = getFrameIndex(unit, animFrame / framesPerStep);
                    unit.hopOffset = getFrameX(unit, animFrame / framesPerStep);
                    stepCount++;
                    unit.shiftX += stepX;
                    unit.shiftY += stepY;
                    unit.elevation = heightSpan + (getTileValue2(unit.tileX, unit.posY) * 4 - unit.elevation) * stepCount / walkSteps;
                    highlightTile(unit.tileX, unit.posY, unit.facing);
                    // In camera mode 1 the view scrolls opposite to the unit each tick, keeping it
                    // in place on screen.
                    if (Game.cameraMode == 1) {
                        scrollBy(-stepX, -stepY);
                    }
                }
                if (stepCount >= walkSteps) {
                    unit.shiftX = 0;
                    unit.shiftY = 0;
                    lastWalkFrame = animFrame;
                    // The shadow marker moves from the old tile to the new one, and the tile
                    // position changes only here, after all steps.
                    setShadow(unit.tileX, unit.posY, false);
                    unit.tileX = destX;
                    unit.posY = destY;
                    unit.elevation = getTileValue2(unit.tileX, unit.posY);
                    setShadow(unit.tileX, unit.posY, true);
                    animationType = 0;
                    if (unit.visible && Game.cameraMode == 0) {
                        point[0] = unit.tileX;
                        point[1] = unit.posY;
                        toScreenCoords(point, 14);
                        // In camera mode 0 the view recentres on the unit when its screen point
                        // leaves 48..192 across or 24..184 down.
                        if (point[0] < 48 | point[0] > 192 | point[1] < 24 | point[1] > 184) {
                            focusX = unit.tileX;
                            focusY = unit.posY;
                            redrawView();
                        }
                    }
                    activeUnit = -1;
                    result = 1;
                    if (unit.visible) {
                        highlightTile(unit.tileX, unit.posY, -1);
                    }
                }
                break;
            }
            case 2:
                stepIndex++;
                // One pose frame is shown every raiseDelay ticks; with stepCount 2 the third delay
                // settles the unit and ends the animation.
                if (stepIndex >= raiseDelay) {
                    Panel unit = get(activeUnit);
                    stepIndex = 0;
                    if (stepCount != 0) {
                        stepCount--;
                        unit.bodyFrame = getMoveFrame(unit, animFrame);
                        unit.hopOffset = getHopFrame(unit, animFrame);
                        animFrame = unit.selected ? animFrame + 1 : animFrame - 1;
                        if (unit.visible) {
                            highlightTile(unit.tileX, unit.posY, -1);
                        }
                        break;
                    }
                    settleUnit(activeUnit);
                    activeUnit = -1;
                    animationType = 0;
                    result = 1;
                }
                break;
            case 3: {
                Panel unit = get(activeUnit);
                // A hidden unit skips the delay, so each advance turns it one step.
                stepIndex = unit.visible ? stepIndex + 1 : turnDelay;
                if (stepIndex >= turnDelay) {
                    stepIndex = 0;
                    // Each delay period turns one facing step in the sign of stepCount, wrapping 3
                    // to 0 or 0 to 3, and the animation ends once stepCount reaches 0.
                    if (stepCount > 0) {
                        stepCount--;
                        unit.facing++;
                        if (unit.facing > 3) {
                            unit.facing = 0;
                        }
                        break;
                    }
                    if (stepCount < 0) {
                        stepCount++;
                        unit.facing--;
                        if (unit.facing < 0) {
                            unit.facing = 3;
                        }
                        break;
                    }
                    result = 1;
                    activeUnit = -1;
                    animationType = 0;
                    if (unit.visible) {
                        highlightTile(unit.tileX, unit.posY, -1);
                    }
                }
                break;
            }
            case 4:
                shotX += stepX;
                shotY += stepY;
                shotHeight += heightStep;
                point[0] = shotX / 1000;
                point[1] = shotY / 1000;
                // The shot's pixel point is mapped back to the tile it is over, and deltaX/deltaY
                // keep its offset from that tile's screen point for paintProjectile.
                toTileCoords(point, shotHeight / 100);
                cellX = point[0];
                cellY = point[1];
                point[0] = cellX;
                point[1] = cellY;
                toScreenCoords(point, shotHeight / 100);
                deltaX = shotX / 1000 - point[0];
                deltaY = shotY / 1000 - point[1];
                // The first time the shot leaves 32..208 across or 28..204 down, the view
                // recentres on the shooter and the shot's screen point is rebuilt from its tile
                // plus the kept offset.
                if (!viewShifted && (shotX / 1000 < 32 | shotX / 1000 > 208 | shotY / 1000 < 28 | shotY / 1000 > 204)) {
                    viewShifted = true;
                    focusX = shooterX;
                    focusY = shooterY;
                    point[0] = cellX;
                    point[1] = cellY;
                    toScreenCoords(point, shotHeight / 100);
                    shotX = (point[0] + deltaX) * 1000;
                    shotY = (point[1] + deltaY) * 1000;
                    redrawView();
                }
                highlightTile(cellX, cellY, 20);
                stepIndex++;
                // Steps are differences of cumulative fractions, so rounding never builds up:
                // totalX 60000 over 7 steps gives 8571 then 8571, and after k calls the position
                // moved is 60000*k/7.
                stepX = totalX * stepIndex / stepCount - totalX * (stepIndex - 1) / stepCount;
                stepY = totalY * stepIndex / stepCount - totalY * (stepIndex - 1) / stepCount;
                heightStep = heightSpan * stepIndex / stepCount - heightSpan * (stepIndex - 1) / stepCount;
                // Finishes on the call that raises stepIndex to stepCount.
                if (stepIndex >= stepCount) {
                    animationType = 0;
                    result = 1;
                    if (isOnScreen(cellX, cellY)) {
                        highlightTile(cellX, cellY, 20);
                    } else {
                        focusX = cellX;
                        focusY = cellY;
                        point[0] = cellX;
                        point[1] = cellY;
                        toScreenCoords(point, shotHeight / 100);
                        shotX = (point[0] + deltaX) * 1000;
                        shotY = (point[1] + deltaY) * 1000;
                        redrawView();
                    }
                    // A non-zero hitResult starts the flash at the shot's last screen point, with
                    // a sound for results 2 to 5 when sound is on.
                    if (hitResult != 0) {
                        if ((hitResult == 2 | hitResult == 3 | hitResult == 4 | hitResult == 5) && Game.soundMode == 1) {
                            playSoundAt(13);
                        }
                        beginPause(shotX / 1000, shotY / 1000);
                        result = 2;
                    }
                }
                break;
            case 5:
                stepCount++;
                // The flash frame advances every animationDelay ticks; frames 0 to 2 are shown and
                // reaching 3 ends it.
                if (stepCount >= animationDelay) {
                    stepCount = 0;
                    animFrame++;
                    GameView.repaintNeeded = true;
                    if (animFrame == 3) {
                        animationType = 0;
                        result = probeCell(hitX, hitY, hitResult, shellSize) ? 3 : 1;
                        GameView.repaintNeeded = true;
                    }
                }
                break;
            case 6:
                stepCount++;
                if (stepCount >= fadeDelay) {
                    stepCount = 0;
                    // The first phase only redraws the fading units; the second, fadeDelay ticks
                    // later, removes every unit flagged 2 and redraws the view.
                    if (stepIndex == 1) {
                        for (int index = 0; index < size(); index++) {
                            Panel unit = get(index);
                            if (unit.flags == 2) {
                                kill(index);
                            }
                        }
                        animationType = 0;
                        result = 1;
                        redrawView();
                    } else {
                        for (int index = 0; index < size(); index++) {
                            Panel unit = get(index);
                            if (unit.flags == 2) {
                                highlightTile(unit.tileX, unit.posY, -1);
                            }
                        }
                    }
                    stepIndex++;
                }
                break;
            case 7:
                scrollBy(-deltaX, -deltaY);
                stepIndex++;
                // Same cumulative stepping as the projectile: for cellX 30 over 3 steps each call
                // scrolls 10, and the slide ends after stepCount calls with exactly cellX
                // scrolled.
                deltaX = cellX * stepIndex / stepCount - cellX * (stepIndex - 1) / stepCount;
                deltaY = cellY * stepIndex / stepCount - cellY * (stepIndex - 1) / stepCount;
                if (stepIndex >= stepCount + 1) {
                    result = 1;
                    animationType = 0;
                }
                break;
        }
        return result;
    }

    public static void paintCell(Graphics g, int ix, int iy, int x, int y) {
        // While walking, a unit heading in direction 1 or 0 is drawn when its destination cell
        // (one row or one column further) is painted, offset back by the distance still to go,
        // walkSteps * stepX minus shiftX.
        if (animationType == 1) {
            int paint_cell_index = findUnit(ix, iy - 1);
            if (activeUnit >= 0 && paint_cell_index == activeUnit) {
                Panel unit = get(paint_cell_index);
                if (unit.facing == 1 && unit.visible) {
                    paintUnit(g, getOffsetY(unit) + getOffsetX(unit) * unit.facing, unit.bodyFrame + getOffsetX(unit) * unit.facing, unit.animIndex, unit.elevation, x - (walkSteps * stepX - unit.shiftX), y - (walkSteps * stepY - unit.shiftY), unit.hopOffset, hasArmor(unit.typeId) ? unit.armor : -1, unit.facing);
                }
            }
            paint_cell_index = findUnit(ix - 1, iy);
            if (activeUnit >= 0 && paint_cell_index == activeUnit) {
                Panel unit2 = get(paint_cell_index);
                if (unit2.facing == 0 && unit2.visible) {
                    paintUnit(g, getOffsetY(unit2) + getOffsetX(unit2) * unit2.facing, unit2.bodyFrame + getOffsetX(unit2) * unit2.facing, unit2.animIndex, unit2.elevation, x - (walkSteps * stepX - unit2.shiftX), y - (walkSteps * stepY - unit2.shiftY), unit2.hopOffset, hasArmor(unit2.typeId) ? unit2.armor : -1, unit2.facing);
                }
            }
        }
        int paint_cell_index = findUnit(ix, iy);
        if (paint_cell_index >= 0) {
            Panel unit3 = get(paint_cell_index);
            if (unit3.visible) {
                if (unit3.flags == 0) {
                    // a unit walking down or right is painted together with the cell it leaves
                    if (!((activeUnit >= 0) & (paint_cell_index == activeUnit) & (animationType == 1) & (unit3.facing == 0 | unit3.facing == 1))) {
                        paintUnit(g, getOffsetY(unit3) + getOffsetX(unit3) * unit3.facing, unit3.bodyFrame + getOffsetX(unit3) * unit3.facing, unit3.animIndex, unit3.elevation, x + unit3.shiftX, y + unit3.shiftY, unit3.hopOffset, hasArmor(unit3.typeId) ? unit3.armor : -1, unit3.facing);
                    }
                } else if ((unit3.flags == 2) & (animationType == 6)) {
                    paintTarget(g, unit3.bodyFrame, unit3.animIndex, unit3.elevation, x, y);
                }
            }
        }
    }

    public static void paintUnit(Graphics g, int frame, int frame2, int unit, int y, int x, int y2, int units, int shadow, int animation) {
        // The body frame frame2 is drawn at height y, then frame is drawn lifted by units; callers
        // pass the unit's elevation as y and its hopOffset as units.
        tempSprite = ResourceLoader.getUiSprite(unit);
        if (tempSprite != null) {
            tempSprite.drawFrame(g, frame2, x, y2 - y);
            tempSprite.drawFrame(g, frame, x, y2 + units - y);
        }
        // A non-negative shadow, which callers pass as the unit's armor or -1, adds an extra
        // sprite at the lifted position.
        if (shadow >= 0) {
            drawSpriteAt(g, shadow, animation, x, y2 + units - y);
        }
    }

    public static void paintTarget(Graphics g, int unit, int animation, int y, int x, int y2) {
        tempSprite = ResourceLoader.getUiSprite(animation);
        if (tempSprite != null) {
            tempSprite.drawFrame(g, unit, x, y2 - y);
        }
    }

    public static void paintProjectile(Graphics g, int x, int y, int x2, int y2) {
        // The shot is drawn only at the tile it is currently over, lifted by its height in whole
        // pixels.
        if (animationType == 4 && ((x == cellX) & (y == cellY))) {
            paintSprite(g, shotSprite * 2, x2 + deltaX, y2 + deltaY, shotHeight / 100);
        }
    }

    public static void paintShadow(Graphics g, int x, int y, int x2, int y2) {
        // The shot's second frame is drawn unlifted at the same tile, and only where getTile is
        // not -1.
        if (animationType == 4 && ((x == cellX) & (y == cellY)) && getTile(x, y) != -1) {
            paintSprite(g, shotSprite * 2 + 1, x2 + deltaX, y2 + deltaY, 0);
        }
    }

    public static void paintSprite(Graphics g, int frame, int x, int y, int offs) {
        ResourceLoader.sprites[4].drawFrame(g, frame, x, y - offs);
    }

    public static void paintFlash(Graphics g) {
        if (animationType == 5) {
            // Each blastType owns three consecutive frames, drawn centred on the flash point.
            ResourceLoader.sprites[3].drawFrame(g, blastType * 3 + animFrame, blastX - ResourceLoader.sprites[3].getFrameWidth(blastType * 3 + animFrame) / 2, blastY - ResourceLoader.sprites[3].getFrameHeight(blastType * 3 + animFrame) / 2);
        }
    }

    // each animation set takes 16 bytes of animTable
    public static int getOffsetX(Panel unit) {
        // Byte 0 is frames per facing, 1 the base frame, 2 the rest frame, 3-6 walk poses, 7-10
        // their lifts, 11-12 raise poses, 13-14 their lifts, 15 the idle frame.
        return animTable[unit.animIndex * 16];
    }

    public static int getOffsetY(Panel unit) {
        return animTable[unit.animIndex * 16 + 1];
    }

    public static int getRowCount(Panel unit) {
        return animTable[unit.animIndex * 16 + 2];
    }

    public static int getFrameIndex(Panel unit, int offset) {
        return animTable[unit.animIndex * 16 + 3 + offset];
    }

    public static int getFrameX(Panel unit, int offset) {
        return animTable[unit.animIndex * 16 + 7 + offset];
    }

    public static int getMoveFrame(Panel unit, int offset) {
        return animTable[unit.animIndex * 16 + 11 + offset];
    }

    public static int getHopFrame(Panel unit, int offset) {
        return animTable[unit.animIndex * 16 + 13 + offset];
    }

    public static int getIdleFrame(Panel unit) {
        return animTable[unit.animIndex * 16 + 15];
    }
}
