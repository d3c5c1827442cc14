/*
 * The central class of the game: all of it is static. It holds the settings and the values that
 * the record stores keep, and the state machine that GameCanvas dispatches keys on (state):
 * 0 the player's turn with a free cursor, 1 a view slide that fire skips, 4 the action ring,
 * 5 the enemy turn, 6 the list menus, 7 a move or a shot that waits for fire, 8 the game going
 * on after a dialog, 10 in-game dialogs, 11 the ground items, 12 the equipment, 13 the elevator
 * keypad, 14 a level loading behind the curtain, 16 full-screen texts, 17 a press-any-key
 * picture and 18 the records. changeState is called while state still holds the old state, so
 * it dispatches on both. update and draw run once per frame on the game thread.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameCore {
    public static int state;
    /**
     * While set, the enemy turn runs in fast frames that are not painted.
     */
    public static boolean fastForward;
    public static boolean skipAllowed;
    public static boolean skipRequested;
    public static boolean optionAvailable;
    public static boolean hasError;
    /**
     * True while the AI side plays its turn (Panel.isEnemyTurn).
     */
    public static boolean enemyTurn;
    /**
     * The second game mode: single maps, save slots 5 to 9.
     */
    public static boolean skirmish;

    // settings, kept in the "setting" store
    public static int soundVolume;
    public static int musicVolume;
    public static int difficulty;
    public static int gameSpeed;
    public static int hintSetting;
    public static boolean vibration;
    public static int gridSetting;
    public static int fogSetting;
    public static int scrollSpeed;
    /**
     * Furthest campaign level reached, counted from 1; 0 before the first game.
     */
    public static short levelReached;
    /**
     * [0] the crc16 of the serialised level records, [1] the number of games started.
     */
    public static int[] sessionStats = new int[2];
    /**
     * Four ints per level: damage taken, shots fired, turns and the best total.
     */
    public static int[] levelRecords = new int[36];
    public static String playerName = "";
    public static String playerPassword = "";
    public static Object waitLock = new Object();
    /**
     * Every loaded sound player, so that Panel.stopAll can stop them.
     */
    public static Vector soundPlayers = new Vector();

    // the game in play, kept in a save slot
    public static int currentLevel;
    public static int mapChoice;
    public static int savedDifficulty;
    public static int savedMapChoice;
    public static int savedLanguage;
    /**
     * Bytes 0 and 1: the floors visited as bits, 2: the enemy turn, 3: the selected hero.
     */
    public static byte[] saveKey = new byte[4];
    public static boolean showHints;
    public static int playHours;
    public static int playMinutes;
    public static int playSeconds;
    public static int turnCount;
    public static int shotsFired;
    public static int savedDamage;
    /**
     * Per-floor tables, one record for each of the nine floors: floorVisited column 0 is set once
     * the floor was visited, floorWon column 3 once it was won, floorEnemyHits column 4 counts the
     * enemies' shots that hit a unit there and floorTurns column 6 holds the turns the win took.
     */
    public static byte[] floorVisited = new byte[9 * 6];
    public static byte[] floorWon = new byte[9 * 4];
    public static byte[] floorEnemyHits = new byte[9 * 6];
    public static byte[] floorTurns = new byte[9 * 7];

    // the level in play
    public static int[] candidates = new int[64];
    public static byte[] openMask;
    public static int healthScale = 100;
    public static int timeUnitScale = 100;
    public static int accuracyScale = 100;
    public static int costScale = 100;
    public static boolean trackDamage;
    public static int totalDamage;
    public static int roundScore;
    public static int roundBonus;
    public static int roundTime;
    public static int savedSelection;
    public static int cameraMode;
    /**
     * Rows of the entries that opened the menus on the way down from the first one; back hands
     * the top one to the menu it returns to. Entries that open no menu leave them as they are.
     */
    private static int[] menuRows = new int[4];
    private static int menuDepth;

    /**
     * Slot to load while state 14 runs, -1 for a level read from its stream.
     */
    private static int loadingSlot = -1;
    private static int[] heroStarts = new int[9];
    private static byte[] path = new byte[64];
    private static int pathLength;
    private static int pathStep;
    /**
     * What fire in state 7 carries out: 1 the shown path, 3 a shot at target.
     */
    private static int pending;
    private static int target;
    private static int aiUnit;
    private static int frames;
    /**
     * What state 8 goes on to: 0 the player's turn, 1 the next level, 2 the main menu.
     */
    private static int nextStep;

    public static void init(boolean firstRun) {
        Panel.setAnimationSpeed(gameSpeed);
        Panel.setZoom(0);
        applyScales();
        currentLevel = levelReached > 0 ? levelReached - 1 : 0;
        if (firstRun) {
            state = 17;
        } else {
            openMainMenu();
        }
    }

    static void openMainMenu() {
        ResourceLoader.loadTitle();
        enemyTurn = false;
        PagedDialog.reset();
        Panel.setMenuLevel(1, true);
        menuDepth = 0;
        state = 6;
        GameCanvas.needsRepaint = true;
    }

    /**
     * A game is loaded: the menus then open over the map.
     */
    public static boolean inSession() {
        return Panel.units != null;
    }

    /**
     * The campaign level that Continue starts: the furthest one reached, whatever was played since.
     */
    public static int continueLevel() {
        return levelReached > 0 ? levelReached - 1 : 0;
    }

    /**
     * Enemies get their health, time units, skill and stamina scaled by the difficulty.
     */
    static void applyScales() {
        healthScale = 70 + 30 * difficulty;
        timeUnitScale = 80 + 20 * difficulty;
        accuracyScale = 70 + 30 * difficulty;
        costScale = 80 + 20 * difficulty;
        cameraMode = scrollSpeed == 0 ? 0 : 1;
        Panel.slideSpeed = 4 + 4 * scrollSpeed;
    }

    public static void applySoundVolume(int value) {
        soundVolume = value;
    }

    public static void applyMusicVolume(int value) {
        musicVolume = value;
        if (value == 0 && Panel.musicPlayer != null) {
            Panel.musicPlayer.stopPlayer();
        }
    }

    public static void applyLanguage(int value) {
        if (value >= 0 && value < Panel.languages.length) {
            Panel.language = value;
            Panel.reloadLanguage();
        }
    }

    /**
     * Plays one of the music tracks, sounds 0 to 3, while music is on.
     */
    static void playMusic(int track) {
        if (musicVolume == 1) {
            Panel.playSound(track);
        }
    }

    /**
     * Option id + 100 of a highlighted ring action: shows that action's hint while hints are on.
     */
    public static void showActionHint(int code) {
        if (hintSetting == 1 && state == 4) {
            PagedDialog.showToast(Panel.translate("g" + code));
        }
    }

    /**
     * Whether a hit on a hero is felt: the phone vibrates while vibration is on.
     */
    public static boolean isVibrationOn() {
        return vibration;
    }

    /**
     * A hero was hit or went down: the phone vibrates while vibration is on.
     */
    public static void vibrateOnHit(int count) {
        if (vibration && Panel.display != null) {
            Panel.display.vibrate(150 * count);
        }
    }

    public static void showMessage(int id) {
        PagedDialog.showToast(Panel.translate("g" + id));
    }

    // ---- the frame ----

    public static void update() {
        switch (state) {
            case 0:
            case 7:
                Panel.tickBlink();
                if (Panel.animationType != 0) {
                    animate();
                } else if (state == 0 && pathStep < pathLength) {
                    walkStep();
                }
                countTime();
                break;
            case 1:
                if (skipRequested || Panel.advance() == 1) {
                    skipRequested = false;
                    skipAllowed = false;
                    Panel.animationType = 0;
                    state = 0;
                    viewOnSelected();
                }
                break;
            case 4:
                Panel.tickBlink();
                break;
            case 5:
                enemyStep();
                countTime();
                break;
            case 8:
                goOn();
                break;
            case 13:
                Panel.advanceCursor();
                // retargetCursor set the chosen key as the counter's target
                if (Panel.isAtTarget() && Panel.targetRow != currentLevel + 1) {
                    travelTo(Panel.targetRow - 1);
                }
                break;
            case 14:
                loadLevel();
                break;
        }
    }

    public static void draw(Graphics g) {
        switch (state) {
            case 6:
                drawBehind(g);
                Panel.drawMenu(g);
                if (state == 6) {
                    Panel.drawMenuFrame(g);
                    Panel.drawSoftKeys(g);
                }
                PagedDialog.renderToast(g);
                break;
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                Panel.drawSlidingPanels(g);
                break;
            case 16:
                Panel.drawBackground(g);
                PagedDialog.render(g);
                break;
            case 17:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                if (inSession()) {
                    // the lost level: its map under the game-over text
                    drawMap(g);
                    PagedDialog.render(g);
                } else if (ResourceLoader.title != null) {
                    g.drawImage(ResourceLoader.title, 0, 0, 0);
                }
                break;
            case 18:
                drawBehind(g);
                PagedDialog.render(g);
                PagedDialog.renderToast(g);
                break;
            default:
                drawMap(g);
                switch (state) {
                    case 4:
                        Panel.drawSlots(g);
                        break;
                    case 5:
                        Panel.drawStatusBar(g);
                        break;
                    case 11:
                    case 12:
                        Panel.paintScreen(g);
                        break;
                    case 13:
                        Panel.drawKeypad(g);
                        break;
                }
                PagedDialog.render(g);
                Panel.drawSlidingPanels(g);
                PagedDialog.renderToast(g);
                break;
        }
    }

    /**
     * What menus and the records screen open over: the map in a game, the backdrop outside one.
     */
    private static void drawBehind(Graphics g) {
        if (inSession()) {
            drawMap(g);
        } else {
            Panel.drawBackground(g);
        }
    }

    /**
     * The map with its markers, units and the bottom strip.
     */
    private static void drawMap(Graphics g) {
        Panel.paintBuffer(g);
        if (gridSetting == 1) {
            Panel.paintObjectMarkers(g);
        }
        if ((state == 0 | state == 7) & pending == 1 & pathStep == 0) {
            Panel.paintPath(g, path, pathLength);
        }
        Panel.drawUnitBars(g);
        if (state == 0 | state == 7) {
            Panel.drawCursor(g);
        }
        Panel.drawOffscreenMarkers(g);
        Panel.paintFlash(g);
        Panel.paintHud(g);
    }

    /**
     * Play time in the slot, counted from the frames of the map states.
     */
    private static void countTime() {
        frames++;
        if (frames * GameCanvas.frameDelay >= 1000) {
            frames = 0;
            playSeconds++;
            if (playSeconds == 60) {
                playSeconds = 0;
                playMinutes++;
                if (playMinutes == 60) {
                    playMinutes = 0;
                    playHours++;
                }
            }
        }
    }

    // ---- keys and commands ----

    public static void changeState(int value) {
        switch (state) {
            case 0:
                selectAtCursor(value);
                break;
            case 4:
                ringAction(value);
                break;
            case 6:
                menuItem(value);
                break;
            case 10:
                // the left key of a dialog that stays open: on with the game
                PagedDialog.reset();
                state = 8;
                break;
        }
    }

    /**
     * Fire on the map: value is the cursor class, 1 a free tile, 2 another hero, 3 a visible enemy.
     */
    private static void selectAtCursor(int value) {
        if (Panel.activeIndex < 0 | Panel.animationType != 0) {
            return;
        }
        Panel unit = Panel.get(Panel.activeIndex);
        int x = Panel.cursorTile[0];
        int y = Panel.cursorTile[1];
        // the unit the cursor points at, by its figure as updateSelection picks it
        int picked = Panel.findUnitAtPoint(Panel.cursorScreenX, Panel.cursorScreenY);
        switch (value) {
            case 1:
                if (picked == Panel.activeIndex) {
                    return;
                }
                pathLength = Panel.findPath(unit.tileX, unit.posY, x, y, path);
                pathStep = 0;
                if (pathLength > 0) {
                    pending = 1;
                    state = 7;
                }
                break;
            case 2:
                Panel.select(picked);
                Panel.updateSelection();
                break;
            case 3:
                target = picked;
                if (target >= 0 && unit.heldWeapon >= 0) {
                    pending = 3;
                    state = 7;
                }
                break;
        }
        GameCanvas.needsRepaint = true;
    }

    /**
     * Fire in state 7 carries out the pending move or shot; the '5' key on the map does the same
     * at once when Panel.confirmAtOnce is set, and asks for it as fire does otherwise.
     */
    public static void confirm(boolean now) {
        if (state == 0) {
            int cursor = Panel.getCursorClass();
            selectAtCursor(cursor);
            if (!now || state != 7) {
                return;
            }
        }
        state = 0;
        if (pending == 1) {
            pathStep = 0;
            walkStep();
        } else if (pending == 3) {
            pending = 0;
            shoot(Panel.activeIndex, target);
        }
        GameCanvas.needsRepaint = true;
    }

    public static void cancelScreen() {
        pending = 0;
        pathLength = 0;
        state = 0;
        GameCanvas.needsRepaint = true;
    }

    /**
     * One step of the player's walk, two time units each; the walk stops at a unit in the way.
     */
    private static void walkStep() {
        Panel unit = Panel.get(Panel.activeIndex);
        int nx = unit.tileX + (path[pathStep] == 0 ? 1 : path[pathStep] == 2 ? -1 : 0);
        int ny = unit.posY + (path[pathStep] == 1 ? 1 : path[pathStep] == 3 ? -1 : 0);
        if (unit.clipY < 2 || Panel.findUnit(nx, ny) >= 0) {
            endWalk();
            return;
        }
        unit.clipY -= 2;
        Panel.beginWalk(Panel.activeIndex, path[pathStep]);
        pathStep++;
    }

    private static void endWalk() {
        pathLength = 0;
        pathStep = 0;
        pending = 0;
        Panel.spotTargets(true);
        Panel.updateSelection();
        GameCanvas.needsRepaint = true;
    }

    /**
     * Ticks the running animation of the player's turn.
     */
    private static void animate() {
        int result = Panel.advance();
        if (result == 3) {
            Panel.beginFade();
        } else if (result == 1 && Panel.animationType == 0) {
            if (pathStep >= pathLength && pathLength > 0) {
                endWalk();
            }
            Panel.spotTargets(true);
            // a shot may have moved the view: the cursor's target as it now is
            Panel.updateSelection();
            checkEnd();
        }
    }

    /**
     * A shot of unit from with its held weapon at unit to, as Panel.attackNearest fires the
     * enemies' shots.
     */
    private static void shoot(int from, int to) {
        Panel shooter = Panel.get(from);
        Panel victim = Panel.get(to);
        int cost = Panel.getSpriteOffset(shooter.heldWeapon) * shooter.shotCostPercent / 100;
        if (Panel.getRounds(from) <= 0) {
            showMessage(20);
            return;
        }
        if (cost > shooter.clipY) {
            showMessage(19);
            return;
        }
        Panel.actingUnit = from;
        shotsFired++;
        faceTowards(Panel.getCoarseDirection(shooter.tileX, shooter.posY, victim.tileX, victim.posY), 1);
        fireShot(victim.tileX, victim.posY, victim.offsetY + 2 * Panel.getUnitHeight(to, false) / 3, shooter.tileX, shooter.posY,
                shooter.offsetY + 2 * Panel.getUnitHeight(from, false) / 3, Panel.getShotSprite(shooter.heldWeapon), Panel.getBlastType(shooter.heldWeapon),
                Panel.cursorHitChance, true, from);
    }

    public static void setFastForward(boolean on) {
        fastForward = on;
    }

    /**
     * Turns the acting unit to face direction; with follow 1 the view centres on it when it is out
     * of sight.
     */
    public static void faceTowards(int direction, int follow) {
        Panel unit = Panel.get(Panel.actingUnit);
        if (direction >= 0) {
            unit.facing = direction;
        }
        if (follow == 1 && unit.visible && !Panel.isOnScreen(unit.tileX, unit.posY)) {
            Panel.setView(unit.tileX, unit.posY);
            Panel.redrawView();
        }
    }

    /**
     * Starts a projectile from the shooter towards the target. A miss scatters the aim point, and
     * the shot stops at the first wall or unit on its line, whose collision code tells probeCell
     * what was hit. With spend set the shot costs the shooter a round and its time units.
     */
    public static void fireShot(int toX, int toY, int toZ, int fromX, int fromY, int fromZ, int sprite, int blast, int chance,
            boolean spend, int shooter) {
        Panel unit = Panel.get(shooter);
        if (spend) {
            unit.clipY -= Panel.getSpriteOffset(unit.heldWeapon) * unit.shotCostPercent / 100;
            unit.capacity--;
        }
        int[] aim = Panel.pickAimPoint(chance, toX, toY, fromX, fromY);
        int[] stop = new int[5];
        Panel.traceLine(fromX, fromY, fromZ, aim[0], aim[1], toZ + aim[2], false, stop);
        if (stop[4] == 6 && !Panel.get(shooter).heroSide) {
            floorEnemyHits[currentLevel * 6 + 4]++;
        }
        Panel.beginProjectile(fromX, fromY, stop[0], stop[1], stop[2], fromX, fromY, fromZ, sprite, blast, 1, stop[4], shooter);
    }

    /**
     * Called with false once a shot has started: the turn waits for it instead of running on.
     */
    public static void setBlocking(boolean blocking) {
        Panel.paused = !blocking;
    }

    /**
     * After a kill or a shot: no enemy left wins the level, no hero left loses it.
     */
    private static void checkEnd() {
        if (Panel.allPlayersDown()) {
            trackDamage = false;
            enemyTurn = false;
            PagedDialog.showPagedText(Panel.translate("g100"), -1, false);
            state = 17;
        } else if (Panel.countLiveEnemies() == 0) {
            winLevel();
        }
    }

    private static void winLevel() {
        trackDamage = false;
        enemyTurn = false;
        roundScore = totalDamage;
        roundBonus = shotsFired;
        roundTime = turnCount;
        int total = Panel.calcTotal(roundScore, roundTime, roundBonus);
        floorWon[currentLevel * 4 + 3] = 1;
        floorTurns[currentLevel * 7 + 6] = (byte) turnCount;
        // a new best total is kept, and only then does the summary say so and offer the upload
        boolean record = total > levelRecords[currentLevel * 4 + 3];
        if (record) {
            levelRecords[currentLevel * 4] = roundScore;
            levelRecords[currentLevel * 4 + 1] = roundBonus;
            levelRecords[currentLevel * 4 + 2] = roundTime;
            levelRecords[currentLevel * 4 + 3] = total;
            sessionStats[0] = recordsChecksum();
            Panel.saveRecords();
        }
        if (!skirmish && currentLevel < 8 && levelReached < currentLevel + 2) {
            levelReached = (short) (currentLevel + 2);
            Panel.saveSettings();
        }
        optionAvailable = record;
        PagedDialog.showSummary(record ? 1 : 0);
        nextStep = skirmish || currentLevel == 8 ? 2 : 1;
        state = 10;
    }

    /**
     * The crc16 of the level records as the "records" store keeps them.
     */
    static int recordsChecksum() {
        return Panel.crc16(recordBytes());
    }

    /**
     * The checksum goes with an upload only while the records match the one stored with them.
     */
    public static boolean isChecksumEnabled() {
        return sessionStats[0] == recordsChecksum();
    }

    /**
     * State 8: the game goes on after a dialog; after a won floor the menu "level won" offers the
     * next level (65) or the main menu (66).
     */
    private static void goOn() {
        switch (nextStep) {
            case 1:
                nextStep = 0;
                Panel.setMenuLevel(7, true);
                state = 6;
                break;
            case 2:
                nextStep = 0;
                quitToMenu();
                break;
            default:
                state = enemyTurn ? 5 : 0;
                break;
        }
    }

    public static void runOption() {
        confirmDialog();
    }

    public static void closeScreen() {
        PagedDialog.reset();
        if (inSession() && Panel.allPlayersDown()) {
            quitToMenu();
        } else {
            openMainMenu();
        }
    }

    public static boolean returnsToMenu() {
        return inSession() && !Panel.isEnemyTurn() && nextStep != 0;
    }

    static void quitToMenu() {
        Panel.releaseUnits();
        Panel.clearObjects();
        Panel.freeMap();
        Panel.resetCurrentSlot();
        ResourceLoader.freeCaches();
        openMainMenu();
    }

    /**
     * '*' on the map and the "Items" key of the unit card: the unit's equipment, which '*' closes.
     */
    public static void showEquipment() {
        ringAction(11);
    }

    public static void onLeftSoft(int level) {
        if (Panel.activeIndex < 0 | Panel.animationType != 0) {
            return;
        }
        Panel.setMenuLevel(level, false);
        state = 4;
    }

    public static void onRightSoft(int level) {
        Panel.setMenuLevel(level, true);
        menuDepth = 0;
        state = 6;
    }

    // ---- the player's shortcuts ----

    public static void shortcutZero() {
        endTurn();
    }

    public static void shortcutPound() {
        if (!Panel.selectNextMatching(true)) {
            Panel.selectFirst(true);
        }
        centreOnSelected();
    }

    public static void shortcutUp() {
        ringAction(13);
    }

    public static void shortcutLeft() {
        ringAction(14);
    }

    public static void shortcutRight() {
        ringAction(15);
    }

    public static void shortcutDown() {
        if (Panel.activeIndex >= 0) {
            Panel.actingUnit = Panel.activeIndex;
            Panel.toggleAdjacentDoors();
            Panel.redrawView();
        }
    }

    /**
     * The view goes to the selected hero: with Scrolling on it slides there at that speed (state 1,
     * which fire skips); with Scrolling off, for a level just loaded or over a running animation,
     * it jumps.
     */
    private static void centreOnSelected() {
        if (cameraMode == 0 || state == 14 || Panel.animationType != 0) {
            viewOnSelected();
            return;
        }
        Panel unit = Panel.get(Panel.activeIndex);
        Panel.beginSlide(unit.tileX, unit.posY, Panel.viewTileX, Panel.viewTileY);
        skipAllowed = true;
        state = 1;
    }

    private static void viewOnSelected() {
        Panel unit = Panel.get(Panel.activeIndex);
        Panel.viewOffsetX = Panel.viewOffsetY = 0;
        Panel.setView(unit.tileX, unit.posY);
        Panel.redrawView();
        Panel.setCursorPos(128, 104);
        Panel.updateSelection();
    }

    /**
     * The ring actions 10 to 17: ground items, equipment, unit card, kneel or stand, turn left,
     * turn right, elevator, end of turn.
     */
    private static void ringAction(int id) {
        int index = Panel.activeIndex;
        if (index < 0 | Panel.animationType != 0) {
            state = 0;
            return;
        }
        state = 0;
        switch (id) {
            case 10:
                Panel.openItemMenu();
                state = 11;
                break;
            case 11:
                Panel.openEquipMenu();
                state = 12;
                break;
            case 12:
                PagedDialog.showUnitInfo(index);
                nextStep = 0;
                state = 10;
                break;
            case 13:
                if (Panel.get(index).clipY >= 2) {
                    Panel.get(index).clipY -= 2;
                    Panel.toggleKneel(index);
                    // the hit chance for the new stance
                    Panel.updateSelection();
                }
                break;
            case 14:
                Panel.beginRotate(index, 10, 0);
                break;
            case 15:
                Panel.beginRotate(index, 11, 0);
                break;
            case 16:
                Panel.selectKey(currentLevel + 1);
                state = 13;
                break;
            case 17:
                endTurn();
                break;
        }
        GameCanvas.needsRepaint = true;
    }

    /**
     * Ground items 11, drop 12, equip weapon 15, heal 16, boost 17, wear armour 18 and reload 19
     * each cost the unit time units.
     */
    public static boolean canUse(int index, int action) {
        int cost = action == 15 || action == 18 ? 4 : 2;
        Panel unit = Panel.get(index);
        if (unit.clipY < cost) {
            showMessage(19);
            return false;
        }
        unit.clipY -= cost;
        return true;
    }

    /**
     * A keypad floor works once that floor was visited in this game, lies at or below the floor in
     * play, or is the next one after the floor in play was won.
     */
    public static boolean isUnlocked(int key) {
        return key >= 1 && key <= 9 && (floorVisited[(key - 1) * 6] != 0 || key - 1 <= currentLevel
                || key - 2 == currentLevel && floorWon[currentLevel * 4 + 3] != 0);
    }

    // ---- the enemy turn ----

    private static void endTurn() {
        if (Panel.animationType != 0) {
            return;
        }
        pending = 0;
        pathLength = 0;
        enemyTurn = true;
        fastForward = true;
        Panel.refillTimeUnits(false);
        Panel.clearTargetable(false);
        Panel.enemiesDone = 0;
        aiUnit = -1;
        Panel.actingUnit = -1;
        state = 5;
    }

    /**
     * One frame of the enemy turn: ticks a running animation, else lets the acting unit choose
     * its next action, else moves on to the next live enemy.
     */
    private static void enemyStep() {
        if (Panel.animationType != 0) {
            int result = Panel.advance();
            if (result == 3) {
                Panel.beginFade();
            } else if (result == 1 && Panel.animationType == 0) {
                Panel.spotTargets(false);
                Panel.spotTargets(true);
                checkEnd();
            }
            return;
        }
        if (state != 5) {
            return;
        }
        if (aiUnit >= 0 && Panel.getState(aiUnit) == 0) {
            Panel.actingUnit = aiUnit;
            Panel.mode = Panel.get(aiUnit).cellWidth;
            Panel.paused = false;
            Panel.collectTargets(candidates, aiUnit, true, false);
            Panel.chooseAction();
            if (Panel.phase != 3) {
                Panel.updateTurnMode();
            }
            if (Panel.phase != 0) {
                fastForward = !Panel.get(aiUnit).visible;
                return;
            }
            Panel.enemiesDone++;
        }
        aiUnit = nextEnemy(aiUnit);
        if (aiUnit < 0) {
            enemyTurn = false;
            fastForward = false;
            turnCount++;
            Panel.refillTimeUnits(true);
            Panel.clearVisible(false);
            Panel.spotTargets(true);
            if (fogSetting == 0) {
                showAllEnemies();
            }
            if (Panel.getState(Panel.activeIndex) != 0) {
                Panel.selectFirst(true);
            }
            // the view followed the enemies: back to the hero in turn
            state = 0;
            centreOnSelected();
        }
        GameCanvas.needsRepaint = true;
    }

    private static int nextEnemy(int from) {
        for (int i = from + 1; i < Panel.size(); i++) {
            if (!Panel.isHero(i) && Panel.getState(i) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * With fog off, every enemy is seen and can be targeted.
     */
    private static void showAllEnemies() {
        for (int i = 0; i < Panel.size(); i++) {
            if (!Panel.isHero(i)) {
                Panel.setVisible(true, i);
                Panel.setTargetable(true, i);
            }
        }
    }

    // ---- the map tiles ----

    /**
     * 0 when the tile next to x, y in direction (0 east, 1 south, 2 west, 3 north) is on the map.
     */
    public static int getLinkAt(int x, int y, int direction) {
        int[] xy = {x, y};
        getNeighbor(xy, direction);
        return xy[0] >= 0 & xy[1] >= 0 & xy[0] < Panel.mapWidth & xy[1] < Panel.mapHeight ? 0 : 1;
    }

    /**
     * Moves xy to the cell whose wall tile stands on the given side of xy and returns the switch
     * type of that wall's layer: layer 1 holds the north walls (5), layer 2 the west walls (6).
     */
    public static int getNeighbor(int[] xy, int direction) {
        switch (direction) {
            case 0:
                xy[0]++;
                return 6;
            case 1:
                xy[1]++;
                return 5;
            case 2:
                return 6;
            default:
                return 5;
        }
    }

    /**
     * A door opens unless an object lies in its cell.
     */
    public static boolean isOpen(int x, int y, byte[] mask) {
        return mask == null || !Panel.getBit(mask, x, y);
    }

    // ---- levels ----

    /**
     * Starts the loading of level under the curtain; update does the work in state 14.
     */
    static void startLevel(int level, int slot) {
        currentLevel = level;
        loadingSlot = slot;
        PagedDialog.reset();
        Panel.startSlide();
        Panel.setProgress(0);
        ResourceLoader.releaseTitle();
        state = 14;
        GameCanvas.needsRepaint = true;
    }

    public static void setProgress(int percent) {
        Panel.setProgress(percent);
        if (GameMidlet.instance != null && GameMidlet.instance.gameScreen != null) {
            GameMidlet.instance.gameScreen.forceRepaint();
        }
    }

    /**
     * Leaves the floor in play, keeping its state in the slot, and loads the floor given.
     */
    static void travelTo(int level) {
        if (inSession()) {
            Panel.saveSlot(slotInUse(), false);
            Panel.releaseUnits();
        }
        startLevel(level, -1);
    }

    /**
     * The slot that keeps the floors of the game in play: the loaded or saved one, or -1 (the
     * store "slot-1", which no menu shows) for a game not saved yet, so that no saved game is
     * overwritten; hasRecordData and readCurrentRecord read the same store.
     */
    private static int slotInUse() {
        return Panel.currentSlot;
    }

    private static void loadLevel() {
        try {
            if (loadingSlot >= 0) {
                // the header first: its map choice picks the level stream, its difficulty the scales
                javax.microedition.rms.RecordStore rs = Panel.openSlot(loadingSlot);
                Panel.loadSaveHeader(rs);
                rs.closeRecordStore();
                afterLoad();
            }
            int level = skirmish ? 9 + mapChoice : currentLevel;
            ResourceLoader.freeCaches();
            Panel.units = null;
            Panel.clearObjects();
            Panel.freeMap();
            ResourceLoader.loadLevelTileSprites(level);
            DataInputStream in = ResourceLoader.levelBank.openNamed("m" + level);
            Panel.loadMap(in);
            openMask = Panel.objectMask;
            byte[] objects = ResourceLoader.readBytes(in, ResourceLoader.readInt(in));
            byte[] enemies = ResourceLoader.readBytes(in, ResourceLoader.readInt(in));
            byte[] starts = ResourceLoader.readBytes(in, ResourceLoader.readInt(in));
            for (int i = 0; i < 9; i++) {
                heroStarts[i] = starts[i];
            }
            Panel.routeStarts = ResourceLoader.readBytes(in, ResourceLoader.readInt(in));
            Panel.routeTable = ResourceLoader.readBytes(in, ResourceLoader.readInt(in));
            Panel.routePoints = ResourceLoader.readBytes(in, ResourceLoader.readInt(in));
            Panel.frameIndexData = ResourceLoader.readBytes(in, ResourceLoader.readInt(in));
            boolean visited = floorVisited[currentLevel * 6] != 0;
            if (loadingSlot >= 0) {
                Panel.loadSlot(loadingSlot, currentLevel);
                if (hasError) {
                    throw new java.io.IOException();
                }
                Panel.addReadyHeroes(null);
            } else if (visited && (Panel.hasRecordData(currentLevel) || floorWon[currentLevel * 4 + 3] != 0)) {
                // a won floor keeps no enemy, so its unit record is empty
                Panel.readCurrentRecord(currentLevel);
                Panel.addReadyHeroes(heroStarts);
            } else {
                Panel.loadObjects(new DataInputStream(new java.io.ByteArrayInputStream(lengthBlock(objects))));
                Panel.loadUnits(new DataInputStream(new java.io.ByteArrayInputStream(lengthBlock(enemies))));
                if (!Panel.heroRecords[0].visible & !Panel.heroRecords[1].visible & !Panel.heroRecords[2].visible) {
                    for (int i = 0; i < 3; i++) {
                        Panel.addHeroAt(i, heroStarts[i * 3], heroStarts[i * 3 + 1], heroStarts[i * 3 + 2]);
                    }
                } else {
                    Panel.addReadyHeroes(heroStarts);
                }
            }
            in.close();
        } catch (Exception e) {
            hasError = true;
            quitToMenu();
            showMessage(21);
            return;
        }
        floorVisited[currentLevel * 6] = 1;
        saveKey[currentLevel / 8] |= (byte) (1 << (currentLevel % 8));
        for (int i = 0; i < Panel.size(); i++) {
            Panel.setUnitTile(Panel.get(i).tileX, Panel.get(i).posY, Panel.getState(i) != 1);
        }
        if (loadingSlot < 0) {
            turnCount = 1;
            shotsFired = 0;
            savedDamage = 0;
            totalDamage = 0;
            enemyTurn = false;
        } else {
            totalDamage = savedDamage;
            enemyTurn = saveKey[2] != 0;
        }
        setProgress(95);
        trackDamage = true;
        Panel.refillTimeUnits(false);
        // a loaded party keeps the time units it was saved with
        if (!enemyTurn & loadingSlot < 0) {
            Panel.refillTimeUnits(true);
        }
        loadingSlot = -1;
        Panel.selectFirst(true);
        if (saveKey[3] > 0 && saveKey[3] < Panel.size() && Panel.isHero(saveKey[3])) {
            Panel.select(saveKey[3]);
        }
        Panel.spotTargets(true);
        if (fogSetting == 0) {
            showAllEnemies();
        }
        Panel.bufferIndex = 0;
        centreOnSelected();
        setProgress(100);
        playMusic(1);
        pending = 0;
        pathLength = 0;
        if (enemyTurn) {
            aiUnit = -1;
            state = 5;
        } else {
            state = 0;
        }
    }

    /**
     * A block read off the level stream with its length put back in front, as the Panel loaders
     * read it.
     */
    private static byte[] lengthBlock(byte[] data) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(data.length);
        out.write(data);
        return bytes.toByteArray();
    }

    /**
     * A new game: fresh heroes and per-floor tables, then the first level.
     */
    static void newGame(int level) {
        Panel.initHeroes();
        Panel.resetCurrentSlot();
        for (int i = 0; i < floorVisited.length; i++) {
            floorVisited[i] = 0;
            floorEnemyHits[i] = 0;
        }
        for (int i = 0; i < floorWon.length; i++) {
            floorWon[i] = 0;
        }
        for (int i = 0; i < floorTurns.length; i++) {
            floorTurns[i] = 0;
        }
        for (int i = 0; i < saveKey.length; i++) {
            saveKey[i] = 0;
        }
        playHours = 0;
        playMinutes = 0;
        playSeconds = 0;
        sessionStats[1]++;
        if (!skirmish && levelReached == 0) {
            levelReached = 1;
        }
        Panel.saveSettings();
        applyScales();
        startLevel(level, -1);
    }

    public static void startMap() {
        newGame(0);
    }

    /**
     * Left and right in a menu: on the skirmish entry they step through the three maps.
     */
    public static void chooseMap(int step) {
        if (Panel.getMenuCurrentOption() == 57) {
            mapChoice = (mapChoice + step + 3) % 3;
            Panel.buildMenuLabels();
        }
    }

    // ---- saving and loading ----

    static void saveGame(int slot) {
        savedDifficulty = difficulty;
        savedMapChoice = mapChoice;
        savedLanguage = Panel.language;
        saveKey[2] = (byte) (enemyTurn ? 1 : 0);
        saveKey[3] = (byte) Panel.activeIndex;
        showHints = hintSetting == 1;
        savedDamage = totalDamage;
        hasError = false;
        // the floors left so far go along, from the slot in use or from "slot-1" (slotInUse)
        Panel.saveSlot(slot, false);
        showMessage(hasError ? 16 : 17);
    }

    static void loadGame(int slot) {
        hasError = false;
        int level = Panel.readSlotLevel(slot);
        if (level < 0 || Panel.readSlotTimestamp(slot) == -1L) {
            showMessage(18);
            return;
        }
        if (inSession()) {
            Panel.releaseUnits();
        }
        Panel.initHeroes();
        skirmish = slot >= 5;
        startLevel(level, slot);
    }

    /**
     * After a slot was read: the header values that are not kept elsewhere come back.
     */
    static void afterLoad() {
        difficulty = savedDifficulty;
        mapChoice = savedMapChoice;
        hintSetting = showHints ? 1 : 0;
        applyScales();
    }

    // ---- menus ----

    /**
     * An entry chosen in a list menu. The entries that open other menus slide the menu out first;
     * drawMenu then carries them out.
     */
    private static void menuItem(int id) {
        switch (id) {
            case 20: case 21: case 22: case 23: case 24: case 25: case 32: case 33: case 34: case 41: case 57:
            case 58: case 67: case 68: case 70:
                if (id == 32) {
                    savedSelection = menuDepth > 0 ? menuRows[--menuDepth] : 0;
                } else if (id == 34) {
                    menuDepth = 0;
                } else if (menuDepth < menuRows.length) {
                    menuRows[menuDepth++] = savedSelection;
                }
                Panel.startMenuSlide(2, id);
                return;
            case 31:
                savedSelection = Panel.getMenuPosition();
                menuItem(Panel.getMenuCurrentOption());
                return;
            case 26:
                soundVolume = soundVolume == 0 ? 1 : 0;
                applyMusicVolume(soundVolume);
                break;
            case 27:
                vibration = !vibration;
                if (vibration && Panel.display != null) {
                    Panel.display.vibrate(200);
                }
                break;
            case 28:
                difficulty = (difficulty + 1) % 3;
                applyScales();
                break;
            case 29:
                gameSpeed = (gameSpeed + 1) % 3;
                Panel.setAnimationSpeed(gameSpeed);
                break;
            case 30:
                Panel.nextLanguage();
                Panel.reloadLanguage();
                break;
            case 73:
                hintSetting = hintSetting == 0 ? 1 : 0;
                break;
            case 75:
                gridSetting = gridSetting == 0 ? 1 : 0;
                break;
            case 76:
                fogSetting = fogSetting == 0 ? 1 : 0;
                break;
            case 77:
                scrollSpeed = (scrollSpeed + 1) % 4;
                applyScales();
                break;
            case 35:
                skirmish = false;
                newGame(0);
                return;
            case 59:
                skirmish = false;
                newGame(continueLevel());
                return;
            case 45: case 46: case 47: case 48: case 62:
                loadGame(slotOf(id));
                return;
            case 63: case 49: case 50: case 51: case 64:
                saveGame(slotOf(id));
                Panel.buildMenuLabels();
                return;
            case 42:
            case 66:
                quitToMenu();
                return;
            case 65:
                PagedDialog.reset();
                travelTo(currentLevel + 1);
                return;
            case 43:
            case 80:
                Panel.saveSettings();
                GameCanvas.shutdown();
                return;
            case 52:
            case 53:
                PagedDialog.showTextScreen(Panel.translate("g" + id), Panel.translate("m" + id), 1, true);
                state = 16;
                return;
            case 72:
                PagedDialog.showTextScreen(Panel.translate("g72"), Panel.translate("m72"), 1, false);
                state = 16;
                return;
            case 71:
                PagedDialog.showLevelRecords();
                state = 18;
                return;
            case 60:
            case 61:
            case 69:
            default:
                if (id == 61) {
                    playerName = "";
                }
                if (id == 69 || id >= 100 || id == 60 || id == 61) {
                    online(id);
                }
                return;
        }
        // a setting changed: its label shows the new value, and it is stored at once
        Panel.buildMenuLabels();
        Panel.saveSettings();
    }

    /**
     * Slot of a slot entry: base 0, or 5 in the second mode.
     */
    private static int slotOf(int id) {
        int offset;
        switch (id) {
            case 46: case 49: offset = 1; break;
            case 47: case 50: offset = 2; break;
            case 48: case 51: offset = 3; break;
            case 62: case 64: offset = 4; break;
            default: offset = 0; break;
        }
        return (skirmish ? 5 : 0) + offset;
    }

    // ---- texts and links ----

    /**
     * Full address from the host prefix the text screens name: the domain of the game's server,
     * as ServerThread connects to it (the JAD and manifest name no site).
     */
    public static String buildUrl(String prefix) {
        return prefix + "example";
    }

    public static void openUrl(String url) {
        try {
            GameMidlet.instance.platformRequest(url);
        } catch (Exception e) {
            showMessage(21);
        }
    }

    // ---- the online ranking ----

    /**
     * The left key of the records screen: uploads the records.
     */
    public static void confirmDialog() {
        online(60);
    }

    /**
     * Runs an online request off the game thread: the login form while no name is known, then
     * an upload (60) or a ranking request (69 overall, 100 to 108 a level).
     */
    private static void online(final int request) {
        new Thread() {
            public void run() {
                if (playerName.length() == 0) {
                    GameMidlet.instance.showForm(new InputForm());
                    synchronized (waitLock) {
                        try {
                            waitLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (playerName.length() == 0) {
                        return;
                    }
                    Panel.saveRecords();
                }
                int error;
                // the list asked for and its title: 1 the top players, 2 the player's rank
                int list = request == 60 || request == 69 ? 1 : 2;
                Panel.sessionKey = null;
                Panel.writeLoginRequest();
                error = Panel.downloadData();
                if (error == 0 && request == 60) {
                    Panel.writeUploadRequest(recordBytes(), levelRecords.length);
                    error = Panel.downloadData();
                }
                if (error == 0) {
                    // the level goes as the list header shows it: 0 overall, 1 to 9 a level
                    Panel.body = null;
                    Panel.writeRankingRequest(list, request >= 100 ? request - 99 : 0, true);
                    error = Panel.downloadData();
                    if (error == 0 && Panel.body == null) {
                        error = 9;
                    }
                }
                if (error != 0) {
                    // 15 no connection or an HTTP error status, 9 an unreadable answer, any other
                    // code is the server's own
                    if (error == 15 || error == 9) {
                        showMessage(error == 15 ? 9 : 22);
                    } else {
                        PagedDialog.showToast(Panel.translate("g23") + " " + error);
                    }
                    GameCanvas.needsRepaint = true;
                    return;
                }
                PagedDialog.showRecords(Panel.body, list, request >= 100 ? request - 99 : 0);
                state = 18;
                GameCanvas.needsRepaint = true;
            }
        }.start();
    }

    private static byte[] recordBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < levelRecords.length; i++) {
                out.writeInt(levelRecords[i]);
            }
        } catch (Exception e) {
        }
        return bytes.toByteArray();
    }
}
