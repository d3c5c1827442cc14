/*
 * Holds both the per-unit combat record and the inventory entry type, along with the static tables
 * and turn state that all units share. A unit is looked up by index through get, and the index in
 * actingUnit is the one acting. The AI routines chooseAction and updateTurnMode pick a behaviour
 * from mode and report the outcome through phase and paused. Loading fills the static units Vector
 * from a byte stream and then puts up to three hero records from heroRecords in front. Inventory
 * entries are Panels in a unit's inventory Vector, with capacity as the item id and clipY as the
 * stack count; consuming calls finish with compactInventory.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Panel
{

  /**
   * Saved as byte 14 of a unit's 16-byte record in saveParty.
   */
  public int flags;
  public Panel bodyFont;
  public int charWidth;
  /**
   * On a unit, canShoot compares this count against the weapon's speed cost and hasEnoughCount
   * requires it to be above 2; on an inventory entry it is the stack count.
   */
  public int clipY;
  public int clipWidth;
  public int tileX;
  public static MusicPlayer musicPlayer;
  public byte[] buffer2;
  public int[] bottomColors;
  public int[] topColors;
  public String titleText;
  /**
   * Index of the unit whose turn is being processed; the AI, waypoint selection and
   * toggleAdjacentDoors all read it.
   */
  public static int actingUnit;
  /**
   * Outcome of an AI step: 3 after a shot in chooseAction, 2 after advanceReachedWaypoint, 1 after a
   * successful preferred move or mode 2, and 0 when nothing could be done.
   */
  public static int phase;
  /**
   * AI behaviour selector; chooseAction and updateTurnMode only react to the values 1 to 4.
   */
  public static int mode;
  public static int enemiesDone;
  /**
   * Per-route waypoint table: routeStarts[r] gives the offset of a route whose first byte is its
   * waypoint count, and the waypoint values follow it.
   */
  public static byte[] routeTable;
  public static byte[] routePoints;
  public static byte[] frameIndexData;
  public static byte[] routeStarts;
  public static boolean paused;
  /**
   * Three pairs stored as six ints, where pair n sits at 2n and 2n+1; a first value of -1 marks an
   * empty pair.
   */
  public static int[] levels;
  /**
   * Scratch coordinate pair that toggleAdjacentDoors fills with the unit's tile and hands to
   * GameCore.getNeighbor before reading it back.
   */
  public static int[] tileCoords;
  public static String label;
  /**
   * All units on the map; heroes are inserted at the front, so indices 0 to 2 may hold hero
   * records.
   */
  public static Vector units;
  /**
   * Stride of one unitKinds record; initFromRecord and the stat accessors read byte offsets 0 to 7
   * of a record.
   */
  public static int unitKindSize;
  public static byte[] unitKinds;
  /**
   * The three hero records, built by initHeroes and kept across loads: releaseUnits writes heroSide
   * ones back by kind, and addReadyHeroes and addHeroAt reinsert them.
   */
  public static Panel[] heroRecords;
  public int kind;
  public static int mapWidth;
  public static int mapHeight;
  /**
   * Shared scratch reference that drawTile overwrites with the sprite Panel it last looked up.
   */
  public static Panel current;
  public int maxHealth;
  public int animSet;
  public int health;
  public int posY;
  public int offsetY;
  public int facing;
  public int cornerHeight;
  public int gridY;
  /**
   * 0 means alive (the only state selection accepts), 1 dead (set by kill), 2 set by
   * applyDamage on lethal damage.
   */
  public int lifeState;
  public boolean kneeling;
  public boolean heroSide;
  public boolean visible;
  public boolean targetable;
  public boolean active2;
  public int cellWidth;
  public int route;
  public int waypoint;
  /**
   * Id of the held weapon, set from a category 0 inventory entry by equipWeapon, or -1 when
   * nothing is held.
   */
  public int heldWeapon;
  /**
   * On a unit this is the held weapon's remaining uses; on an inventory entry it is the item id.
   */
  public int capacity;
  /**
   * Id of the category 2 item worn through equipArmor, or -1; armorCount holds its amount, capped
   * at getEffectiveValue of the id.
   */
  public int wornArmor;
  public int armorCount;
  public int shotCostPercent;
  public int aimPercent;
  /**
   * Inventory stacks; loadUnits leaves this null, so the inventory methods that test for null do
   * nothing for those units.
   */
  public Vector inventory;
  public int poseFrame;
  public int[] boxTopColors;

  /**
   * Fires only when there is a nearest enemy candidate and traceLine finds a clear line between
   * points two thirds up each unit's height; returns true once a shot has been started.
   */
  public static boolean attackNearest()
  {
    int target;
    if ((target = findNearestHero()) < 0)
      return false;
    Panel shooter = get(actingUnit);
    Panel victim = get(target);
    int aimModifier;
    if (!traceLine(shooter.tileX, shooter.posY, 2 * getUnitHeight(actingUnit, false) / 3 + shooter.offsetY, victim.tileX, victim.posY, 2 * getUnitHeight(target, false) / 3 + victim.offsetY, false, null))
      return false;
    // A target with kneeling set lowers the aim by 15 points, so aimPercent 50 becomes 35 and the
    // scaled accuracy is the weapon's accuracy times 35 over 100.
    aimModifier = 0;
    if (victim.kneeling)
      aimModifier = -15;
    GameCore.setFastForward(false);
    // The hit value combines the distance, the shooter's clipWidth and the scaled weapon accuracy;
    // fireShot receives it together with the weapon's shot sprite and blast type.
    int chance = calcAccuracy(distance(actingUnit, target), shooter.clipWidth, getAccuracy(shooter.heldWeapon) * (shooter.aimPercent + aimModifier) / 100);
    int sprite = getShotSprite(shooter.heldWeapon);
    int blast = getBlastType(shooter.heldWeapon);
    GameCore.faceTowards(getCoarseDirection(shooter.tileX, shooter.posY, victim.tileX, victim.posY), 1);
    GameCore.fireShot(victim.tileX, victim.posY, victim.offsetY + 2 * getUnitHeight(target, false) / 3, shooter.tileX, shooter.posY, shooter.offsetY + 2 * getUnitHeight(actingUnit, false) / 3, sprite, blast, chance, true, actingUnit);

    GameCore.setBlocking(false);
    return true;
  }

  /**
   * Scans GameCore.candidates up to the first negative entry, which ends the list, keeping the
   * closest enemy whose state is not 1. The seed distance of 1000 lets any nearer target win; -1
   * is returned when none qualifies.
   */
  public static int findNearestHero() {
    int bestDistance = 1000;
    int nearest = -1;
    for (int k = 0; (k < GameCore.candidates.length) && (GameCore.candidates[k] > -1); k++) {
      if ((isHero(GameCore.candidates[k])) & (getState(GameCore.candidates[k]) != 1)) {
        int dist = distance(actingUnit, GameCore.candidates[k]);
        if (bestDistance > dist) {
          nearest = GameCore.candidates[k];
          bestDistance = dist;
        }
      }
    }
    return nearest;
  }

  /**
   * Same search over every unit instead of the candidate list, but seeded at distance 10, so only
   * enemies closer than 10 count; an enemy at distance 12 leaves the result -1.
   */
  public static int findNearbyHero() {
    int bestDistance = 10;
    int nearest = -1;
    for (int k = 0; k < size(); k++) {
      if ((isHero(k)) & (getState(k) != 1)) {
        int dist = distance(actingUnit, k);
        if (bestDistance > dist) {
          nearest = k;
          bestDistance = dist;
        }
      }
    }
    return nearest;
  }

  /**
   * Requires a held weapon with uses left, plus a clipY that covers the weapon's shot cost scaled
   * by shotCostPercent; for example, cost 5 at 60 percent costs 5*60/100 = 3, so clipY must be at
   * least 3.
   */
  public static boolean canShoot()
  {
    Panel unit;
    return ((unit = get(actingUnit)).heldWeapon >= 0) &
      (getRounds(actingUnit) > 0) &&
      ((getSpriteOffset(unit.heldWeapon) * unit.shotCostPercent / 100 <= unit.clipY));
  }

  /**
   * updateTurnMode tries no move unless the acting unit has a clipY of at least 3.
   */
  public static boolean hasEnoughCount()
  {
    return get(actingUnit).clipY > 2;
  }

  /**
   * A shot ends the step with phase 3. Otherwise mode 2 clears paused with phase 1, modes 1, 3 and
   * 4 run advanceReachedWaypoint and report phase 2, and any other mode leaves phase unchanged.
   */
  public static void chooseAction()
  {
    // attackNearest starts the shot, so it runs only for a unit that can pay for it
    if (canShoot() && attackNearest()) {
      paused = true;
      phase = 3;
      return;
    }
    switch (mode)
    {
    default:
      break;
    case 2:
      paused = false;
      phase = 1;
      break;
    case 1:
    case 3:
    case 4:
      advanceReachedWaypoint();
      phase = 2;
    }
  }

  /**
   * Tries the mode's preferred move first and then a fallback: tryMove for modes 1 and 2,
   * tryAltMove for modes 3 and 4. Phase becomes 1 when the preferred move succeeds and 0 when the
   * fallback also fails, and it keeps its old value when only the fallback succeeds. Paused is set
   * in all three cases.
   */
  public static void updateTurnMode()
  {
    boolean moved = false;
    if (hasEnoughCount())
    {
      Panel unit;
      // Units with active2 set, which initHeroes gives to the hero records, move the view to their
      // tile before acting.
      if ((unit = get(actingUnit)).active2)
        setView(unit.tileX, unit.posY);
      switch (mode) {
      case 2:
        moved = tryApproachNearest();
        break;
      case 1:
        moved = tryMove();
        break;
      case 3:
        moved = tryRetreatMove();
        break;
      case 4:
        moved = tryBestMove();
      }
      if (moved) {
        phase = 1;
      } else
      {
        switch (mode) {
        case 1:
        case 2:
          moved = tryMove();
          break;
        case 3:
        case 4:
          moved = tryAltMove();
        }
      }
      if (!moved)
        phase = 0;
      paused = true;
      return;
    }
    phase = 0;
  }
  /**
   * The current waypoint lives in waypoint and the route it indexes lives in route; setBehavior
   * sets them from bytes 6 and 5 of a unit record.
   */
  public static int getCurrentWaypoint() {
    return get(actingUnit).waypoint;
  }

  public static int getCurrentRoute()
  {
    return get(actingUnit).route;
  }

  /**
   * Reads the given waypoint of the given route, where the +1 skips the count byte, and expands
   * the value through routePoints.
   */
  public static void loadWaypoint(int[] xy, int route, int waypoint)
  {
    loadPair(xy, routeTable[routeStarts[route] + waypoint + 1]);
  }

  public static int getPointIndex(int route, int waypoint) {
    return routeTable[routeStarts[route] + waypoint + 1];
  }

  /**
   * Copies the two bytes at 2*pointIndex; bytes are signed, so stored values above 127 come out
   * negative.
   */
  public static void loadPair(int[] xy, int pointIndex)
  {
    xy[0] = routePoints[(pointIndex * 2 + 0)];
    xy[1] = routePoints[(pointIndex * 2 + 1)];
  }

  /**
   * Copies the four bytes at 4*index, with the same sign extension as loadPair.
   */
  public static void loadQuad(int[] quad, int index)
  {
    quad[0] = frameIndexData[(index * 4 + 0)];
    quad[1] = frameIndexData[(index * 4 + 1)];
    quad[2] = frameIndexData[(index * 4 + 2)];
    quad[3] = frameIndexData[(index * 4 + 3)];
  }

  /**
   * Wraps around, so with 4 waypoints, waypoint 3 advances to 0.
   */
  public static void nextWaypoint()
  {
    int waypoint = getCurrentWaypoint();
    waypoint++;
    if (waypoint >= getWaypointCount(getCurrentRoute()))
      waypoint = 0;
    get(actingUnit).waypoint = waypoint;
  }

  /**
   * Waypoint 0 steps back to the last waypoint, for example 3 when there are 4 waypoints.
   */
  public static void previousWaypoint()
  {
    int waypoint = getCurrentWaypoint();
    waypoint--;
    if (waypoint < 0)
      waypoint = getWaypointCount(getCurrentRoute()) - 1;
    get(actingUnit).waypoint = waypoint;
  }

  /**
   * The first byte of each routeTable record is its waypoint count.
   */
  public static int getWaypointCount(int route)
  {
    return routeTable[routeStarts[route]];
  }

  /**
   * Only indices 0 to 2 are valid, and outside them both outputs are -1 with false returned. A
   * stored first value of -1 also returns false, although the pair is still copied out.
   */
  public static boolean getSlotPair(int index, int[] pair) {
    if (index < 0 | index > 2) {
      pair[0] = -1;
      pair[1] = -1;
      return false;
    }
    pair[0] = levels[(index * 2)];
    pair[1] = levels[(index * 2 + 1)];
    if (pair[0] == -1)
      return false;
    return true;
  }

  /**
   * Indices outside 0 to 2 are ignored without any signal.
   */
  public static void setSlotPair(int index, int first, int second)
  {
    if ((index >= 0) & (index < 3))
    {
      levels[(index * 2)] = first;
      levels[(index * 2 + 1)] = second;
    }
  }

  /**
   * For each of the four directions whose link from the acting unit's tile is 0, takes the
   * neighbouring tile. The area around it is redrawn when it is open under GameCore.openMask and
   * activateTile switches its door with the value from getNeighbor. refreshTargets runs
   * afterwards in every case.
   */
  public static void toggleAdjacentDoors()
  {
    Panel unit = get(actingUnit);
    for (int i = 0; i < 4; i++)
      if (GameCore.getLinkAt(unit.tileX, unit.posY, i) == 0) {
        tileCoords[0] = unit.tileX;
        tileCoords[1] = unit.posY;
        int switchType = GameCore.getNeighbor(tileCoords, i);
        if (GameCore.isOpen(tileCoords[0], tileCoords[1], GameCore.openMask) && 
          (activateTile(tileCoords[0], tileCoords[1], switchType)))
          redrawAround(tileCoords[0], tileCoords[1], -1);
      }
    refreshTargets();
  }

  /**
   * Draws a bar centred on x = 88 at y = 120: a background, a fill of width
   * enemiesDone*barWidth/countLiveEnemies(), an outline, and the translated label centred on top.
   * The bar is the label width plus 60, so a 100-pixel label gives 160 pixels starting at x = 8,
   * and an enemiesDone of 1 out of 4 fills 40 pixels.
   */
  public static void drawStatusBar(Graphics g) {
    GameCanvas.needsRepaint = true;
    label = translate("g15");
    // The early return keeps the fill width from dividing by zero, but needsRepaint has already
    // been set.
    if (countLiveEnemies() == 0)
      return;
    int barWidth = ResourceLoader.bitmapFonts[0].stringWidth(label) + 60;
    int textHeight = ResourceLoader.bitmapFonts[0].lineHeight();
    g.setColor(5329233);
    g.fillRect(88 - barWidth / 2, 120, barWidth, textHeight + 4);
    g.setColor(9479867);
    g.fillRect(88 - barWidth / 2, 120, enemiesDone * barWidth / countLiveEnemies(), textHeight + 4);
    g.setColor(16777215);
    g.drawRect(88 - barWidth / 2, 120, barWidth, textHeight + 4);
    ResourceLoader.bitmapFonts[0].drawString(g, 88 - ResourceLoader.bitmapFonts[0].stringWidth(label) / 2, 122, label);
  }

  /**
   * Builds the three hero records. Setting heroSide before initFromRecord gives heroes their
   * unscaled base stats, and they start with no weapon, nothing worn, an empty inventory, and
   * visible off until addHeroAt.
   */
  public static void initHeroes() {
    for (int i = 0; i < 3; i++) {
      Panel hero = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      hero.visible = false;
      hero.inventory = new Vector();
      hero.heroSide = true;
      initFromRecord(hero, i);
      hero.heldWeapon = -1;
      hero.wornArmor = -1;
      hero.armorCount = 0;
      hero.active2 = true;
      heroRecords[i] = hero;
    }
  }

  /**
   * Reads a length-prefixed block, clears state through reset, and turns each record into a unit
   * appended to units; the hero records are added later by addReadyHeroes.
   */
  public static void loadUnits(DataInputStream in) throws IOException {
    byte[] records = ResourceLoader.readBytes(in, ResourceLoader.readInt(in));
    reset();
    // each unit record is 10 bytes: type, position (3), behaviour (3), weapon (2), armor
    for (int i = 0; i < records.length / 10; i++) {
      Panel unit = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      unit.inventory = null;
      initFromRecord(unit, records[(i * 10 + 0)]);
      placeUnit(unit, records[(i * 10 + 1)], records[(i * 10 + 2)], records[(i * 10 + 3)]);
      setBehavior(unit, records[(i * 10 + 4)], records[(i * 10 + 5)], records[(i * 10 + 6)]);
      setWeapon(unit, records[(i * 10 + 7)], records[(i * 10 + 8)]);
      setArmor(unit, records[(i * 10 + 9)]);
      ResourceLoader.loadUnitSprite(unit.animSet);
      GameCore.setProgress(65 + 20 * i / (records.length / 10));
      units.addElement(unit);
    }
  }

  /**
   * Walks heroes from 2 down to 0 and inserts each visible one with lifeState 0 at index 0, which
   * leaves the order hero 0, 1, 2 ahead of the loaded units. Given positions come as three ints
   * per hero at i*3, and the sprite is loaded even for heroes that are skipped.
   */
  public static void addReadyHeroes(int[] starts) {
    for (int i = 2; i >= 0; i--) {
      if ((heroRecords[i].visible) & (heroRecords[i].lifeState == 0)) {
        units.insertElementAt(heroRecords[i], 0);
        // Progress goes 85, 88 and 91 for heroes 2, 1 and 0.
        GameCore.setProgress(85 + 10 * (2 - i) / 3);
        if (starts != null) {
          placeUnit(heroRecords[i], starts[(i * 3)], starts[(i * 3 + 1)], starts[(i * 3 + 2)]);
        }
      }
      ResourceLoader.loadUnitSprite(i);
    }
  }

  /**
   * Inserts the hero just after any heroes already at the front: index 0 if unit 0 is not a
   * hero, 1 if only unit 0 is, and 2 if units 0 and 1 both are.
   */
  public static void addHeroAt(int heroIndex, int x, int y, int facing) {
    int index = isHero(0) ? isHero(1) ? 2 : 1 : 0;
    heroRecords[heroIndex].visible = true;
    units.insertElementAt(heroRecords[heroIndex], index);
    placeUnit(get(index), x, y, facing);
  }

  /**
   * Before dropping the list, every heroSide record among the first three is written back into
   * heroRecords at its kind, so changes made during play carry over. Each entry is then nulled and
   * units becomes null, so methods that iterate units need a new load first.
   */
  public static void releaseUnits() {
    if (units == null) return;
    for (int i = 0; i < 3; i++)
      if ((get(i) != null) && (get(i).heroSide)) {
        Panel hero = get(i);
        heroRecords[hero.kind] = hero;
      }
    for (int i = 0; i < units.size(); i++) {
      units.setElementAt(null, i);
    }
    units = null;
  }

  public static void updateAllUnits() {
    for (int i = 0; i < units.size(); i++)
      settleUnit(i);
  }

  /**
   * Copies a unitKinds record: byte 0 is kind, 1 to 5 are stats, and 6 is animSet. Units without
   * heroSide set get the four stats scaled by the GameCore percentages, so base 40 with healthScale
   * 150 gives 60. It also refills health and restores the aimPercent and shotCostPercent defaults
   * of 50 and 60.
   */
  public static void initFromRecord(Panel unit, int kind) {
    unit.kind = unitKinds[(kind * unitKindSize + 0)];
    if (!unit.heroSide) {
      unit.maxHealth = (getBaseHealth(kind) * GameCore.healthScale / 100);
      unit.clipY = (getBaseTimeUnits(kind) * GameCore.timeUnitScale / 100);
      unit.clipWidth = (getBaseAccuracy(kind) * GameCore.accuracyScale / 100);
      unit.charWidth = (getCost2(kind) * GameCore.costScale / 100);
    } else {
      unit.maxHealth = getBaseHealth(kind);
      unit.clipY = getBaseTimeUnits(kind);
      unit.clipWidth = getBaseAccuracy(kind);
      unit.charWidth = getCost2(kind);
    }
    unit.health = unit.maxHealth;
    unit.flags = getBaseStrength(kind);
    unit.animSet = unitKinds[(kind * unitKindSize + 6)];
    unit.lifeState = 0;
    unit.kneeling = false;
    unit.targetable = false;
    unit.active2 = false;
    unit.aimPercent = 50;
    unit.shotCostPercent = 60;
  }

  /**
   * Clears the unit marker at the old tile before moving and sets it at the new one, so the marker
   * follows the unit; offsetY and the corner and grid markers are reset.
   */
  public static void placeUnit(Panel unit, int x, int y, int facing) {
    setUnitTile(unit.tileX, unit.posY, false);
    unit.tileX = x;
    unit.posY = y;
    unit.offsetY = 0;
    unit.facing = facing;
    unit.poseFrame = getStandFrame(unit);
    setUnitTile(unit.tileX, unit.posY, true);
    unit.cornerHeight = -1;
    unit.gridY = -1;
  }

  /**
   * A passed amount of -1 means full, and it is replaced by getCapacity of the weapon.
   */
  public static void setWeapon(Panel unit, int weapon, int rounds) {
    unit.heldWeapon = weapon;
    unit.capacity = (rounds == -1 ? getCapacity(weapon) : rounds);
  }

  /**
   * A negative worn id leaves armorCount at 0; otherwise it starts at getEffectiveValue, the same
   * cap that equipArmor enforces.
   */
  public static void setArmor(Panel unit, int armor) {
    unit.wornArmor = armor;
    unit.armorCount = (armor > -1 ? getEffectiveValue(armor) : 0);
  }

  public static void setBehavior(Panel unit, int aiMode, int route, int waypoint) {
    unit.cellWidth = aiMode;
    unit.route = route;
    unit.waypoint = waypoint;
  }

  /**
   * These accessors read fixed offsets within the record at kind*unitKindSize and return signed
   * byte values.
   */
  public static int getBaseHealth(int kind) {
    return unitKinds[(kind * unitKindSize + 1)];
  }

  public static int getBaseTimeUnits(int kind) {
    return unitKinds[(kind * unitKindSize + 2)];
  }

  public static int getBaseStrength(int kind) {
    return unitKinds[(kind * unitKindSize + 3)];
  }

  public static int getBaseAccuracy(int kind) {
    return unitKinds[(kind * unitKindSize + 4)];
  }

  public static int getCost2(int kind) {
    return unitKinds[(kind * unitKindSize + 5)];
  }

  public static boolean showsWeapon(int kind) {
    return unitKinds[(kind * unitKindSize + 7)] == 1;
  }

  /**
   * Category 1 stacks weigh getWeight times count over getCapacity, so weight 4, count 30 and
   * capacity 10 give 12. Category 2 entries count once whatever their amount, and other stacks
   * weigh getWeight per item. The held weapon and the worn item add their own getWeight.
   */
  public static int getTotalWeight(int unitIndex) {
    Panel unit = get(unitIndex);
    int weight = 0;
    for (int j = 0; j < unit.inventory.size(); j++) {
      if (getCategory(((Panel)unit.inventory.elementAt(j)).capacity) == 1)
        weight += getWeight(((Panel)unit.inventory.elementAt(j)).capacity) * ((Panel)unit.inventory.elementAt(j)).clipY / getCapacity(((Panel)unit.inventory.elementAt(j)).capacity);
      else if (getCategory(((Panel)unit.inventory.elementAt(j)).capacity) == 2)
        weight += getWeight(((Panel)unit.inventory.elementAt(j)).capacity);
      else
        weight += getWeight(((Panel)unit.inventory.elementAt(j)).capacity) * ((Panel)unit.inventory.elementAt(j)).clipY;
    }
    if (unit.heldWeapon >= 0)
      weight += getWeight(unit.heldWeapon);
    if (unit.wornArmor >= 0)
      weight += getWeight(unit.wornArmor);
    return weight;
  }

  /**
   * The limit is eight times the strength byte of the unit's kind, so strength 3 allows 24. A
   * negative item id skips the check; when the limit is exceeded, message 12 is shown and false is
   * returned.
   */
  public static boolean canCarry(int unitIndex, int itemId) {
    int limit = getBaseStrength(get(unitIndex).kind) * 8;
    int weight = 0;
    if (itemId >= 0)
      weight = getTotalWeight(unitIndex) + getWeight(itemId);
    if (weight > limit) {
      GameCore.showMessage(12);
      return false;
    }
    return true;
  }

  /**
   * Only category 0 entries can be equipped. A weapon already held goes back as one item, and its
   * uses return to the stack with id getAmmoKind of that weapon. The new weapon then takes up to
   * getCapacity uses from its own stack through removeItemCount. The chosen stack loses one item,
   * and emptied stacks are dropped.
   */
  public static void equipWeapon(int unitIndex, int entryIndex) {
    Panel unit = get(unitIndex);
    if (unit.inventory == null) return;
    if ((entryIndex < 0) || (entryIndex >= unit.inventory.size())) return;
    Panel entry = (Panel)unit.inventory.elementAt(entryIndex);
    if (getCategory(entry.capacity) == 0) {
      if (unit.heldWeapon != -1) {
        Panel previous = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        previous.capacity = unit.heldWeapon;
        previous.clipY = 1;
        addItem(unitIndex, previous);
        addItemCount(unitIndex, getAmmoKind(unit.heldWeapon), unit.capacity);
      }
      unit.heldWeapon = entry.capacity;
      unit.capacity = removeItemCount(unitIndex, getAmmoKind(entry.capacity));
      entry.clipY -= 1;
      unit.inventory.setElementAt(entry, entryIndex);
      compactInventory(unitIndex);
      unit.aimPercent = 50;
      unit.shotCostPercent = 60;
    }
  }

  /**
   * Only category 2 entries apply. Wearing the same id tops armorCount up by the entry's amount,
   * capped at getEffectiveValue, so count 7 with cap 10 and an entry of 5 gives 10; if the count is
   * already full, it returns unchanged. A different worn id goes back to the inventory with its
   * current amount. Setting clipY to -1 makes compactInventory remove the entry.
   */
  public static void equipArmor(int unitIndex, int entryIndex)
  {
    Panel unit = get(unitIndex);
    if (unit.inventory == null) return;
    if ((entryIndex < 0) || (entryIndex >= unit.inventory.size())) return;
    Panel entry = (Panel)unit.inventory.elementAt(entryIndex);
    if (getCategory(entry.capacity) == 2) {
      if (unit.wornArmor != -1) {
        if (unit.wornArmor == entry.capacity) {
          if (unit.armorCount == getEffectiveValue(entry.capacity)) return;
          unit.armorCount += entry.clipY;
          if (unit.armorCount > getEffectiveValue(entry.capacity)) unit.armorCount = getEffectiveValue(entry.capacity);
        } else {
          Panel previous = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
          previous.capacity = unit.wornArmor;
          previous.clipY = unit.armorCount;
          addItem(unitIndex, previous);

          unit.wornArmor = entry.capacity;
          unit.armorCount = entry.clipY;
        }
      } else {
        unit.wornArmor = entry.capacity;
        unit.armorCount = entry.clipY;
      }
      entry.clipY = -1;
      unit.inventory.setElementAt(entry, entryIndex);
      compactInventory(unitIndex);
    }
  }

  /**
   * Category 2 entries are always appended with their amount kept. Other entries stack by id,
   * either raising an existing stack by one or being appended with the count forced to 1.
   */
  public static void addItem(int unitIndex, Panel item)
  {
    Panel unit = get(unitIndex);
    if (getCategory(item.capacity) != 2) {
      for (int i = 0; i < unit.inventory.size(); i++) {
        Panel entry;
        if ((entry = (Panel)unit.inventory.elementAt(i)).capacity == item.capacity) {
          entry.clipY += 1;
          unit.inventory.setElementAt(entry, i);
          return;
        }
      }
      item.clipY = 1;
    }
    unit.inventory.addElement(item);
  }

  /**
   * Adds the amount to the first stack with that id, or appends a new entry holding it; an amount
   * of 0 still creates an entry, which compactInventory later removes.
   */
  public static void addItemCount(int unitIndex, int itemId, int count) {
    Panel unit = get(unitIndex);
    for (int i = 0; i < unit.inventory.size(); i++) {
      Panel entry;
      if ((entry = (Panel)unit.inventory.elementAt(i)).capacity == itemId) {
        entry.clipY += count;
        unit.inventory.setElementAt(entry, i);
        return;
      }
    }
    Panel added = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    added.capacity = itemId;
    added.clipY = count;
    unit.inventory.addElement(added);
  }

  /**
   * Takes at most getCapacity(id) from the first matching stack and returns the amount taken. A
   * stack of 25 with capacity 10 yields 10 and leaves 15; a stack of 6 yields 6 and leaves 0.
   * Returns 0 when no stack matches.
   */
  public static int removeItemCount(int unitIndex, int itemId) {
    Panel unit = get(unitIndex);
    for (int i = 0; i < unit.inventory.size(); i++) {
      Panel entry;
      if ((entry = (Panel)unit.inventory.elementAt(i)).capacity == itemId) {
        int load = getCapacity(itemId);
        if (entry.clipY <= load) {
          int taken = entry.clipY;
          entry.clipY = 0;
          return taken;
        }
        entry.clipY -= load;
        return load;
      }
    }
    return 0;
  }

  public static int getRounds(int unitIndex) {
    return get(unitIndex).capacity;
  }

  /**
   * Spends one use and clamps at zero. Returns false once no use remains, so a unit with 1 use
   * left gets false and ends at 0.
   */
  public static boolean spendRound(int unitIndex) {
    Panel unit = get(unitIndex);
    unit.capacity -= 1;
    if (unit.capacity <= 0) {
      unit.capacity = 0;
      return false;
    }
    return true;
  }

  /**
   * True when the entry is category 1 and is the stack the held weapon draws from; entryIndex must
   * be a valid index into inventory. With no weapon held (heldWeapon -1) it is false.
   */
  public static boolean isAmmoForWeapon(int unitIndex, int entryIndex) {
    Panel unit = get(unitIndex);
    if (unit.inventory == null || unit.heldWeapon < 0) return false;
    Panel entry;
    if ((getCategory((entry = (Panel)unit.inventory.elementAt(entryIndex)).capacity) == 1) && 
      (getAmmoKind(unit.heldWeapon) == entry.capacity))
      return true;
    return false;
  }

  /**
   * Refills the held weapon from its matching category 1 stack, where the gap is getCapacity minus
   * the current uses. A stack that fits is emptied into the weapon and removed; otherwise the
   * weapon fills and the stack loses the gap. With capacity 10, 4 uses and a stack of 15, the gap
   * is 6, uses become 10 and the stack becomes 9.
   */
  public static void drawFromStock(int unitIndex, int entryIndex)
  {
    Panel unit = get(unitIndex);
    if (unit.inventory == null) return;
    Panel entry;
    if ((getCategory((entry = (Panel)unit.inventory.elementAt(entryIndex)).capacity) == 1) && 
      (getAmmoKind(unit.heldWeapon) == entry.capacity)) {
      int gap;
      if ((gap = getCapacity(unit.heldWeapon) - unit.capacity) >= entry.clipY) {
        unit.capacity += entry.clipY;
        removeItemAt(unitIndex, entryIndex);
        return;
      }
      unit.capacity = getCapacity(unit.heldWeapon);
      entry.clipY -= gap;
      unit.inventory.setElementAt(entry, entryIndex);
    }
  }

  /**
   * Category 3 entries add getEffectiveValue to health, capped at maxHealth, and consume one item
   * from the stack.
   */
  public static void applyHealing(int unitIndex, int entryIndex)
  {
    Panel unit = get(unitIndex);
    if (unit.inventory == null) return;
    Panel entry;
    if (getCategory((entry = (Panel)unit.inventory.elementAt(entryIndex)).capacity) == 3) {
      unit.health += getEffectiveValue(entry.capacity);
      if (unit.health > unit.maxHealth)
        unit.health = unit.maxHealth;
      entry.clipY -= 1;
      unit.inventory.setElementAt(entry, entryIndex);
      compactInventory(unitIndex);
    }
  }

  /**
   * Category 5 entries add getEffectiveValue to the stat that getSpriteOffset selects: 1 raises
   * maxHealth and heals fully, 2 raises charWidth, and 3 raises flags. Any other value uses up the
   * item with no effect.
   */
  public static void applyBoost(int unitIndex, int entryIndex)
  {
    Panel unit = get(unitIndex);
    if (unit.inventory == null) return;
    Panel entry;
    if (getCategory((entry = (Panel)unit.inventory.elementAt(entryIndex)).capacity) == 5) {
      int boost = getEffectiveValue(entry.capacity);
      switch (getSpriteOffset(entry.capacity)) {
      case 1:
        unit.maxHealth += boost;
        unit.health = unit.maxHealth;
        break;
      case 2:
        unit.charWidth += boost; break;
      case 3:
        unit.flags += boost;
      }

      entry.clipY -= 1;
      unit.inventory.setElementAt(entry, entryIndex);
      compactInventory(unitIndex);
    }
  }

  /**
   * Places the held weapon with its remaining uses as an object at the unit's position and then
   * clears it; does nothing when no weapon is held.
   */
  public static void unequipWeapon(int unitIndex) {
    Panel unit;
    if ((unit = get(unitIndex)).heldWeapon == -1) return;
    addObject(unit.heldWeapon, unit.capacity, unit.tileX, unit.posY, unit.offsetY);
    unit.heldWeapon = -1;
    unit.capacity = 0;
  }

  /**
   * Places the worn item with its amount at the unit's position in the same way as unequipWeapon.
   */
  public static void unequipArmor(int unitIndex) {
    Panel unit;
    if ((unit = get(unitIndex)).wornArmor == -1) return;
    addObject(unit.wornArmor, unit.armorCount, unit.tileX, unit.posY, unit.offsetY);
    unit.wornArmor = -1;
    unit.armorCount = 0;
  }

  /**
   * Walks backwards so each removal only shifts entries that have already been checked.
   */
  public static void compactInventory(int unitIndex) {
    Panel unit = get(unitIndex);
    for (int i = unit.inventory.size() - 1; i >= 0; i--) {
      if (((Panel)unit.inventory.elementAt(i)).clipY <= 0)
        removeItemAt(unitIndex, i);
    }
  }

  public static void removeItemAt(int unitIndex, int entryIndex)
  {
    get(unitIndex).inventory.removeElementAt(entryIndex);
  }

  /**
   * Moves map object objectIndex into the unit's inventory and removes it from the map.
   * Non-category-2 ids stack onto an existing entry. A category 0 item adds one and moves its
   * stored amount onto the getAmmoKind stack, a category 1 item adds its amount, and other items
   * add one.
   */
  public static void storeItem(int unitIndex, int objectIndex)
  {
    Panel unit = get(unitIndex);
    int itemId = getKind(objectIndex);
    int amount = getFlags(objectIndex);
    if (getCategory(itemId) != 2) {
      for (int k = 0; k < unit.inventory.size(); k++) {
        Panel entry = (Panel)unit.inventory.elementAt(k);
        if (itemId == entry.capacity) {
          if (getCategory(itemId) == 0) {
            entry.clipY += 1;
            if (amount > 0)
              addItemCount(unitIndex, getAmmoKind(itemId), amount);
          } else if (getCategory(itemId) == 1) {
            addItemCount(unitIndex, itemId, amount);
          } else
            entry.clipY += 1;
          unit.inventory.setElementAt(entry, k);
          removeObject(objectIndex);
          return;
        }
      }
    }
    // When nothing matched, a new entry is created: categories 1 and 2 keep the object's amount,
    // category 0 moves its amount as above, and all others count as 1.
    Panel added = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    added.capacity = itemId;
    if (getCategory(itemId) == 0) {
      added.clipY = 1;
      if (amount > 0)
        addItemCount(unitIndex, getAmmoKind(itemId), amount);
    } else {
      added.clipY = ((getCategory(itemId) == 2) | (getCategory(itemId) == 1) ? amount : 1);
    }
    unit.inventory.addElement(added);
    removeObject(objectIndex);
  }

  /*
   * Keeps the unit roster in the static units Vector and runs turn logic on it by index: selection,
   * damage and death, targeting, and visible/targetable flags per side (heroSide true or false).
   * A second static part loads the language code list and fills the strings table that translate
   * reads; loadLanguages must run before setLanguage or nextLanguage, and strings must already be
   * allocated. A third part loads a 50 by 50 map into mapData and tileInfo; bitValues must be
   * allocated before loadMap, and the tile getters need loadMap first. Instances built with the
   * six-argument constructor act as drifting particles that reuse the unit fields.
   */

	/**
	 * particleX, particleFrame, clipY, speed and tileX drive the particle; clipY is also the
	 * per-turn value set by refillTimeUnits and the item count inside inventories.
	 */
	public int particleX;
	public int particleFrame;
	public int speed;
	public String[] entryNames;
	public int[] entrySizes;
	public String name;
	public static int areaWidth;
	public static int areaHeight;
	/**
	 * Index into units, or -1 when nothing is selected.
	 */
	public static int activeIndex;
	public static byte[] unitHeights;
	/**
	 * Shared scratch pair that findUnitAtPoint converts in place, so it must be allocated before
	 * use.
	 */
	public static int[] coords;
	public static String[] languages;
	public static Hashtable strings;
	/**
	 * Kept as settings byte 5, so only its low 8 bits survive a save.
	 */
	public static int language;
	public static String translated;
	/**
	 * Holds a header of five layer offsets, then the layers. Layer 0 is one byte per cell; each
	 * other layer starts with two bytes per row that give an offset into this same array, then
	 * holds row lists read by findCellEntry.
	 */
	public static byte[] mapData;
	// five bytes per tile: type, param, value, sprite, frame
	public static byte[] tileInfo;
	/**
	 * Sized by loadMap to one bit per map cell plus one spare byte.
	 */
	public static byte[] unitMask;
	public static byte[] objectMask;
	public static int[] layerOffsets;
	/**
	 * Single-bit masks 1, 2, 4 … 128, filled by loadMap, indexed by bit position 0 to 7 within a
	 * byte of a mask array.
	 */
	public static int[] bitValues;
	public static Panel instance;

	/**
	 * Drops one inventory entry onto the unit's tile; with category 1, amount 25 and a stack limit
	 * of 10, one stack of 10 drops and 15 stay, while an amount of 10 or less drops whole and
	 * leaves 0.
	 */
	public static void dropItem(int unitIndex, int entryIndex)
	{
		Panel unit = get(unitIndex);
		Panel item = (Panel)unit.inventory.elementAt(entryIndex);
		if (getCategory(item.capacity) == 1)
		{
			int stackLimit = getCapacity(item.capacity);
			if (item.clipY <= stackLimit)
			{
				addObject(item.capacity, item.clipY, unit.tileX, unit.posY, unit.offsetY);
				item.clipY = 0;
			}
			else
			{
				item.clipY -= stackLimit;
				addObject(item.capacity, stackLimit, unit.tileX, unit.posY, unit.offsetY);
			}
		}
		else if (getCategory(item.capacity) == 2)
		{
			addObject(item.capacity, item.clipY, unit.tileX, unit.posY, unit.offsetY);
			// Category 2 drops whole and is marked -1 rather than 0.
			item.clipY = -1;
		}
		else
		{
			item.clipY -= 1;
			addObject(item.capacity, 0, unit.tileX, unit.posY, unit.offsetY);
		}
		// Runs after every drop, so the inventory can change between calls.
		compactInventory(unitIndex);
	}

	/**
	 * Returns true only when this hit takes health to 0 or below, which also sets state 2.
	 */
	public static boolean applyDamage(int index, int damage)
	{
		Panel unit = (Panel)units.elementAt(index);
		if (((unit.kind == 0) | (unit.kind == 2)) && (GameCore.soundVolume == 1))
		{
			playSound(9);
		}
		if ((unit.kind == 1) && (GameCore.soundVolume == 1))
		{
			playSound(10);
		}
		if ((unit.kind > 2) && (GameCore.soundVolume == 1))
		{
			playSound(8);
		}
		// armour absorbs part of the damage and wears down
		if (unit.wornArmor > -1)
		{
			// With 30 damage and a getSpriteOffset value of 60, condition drops by 10 and health
			// by 30*60/100 = 18; multiplying before dividing keeps small hits from rounding to 0.
			unit.armorCount -= damage / 3;
			if (unit.armorCount < 0) {
				unit.armorCount = 0;
			}
			unit.health -= damage * getSpriteOffset(unit.wornArmor) / 100;
		}
		else
		{
			unit.health -= damage;
		}
		if (unit.heroSide & GameCore.trackDamage)
		{
			// A hit on a hero vibrates the phone while vibration is on.
			boolean vibrate = GameCore.isVibrationOn();

			GameCore.totalDamage += damage;
			if (vibrate) {
				GameCore.vibrateOnHit(1);
			}
		}
		if (unit.heroSide & false) {
			return false;
		}
		if (unit.health <= 0)
		{
			unit.lifeState = 2;
			return true;
		}
		return false;
	}

	public static void kill(int index)
	{
		// Sets state 1 so findUnit and countLiveEnemies skip the unit.
		Panel unit = (Panel)units.elementAt(index);
		if (isHero(index)) {
			GameCore.vibrateOnHit(1);
		}
		unit.lifeState = 1;
		addObject(findIndexByValue(unit.animSet), 0, unit.tileX, unit.posY, unit.offsetY);
		setUnitTile(unit.tileX, unit.posY, false);
		unequipWeapon(index);
		unequipArmor(index);
		if (unit.inventory != null) {
			// Walks from the last entry down, because each dropItem ends in compactInventory and
			// lower indices still to visit must stay in place.
			for (int entryIndex = unit.inventory.size() - 1; entryIndex >= 0; entryIndex--) {
				dropItem(index, entryIndex);
			}
		}
	}

	public static int getState(int index)
	{
		Panel unit = (Panel)units.elementAt(index);
		return unit.lifeState;
	}

	/**
	 * Out-of-range indices and units not in state 0 clear the selection to -1.
	 */
	public static void select(int index)
	{
		Panel unit;
		if (((index < 0 ? 1 : 0) | (index >= units.size() ? 1 : 0)) == 0)
		{
			unit = (Panel)units.elementAt(index);
			if (unit.lifeState != 0) {
				index = -1;
			}
		}
		else
		{
			index = -1;
		}
		activeIndex = index;
	}

	public static boolean selectFirst(boolean heroSide)
	{
		for (int i = 0; i < size(); i++) {
			if (((isHero(i) == heroSide ? 1 : 0) & (getState(i) == 0 ? 1 : 0)) != 0)
			{
				activeIndex = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans only after activeIndex; with -1 it starts at 0, and when nothing matches activeIndex
	 * keeps its value.
	 */
	public static boolean selectNextMatching(boolean heroSide)
	{
		for (int i = activeIndex + 1; i < size(); i++) {
			if (((isHero(i) == heroSide ? 1 : 0) & (getState(i) == 0 ? 1 : 0)) != 0)
			{
				activeIndex = i;
				return true;
			}
		}
		return false;
	}

	public static int size()
	{
		return units.size();
	}

	/**
	 * Counts units that are neither heroes nor in state 1.
	 */
	public static int countLiveEnemies()
	{
		int count = size();
		for (int i = 0; i < size(); i++) {
			if (isHero(i) | getState(i) == 1) {
				count--;
			}
		}
		return count;
	}

	public static void reset()
	{
		Panel.units = new Vector();
	}

	public static void addUnit(Panel unit)
	{
		Panel.units.addElement(unit);
	}

	public static Panel get(int index)
	{
		// Returns null for any index outside units instead of throwing.
		if (((index < 0 ? 1 : 0) | (index >= units.size() ? 1 : 0)) != 0) {
			return null;
		}
		return (Panel)units.elementAt(index);
	}

	/**
	 * isUnitTile is a quick reject before the scan; when several non-dead units share the tile, the
	 * highest index wins because the loop keeps the last match.
	 */
	public static int findUnit(int x, int y)
	{
		if (!isUnitTile(x, y)) {
			return -1;
		}
		int result = -1;
		for (int index = 0; index < units.size(); index++)
		{
			Panel unit = (Panel)units.elementAt(index);
			if ((unit.tileX == x) && (unit.posY == y) && (unit.lifeState != 1)) {
				result = index;
			}
		}
		return result;
	}

	/**
	 * Maps a screen point to a unit by probing nearby tiles in a fixed order and returning the
	 * first hit, or -1.
	 */
	public static int findUnitAtPoint(int x, int y) {
		coords[0] = x;
		coords[1] = y;
		// Converting to tile and back gives the screen origin of the hit tile, which the point is
		// then compared against.
		toTileCoords(coords, 0);
		int tileX = coords[0];
		int tileY = coords[1];
		int quadrant = -1;
		toScreenCoords(coords, 0);
		// which quarter of the tile was hit decides the neighbours to look at
		if (((x > coords[0] ? 1 : 0) & (y > coords[1] ? 1 : 0)) != 0) {
			quadrant = 1;
		} else if (((x > coords[0] ? 1 : 0) & (y <= coords[1] ? 1 : 0)) != 0) {
			quadrant = 2;
		} else if (((x <= coords[0] ? 1 : 0) & (y <= coords[1] ? 1 : 0)) != 0) {
			quadrant = 3;
		} else if (((x <= coords[0] ? 1 : 0) & (y > coords[1] ? 1 : 0)) != 0) {
			quadrant = 4;
		}
		int unit = -1;
		switch (quadrant)
		{
		case 4: 
			unit = findUnit(tileX + 1, tileY + 2);
			if (unit != -1) {
				return unit;
			}
			unit = findUnit(tileX + 1, tileY + 1);
			if (unit != -1) {
				return unit;
			}
			unit = findUnit(tileX, tileY + 1);
			if (unit != -1) {
				return unit;
			}
			unit = findUnit(tileX, tileY);
			if (unit != -1) {
				return unit;
			}
			break;
		case 3: 
			unit = findUnit(tileX + 1, tileY + 1);
			if (unit != -1) {
				return unit;
			}
			unit = findUnit(tileX, tileY + 1);
			if (unit != -1) {
				return unit;
			}
			unit = findUnit(tileX, tileY);
			if (unit != -1) {
				return unit;
			}
			break;
		case 2: 
			unit = findUnit(tileX + 1, tileY + 1);
			if (unit != -1) {
				return unit;
			}
			unit = findUnit(tileX + 1, tileY);
			if (unit != -1) {
				return unit;
			}
			unit = findUnit(tileX, tileY);
			if (unit != -1) {
				return unit;
			}
			break;
		case 1: 
			unit = findUnit(tileX + 2, tileY + 1);
			if (unit != -1) {
				return unit;
			}
			unit = findUnit(tileX + 1, tileY + 1);
			if (unit != -1) {
				return unit;
			}
			unit = findUnit(tileX + 1, tileY);
			if (unit != -1) {
				return unit;
			}
			unit = findUnit(tileX, tileY);
			if (unit != -1) {
				return unit;
			}
		}
		return unit;
	}

	public static boolean isHero(int index)
	{
		Panel unit = (Panel)units.elementAt(index);
		return unit.heroSide;
	}

	/**
	 * Returns 0 for an index outside units, a dead unit, or, when playerView is set, an enemy that
	 * is not targetable while isEnemyTurn is false.
	 */
	public static int getUnitHeight(int index, boolean playerView)
	{
		if (((index < 0 ? 1 : 0) | (index >= units.size() ? 1 : 0)) != 0) {
			return 0;
		}
		Panel unit = (Panel)units.elementAt(index);
		if (unit.lifeState == 1) {
			return 0;
		}
		if (playerView & !unit.targetable & !isEnemyTurn() & !unit.heroSide) {
			return 0;
		}
		if (unit.kneeling) {
			// Kneeling units get three fifths, rounded down: a height of 7 gives 21/5 = 4.
			return 3 * Panel.unitHeights[unit.animSet] / 5;
		}
		return Panel.unitHeights[unit.animSet];
	}

	public static boolean allPlayersDown()
	{
		// Counts live heroes among the first three slots only, skipping slots that do not
		// exist.
		int liveHeroes = 0;
		for (int i = 0; i < 3; i++) {
			if (get(i) != null && isHero(i) && getState(i) == 0) {
				liveHeroes++;
			}
		}
		if (liveHeroes == 0) {
			return true;
		}
		return false;
	}

	public static int distance(int firstUnit, int secondUnit)
	{
		int result = -1;
		// The same unit gives -1, which is below any range check.
		if (firstUnit != secondUnit) {
			result = distance(get(firstUnit).tileX, get(firstUnit).posY, get(secondUnit).tileX, get(secondUnit).posY);
		}
		return result;
	}

	public static void refillTimeUnits(boolean heroSide)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Panel unit = (Panel)units.elementAt(i);
			if (((unit.heroSide == heroSide ? 1 : 0) & (unit.lifeState == 0 ? 1 : 0)) != 0) {
				if (!unit.heroSide) {
					// Enemies get the base value scaled by difficulty as a percentage: 50 at
					// timeUnitScale 80 gives 40.
					unit.clipY = (getBaseTimeUnits(unit.kind) * GameCore.timeUnitScale / 100);
				} else {
					unit.clipY = getBaseTimeUnits(unit.kind);
				}
			}
		}
	}

	public static boolean isTargetable(int index)
	{
		Panel unit = (Panel)units.elementAt(index);
		return unit.targetable;
	}

	public static void setTargetable(boolean targetable, int index)
	{
		Panel unit;
		if (targetable) {
			unit = (Panel)units.elementAt(index);
		} else {
			unit = (Panel)units.elementAt(index);
		}
		unit.targetable = targetable;
	}

	public static boolean isVisible(int index)
	{
		Panel unit = (Panel)units.elementAt(index);
		return unit.visible;
	}

	public static void setVisible(boolean visible, int index)
	{
		Panel unit;
		if (visible) {
			unit = (Panel)units.elementAt(index);
		} else {
			unit = (Panel)units.elementAt(index);
		}
		unit.visible = visible;
	}

	/**
	 * Fills targets with -1, then writes the indices of live opposing units; asAttacker true tests
	 * whether index can attack them, false whether they can attack index. The array must be long
	 * enough for every match.
	 */
	public static void collectTargets(int[] targets, int index, boolean asAttacker, boolean checkFacing)
	{
		Panel unit = get(index);
		boolean heroSide = unit.heroSide;
		if (targets == null) {
			return;
		}
		int count = 0;
		for (int k = 0; k < targets.length; k++) {
			targets[k] = -1;
		}
		for (int k = 0; k < size(); k++) {
			if (((isHero(k) != heroSide ? 1 : 0) & (getState(k) == 0 ? 1 : 0)) != 0) {
				if (asAttacker)
				{
					if (canAttack(index, k, checkFacing))
					{
						targets[count] = k;
						count++;
					}
				}
				else if (canAttack(k, index, checkFacing))
				{
					targets[count] = k;
					count++;
				}
			}
		}
	}

	public static boolean canAttack(int attacker, int target, boolean checkFacing)
	{
		boolean result = false;

		int x1 = get(attacker).tileX;
		int y1 = get(attacker).posY;
		int x2 = get(target).tileX;
		int y2 = get(target).posY;
		// Pairs 15 or more tiles apart never qualify.
		if (distance(attacker, target) >= 15) {
			return result;
		}

		// When checkFacing is false or turnDelta returns 0 the line trace runs directly; otherwise
		// the target must first lie in the strip that inRange checks.
		if (((!checkFacing ? 1 : 0) | (turnDelta(get(attacker).facing, getCoarseDirection(x1, y1, x2, y2)) == 0 ? 1 : 0)) != 0)
		{
			result = traceLine(x1, y1, getUnitHeight(attacker, false), x2, y2, getUnitHeight(target, false), true, null);
		}
		else if (inRange(x1, y1, x2, y2, get(attacker).facing))
		{
			result = traceLine(x1, y1, getUnitHeight(attacker, false), x2, y2, getUnitHeight(target, false), true, null);
		}
		return result;
	}

	/**
	 * From canAttack, x and y are the attacker's tile, targetX and targetY the target's tile, and
	 * direction is 0 to 3; direction 0 accepts targets 0 to 2 columns ahead within 2 rows, 2
	 * mirrors it behind, and 1 and 3 do the same along rows. Any other direction gives false.
	 */
	public static boolean inRange(int x, int y, int targetX, int targetY, int direction)
	{
		switch (direction)
		{
		case 0: 
			if (((targetX >= x ? 1 : 0) & (targetX <= x + 2 ? 1 : 0) & (abs(y - targetY) <= 2 ? 1 : 0)) != 0) {
				return true;
			}
			break;
		case 1: 
			if (((targetY >= y ? 1 : 0) & (targetY <= y + 2 ? 1 : 0) & (abs(x - targetX) <= 2 ? 1 : 0)) != 0) {
				return true;
			}
			break;
		case 2: 
			if (((x >= targetX ? 1 : 0) & (x <= targetX + 2 ? 1 : 0) & (abs(y - targetY) <= 2 ? 1 : 0)) != 0) {
				return true;
			}
			break;
		case 3: 
			if (((y >= targetY ? 1 : 0) & (y <= targetY + 2 ? 1 : 0) & (abs(x - targetX) <= 2 ? 1 : 0)) != 0) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Skips -1 slots; with heroSide true it marks enemies not yet visible as visible and
	 * targetable, otherwise only heroes as visible. Returns whether any unit was marked.
	 */
	public static boolean markSpotted(int[] targets, boolean heroSide)
	{
		boolean result = false;
		for (int i = 0; i < targets.length; i++) {
			if (heroSide)
			{
				if (targets[i] != -1)
				{
					if (!isHero(targets[i]))
					{
						if (!isVisible(targets[i]))
						{
							setVisible(true, targets[i]);
							setTargetable(true, targets[i]);

							result = true;
						}
					}
				}
			}
			else if (targets[i] != -1)
			{
				if (isHero(targets[i]))
				{
					if (!isVisible(targets[i]))
					{
						setVisible(true, targets[i]);

						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Only live units of the given side are reset; dead ones keep their flags.
	 */
	public static void clearVisible(boolean heroSide)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Panel unit = (Panel)units.elementAt(i);
			if (((unit.heroSide == heroSide ? 1 : 0) & (unit.lifeState == 0 ? 1 : 0)) != 0) {
				unit.visible = false;
			}
		}
	}

	public static void clearTargetable(boolean heroSide)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Panel unit = (Panel)units.elementAt(i);
			if (((unit.heroSide == heroSide ? 1 : 0) & (unit.lifeState == 0 ? 1 : 0)) != 0) {
				unit.targetable = false;
			}
		}
	}

	public static void spotTargets(boolean heroSide)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Panel unit = (Panel)units.elementAt(i);
			if (((unit.heroSide == heroSide ? 1 : 0) & (unit.lifeState == 0 ? 1 : 0)) != 0) {
				// GameCore.candidates is shared and overwritten for each unit, so markSpotted must
				// consume it before the next unit.
				collectTargets(GameCore.candidates, i, true, true);
				markSpotted(GameCore.candidates, heroSide);
			}
		}
	}

	public static void setPosition(int index, int tile, int drag)
	{
		if (index < 0) {
			return;
		}
		Panel unit = (Panel)units.elementAt(index);
		unit.cornerHeight = tile;
		unit.gridY = drag;
	}

	/**
	 * writeUTF prefixes a two-byte length, so "ab" gives 4 bytes; decodeUtf expects that same
	 * layout.
	 */
	public static byte[] encodeUtf(String s)
			throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		dos.writeUTF(s);
		return baos.toByteArray();
	}

	public static String decodeUtf(byte[] data)
			throws IOException
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		return dis.readUTF();
	}

	/**
	 * Builds day.month hour:minute with month and minute padded to two digits, so 5 March at 14:07
	 * gives "5.03 14:07"; Calendar.MONTH is zero-based, hence the +1.
	 */
	public static String formatDate(long millis)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(millis));
		int month = calendar.get(Calendar.MONTH) - Calendar.JANUARY + 1;

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(month < 10 ? "0" : "").append(month);
		String monthText = stringBuffer.toString();

		int minute = calendar.get(Calendar.MINUTE);
		stringBuffer = new StringBuffer();

		stringBuffer.append(minute < 10 ? "0" : "").append(minute);
		String minuteText = stringBuffer.toString();
		stringBuffer = new StringBuffer();
		stringBuffer.append(calendar.get(Calendar.DAY_OF_MONTH));
		stringBuffer.append(".");
		stringBuffer.append(monthText);
		stringBuffer.append(" ");
		stringBuffer.append(calendar.get(Calendar.HOUR_OF_DAY));
		stringBuffer.append(":");
		stringBuffer.append(minuteText);

		return stringBuffer.toString();
	}

	// the language list holds two-letter codes back to back
	public static void loadLanguages()
	{
		byte[] data = ResourceLoader.readLanguageList();
		Panel.languages = new String[data.length / 2];
		for (int i = 0; i < data.length / 2; i++) {
			// Six bytes give three codes; an odd trailing byte is dropped.
			Panel.languages[i] = new String(data, i * 2, 2);
		}
	}

	public static int nextLanguage()
	{
		language += 1;
		// Wraps past the last entry: with three languages, 2 steps to 0.
		if (language > languages.length - 1) {
			language = 0;
		}
		return language;
	}

	public static void setLanguage(String requested)
	{
		// Only the first two characters are compared, so a non-null argument needs at least two;
		// null falls back to "en". An unknown code leaves the index unchanged.
		String code = requested != null ? requested.substring(0, 2) : "en";
		for (int i = 0; i < languages.length; i++) {
			if (code.equals(languages[i]))
			{
				Panel.language = i;
				break;
			}
		}
		// Cleared first so keys from the previous language cannot survive a load.
		strings.clear();
		if (!loadStrings(code))
		{
			Panel.language = 0;
			loadStrings("en");
		}
	}

	public static void reloadLanguage()
	{
		String code = languages[language];
		strings.clear();
		if (!loadStrings(code))
		{
			language = 0;
			loadStrings("en");
		}
	}

	public static boolean loadStrings(String code)
	{
		// Returns false only for a null code or a missing resource; a partial read still counts as
		// loaded.
		if (code == null) {
			return false;
		}
		DataInputStream stream = ResourceLoader.openStream(code);
		if (stream == null) {
			return false;
		}
		try
		{
			String key = null;
			String value = null;
			// key/value pairs until "###" or the end of the stream
			while (((key = stream.readUTF()) != null) && ((value = stream.readUTF()) != null))
			{
				// A "###" in either position ends the table, as does the end of the stream.
				if (((key.equals("###") ? 1 : 0) | (value.equals("###") ? 1 : 0)) != 0) {
					return true;
				}
				strings.put(key, value);
				key = null;
				value = null;
			}
			return true;
		}
		catch (EOFException e)
		{
			return true;
		}
		catch (IOException e) {}
		finally
		{
			try { stream.close(); } catch (IOException e) {}
		}
		return true;
	}

	/**
	 * A missing key comes back as the key itself, so untranslated text still shows; the last
	 * lookup is also kept in translated.
	 */
	public static String translate(String key)
	{
		translated = (String) strings.get(key);
		if (translated == null) {
			return key;
		}
		return translated;
	}

	// As a particle, tileX holds the width and kind the height of the area it flies in.
	public Panel(int width, int height, int xIndent, int yIndent, int kind, int size)
	{
		tileX = width;
		// The height is reduced by 4 before it bounds the vertical position.
		this.kind = height - 4;
		init();
		// Overrides the start that init sets, so the first particles are scattered across the area
		// instead of all entering from the left.
		particleX = nextRandomScaled(tileX);
	}

	public void init()
	{
		particleFrame = nextRandomScaled(4);
		speed = nextRandomScaled(3) + 1;
		// Uses the frame width so the chosen row and the off-screen start fit the chosen frame.
		clipY = nextRandomScaled(kind - ResourceLoader.sprites[9].getFrameWidth(15 + particleFrame));
		particleX = -ResourceLoader.sprites[9].getFrameWidth(15 + particleFrame);
	}

	public void flyParticle()
	{
		particleX += speed;
		if (particleX > tileX) {
			init();
		}
	}

	/**
	 * Saves the clip, limits drawing to the particle area, then restores it so later drawing is
	 * not clipped; the particle moves only after it is drawn.
	 */
	public void drawParticle(Graphics g, int x, int y)
	{
		int clip[] = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
		g.setClip(x, y, tileX, kind);
		ResourceLoader.sprites[9].drawFrame(g, 15 + particleFrame, particleX + x, clipY + y);
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		flyParticle();
	}

	public static void loadMap(DataInputStream stream) throws IOException
	{
		// Writes into bitValues, which must already be allocated with at least 8 slots.
		for (int i = 0; i < 8; i++) {
			bitValues[i] = 1 << i;
		}
		mapWidth = 50;
		mapHeight = 50;
		// 50*50/8 = 312 bytes, plus one spare, gives 313.
		unitMask = new byte[mapWidth * mapHeight / 8 + 1];
		objectMask = new byte[mapWidth * mapHeight / 8 + 1];
		byte[] tileSets = ResourceLoader.readBytes(stream, ResourceLoader.readInt(stream));
		mapData = ResourceLoader.readBytes(stream, ResourceLoader.readInt(stream));
		// the map header holds the start offsets of its five layers
		layerOffsets = new int[5];
		layerOffsets[0] = readShort(mapData[1], mapData[0]);
		layerOffsets[1] = readShort(mapData[3], mapData[2]);
		layerOffsets[2] = readShort(mapData[5], mapData[4]);
		layerOffsets[3] = readShort(mapData[7], mapData[6]);
		layerOffsets[4] = readShort(mapData[9], mapData[8]);
		GameCore.setProgress(45);
		int total = 0;
		for (int i = 0; i < tileSets.length; i++) {
			total += ResourceLoader.dataEntrySize(new StringBuffer().append("t").append(tileSets[i]).toString());
		}
		// each 3-byte tile entry becomes 5 bytes: two values, linked tile, tile set, index in set
		tileInfo = new byte[total / 3 * 5];
		int offset = 0;
		int pos = 0;
		for (int set = 0; set < tileSets.length; set++) {
			byte[] tileEntries = ResourceLoader.readDataEntry(new StringBuffer().append("t").append(tileSets[set]).toString());
			for (int entry = 0; entry < tileEntries.length / 3; entry++) {
				tileInfo[pos++] = tileEntries[entry * 3];
				tileInfo[pos++] = tileEntries[entry * 3 + 1];
				if (tileEntries[entry * 3 + 2] != 0) {
					// Links are shifted by the entries of earlier sets, so a link of 4 in a set
					// after 10 entries becomes 14; 0 stays 0.
					tileInfo[pos++] = (byte) (tileEntries[entry * 3 + 2] + offset);
				} else {
					tileInfo[pos++] = 0;
				}
				tileInfo[pos++] = tileSets[set];
				tileInfo[pos++] = (byte) entry;
			}
			offset += tileEntries.length / 3;
		}
		System.gc();
	}

	/**
	 * Map size and bitValues are kept, so getTile still passes its bounds test and would then fail
	 * on the null mapData.
	 */
	public static void freeMap()
	{
		unitMask = null;
		objectMask = null;
		mapData = null;
		tileInfo = null;
		layerOffsets = null;
	}

	public static int getTile(int x, int y)
	{
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			// Layer 0 is row-major from its offset: x 3, y 2 reads offset + 103.
			return mapData[mapWidth * y + x + layerOffsets[0]];
		}
		return -1;
	}

	public static int getLayerTile(int x, int y, int layer)
	{
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			int start;
			int first;
			int second;
			// layer 1 is stored with swapped coordinates
			if (layer == 1) {
				start = layerOffsets[layer];
				first = y;
				second = x;
			} else {
				start = layerOffsets[layer];
				first = x;
				second = y;
			}
			int index;
			// Gives -1 both out of bounds and when findCellEntry returns -1.
			if ((index = findCellEntry(start, first, second)) != -1) {
				return mapData[index];
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Out-of-bounds writes and cells where findCellEntry returns -1 are ignored, and the value is
	 * cut to a byte.
	 */
	public static void setLayerTile(int x, int y, int layer, int value)
	{
		if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
			int start;
			int first;
			int second;
			if (layer == 1) {
				start = layerOffsets[layer];
				first = y;
				second = x;
			} else {
				start = layerOffsets[layer];
				first = x;
				second = y;
			}
			int index;
			if ((index = findCellEntry(start, first, second)) != -1) {
				mapData[index] = (byte) value;
			}
		}
	}

  /*
   * Static helpers for a tile map, with MIDP RecordStore persistence for save slots, settings and
   * level records. Map lookups read a shared five-byte-per-tile info table, one-bit-per-cell masks,
   * and a cell table searched per row; drawTile resolves a tile to a sprite Panel and draws one
   * frame. Saving writes slot stores named "slot" plus the slot number, each with 41 numbered
   * records: general state (records 1–12), units and inventories (13–14), and three records per
   * level (15–23, 24–32, 33–41). Settings and level records go to the separate "setting" and
   * "records" stores. currentSlot links saving and loading, and -1 means no slot is loaded yet.
   */

    public static int animPhase;
    public static byte[] tileBytes;
    /**
     * Its length sizes the settings buffers, and byte 9 is written, so it must hold at least 10
     * bytes.
     */
    public static byte[] DEFAULT_SETTINGS;
    /**
     * Slot whose store holds the running game, or -1 when none does.
     */
    public static int currentSlot;
    public Image image;

    // binary search of a row's sorted column list; returns the entry's data offset or -1
    public static int findCellEntry(int base, int col, int row) {
        if (col < 0 && col >= mapWidth && row < 0 && row >= mapHeight) {
            return -1;
        }
        short offset;
        // The two bytes at base + row * 2 are passed to readShort with the later byte first.
        if ((offset = readShort(mapData[base + row * 2 + 1], mapData[base + row * 2])) == 0) {
            return -1;
        }
        int low = 0;
        // Counts pairs as list length in bytes divided by two.
        int high = mapData[offset] / 2 - 1;
        do {
            int mid = (low + high) / 2;
            if (col < mapData[mid * 2 + offset + 1]) {
                high = mid - 1;
            } else {
                if (col <= mapData[mid * 2 + offset + 1]) {
                    return mid * 2 + offset + 2;
                }
                low = mid + 1;
            }
        } while (low <= high);
        return -1;
    }

    public static int tileType(int tile) {
        return tileInfo[tile * 5 + 0];
    }

    public static int tileParam(int tile) {
        // Out-of-range tiles, such as -1 for an empty cell, give 0 instead of throwing.
        if (tile >= 0 && tile < tileInfo.length) {
            return tileInfo[tile * 5 + 1];
        }
        return 0;
    }

    public static int tileParamAt(int x, int y) {
        // Reads the tile on layer 3.
        return tileParam(getLayerTile(x, y, 3));
    }

    public static int tileValue(int tile) {
        if (tile >= 0 && tile < tileInfo.length) {
            return tileInfo[tile * 5 + 2];
        }
        return 0;
    }

    public static int tileSprite(int tile) {
        return tileInfo[tile * 5 + 3];
    }

    public static int tileFrame(int tile) {
        return tileInfo[tile * 5 + 4];
    }

    /**
     * Only type 5 on layer 1 and type 6 on layer 2 respond. The tile found there must have that
     * same type, and it is then swapped for the tile number in its value byte. Returns true only
     * when a swap happened, so coordinates off the map or any other type give false.
     */
    public static boolean activateTile(int x, int y, int type) {
        boolean activated = false;
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int tile;
            int layer;
            switch (type) {
                case 5:
                    if ((tile = getLayerTile(x, y, 1)) >= 0 && tileType(tile) == type) {
                        layer = 1;
                        break;
                    }
                    return activated;
                case 6:
                    if ((tile = getLayerTile(x, y, 2)) >= 0 && tileType(tile) == type) {
                        layer = 2;
                        break;
                    }
                    return activated;
                default:
                    return activated;
            }
            setLayerTile(x, y, layer, tileValue(tile));
            activated = true;
        }
        return activated;
    }

    public static void setUnitTile(int x, int y, boolean on) {
        setBit(unitMask, x, y, on);
    }

    public static boolean isUnitTile(int x, int y) {
        return getBit(unitMask, x, y);
    }

    public static void setObjectTile(int x, int y, boolean on) {
        setBit(objectMask, x, y, on);
    }

    public static boolean isObjectTile(int x, int y) {
        return getBit(objectMask, x, y);
    }

    // one bit per map cell, row by row
    public static void setBit(byte[] bits, int x, int y, boolean on) {
        int index = mapWidth * y + x;
        int byteIndex = index / 8;
        int bit = index - byteIndex * 8;
        if (on) {
            bits[byteIndex] = (byte) (bits[byteIndex] | (byte) bitValues[bit]);
        } else {
            bits[byteIndex] = (byte) (bits[byteIndex] & ~(byte) bitValues[bit]);
        }
    }

    /**
     * Coordinates outside the map read as unset.
     */
    public static boolean getBit(byte[] bits, int x, int y) {
        boolean set = false;
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            int index = mapWidth * y + x;
            int byteIndex = index / 8;
            if ((bits[byteIndex] & (byte) bitValues[index - byteIndex * 8]) != 0) {
                set = true;
            }
        }
        return set;
    }

    public static void drawTile(Graphics graphics, int x, int y, int drawX, int drawY, int layer) {
        int tile;
        // Layer 0 asks getTile for the cell, while other layers read that layer directly; a
        // negative tile draws nothing.
        if ((tile = layer == 0 ? getTile(x, y) : getLayerTile(x, y, layer)) >= 0) {
            current = ResourceLoader.getTileSprite(tileSprite(tile));
            if (current != null) {
                current.drawFrame(graphics, tileFrame(tile), drawX, drawY);
            }
        }
    }

    public Panel(int kind, int health, int clipY, int tileX, int posY, int facing, int lifeState, int kneeling) {}

    public static void resetCurrentSlot() {
        // Makes the next saveSlot treat its slot as new and skip copying level records.
        currentSlot = -1;
    }

    public static void saveSlot(int slot, boolean fresh) {
        // Saving into a different slot wipes its store first, so no stale records from an earlier
        // game stay behind.
        if (slot != currentSlot) {
            try {
                RecordStore.deleteRecordStore(new StringBuffer().append("slot").append(slot).toString());
            } catch (Exception e) {
            }
        }
        try {
            RecordStore rs;
            // A new or wiped store gets its 41 empty records first, so the setRecord calls below
            // find their IDs.
            if ((rs = openSlot(slot)).getNumRecords() == 0) {
                initSlotRecords(rs);
            }
            saveGame(rs);
            saveParty(rs);
            // On a switch from the slot in use (-1, the store "slot-1", for a game not saved yet)
            // that is not a fresh start, the other levels' three records are copied from the old
            // slot and only the current level's are rewritten. Empty records (size 0) are skipped.
            if (slot != currentSlot && !fresh) {
                // keep the other levels' records from the previous slot
                RecordStore previous = openSlot(currentSlot);
                for (int level = 0; level < 9; level++) {
                    if (level != GameCore.currentLevel) {
                        // "slot-1" holds no records before the first floor change: nothing to copy
                        if (previous.getNumRecords() == 0) continue;
                        int unitsSize;
                        if ((unitsSize = previous.getRecordSize(15 + level)) > 0) {
                            rs.setRecord(15 + level, previous.getRecord(15 + level), 0, unitsSize);
                        }
                        int objectsSize;
                        if ((objectsSize = previous.getRecordSize(24 + level)) > 0) {
                            rs.setRecord(24 + level, previous.getRecord(24 + level), 0, objectsSize);
                        }
                        int tilesSize;
                        if ((tilesSize = previous.getRecordSize(33 + level)) > 0) {
                            rs.setRecord(33 + level, previous.getRecord(33 + level), 0, tilesSize);
                        }
                    } else {
                        saveFloor(rs, GameCore.currentLevel);
                    }
                }
                previous.closeRecordStore();
            } else {
                saveFloor(rs, GameCore.currentLevel);
            }
            currentSlot = slot;
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
        System.gc();
    }

    /**
     * Reads the header, then units, then game state in that fixed order, with GameCore.setProgress
     * reporting progress at 60, 70 and 80. An empty slot returns early and leaves currentSlot
     * unchanged.
     */
    public static void loadSlot(int slot, int level) {
        RecordStore rs;
        try {
            rs = openSlot(slot);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            loadSaveHeader(rs);
            GameCore.setProgress(60);
            loadParty(rs);
            GameCore.setProgress(70);
            loadFloor(rs, level);
            currentSlot = slot;
            GameCore.setProgress(80);
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
    }

    public static void readCurrentRecord(int level) {
        try {
            // Opens the store of whichever slot is currently loaded.
            RecordStore rs = openSlot(currentSlot);
            if (rs == null || rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            loadFloor(rs, level);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static boolean hasRecordData(int level) {
        int recordSize;
        try {
            RecordStore rs = openSlot(currentSlot);
            if (rs == null || rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            }
            // Records 15 to 23 hold one record per level.
            recordSize = rs.getRecordSize(15 + level);
            rs.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        // An empty placeholder from initSlotRecords has size 0, so it reports no data; at least
        // two bytes are needed.
        if (recordSize <= 1) {
            return false;
        }
        return true;
    }

    /**
     * Returns -1 for an empty slot or a failed read, so callers can show the slot as unused.
     */
    public static long readSlotTimestamp(int slot) {
        RecordStore rs;
        byte[] buf = new byte[8];
        try {
            rs = openSlot(slot);
            if (rs == null || rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return -1;
            }
            rs.getRecord(7, buf, 0);
            rs.closeRecordStore();
        } catch (Exception e) {
            return -1;
        }
        long time = 0;
        // least significant byte first
        for (int i = 0; i < 8; i++) {
            time |= (buf[i] & 0xFFL) << (8 * i);
        }
        return time;
    }

    /**
     * Returns the first byte of record 1, which saveGame fills with GameCore.currentLevel, or -1
     * for an empty or unreadable slot.
     */
    public static int readSlotLevel(int slot) {
        RecordStore rs;
        byte[] buf = new byte[10];
        try {
            rs = openSlot(slot);
            if (rs == null || rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return -1;
            }
            rs.getRecord(1, buf, 0);
            rs.closeRecordStore();
        } catch (Exception e) {
            return -1;
        }
        return buf[0];
    }

    public static void saveSettings() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        byte[] buf = new byte[DEFAULT_SETTINGS.length];
        try {
            RecordStore rs = RecordStore.openRecordStore("setting", true);
            // A first save adds three empty records so the fixed IDs 1 to 3 exist for setRecord.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
            }
            buf[0] = (byte) GameCore.soundVolume;
            buf[1] = (byte) GameCore.musicVolume;
            buf[2] = (byte) GameCore.difficulty;
            buf[3] = (byte) GameCore.gameSpeed;
            buf[4] = (byte) GameCore.hintSetting;
            buf[5] = (byte) language;
            buf[6] = (byte) (GameCore.vibration ? 1 : 0);
            buf[7] = (byte) GameCore.gridSetting;
            buf[8] = (byte) GameCore.fogSetting;
            buf[9] = (byte) GameCore.scrollSpeed;
            rs.setRecord(1, buf, 0, buf.length);
            // Reuses buf; only its first two bytes, the short, go to record 2.
            writeShort(buf, GameCore.levelReached);
            rs.setRecord(2, buf, 0, 2);
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeInt(GameCore.sessionStats[1]);
            // DataOutputStream writes the int big-endian, so exactly 4 bytes go to record 3.
            rs.setRecord(3, baos.toByteArray(), 0, 4);
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
    }

    public static void loadSettings() {
        byte[] buf = new byte[DEFAULT_SETTINGS.length];
        try {
            // Does not create the store, so if initSettings never ran, opening fails and hasError
            // is set.
            RecordStore rs = RecordStore.openRecordStore("setting", false);
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return;
            }
            rs.getRecord(1, buf, 0);
            // Volumes pass through the apply methods instead of being assigned directly.
            GameCore.applySoundVolume(buf[0]);
            GameCore.applyMusicVolume(buf[1]);
            GameCore.difficulty = buf[2];
            GameCore.gameSpeed = buf[3];
            GameCore.hintSetting = buf[4];
            language = buf[5];
            GameCore.vibration = buf[6] == 1;
            GameCore.gridSetting = buf[7];
            GameCore.fogSetting = buf[8];
            GameCore.scrollSpeed = buf[9];
            rs.getRecord(2, buf, 0);
            GameCore.levelReached = readShort(buf[0], buf[1]);
            byte[] record = rs.getRecord(3);
            ByteArrayInputStream bais = new ByteArrayInputStream(record);
            DataInputStream dis = new DataInputStream(bais);
            GameCore.sessionStats[1] = dis.readInt();
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
    }

    /**
     * Returns true only on the first run, when it seeds records 1 to 3 with the full defaults and
     * their first 2 and 4 bytes. Those sizes match the layout saveSettings writes.
     */
    public static boolean initSettings() {
        boolean created = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("setting", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(DEFAULT_SETTINGS, 0, DEFAULT_SETTINGS.length);
                rs.addRecord(DEFAULT_SETTINGS, 0, 2);
                rs.addRecord(DEFAULT_SETTINGS, 0, 4);
                created = true;
            }
            rs.closeRecordStore();
        } catch (RecordStoreException ex) {
        }
        return created;
    }

    public static void saveRecords() {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        ByteArrayOutputStream baos2 = null;
        DataOutputStream dos2 = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("records", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
                rs.addRecord(null, 0, 0);
            }
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Writes 9 levels times 4 stats as big-endian ints, 144 bytes in all.
            for (int i = 0; i < 9 * 4; i++) {
                dos.writeInt(GameCore.levelRecords[i]);
            }
            byte[] buf = baos.toByteArray();
            rs.setRecord(1, buf, 0, buf.length);
            buf = toUtfBytes(GameCore.playerName);
            rs.setRecord(2, buf, 0, buf.length);
            buf = toUtfBytes(GameCore.playerPassword);
            rs.setRecord(3, buf, 0, buf.length);
            baos2 = new ByteArrayOutputStream();
            dos2 = new DataOutputStream(baos2);
            dos2.writeInt(GameCore.sessionStats[0]);
            rs.setRecord(4, baos2.toByteArray(), 0, 4);
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
    }

    public static void loadRecords() {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        ByteArrayInputStream bais2 = null;
        DataInputStream dis2 = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("records", true);
            // A first run writes zeroed stats and two empty names. It also sets sessionStats[0] to
            // the crc16 of the 144 zero bytes and stores that value as record 4.
            if (rs.getNumRecords() == 0) {
                byte[] buf = new byte[9 * 4 * 4];
                rs.addRecord(buf, 0, buf.length);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (int i = 0; i < 9 * 4; i++) {
                    GameCore.levelRecords[i] = 0;
                    dos.writeInt(GameCore.levelRecords[i]);
                }
                GameCore.sessionStats[0] = crc16(baos.toByteArray());

                byte[] emptyName = toUtfBytes("");
                rs.addRecord(emptyName, 0, emptyName.length);
                rs.addRecord(emptyName, 0, emptyName.length);
                ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
                DataOutputStream dos2 = new DataOutputStream(baos2);
                dos2.writeInt(GameCore.sessionStats[0]);
                rs.addRecord(baos2.toByteArray(), 0, 4);
                GameCore.playerName = "";
                GameCore.playerPassword = "";
            } else {
                byte[] buf = rs.getRecord(1);
                // A stats record shorter than 144 bytes leaves every loaded value untouched.
                if (buf.length < 4 * 4 * 9) {
                    rs.closeRecordStore();
                    return;
                }
                bais = new ByteArrayInputStream(buf);
                dis = new DataInputStream(bais);
                for (int i = 0; i < 9 * 4; i++) {
                    GameCore.levelRecords[i] = dis.readInt();
                }

                buf = rs.getRecord(2);
                GameCore.playerName = fromUtfBytes(buf);
                buf = rs.getRecord(3);
                GameCore.playerPassword = fromUtfBytes(buf);

                buf = rs.getRecord(4);
                bais2 = new ByteArrayInputStream(buf);
                dis2 = new DataInputStream(bais2);
                GameCore.sessionStats[0] = dis2.readInt();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            GameCore.hasError = true;
        }
    }

    public static RecordStore openSlot(int slot) throws RecordStoreException {
        return RecordStore.openRecordStore("slot" + slot, true);
    }

    public static void initSlotRecords(RecordStore rs) {
        try {
            // Adds 41 empty records; a new store numbers them 1 to 41, matching every fixed ID
            // used by the slot save methods.
            for (int i = 0; i < 8 * 5 + 1; i++) {
                rs.addRecord(null, 0, 0);
            }
        } catch (RecordStoreException rse) {
        }
    }

    public static void saveGame(RecordStore rs) throws RecordStoreException {
        int i;
        byte[] buf = new byte[9];
        buf[0] = (byte) GameCore.currentLevel;
        long date = System.currentTimeMillis();
        // Packs the low 7 bytes of the millisecond clock, least significant first, into buf[1..7].
        // buf[8] stays 0, so record 7 is 8 bytes in the order readSlotTimestamp expects.
        buf[1] = (byte) (date & 255);
        for (i = 1; i < 7; i++) {
            buf[i + 1] = (byte) ((date >> (i * 8)) & 255);
        }

        rs.setRecord(1, buf, 0, 1); // level
        rs.setRecord(7, buf, 1, 8); // timestamp

        buf[0] = (byte) GameCore.savedDifficulty;
        rs.setRecord(2, buf, 0, 1); // savedDifficulty

        buf[0] = (byte) GameCore.savedMapChoice;
        rs.setRecord(3, buf, 0, 1);  // savedMapChoice

        rs.setRecord(4, GameCore.saveKey, 0, 4); // saveKey

        buf[0] = (byte) GameCore.savedLanguage;
        rs.setRecord(5, buf, 0, 1); // savedLanguage

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(GameCore.showHints ? 1 : 0);
            dos.writeInt(GameCore.playHours);
            dos.writeInt(GameCore.playMinutes);
            dos.writeInt(GameCore.playSeconds);
        } catch (IOException ioe) {
        }
        // Four big-endian ints make the 16-byte record.
        rs.setRecord(6, baos.toByteArray(), 0, 16);

        baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        try {
            dos.writeInt(GameCore.turnCount);
            dos.writeInt(GameCore.shotsFired);
            dos.writeInt(GameCore.savedDamage);
        } catch (IOException ioe) {
        }
        rs.setRecord(8, baos.toByteArray(), 0, 12);

        // Each array below keeps one byte per entry: floorVisited byte 0 of 6, floorWon byte 3 of
        // 4, floorEnemyHits byte 4 of 6, floorTurns byte 6 of 7. Only those fields are saved, and
        // each array's length sets its record's size.
        buf = new byte[GameCore.floorVisited.length / 6];
        for (i = 0; i < buf.length; i++) {
            buf[i] = GameCore.floorVisited[i * 6];
        }
        rs.setRecord(9, buf, 0, buf.length);
        buf = new byte[GameCore.floorWon.length / 4];
        for (i = 0; i < buf.length; i++) {
            buf[i] = GameCore.floorWon[i * 4 + 3];
        }
        rs.setRecord(10, buf, 0, buf.length);
        buf = new byte[GameCore.floorEnemyHits.length / 6];
        for (i = 0; i < buf.length; i++) {
            buf[i] = GameCore.floorEnemyHits[i * 6 + 4];
        }
        rs.setRecord(11, buf, 0, buf.length);
        buf = new byte[GameCore.floorTurns.length / 7];
        for (i = 0; i < buf.length; i++) {
            buf[i] = GameCore.floorTurns[i * 7 + 6];
        }
        rs.setRecord(12, buf, 0, buf.length);
    }

    public static void saveParty(RecordStore rs) throws RecordStoreException {
        int i;
        Panel[] heroes = heroRecords;
        // Heroes from get replace the heroRecords entry of their kind, so entries for absent
        // heroes keep their last stored values.
        for (i = 0; i < 3; i++) {
            Panel hero;
            if ((hero = get(i)) != null && hero.heroSide) {
                heroes[hero.kind] = hero;
            }
        }
        byte heroCount = 3;
        byte[] buf = new byte[heroCount * 16];
        // Every field is cast to a byte, so values outside -128..127 lose their high bits.
        for (i = 0; i < 3; i++) {
            Panel hero = heroes[i];
            buf[i * 16 + 0] = (byte) hero.kind;
            buf[i * 16 + 1] = (byte) hero.health;
            buf[i * 16 + 2] = (byte) hero.clipY;
            buf[i * 16 + 3] = (byte) hero.tileX;
            buf[i * 16 + 4] = (byte) hero.posY;
            buf[i * 16 + 5] = (byte) hero.facing;
            buf[i * 16 + 6] = (byte) hero.lifeState;
            buf[i * 16 + 7] = (byte) (hero.kneeling ? 1 : 0);
            buf[i * 16 + 8] = (byte) (hero.visible ? 1 : 0);
            buf[i * 16 + 9] = (byte) hero.heldWeapon;
            buf[i * 16 + 10] = (byte) hero.capacity;
            buf[i * 16 + 11] = (byte) hero.wornArmor;
            buf[i * 16 + 12] = (byte) hero.armorCount;
            buf[i * 16 + 13] = (byte) hero.charWidth;
            buf[i * 16 + 14] = (byte) hero.flags;
            buf[i * 16 + 15] = (byte) hero.maxHealth;
        }
        rs.setRecord(13, buf, 0, buf.length); // units

        int itemCount = 0;
        for (i = 0; i < 3; i++) {
            if (heroes[i].inventory != null) {
                itemCount += heroes[i].inventory.size();
            }
        }
        // One count byte per unit, plus 3 bytes per item. Example: units with 2, 0 and 1 items
        // need 3 + 9 = 12 bytes.
        int length = heroCount + (itemCount * 3);
        int pos = 0;
        byte[] shortBytes = new byte[2];
        buf = new byte[length];
        for (i = 0; i < 3; i++) {
            Panel hero = heroes[i];
            int size = hero.inventory != null ? hero.inventory.size() : 0;
            buf[pos] = (byte) size;
            ++pos;
            // Each item is its capacity byte followed by clipY as two bytes from writeShort.
            for (int j = 0; j < size; j++) {
                Panel item = (Panel) hero.inventory.elementAt(j);
                buf[pos] = (byte) item.capacity;
                ++pos;
                writeShort(shortBytes, (short) item.clipY);
                buf[pos] = shortBytes[0];
                ++pos;
                buf[pos] = shortBytes[1];
                ++pos;
            }
        }
        rs.setRecord(14, buf, 0, buf.length); // inventories
    }


  /*
   * Panel stores and restores game state in MIDP record stores, encodes typed values as binary
   * chunks, and draws text from a bitmap font sheet. The same fields take a different meaning in
   * each role. saveFloor writes unit, map-object and tile-state records for a floor, and loadFloor
   * rebuilds the world from them. loadSaveHeader and loadParty restore global tables, options and
   * the three party members. For chunks, the static encoders build byte arrays that writeChunk
   * appends to an instance buffer (buffer2, with length clipY and size capacity) until flushTo
   * empties it; readChunk decodes one chunk into a Panel whose capacity holds the id, clipY the
   * type, chunkSize the payload length and chunkValue the value.
   */

   /**
    * After readChunk this holds the payload length in bytes.
    */
   public int chunkSize;
   /**
    * Attribute table with 15 bytes per kind, so kind 2 owns bytes 30 to 44. Bytes 1 and 2 hold
    * frame numbers, where -1 means nothing to draw. Bytes 12 to 14 are flags that count only when
    * exactly 1.
    */
   public static byte[] itemKinds;
   /**
    * Number of kind records in itemKinds. drawItemIcon and drawSpriteAt reject kinds outside 0 to
    * itemKindCount-1, and findIndexByValue searches only that range.
    */
   public static int itemKindCount;
   /**
    * Placed objects. Positions in this Vector are the indices used by the getters, removeObject
    * and findObjectsNear, and they shift down after a removal.
    */
   public static Vector mapObjects;
   /**
    * After readChunk this holds the decoded value; writeChunk casts it to the wrapper class that
    * matches the type code in clipY.
    */
   public Object chunkValue;

   /**
    * Three records are written for the floor: units at 15+floor, map objects at 24+floor, and
    * changed tiles at 33+floor. setRecord replaces existing records, so those ids must already
    * exist in the store.
    */
   public static void saveFloor(RecordStore store, int floor) throws RecordStoreException {
      int actives = countLiveEnemies();
      // The buffer is sized from countLiveEnemies(), which also counts units still fading out (state
      // 2); the filter below skips those, so only the count*12 bytes written are stored.
      byte[] buff = new byte[actives * 12];
      int count = 0;

      for(int k = 0; k < size(); ++k) {
         if(!isHero(k) & getState(k) == 0) {
            Panel unit = get(k);
            // Each unit takes 12 bytes, and every value is cut to a signed byte: a health of 200
            // is stored as -56 and read back as -56.
            buff[count * 12 + 0] = (byte)unit.kind;
            buff[count * 12 + 1] = (byte)unit.health;
            buff[count * 12 + 2] = (byte)unit.tileX;
            buff[count * 12 + 3] = (byte)unit.posY;
            buff[count * 12 + 4] = (byte)unit.facing;
            buff[count * 12 + 5] = (byte)unit.cellWidth;
            buff[count * 12 + 6] = (byte)unit.route;
            buff[count * 12 + 7] = (byte)unit.waypoint;
            buff[count * 12 + 8] = (byte)unit.heldWeapon;
            buff[count * 12 + 9] = (byte)unit.capacity;
            buff[count * 12 + 10] = (byte)unit.wornArmor;
            buff[count * 12 + 11] = (byte)unit.armorCount;
            ++count;
         }
      }

      store.setRecord(15 + floor, buff, 0, count * 12);
      // Each object takes 5 bytes in the order tile x, tile y, elevation, kind, flags; loadFloor
      // reads the same offsets back into tileX, tileY, elevation, kind and flags.
      byte[] objectBytes = new byte[mapObjects.size() * 5];

      for(int e = 0; e < mapObjects.size(); ++e) {
         objectBytes[e * 5 + 0] = (byte)getTileX(e);
         objectBytes[e * 5 + 1] = (byte)getTileY(e);
         objectBytes[e * 5 + 2] = (byte)getElevation(e);
         objectBytes[e * 5 + 3] = (byte)getKind(e);
         objectBytes[e * 5 + 4] = (byte)getFlags(e);
      }

      store.setRecord(24 + floor, objectBytes, 0, objectBytes.length);
      int tileCount = 0;
      // Room for two tile entries per cell, 4 bytes each: column, row, kind code, param1.
      byte[] tileBytes = new byte[mapWidth * mapHeight * 8];

      int row;
      int col;
      int lower;
      int upper;
      for(row = 0; row < mapHeight; ++row) {
         for(col = 0; col < mapWidth; ++col) {
            // A cell can add two entries, one for a kind-5 tile on layer 1 and one for a kind-6
            // tile on layer 2.
            if((lower = getLayerTile(col, row, 1)) >= 0 && tileType(lower) == 5) {
               tileBytes[tileCount * 4 + 0] = (byte)col;
               tileBytes[tileCount * 4 + 1] = (byte)row;
               tileBytes[tileCount * 4 + 2] = 5;
               tileBytes[tileCount * 4 + 3] = (byte)tileParam(lower);
               ++tileCount;
            }

            if((upper = getLayerTile(col, row, 2)) >= 0 && tileType(upper) == 6) {
               tileBytes[tileCount * 4 + 0] = (byte)col;
               tileBytes[tileCount * 4 + 1] = (byte)row;
               tileBytes[tileCount * 4 + 2] = 6;
               tileBytes[tileCount * 4 + 3] = (byte)tileParam(upper);
               ++tileCount;
            }
         }
      }

      // Only the used tileCount*4 bytes are stored, and loadFloor takes the entry count from the
      // record size divided by 4.
      store.setRecord(33 + floor, tileBytes, 0, tileCount * 4);
   }

   /**
    * Records 9 to 12 each fill one column of a strided GameCore table. The record length is the
    * table length over the stride; for example, the 54-element floorVisited gives 9 bytes written
    * to indices 0, 6, …, 48. getRecord throws if a stored record is longer than the buffer.
    */
   public static void loadSaveHeader(RecordStore store) throws RecordStoreException {
      int length = GameCore.floorVisited.length / 6;
      byte[] record = new byte[length];
      store.getRecord(9, record, 0);

      int i;
      for(i = 0; i < record.length; ++i) {
         GameCore.floorVisited[i * 6] = record[i];
      }

      length = GameCore.floorWon.length / 4;
      record = new byte[length];
      store.getRecord(10, record, 0);

      for(i = 0; i < record.length; ++i) {
         GameCore.floorWon[i * 4 + 3] = record[i];
      }

      length = GameCore.floorEnemyHits.length / 6;
      record = new byte[length];
      store.getRecord(11, record, 0);

      for(i = 0; i < record.length; ++i) {
         GameCore.floorEnemyHits[i * 6 + 4] = record[i];
      }

      length = GameCore.floorTurns.length / 7;
      record = new byte[length];
      store.getRecord(12, record, 0);

      for(i = 0; i < record.length; ++i) {
         GameCore.floorTurns[i * 7 + 6] = record[i];
      }

      // The one-byte buffer is reused for records 2, 3 and 5, while record 4 is copied straight
      // into saveKey.
      record = new byte[1];
      store.getRecord(2, record, 0);
      GameCore.savedDifficulty = record[0];
      store.getRecord(3, record, 0);
      GameCore.savedMapChoice = record[0];
      store.getRecord(4, GameCore.saveKey, 0);
      store.getRecord(5, record, 0);
      GameCore.savedLanguage = record[0];
      GameCore.applyLanguage(record[0]);
      // Record 6 holds four big-endian ints read with DataInputStream; only the value 1 turns
      // hints on.
      byte[] optionRecord = store.getRecord(6);
      ByteArrayInputStream optionBytes = new ByteArrayInputStream(optionRecord);
      DataInputStream optionStream = new DataInputStream(optionBytes);

      try {
         GameCore.showHints = optionStream.readInt() == 1;
         GameCore.playHours = optionStream.readInt();
         GameCore.playMinutes = optionStream.readInt();
         GameCore.playSeconds = optionStream.readInt();
      } catch (IOException e) {
         // values not read keep their current state
      }

      // Record 8 holds three big-endian ints in the order turnCount, shotsFired, savedDamage.
      byte[] positionRecord = store.getRecord(8);
      ByteArrayInputStream positionBytes = new ByteArrayInputStream(positionRecord);
      DataInputStream positionStream = new DataInputStream(positionBytes);

      try {
         GameCore.turnCount = positionStream.readInt();
         GameCore.shotsFired = positionStream.readInt();
         GameCore.savedDamage = positionStream.readInt();
      } catch (IOException e) {
         // values not read keep their current state
      }

   }

   /**
    * Record 13 is 48 bytes, 16 per member for three members, and booleans count as true only when
    * stored as 1. Record 14 holds the members' inventories.
    */
   public static void loadParty(RecordStore store) throws RecordStoreException {
      Panel[] members = heroRecords;
      byte[] record = new byte[48];
      store.getRecord(13, record, 0);

      for(int i = 0; i < 3; ++i) {
         Panel member = members[i];
         member.kind = record[i * 16 + 0];
         member.health = record[i * 16 + 1];
         member.clipY = record[i * 16 + 2];
         member.tileX = record[i * 16 + 3];
         member.posY = record[i * 16 + 4];
         member.facing = record[i * 16 + 5];
         member.lifeState = record[i * 16 + 6];
         member.kneeling = record[i * 16 + 7] == 1;
         member.visible = record[i * 16 + 8] == 1;
         member.heldWeapon = record[i * 16 + 9];
         member.capacity = record[i * 16 + 10];
         member.wornArmor = record[i * 16 + 11];
         member.armorCount = record[i * 16 + 12];
         member.charWidth = record[i * 16 + 13];
         member.flags = record[i * 16 + 14];
         member.maxHealth = record[i * 16 + 15];
         members[i] = member;
         // setUnitTile is called once the position fields of that member are restored.
         setUnitTile(member.tileX, member.posY, true);
      }

      // Record 14 varies in length: for each member, one count byte is followed by count groups of
      // three bytes. Counts 2, 0, 1 give 1+6+1+1+3 = 12 bytes.
      byte[] inventoryData = new byte[store.getRecordSize(14)];
      store.getRecord(14, inventoryData, 0);
      int offset = 0;

      for(int i = 0; i < 3; ++i) {
         Panel member = members[i];
         byte itemCount = inventoryData[offset];
         // The old inventory is cleared before reading, so loading twice does not duplicate it.
         member.inventory.removeAllElements();
         ++offset;

         for(int k = 0; k < itemCount; ++k) {
            Panel entry;
            (entry = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)).capacity = inventoryData[offset];
            ++offset;
            byte low = inventoryData[offset];
            ++offset;
            byte high = inventoryData[offset];
            ++offset;
            entry.clipY = readShort(low, high);
            member.inventory.addElement(entry);
         }
      }

   }

   /**
    * Unit, map-object and tile state for the floor are rebuilt after reset(). A record with size 0
    * skips that part, so an unsaved floor leaves the reset state.
    */
   public static void loadFloor(RecordStore store, int floor) throws Exception {
      mapObjects = new Vector();
      reset();
      int len = store.getRecordSize(15 + floor);
      byte[] data;
      int i;
      if(len > 0) {
         data = new byte[len];
         store.getRecord(15 + floor, data, 0);

         // Integer division drops any trailing bytes that do not make a full 12-byte unit.
         for(i = 0; i < len / 12; ++i) {
            Panel unit = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
            unit.inventory = null;
            initFromRecord(unit, data[i * 12 + 0]);
            unit.health = data[i * 12 + 1];
            // The bytes are applied in the same offset order that saveFloor wrote them.
            placeUnit(unit, data[i * 12 + 2], data[i * 12 + 3], data[i * 12 + 4]);
            setBehavior(unit, data[i * 12 + 5], data[i * 12 + 6], data[i * 12 + 7]);
            setWeapon(unit, data[i * 12 + 8], data[i * 12 + 9]);
            unit.wornArmor = data[i * 12 + 10];
            unit.armorCount = data[i * 12 + 11];
            ResourceLoader.loadUnitSprite(unit.animSet);
            addUnit(unit);
         }
      }

      len = store.getRecordSize(24 + floor);
      if(len > 0) {
         data = new byte[len];
         store.getRecord(24 + floor, data, 0);

         for(i = 0; i < len / 5; ++i) {
            Panel obj = new Panel(0, 0, 0, 0, 0, 0, 0, 0);
            obj.kind = data[i * 5 + 3];
            obj.flags = data[i * 5 + 4];
            obj.tileX = data[i * 5 + 0];
            obj.tileY = data[i * 5 + 1];
            obj.elevation = data[i * 5 + 2];
            mapObjects.addElement(obj);
         }

         // Every object's tile is marked in objectMask only after all objects are added.
         for(i = 0; i < mapObjects.size(); ++i) {
            setObjectTile(getTileX(i), getTileY(i), true);
         }
      }

      len = store.getRecordSize(33 + floor);
      if(len > 0) {
         data = new byte[len];
         store.getRecord(33 + floor, data, 0);

         for(i = 0; i < len / 4; ++i) {
            // Kind code 5 means layer 1 and any other code means layer 2. If the tile's current
            // param1 already equals the saved byte it is left alone; otherwise the tile is
            // replaced by the id from tileValue of the current tile.
            if(data[i * 4 + 2] == 5) {
               if(tileParam(getLayerTile(data[i * 4 + 0], data[i * 4 + 1], 1)) == data[i * 4 + 3]) {
                  continue;
               }

               setLayerTile(data[i * 4 + 0], data[i * 4 + 1], 1, tileValue(getLayerTile(data[i * 4 + 0], data[i * 4 + 1], 1)));
            } else {
               if(tileParam(getLayerTile(data[i * 4 + 0], data[i * 4 + 1], 2)) == data[i * 4 + 3]) {
                  continue;
               }

               setLayerTile(data[i * 4 + 0], data[i * 4 + 1], 2, tileValue(getLayerTile(data[i * 4 + 0], data[i * 4 + 1], 2)));
            }
         }
      }

   }

   // Chunk layout: id (2 bytes), type (1 byte), payload length (4 bytes, little-endian), payload.
   public static byte[] boolChunk(int id, boolean data) {
      // A bool uses type code 1 and an 8-byte array: a 7-byte header plus 1 payload byte. Length
      // bytes 4 to 6 stay zero, so the little-endian length reads as 1.
      byte[] chunk = new byte[8];
      chunk[0] = (byte)id;
      // Only the low 16 bits of id are kept; id 0x12345 is stored as 0x45, 0x23.
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 1;
      chunk[3] = 1;
      chunk[7] = (byte)(data?1:0);
      return chunk;
   }

   public static byte[] byteChunk(int id, byte data) {
      byte[] chunk = new byte[8];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 2;
      chunk[3] = 1;
      chunk[7] = data;
      return chunk;
   }

   public static byte[] shortChunk(int id, short data) {
      byte[] chunk = new byte[9];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 3;
      chunk[3] = 2;
      chunk[7] = (byte)(data & 255);
      // The short is widened with its sign, and the mask keeps only bits 8 to 15; -2 (0xFFFE)
      // becomes 0xFE, 0xFF.
      chunk[8] = (byte)((data & 0xff00) >>> 8);
      return chunk;
   }

   public static byte[] intChunk(int id, int data) {
      byte[] chunk = new byte[11];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 4;
      chunk[3] = 4;
      chunk[7] = (byte)(data & 255);
      chunk[8] = (byte)((data & 0xff00) >>> 8);
      chunk[9] = (byte)((data & 0xff0000) >>> 16);
      // The mask is 0xFF000000, and the unsigned shift brings the top byte down without sign bits.
      chunk[10] = (byte)((data & 0xff000000) >>> 24);
      return chunk;
   }

   public static byte[] longChunk(int id, long data) {
      byte[] chunk = new byte[15];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 5;
      chunk[3] = 8;
      chunk[7] = (byte)(data & 255L);

      for(int offset = 1; offset < 8; ++offset) {
         // The multiplication binds tighter than >>>, so byte k holds bits 8k to 8k+7; the result
         // is little-endian like the other types.
         chunk[7 + offset] = (byte)(data >>> offset * 8);
      }

      return chunk;
   }

   /**
    * Returns null when encodeUtf throws. The length field counts encoded bytes, not characters.
    */
   public static byte[] stringChunk(int id, String data) {
      byte[] stringBytes = null;

      try {
         stringBytes = encodeUtf(data);
      } catch (IOException ex) {
         System.out.println(new StringBuffer().append("String->bytes:").append(ex.toString()).toString());
         ex.printStackTrace();
         return null;
      }

      byte[] chunk = new byte[7 + stringBytes.length];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 6;
      chunk[3] = (byte)(stringBytes.length & 255);
      chunk[4] = (byte)((stringBytes.length & 0xff00) >>> 8);
      chunk[5] = (byte)((stringBytes.length & 0xff0000) >>> 16);
      chunk[6] = (byte)((stringBytes.length & 0xff000000) >>> 24);

      int i;
      for(i = 0; i < stringBytes.length; ++i) {
         chunk[7 + i] = stringBytes[i];
      }

      return chunk;
   }

   public static byte[] bytesChunk(int id, byte[] data) {
      // Type 7 copies the array unchanged after the header; an empty array gives a 7-byte chunk
      // with length 0.
      byte[] chunk = new byte[7 + data.length];
      chunk[0] = (byte)id;
      chunk[1] = (byte)(id >>> 8);
      chunk[2] = 7;
      chunk[3] = (byte)(data.length & 255);
      chunk[4] = (byte)((data.length & 0xff00) >>> 8);
      chunk[5] = (byte)((data.length & 0xff0000) >>> 16);
      chunk[6] = (byte)((data.length & 0xff000000) >>> 24);

      int i;
      for(i = 0; i < data.length; ++i) {
         chunk[7 + i] = data[i];
      }

      return chunk;
   }

   /**
    * Keeps reading until the buffer is full or read reports end of stream. It returns buff.length
    * on success and the negative read result at end of stream, which readChunk tests against -1.
    */
   public static int readFully(InputStream in, byte[] buff) throws IOException {
      int offset = 0;

      int bytesRead;
      do {
         bytesRead = in.read(buff, offset, buff.length - offset);
         offset += bytesRead;
      } while(bytesRead >= 0 && offset < buff.length);

      return bytesRead < 0?bytesRead:buff.length;
   }

   private static byte[] readPayload(InputStream in, int size) throws IOException {
      // Reading in 512-byte blocks means a large declared size is not allocated up front. The
      // method returns null if the stream ends before size bytes arrive, and an empty array when
      // size is 0.
      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 512));
      byte[] block = new byte[512];
      int remaining = size;

      while(remaining > 0) {
         int bytesRead = in.read(block, 0, Math.min(remaining, block.length));
         if(bytesRead < 0) {
            return null;
         }

         out.write(block, 0, bytesRead);
         remaining -= bytesRead;
      }

      return out.toByteArray();
   }

   /**
    * A null stream gives a Panel with empty fields rather than null. End of stream at the id, a
    * negative size, a short payload, an unknown type code or any exception all give null.
    */
   public static Panel readChunk(InputStream is) {
      Panel chunk = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      if(is == null) {
         return chunk;
      } else {
         try {
            byte[] varInfo = new byte[2];
            if(readFully(is, varInfo) == -1) {
               return null;
            } else {
               // The id is read little-endian from two unsigned bytes into capacity, matching the
               // encoders.
               chunk.capacity = varInfo[0] & 255 | (varInfo[1] & 255) << 8;
               byte[] varType = new byte[1];
               readFully(is, varType);
               chunk.clipY = varType[0] & 255;
               byte[] varSize = new byte[4];
               readFully(is, varSize);
               chunk.chunkSize = varSize[0] & 255 | (varSize[1] & 255) << 8 | (varSize[2] & 255) << 16 | (varSize[3] & 255) << 24;
               // A size with its top bit set decodes as negative and is rejected before any
               // payload is read.
               if(chunk.chunkSize < 0) {
                  return null;
               }

               byte[] varData = readPayload(is, chunk.chunkSize);
               if(varData == null) {
                  return null;
               }
               // A payload shorter than its type's width throws an index exception, which the
               // outer catch turns into null.
               switch(chunk.clipY) {
               case 1:
                  boolean boolValue = varData[0] == 1;
                  chunk.chunkValue = new Boolean(boolValue);
                  break;
               case 2:
                  byte byteValue = varData[0];
                  chunk.chunkValue = new Byte(byteValue);
                  break;
               case 3:
                  short shortValue = (short)(varData[0] & 255 | (varData[1] & 255) << 8);
                  chunk.chunkValue = new Short(shortValue);
                  break;
               case 4:
                  int intValue = varData[0] & 255 | (varData[1] & 255) << 8 | (varData[2] & 255) << 16 | (varData[3] & 255) << 24;
                  chunk.chunkValue = new Integer(intValue);
                  break;
               case 5:
                  long longValue = varData[0] & 255;

                  for(int offset = 1; offset < 8; ++offset) {
                     longValue |= (varData[offset] & 255L) << offset * 8;
                  }

                  chunk.chunkValue = new Long(longValue);
                  break;
               case 6:
                  try {
                     // If decoding fails, chunkValue stays null but the chunk is still returned.
                     chunk.chunkValue = decodeUtf(varData);
                  } catch (IOException ex) {
                     System.out.println(new StringBuffer().append("Array->string").append(ex.toString()).toString());
                     ex.printStackTrace();
                  }
                  break;
               case 7:
                  chunk.chunkValue = varData;
                  break;
               default:
                  return null;
               }

               return chunk;
            }
         } catch (Exception ex) {
            System.out.println(new StringBuffer().append(formatDate(System.currentTimeMillis())).append(": getNextChunk(): ").append(ex.toString()).toString());
            ex.printStackTrace();
            return null;
         }
      }
   }

   /**
    * The sheet is a grid with numColumns columns and numRows rows. A 160×96 image with 16 columns
    * and 8 rows gives 10×12 cells. widths supplies a per-glyph advance width indexed by ch - first.
    */
   public Panel(Image image, byte[] widths, int first, int last, int numRows, int numColumns) {
      this.image = image;
      this.kind = first;
      this.flags = last;
      this.clipWidth = numColumns;
      this.buffer2 = widths;
      this.charWidth = image.getWidth() / numColumns;
      this.tileX = image.getHeight() / numRows;
   }

   public boolean containsChar(char ch) {
      return ch >= this.kind && ch <= this.flags;
   }

   public int glyphWidth(char ch) {
      // Characters outside the range get half the cell width: 5 for a 10-pixel cell.
      return ch >= this.kind && ch <= this.flags?this.buffer2[ch - this.kind]:this.charWidth >>> 1;
   }

   public int getHeight() {
      return this.tileX;
   }

   public int getWidth() {
      return this.charWidth;
   }

   public int getCharHeight() {
      return this.tileX;
   }

   public void drawChar(Graphics graphics, int x, int y, char ch) {
      if(ch < this.kind || ch > this.flags) {
         return;
      }

      // glyph index, then its row and column in the font sheet
      this.maxHealth = ch - this.kind;
      this.animSet = this.maxHealth / this.clipWidth;
      this.health = this.maxHealth % this.clipWidth;
      // clipRect intersects with the current clip and is not restored, so callers must reset the
      // clip before drawing the next character.
      graphics.clipRect(x, y, this.glyphWidth(ch), this.getHeight());
      // With first 32, 16 columns and 10×12 cells, 'A' (65) is glyph 33, in row 2 and column 1,
      // so the sheet is drawn at x-10, y-24.
      graphics.drawImage(this.image, x - this.health * this.charWidth, y - this.animSet * this.tileX, Graphics.TOP | Graphics.LEFT);
   }

   public Panel(int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9, int p10, int p11) {
   }

   /**
    * The arguments are ignored; this builds an empty write buffer with 512 bytes of room and
    * length 0.
    */
   public Panel(int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8, int p9, int p10, int p11, int p12) {
      this.capacity = 512;
      this.clipY = 0;
      this.buffer2 = null;
      this.buffer2 = new byte[512];
      this.clipY = 0;
   }

   public synchronized int getDataLength() {
      return this.clipY;
   }

   public void resize(int amount) {
      // Only the first clipY bytes are kept, so amount must be at least clipY.
      byte[] temp = new byte[amount];
      System.arraycopy(this.buffer2, 0, temp, 0, this.clipY);
      this.buffer2 = temp;
      this.capacity = amount;
   }

   public synchronized void appendBytes(byte[] data) {
      if(this.clipY + data.length > this.capacity) {
         // Growth leaves 64 spare bytes: 500 used plus 20 appended resizes to 584.
         this.resize(this.clipY + data.length + 64);
      }

      System.arraycopy(data, 0, this.buffer2, this.clipY, data.length);
      this.clipY += data.length;
   }

   /**
    * The chunk's id comes from chunk.capacity and its type code from chunk.clipY, the same fields
    * readChunk fills, so a read chunk can be written back unchanged.
    */
   public void writeChunk(Panel chunk) {
      byte[] data = null;
      switch(chunk.clipY) {
         case 1:
            data = boolChunk(chunk.capacity, ((Boolean)chunk.chunkValue).booleanValue());
            break;
         case 2:
            data = byteChunk(chunk.capacity, ((Byte)chunk.chunkValue).byteValue());
            break;
         case 3:
            data = shortChunk(chunk.capacity, ((Short)chunk.chunkValue).shortValue());
            break;
         case 4:
            data = intChunk(chunk.capacity, ((Integer)chunk.chunkValue).intValue());
            break;
         case 5:
            data = longChunk(chunk.capacity, ((Long)chunk.chunkValue).longValue());
            break;
         case 6:
            data = stringChunk(chunk.capacity, (String)chunk.chunkValue);
            break;
         case 7:
            data = bytesChunk(chunk.capacity, (byte[])chunk.chunkValue);
      }

      this.appendBytes(data);
   }

   public synchronized void flushTo(OutputStream out) throws Exception {
      // The length resets only after a successful write, so data survives a failed write. The
      // array is kept for reuse.
      out.write(this.buffer2, 0, this.clipY);
      this.clipY = 0;
   }

   public static void updateItemKindCount() {
      // Each record in itemKinds takes 15 bytes, and trailing bytes that do not make a full record
      // are not counted.
      itemKindCount = itemKinds.length / 15;
   }

   /**
    * The 5-byte layout here is kind, flags, tileX, tileY, elevation, which differs from the
    * save-record order.
    */
   public static void loadObjects(DataInputStream in) throws IOException {
      int dataSize = ResourceLoader.readInt(in);
      byte[] data = ResourceLoader.readBytes(in, dataSize);
      mapObjects = new Vector();
      for(int i = 0; i < data.length / 5; ++i) {
         Panel obj = new Panel(0, 0, 0, 0, 0, 0, 0, 0);
         obj.kind = data[i * 5];
         // A flags byte of -1 asks for a default: getCapacity for categories 0 and 1,
         // getEffectiveValue for category 2. Any other category leaves flags at 0.
         if(data[i * 5 + 1] == -1) {
            if(getCategory(obj.kind) == 0 | getCategory(obj.kind) == 1) {
               obj.flags = getCapacity(obj.kind);
            } else if(getCategory(obj.kind) == 2) {
               obj.flags = getEffectiveValue(obj.kind);
            }
         } else {
            obj.flags = data[i * 5 + 1];
         }
         obj.tileX = data[i * 5 + 2];
         obj.tileY = data[i * 5 + 3];
         obj.elevation = data[i * 5 + 4];
         mapObjects.addElement(obj);
      }
      for(int i = 0; i < mapObjects.size(); ++i) {
         setObjectTile(getTileX(i), getTileY(i), true);
      }
   }


  /*
   * Keeps a list of placed map objects, a table of 15-byte attribute records per object kind, and an
   * isometric map view drawn into an off-screen image that scrolls by pixel shifts. Object records
   * are Panel instances held in mapObjects, while kind attributes are read from itemKinds at kind*15
   * plus a fixed byte offset. Scrolling moves the image with copyArea and tracks sub-tile pixel
   * offsets in viewOffsetX and viewOffsetY. When an offset reaches a full tile step, the view
   * re-centres on a neighbouring tile, and redrawEdge and drawMap repaint only the uncovered strip.
   * initBuffers must run before any drawing, and paintBuffer copies the image to the screen.
   */
	
    /**
     * addObject fills flags, elevation, tileX, tileY and kind on the instances it stores in
     * mapObjects.
     */
    public int elevation;
    public int tileY;
    public int rows;
    public boolean loaded;

    /**
     * Width of the view in tiles. initBuffers sets it to 21, so every transform adds or subtracts
     * viewSize/2 = 10 to place the centre tile.
     */
    public static int viewSize;

    /**
     * Map tile at the view centre, with x in viewTileX and y in viewTileY. scrollBy and
     * setView change them by whole tiles.
     */
    public static int viewTileX;
    public static int viewTileY;

//sub-tile offsets of the view in pixels
	public static int viewOffsetX;
	public static int viewOffsetY;

    /**
     * Pan step in pixels for panView and panViewSmooth; setZoom sets it to 16, 12 or 8.
     */
    public static int panStep;

    /**
     * Selected by bufferIndex. initBuffers creates only slot 0, but releaseBuffers clears slots 0
     * and 1, so both arrays need at least two slots.
     */
    public static Image[] images;
    public static Graphics[] graphicsBuffers;
	public static byte bufferIndex;

 	/**
 	 * isOnScreen uses this as a scratch array for toScreenCoords, so its first two entries are
 	 * overwritten on every call.
 	 */
 	public static int[] screenPoint;

    /**
     * Set by redrawAround and read by drawMap; when true, the two loop indices swap roles in
     * choosing the map tile.
     */
    public static boolean flipped;

    public static int dotWidth;
    public static int dotHeight;

    public static Panel keypadSheet;

    /**
     * Keypad sizes in pixels, all derived by initKeypad from frame sizes of sprite sheet 10.
     */
    public static int boxWidth;
    public static int boxHeight;
	public static int displayWidth;
	public static int displayHeight;

    public static int colSpacing;
    public static int rowSpacing;

	public static int keyGridX;
	public static int keyGridY;

    public static int innerX;
    public static int innerY;

    public static int scaleDivisor;


	public static void clearObjects() {
		// Every slot is nulled before the Vector is dropped. Afterwards mapObjects is null, so
		// addObject and the lookups need a new Vector assigned first.
		if( mapObjects == null )
			return;
		for( int o = 0; o < mapObjects.size(); o++ ) {
			mapObjects.setElementAt( null, o );
		}
		mapObjects = null;
	}

/**
	Adds an object to the map array at the given coordinates
	@param kind type of the object
	@param flags additional parameters of the object
	@param tileX x tile position on map
	@param tileY y tile position on map
	@param elevation elevation above the terrain
 */
    public static void addObject( int kind, int flags, int tileX, int tileY, int elevation )
    {
		// The eight zeros go to the constructor, and only the object fields are set afterwards.
		// mapObjects must not be null. The tile is marked in objectMask even when another object
		// already stands there.
		final Panel obj = new Panel( 0, 0, 0, 0, 0, 0, 0, 0 );
		obj.kind = kind;
		obj.flags = flags;
		obj.tileX = tileX;
		obj.tileY = tileY;
		obj.elevation = elevation;
		mapObjects.addElement( obj );
		
		// set map flags
	    setObjectTile( tileX, tileY, true );
    }


    public static void removeObject( int index )
    {
    	// The entry is read before removal so that its tile is known. The objectMask bit is cleared
    	// only when hasObjectAt finds no remaining object of any kind on that tile.
    	final Panel obj = (Panel)mapObjects.elementAt( index );
    	mapObjects.removeElementAt( index );
	// reset map flags only if no more objects at the coordinates
    	if ( !hasObjectAt( obj.tileX, obj.tileY ) )
	    setObjectTile( obj.tileX, obj.tileY, false );
    }


	/**
	 * Writes the positions of objects that can be picked up within one tile of (tileX, tileY),
	 * diagonals included, and returns how many were written. For tile (5,5), an object with x and
	 * y both in 4 to 6 matches. indices must hold as many slots as there can be matches.
	 */
	public static int findObjectsNear(int[] indices, int tileX, int tileY) {
		int used = 0;
		for( int o = 0; o < mapObjects.size(); o++ )	{
			final Panel obj = (Panel)mapObjects.elementAt( o );
			
			// cannot be picked up?
			if( !canPickUp(obj.kind) )
				continue;
			
			if( obj.tileX <= tileX + 1 & obj.tileX >= tileX - 1 &
					obj.tileY <= tileY + 1 & obj.tileY >= tileY - 1 ) {
				indices[used++] = o;
			}
		}
		return used;
	}


/**
	Checks for existence of objects at the given coordinates
	@param tileX x tile position
	@param tileY y tile position
	@return true if objects exist, false otherwise
 */
	public static boolean hasObjectAt( int tileX, int tileY ) {
		// Scans every entry, including kinds that cannot be picked up, and stops at the first exact
		// match; an empty list gives false.
		boolean exist = false;
		
		for( int o = 0; o < mapObjects.size(); o++ )	{
			final Panel obj = (Panel)mapObjects.elementAt( o );
			if( obj.tileX == tileX && obj.tileY == tileY ) {
				exist = true;
				break;
			}
		}
		
		return exist;
	}


	public static int getKind(int index) {
		return ((Panel)mapObjects.elementAt( index ) ).kind;
	}


	public static int getTileX(int index) {
		return ((Panel)mapObjects.elementAt( index ) ).tileX;
	}


	public static int getTileY(int index) {
		return ((Panel)mapObjects.elementAt( index ) ).tileY;
	}


	public static int getElevation(int index) {
		return ((Panel)mapObjects.elementAt( index ) ).elevation;
	}


	/**
	 * The argument is used as a position in mapObjects, like the getters above, not as a record in
	 * itemKinds.
	 */
	public static int getFlags(int index) {
		return ((Panel)mapObjects.elementAt( index ) ).flags;
	}


	/**
	 * Each attribute getter reads one signed byte of the kind's record. For kind 3, byte 0 is
	 * itemKinds[45] and byte 3 is itemKinds[48].
	 */
	public static int getCategory(int kind) {
		return itemKinds[ kind * 15 ];
	}


	public static int getMapFrame(int kind) {
		return itemKinds[ kind * 15 + 3 ];
	}


	public static int getAccuracy(int kind) {
		return itemKinds[ kind * 15 + 6 ];
	}

	public static int getSpriteOffset(int kind)
	{
	return itemKinds[kind * 15 + 7];
	}
	public static int getWeight(int kind)
	{
	return itemKinds[kind * 15 +9];
	}
	public static int getValue(int kind)
	{
	return itemKinds[kind * 15 + 8];
	}
	public static int getAmmoKind(int kind)
	{
	return itemKinds[kind * 15 + 10];
	}
	public static int getCapacity(int kind)
	{
	return itemKinds[kind * 15 + 11];
	}
	/**
	 * These flag tests compare against exactly 1, so any other value, including 2 or -1, reads as
	 * false.
	 */
	public static boolean isSolid(int kind)
	{
	if (itemKinds[kind * 15 + 12] == 1) return true;
	else return false;
	}


	public static boolean canPickUp(int kind) {
		if (itemKinds[ kind * 15 + 13 ] == 1) return true;
		else return false;
	}


	public static boolean isDrawnOnMap(int kind) {
		if (itemKinds[ kind * 15 + 14 ] == 1) return true;
		else return false;
	}


	public static int getShotSprite(int kind) {
		return itemKinds[ kind * 15 + 5 ];
	}
	public static int getBlastType(int kind) {
		return itemKinds[ kind * 15 + 4 ];
	}



 /**
  * Category decides how the result comes from the value byte. Category 0 randomises from it,
  * categories 2, 3 and 5 use it directly, and 1, 4 or any other category give 0.
  */
 public static int getEffectiveValue(int kind)
	{
	int effectiveValue = 0;

	 int category = getCategory( kind );
	 int value = getValue( kind );

	 switch ( category ) {
	 case 0:
	     // random value between three quarters of the value and the value
	     effectiveValue = nextRandomScaled( value - value / 4 * 3 ) + value / 4 * 3;
	     break;
	 case 1:
	     effectiveValue = 0;
	     break;
	 case 2:
	 // fallthrough
	 case 3:
	 // fallthrough
	 case 5:
	     effectiveValue = value;
	     break;
	 }

	 return effectiveValue;
	}

	/**
	 * Returns the first kind with category 4 whose value byte equals value. When nothing matches
	 * it returns 0, the same as a match at kind 0.
	 */
	public static int findIndexByValue(int value)
	{
	int kind = 0;

	for( int i = 0; i < itemKindCount; i++ )
	{
        if (getCategory(i) != 4) continue;
        if (getValue(i) == value)
        {
	    kind = i;
	    break;
        }
	}
	return kind;
	}


	/**
	 * Draws only kinds drawn on the map, on a tile marked in objectMask, using frame byte 3 from
	 * sheet 0. Each elevation step raises the frame 7 pixels, so elevation 2 draws 14 pixels higher.
	 */
	public static void drawOverlays( Graphics g, int tileX, int tileY, int x, int y ) {
	// check visibility
	    if (isObjectTile( tileX, tileY ) )	{
			for( int o = 0; o < mapObjects.size(); o++ ) {
				final Panel obj = (Panel)mapObjects.elementAt( o );
				if( !isDrawnOnMap(obj.kind) ) continue;			
					if (  obj.tileX == tileX && obj.tileY == tileY ) {
						ResourceLoader.sprites[ 0 ].drawFrame( g, itemKinds[ obj.kind * 15 + 3 ], x, y - obj.elevation * 7  );
					}
			 }
		}	
	}

	/**
	 * The frame drawn is byte 2 times 4 plus frame, so byte 2 equal to 3 with frame = 1 draws frame
	 * 13 of sheet 1. Out-of-range ids and a byte 2 of -1 draw nothing.
	 */
	public static void drawSpriteAt(Graphics g, int id, int frame, int tilePosX, int tilePosY) {
	     if (id < 0 || id > itemKindCount - 1 || itemKinds[id * 15 + 2] == -1) return;
	ResourceLoader.sprites[ 1 ].drawFrame( g, itemKinds[id * 15 + 2] * 4 + frame, tilePosX, tilePosY );
	}
	/**
	 * Draws frame byte 1 from sheet 2, with the same range and -1 guard as drawSpriteAt.
	 */
	public static void drawItemIcon(Graphics g, int kind, int tilePosX, int tilePosY) {
	    if (kind < 0 || kind > itemKindCount - 1 || itemKinds[kind * 15 + 1] == -1) return;
	    ResourceLoader.sprites[ 2 ].drawFrame( g, itemKinds[kind * 15 + 1], tilePosX, tilePosY );
	}


	/**
	 * Centres the view on tile (0,0) with no offset and creates a 256 by 208 buffer in slot 0, the
	 * area redrawView fills. The arrays must already exist.
	 */
	public static void initBuffers() {
	    viewTileX = 0;
		viewTileY = 0;
		viewOffsetX = 0;
		viewOffsetY = 0;

	// Create the drawing buffer
		images[0] = Image.createImage( 8 * 32, 13 * 16 );
	
		graphicsBuffers[0] = images[0].getGraphics();
	
		bufferIndex = 0;
		viewSize = 21;
	}


	public static void releaseBuffers() {
		for( int i = 0; i < 2; i++ ) {
			images[i] = null;
			graphicsBuffers[i] = null;
		}
	}


	/**
	 * Keeps the centre tile and offsets, switches to buffer 0 and repaints it completely.
	 */
	public static void recenterView() {
		bufferIndex = 0;
		Panel.redrawView();
	}
	/**
	 * Converts in place. Each coordinate's difference from the centre tile, plus 10, gives dx and
	 * dy. x then follows dx-dy at 16 pixels per step, and y follows dx+dy at 8. The centre tile
	 * gives dx = dy = 10, so x = 128 + viewOffsetX and y = 160 - 64 + 8 - elevation + viewOffsetY =
	 * 104 - elevation + viewOffsetY.
	 */
	public static void toScreenCoords( int[] coords, int elevation ) {
		final int dx = ( coords[ 0 ] - viewTileX + viewSize / 2 );
		final int dy = ( coords[ 1 ] - viewTileY + viewSize / 2 );
		final int x = ( dx - dy ) * 32 / 2  ;
		final int y = ( ( dx + dy ) * 16 / 2 )  ;
		
		coords[ 0 ] = x + 4 * 32 + viewOffsetX;
		coords[ 1 ] = y - 32 * 2 + ( 8 ) - elevation  + viewOffsetY;

	}


	/**
	* Transforms screen coordinates back to tile coordinates
	* @param    coords the x and y coordinates
	* @param    elevation elevation above ground
	*/
	public static void toTileCoords( int[] coords, int elevation ) {
		// Works in hundredths so the divisions keep precision. With zero offsets and elevation,
		// pixel (128, 104) gives x = 6400 and y = 10400. Tile x is then (100*viewTileX + 1050 -
		// 1050 + 50)/100 = viewTileX and tile y is (100*viewTileY + 250 - 1050 + 800 + 50)/100 =
		// viewTileY, which is the centre tile.
		final int off = ( viewSize & 1 ) > 0 ? 25 * 2 : 0;
		final int x = ( ( coords[ 0 ] - viewOffsetX ) * 100 / 2 );
		final int y = ( ( coords[ 1 ] - viewOffsetY ) * 100 );
		final int h = elevation * 100;
		coords[ 0 ] = ( viewTileX * 100 + ( y + h + x ) / 16 - viewSize * 100 / 2 + off ) / 100;
		coords[ 1 ] = ( viewTileY * 100 + ( y + h - x ) / 16 - viewSize * 100 / 2 + 800 + off ) / 100;
	}


	/**
	 * Tests only the tile's ground position, at elevation 0, against buffer bounds 32 to 208
	 * across and 16 to 208 down.
	 */
	public static boolean isOnScreen( int x, int y ) {
		screenPoint[ 0 ] = x;
		screenPoint[ 1 ] = y;
		Panel.toScreenCoords( screenPoint, 0 );
		// out of screen range?
		if (screenPoint[ 0 ] < 32 | screenPoint[ 0 ] > 208 | screenPoint[ 1 ] < 16 | screenPoint[ 1 ] > 208 )
			return false;
		else
			return true;
	}


// Draws the current buffer
	public static synchronized void paintBuffer(Graphics g) {
			// Drawing at (-32,-16) hides the left and top margins, which match the largest offsets
			// scrollBy keeps. The class lock is shared with panView and panViewSmooth, so a blit
			// cannot run in the middle of a pan started through them.
			g.drawImage( images[ bufferIndex ], -32, -16, Graphics.TOP | Graphics.LEFT );
	}


	/**
	 * Redraws only when the centre tile actually changes, and discards any pixel offset.
	 */
	public static void setView(int tileX, int tileY) {
		if( viewTileX != tileX | viewTileY != tileY ) {
		    viewTileX = tileX;
			viewTileY = tileY;
			
			viewOffsetX = 0;
			viewOffsetY = 0;
			
			Panel.redrawView();
		}
	}


	/**
	 * Any level other than 0, 1 or 2 leaves both the pan step and scaleDivisor unchanged.
	 */
	public static void setZoom(int zoomLevel) {
		int newValue;

		switch( zoomLevel ) {
		case 0:
			newValue = 16;
			panStep = 16;
			break;
		case 1:
			newValue = 12;
			panStep = 12;
			break;
		case 2:
			newValue = 8;
			panStep = 8;
			break;
		default:
			return;
		}
		
		scaleDivisor = newValue;
	}


	/**
	 * Directions 4 to 7 become a single scrollBy of panStep pixels; other directions do
	 * nothing.
	 */
	public static synchronized void panView(int direction) {
		int dx = 0;
		int dy = 0;
		
		switch( direction ) {
		case 4: // UP
			dx = 0;
			dy = -panStep;
			break;
		case 5: // RIGHT
			dx = panStep;
			dy = 0;
			break;
		case 6: // DOWN
			dx = 0;
			dy = panStep;
			break;
		case 7: // LEFT
			dx = -panStep;
			dy = 0;
			break;
		default:
			return;
		}
		Panel.scrollBy(dx, dy);
	}


	/**
	 * Each direction becomes two scrollBy calls, and each call is checked against the borders on
	 * its own. With panStep 16, direction 4 scrolls (0,-8) and then (-16,0).
	 */
	public static synchronized void panViewSmooth(int direction)
	{
	    int dx = 0;
	    int dy = 0;

	    switch( direction ) {
		case 4: // UP
			Panel.scrollBy(0, -panStep / 2);
			dx =  -panStep;
			dy =  0;
			break;
		case 5: // RIGHT
			Panel.scrollBy(panStep, 0);
			dx =  0;
			dy =  -panStep / 2;
			break;
		case 6: // DOWN
			Panel.scrollBy(0, panStep / 2);
			dx =  panStep;
			dy =  0;
			break;
		case 7: // LEFT
			Panel.scrollBy(-panStep, 0);
			dx =  0;
			dy =  panStep / 2;
			break;
		default:
			return;
		}
	    Panel.scrollBy(dx, dy);
	}


	/**
	 * Positive dx or dy moves the image right or down. needsRepaint is set even when the move is
	 * refused. The eight tests refuse a move, chosen by the signs of dx and dy, when the centre
	 * tile already sits on the map edge that move would cross.
	 */
	public static void scrollBy(int dx, int dy) {
		int dxFinal = dx, dyFinal = dy;

		GameCanvas.needsRepaint = true;
		
		if( dy == 0 & dx == 0 )
			return;
		
		// stop at the map borders
		if( dy == 0 & dx < 0 & ( viewTileX == mapWidth - 1 | viewTileY == 0 ) )
			return;
		
		if( dy == 0 & dx > 0 & ( viewTileX == 0 | viewTileY == mapHeight - 1 ) )
			return;
		
		if( dy > 0 & dx == 0 & ( viewTileX == 0 | viewTileY == 0 ) )
			return;
		
		if( dy < 0 & dx == 0 & ( viewTileX == mapWidth - 1 | viewTileY == mapHeight - 1 ) )
			return;
		
		if( dy > 0 & dx > 0 & viewTileX == 0 )
			return;
		
		if( dy > 0 & dx <0 & viewTileY == 0 )
			return;
		
		if( dy < 0 & dx > 0 & viewTileY == mapHeight - 1 )
			return;
			
		if( dy < 0 & dx < 0 & viewTileX == mapWidth - 1 )
			return;
		
		// too far for shifting the buffer: jump and redraw the whole view
			if( abs( dx ) > 32 | abs( dy ) > 16 ) {
			int newX = (-dy - dx / 2) / 16;
			int newY = (-dy + dx / 2) / 16;
			viewTileX += newX;
			viewTileY += newY;
			
			viewOffsetX = 0;
			viewOffsetY = 0;
			
			Panel.redrawView();
			return;
		}
		// A move that would push an offset past one tile is split. The first copy reaches the tile
		// edge exactly, and the rest is kept in edgeCopyDX or edgeCopyDY. With viewOffsetX 20 and dx
		// 16, dxFinal is 12 and edgeCopyDX is 4.
		int edgeCopyDX = 0;
		int edgeCopyDY = 0;

			if( viewOffsetX + dx > 32 ) {
			edgeCopyDX = viewOffsetX + dx - 32;
			dxFinal = 32 - viewOffsetX;
			}
			else if( viewOffsetX + dx < -32 ) {
			edgeCopyDX = viewOffsetX + dx + 32;
			dxFinal = -32 - viewOffsetX;
			}
		
			if( viewOffsetY + dy > 16 ) {
			edgeCopyDY = viewOffsetY + dy - 16;
			dyFinal = 16 - viewOffsetY;
			}
			else if( viewOffsetY + dy < -16 ) {
			edgeCopyDY = viewOffsetY + dy + 16;
			dyFinal = -16 - viewOffsetY;
			}
			
	    // Shift the screen contents
		graphicsBuffers[ bufferIndex ].copyArea( 0, 0, 8 * 32, 13 * 16, dxFinal, dyFinal, Graphics.TOP | Graphics.LEFT );

		viewOffsetX += dxFinal;
		viewOffsetY += dyFinal;

	// Move the view by a tile when a horizontal edge is reached
		if( viewOffsetX >= 32 ) {
			// Offset +32 shows the same picture as tile (x-1, y+1) with offset 0, because that
			// change raises dx-dy by 2, which is 32 pixels. In the example, viewOffsetX reaches 32,
			// the centre moves and viewOffsetX resets before the remaining 4 pixels are applied.
			viewTileX -= 1;
			viewTileY += 1;

			viewOffsetX = 0;

			Panel.redrawEdge( 2 );
		}
		else if( viewOffsetX <= -32 ) {
			viewTileX += 1;
			viewTileY -= 1;

			viewOffsetX = 0;

			Panel.redrawEdge( 8 );
		}
		else if( ( viewOffsetX == 0 | ( viewOffsetX - dxFinal < 0 ) & ( viewOffsetX > 0 ) ) & ( dxFinal > 0 ) ) {
			// Without a tile change, the left strip is still repainted when a rightward move lands
			// on zero or crosses it from a negative offset.
			Panel.redrawEdge( 2 );
		}
		else if( ( viewOffsetX == 0 | ( viewOffsetX - dxFinal > 0 ) & ( viewOffsetX < 0 ) ) & ( dxFinal < 0 ) ) {
			Panel.redrawEdge( 8 );
		}
		
		// Move the view by a tile when a vertical edge is reached
			if( viewOffsetY >= 16 ) {
			// Vertically the equivalent tile is (x-1, y-1), which raises dx+dy by 2 and so y by 16
			// pixels.
			viewTileX -= 1;
			viewTileY -= 1;

			viewOffsetY = 0;

			Panel.redrawEdge( 0 );
		}
		else if( viewOffsetY <= -16 ) {
			viewTileX += 1;
			viewTileY += 1;

			viewOffsetY = 0;

			Panel.redrawEdge( 4 );
		}
		else if( ( ( viewOffsetY == 0 ) | ( ( viewOffsetY - dyFinal ) < 0 ) & ( viewOffsetY > 0 ) ) & ( dyFinal > 0 ) ) {
			Panel.redrawEdge( 0 );
		}
		else if( ( ( viewOffsetY == 0 ) | ( ( viewOffsetY - dyFinal ) > 0 ) & ( viewOffsetY < 0 ) ) & ( dyFinal < 0 ) ) {
			Panel.redrawEdge( 4 );
		}

		// The remainder is moved by a second copy and becomes the new offset, measured from the
		// re-centred tile.
		if( edgeCopyDX != 0 | edgeCopyDY != 0 )
			{
			graphicsBuffers[ bufferIndex ].copyArea(0, 0, 8 * 32, 13 * 16, edgeCopyDX, edgeCopyDY, Graphics.TOP | Graphics.LEFT);
			}

		if( edgeCopyDX != 0 )
			viewOffsetX = edgeCopyDX;
		if( edgeCopyDY != 0 )
			viewOffsetY = edgeCopyDY;
	}


	/**
	Redraws the strip of the map uncovered by scrolling
	@param direction direction for drawing
	*/
	public static void redrawEdge(int direction) {
		// With zero offsets, case 0 gives the 288 by 16 top row at (0,0). Case 2 gives the 32 by
		// 240 left column at (0,0). Case 4 gives the bottom row at y = 192, and case 8 gives the
		// 32 by 224 right column at x = 224.
		int tileX = 0; 
		int tileY = 0;
		int w, h;
		
		switch( direction ) {
		case 0:
			w = 9;
			h = 1;
			tileY = 8;
			break;
		case 2:
			w = 1;
			h = 15;
	
			tileY = 8;
			break;
		case 4:
			w = 9;
			h = 1;
			tileX = 12;
			tileY = 20;
			break;
		case 8:
			w = 1;
			h = 14;

			tileX = 7;
			tileY = 1;
			break;
		default:
			return;
		}

		Panel.drawMap( tileX, tileY, w, h );
	}


	/**
	Redraws the whole map.
	*/
	public static void redrawView() {
		// View tile (0,8) maps to pixel (0,0) with zero offsets, and 8 by 13 tiles cover the whole
		// 256 by 208 buffer.
		GameCanvas.needsRepaint = true;
		Panel.drawMap( 0, 8, 8, 13 );
	}


	/**
	Redraws the map area around the given tile; the mode selects the size of the area and the drawing direction
	*/
	public static void redrawAround(int x, int y, int mode) {
		// Converts a map tile to view-tile coordinates, where the centre tile becomes (10,10),
		// then steps back by dx, dy to frame a w by h area. Modes -1 and 20 leave flipped
		// unchanged, and an unlisted mode draws a zero-sized area.
		int w = 0, h = 0, dx = 0, dy = 0;

		GameCanvas.needsRepaint = true;

		switch ( mode ) {
			case 1:
				dx = 4;
				dy = 1;
				w = 2; 
				h = 4;
				flipped = false;
				break;
			case 2:
				dx = 4;
				dy = 1;
				w = 2; 
				h = 4;
				flipped = true;
				break;
			case 0:
				dx = 3;
				dy = 2;
				w = 2; 
				h = 4;
				flipped = true;
				break;
			case 3:
				dx = 3;
				dy = 2;
				w = 2; 
				h = 4;
				flipped = false;
				break;
			case -1:
				dx = 3;
				dy = 2;
				w = 1; 
				h = 4;
				break;
			case 20:
				dx = 4;
				dy = 2;
				w = 2; 
				h = 5;
				break;
		}

		Panel.drawMap( x - viewTileX + viewSize / 2 - dx, y - viewTileY + viewSize / 2 - dy, w, h );
	}


	/**
	Paints and redraws the specified map area.
	Should be called always on buffer.
	@param tileX top-left tile coordinate
	@param tileY top-left tile coordinate
	@param w width of the area in tiles
	@param h height of the area in tiles
	*/
    public static void drawMap(int tileX, int tileY, int w, int h) {
		// save clipping area
			final int clipX = graphicsBuffers[ bufferIndex ].getClipX();
			// The caller's clip is saved so that drawing can be limited to the area and the clip
			// restored afterwards.
			final int clipY = graphicsBuffers[ bufferIndex ].getClipY();
			final int clipHeight = graphicsBuffers[ bufferIndex ].getClipHeight();
			final int clipWidth = graphicsBuffers[ bufferIndex ].getClipWidth();
		
		// calculate the screen position of the drawn area
			final int x = (tileX - tileY) * 32 / 2 + 128 + viewOffsetX;
			final int y = (tileX + tileY) * 16 / 2 - 64 + viewOffsetY;
		
		// calculate position of initial drawing position in tile space
			final int mapX = tileX + viewTileX - viewSize / 2;
			// For redrawView's (0,8), mapX is viewTileX-10 and mapY is viewTileY-2; firstTileY then
			// drops w more, giving viewTileY-10 for w = 8.
			final int mapY = tileY + viewTileY - viewSize / 2;

		// calculate the pixel size of the drawn area
			final int areaWidth = w * 32;
			final int areaHeight = h * 16;

		// update map coordinates
			final int firstTileX = mapX;
			final int firstTileY = mapY - w;

		// calculate the start tile offsets in pixels
			final int tileOffsetX = x + areaWidth / 2;
			
            // From the area's top corner, i walks one diagonal and j the other, each step moving
            // 16 pixels across and 8 down. Cells outside the rectangle are culled. For redrawView,
            // cell (i,j) sits at (128+16i-16j, -64+8i+8j) and shows map tile (viewTileX-10+i,
            // viewTileY-10+j).
            final int tileOffsetY = y - w * 16 / 2;

		// calculate the  size of the largest diagonal
		final int diagonalSize = w + h + 2;
			
/*
			FIRST FLOOR
 */

		// fill this area with background
			graphicsBuffers[ bufferIndex ].setClip( x, y, areaWidth, areaHeight );
			// Cells that draw nothing stay black.
			graphicsBuffers[ bufferIndex ].setColor( 0x000000 );
			graphicsBuffers[ bufferIndex ].fillRect( x, y, areaWidth, areaHeight );
		
		// draw tiles
			for( int i = 0; i < diagonalSize; i++ ) {
			int rowsY = tileOffsetY + 8 * i;
			int rowX;
			
            if ( Panel.flipped ) rowX = tileOffsetX - 16 * i;
            else			     rowX = tileOffsetX + 16 * i;

			for( int j = 0; j < diagonalSize; j++, rowsY += 8, rowX = Panel.flipped ? rowX + 16 : rowX - 16 ) {
		// cull out not visible tiles
				if( rowX < x || rowsY < y - 8 || rowX > x + areaWidth || rowsY >= y + areaHeight + 32 )
					continue;

					if ( Panel.flipped ) Panel.drawEntity( graphicsBuffers[bufferIndex],
					 rowX, rowsY, j + firstTileX, i + firstTileY );
					else Panel.drawEntity( graphicsBuffers[bufferIndex],
					 rowX, rowsY, i + firstTileX, j + firstTileY );
			}
		}

/*
	SECOND FLOOR
*/

		// draw tiles
		for( int i = 0; i < diagonalSize; i++ ) {
			// This pass starts only after layer 0 of every cell is painted, so layers 1 to 4,
			// overlays and later items lie above layer 0 of all neighbouring tiles in the area.
			int rowsY = tileOffsetY + 8 * i;
			int rowX;
			
			if ( Panel.flipped ) rowX = tileOffsetX - 16 * i;
			else			     rowX = tileOffsetX + 16 * i;
			for( int j = 0; j < diagonalSize; j++, rowsY += 8, rowX = Panel.flipped ? rowX + 16 : rowX - 16 ) {
		// cull out not visible tiles
			if( rowX < x || rowsY < y - 8 || rowX > x + areaWidth || rowsY >= y + areaHeight + 32 )
					continue;
					if ( Panel.flipped ) Panel.drawEntityFull( graphicsBuffers[bufferIndex],
					 rowX, rowsY, j + firstTileX, i + firstTileY );
					else Panel.drawEntityFull( graphicsBuffers[bufferIndex],
					 rowX, rowsY, i + firstTileX, j + firstTileY );
			}
		}

		// restore clipping area
			graphicsBuffers[ bufferIndex ].setClip( clipX, clipY, clipWidth, clipHeight );
    }

    /**
     * Moves from the cell anchor to the sprite's top-left by 16 left and 28 up, then paints layer
     * 0 and paintShadow in that order.
     */
    public static void drawEntity( Graphics g, int x, int y, int tileX, int tileY ) {
    	// adjust coordinates
		x -= 16;
		y -= 28;

        drawTile( g, tileX, tileY, x, y, 0 );
		paintShadow( g, tileX, tileY, x, y );
    }
	
	/**
	Paints the upper layers of a tile
	*/
    public static void drawEntityFull( Graphics g, int x, int y, int tileX, int tileY ) {
    	// adjust coordinates
		x -= 16;
		// Uses the same anchor shift as drawEntity. Each later call paints over the earlier ones.
		y -= 28;
		
			drawTile( g, tileX, tileY, x, y, 1 );
            drawTile( g, tileX, tileY, x, y, 2 );
            drawTile( g, tileX, tileY, x, y, 3 );
            drawTile( g, tileX, tileY, x, y, 4 );

         // Overlays
            Panel.drawOverlays( g, tileX, tileY, x, y );

            paintCell( g, tileX, tileY, x, y );
			
			paintProjectile(g, tileX, tileY, x, y);
	}

// Interface

	public static void initKeypad()
	{ 
	    // Sheet 10 must be loaded first. If frame 5 is 10 pixels wide, frame 0 is 40 and frame 7
	    // is 8, then displayWidth is 120, boxWidth is 144 and innerX is 12, which centres the strip.
	    keypadSheet = ResourceLoader.sprites[ 10 ];

		// Determine the dot size
		dotWidth = keypadSheet.getFrameWidth( 5 );
		dotHeight = keypadSheet.getFrameHeight( 5 );

        colSpacing = keypadSheet.getFrameWidth( 0 );
        rowSpacing = keypadSheet.getFrameHeight( 0 );

		displayHeight = (dotHeight) * 9;
		displayWidth = (dotWidth) * 12;
		
        boxWidth = 3 * colSpacing + 3 * keypadSheet.getFrameWidth( 7 );
        boxHeight = 4 * rowSpacing + 3 * keypadSheet.getFrameHeight( 7 );

        boxHeight += keypadSheet.getFrameHeight( 7 )/2;

		boxHeight += displayHeight;

		keyGridX = keypadSheet.getFrameWidth( 7 ) + keypadSheet.getFrameWidth( 7 )/2;
		keyGridY = displayHeight + 2 *  keypadSheet.getFrameHeight( 7 );
        
        innerX = (boxWidth - displayWidth) / 2;
        innerY = keypadSheet.getFrameHeight( 7 ) + keypadSheet.getFrameHeight( 7 )/2;
	}

// Draws one dot of the display
	public static void drawDot(Graphics g, int x, int y, boolean yellow)
	{
	// Frame 5 is drawn when yellow is true, and frame 6 otherwise.
	int frame = 5;
	if ( !yellow ) frame++;
    keypadSheet.drawFrame( g, frame, x, y );
	}


  /*
   * Draws and drives several game screens from shared static state. There is a 0–9 keypad whose
   * dot-matrix counter scrolls one digit at a time toward a target, and a two-panel curtain that
   * slides open after showing a progress bar. Instances are bevelled windows with an optional title
   * tab, and item and equipment menus act on the entry returned by get(activeIndex). The keypad
   * needs setTarget or selectKey before advanceCursor is called each tick. The menus need
   * openItemMenu or openEquipMenu to set screenMode, itemWindow and the cursors before
   * confirmItemMenu or confirmEquipMenu, and closeMenu to clear them.
   */


	/**
	 * Set by setTarget and cleared by selectKey; only while it is set can advanceCursor move
	 * animCounter and isAtTarget return true.
	 */
	public static boolean hasTarget;

	/**
	 * Holds row * 8 + phase; updateCursorPosition splits it into cursorRow and animPhase, and
	 * drawCursorAt uses it directly as the first bitmap row, so each value owns an eight-row
	 * block.
	 */
	public static int animCounter;
	/**
	 * +1 when counting up, -1 when counting down, 0 after a key is picked; drawCursor chooses its
	 * glyph from the sign.
	 */
	public static int cursorDirection;
	public static int cursorRow;
	/**
	 * Row at which the counter stops, compared with cursorRow in isAtTarget.
	 */
	public static int targetRow;

	public static int selectedKey;
	/**
	 * Width of each sliding panel; 88 is half the 176-pixel width, so both panels together cover
	 * the screen.
	 */
	public static int slideWidth;







	/**
	 * Cycles 20 down to 1; drawKeypad shows the selected key's highlight frame while it is above
	 * 10, half of each cycle.
	 */
	public static int blinkTimer;

	public static boolean slideActive;



	public static StringBuffer text;

	/**
	 * Cycles 4 down to 1; advanceCursor steps only when it reads 4, so one step every fourth tick.
	 */
	public static int stepTimer;
	/**
	 * Progress percentage for the bar in drawSlidingPanels, expected in 0..100.
	 */
	public static int loadProgress;


	public static short[] bitmap;

	public int windowX;

	public int cornerWidth;
	public Panel icons;
	public Panel titleFont;

	public int count;
	public int state;
	public int frame;
	public int direction;
	public int target;
	public int amount;
	public int extra;

	/**
	 * x becomes the left x (windowX), y the top y (kept in heldWeapon), width the width (capacity)
	 * and height the height (clipY). footer becomes flags, which picks the footer frame, and icon
	 * becomes cellWidth, a sprites[12] frame drawn above the top-right edge, negative for none.
	 * maxHealth becomes the title tab width, the title width plus 20.
	 */
	public Panel(int x, int y, int width, int height, String title, int footer, int icon) {
		// Each array gives one color per bevel line, index 0 being the outermost line.
		this.topColors = new int[] { 12756611,
				14667965, 4536360, 8349770 };
		this.bottomColors = new int[] { 4536360,
				14667965, 8349770, 12756611 };
		this.boxTopColors = new int[] { 10650719, 14667965, 4536360 };
		this.boxBottomColors = new int[] { 4536360, 14667965, 6837565 };
		this.tabTopColors = new int[] { 10650719, 14667965, 4536360 };
		this.tabBottomColors = new int[] { 0, 14667965, 10650719 };
		this.capacity = width;
		this.clipY = height;
		this.windowX = x;
		this.heldWeapon = y;
		this.icons = ResourceLoader.sprites[11];
		this.cornerWidth = this.icons.getFrameWidth(0);
		this.cornerHeight = this.icons.getFrameHeight(0);
		this.bodyFont = ResourceLoader.bitmapFonts[1];
		this.titleText = title;
		this.titleFont = ResourceLoader.bitmapFonts[0];
		this.maxHealth = (this.titleFont.stringWidth(this.titleText) + 20);
		this.flags = footer;
		this.cellWidth = icon;
	}





	public int[] boxBottomColors;

	public int[] tabTopColors;

	public int[] tabBottomColors;

	public static final int SCREEN_MENU = 0;
	public static final int SCREEN_ITEMS = 1;
	public static final int SCREEN_EQUIP = 2;

	public static final int CAT_WEAPON = 0;
	public static final int CAT_INVENTORY = 1;
	public static final int CAT_ARMOR = 2;

	public static int screenMode;

	public static int activeTab;

	public static int[] groundObjects;
	public static int groundCount;

	public static Vector itemList;

	public static int scrollTopA;

	/**
	 * cursorRowA plus scrollTopA indexes groundObjects (CAT_WEAPON tab); cursorRowB plus
	 * scrollTopB indexes itemList (CAT_INVENTORY tab).
	 */
	public static int cursorRowA;
	public static int cursorRowB;

	public static int scrollTopB;

	public static Panel font;
	public static Panel itemWindow;

	// Draws seven rows of a dot-matrix glyph, one dot for each bit from 8 up to 128.
	public static void drawBitmap(Graphics g, int x, int y, int bitmapIndex) {
		// bitmapIndex is the first bitmap row; seven rows are drawn dotHeight apart, and five
		// columns (bits 8, 16, 32, 64, 128) are drawn dotWidth apart.
		int mask = 8;
		int bitmapRow = bitmapIndex;
		for (int i = 0; i++ < 7;) {
			int dotX = x;
			// Rows past the end of bitmap read as 0, so the glyph's tail is drawn blank instead of
			// failing.
			short line = bitmapRow >= 0 && bitmapRow >= bitmap.length ? 0 : bitmap[bitmapRow];
			for (mask = 8; mask != 256; mask <<= 1) {
				drawDot(g, dotX, y, ((line & mask) != 0));
				dotX += dotWidth;
			}
			y += dotHeight;
			bitmapRow++;
		}
	}

	public static void drawCursor(Graphics g, int x, int y) {
		// shift is animPhase for phases 0 and 1 and 0 otherwise, so the arrow glyph starts one row
		// earlier (up) or later (down) for one step; e.g. phase 1 counting up reads from row 79.
		if (cursorDirection > 0) {
			int shift = 0;
			if (animPhase < 2) {
				shift = animPhase < 2 ? animPhase : 4 - animPhase;
			}
			drawBitmap(g, x, y, 80 - shift);
		} else if (cursorDirection < 0) {
			int shift = 0;
			if (animPhase < 2) {
				shift = animPhase < 2 ? animPhase : 4 - animPhase;
			}
			drawBitmap(g, x, y, 88 + shift);
		} else {
			drawBitmap(g, x, y, 96);
		}
	}

	public static void drawCursorAt(Graphics g, int x, int y) {
		// Because animCounter advances two rows per step, the digit scrolls vertically; e.g. 26
		// shows the glyph of value 3 starting two rows down.
		drawBitmap(g, x, y, animCounter);
	}

	public static synchronized void setTarget(int current, int target) {
		// stepTimer is reset after updateCursorPosition so the very next advanceCursor moves. When
		// target equals current, the direction is -1, but isAtTarget is already true. Example:
		// setTarget(2, 5) runs the counter 16, 18, ... 40 and stops at row 5, phase 0.
		animCounter = 8 * current;
		targetRow = target;
		cursorDirection = target > current ? 1 : -1;
		hasTarget = true;
		updateCursorPosition();
		blinkTimer = 20;
		stepTimer = 4;
	}

	public static void retargetCursor() {
		// Animates from one past GameCore.currentLevel to the selected key, unless they already
		// match.
		if (GameCore.currentLevel + 1 != selectedKey) {
			setTarget(GameCore.currentLevel + 1, selectedKey);
		}
	}

	public static synchronized void selectKey(int key) {
		// Locked keys are ignored, so every caller may pass a candidate without checking it.
		if (!GameCore.isUnlocked(key))
			return;
		animCounter = 8 * (GameCore.currentLevel + 1);
		targetRow = GameCore.currentLevel + 1;
		cursorDirection = 0;
		hasTarget = false;
		updateCursorPosition();
		blinkTimer = 20;
		selectedKey = key;
	}

	public static int getSelected() {
		return selectedKey;
	}

	public static void selectPrevious() {
		int candidate = selectedKey;
		// stops one below the first unlocked key found at or below the current one
		while (candidate >= 1) {
			int key = candidate;
			candidate = key - 1;
			if (GameCore.isUnlocked(key))
				break;
		}
		// Key 0 is never reached here; e.g. from key 5 this tries key 4, and nothing changes if
		// 4 is locked.
		if (candidate >= 1) {
			selectKey(candidate);
		}
	}

	public static void selectNext() {
		int candidate = selectedKey;
		// The post-increment tests the current key first, so when it is unlocked the candidate is
		// the next key; from key 9 the candidate becomes 10 and nothing is selected.
		while (candidate <= 9 && !GameCore.isUnlocked(candidate++))
			;
		if (candidate <= 9) {
			selectKey(candidate);
		}
	}

	/**
	 * The keys form a 3x3 grid of 1–9 with 0 below 8, so moving up subtracts 3 and 0 jumps to 8.
	 * From 7 this tries 4, then 1; if neither is unlocked, the selection stays put.
	 */
	public static void selectPreviousRow() {
		int key = selectedKey;
		if (key != 0) {
			do {
				key -= 3;
				if (key >= 1 && GameCore.isUnlocked(key))
					break;
			} while (key >= 1);
			if (key < 1)
				return;
		} else {
			key = 8;
		}
		selectKey(key);
	}

	public static void selectNextRow() {
		int key = selectedKey;
		// Moving down adds 3 and 8 jumps to 0; e.g. from 2 it tries 5, then 8, and from 7 it
		// reaches 10 and returns.
		if (key != 8) {
			do {
				key += 3;
				if (key <= 9 && GameCore.isUnlocked(key))
					break;
			} while (key <= 9);
			if (key > 9)
				return;
		} else {
			key = 0;
		}
		selectKey(key);
	}

	public static boolean isAtTarget() {
		if (hasTarget) {
			return (cursorRow == targetRow) & (animPhase == 0);
		}
		return false;
	}

	public static synchronized void advanceCursor() {
		// Steps of 2 from a multiple of 8 land exactly on the next multiple after four steps,
		// which is what lets isAtTarget see phase 0.
		if (!isAtTarget() & hasTarget & stepTimer == 4) {
			animCounter += cursorDirection * 2;
		}
		updateCursorPosition();
	}

	public static synchronized void updateCursorPosition() {
		cursorRow = animCounter / 8;
		animPhase = animCounter % 8;
		blinkTimer--;
		if (blinkTimer == 0) {
			blinkTimer = 20;
		}
		stepTimer--;
		if (stepTimer == 0) {
			stepTimer = 4;
		}
	}

	public static synchronized void drawCursorFrame(Graphics g, int x, int y) {
		drawCursor(g, x, y);
		// Each glyph is five dots wide, so the counter sits directly right of the direction arrow.
		drawCursorAt(g, x + 5 * dotWidth, y);
	}

	public static void drawKeypad(Graphics g) {
		GameCanvas.needsRepaint = true;
		// Centers the box on the 176x208 screen, shifted 10 pixels down; e.g. boxWidth 120 gives x
		// = 28.
		int x = (176 - boxWidth) / 2;
		int y = (208 - boxHeight) / 2 + 10;
		g.setColor(9479867);
		g.fillRect(x, y, boxWidth, boxHeight);
		g.setColor(13355979);
		g.drawLine(x + 1, y, x + boxWidth - 2, y);
		g.drawLine(x, y + 1, x, y + boxHeight - 2);
		g.setColor(3947580);
		g.drawLine(x + 1, y + boxHeight - 1, x + boxWidth - 2, y + boxHeight - 1);
		g.drawLine(x + boxWidth - 1, y + 1, x + boxWidth - 1, y + boxHeight - 2);
		keypadSheet.drawFrame(g, 7, x + 2, y + 2);
		keypadSheet.drawFrame(g, 8, x + boxWidth - keypadSheet.getFrameWidth(8) - 2, y + 2);
		keypadSheet.drawFrame(g, 8, x + 2, y + boxHeight - keypadSheet.getFrameHeight(7) - 2);
		keypadSheet.drawFrame(g, 7, x + boxWidth - keypadSheet.getFrameWidth(8) - 2, y + boxHeight
				- keypadSheet.getFrameHeight(7) - 2);
		// Keys 1–9 fill the grid row by row. The selected key blinks between frames 1 and 3, other
		// unlocked keys use frame 3 and locked keys frame 0.
		int key = 0;
		int keyY = y + keyGridY;
		for (int row = 0; row < 3; row++) {
			int keyX = x + keyGridX;
			for (int col = 0; col < 3; col++) {
				key = row * 3 + col + 1;
				if (key == selectedKey) {
					if (blinkTimer > 10) {
						keypadSheet.drawFrame(g, 1, keyX, keyY);
					} else {
						keypadSheet.drawFrame(g, 3, keyX, keyY);
					}
				} else if (GameCore.isUnlocked(key)) {
					keypadSheet.drawFrame(g, 3, keyX, keyY);
				} else {
					keypadSheet.drawFrame(g, 0, keyX, keyY);
				}
				// text is a shared StringBuffer reused for each key label.
				formatInt(key, text);
				ResourceLoader.bitmapFonts[0].drawString(g, keyX + 7, keyY + 5, text);
				keyX += colSpacing;
			}
			keyY += rowSpacing;
		}
		// Key 0 sits in the middle column under the grid, flanked by frames 2 and 4.
		int zeroX = x + keyGridX + colSpacing;
		keyY = y + keyGridY + rowSpacing * 3;
		if (selectedKey == 0) {
			if (blinkTimer > 10) {
				keypadSheet.drawFrame(g, 1, zeroX, keyY);
			} else {
				keypadSheet.drawFrame(g, 3, zeroX, keyY);
			}
		} else if (GameCore.isUnlocked(0)) {
			keypadSheet.drawFrame(g, 3, zeroX, keyY);
		} else {
			keypadSheet.drawFrame(g, 0, zeroX, keyY);
		}
		ResourceLoader.bitmapFonts[0].drawString(g, zeroX + 7, keyY + 5, "0");
		keypadSheet.drawFrame(g, 2, x + keyGridX, y + keyGridY + 3 * rowSpacing);
		keypadSheet.drawFrame(g, 4, x + keyGridX + colSpacing * 2, y + keyGridY + 3 * rowSpacing);
		// The display well is filled black with dark top/left and light bottom/right edges, the
		// reverse of the outer box, and the counter is inset one dot cell.
		g.setColor(0);
		g.fillRect(x + innerX, y + innerY, displayWidth, displayHeight);
		g.setColor(3947580);
		g.drawLine(x + innerX, y + innerY - 1, x + innerX + displayWidth - 1, y + innerY - 1);
		g.drawLine(x + innerX - 1, y + innerY, x + innerX - 1, y + innerY + displayHeight - 1);
		g.setColor(13355979);
		g.drawLine(x + innerX, y + innerY + displayHeight, x + innerX + displayWidth - 1, y + innerY
				+ displayHeight);
		g.drawLine(x + innerX + displayWidth, y + innerY, x + innerX + displayWidth, y + innerY + displayHeight - 1);
		drawCursorFrame(g, x + innerX + dotWidth, y + innerY + dotHeight);
	}

	public static void startSlide() {
		slideActive = true;
		// Starts fully closed, with both panels meeting at the center.
		slideWidth = 88;
	}

	public static void setProgress(int percent) {
		loadProgress = percent;
	}

	public static void drawSlidingPanels(Graphics g) {
		if (!slideActive) {
			return;
		}
		// The call that finds slideWidth at or below zero still draws once; the next call returns
		// at once.
		if (slideWidth <= 0) {
			slideActive = false;
		}
		GameCanvas.needsRepaint = true;
		g.setColor(10584926);
		g.fillRect(0, 0, slideWidth, 208);
		g.fillRect(176 - slideWidth, 0, slideWidth, 208);
		g.setColor(12040103);
		g.fillRect(slideWidth - 1, 0, 1, 208);
		g.fillRect(176 - slideWidth, 0, 1, 208);
		g.setColor(0);
		g.fillRect(slideWidth - 5, 0, 4, 208);
		g.fillRect(176 - slideWidth + 1, 0, 4, 208);
		g.setColor(13684944);
		g.fillRect(slideWidth - 7, 0, 2, 208);
		g.fillRect(176 - slideWidth + 5, 0, 2, 208);
		// The bar appears only while the panels are fully closed; its fill is
		// loadProgress * 156 / 100 pixels, e.g. 50 gives 78, and hsvToRgb receives -20 at 0% up
		// to 100 at 100%.
		if (slideWidth == 88) {
			int fontHeight = ResourceLoader.bitmapFonts[1].lineHeight();
			g.setColor(13283987);
			g.fillRect(10, 188, 156, fontHeight + 2);
			g.setColor(hsvToRgb((loadProgress * 120 / 100) - 20));
			g.fillRect(10, 188, (loadProgress * 156 / 100), fontHeight + 2);
			g.setColor(16777215);
			g.drawRect(10, 188, 156, fontHeight + 2);
			ResourceLoader.bitmapFonts[1].drawString(g, 88 - ResourceLoader.bitmapFonts[1].stringWidth(translate("g14")) / 2, 189,
					translate("g14"));
		}
		// Screen 14 holds the panels closed; otherwise they retract 5 pixels per call.
		if (GameCore.state != 14) {
			slideWidth -= 5;
		}
	}

	public void drawWindow(Graphics g) {
		int bodyY = this.heldWeapon;
		int bodyHeight = this.clipY;
		// The title tab starts 28 pixels right of the window's left edge, is 16 pixels tall and
		// maxHealth + 1 wide, and pushes the body down by 16.
		if (this.titleText != null & this.titleText != "") {
			int x = this.windowX + 5 + 18 + 5;
			g.setColor(9479867);
			g.fillRect(x, this.heldWeapon, this.maxHealth + 1, 16);
			for (int i = 0; i < 3; i++) {
				g.setColor(this.tabTopColors[i]);
				g.drawLine(x, this.heldWeapon + i, x + this.maxHealth, this.heldWeapon + i);
				g.setColor(this.tabBottomColors[i]);
				g.drawLine(x, (this.heldWeapon + 16) - i - 1, x + this.maxHealth, (this.heldWeapon + 16) - i - 1);
			}
			this.icons.drawFrame(g, 11, this.windowX + 5 , this.heldWeapon);
			this.icons.drawFrame(g, 12, (this.windowX + 5 + this.maxHealth + 18 + 5) + 1, this.heldWeapon);
			this.titleFont.drawString(g, (this.windowX + 5 + 18 + 5) + 10, this.heldWeapon + 3, this.titleText);
			bodyY = this.heldWeapon + 16;
			bodyHeight = this.clipY - 16;
		}
		// The icon's bottom sits 4 pixels above the body top, 5 pixels in from the right edge,
		// with sprites[11] frame 14 placed just left of it and above.
		if (this.cellWidth >= 0) {
			int x = this.windowX + this.capacity
					- ResourceLoader.sprites[12].getFrameWidth(this.cellWidth)
					- 5;
			this.icons.drawFrame(
					g,
					14,
					x
							- ResourceLoader.sprites[11]
									.getFrameWidth(14),
					bodyY
							- ResourceLoader.sprites[11]
									.getFrameHeight(14));
			ResourceLoader.sprites[12].drawFrame(
					g,
					this.cellWidth,
					x,
					bodyY
							- ResourceLoader.sprites[12]
									.getFrameHeight(this.cellWidth)
							- 4);
		}
		// The body occupies bodyHeight - 12 pixels, so its bottom edge is bodyY + bodyHeight - 12.
		// The fill is inset 4 pixels, under the four bevel lines.
		g.setColor(15719850); 
		g.fillRect(this.windowX + 4, bodyY + 4,
				this.capacity - 8, bodyHeight - 12 - 8); 
		this.icons.drawFrame(g, 0, this.windowX, bodyY); 
		this.icons.drawFrame(g, 1, this.windowX + this.capacity
				- this.cornerWidth, bodyY); 
		this.icons.drawFrame(g, 2, this.windowX, bodyY + bodyHeight - 12
				- this.cornerHeight); 
		this.icons.drawFrame(g, 3, this.windowX + this.capacity
				- this.cornerWidth, bodyY + bodyHeight - 12 - this.cornerHeight); 
		for (int y = 0; y < 4; y++) {
			g.setColor(this.topColors[y]);
			g.drawLine(this.windowX + this.cornerWidth, bodyY + y,
					(this.windowX + this.capacity) - this.cornerWidth, bodyY + y);
			g.drawLine(this.windowX + y, bodyY + this.cornerHeight,
					this.windowX + y, (bodyY - this.cornerHeight) + bodyHeight - 12);
			g.setColor(this.bottomColors[y]);
			g.drawLine(this.windowX + this.cornerWidth, (bodyY + bodyHeight - 12) - y - 1,
					(this.windowX + this.capacity) - this.cornerWidth,
					(bodyY + bodyHeight - 12) - y - 1);
			g.drawLine((this.windowX + this.capacity) - y - 1, bodyY
					+ this.cornerHeight,
					(this.windowX + this.capacity) - y - 1,
					(bodyY - this.cornerHeight) + bodyHeight - 12);
		}
		// Footer frame 4 or 13 is drawn at fixed x 75; any other flags value draws no footer.
		switch (this.flags) {
		case 0:
			this.icons.drawFrame(g, 4, 80 - 5, (bodyY + bodyHeight - 12) - 4); 
			break;
		case 1:
			this.icons.drawFrame(g, 13, 80 - 5,
					(bodyY + bodyHeight - 12) - 4);
			break;
		}
	}

	public void drawLabeledBox(Graphics g, int color, int x0, int y0, int w, int h, String captionKey) {
		g.setColor(color);
		if (captionKey != null)
			this.bodyFont.drawString(g, x0, y0,
					translate(captionKey));
		// The box starts below the caption line, the body font's descent plus 3 pixels down.
		y0 = y0 + this.bodyFont.lineHeight() + 3;
		g.fillRect(x0, y0, w, h);
		for (int i = 0; i < 3; i++) {
			int inset = 2 - i;
			g.setColor(this.boxTopColors[i]);
			g.drawLine(x0 + inset, y0 + i, x0 + w - 3, y0 + i);
			g.drawLine(x0 + i, y0, x0 + i, y0 + h - 3);
			g.setColor(this.boxBottomColors[i]);
			g.drawLine(x0, (y0 + h) - i - 1, (x0 + w) - 3, (y0 + h) - i - 1);
			g.drawLine((x0 + w) - i - 1, y0, (x0 + w) - i - 1, (y0 + h) - 3);
		}
		this.icons.drawFrame(g, 7, x0, y0);
		this.icons.drawFrame(g, 8, (x0 + w) - 3, y0);
		this.icons.drawFrame(g, 9, x0, (y0 + h) - 3);
		this.icons.drawFrame(g, 10, (x0 + w) - 3, (y0 + h) - 3);
	}

	/**
	 * Every field keeps its default value and all arguments are ignored.
	 */
	public Panel(int value1, int value2, int value3, int value4, int value5, int value6, int value7, int value8,
			int value9, int value10, int value11, int value12, int value13, int value14, int value15,
			int value16) {
	}

	public static void openItemMenu() {
		screenMode = SCREEN_ITEMS;
		font = ResourceLoader.bitmapFonts[1]; 
		// Window at (9, 30), 158x178, with footer frame 4 and no corner icon.
		itemWindow = new Panel(9, 30, 158, 178,
				translate("s18"), 0, -1);
		groundCount = findObjectsNear(
				groundObjects, get(activeIndex).tileX,
				get(activeIndex).posY);
		itemList = get(activeIndex).inventory;
		cursorRowB = 0;
		cursorRowA = 0;
		scrollTopA = 0;
		scrollTopB = 0;
		// Opens on the first non-empty list: groundObjects entries, then itemList, else -1 with no
		// tab active.
		activeTab = groundCount > 0 ? CAT_WEAPON
				: (itemList != null && itemList.size() > 0 ? CAT_INVENTORY : -1);
		refreshLabels();		
	}

	public static void openEquipMenu() {
		screenMode = SCREEN_EQUIP;
		font = ResourceLoader.bitmapFonts[1]; 
		itemWindow = new Panel(9, 30, 158, 178, translate("s1"),
				0, get(activeIndex).kind);
		groundCount = 0;
		itemList = get(activeIndex).inventory;
		cursorRowB = 0;
		scrollTopB = 0;
		// Priority is the entry's itemList, then the CAT_WEAPON row when heldWeapon >= 0, then the
		// CAT_ARMOR row when wornArmor >= 0.
		activeTab = itemList != null && itemList.size() > 0 ? CAT_INVENTORY : (get(activeIndex).heldWeapon >= 0 ? CAT_WEAPON : (get(activeIndex).wornArmor >= 0 ? CAT_ARMOR : -1));
		refreshLabels();
	}

	public static void closeMenu() {
		Panel unit = get(activeIndex);
		// When heldWeapon is -1 on leaving, the last index of the unit's inventory is passed to
		// equipWeapon.
		if (unit.heldWeapon == -1) {
			equipWeapon(activeIndex, unit.inventory.size() - 1);
		}
		screenMode = SCREEN_MENU;
		itemWindow = null;
		System.gc();
	}

	public static void confirmItemMenu() {
		switch (activeTab) {
		case CAT_WEAPON:
			// Storing needs both the GameCore permission and carrying room for the item's weight;
			// the sound plays only when soundVolume is 1.
			if (GameCore.canUse(activeIndex, 11)
					&& canCarry(activeIndex, getKind(groundObjects[cursorRowA + scrollTopA]))) {
				storeItem(activeIndex,
						groundObjects[cursorRowA + scrollTopA]);
				if (GameCore.soundVolume == 1) {
					playSound(6);
				}
			}
			break;
		case CAT_INVENTORY:
			if (GameCore.canUse(activeIndex, 12)) {
				dropItem(
						activeIndex, cursorRowB + scrollTopB);
				if (GameCore.soundVolume == 1) {
					playSound(5);
				}
			}
			break;
		}
		// The counts are re-read after the action because it may have shortened either list.
		groundCount = findObjectsNear(
				groundObjects, get(activeIndex).tileX,
				Panel.get(activeIndex).posY);
		itemList = get(activeIndex).inventory;
		switch (activeTab) {
		case CAT_WEAPON:
			if (groundCount == 0 & (itemList == null || itemList.size() == 0)) {
				activeTab = -1;
			} else if (groundCount == 0) {
				activeTab = CAT_INVENTORY;
				cursorRowA = 0;
				scrollTopA = 0;
			} else if (cursorRowA + scrollTopA >= groundCount) {
				cursorRowA--;
				if (cursorRowA < 0) {
					cursorRowA = 0;
					scrollTopA -= 1;
				}
			}
			break;
		case CAT_INVENTORY:
			if (itemList != null && itemList.size() == 0) {
				activeTab = groundCount == 0 ? -1 : CAT_WEAPON;
				cursorRowA = 0;
				scrollTopA = 0;
			} else if (cursorRowB + scrollTopB >= itemList
					.size()) {
				cursorRowB--;
				if (cursorRowB < 0) {
					cursorRowB = 0;
					scrollTopB -= 1;
				}
			}
			break;
		}
		refreshLabels();
	}

	public static void confirmEquipMenu() {
		int category = 0;
		switch (activeTab) {
		case CAT_WEAPON:
			if (GameCore.canUse(activeIndex, 12)) {
				unequipWeapon(
						activeIndex);
				if (GameCore.soundVolume == 1) {
					playSound(5);
				}
			}
			break;
		case CAT_INVENTORY:
			// getCategory on the selected item's capacity chooses the action; categories other
			// than 0, 1, 2, 3 and 5 do nothing.
			category = getCategory(((Panel) itemList
					.elementAt(scrollTopB + cursorRowB)).capacity);
			switch (category) {
			case 0:
				if (GameCore.canUse(activeIndex, 15)) {
					equipWeapon(activeIndex,
							cursorRowB + scrollTopB);
					if (GameCore.soundVolume == 1) {
						playSound(6);
					}
					// The action may shrink itemList, so the cursor is pulled back onto a valid
					// row.
					clampScroll();
				}
				break;
			case 1:
				// Category 1 acts only while isAmmoForWeapon holds; otherwise
				// GameCore.showMessage(13) runs instead.
				if (isAmmoForWeapon(
						activeIndex, cursorRowB + scrollTopB)) {
					if (GameCore.canUse(activeIndex, 19)) {
						drawFromStock(
								activeIndex, cursorRowB + scrollTopB);
						if (GameCore.soundVolume == 1) {
							playSound(4);
						}
						clampScroll();
					}
				} else {
					GameCore.showMessage(13);
				}
				break;
			case 2:
				if (GameCore.canUse(activeIndex, 18)) {
					equipArmor(activeIndex,
							cursorRowB + scrollTopB);
					if (GameCore.soundVolume == 1) {
						playSound(6);
					}
					clampScroll();
				}
				break;
			case 3:
				if (GameCore.canUse(activeIndex, 16)) {
					applyHealing(
							activeIndex, cursorRowB + scrollTopB);
					if (GameCore.soundVolume == 1) {
						playSound(14);
					}
					clampScroll();
				}
				break;
			case 5:
				if (GameCore.canUse(activeIndex, 17)) {
					applyBoost(activeIndex,
							cursorRowB + scrollTopB);
					if (GameCore.soundVolume == 1) {
						playSound(14);
					}
					clampScroll();
				}
				break;
			}
			break;
		case CAT_ARMOR:
			if (GameCore.canUse(activeIndex, 12)) {
				unequipArmor(activeIndex);
				if (GameCore.soundVolume == 1) {
					playSound(5);
				}
			}
			break;
		}
		itemList = get(activeIndex).inventory;
		// The tab is re-chosen with the same priority as openEquipMenu, while the cursorRowB and
		// scrollTopB positions are kept.
		activeTab = (itemList != null && itemList.size() > 0 ? CAT_INVENTORY 
				: (get(activeIndex).heldWeapon >= 0 ? CAT_WEAPON : (get(
						activeIndex).wornArmor >= 0 ? CAT_ARMOR : -1)));
		refreshLabels();		
	}

	public static void clampScroll() {
		if (cursorRowB + scrollTopB >= itemList.size()) {
			// The cursor is put on the fourth visible row pointing at the last item; e.g. 10 items
			// give scrollTopB 6. With fewer than four, e.g. 2 items, scrollTopB becomes 0 and
			// cursorRowB becomes 1; an empty list leaves cursorRowB at -1.
			cursorRowB = 3;
			scrollTopB = itemList.size() - cursorRowB - 1;
			if (scrollTopB < 0) {
				scrollTopB = 0;
				cursorRowB = itemList.size() - 1;
			}
		}
	}

	public static void enterGroundList() {
		// Refreshes the labels even when the tab does not change.
		if (groundCount != 0) {
			activeTab = CAT_WEAPON;
		}
		refreshLabels();
	}

	public static void enterInventoryList() {
		if (itemList != null && itemList.size() != 0) {
			activeTab = CAT_INVENTORY;
			refreshLabels();			
		}
	}

	public static boolean tryEnterWeaponSlot() {
		// The return value tells the caller whether the tab changed, so another target can be
		// tried.
		if (get(activeIndex).heldWeapon >= 0) {
			activeTab = CAT_WEAPON;
			refreshLabels();
			return true;
		}
		return false;
	}

	public static boolean tryEnterArmorSlot() {
		if (get(activeIndex).wornArmor >= 0) {
			activeTab = CAT_ARMOR;
			refreshLabels();
			return true;
		}
		return false;
	}


  /*
   * Runs a two-pane list screen and writes tagged records. scrollDown and scrollUp move a cursor and
   * a scroll offset for the active tab. refreshLabels then rebuilds the bottom-bar strings for the
   * selected entry, and paintScreen draws boxes, rows, arrows and details from the same static
   * state. Each list shows at most four rows: cursorRowA and cursorRowB hold the row inside that
   * window, while scrollTopA and scrollTopB hold the index of its first visible entry. screenMode
   * picks layout 1 or 2, and 0 draws nothing. The write methods send sequences of records through
   * requestBuffer.writeChunk, holding requestBuffer's lock and refilling one Panel per record.
   */

	
	
	
	
	
	
	



	
	
	
	

	
	
	
	
	
	
	

	
	
	
	
	










	

	public static String actionLabel;
	public static String footerText;

	public static StringBuffer actionNumberBuffer;

	public static StringBuffer itemNumberBuffer;
	
	public static String detailText;

	public static int defaultSpeed;
	
	public static Panel requestBuffer;
	
	public static byte[] sessionKey;
	
	/**
	 * Moves the selection down one row. In mode 1, tab 0 walks groundObjects with groundCount
	 * entries and tab 1 walks itemList. For lists longer than four, a cursor reaching row 3 scrolls
	 * the window instead and stays on row 2, until the window starts at count-4. Example with six
	 * entries: start 0, cursor 2 goes to start 1, cursor 2; at start 2 the cursor may reach row 3
	 * and is then held there. Always returns false.
	 */
	public static boolean scrollDown() {
		int listSize = 0;
		switch (screenMode) {
		case SCREEN_ITEMS:
			int listStartIndex = 0;
			int cursorOffsetPosition = 0;
			if (activeTab == CAT_WEAPON) {
				listStartIndex = scrollTopA;
				cursorOffsetPosition = cursorRowA;
				listSize = groundCount;
			}

			if (activeTab == CAT_INVENTORY) {
				if (itemList != null) {
					listSize = itemList.size();
				}
				listStartIndex = scrollTopB;
				cursorOffsetPosition = cursorRowB;
			}
			// The cursor is advanced first and corrected afterwards, so each branch below sees the
			// tentative row.
			cursorOffsetPosition ++;
			if (listSize > 4) {
				if (cursorOffsetPosition == 3) {
					if (listStartIndex != listSize - 4) {
						cursorOffsetPosition = 2;
						listStartIndex ++;
					}
				} else if (cursorOffsetPosition > 3) {
					cursorOffsetPosition = 3;
				}
			} else if (cursorOffsetPosition >= listSize) {
				cursorOffsetPosition = listSize - 1;
				listStartIndex = 0;
			}
			if (activeTab == CAT_WEAPON) {
				scrollTopA = listStartIndex;
				cursorRowA = cursorOffsetPosition;
			}
			if (activeTab == CAT_INVENTORY) {
				scrollTopB = listStartIndex;
				cursorRowB = cursorOffsetPosition;
			}
			break;
		// In mode 2 only tab 1 scrolls; tab 0 hands the key to tryEnterArmorSlot.
		case SCREEN_EQUIP:
			if (activeTab == CAT_INVENTORY) {
				if (itemList != null) {
					listSize = itemList.size();
					cursorRowB ++;

					if (listSize > 4) {
						if (cursorRowB == 3) {
							if (scrollTopB != listSize - 4) {
								cursorRowB = 2;
								scrollTopB ++;
							}
						} else if (cursorRowB > 3) {
							cursorRowB = 3;
						}
					} else if (cursorRowB >= listSize) {
						cursorRowB = listSize - 1;
						scrollTopB = 0;
					}
				}
			}
			if (activeTab == CAT_WEAPON) {
				tryEnterArmorSlot();
			}
			break;

		default:
			break;
		}
		// Labels are rebuilt after every move so the bottom bar and the detail name follow the new
		// selection.
		refreshLabels();
		return false;
	}

	/**
	 * Mirror of scrollDown. When the cursor reaches row 0 while the window is not at the top, the
	 * window moves back one and the cursor goes to row 1. Example: start 2, cursor 1 becomes start
	 * 1, cursor 1. Row 0 is reachable only when the start is already 0. No count is checked here,
	 * because moving up cannot pass the end.
	 */
	public static void scrollUp() {
		switch (screenMode) {
		case SCREEN_ITEMS:
			if (activeTab == CAT_WEAPON) {
				cursorRowA --;
				if (cursorRowA == 0) {
					if (scrollTopA != 0) {
						cursorRowA = 1;
						scrollTopA --;
					}
				} else if (cursorRowA < 0) {
					cursorRowA = 0;
				}
			}
			if (activeTab == CAT_INVENTORY) {
				cursorRowB --;
				if (cursorRowB == 0) {
					if (scrollTopB != 0) {
						cursorRowB = 1;
						scrollTopB --;
					}
				} else if (cursorRowB < 0) {
					cursorRowB = 0;
				}
			}
			break;
		case SCREEN_EQUIP:
			if (activeTab == CAT_INVENTORY) {
				cursorRowB --;
				if (cursorRowB == 0) {
					if (scrollTopB != 0) {
						cursorRowB = 1;
						scrollTopB --;
					}
				} else if (cursorRowB < 0) {
					cursorRowB = 0;
				}
			}
			// Tab 2 in mode 2 has no list of its own; pressing up there calls tryEnterWeaponSlot.
			if (activeTab == CAT_ARMOR) {
				tryEnterWeaponSlot();
			}
			break;

		default:
			break;
		}
		refreshLabels();
	}

	/**
	 * Clears the three display strings, then picks a left-label key, a number for
	 * actionNumberBuffer and the id of the selected entry according to screenMode and activeTab.
	 * Both the number and the id start at -1, which means nothing is added when no tab matches.
	 */
	public static void refreshLabels() {
		actionLabel = "";
		footerText = "";
		detailText = "";
		int actionNumber = -1;
		int itemKind = -1;
		switch (screenMode) {
		case SCREEN_ITEMS:
			if (activeTab == CAT_WEAPON) {
				actionLabel = translate("s3");
				actionNumber = 4;
				// scrollTopA + cursorRowA turns the window-relative row into an absolute
				// groundObjects index; the stored id is mapped through getKind before use.
				itemKind = getKind(groundObjects[scrollTopA + cursorRowA]);
			}
			if (activeTab == CAT_INVENTORY) {
				actionLabel = translate("s13");
				actionNumber = 1;
				itemKind = ((Panel) itemList.elementAt(scrollTopB + cursorRowB)).capacity;
			}
			break;
		case SCREEN_EQUIP:
			if (activeTab == CAT_WEAPON) {
				actionLabel = translate("s13");
				actionNumber = 1;
				itemKind = get(activeIndex).heldWeapon;
			}
			if (activeTab == CAT_INVENTORY) {
				// For the selected itemList entry, the category of its capacity value picks both
				// the label and the number; categories 3 and 5 share one label.
				switch (getCategory(((Panel) itemList.elementAt(
						scrollTopB + cursorRowB)).capacity)) {
				case 0:
					actionLabel = translate("s3");
					actionNumber = 3;
					break;
				case 1:
					actionLabel = translate("s5");
					actionNumber = 4;
					break;
				case 2:
					actionLabel = translate("s12");
					actionNumber = 6;
				break;
				case 3:	case 5:
					actionLabel = translate("s6");
					actionNumber = 10;
					break;
				default:
					break;
				}
				itemKind = ((Panel) itemList.elementAt(
						scrollTopB + cursorRowB)).capacity;
			}
			if (activeTab == CAT_ARMOR) {
				actionLabel = translate("s13");
				actionNumber = 1;
				itemKind = get(activeIndex).wornArmor;
			}
			break;

		default:
			break;
		}
		if (actionNumber > -1) {
			formatInt(actionNumber, actionNumberBuffer);
		}
		if (itemKind > -1) {
			// item names are looked up under "i" followed by the item id
			formatInt(itemKind, itemNumberBuffer);
			itemNumberBuffer.insert(0, "i");
			detailText = translate(itemNumberBuffer.toString());
		}
		// The right-hand label is the same key in every mode.
		footerText = translate("s2");
	}

	/**
	 * All positions are relative to itemWindow.windowX and the top y kept in itemWindow.heldWeapon,
	 * used as the window origin. Mode 1 draws two 54x68 list boxes at x+17 and x+87, with a 124x45
	 * detail box below at y+102. Mode 2 draws one list box on the left and two single-slot boxes on
	 * the right.
	 */
	public static void paintScreen(Graphics g) {
		if (screenMode == SCREEN_MENU) {
			return;
		}
		int itemKind = -1;
		int columnX = 0;
		int x = itemWindow.windowX;
		int y = itemWindow.heldWeapon;
		itemWindow.drawWindow(g);
		int rowY;
		switch (screenMode) {
		case SCREEN_ITEMS:
			itemWindow.drawLabeledBox(g, 10584926, x + 17, y + 21, 54, 68, "s7");

			itemWindow.drawLabeledBox(g, 10584926, x + 87, y + 21, 54, 68, "s8");

			itemWindow.drawLabeledBox(g, 13283987, x + 17, y + 102, 124, 45, "s17");

			drawGroundList(g, x + 17, y + 21);

			drawInventoryList(g, x + 87, y + 21);

			// Arrow row base: box top plus font descent, a 3-pixel gap and 7 pixels. Each row adds
			// 15 (a 14-pixel tile plus 1 gap, the same step drawGroundList and drawInventoryList
			// use), so cursor row 2 adds 30.
			rowY = y + 21 + font.lineHeight() + 3 + 7;
			if (activeTab == CAT_WEAPON) {
				itemKind = getKind(groundObjects[scrollTopA + cursorRowA]);
				columnX = x + 17;
				rowY += cursorRowA * 15;
			}
			if (activeTab == CAT_INVENTORY) {
				itemKind = ((Panel) itemList.elementAt(scrollTopB + cursorRowB)).capacity;
				columnX = x + 87;
				rowY += cursorRowB * 15;
			}
			if (activeTab != -1) {
				drawArrows(g, columnX, rowY);
				drawDetails(g, itemKind);
			}
			break;

		case SCREEN_EQUIP:
			itemWindow.drawLabeledBox(g, 10584926, x + 17, y + 21, 54, 68, "s8");

			itemWindow.drawLabeledBox(g, 10584926, x + 87, y + 21, 54, 20, "s9");

			itemWindow.drawLabeledBox(g, 10584926, x + 87, y + 60, 54, 28, "s10");

			itemWindow.drawLabeledBox(g, 13283987, x + 17, y + 102, 124, 45, "s17");

			drawInventoryList(g, x + 17, y + 21);

			// Here columnX holds the slot content's x, inset by the width of sprite frame 7
			// plus 1, the same inset the list rows use.
			columnX = x + 87 + ResourceLoader.sprites[11]
					.getFrameWidth(7) + 1;
			int slotY = y + 21 + font.lineHeight() + 3 + ResourceLoader.sprites[11]
					.getFrameWidth(7) + 1;
			int id = get(activeIndex).heldWeapon;
			if (id >= 0) {
				drawItemIcon(g, id, columnX, slotY);
				formatInt(get(activeIndex).capacity, itemNumberBuffer);
				// The count is right-aligned to x+46 and sits on the bottom edge of the 14-pixel
				// row.
				ResourceLoader.bitmapFonts[1].drawString(g, columnX + 46
						- ResourceLoader.bitmapFonts[1].stringWidth(itemNumberBuffer), slotY
						+ 14 - ResourceLoader.bitmapFonts[1].lineHeight(), itemNumberBuffer);
			}
			rowY = y + 60 + font.lineHeight() + 3 + ResourceLoader.sprites[11]
					.getFrameWidth(7) + 2;

			// itemKind first holds the lower slot's id, and is then overwritten below with the id
			// chosen by the active tab.
			itemKind = get(activeIndex).wornArmor;
			if (itemKind >= 0) {
				drawItemIcon(g, itemKind, columnX, rowY);
				formatInt(get(activeIndex).armorCount, itemNumberBuffer);
				ResourceLoader.bitmapFonts[1].drawString(g, columnX + 46
						- ResourceLoader.bitmapFonts[1].stringWidth(itemNumberBuffer), rowY
						+ 14 - ResourceLoader.bitmapFonts[1].lineHeight(), itemNumberBuffer);
			}

			if (activeTab == CAT_WEAPON) {
				itemKind = get(activeIndex).heldWeapon;
				columnX = x + 87;
				rowY = y + 21 + font.lineHeight() + 3 + 7;
			}
			if (activeTab == CAT_INVENTORY) {
				itemKind = ((Panel) itemList.elementAt(scrollTopB + cursorRowB)).capacity;
				columnX = x + 17;
				rowY = y + 21 + font.lineHeight() + 3 + 7 + cursorRowB * 15;
			}
			if (activeTab == CAT_ARMOR) {
				itemKind = get(activeIndex).wornArmor;
				columnX = x + 87;
				rowY = y + 60 + font.lineHeight() + 3 + 7;
			}
			if (activeTab != -1) {
				drawArrows(g, columnX, rowY);
				drawDetails(g, itemKind);
			}
			break;

		default:
			break;
		}
		// Bottom bar: actionLabel centred on x 39, footerText centred on x 155, the number in
		// actionNumberBuffer at x 92.
		font.drawString(g, 39 - font.stringWidth(actionLabel) / 2, 199,
				actionLabel);

		font.drawString(g, 155 - font.stringWidth(footerText) / 2, 199,
				footerText);

		font.drawString(g, 92, 196, actionNumberBuffer);
	}

	/**
	 * Frames 5 and 6 bracket a 54-wide column, 11 pixels left of it and 1 pixel past its right
	 * edge, raised 4 pixels from the row position.
	 */
	public static void drawArrows(Graphics g, int x, int y) {
		ResourceLoader.sprites[11].drawFrame(g, 5, x - 11, y - 4);
		ResourceLoader.sprites[11].drawFrame(g, 6, x + 54 + 1, y - 4);
	}

	/**
	 * Draws up to four groundObjects entries starting at scrollTopA, stepping 15 pixels per row.
	 * Only kinds of category 0, 1 or 2 get a getFlags number, right-aligned in the row.
	 */
	public static void drawGroundList(Graphics g, int x, int y) {
		x += ResourceLoader.sprites[11].getFrameWidth(7) + 1;
		y += font.lineHeight() + 3 + ResourceLoader.sprites[11].getFrameWidth(7)
				+ 1;

		if (groundCount > 0)
			for (int i = scrollTopA; i < scrollTopA + 4; i++) {
				if (i < groundCount) {
					drawItemIcon(g, getKind(groundObjects[i]), x, y);
					int showCount = ((getCategory(getKind(groundObjects[i])) == 0)
							| (getCategory(getKind(groundObjects[i])) == 1))
							| (getCategory(getKind(groundObjects[i])) == 2) ? 1
									: 0;
					if (showCount != 0) {
						formatInt(getFlags(groundObjects[i]), itemNumberBuffer);
						ResourceLoader.bitmapFonts[1]
								.drawString(
										g,
										x
												+ 46
												- ResourceLoader.bitmapFonts[1]
														.stringWidth(itemNumberBuffer),
										y
												+ 14
												- ResourceLoader.bitmapFonts[1]
														.lineHeight(), itemNumberBuffer);
					}

					y += 14 + 1;
				}
			}
	}

	/**
	 * Draws up to four itemList entries from scrollTopB. For categories 1 and 2, the stack count
	 * is right-aligned. A second number is then drawn at the row's left edge.
	 */
	public static void drawInventoryList(Graphics g, int x, int y) {
		x += ResourceLoader.sprites[11].getFrameWidth(7) + 1;
		y += font.lineHeight() + 3 + ResourceLoader.sprites[11].getFrameWidth(7)
				+ 1;

		if (itemList != null) {
			if (itemList.size() > 0)
				for (int i = scrollTopB; i < scrollTopB + 4; i++) {
					if (i < itemList.size()) {
						int itemKind = ((Panel) itemList.elementAt(i)).capacity;
						int stackCount = ((Panel) itemList.elementAt(i)).clipY;

						drawItemIcon(g, itemKind, x, y);
						int showCount = (getCategory(itemKind) == 1)
								| (getCategory(itemKind) == 2) ? 1
										: 0;
						if (showCount != 0) {
							formatInt(stackCount, itemNumberBuffer);
							ResourceLoader.bitmapFonts[1]
									.drawString(
											g,
											x
													+ 46
													- ResourceLoader.bitmapFonts[1]
															.stringWidth(itemNumberBuffer),
											y
													+ 14
													- ResourceLoader.bitmapFonts[1]
															.lineHeight(), itemNumberBuffer);
							// For category 1 the left number is the stack count divided by
							// getCapacity, rounded up. Example: 7 and capacity 3 give (7+2)/3 = 3.
							// Category 2 shows 1, and any other category shows the stack count
							// unchanged.
							if (getCategory(itemKind) == 1)
								stackCount = (stackCount + getCapacity(itemKind) - 1)
								/ getCapacity(itemKind);
							else
								stackCount = 1;
						}
						formatInt(stackCount, itemNumberBuffer);
						ResourceLoader.bitmapFonts[1].drawString(g, x, y + 14
								- ResourceLoader.bitmapFonts[1].lineHeight(), itemNumberBuffer);

						y += 14 + 1;
					}
				}
		}
	}

	// Shows the name and the stat icons of the selected item in the lower box.
	public static void drawDetails(Graphics g, int itemKind) {
		int category = getCategory(itemKind);
		int x = itemWindow.windowX;
		int y = itemWindow.heldWeapon;
		// Moves into the 124-wide lower box and down past its label to the line for the item name,
		// which is centred in the box.
		x += 17;
		y += 102 + font.lineHeight() + ResourceLoader.sprites[11]
				.getFrameWidth(7) + 3;

		font.drawString(g, x + (124 - font.stringWidth(detailText))
				/ 2, y, detailText);

		y += font.lineHeight() + 3;


		// One icon slot is the width of frame 8 plus a 7-pixel gap. Numbers sit numberOffset below
		// the icon top and 2 pixels in from its left.
		int iconWidth = ResourceLoader.sprites[5].getFrameWidth(8) + 7;
		int numberOffset = ResourceLoader.sprites[5].getFrameHeight(8) + 2;
		switch (category) {
		case 0:
			// Category 0 shows five icons. Adding 7 back removes the trailing gap from the
			// centring; with a frame width of 9, the slot is 16 and x moves by (124-80+7)/2 = 25.
			x += (124 - iconWidth * 5 + 7) / 2;
			formatInt(getAccuracy(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 11, x, y);
			font.drawString(g, x + 2, y + numberOffset, itemNumberBuffer);
			formatInt(getSpriteOffset(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 8, x + iconWidth, y);
			font.drawString(g, x + iconWidth + 2, y + numberOffset, itemNumberBuffer);
			formatInt(getValue(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 16, x + 2 * iconWidth, y);
			font.drawString(g, x + 2 * iconWidth + 2, y + numberOffset, itemNumberBuffer);
			formatInt(getWeight(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 12, x + 3 * iconWidth, y);
			font.drawString(g, x + 3 * iconWidth + 2, y + numberOffset, itemNumberBuffer);
			formatInt(getCapacity(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 9, x + 4 * iconWidth, y);
			font.drawString(g, x + 4 * iconWidth + 2, y + numberOffset, itemNumberBuffer);
			break;
		case 1:
			// Categories 1, 2, 3 and 5 show two icons: getWeight first, then a second stat whose
			// icon depends on the category.
			x += (124 - iconWidth * 2) / 2;
			formatInt(getWeight(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 12, x, y);
			font.drawString(g, x + 2, y + numberOffset, itemNumberBuffer);
			formatInt(getCapacity(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 9, x + iconWidth, y);
			font.drawString(g, x + iconWidth + 2, y + numberOffset, itemNumberBuffer);
			break;
		case 2:
			x += (124 - iconWidth * 2) / 2;
			formatInt(getWeight(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 12, x, y);
			font.drawString(g, x + 2, y + numberOffset, itemNumberBuffer);
			formatInt(getValue(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 15, x + iconWidth, y);
			font.drawString(g, x + iconWidth + 2, y + numberOffset, itemNumberBuffer);
			break;
		case 3:
			x += (124 - iconWidth * 2) / 2;
			formatInt(getWeight(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 12, x, y);
			font.drawString(g, x + 2, y + numberOffset, itemNumberBuffer);
			formatInt(getValue(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 10, x + iconWidth, y);
			font.drawString(g, x + iconWidth + 2, y + numberOffset, itemNumberBuffer);
			break;
		case 5:
			x += (124 - iconWidth * 2) / 2;
			formatInt(getWeight(itemKind), itemNumberBuffer);
			ResourceLoader.sprites[5].drawFrame(g, 12, x, y);
			font.drawString(g, x + 2, y + numberOffset, itemNumberBuffer);
			formatInt(getValue(itemKind), itemNumberBuffer);
			// Category 5 picks the second icon from the item kind: 34 uses frame 14, 35 uses frame
			// 13, and every other kind uses 17.
			int iconFrame = 17;
			if (itemKind == 34)
				iconFrame = 14;
			if (itemKind == 35)
				iconFrame = 13;
			ResourceLoader.sprites[5].drawFrame(g, iconFrame, x + iconWidth, y);
			font.drawString(g, x + iconWidth + 2, y + numberOffset, itemNumberBuffer);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends five records in order: key 2 with the string "0.1", key 4 with Integer 28, keys 8 and
	 * 9 with GameCore.playerName and GameCore.playerPassword, and key 25 with Integer 1. Across
	 * calls, Integer values go with kind 4 and length 4, and strings with kind 6 and their length.
	 * Synchronizing on requestBuffer keeps other blocks that lock it from running between these
	 * records.
	 */
	public static void writeLoginRequest() {
		synchronized (requestBuffer) {
			Panel chunk = new Panel(2, 6, "0.1"
					.length(), "0.1");
			requestBuffer.writeChunk(chunk);
			chunk.setChunk(4, 4, 4, new Integer(28));
			requestBuffer.writeChunk(chunk);
			chunk.setChunk(8, 6, GameCore.playerName.length(), GameCore.playerName);
			requestBuffer.writeChunk(chunk);
			chunk.setChunk(9, 6, GameCore.playerPassword.length(), GameCore.playerPassword);
			requestBuffer.writeChunk(chunk);
			chunk.setChunk(25, 4, 4, new Integer(1));
			requestBuffer.writeChunk(chunk);
		}
	}

	public static void writeUploadRequest(byte[] records, int recordCount) {
		synchronized (requestBuffer) {
			// Unlike the other writers, this starts directly with key 4 (Integer 31), without the
			// "0.1" record or the password.
			Panel chunk = new Panel(4, 4, 4, new Integer(31));
			requestBuffer.writeChunk(chunk);
			chunk.setChunk(8, 6, GameCore.playerName.length(), GameCore.playerName);
			requestBuffer.writeChunk(chunk);
			chunk.setChunk(25, 4, 4, new Integer(1));
			requestBuffer.writeChunk(chunk);
			// The payload record is sent only when sessionKey is set. It holds defaultSpeed,
			// recordCount, the data length, the bytes, and then crc16 of the data, or 0 when
			// checksums are off.
			if (sessionKey != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				try {
					dos.writeInt(defaultSpeed);
					dos.writeInt(recordCount);
					dos.writeInt(records.length);
					dos.write(records);
					if (GameCore.isChecksumEnabled())
						dos.writeInt(crc16(records));
					else {
						dos.writeInt(0);
					}
				} catch (Exception ignored) {
				}
				byte[] buf = baos.toByteArray();
				// The packed bytes pass through decryptBytes with sessionKey and are sent as key
				// 32, kind 7, with the result's own length.
				buf = decryptBytes(sessionKey, buf);
				chunk.setChunk(32, 7, buf.length, buf);
				requestBuffer.writeChunk(chunk);
			}
		}
	}

	/**
	 * Sends key 4 as Integer 35, then defaultSpeed, level and list under keys 29, 30 and 33. When
	 * includeUsername is true, the user name and password go first, and a one-byte key 34 record
	 * follows last.
	 */
	public static void writeRankingRequest(int list, int level,
			boolean includeUsername) {
		synchronized (requestBuffer) {
			Panel chunk = new Panel(2, 6, "0.1"
					.length(), "0.1");
			requestBuffer.writeChunk(chunk);
			chunk.setChunk(4, 4, 4, new Integer(35));
			requestBuffer.writeChunk(chunk);
			if (includeUsername) {
				chunk.setChunk(8, 6, GameCore.playerName.length(), GameCore.playerName);
				requestBuffer.writeChunk(chunk);
				chunk.setChunk(9, 6, GameCore.playerPassword.length(), GameCore.playerPassword);
				requestBuffer.writeChunk(chunk);
			}
			chunk.setChunk(29, 4, 4, new Integer(defaultSpeed));
			requestBuffer.writeChunk(chunk);
			chunk.setChunk(30, 4, 4, new Integer(level));
			requestBuffer.writeChunk(chunk);
			chunk.setChunk(33, 4, 4, new Integer(list));
			requestBuffer.writeChunk(chunk);
			if (includeUsername) {
				byte[] empty = new byte[1];
				chunk.setChunk(34, 7, empty.length, empty);
				requestBuffer.writeChunk(chunk);
			}
		}
	}



    public int id;
    public int size;
    public static HttpConnection connection;
    public static OutputStream outStream;
    public static byte[] body;
    public static Object lock;

    /**
     * Se connecte au serveur, envoie les données et lit la réponse
     */
    public static int downloadData() {
        int err = 0;
        InputStream in = null;
        try {
        /* Initialisation de la connexion via un thread */
        startWorker();

        GameMidlet.instance.gameScreen.forceRepaint();

        /* Attente de l'arrivée de la réponse */
        int i = 0;
        while (i++ < 20 && (connection == null || outStream == null)) {
            try {
                synchronized (lock) {

                    lock.wait(1000);
                }
            } catch (Exception ignored) {
                break;
            }
        }

        /* Test de la réponse */
        if (connection == null) {
            return 15;
        }

        /* Envoi des données  La connexion fonctionne */
        synchronized (requestBuffer) {

            requestBuffer.flushTo(outStream);
        }
        outStream.close();
        outStream = null;

        /* Réception des données */
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            connection.close();
            return 15;
        }

        in = connection.openInputStream();

        Panel chunk;
        try {
            while ((chunk = readChunk(in)) != null) {
                switch (chunk.capacity) {
                    case 4: {
                        switch ((Integer) chunk.chunkValue) {
                            case 401: {
                                /* Réponse */
                                chunk = readChunk(in);
                                err = (Integer) chunk.chunkValue;

                                /* Into le néant */
                                chunk = readChunk(in);
                                break;
                            }

                            case 26: {
                                if ((chunk = readChunk(in)).capacity == 27 && chunk.chunkSize < 1000) {
                                    sessionKey = (byte[]) chunk.chunkValue;
                                    return err;
                                }

                                break;
                            }

                            case 36: {
                                if ((chunk = readChunk(in)).capacity == 32 && chunk.chunkSize < 1000) {
                                    body = (byte[]) chunk.chunkValue;

                                    return err;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            err = 9;
        }
        return err;
        } catch (Exception e) {
            err = 15;
        } finally {
            try {
                if (connection != null && in != null) {
                    in.close();
                }
                if (connection != null && outStream != null) {
                    outStream.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            connection = null;
            outStream = null;
        }

        return err;
    }

    public static void startWorker() {
        (new ServerThread(0)).start();
    }

    /**
     * Retourne un tableau d'octets déchiffé à l'aide de la clé
     */
    public static byte[] decryptBytes(byte[] key, byte[] data) {
        int iKey = 0;
        for (int i = 5; i >= 0; i--) {
            iKey *= 256;
            iKey += key[i];
        }

        Random random = new Random(iKey);
        byte[] fin = new byte[data.length];

        for (int i = 0; i < data.length; i++) {
            byte test = (byte) (random.nextInt() & 0xFF);
            fin[i] = (byte) (data[i] ^ test);
        }

        return fin;
    }

    public static HttpConnection setConnection(HttpConnection conn) {
        return connection = conn;
    }

    public static HttpConnection getConnection() {
        return connection;
    }

    public static OutputStream setOutputStream(OutputStream outstream) {
        return outStream = outstream;
    }


    /**
     * Teste une case si elle est occupée par une unité ennemie et lui inflige des dégâts si nécessaire
     */
    public static boolean probeCell(int x, int y, int attackType, int damage) {
        boolean touched = false;
        switch (attackType) {
            case 6: {
                int id;
                if ((id = findUnit(x, y)) >= 0) {
                    if (applyDamage(id, damage))
                        touched = true;
                }
            }
            break;
            default:
                break;
        }

        drawMap(x - viewTileX + (viewSize / 2) - 3, y - viewTileY + (viewSize / 2) - 1, 3, 4);

        return touched;
    }

    /**
     * Vérifie si un mouvement est possible
     */
    public static int checkCollision(int x, int y, int direction, int z) {
        int collision = 0;
        if (x < 0 || y < 0 || x > mapWidth || y > mapHeight) {
            return 1;
        } // une unité est tjs dans la carte

        // Remplir les mur des cases caractéristiques
        int nextTile = -1;
        int westWall = -1;
        int otherNorthWall = -1;
        int otherWestWall = -1;
        int northWall = -1;
        int nextY = 0;
        int nextX = 0;
        int threshold = 0;
        switch (direction) {

            case 2: {
                nextTile = getLayerTile(x - 1, y, 3);
                westWall = getLayerTile(x, y, 2);
                nextX = x - 1;
                nextY = y;
            }
            break;

            case 0: {
                nextTile = getLayerTile(x + 1, y, 3);
                westWall = getLayerTile(x + 1, y, 2);
                nextX = x + 1;
                nextY = y;
            }
            break;

            case 1: {
                nextTile = getLayerTile(x, y + 1, 3);
                northWall = getLayerTile(x, y + 1, 1);
                nextX = x;
                nextY = y + 1;
            }
            break;

            case 3: {
                nextTile = getLayerTile(x, y - 1, 3);
                northWall = getLayerTile(x, y, 1);
                nextY = y - 1;
                nextX = x;
            }
            break;

            case 5: {
                nextTile = getLayerTile(x - 1, y + 1, 3);
                northWall = getLayerTile(x, y + 1, 1);
                otherNorthWall = getLayerTile(x - 1, y + 1, 1);
                westWall = getLayerTile(x, y + 1, 2);
                otherWestWall = getLayerTile(x, y, 2);
                nextY = y + 1;
                nextX = x - 1;
            }
            break;
            case 7: {
                nextTile = getLayerTile(x + 1, y - 1, 3);
                northWall = getLayerTile(x, y, 1);
                otherNorthWall = getLayerTile(x + 1, y, 1);
                otherWestWall = getLayerTile(x + 1, y - 1, 2);
                westWall = getLayerTile(x + 1, y, 2);
                nextX = x + 1;
                nextY = y - 1;
                break;
            }

            case 4: {
                nextTile = getLayerTile(x + 1, y + 1, 3);
                northWall = getLayerTile(x, y + 1, 1);
                otherNorthWall = getLayerTile(x + 1, y + 1, 1);
                westWall = getLayerTile(x + 1, y, 2);
                otherWestWall = getLayerTile(x + 1, y + 1, 2);
                nextX = x + 1;
                nextY = y + 1;
            }
            break;
            case 6: {
                nextTile = getLayerTile(x - 1, y - 1, 3);
                northWall = getLayerTile(x, y, 1);
                otherNorthWall = getLayerTile(x - 1, y, 1);
                westWall = getLayerTile(x, y, 2);
                otherWestWall = getLayerTile(x, y - 1, 2);
                nextX = x - 1;
                nextY = y - 1;
            }
            break;
        }

        // Hauteur -1 : recherche de chemin, seuil plus tolérant
        if (z == -1) {
            threshold = 1;
            z = 0;
        }

        if (tileParam(nextTile) - (z / 7) > threshold) {
            collision = 4;
        }

        if (getUnitHeight(findUnit(nextX, nextY), true) - z >= threshold) {
            collision = 6;
        }

        if (nextX < 0 | nextY < 0 | nextX >= mapWidth | nextY >= mapHeight) {
            collision = 1;
        }

        if (tileParam(northWall) - (z / 7) > threshold | tileParam(otherNorthWall) - (z / 7) > threshold) {
            collision = 2;
        }

        if (tileParam(westWall) - (z / 7) > threshold | tileParam(otherWestWall) - (z / 7) > threshold) {
            collision = 3;
        }

        return collision;
    }

    /**
     * Cartographie le chemin
     *
     * @param x1    cellule de départ
     * @param y1    cellule de départ
     * @param z1    hauteur de départ
     * @param targetX cellule d'arrivée
     * @param targetY cellule d'arrivée
     * @param targetZ hauteur d'arrivée
     * @param ignoreUnits si vrai, une case occupée n'arrête pas le tracé
     * @param result si non null, reçoit la case d'arrêt, la hauteur, la direction et la collision ; si null, le tracé s'arrête à la cible
     * @return vrai si la cible est atteinte
     */
    public static boolean traceLine(int x1, int y1, int z1, int targetX, int targetY, int targetZ, boolean ignoreUnits, int[] result) {

        boolean reached = false;
        int collision = 0;
        int direction = -1;

        int posX;
        int posY;

        int x;
        int y;
        int stepX;
        int stepY;
        int stepZ;
        int posZ;

        int lastX;
        int lastY;

        int dx = targetX - x1;
        int dy = targetY - y1;

        if (dx == 0 & dy == 0) {
            return true;
        } // La source est la cible

        int smoothing = 4;

        if (abs(dx) > abs(dy)) {
            stepY = (dy * 100 / abs(dx)) / smoothing;
            stepX = dx > 0 ? 100 / smoothing : -100 / smoothing;
            stepZ = (targetZ - z1) * 100 / smoothing / abs(dx);
        } else {
            stepX = (dx * 100 / abs(dy)) / smoothing;
            stepY = dy > 0 ? 100 / smoothing : -100 / smoothing;
            stepZ = (targetZ - z1) * 100 / smoothing / abs(dy);

        }

        posX = x1 * 100;
        posY = y1 * 100;
        posZ = z1 * 100;

        lastX = x1;
        lastY = y1;

        while (true) {
            posX += stepX;
            posY += stepY;
            posZ += stepZ;

            x = (posX + 50) / 100;
            y = (posY + 50) / 100;

            // Plus haut que le max
            if (posZ > 28 * 100) {
                reached = false;
                break;
            }

            // Trop bas... pas possible
            if (posZ < 0) {
                reached = false;
                break;
            }

            // Les deux sont elle valides
            if (!((direction = getDirection(lastX, lastY, x, y)) == -1)) {

                collision = checkCollision(lastX, lastY, direction, (posZ + 50) / 100);
                // Si il y a une collision...
                if (collision == 2 | collision == 3 | collision == 4) {
                    reached = false;
                    break;
                }

                // On est pas obligé de s'arrêter si on rencontre un obstacle !
                else if (collision == 6 & !ignoreUnits) {
                    if (x == targetX & y == targetY) {
                        reached = true;
                        break;
                    } else {
                        reached = false;
                        break;
                    }
                }
            }

            //Si arrivé, pas d'arêt
            if (result == null && x == targetX & y == targetY) {
                reached = true;
                break;
            }
            // Sortie de la carte
            if (x < 0 | y < 0 | x > mapWidth - 1 | y > mapHeight - 1) {
                reached = false;
                break;
            }

            lastX = x;
            lastY = y;
        }

        // Point d'arrêt du tracé
        if (result != null) {
            result[0] = x;
            result[1] = y;
            result[2] = (posZ + 50) / 100;

            result[3] = direction;
            result[4] = collision;
        }

        return reached;
    }

    /**
     * Algorithme qui cherche le chemin le plus court Lee-Moore
     *
     * @param originX coordonnées de départ
     * @param originY coordonnées de départ
     * @param targetX coordonnées d'arrivées
     * @param targetY coordonnées d'arrivées
     * @param result tableau de direction
     */
    public static int findPath(int originX, int originY, int targetX, int targetY, byte[] result) {

        int w = mapWidth + 2; // Largeur + overflow par rapport à la grille
        int h = mapHeight + 2; // Hauteur + overflow par rapport à la grille
        byte[] grid = new byte[w * h]; // La grille de Lee-Moore

        // Si l'origine est égale à la destination : pas d'algo
        if (originX == targetX & originY == targetY) {
            return 0;
        }

        //Code erreur unités
        final byte NOT_OVERRIDABLE = 127; // Unité montagne ou ennemi
        final byte END = 125; // destination
        final byte START = 0; // origine
        final byte EMPTY = 126; // case inoccupée

        // Remplir le tableau handmade des occupations
        for (int i = 0; i < grid.length; i++) {
            grid[i] = EMPTY;
        }

        // Marquer les cases infranchissables
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                if (getTile(x, y) == -1) {

                    grid[(y + 1) * w + (x + 1)] = NOT_OVERRIDABLE;
                }
            }
        }

        // Placage des entrées dans la grid
        grid[(originX + 1) + (originY + 1) * w] = START;
        grid[(targetX + 1) + (targetY + 1) * w] = END;

        // Faire pousser l'algo
        int i;
        boolean found = false;

        // Propagation des distances depuis l'origine
        for (i = 0; i < 60 && !found; i++) {

            // Matrice des case
            for (int y = 1; y < h - 1 && !found; y++) {
                for (int x = 1; x < w - 1 && !found; x++) {

                    byte cell = grid[y * w + x];
                    if (cell == i) {
                        int x1 = x - 1;
                        int y1 = y - 1;

                        if (grid[y * w + (x + 1)] == EMPTY && checkCollision(x1, y1, 0, -1) == 0) // vers la droite
                            grid[y * w + (x + 1)] = (byte) (i + 1);

                        if (grid[(y + 1) * w + x] == EMPTY && checkCollision(x1, y1, 1, -1) == 0) // vers le bas
                            grid[(y + 1) * w + x] = (byte) (i + 1);

                        if (grid[y * w + (x - 1)] == EMPTY && checkCollision(x1, y1, 2, -1) == 0) // vers la gauche
                            grid[y * w + (x - 1)] = (byte) (i + 1);

                        if (grid[(y - 1) * w + x] == EMPTY && checkCollision(x1, y1, 3, -1) == 0) // vers le haut
                            grid[(y - 1) * w + x] = (byte) (i + 1);

                        if (grid[y * w + (x + 1)] == END && checkCollision(x1, y1, 0, -1) == 0) // vers la droite
                            found = true;

                        if (grid[y * w + (x - 1)] == END && checkCollision(x1, y1, 2, -1) == 0) // vers la gauche
                            found = true;

                        if (grid[(y + 1) * w + x] == END && checkCollision(x1, y1, 1, -1) == 0) // vers le bas
                            found = true;

                        if (grid[(y - 1) * w + x] == END && checkCollision(x1, y1, 3, -1) == 0) // vers le haut
                            found = true;

                    }
                }
            }
        }

        if (found) {
            int[] path = new int[(i * 2) + 2];

            for (int n = 0; n < path.length; n++) {
                path[n] = -1;
            }

            // On part à l'envers
            int x = targetX + 1;
            int y = targetY + 1;
            int x1 = targetX + 1;
            int y1 = targetY + 1;
            byte min = NOT_OVERRIDABLE;
            int k = 0;

            path[k++] = targetX;
            path[k++] = targetY;

            boolean done = false;
            while (!done) {
                int x0 = x - 1;
                int y0 = y - 1;

                if (x + 1 <= w - 1) {
                    if (checkCollision(x0 + 1, y0, 2, -1) == 0) {
                        if (grid[y * w + (x + 1)] < min) {
                            x1 = x + 1;
                            y1 = y;
                            min = grid[y * w + (x + 1)];
                        }
                    }
                }

                if (x - 1 >= 1) {
                    if (checkCollision(x0 - 1, y0, 0, -1) == 0) {
                        if (grid[y * w + (x - 1)] < min) {
                            x1 = x - 1;
                            y1 = y;
                            min = grid[y * w + (x - 1)];
                        }
                    }
                }

                if (y + 1 <= h - 1) {
                    if (checkCollision(x0, y0 + 1, 3, -1) == 0) {
                        if (grid[(y + 1) * w + x] < min) {
                            x1 = x;
                            y1 = y + 1;
                            min = grid[(y + 1) * w + x];
                        }
                    }
                }

                if (y - 1 >= 1) {
                    if (checkCollision(x0, y0 - 1, 1, -1) == 0) {
                        if (grid[(y - 1) * w + x] < min) {
                            x1 = x;
                            y1 = y - 1;
                            min = grid[(y - 1) * w + x];
                        }
                    }
                }

                // Origine atteinte
                if (grid[y1 * w + x1] == START) {
                    done = true;
                }

                // Continue the process
                path[k] = x1 - 1;
                path[k + 1] = y1 - 1;

                // Shift the xstart
                x = x1;
                y = y1;
                k = k + 2;

                if (k > grid.length) {
                    done = true;
                }

            }

            for (int u = 0, k1 = path.length; u < i; u++) {
                //  apply reverse direction
                result[u] = (byte) getDirection(path[k1 - 2], path[k1 - 1], path[k1 - 4], path[k1 - 3]);
                k1 = k1 - 2;
            }

            return i;
        }

        return 0;
    }

    /**
     * Retourne la direction entre les deux casse
     * 0:droite  2:gauche  1:bas  3:haut
     *
     * @param originX Coordonnées de départ
     * @param originY Coordonnées de départ
     * @param destX   Coordonnées d'arrivée
     * @param destY   Coordonnées d'arrivée
     * @return int la direction par rapport à l'origine
     */
    public static int getDirection(int originX, int originY, int destX, int destY) {
        final int UNDEFINED = -1;
        int direction = UNDEFINED;
        //TODO : optimiser cette série de tests

        if (destX > originX & destY == originY) direction = 0;

        if (destX > originX & destY > originY) direction = 4;

        if (destX == originX & destY > originY) direction = 1;

        if (destX < originX & destY > originY) direction = 5;

        if (destX < originX & destY == originY) direction = 2;

        if (destX < originX & destY < originY) direction = 6;

        if (destX == originX & destY < originY) direction = 3;

        if (destX > originX & destY < originY) direction = 7;

        return direction;
    }

    /**
     * Retourne seulement un angle droit
     * @return 0:droite  2:gauche  1:bas  3:haut
     */
    public static int getCoarseDirection(int originX, int originY, int destX, int destY) {
        int direction = -1;
        int x = destX - originX;
        int y = destY - originY;

        if (x != 0 | y != 0) {
            direction = abs(x) > abs(y) ? x > 0 ? 0 : 2 : y > 0 ? 1 : 3;
        }
        return direction;
    }

    // Resolution 4
    public static int turnDelta(int from, int to) {
        int turn;

        int delta = to - from;
        if (delta > 0) {
            turn = delta <= abs(delta - 4) ? delta : delta - 4;
        } else {
            turn = abs(delta) <= abs(delta + 4) ? delta : delta + 4;
        }
        return turn;
    }

    public static int abs(int number) {
        return number < 0 ? -number : number;

    }

    public static int sqrt(int n) throws NumberFormatException {
        if (n < 0 || n > 16777216) {
            throw new NumberFormatException("Illegal sqrt argument. Value: " + n);
        }

        int tmp;
        int result = 0;
        int bit = 16777216;

        do {
            tmp = result + bit;

            if (tmp <= n) {
                n -= tmp;
                result = tmp + bit;
            }

            result >>>= 1;
        } while ((bit >>>= 2) != 0);

        if (n > result) {
            result++;
        }

        return result;
    }

    /**
     * Returns the distance between two squares
     */
    public static int distance(int originX, int originY, int destX, int destY) {
        return sqrt(abs((destX - originX) * (destX - originX)) + abs((destY - originY) * (destY - originY)));
    }


  /*
   * Holds shared game state in static fields and provides small helpers: scaled random numbers,
   * hit-chance math, date and integer formatting, little-endian shorts, hue-to-RGB, UTF byte
   * conversion and a CRC-16. Each instance is a sprite sheet, an Image plus a table of frame records
   * that drawFrame cuts regions from. The static cursor code moves a screen-pixel cursor, speeds it
   * up while a key is held and then classifies what lies under it into cursorClass. The static menu
   * code keeps a scrolling option list in menuItems with the window state in menuLevel,
   * selectedRow, scrollOffset and visibleRows.
   * setMenuLevel must run before the menu move and get methods, and initCursor must run before it
   * because it sets the row height.
   */

    public int type;
    public static byte[] unitData;
    public static byte[] levelData;
    public int col;
    public int row;
    public static int animFrame;
    public static Random random;
    public short[] frameTable;
    public static int rowHeight;
    public static int listHeight;
    public static byte[] menuTable;
    /**
     * Menu item ids: ids of 100 and above are numbered entries, and the last two entries are also
     * the soft key captions.
     */
    public static int[] menuItems;
    /**
     * menuLevel is the menu level, selectedRow the highlighted row inside the visible window,
     * scrollOffset the window's scroll offset and visibleRows the number of visible rows.
     */
    public static int menuLevel;
    public static int selectedRow;
    public static int scrollOffset;
    public static int visibleRows;
    /**
     * Number of scrollable menu options; at levels 1..16 it excludes the last two entries of
     * menuItems.
     */
    public static int optionCount;
    /**
     * 0 draws the menu still, 1 slides rows in, 2 slides rows out and then acts on chosenItem.
     */
    public static int menuPhase;
    public static int chosenItem;
    /**
     * Per visible row for the slide-in: frames of movement left, frames to wait, and the current
     * y while moving.
     */
    public static int[] slideSteps;
    public static int[] slideDelays;
    public static int[] slideY;
    /**
     * Horizontal offset of all rows during the slide-out; it drops by 40 on every frame of phase 2.
     */
    public static int menuX;
    public static int menuY;
    public static int cursorScreenX;
    public static int cursorScreenY;
    public static int cursorClass;
    public static int cursorFrame;
    public static int blinkCounter;
    public static int cursorSpeed;
    public static int speedCounter;
    /**
     * Scratch pair reused by updateSelection for the cursor's tile coordinates; it must hold at
     * least two elements.
     */
    public static int[] cursorTile;
    public static int cursorHitChance;
    /**
     * Three particles per visible row, stored at row * 3 through row * 3 + 2.
     */
    public static Vector rowParticles;
    public static int rowParticleCount;

    /**
     * Masks off the sign bit to get 0..2^31-1, multiplies by mod in long arithmetic and shifts
     * right by 31, giving a value in [0, mod) without using %. Example: mod 100 and a raw value of
     * 2^30 give 50.
     */
    public static int nextRandomScaled(int mod) {
        return (int)((long)mod * (random.nextInt() & Integer.MAX_VALUE) >>> 31);
    }

    /**
     * Zero distance returns 1 early so the division cannot fail. Otherwise
     * aimedAccuracy*shooterAccuracy*15/distance/100, with 100 or more clamped to 99 and negatives
     * raised to 1; a result of 0 is returned as is. Example: 40 and 10 at distance 3 give
     * 6000/3/100 = 20.
     */
    public static int calcAccuracy(int distance, int shooterAccuracy, int aimedAccuracy) {
        if (distance == 0)
            return 1;
        int acc = aimedAccuracy * shooterAccuracy * 15 / distance / 100;
        return (acc >= 100) ? 99 : (acc < 0) ? 1 : acc;
    }

    // Returns {x, y, offset}: either the given position or one shifted randomly by 1..3
    public static int[] pickAimPoint(int chance, int toX, int toY, int fromX, int fromY) {
        int[] coords = new int[3];
        int tmp;

        // chance is a percentage: a roll below it keeps the position exactly, with offset 0.
        if ((tmp = nextRandomScaled(100)) < chance) {
            coords[0] = toX;
            coords[1] = toY;
            coords[2] = 0;
        } else {
            // Shift of 1..3 tiles with a random sign.
            tmp = (nextRandomScaled(3) + 1);
            tmp = (nextRandomScaled(2) == 0 ? tmp : -tmp);
            int heightShift = nextRandomScaled(3);
            // heightShift becomes 0, 14 or 28 with a random sign, and dividing by 4 leaves 0, ±3
            // or ±7; for example heightShift = 2 gives 28, then 7 or -7.
            heightShift = (nextRandomScaled(2) == 0 ? ((heightShift * 28) / 2) : -((heightShift * 28) / 2));
            heightShift /= 4;
            // Direction results 1 and 3 shift the x coordinate, 0 and 2 shift the y coordinate.
            switch (getCoarseDirection(fromX, fromY, toX, toY)) {
            case 1:
            case 3:
                coords[0] = toX + tmp;
                coords[1] = toY;
                break;
            case 0:
            case 2:
                coords[0] = toX;
                coords[1] = toY + tmp;
                break;
            }
            coords[2] = heightShift;
        }
        return coords;
    }

    /**
     * Builds "D.MM H:mm" in the default time zone: month and minute are zero-padded, day and hour
     * are not. Calendar.MONTH counts from zero, hence the +1. Example: 5 March 09:07 gives "5.03
     * 9:07".
     */
    public static String formatDate2(long date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(date));
        int month = cal.get(Calendar.MONTH) - Calendar.JANUARY + 1;
        String monthString = ((month < 10) ? "0" : "") + month;

        int minute = cal.get(Calendar.MINUTE);
        String minuteString = ((minute < 10) ? "0" : "") + minute;

        return cal.get(Calendar.DAY_OF_MONTH)
            + "." + monthString
            + " " + cal.get(Calendar.HOUR_OF_DAY)
            + ":" + minuteString;
    }

    public static short readShort(byte byte1, byte byte2) {
        // Little-endian: byte1 is the low byte and byte2 the high byte; the 0xFF masks stop sign
        // extension. Example: 0x34, 0x12 give 0x1234.
        return (short)((byte2 & 0xFF) << 8 | byte1 & 0xFF);
    }

    /**
     * Inverse of readShort; bytes needs at least two elements, low byte first.
     */
    public static void writeShort(byte[] bytes, short s) {
        bytes[0] = (byte)(s & 0xFF);
        bytes[1] = (byte)(s >> 8 & 0xFF);
    }

    /**
     * Counts digits by growing m through powers of ten, adds one for a minus sign, then sets sb's
     * length to that size and overwrites it from the right, so any earlier content of sb is
     * replaced.
     */
    public static void formatInt(int val, StringBuffer sb) {
        int m = 1;
        int size = 1;
        while (abs(val) >= (m *= 10))
            size++;
        boolean neg = (val < 0);
        size += (neg ? 1 : 0);
        sb.setLength(size);
        int idx = size - 1;

        // digits are taken from the negated value
        if (!neg) {
            val = -val;
        }
        while (true) {
            if (val <= -10) {
                sb.setCharAt(idx--, (char)('0' - (val % 10)));
                val /= 10;
                continue;
            }
            sb.setCharAt(idx, (char)('0' - val));
            if (neg) {
                sb.setCharAt(--idx, '-');
            }
            return;
        }
    }

    public static int hsvToRgb(int angle) { // hue in degrees to 0xRRGGBB
        int r = 255;
        int g = 255;
        int b = 255;
        if (angle < 0) {
            angle = 360 + angle;
        }
        // sextant is the 60-degree sector and frac the position inside it scaled to 0..255.
        // Example: 90 gives sextant 1 and frac 382 - 255 = 127, so r 128, g 255, b 0, 0x80FF00.
        // A negative angle is wrapped once; 360 or more gives a sextant of 6 or more, matches no
        // case and returns white 0xFFFFFF.
        int sextant = angle / 60;
        int frac = (255 * angle / 60) - (255 * sextant);

        switch (sextant) {
        case 0: {
                g = frac;
                b = 0;
                break;
            }
        case 1: {
                r = 255 - frac;
                b = 0;
                break;
            }
        case 2: {
                r = 0;
                b = frac;
                break;
            }
        case 3: {
                r = 0;
                g = 255 - frac;
                break;
            }
        case 4: {
                r = frac;
                g = 0;
                break;
            }
        case 5: {
                g = 0;
                b = 255 - frac;
                break;
            }
        }

        return (r << 16) | (g << 8) | b;
    }

    /**
     * writeUTF writes a two-byte big-endian length and then modified UTF-8 bytes; fromUtfBytes
     * reads exactly that layout back, so the two are used as a pair.
     */
    public static byte[] toUtfBytes(String str) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeUTF(str);

        return baos.toByteArray();
    }

    public static String fromUtfBytes(byte[] data)
        throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        return dis.readUTF();
    }

    /**
     * Divides one million by a weighted sum of the three inputs. Example: 10, 5, 0 give 150 + 100
     * = 250, so 4000. A sum of zero throws ArithmeticException.
     */
    public static int calcTotal(int score, int time, int bonus) {
        return 1000000 / ((score * 15) + (time * 20) + (bonus * 10));
    }

    public static int crc16(byte[] bytes) { // CRC-16 with the reflected polynomial 0xA001
        int crc = 0xFFFF;          // initial value
        int polynomial = 0xA001;   // polynomial 0x8005 reversed

        for (int index = 0; index < bytes.length; index++) {
            byte b = bytes[index];
            crc ^= b & 0xFF;
            // Each byte is processed LSB first: shift right and XOR in the polynomial whenever the
            // bit shifted out was 1. No final XOR is applied, and the result stays in the low 16
            // bits.
            for (int i = 0; i < 8; i++) {
                boolean bit = ((crc & 0x01) == 1);
                crc >>>= 1;
                if (bit)
                    crc ^= polynomial;
            }
        }

        return crc;
    }

    /**
     * frameTable holds consecutive records of capacity shorts, with record i starting at i *
     * capacity: x, y, width and height in the image, plus x and y draw offsets when active is
     * true.
     */
    public Panel(Image image, short[] frameTable, boolean active) {
        this.image = null;
        this.frameTable = null;
        this.capacity = 4;  // entries per frame: x, y, width, height
        this.active2 = active;
        if (this.active2) {
            this.capacity += 2;  // plus draw offsets
        }
        this.image = image;
        this.frameTable = frameTable;
    }

    /**
     * Drops both references; frame lookups then throw NullPointerException until setChunk or a
     * new sheet supplies data.
     */
    public void clearImage() {
        this.image = null;
        this.frameTable = null;
    }

    public int getFrameWidth(int index) {
        if (index > this.frameTable.length / this.capacity && index < 0) {
            return 0;
        }
        // Width is slot 2 of the record; getFrameHeight reads slot 3.
        return this.frameTable[index * this.capacity + 2];
    }

    public int getFrameHeight(int index) {
        if (index > this.frameTable.length / this.capacity && index < 0) {
            return 0;
        }
        return this.frameTable[index * this.capacity + 3];
    }

    public void drawFrame(Graphics graphics, int index, int x, int y) {

        if (this.active2) {
            if (index > this.frameTable.length && index < 0) {
                return;
            }
            // With offsets, record slots 4 and 5 shift the frame from the given anchor. Example:
            // capacity 6 and index 2 read shorts 12..17.
            drawRegionClipped(graphics, this.image, this.frameTable[index * this.capacity + 0], this.frameTable[index * this.capacity + 1], this.frameTable[index * this.capacity + 2], this.frameTable[index * this.capacity + 3], x + this.frameTable[index * this.capacity + 4], y + this.frameTable[index * this.capacity + 5]);
        } else {
            if (index > this.frameTable.length / 4 && index < 0) {
                return;
            }
            drawRegionClipped(graphics, this.image, this.frameTable[index * this.capacity + 0], this.frameTable[index * this.capacity + 1], this.frameTable[index * this.capacity + 2], this.frameTable[index * this.capacity + 3], x, y);
        }
    }

    /**
     * Draws with no transform and anchor 0, which MIDP treats as top-left. The draw happens when
     * at least one of width or height is positive.
     */
    public static void drawRegionClipped(Graphics graphics, Image image, int spriteX, int spriteY, int spriteWidth, int spriteHeight, int x, int y) {
        if (spriteWidth > 0 | spriteHeight > 0) {
            graphics.drawRegion(image, spriteX, spriteY, spriteWidth, spriteHeight, Sprite.TRANS_NONE, x, y, 0);
        }
    }

    public Panel(int kind, int variant, int x, int y, int spriteHeight, int cellSize, int nameSize, int x0, int y0, int z0, int A0, int B0, int id, int width, int height, int cellX, int cellY, int pivotY, int cellW2, int cellH2) {
    }

    public Panel(int key, int type, int length, Object value) {
        this.setChunk(key, type, length, value);
    }

    /**
     * Overwrites capacity, the same field drawFrame uses as the record stride.
     */
    public void setChunk(int capacity, int clipY, int chunkSize, Object chunkValue) {
        this.capacity = capacity;
        this.clipY = clipY;
        this.chunkSize = chunkSize;
        this.chunkValue = chunkValue;
    }

    public static void initCursor() {
        // Row height for menus comes from frame 0 of sprite sheet 9; setMenuLevel divides by it.
        rowHeight = ResourceLoader.sprites[9].getFrameHeight(0);
        rowParticleCount = 21;
        rowParticles = new Vector();
        for (int i = 0; i < rowParticleCount; i++) {
            rowParticles.addElement(new Panel(ResourceLoader.sprites[9].getFrameWidth(5) * 2, ResourceLoader.sprites[9].getFrameHeight(5), 0, 0, 0, 0));
        }
        // The cursor starts with cursorFrame 0 and a movement step of 2, the same as after
        // resetSpeed.
        cursorFrame = 0;
        cursorSpeed = 2;
    }

    public static void setCursorPos(int x, int y) {
        cursorScreenX = x;
        cursorScreenY = y;
    }

    /**
     * Fills the caller's array, which needs at least two elements, and returns it, so no new array
     * is allocated.
     */
    public static int[] getCursorPos(int[] pos) {
        pos[0] = cursorScreenX;
        pos[1] = cursorScreenY;
        return pos;
    }

    // Directions 4..7 move the cursor; at the screen edge the view scrolls instead
    public static void moveCursor(int direction) {
        if (direction == -1)
            return;
        // A repaint is requested even when the cursor is already at a bound and no scroll happens.
        GameCanvas.needsRepaint = true;
        switch (direction) {
        case 4:
            // 4 moves down, 5 left, 6 up and 7 right. The cursor stays within screen pixels
            // 48..192 horizontally and 24..184 vertically; past those bounds panView is called
            // instead, and only while viewTileX and viewTileY are within the map range.
            if (cursorScreenY < 184) {
                cursorScreenY += cursorSpeed;
            } else if (((Panel.viewTileX < Panel.mapWidth) & (Panel.viewTileY < Panel.mapHeight))) {
                Panel.panView(direction);
            }
            break;
        case 5:
            if (cursorScreenX > 48) {
                cursorScreenX -= cursorSpeed;
            } else if (((Panel.viewTileX > 0) & (Panel.viewTileY < Panel.mapHeight))) {
                Panel.panView(direction);
            }
            break;
        case 6:
            if (cursorScreenY > 24) {
                cursorScreenY -= cursorSpeed;
            } else if (((Panel.viewTileX > 0) & (Panel.viewTileY > 0))) {
                Panel.panView(direction);
            }
            break;
        case 7:
            if (cursorScreenX < 192) {
                cursorScreenX += cursorSpeed;
            } else if (((Panel.viewTileX < Panel.mapWidth) & (Panel.viewTileY > 0))) {
                Panel.panView(direction);
            }
            break;
        }
        // The state is refreshed after every move, and updateSpeed raises the step, so each
        // repeated call moves the cursor a little faster.
        Panel.updateSelection();
        Panel.updateSpeed();
    }

    public static int getCursorClass() {
        return Panel.cursorClass;
    }

    public static void setCursorClass(int state) {
        Panel.cursorClass = state;
    }

    /**
     * Converts the cursor's screen position to tile coordinates in cursorTile. Codes in
     * cursorClass: 0 for off the map or a blocked tile, 1 for a free tile or the active unit, 2 for
     * another unit when isHero holds, and 3 for a unit that isTargetable, with the hit chance stored
     * in cursorHitChance. A found unit that is neither leaves cursorClass unchanged.
     */
    public static void updateSelection() {
        cursorTile[0] = cursorScreenX;
        cursorTile[1] = cursorScreenY;
        Panel.toTileCoords(cursorTile, 0);
        if (((cursorTile[0] < 0) | (cursorTile[0] >= Panel.mapWidth)) | (cursorTile[1] < 0) | (cursorTile[1] >= Panel.mapHeight)) {
            Panel.cursorClass = 0;
            return;
        }

        int id;
        if ((id = Panel.findUnitAtPoint(cursorScreenX, cursorScreenY)) != -1) {
            if (Panel.isHero(id)) {
                Panel.cursorClass = (id == Panel.activeIndex) ? 1 : 2;
                return;
            }

            if (Panel.isTargetable(id)) {
                Panel.cursorClass = 3;
                int hit;
                if (Panel.get(Panel.activeIndex).heldWeapon != -1) {
                    // Kneeling adds 15 to aim, and the weapon's accuracy is then scaled by aim
                    // percent. Example: getAccuracy 80 and aim 50 give 40, which calcAccuracy
                    // combines with the distance and clipWidth. A heldWeapon of -1 gives a hit
                    // chance of 0.
                    int effectiveAim = Panel.get(Panel.activeIndex).kneeling ? Panel.get(Panel.activeIndex).aimPercent + 15 : Panel.get(Panel.activeIndex).aimPercent;
                    hit = Panel.calcAccuracy(Panel.distance(Panel.activeIndex, id), Panel.get(Panel.activeIndex).clipWidth, Panel.getAccuracy(Panel.get(Panel.activeIndex).heldWeapon) * effectiveAim / 100);
                } else {
                    hit = 0;
                }
                cursorHitChance = hit;
                return;
            }
        } else {

            // A tile is free only when tileParamAt is at most 1 and getTile is not -1.
            Panel.cursorClass = ((Panel.tileParamAt(cursorTile[0], cursorTile[1]) > 1) | (Panel.getTile(cursorTile[0], cursorTile[1]) == -1)) ? 0 : 1;
        }
    }

    /**
     * Every 11th call toggles cursorFrame between 0 and 1, flips blinkOn and requests a repaint.
     */
    public static void tickBlink() {
        blinkCounter++;
        if (blinkCounter > 10) {
            GameCanvas.needsRepaint = true;
            blinkCounter = 0;
            cursorFrame++;
            if (cursorFrame > 1) {
                cursorFrame = 0;
            }

            blinkOn = !blinkOn;
        }
    }

    /**
     * Restores the slow starting step that updateSpeed ramps up from.
     */
    public static void resetSpeed() {
        speedCounter = 0;
        cursorSpeed = 2;
    }

    // Cursor speeds up while a direction is held
    public static void updateSpeed() {
        // Every fourth call adds 1 to the step, capped at 15, so starting from 2 the cap is
        // reached after 52 calls.
        speedCounter++;
        if (speedCounter > 3) {
            speedCounter = 0;
            cursorSpeed++;
            if (cursorSpeed > 15) {
                cursorSpeed = 15;
            }
        }
    }

    public static void setMenuLevel(int level, boolean slideIn) {
        Panel.menuLevel = level;
        Panel.selectedRow = 0;
        Panel.scrollOffset = 0;
        if (level != 16) {
            // For levels other than 16, menuTable is an index table: menuTable[level] is the start
            // of this level's options and menuTable[level+1] the start of the next level's, so
            // they must be in ascending order.
            Panel.optionCount = Panel.menuTable[Panel.menuLevel + 1] - Panel.menuTable[Panel.menuLevel];
            Panel.menuItems = new int[Panel.optionCount];
            for (int i = 0; i < Panel.optionCount; i++) {
                Panel.menuItems[i] = Panel.menuTable[Panel.menuTable[Panel.menuLevel] + i];
            }
        } else {
            // Level 16 is built in place: 69, then 100..108, then 31 and 32 in the last two slots.
            Panel.optionCount = 12;
            Panel.menuItems = new int[Panel.optionCount];
            Panel.menuItems[0] = 69;
            for (int i = 1; i < 10; i++) {
                Panel.menuItems[i] = i + 99;
            }
            Panel.menuItems[Panel.optionCount - 2] = 31;
            Panel.menuItems[Panel.optionCount - 1] = 32;
        }

        switch (Panel.menuLevel) {
        // Level 0 shows every option at once and the hint of the highlighted one, using the
        // same +100 offset as the directional moves.
        case 0:
            Panel.visibleRows = Panel.optionCount;
            GameCore.showActionHint(Panel.getMenuCurrentOption() + 100);
            break;
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
            Panel.buildMenuLabels();
            // The last two entries are left out of the scrolling list and are read through
            // getMenuPenultimateOption and getMenuLastOption.
            Panel.optionCount -= 2;
            if (!GameCore.inSession()) {
                // With no game loaded the list starts halfway down a 208-pixel height and leaves room
                // for frame 12 of sheet 9. In a game it starts at 86 and fits at most five rows.
                Panel.menuY = 208 / 2;
                Panel.listHeight = (208 - Panel.menuY) - ResourceLoader.sprites[9].getFrameHeight(12);
            } else {
                Panel.menuY = 86;
                Panel.listHeight = Panel.rowHeight * ((Panel.optionCount > 5) ? 5 : Panel.optionCount);
            }
            // Visible rows are the smaller of the rows that fit and the option count. Example: a
            // 100-pixel area with 20-pixel rows and 8 options gives 5.
            Panel.visibleRows = (Panel.listHeight / Panel.rowHeight > Panel.optionCount) ? Panel.optionCount : (Panel.listHeight / Panel.rowHeight);

            if (slideIn) {
                Panel.startMenuSlide(1, 0);
            }
            break;
        }
    }

    /**
     * Only mode 1 allocates per-row arrays. slideY starts every row at 208, slideDelays steps by
     * rowHeight/12+2, and slideSteps starts at firstRowSteps and drops by stepsPerRow for each
     * later row. Example: rows 24 pixels high and menuY 104 give slideDelays 0, 4, 8 and
     * slideSteps 9, 7, 5.
     */
    public static void startMenuSlide(int phase, int item) {
        Panel.menuPhase = phase;
        Panel.chosenItem = item;
        Panel.menuX = 0;
        if (Panel.menuPhase == 1) {
            Panel.slideSteps = new int[Panel.visibleRows];
            Panel.slideDelays = new int[Panel.visibleRows];
            Panel.slideY = new int[Panel.visibleRows];
            int delay = 0;
            int delayStep = Panel.rowHeight / 12 + 2;
            int firstRowSteps = (208 - Panel.menuY) / 12 + 1;
            int stepsPerRow = Panel.rowHeight / 12;
            for (int i = 0; i < Panel.visibleRows; i++) {
                Panel.slideY[i] = 208;
                Panel.slideDelays[i] = delay;
                delay += delayStep;
                Panel.slideSteps[i] = firstRowSteps - (stepsPerRow * i);
            }

        }
    }

    public static boolean isMenuSliding() {
        return Panel.menuPhase > 0;
    }

    public static int getMenuLevel() {
        return Panel.menuLevel;
    }

    /**
     * While options remain below, reaching the last visible row pins the highlight on the
     * second-to-last row and scrolls the window instead; moving past the true end wraps to the
     * top. Example: visibleRows 5, 8 options: selectedRow 0..3, then scrollOffset rises to 3
     * while selectedRow stays 3, then selectedRow 4, then back to 0, 0. The click sound plays
     * only while sound is on.
     */
    public static void moveMenuNext() {
        if (GameCore.soundVolume == 1) {
            Panel.playSound(11);
        }
        Panel.selectedRow++;
        if (Panel.selectedRow == Panel.visibleRows - 1) {
            if (Panel.scrollOffset != Panel.optionCount - Panel.visibleRows) {
                Panel.selectedRow = Panel.visibleRows - 2;
                Panel.scrollOffset++;
                return;
            }
        } else {
            if (Panel.selectedRow > Panel.visibleRows - 1) {
                Panel.selectedRow = 0;
                Panel.scrollOffset = 0;
                return;
            }
        }
    }

    /**
     * Mirror of moveMenuNext: the highlight is pinned on row 1 while the window scrolls up, and
     * stepping above the top wraps to the last row with the window at its end.
     */
    public static void moveMenuPrev() {
        if (GameCore.soundVolume == 1) {
            Panel.playSound(11);
        }
        Panel.selectedRow--;
        if (Panel.selectedRow == 0) {
            if (Panel.scrollOffset != 0) {
                Panel.selectedRow = 1;
                Panel.scrollOffset--;
                return;
            }
        } else {
            if (Panel.selectedRow < 0) {
                Panel.selectedRow = Panel.visibleRows - 1;
                Panel.scrollOffset = Panel.optionCount - Panel.visibleRows;
                return;
            }
        }
    }

    /**
     * Treats the options as eight fixed slots 0..7. Down leaves 1..3 unchanged, sends 6 to 2,
     * steps 0 to 1 and 7 to 8, wrapping to 0 past the last visible row, and steps 4 and 5 down by
     * one.
     */
    public static void moveMenuDown() {
        if (GameCore.soundVolume == 1) {
            Panel.playSound(11);
        }
        if ((Panel.selectedRow >= 1) & (Panel.selectedRow <= 3)) {
            return;
        }
        if (Panel.selectedRow == 6) {
            Panel.selectedRow = 2;
        } else {
            if ((Panel.selectedRow == 7) | (Panel.selectedRow == 0)) {
                Panel.selectedRow++;
                if (Panel.selectedRow > Panel.visibleRows - 1) {
                    Panel.selectedRow = 0;
                }
            } else {
                Panel.selectedRow--;
            }
        }

        PagedDialog.reset();
        GameCore.showActionHint(Panel.getMenuCurrentOption() + 100);
    }

    /**
     * Up leaves 5..7 unchanged, sends 2 to 6, steps 1 to 0 and 0 to the last visible row, and
     * steps 3 and 4 up by one.
     */
    public static void moveMenuUp() {
        if (GameCore.soundVolume == 1) {
            Panel.playSound(11);
        }
        if ((Panel.selectedRow >= 5) & (Panel.selectedRow <= 7)) {
            return;
        }
        if (Panel.selectedRow == 2) {
            Panel.selectedRow = 6;
        } else {
            if ((Panel.selectedRow == 0) | (Panel.selectedRow == 1)) {
                Panel.selectedRow--;
                if (Panel.selectedRow < 0) {
                    Panel.selectedRow = Panel.visibleRows - 1;
                }
            } else {
                Panel.selectedRow++;
            }
        }

        PagedDialog.reset();
        GameCore.showActionHint(Panel.getMenuCurrentOption() + 100);
    }

    /**
     * Left leaves 0, 1 and 7 unchanged, sends 4 to 0, steps 3 to 2 and 2 to 1, and steps 5 and 6
     * up by one.
     */
    public static void moveMenuLeft() {
        if (GameCore.soundVolume == 1) {
            Panel.playSound(11);
        }
        if (((Panel.selectedRow >= 0) & (Panel.selectedRow <= 1) | (Panel.selectedRow == 7))) {
            return;
        }
        Panel.selectedRow = (Panel.selectedRow == 4) ? 0 : ((Panel.selectedRow == 3) | (Panel.selectedRow == 2)) ? Panel.selectedRow - 1 : Panel.selectedRow + 1;
        PagedDialog.reset();
        GameCore.showActionHint(Panel.getMenuCurrentOption() + 100);
    }

    /**
     * Right leaves 3..5 unchanged, sends 0 to 4, steps 1 to 2 and 2 to 3, and steps 6 and 7 down
     * by one. After every directional move, PagedDialog is reset and the new option's hint shows.
     */
    public static void moveMenuRight() {
        if (GameCore.soundVolume == 1) {
            Panel.playSound(11);
        }
        if ((Panel.selectedRow >= 3) & (Panel.selectedRow <= 5)) {
            return;
        }
        Panel.selectedRow = (Panel.selectedRow == 0) ? 4 : ((Panel.selectedRow == 1) | (Panel.selectedRow == 2)) ? Panel.selectedRow + 1 : Panel.selectedRow - 1;
        PagedDialog.reset();
        GameCore.showActionHint(Panel.getMenuCurrentOption() + 100);
    }

    public static int getMenuWrappedOption() {
        // The window position selectedRow+scrollOffset is wrapped once by the option count.
        // Example: 8 options and a position of 9 read entry 1.
        int i = Panel.selectedRow + Panel.scrollOffset >= Panel.optionCount ? Panel.selectedRow + Panel.scrollOffset - Panel.optionCount : Panel.selectedRow + Panel.scrollOffset;
        return Panel.menuItems[i];
    }

    /**
     * No wrapping here, so selectedRow+scrollOffset must stay below menuItems' length.
     */
    public static int getMenuCurrentOption() {
        return Panel.menuItems[Panel.selectedRow + Panel.scrollOffset];
    }

    public static int getMenuPenultimateOption() {
        return Panel.menuItems[Panel.menuItems.length - 2];
    }

    public static int getMenuLastOption() {
        return Panel.menuItems[Panel.menuItems.length - 1];
    }

    /**
     * Only values 0..optionCount-1 are accepted and the scroll offset is left as it is; other values
     * are ignored.
     */
    public static void setMenuIndex(int index) {
        if ((index >= 0) & (index < Panel.optionCount)) {
            Panel.selectedRow = index;
        }
    }

    public static int getMenuPosition() {
        return Panel.selectedRow + Panel.scrollOffset;
    }

    /**
     * Puts the highlight on menuPosition the way moveMenuNext would have left it: with no
     * scroll above the second-to-last visible row, on the last row with the window at its end for
     * the last option, else pinned on the second-to-last row. Example: 8 options and 5 rows give
     * scrollOffset 2 and selectedRow 3 for position 5.
     */
    public static void setMenuPosition(int menuPosition) {
        if ((menuPosition >= 0) & (menuPosition < Panel.optionCount)) {
            if (menuPosition < Panel.visibleRows - 1) {
                Panel.scrollOffset = 0;
            } else if (menuPosition == Panel.optionCount - 1) {
                Panel.scrollOffset = Panel.optionCount - Panel.visibleRows;
            } else {
                Panel.scrollOffset = menuPosition - Panel.visibleRows + 2;
            }
            Panel.selectedRow = menuPosition - Panel.scrollOffset;
        }
    }


  /*
   * Holds the menu system's shared state in static fields and per-unit values in instance fields,
   * and draws the menus and the battle overlay with sprites and fonts from ResourceLoader.
   * buildMenuLabels turns menuItems into menuLabels, and it must run before drawMenu, drawSoftKeys
   * or drawMenuRow read those labels. drawMenu animates the menu through menuPhase. Phase 1 slides
   * rows in and then drops to phase 0. Phase 2 slides rows out to the left, then acts on chosenItem
   * by opening another menu or changing GameCore.state. The unit drawers map tile positions to the
   * screen through toScreenCoords, using the shared point array and numberBuffer as scratch space.
   */

  public byte[] data;
  public int[] offsets;
  public static int[] indices;
  public int shiftX;
  public int shiftY;
  public static byte[] slotLayout;
  public static String[] menuLabels;
  /**
   * Two-element scratch array: a tile x and y go in, and toScreenCoords converts them in place to
   * screen coordinates.
   */
  public static int[] point;
  public static StringBuffer numberBuffer;

  // Builds the text of every menu entry from its item id and the current settings.
  public static void buildMenuLabels()
  {
    // Labels are parallel to menuItems, so a label's index matches its item's index.
    menuLabels = new String[menuItems.length];
    String suffix = "";
    for (int item = 0; item < menuItems.length; item++)
    {
      // Numbered entries show text s15 and id - 99, so id 100 reads as entry 1 and id 104 as entry
      // 5.
      if (menuItems[item] >= 100)
      {
        menuLabels[item] = new StringBuffer().append(translate("s15")).append(" ").append(menuItems[item] - 99).toString();
      }
      else
      {
        // This first switch picks a suffix for labels made from the string key "m" + id. A suffix
        // of " " marks a plain entry that still takes that path.
        switch (menuItems[item])
        {
          case 20:
          case 21:
          case 22:
          case 23:
          case 24:
          case 25:
          case 31:
          case 32:
          case 33:
          case 34:
          case 35:
          case 41:
          case 42:
          case 43:
          case 44:
          case 52:
          case 53:
          case 58:
          case 60:
          case 61:
          case 65:
          case 66:
          case 67:
          case 68:
          case 69:
          case 70:
          case 71:
          case 72:
          case 80:
            suffix = " ";
            break;
          case 26:
            suffix = new StringBuffer().append(": ").append(translate(GameCore.soundVolume == 0 ? "m36" : "m40")).toString();
            break;
          case 27:
            suffix = new StringBuffer().append(": ").append(translate(!GameCore.vibration ? "m36" : "m40")).toString();
            break;
          case 28:
            {
              // Difficulty 0, 1 and 2 map to m37, m38 and m39. Game speed below uses the same
              // texts in reverse order.
              int difficulty = GameCore.difficulty;
              if (difficulty == 0)
              {
                suffix = translate("m37");
              }
              if (difficulty == 1)
              {
                suffix = translate("m38");
              }
              if (difficulty == 2)
              {
                suffix = translate("m39");
              }
              suffix = new StringBuffer().append(": ").append(suffix).toString();
              break;
            }
          case 29:
            {
              int speed = GameCore.gameSpeed;
              if (speed == 2)
              {
                suffix = translate("m37");
              }
              if (speed == 1)
              {
                suffix = translate("m38");
              }
              if (speed == 0)
              {
                suffix = translate("m39");
              }
              suffix = new StringBuffer().append(": ").append(suffix).toString();
              break;
            }
          case 30:
            suffix = new StringBuffer().append(": ").append(translate("lang")).toString();
            break;
          case 57:
            // The map name key is offset by 54; for example, mapChoice 2 reads text "m56".
            suffix = new StringBuffer().append(" ").append(translate(new StringBuffer().append("m").append(GameCore.mapChoice + 54).toString())).toString();
            break;
          case 59:
            // When progress is 0 the entry shows " --" in place of a level number.
            if (GameCore.levelReached == 0)
            {
              suffix = " --";
              break;
            }
            suffix = new StringBuffer().append(" ").append(GameCore.continueLevel() + 1).toString();
            break;
          case 73:
            suffix = new StringBuffer().append(": ").append(translate(GameCore.hintSetting == 0 ? "m36" : "m40")).toString();
            break;
          case 75:
            suffix = new StringBuffer().append(": ").append(translate(GameCore.gridSetting == 0 ? "m79" : "m78")).toString();
            break;
          case 76:
            suffix = new StringBuffer().append(": ").append(translate(GameCore.fogSetting == 0 ? "m79" : "m78")).toString();
            break;
          case 77:
            {
              int scroll = GameCore.scrollSpeed;
              if (scroll == 0)
              {
                suffix = translate("m36");
              }
              if (scroll == 1)
              {
                suffix = translate("m37");
              }
              if (scroll == 2)
              {
                suffix = translate("m38");
              }
              if (scroll == 3)
              {
                suffix = translate("m39");
              }
              suffix = new StringBuffer().append(": ").append(suffix).toString();
              break;
            }
          default:
            break;
        }
        // This is a reference comparison with the literal, so it is true only while suffix still
        // holds the "" assigned at the start or after the slot branch.
        if (suffix != "")
        {
          menuLabels[item] = new StringBuffer().append(translate(new StringBuffer().append("m").append(menuItems[item]).toString()))
              .append(suffix).toString();
        }
        else
        {
          // Save slot entries: the second mode uses the slots after the first five.
          int slotBase = GameCore.skirmish ? 5 : 0;
          int slotOffset = 0;
          // Slot number is slotBase + slotOffset. For example, id 50 during skirmish reads slot 5
          // + 2 = 7, and id 49 otherwise reads slot 1.
          switch (menuItems[item])
          {
            case 46:
            case 49:
              slotOffset = 1;
              break;
            case 47:
            case 50:
              slotOffset = 2;
              break;
            case 48:
            case 51:
              slotOffset = 3;
              break;
            case 62:
            case 64:
              slotOffset = 4;
              break;
            default:
              break;
          }
          int level;
          long time;
          switch (menuItems[item])
          {
            case 45:
            case 63:
              {
                // With skirmish on, the first slot shows a level and a time like the others.
                // Otherwise it shows text s14 and the time, and the level only feeds the empty
                // check.
                if (GameCore.skirmish)
                {
                  level = readSlotLevel(slotBase) + 1;
                  time = readSlotTimestamp(slotBase);
                  // The non-short-circuit | runs both tests. The slot shows the empty text s16
                  // when the level after its +1 is -1, or when the time is -1.
                  if ((level == -1) | (time == -1L))
                  {
                    suffix = translate("s16");
                    break;
                  }
                  suffix = new StringBuffer().append(translate("s15")).append(" ").append(level)
                      .append(" ").append(formatDate(time)).toString();
                  break;
                }
                int firstLevel = readSlotLevel(0) + 1;
                time = readSlotTimestamp(0);
                if ((firstLevel == -1) | (time == -1L))
                {
                  suffix = translate("s16");
                  break;
                }
                suffix = new StringBuffer().append(translate("s14")).append(" ").append(formatDate(time)).toString();
                break;
              }
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 62:
            case 64:
              level = readSlotLevel(slotOffset + slotBase) + 1;
              time = readSlotTimestamp(slotOffset + slotBase);
              if ((level == -1) | (time == -1L))
              {
                suffix = translate("s16");
                break;
              }
              suffix = new StringBuffer().append(translate("s15")).append(" ").append(level)
                  .append(" ").append(formatDate(time)).toString();
              break;
            default:
              break;
          }
          // Ids that match neither switch keep suffix "" here and get an empty label. Resetting
          // suffix keeps the next item from taking this text.
          menuLabels[item] = suffix;
          suffix = "";
        }
      }
    }
  }

  public static void drawBackground(Graphics graphics)
  {
    // Nothing is drawn until a background image is loaded.
    if (ResourceLoader.background != null)
    {
      graphics.drawImage(ResourceLoader.background, 0, 0, 0);
    }
  }

  public static void drawMenu(Graphics graphics)
  {
    // The whole screen is flagged for repaint every frame while a menu is shown.
    GameCanvas.needsRepaint = true;
    switch (menuPhase)
    {
      case 0:
        {
          int rowY = menuY;
          // Draws visibleRows labels starting at scrollOffset, so menuLabels must hold at least
          // scrollOffset + visibleRows entries.
          for (int row = 0; row < visibleRows; row++)
          {
            drawMenuRow(graphics, 0, rowY, row, menuLabels[row + scrollOffset], ResourceLoader.bitmapFonts[0], row == selectedRow);
            rowY += rowHeight;
          }
          return;
        }
      case 1:
        {
          // Rows slide in one after another.
          int rowY = menuY;
          for (int row = 0; row < visibleRows; row++)
          {
            // A row waits until its delay reaches 0. Each frame after that takes one step. While
            // more than one step is left, the row rises 12 px from slideY; after that it sits at
            // its resting y. For example, steps 3 give a rise, then rest, then rest with steps 0.
            slideDelays[row]--;
            if (slideDelays[row] <= 0)
            {
              slideSteps[row]--;
              int y;
              if (slideSteps[row] > 1)
              {
                slideY[row] = slideY[row] - 12;
                y = slideY[row];
              }
              else
              {
                y = rowY;
              }
              // The highlight is held back while rows slide in.
              drawMenuRow(graphics, 0, y, row, menuLabels[row + scrollOffset], ResourceLoader.bitmapFonts[0], false);
            }
            rowY += rowHeight;
          }
          // The slide ends when the last row's step count reaches exactly 0; earlier rows count
          // down further without harm.
          if (slideSteps[visibleRows - 1] == 0)
          {
            menuPhase = 0;
            return;
          }
          break;
        }
      case 2:
        {
          // Rows slide out to the left, then the chosen item is carried out.
          int x = menuX;
          int rowY = menuY;
          for (int row = 0; row < visibleRows; row++)
          {
            drawMenuRow(graphics, x, rowY, row, menuLabels[row + scrollOffset], ResourceLoader.bitmapFonts[0], row == selectedRow);
            rowY += rowHeight;
          }
          // Starting from menuX 0, the offsets run -40, -80 and so on to -240. That is the first
          // value past 228, so the action fires on the sixth frame. menuX is not reset here.
          menuX -= 40;
          if (-menuX > 228)
          {
            // Phase 0 is set before dispatch, so an early return leaves the menu in its still
            // state.
            menuPhase = 0;
            int target;
            switch (chosenItem)
            {
              case 20:
                GameCore.skirmish = false;
                target = 10;
                break;
              case 21:
                // Inside a match this leaves the menu by setting state 5; otherwise it quits the
                // match and goes to state 0.
                if (isEnemyTurn())
                {
                  GameCore.state = 5;
                  return;
                }
                recenterView();
                GameCore.state = 0;
                return;
              case 22:
                target = 6;
                break;
              case 23:
                target = GameCore.skirmish ? 12 : 5;
                break;
              case 24:
                target = 3;
                break;
              case 25:
                target = 15;
                break;
              // Item 32 goes back, and its target depends on the menu that came before. Menus 5
              // and 12, 13, and 14 and 16 return to set menus. Menus 3, 6, 7, 8, 10 and 11 fall
              // through to menu 1 outside a session, 9 in game, or 2. Any other previous menu does
              // nothing.
              case 32:
                {
                  switch (getMenuLevel())
                  {
                    case 5:
                    case 12:
                      setMenuLevel(!GameCore.inSession() ? GameCore.skirmish ? 11 : 10 : isEnemyTurn() ? 9 : 2, true);
                      setMenuPosition(GameCore.savedSelection);
                      GameCore.savedSelection = 0;
                      return;
                    case 3:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                    case 11:
                      break;
                    case 13:
                      setMenuLevel(11, true);
                      setMenuPosition(GameCore.savedSelection);
                      GameCore.savedSelection = 0;
                      return;
                    case 14:
                    case 16:
                      setMenuLevel(13, true);
                      setMenuPosition(GameCore.savedSelection);
                      GameCore.savedSelection = 0;
                      return;
                    default:
                      return;
                  }
                  setMenuLevel(!GameCore.inSession() ? 1 : isEnemyTurn() ? 9 : 2, true);
                  // The saved selection is restored, and it is cleared after use.
                  setMenuPosition(GameCore.savedSelection);
                  GameCore.savedSelection = 0;
                  return;
                }
              case 33:
                target = 8;
                break;
              case 34:
                target = isEnemyTurn() ? 9 : 2;
                break;
              case 41:
                target = 4;
                break;
              case 57:
                GameCore.startMap();
                return;
              case 58:
                GameCore.skirmish = true;
                target = 11;
                break;
              case 67:
                target = 13;
                break;
              case 68:
                target = 16;
                break;
              case 70:
                target = 14;
                break;
              // Unlisted items open nothing.
              default:
                return;
            }
            setMenuLevel(target, true);
          }
          break;
        }
      default:
        break;
    }
  }

  public static void drawMenuFrame(Graphics graphics)
  {
    // The bottom bar is hidden while rows slide in.
    if (menuPhase == 1)
    {
      return;
    }
    // The bar's bottom edge sits at y 208, based on the height of frame 10.
    int y = 208 - ResourceLoader.sprites[9].getFrameHeight(10);
    ResourceLoader.sprites[9].drawFrame(graphics, 10, 0, y);
    for (int part = 0; part < 3; part++)
    {
      // Filler frame 11 repeats every 16 px: x 11, 27 and 43 before the piece at 59, then x 133
      // and 149 before the end cap at 165.
      ResourceLoader.sprites[9].drawFrame(graphics, 11, 11 + part * 16, y);
    }
    ResourceLoader.sprites[9].drawFrame(graphics, 12, 59, y);
    ResourceLoader.sprites[9].drawFrame(graphics, 13, 127, y);
    for (int part = 0; part < 2; part++)
    {
      ResourceLoader.sprites[9].drawFrame(graphics, 11, 133 + part * 16, y);
    }
    ResourceLoader.sprites[9].drawFrame(graphics, 14, 165, y);
  }

  // The last two labels are the soft key captions.
  public static void drawSoftKeys(Graphics graphics)
  {
    // Outside a session the captions wait until the slide-in is done; during a session they always
    // show.
    if (!GameCore.inSession() & menuPhase == 1)
    {
      return;
    }
    int leftX = 38;
    int rightX = 150;
    if (GameCore.inSession())
    {
      leftX = 39;
      rightX = 155;
    }
    // Each caption is centred on its x at baseline 199. menuItems must hold at least two entries.
    ResourceLoader.bitmapFonts[1].drawString(graphics, leftX - ResourceLoader.bitmapFonts[1].stringWidth(menuLabels[menuItems.length - 2]) / 2, 199, menuLabels[menuItems.length - 2]);
    ResourceLoader.bitmapFonts[1].drawString(graphics, rightX - ResourceLoader.bitmapFonts[1].stringWidth(menuLabels[menuItems.length - 1]) / 2, 199, menuLabels[menuItems.length - 1]);
  }

  public static void drawMenuRow(Graphics graphics, int x, int y, int row, String label, Panel font, boolean selected)
  {
    int leftFrame;
    int middleFrame;
    int rightFrame;
    // Frames 7 to 9 draw a highlighted body, and frames 4 to 6 a plain one.
    if (selected)
    {
      leftFrame = 7;
      middleFrame = 8;
      rightFrame = 9;
    }
    else
    {
      leftFrame = 4;
      middleFrame = 5;
      rightFrame = 6;
    }
    ResourceLoader.sprites[9].drawFrame(graphics, leftFrame, x + 20, y + 3);
    ResourceLoader.sprites[9].drawFrame(graphics, middleFrame, x + 24, y + 3);
    ResourceLoader.sprites[9].drawFrame(graphics, middleFrame, x + 72, y + 3);
    ResourceLoader.sprites[9].drawFrame(graphics, rightFrame, x + 120, y + 3);
    // Icons are drawn only while the menu is still. They are indexed by visible row, not by row +
    // scrollOffset.
    if (menuPhase == 0)
    {
      for (int particle = 0; particle < 3; particle++)
      {
        ((Panel) rowParticles.elementAt(particle + row * 3)).drawParticle(graphics, x + 24, y + 5);
      }
    }
    // Overlay frames are drawn after the body and icons, so they appear on top of them.
    ResourceLoader.sprites[9].drawFrame(graphics, 0, x, y);
    ResourceLoader.sprites[9].drawFrame(graphics, 1, x + 26, y + 1);
    ResourceLoader.sprites[9].drawFrame(graphics, 2, x + 26, y + 14);
    ResourceLoader.sprites[9].drawFrame(graphics, 3, x + 138, y + 2);
    // The label is centred on x + 74.
    font.drawString(graphics, x + 74 - font.stringWidth(label) / 2, y + 5, label);
  }

  // Each slot uses five layout bytes: number, box x and y, label x and y.
  public static void drawSlots(Graphics graphics)
  {
    // All positions are offsets from origin (41, 52). Frame 6 uses bytes 40 and 41, which come
    // after the first eight five-byte records.
    ResourceLoader.sprites[8].drawFrame(graphics, 6, 41 + slotLayout[40], 52 + slotLayout[41]);
    for (int slot = 0; slot < visibleRows; slot++)
    {
      // The highlight uses selectedRow directly as a slot index, with no scroll offset.
      int boxFrame = slot == selectedRow ? 4 : 3;
      ResourceLoader.sprites[8].drawFrame(graphics, boxFrame, 41 + slotLayout[slot * 5 + 1], 52 + slotLayout[slot * 5 + 2]);
      ResourceLoader.sprites[8].drawFrame(graphics, 5, 41 + slotLayout[slot * 5 + 3], 52 + slotLayout[slot * 5 + 4]);
      // Slot 2, for example, reads its number from byte 10 and its box position from bytes 11 and
      // 12.
      formatInt(slotLayout[slot * 5 + 0], numberBuffer);
      ResourceLoader.bitmapFonts[0].drawString(graphics, 41 + slotLayout[slot * 5 + 3] + 3, 52 + slotLayout[slot * 5 + 4], numberBuffer);
      // The icon frame is menuItems[slot] - 10, so slot items are expected to have ids of 10 or
      // more.
      ResourceLoader.sprites[5].drawFrame(graphics, menuItems[slot] - 10, 41 + slotLayout[slot * 5 + 1] + 6, 52 + slotLayout[slot * 5 + 2] + 5);
    }
  }

  // Draws arrows at the screen edge pointing towards units that are out of view.
  public static void drawOffscreenMarkers(Graphics graphics)
  {
    for (int index = 0; index < size(); index++)
    {
      // The single & operators evaluate every test for each unit; only the final && skips the
      // screen check. Markers are drawn for heroes that are visible and alive but out of view.
      if (get(index).visible & getState(index) == 0 & isHero(index) && !isOnScreen(get(index).tileX, get(index).posY))
      {
        point[0] = get(index).tileX;
        point[1] = get(index).posY;
        toScreenCoords(point, 0);
        // Screen coordinates are shifted by (32, 16) as in the other unit drawers, then taken
        // relative to the centre point 88.
        int dx = point[0] - 88 - 32;
        int dy = point[1] - 88 - 16;
        int x;
        int y;
        int side;
        // The -88 on both sides cancels, so this compares |dy| with |dx| and picks the nearer
        // screen edge.
        if (abs(dy) - 88 > abs(dx) - 88)
        {
          // The position along the edge is scaled toward the centre. For example, dx 50 and dy 200
          // give x = 50 * 88 / 200 + 88 = 110, placed on the bottom edge.
          x = dx * 88 / abs(dy) + 88;
          if (dy > 0)
          {
            y = 169;
            side = 0;
          }
          else
          {
            y = 0;
            side = 1;
          }
        }
        else
        {
          y = dy * 88 / abs(dx) + 88;
          if (dx > 0)
          {
            x = 171;
            side = 2;
          }
          else
          {
            x = 0;
            side = 3;
          }
        }
        int arrowFrame;
        switch (side)
        {
          case 0:
            arrowFrame = 16;
            break;
          case 1:
            arrowFrame = 15;
            break;
          case 2:
            arrowFrame = 18;
            break;
          case 3:
            arrowFrame = 17;
            break;
          default:
            continue;
        }
        ResourceLoader.sprites[8].drawFrame(graphics, arrowFrame, x, y);
      }
    }
  }

  // Health bars, rounds left and time units above units, plus the cursor on the selected unit.
  public static void drawUnitBars(Graphics graphics)
  {
    for (int index = 0; index < size(); index++)
    {
      Panel unit = get(index);
      // The bar is raised above the unit by its type height plus 5 px.
      int height = unitHeights[unit.animSet] + 5;
      // Only heroes with lifeState 0 get bars.
      if (unit.heroSide & unit.lifeState == 0)
      {
        point[0] = unit.tileX;
        point[1] = unit.posY;
        toScreenCoords(point, 0);
        int y = point[1] - 16 + unit.shiftY;
        int x = point[0] - 32 + unit.shiftX;
        graphics.setColor(1052688);
        graphics.fillRect(x - 12, y - height - 4, 24, 4);
        int max = unit.maxHealth;
        // The bar is 24 px at full health. For example, health 30 of 120 fills 30 * 24 / 120 = 6
        // px.
        int barWidth = unit.health * 24 / max;
        // The colour input runs from -30 at zero health to 100 at full health. For example, 30 of
        // 120 gives 30 * 130 / 120 - 30 = 2.
        graphics.setColor(hsvToRgb(unit.health * 130 / max - 30));
        graphics.fillRect(x - 12, y - height - 4, barWidth, 4);
        graphics.setColor(14737632);
        graphics.drawRect(x - 12, y - height - 4, 24, 4);
        if (unit.active2)
        {
          if (unit.heldWeapon >= 0)
          {
            // The rounds left fill an inner strip 1 px inside the frame. getCapacity must not
            // return 0 for a held weapon.
            int roundsWidth = unit.capacity * 24 / getCapacity(unit.heldWeapon);
            graphics.setColor(4210943);
            graphics.fillRect(x - 12 + 1, y - height - 4 + 1, roundsWidth - 1, 2);
          }
          formatInt(unit.clipY, numberBuffer);
          // The time units are centred above the bar, one font height above it.
          ResourceLoader.bitmapFonts[0].drawString(graphics, x - 1 - ResourceLoader.bitmapFonts[1].stringWidth(numberBuffer) / 2, y - height - 5 - ResourceLoader.bitmapFonts[1].lineHeight(), numberBuffer);
          if (index == activeIndex)
          {
            int frameIndex;
            // Eight getLayerTile lookups check layers 1 and 2 on the tiles just past the unit. If
            // any of them returns something other than -1, the cursor switches to frame
            // cursorFrame + 2.
            if (getLayerTile(unit.tileX, unit.posY + 1, 1) == -1 && getLayerTile(unit.tileX + 1, unit.posY, 2) == -1
                && getLayerTile(unit.tileX + 1, unit.posY + 1, 1) == -1 && getLayerTile(unit.tileX + 1, unit.posY + 1, 2) == -1
                && getLayerTile(unit.tileX + 1, unit.posY + 2, 1) == -1 && getLayerTile(unit.tileX + 2, unit.posY + 1, 2) == -1
                && getLayerTile(unit.tileX + 2, unit.posY + 2, 1) == -1 && getLayerTile(unit.tileX + 2, unit.posY + 2, 2) == -1)
            {
              frameIndex = cursorFrame;
            }
            else
            {
              frameIndex = cursorFrame + 2;
            }
            // The frame is centred on the unit using the size of frame cursorFrame.
            ResourceLoader.sprites[7].drawFrame(graphics, frameIndex, x - ResourceLoader.sprites[7].getFrameWidth(cursorFrame) / 2, y - ResourceLoader.sprites[7].getFrameHeight(cursorFrame) / 2);
          }
        }
      }
    }
  }

  public static void drawCursor(Graphics graphics)
  {
    // Each cursor mode has two frames, and cursorFrame selects within the pair.
    int frameIndex = cursorClass * 2 + cursorFrame;
    // The cursor uses the same (32, 16) screen shift as the unit drawers.
    int x = cursorScreenX - 32;
    int y = cursorScreenY - 16;
    ResourceLoader.sprites[6].drawFrame(graphics, frameIndex, x - ResourceLoader.sprites[6].getFrameWidth(frameIndex) / 2, y - ResourceLoader.sprites[6].getFrameHeight(frameIndex) / 2);
    // Mode 3 also shows cursorHitChance on a small plate beside the cursor.
    if (cursorClass == 3)
    {
      ResourceLoader.sprites[8].drawFrame(graphics, 19, x + 7, y - 6);
      formatInt(cursorHitChance, numberBuffer);
      ResourceLoader.bitmapFonts[1].drawString(graphics, x + 9, y - 4, numberBuffer);
    }
  }

  /*
   * Draws the bottom status strip, the planned-move path and per-cell unit and projectile sprites
   * for a tile map, and runs one short animation at a time. A begin method or toggleKneel fills
   * shared static fields (animationType, stepCount, stepIndex, deltas, destinations) and returns at
   * once. advance() is then called once per tick to step that animation, and returns 0 while it
   * runs and a non-zero code when it ends. The paint methods read the same statics to draw
   * in-between positions. Because every animation shares these statics, starting a new one replaces
   * the state of whatever was running.
   */

    public int number;
    public int code;
    public static int total;
    public static byte[] bytes;
    public static int offset;
    public static String title;
    public static int position;
    public int hopOffset;
    public static boolean blinkOn;
    public static String left;
    public static String right;
    public static int framesPerStep;
    public static int walkSteps;
    public static int kneelDelay;
    public static int turnDelay;
    public static int fadeDelay;
    public static int shotSpeed;
    public static int flashDelay;
    public static int slideSpeed;
    public static byte[] animTable;
    /**
     * 0 is idle, 1 walk, 2 raise or lower, 3 rotate, 4 projectile, 5 impact flash, 6 fade-out, 7
     * view slide; stepCount and stepIndex mean different things in each.
     */
    public static int animationType;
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
    public static int shotEndX;
    public static int shotEndY;
    public static int animatedUnit;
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
    public static int shotDamage;
    /**
     * Scratch holder for the sprite looked up by paintUnit and paintFallenUnit.
     */
    public static Panel tempSprite = null;

    public static void paintHud(Graphics g) {
        // The strip starts at y 176, below the map area.
        g.drawImage(ResourceLoader.background, 0, 176, 0);
        if (!isEnemyTurn()) {
            int weapon = get(activeIndex).heldWeapon;
            int rounds = get(activeIndex).capacity;
            if (weapon != -1) {
                // The shot cost is scaled by shotCostPercent: a base of 40 at 50 shows 20.
                int cost = getSpriteOffset(weapon) * get(activeIndex).shotCostPercent / 100;
                drawItemIcon(g, weapon, 9, 179);
                formatInt(cost, text);
                ResourceLoader.bitmapFonts[0].drawString(g, 73, 180, text);
                formatInt(rounds, text);
                ResourceLoader.bitmapFonts[0].drawString(g, 108, 195, text);
                int iconFrame = 0;
                // aimPercent 30, 50 and 100 pick icon frames 2, 1 and 0; any other value keeps
                // frame 0.
                switch (get(activeIndex).aimPercent) {
                    case 30:
                        iconFrame = 2;
                        break;
                    case 50:
                        iconFrame = 1;
                        break;
                    case 100:
                        iconFrame = 0;
                        break;
                }
                ResourceLoader.sprites[8].drawFrame(g, iconFrame, 149, 180);
            }
        }
        // Both labels default to a single space so the centring below always has a string to
        // measure.
        left = " ";
        right = " ";
        // Both operands are evaluated because of the non-short-circuit &; during the enemy turn
        // outside state 6 only the right label is set.
        if (isEnemyTurn() & GameCore.state != 6) {
            right = translate("m1");
        } else {
            switch (GameCore.state) {
                case 0:
                case 7:
                    left = translate("m2");
                    right = translate("m1");
                    break;
                case 1:
                case 8:
                    if (GameCore.skipAllowed) {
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
        ResourceLoader.bitmapFonts[1].drawString(g, 39 - ResourceLoader.bitmapFonts[1].stringWidth(left) / 2, 199, left);
        ResourceLoader.bitmapFonts[1].drawString(g, 155 - ResourceLoader.bitmapFonts[1].stringWidth(right) / 2, 199, right);
        // Two black rows at y 174 and 175 separate the map from the strip.
        g.setColor(0);
        g.drawLine(0, 175, 176, 175);
        g.drawLine(0, 174, 176, 174);
    }

    public static void paintObjectMarkers(Graphics g) {
        // Markers appear only on the blink phase, so they flash as blinkOn toggles.
        if (blinkOn) {
            for (int index = 0; index < mapObjects.size(); index++) {
                // Only map objects whose category is not 4, that are drawn on the map and whose
                // tile is on screen get a marker.
                if (getCategory(getKind(index)) != 4 && isDrawnOnMap(getKind(index)) && isOnScreen(getTileX(index), getTileY(index))) {
                    coords[0] = getTileX(index);
                    coords[1] = getTileY(index);
                    toScreenCoords(coords, 0);
                    // The frame is the object's map frame plus one, and the marker is raised 7
                    // pixels per elevation level.
                    ResourceLoader.sprites[0].drawFrame(g, getMapFrame(getKind(index)) + 1, coords[0] - 16 - 32, coords[1] - getElevation(index) * 7 - 8 - 28 - 16);
                }
            }
        }
    }

    public static void paintPath(Graphics g, byte[] sequence, int length) {
        // An empty path draws nothing, not even the cost.
        if (length == 0) {
            return;
        }
        int reach = get(activeIndex).clipY;
        int cost = 0;
        coords[0] = get(activeIndex).tileX;
        coords[1] = get(activeIndex).posY;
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
                int frame = getLayerTile(pathX, pathY + 1, 1) == -1 && getLayerTile(pathX + 1, pathY, 2) == -1 && getLayerTile(pathX + 1, pathY + 1, 1) == -1
                        && getLayerTile(pathX + 1, pathY + 1, 2) == -1 && getLayerTile(pathX + 1, pathY + 2, 1) == -1 && getLayerTile(pathX + 2, pathY + 1, 2) == -1
                        && getLayerTile(pathX + 2, pathY + 2, 1) == -1 && getLayerTile(pathX + 2, pathY + 2, 2) == -1
                        ? step == length - 1 ? cost <= reach ? 7 : 9 : cost <= reach ? 11 : 13
                        : step == length - 1 ? cost <= reach ? 8 : 10 : cost <= reach ? 12 : 14;
                ResourceLoader.sprites[8].drawFrame(g, frame, screenX - 32 - ResourceLoader.sprites[8].getFrameWidth(frame) / 2, screenY - 16 - ResourceLoader.sprites[8].getFrameHeight(frame) / 2);
            }
        }
        // After the loop the screen point is the path's end, so the total cost is printed centred
        // on the last tile.
        formatInt(cost, text);
        ResourceLoader.bitmapFonts[0].drawString(g, screenX - 32 - ResourceLoader.bitmapFonts[0].stringWidth(text) / 2, screenY - 16 - ResourceLoader.bitmapFonts[0].lineHeight() / 2, text);
    }

    public static void setAnimationSpeed(int speed) {
        // Presets trade walk smoothness for speed; a speed outside 0 to 2 keeps the previous
        // values but still recomputes the delays.
        switch (speed) {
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
        flashDelay = 5;
        // Delays are half the walk length rounded up: 8 gives 4, 4 gives 2, 2 gives 1.
        kneelDelay = (walkSteps + 1) / 2;
        turnDelay = (walkSteps + 1) / 2;
        fadeDelay = (walkSteps + 1) / 2;
    }

    public static void toggleKneel(int index) {
        Panel unit = get(index);
        int startFrame;
        // Toggles the kneeling state; kneeling plays pose offsets 0 then 1, standing plays 1 then
        // 0, as advance counts animFrame up or down.
        if (!unit.kneeling) {
            unit.kneeling = true;
            startFrame = 0;
        } else {
            unit.kneeling = false;
            startFrame = 1;
        }
        animFrame = startFrame;
        stepIndex = 0;
        // Two pose frames are shown before settleUnit sets the final pose.
        stepCount = 2;
        animatedUnit = index;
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
        animatedUnit = index;
        animFrame = unit.poseFrame;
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
        heightSpan = unit.offsetY;
        // Continues the gait phase left by the previous step, so consecutive tiles animate without
        // a restart.
        animFrame = lastWalkFrame;
        unit.facing = dir;
        unit.shiftX = 0;
        unit.shiftY = 0;
        animatedUnit = index;
        animationType = 1;
    }

    public static void settleUnit(int index) {
        Panel unit = get(index);
        int hop;
        // A standing unit takes its stand frame with no hop; a kneeling unit takes the second
        // kneel pose and its hop.
        if (!unit.kneeling) {
            unit.poseFrame = getStandFrame(unit);
            hop = 0;
        } else {
            unit.poseFrame = getKneelFrame(unit, 1);
            hop = getKneelHop(unit, 1);
        }
        unit.hopOffset = hop;
        if (unit.visible) {
            redrawAround(unit.tileX, unit.posY, -1);
        }
        lastWalkFrame = 0;
    }

    public static void beginFade() {
        // Every unit flagged 2 is set to its fallen frame before the two-phase fade of advance
        // case 6 starts.
        for (int index = 0; index < size(); index++) {
            Panel unit = get(index);
            if (unit.lifeState == 2) {
                unit.poseFrame = getFallenFrame(unit);
            }
        }
        stepCount = 0;
        stepIndex = 0;
        animationType = 6;
    }

    public static void beginFlash(int cx, int cy) {
        // The centre is moved by (-32,-16), the same shift the other map drawings apply to screen
        // points.
        blastX = cx - 32;
        blastY = cy - 16;
        animFrame = 0;
        stepCount = 0;
        animationType = 5;
    }

    public static void beginProjectile(int shooterTileX, int shooterTileY, int stopX, int stopY, int stopHeight, int startX, int startY, int startHeight, int sprite, int blast, int shots, int collision, int shooter) {
        shooterX = shooterTileX;
        shooterY = shooterTileY;
        shotEndX = stopX;
        shotEndY = stopY;
        point[0] = stopX;
        point[1] = stopY;
        // Both ends are converted with their own heights, so the screen points already include
        // elevation.
        toScreenCoords(point, stopHeight);
        int x1 = point[0];
        int y1 = point[1];
        cellX = startX;
        cellY = startY;
        point[0] = startX;
        point[1] = startY;
        toScreenCoords(point, startHeight);
        int x2 = point[0];
        int y2 = point[1];
        viewShifted = false;
        // The shot starts at the second point (startX, startY at height startHeight) and moves by
        // this difference toward the first point, where hitX/hitY are also set.
        int dx = x1 - x2;
        int dy = y1 - y2;
        // positions are kept in thousandths of a pixel, heights in hundredths
        shotHeight = startHeight * 100;
        shotX = x2 * 1000;
        shotY = y2 * 1000;
        // The step count grows with distance; with a distance of 67 and shotSpeed 6 it is 12, and
        // the +1 keeps it at least 1 so the divisions below are defined.
        stepCount = distance(0, 0, dx, dy) / shotSpeed + 1;
        stepIndex = 1;
        stepX = dx * 1000 / stepCount;
        stepY = dy * 1000 / stepCount;
        heightStep = (stopHeight - startHeight) * 100 / stepCount;
        // Full travel is kept so advance can derive each later step from cumulative fractions
        // instead of repeating this rounded step.
        totalX = dx * 1000;
        totalY = dy * 1000;
        heightSpan = (stopHeight - startHeight) * 100;
        shotSprite = sprite;
        blastType = blast;
        hitX = shotEndX;
        hitY = shotEndY;
        hitResult = collision;
        shotCount = shots;
        // Taken from the shooter's weapon and later passed to probeCell when the flash ends.
        shotDamage = getEffectiveValue(get(shooter).heldWeapon);
        animationType = 4;
    }

    public static void beginSlide(int targetX, int targetY, int viewX, int viewY) {
        int dx = targetX - viewX;
        int dy = targetY - viewY;
        // The tile difference becomes the isometric pixel offset, 16 per unit of (dx-dy) across
        // and 8 per unit of (dx+dy) down, plus the current scroll; dx 2 and dy 0 give (32,16)
        // before scroll.
        int slideX = (dx - dy) * 32 / 2 + viewOffsetX;
        int slideY = (dx + dy) * 16 / 2 + viewOffsetY;
        stepCount = distance(0, 0, slideX, slideY) / slideSpeed + 1;
        stepIndex = 1;
        // First step only; advance recomputes later steps from the cumulative total held in
        // cellX/cellY.
        deltaX = slideX / stepCount;
        deltaY = slideY / stepCount;
        cellX = slideX;
        cellY = slideY;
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
                Panel unit = get(animatedUnit);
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
                    unit.poseFrame = getWalkFrame(unit, animFrame / framesPerStep);
                    unit.hopOffset = getWalkHop(unit, animFrame / framesPerStep);
                    stepCount++;
                    unit.shiftX += stepX;
                    unit.shiftY += stepY;
                    unit.offsetY = heightSpan + (tileParamAt(destX, destY) - heightSpan) * stepCount / walkSteps;
                    redrawAround(unit.tileX, unit.posY, unit.facing);
                    // In camera mode 1 the view scrolls opposite to the unit each tick, keeping it
                    // in place on screen.
                    if (GameCore.cameraMode == 1) {
                        scrollBy(-stepX, -stepY);
                    }
                }
                if (stepCount >= walkSteps) {
                    unit.shiftX = 0;
                    unit.shiftY = 0;
                    lastWalkFrame = animFrame;
                    // The shadow marker moves from the old tile to the new one, and the tile
                    // position changes only here, after all steps.
                    setUnitTile(unit.tileX, unit.posY, false);
                    unit.tileX = destX;
                    unit.posY = destY;
                    unit.offsetY = tileParamAt(unit.tileX, unit.posY);
                    setUnitTile(unit.tileX, unit.posY, true);
                    animationType = 0;
                    if (unit.visible && GameCore.cameraMode == 0) {
                        point[0] = unit.tileX;
                        point[1] = unit.posY;
                        toScreenCoords(point, 14);
                        // In camera mode 0 the view recentres on the unit when its screen point
                        // leaves 48..192 across or 24..184 down.
                        if (point[0] < 48 | point[0] > 192 | point[1] < 24 | point[1] > 184) {
                            viewTileX = unit.tileX;
                            viewTileY = unit.posY;
                            redrawView();
                        }
                    }
                    animatedUnit = -1;
                    result = 1;
                    if (unit.visible) {
                        redrawAround(unit.tileX, unit.posY, -1);
                    }
                }
                break;
            }
            case 2:
                stepIndex++;
                // One pose frame is shown every kneelDelay ticks; with stepCount 2 the third delay
                // settles the unit and ends the animation.
                if (stepIndex >= kneelDelay) {
                    Panel unit = get(animatedUnit);
                    stepIndex = 0;
                    if (stepCount != 0) {
                        stepCount--;
                        unit.poseFrame = getKneelFrame(unit, animFrame);
                        unit.hopOffset = getKneelHop(unit, animFrame);
                        animFrame = unit.kneeling ? animFrame + 1 : animFrame - 1;
                        if (unit.visible) {
                            redrawAround(unit.tileX, unit.posY, -1);
                        }
                        break;
                    }
                    settleUnit(animatedUnit);
                    animatedUnit = -1;
                    animationType = 0;
                    result = 1;
                }
                break;
            case 3: {
                Panel unit = get(animatedUnit);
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
                    animatedUnit = -1;
                    animationType = 0;
                    if (unit.visible) {
                        redrawAround(unit.tileX, unit.posY, -1);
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
                    viewTileX = shooterX;
                    viewTileY = shooterY;
                    point[0] = cellX;
                    point[1] = cellY;
                    toScreenCoords(point, shotHeight / 100);
                    shotX = (point[0] + deltaX) * 1000;
                    shotY = (point[1] + deltaY) * 1000;
                    redrawView();
                }
                redrawAround(cellX, cellY, 20);
                stepIndex++;
                // Steps are differences of cumulative fractions, so rounding never builds up:
                // totalX 60000 over 7 steps gives 8571 then 8571, and after k calls the position
                // moved is 60000*k/7.
                stepX = totalX * stepIndex / stepCount - totalX * (stepIndex - 1) / stepCount;
                stepY = totalY * stepIndex / stepCount - totalY * (stepIndex - 1) / stepCount;
                heightStep = heightSpan * stepIndex / stepCount - heightSpan * (stepIndex - 1) / stepCount;
                // Finishes on the call that raises stepIndex past stepCount, after stepCount moves.
                if (stepIndex >= stepCount + 1) {
                    animationType = 0;
                    result = 1;
                    if (isOnScreen(cellX, cellY)) {
                        redrawAround(cellX, cellY, 20);
                    } else {
                        viewTileX = cellX;
                        viewTileY = cellY;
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
                        if ((hitResult == 2 | hitResult == 3 | hitResult == 4 | hitResult == 5) && GameCore.soundVolume == 1) {
                            playSound(13);
                        }
                        beginFlash(shotX / 1000, shotY / 1000);
                        result = 2;
                    }
                }
                break;
            case 5:
                stepCount++;
                // The flash frame advances every flashDelay ticks; frames 0 to 2 are shown and
                // reaching 3 ends it.
                if (stepCount >= flashDelay) {
                    stepCount = 0;
                    animFrame++;
                    GameCanvas.needsRepaint = true;
                    if (animFrame == 3) {
                        animationType = 0;
                        result = probeCell(hitX, hitY, hitResult, shotDamage) ? 3 : 1;
                        GameCanvas.needsRepaint = true;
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
                            if (unit.lifeState == 2) {
                                kill(index);
                            }
                        }
                        animationType = 0;
                        result = 1;
                        redrawView();
                    } else {
                        for (int index = 0; index < size(); index++) {
                            Panel unit = get(index);
                            if (unit.lifeState == 2) {
                                redrawAround(unit.tileX, unit.posY, -1);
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

    public static void paintCell(Graphics g, int tileX, int tileY, int x, int y) {
        // While walking, a unit heading in direction 1 or 0 is drawn when its destination cell
        // (one row or one column further) is painted, offset back by the distance still to go,
        // walkSteps * stepX minus shiftX.
        if (animationType == 1) {
            int index = findUnit(tileX, tileY - 1);
            if (animatedUnit >= 0 && index == animatedUnit) {
                Panel unit = get(index);
                if (unit.facing == 1 && unit.visible) {
                    paintUnit(g, getUpperFrame(unit) + getFramesPerFacing(unit) * unit.facing, unit.poseFrame + getFramesPerFacing(unit) * unit.facing, unit.animSet, unit.offsetY, x - (walkSteps * stepX - unit.shiftX), y - (walkSteps * stepY - unit.shiftY), unit.hopOffset, showsWeapon(unit.kind) ? unit.heldWeapon : -1, unit.facing);
                }
            }
            index = findUnit(tileX - 1, tileY);
            if (animatedUnit >= 0 && index == animatedUnit) {
                Panel unit = get(index);
                if (unit.facing == 0 && unit.visible) {
                    paintUnit(g, getUpperFrame(unit) + getFramesPerFacing(unit) * unit.facing, unit.poseFrame + getFramesPerFacing(unit) * unit.facing, unit.animSet, unit.offsetY, x - (walkSteps * stepX - unit.shiftX), y - (walkSteps * stepY - unit.shiftY), unit.hopOffset, showsWeapon(unit.kind) ? unit.heldWeapon : -1, unit.facing);
                }
            }
        }
        int index = findUnit(tileX, tileY);
        if (index >= 0) {
            Panel unit = get(index);
            if (unit.visible) {
                if (unit.lifeState == 0) {
                    // a unit walking down or right is painted with the cell it enters, not here
                    if (!((animatedUnit >= 0) & (index == animatedUnit) & (animationType == 1) & (unit.facing == 0 | unit.facing == 1))) {
                        paintUnit(g, getUpperFrame(unit) + getFramesPerFacing(unit) * unit.facing, unit.poseFrame + getFramesPerFacing(unit) * unit.facing, unit.animSet, unit.offsetY, x + unit.shiftX, y + unit.shiftY, unit.hopOffset, showsWeapon(unit.kind) ? unit.heldWeapon : -1, unit.facing);
                    }
                } else if ((unit.lifeState == 2) & (animationType == 6)) {
                    paintFallenUnit(g, unit.poseFrame, unit.animSet, unit.offsetY, x, y);
                }
            }
        }
    }

    public static void paintUnit(Graphics g, int upperFrame, int poseFrame, int animSet, int elevation, int x, int y, int hop, int weapon, int facing) {
        // The pose frame is drawn at height elevation, then upperFrame is drawn lifted by hop;
        // callers pass the unit's offsetY as elevation and its hopOffset as hop.
        tempSprite = ResourceLoader.getUnitSprite(animSet);
        if (tempSprite != null) {
            tempSprite.drawFrame(g, poseFrame, x, y - elevation);
            tempSprite.drawFrame(g, upperFrame, x, y + hop - elevation);
        }
        // A non-negative weapon, which callers pass as the unit's heldWeapon or -1, adds an extra
        // sprite at the lifted position.
        if (weapon >= 0) {
            drawSpriteAt(g, weapon, facing, x, y + hop - elevation);
        }
    }

    public static void paintFallenUnit(Graphics g, int frame, int animSet, int elevation, int x, int y) {
        tempSprite = ResourceLoader.getUnitSprite(animSet);
        if (tempSprite != null) {
            tempSprite.drawFrame(g, frame, x, y - elevation);
        }
    }

    public static void paintProjectile(Graphics g, int tileX, int tileY, int x, int y) {
        // The shot is drawn only at the tile it is currently over, lifted by its height in whole
        // pixels.
        if (animationType == 4 && ((tileX == cellX) & (tileY == cellY))) {
            paintSprite(g, shotSprite * 2, x + deltaX, y + deltaY, shotHeight / 100);
        }
    }

    public static void paintShadow(Graphics g, int tileX, int tileY, int x, int y) {
        // The shot's second frame is drawn unlifted at the same tile, and only where getTile is
        // not -1.
        if (animationType == 4 && ((tileX == cellX) & (tileY == cellY)) && getTile(tileX, tileY) != -1) {
            paintSprite(g, shotSprite * 2 + 1, x + deltaX, y + deltaY, 0);
        }
    }

    public static void paintSprite(Graphics g, int frame, int x, int y, int height) {
        ResourceLoader.sprites[4].drawFrame(g, frame, x, y - height);
    }

    public static void paintFlash(Graphics g) {
        if (animationType == 5) {
            // Each blastType owns three consecutive frames, drawn centred on the flash point.
            ResourceLoader.sprites[3].drawFrame(g, blastType * 3 + animFrame, blastX - ResourceLoader.sprites[3].getFrameWidth(blastType * 3 + animFrame) / 2, blastY - ResourceLoader.sprites[3].getFrameHeight(blastType * 3 + animFrame) / 2);
        }
    }

    // each animation set takes 16 bytes of animTable
    public static int getFramesPerFacing(Panel unit) {
        // Byte 0 is frames per facing, 1 the upper frame, 2 the stand frame, 3-6 walk poses, 7-10
        // their hops, 11-12 kneel poses, 13-14 their hops, 15 the fallen frame.
        return animTable[unit.animSet * 16];
    }

    public static int getUpperFrame(Panel unit) {
        return animTable[unit.animSet * 16 + 1];
    }

    public static int getStandFrame(Panel unit) {
        return animTable[unit.animSet * 16 + 2];
    }

    public static int getWalkFrame(Panel unit, int offset) {
        return animTable[unit.animSet * 16 + 3 + offset];
    }

    public static int getWalkHop(Panel unit, int offset) {
        return animTable[unit.animSet * 16 + 7 + offset];
    }

    public static int getKneelFrame(Panel unit, int offset) {
        return animTable[unit.animSet * 16 + 11 + offset];
    }

    public static int getKneelHop(Panel unit, int offset) {
        return animTable[unit.animSet * 16 + 13 + offset];
    }

    public static int getFallenFrame(Panel unit) {
        return animTable[unit.animSet * 16 + 15];
    }


  /**
   * Read by the '5' key in the player's turn: true carries out the cursor's action at once, false
   * asks for a confirmation first, as fire does.
   */
  public static boolean confirmAtOnce;
  /**
   * The display the game runs on, kept for vibration.
   */
  public static Display display;
  /**
   * Scratch path for the AI moves; findPath writes one direction per step into it.
   */
  public static byte[] moveSteps = new byte[64];

  /**
   * Opens a resource bank: an int count, then a name and a size for each entry, then the bytes of
   * the entries in the same order. entryNames holds the names, entrySizes the sizes and offsets
   * the start of each entry inside data.
   */
  public Panel(String path) throws IOException {
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
    int count = in.readInt();
    this.entryNames = new String[count];
    this.entrySizes = new int[count];
    this.offsets = new int[count];
    int total = 0;
    for (int i = 0; i < count; i++) {
      this.entryNames[i] = in.readUTF();
      this.entrySizes[i] = in.readInt();
      this.offsets[i] = total;
      total += this.entrySizes[i];
    }
    this.data = ResourceLoader.readBytes(in, total);
    in.close();
  }

  /**
   * Index of the named entry, or -1 when the bank has no such entry.
   */
  public int indexOf(String name) {
    for (int i = 0; i < this.entryNames.length; i++) {
      if (this.entryNames[i].equals(name)) {
        return i;
      }
    }
    return -1;
  }

  public DataInputStream openAt(int index) throws IOException {
    if (index < 0 | index >= this.entrySizes.length) {
      throw new IOException(new StringBuffer().append("no entry ").append(index).toString());
    }
    return new DataInputStream(new ByteArrayInputStream(this.data, this.offsets[index], this.entrySizes[index]));
  }

  /**
   * Stream over the named entry, or null when it is absent; loadStrings relies on the null.
   */
  public DataInputStream openNamed(String name) {
    int index = indexOf(name);
    if (index < 0) {
      return null;
    }
    return new DataInputStream(new ByteArrayInputStream(this.data, this.offsets[index], this.entrySizes[index]));
  }

  public int sizeAt(int index) {
    return this.entrySizes[index];
  }

  /**
   * Byte size of the named entry, 0 when it is absent.
   */
  public int sizeOf(String name) {
    int index = indexOf(name);
    return index < 0 ? 0 : this.entrySizes[index];
  }

  /**
   * An empty font. add appends glyph sheets to inventory, and each character is measured and drawn
   * with the first sheet that holds it.
   */
  public Panel() {
    this.inventory = new Vector();
  }

  public void add(Panel sheet) {
    this.inventory.addElement(sheet);
  }

  private Panel sheetFor(char ch) {
    for (int i = 0; i < this.inventory.size(); i++) {
      Panel sheet = (Panel) this.inventory.elementAt(i);
      if (sheet.containsChar(ch)) {
        return sheet;
      }
    }
    return (Panel) this.inventory.elementAt(0);
  }

  /**
   * Height of a line of text: the cell height of the first sheet. Callers add 3 for the row pitch.
   */
  public int lineHeight() {
    return ((Panel) this.inventory.elementAt(0)).getHeight();
  }

  public int charWidth(char ch) {
    return sheetFor(ch).glyphWidth(ch);
  }

  public int stringWidth(String s) {
    int width = 0;
    for (int i = 0; s != null && i < s.length(); i++) {
      width += charWidth(s.charAt(i));
    }
    return width;
  }

  public int stringWidth(StringBuffer s) {
    return stringWidth(s.toString());
  }

  public void drawString(Graphics g, int x, int y, String s) {
    drawSubstring(g, x, y, s, 0, s.length());
  }

  public void drawString(Graphics g, int x, int y, StringBuffer s) {
    drawSubstring(g, x, y, s.toString(), 0, s.length());
  }

  /**
   * Draws the characters from index from up to index to; drawChar narrows the clip for each glyph,
   * so the clip is restored after every character.
   */
  public void drawSubstring(Graphics g, int x, int y, String s, int from, int to) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    for (int i = from; i < to; i++) {
      char ch = s.charAt(i);
      sheetFor(ch).drawChar(g, x, y, ch);
      g.setClip(clipX, clipY, clipW, clipH);
      x += charWidth(ch);
    }
  }

  /**
   * Keeps each loaded sound player in the target list, so that stopAll can stop them all.
   */
  public static void registerPlayer(Vector target, Player player) {
    target.addElement(player);
  }

  /**
   * Queues sound id on the music player; callers check the sound setting first.
   */
  public static void playSound(int id) {
    if (musicPlayer != null && ResourceLoader.sounds != null && ResourceLoader.sounds[id] != null) {
      musicPlayer.queuePlayer(ResourceLoader.sounds[id]);
    }
  }

  /**
   * Ends the music player's thread and stops every registered player.
   */
  public static void stopAll() {
    if (musicPlayer != null) {
      musicPlayer.terminate();
    }
    for (int i = 0; i < GameCore.soundPlayers.size(); i++) {
      try {
        ((Player) GameCore.soundPlayers.elementAt(i)).stop();
      } catch (Exception e) {
      }
    }
  }

  public static void setDisplay(Display d) {
    display = d;
  }

  /**
   * True while the AI side plays its turn.
   */
  public static boolean isEnemyTurn() {
    return GameCore.enemyTurn;
  }

  /**
   * Digit keys give a compass code clockwise from the top (key 2 is 0, key 3 is 1); ring slots
   * run anticlockwise from the left (0 left, 2 bottom, 4 right, 6 top).
   */
  public static void setDirection(int d) {
    setMenuIndex((6 - d) & 7);
  }

  /**
   * Allocates the tables and buffers that the code reads and nothing else creates, then runs the
   * init routines in the order their comments ask for. The banks and config tables are loaded.
   */
  public static void initStatic() {
    strings = new Hashtable();
    bitValues = new int[8];
    coords = new int[3];
    point = new int[2];
    screenPoint = new int[2];
    cursorTile = new int[2];
    tileCoords = new int[2];
    levels = new int[6];
    groundObjects = new int[64];
    images = new Image[2];
    graphicsBuffers = new Graphics[2];
    random = new Random();
    text = new StringBuffer();
    numberBuffer = new StringBuffer();
    actionNumberBuffer = new StringBuffer();
    itemNumberBuffer = new StringBuffer();
    requestBuffer = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    lock = new Object();
    // sound, music, difficulty, game speed, hints, language, vibration, grid, fog, scrolling
    DEFAULT_SETTINGS = new byte[] {0, 0, 1, 1, 1, 0, 1, 1, 0, 2};
    heroRecords = new Panel[3];
    unitKindSize = 8;
    mapWidth = 50;
    mapHeight = 50;
    musicPlayer = new MusicPlayer(null);
    updateItemKindCount();
    loadLanguages();
    initHeroes();
    initCursor();
    initKeypad();
    initBuffers();
  }

  /**
   * Reads the settings, the records and the language from the record stores; true on the very
   * first run, when the settings store had to be created.
   */
  public static boolean loadState() {
    boolean firstRun = initSettings();
    loadSettings();
    loadRecords();
    setLanguage(languages[language < languages.length ? language : 0]);
    return firstRun;
  }

  public static void releaseResources() {
    releaseBuffers();
    clearObjects();
    units = null;
  }

  /**
   * Starts one step of the acting unit along the shortest path towards x, y when it has the time
   * units for it and the next tile is free; false otherwise.
   */
  public static boolean stepTowards(int x, int y) {
    Panel unit = get(actingUnit);
    if (unit.clipY < 2 || findPath(unit.tileX, unit.posY, x, y, moveSteps) == 0) {
      return false;
    }
    int nx = unit.tileX + (moveSteps[0] == 0 ? 1 : moveSteps[0] == 2 ? -1 : 0);
    int ny = unit.posY + (moveSteps[0] == 1 ? 1 : moveSteps[0] == 3 ? -1 : 0);
    if (findUnit(nx, ny) >= 0) {
      return false;
    }
    unit.clipY -= 2;
    beginWalk(actingUnit, moveSteps[0]);
    return true;
  }

  /**
   * Walks towards the current waypoint of the unit's route. When no step leads there (the unit
   * stands on it, or the way is blocked), the route moves on to its next waypoint, which is what
   * updateTurnMode's second tryMove then heads for.
   */
  public static boolean tryMove() {
    loadWaypoint(tileCoords, getCurrentRoute(), getCurrentWaypoint());
    if (stepTowards(tileCoords[0], tileCoords[1])) {
      return true;
    }
    nextWaypoint();
    return false;
  }

  /**
   * Turns back along the route and walks towards the previous waypoint.
   */
  public static boolean tryAltMove() {
    previousWaypoint();
    return tryMove();
  }

  /**
   * Closes in on the nearest enemy within reach.
   */
  public static boolean tryApproachNearest() {
    int target = findNearbyHero();
    return target >= 0 && stepTowards(get(target).tileX, get(target).posY);
  }

  /**
   * Steps away from the nearest enemy within reach.
   */
  public static boolean tryRetreatMove() {
    int target = findNearbyHero();
    if (target < 0) {
      return false;
    }
    Panel unit = get(actingUnit);
    int x = Math.max(0, Math.min(mapWidth - 1, 2 * unit.tileX - get(target).tileX));
    int y = Math.max(0, Math.min(mapHeight - 1, 2 * unit.posY - get(target).posY));
    return stepTowards(x, y);
  }

  /**
   * Closes in on the nearest of the enemies the unit can see.
   */
  public static boolean tryBestMove() {
    int target = findNearestHero();
    return target >= 0 && stepTowards(get(target).tileX, get(target).posY);
  }

  /**
   * Moves the route on to its next waypoint once the unit stands on the current one.
   */
  public static void advanceReachedWaypoint() {
    Panel unit = get(actingUnit);
    loadWaypoint(tileCoords, getCurrentRoute(), getCurrentWaypoint());
    if (unit.tileX == tileCoords[0] & unit.posY == tileCoords[1]) {
      nextWaypoint();
    }
  }

  /**
   * After doors were switched next to the acting unit, the units on both sides look again for
   * targets.
   */
  public static void refreshTargets() {
    spotTargets(true);
    spotTargets(false);
  }
}

