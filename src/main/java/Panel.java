/*
 * Holds both the per-unit combat record and the inventory entry type, along with the static tables
 * and turn state that all units share. A unit is looked up by index through get, and the index in
 * activeIndex3 is the one acting. The AI routines chooseAction and updateTurnMode pick a behaviour
 * from mode and report the outcome through phase and paused. Loading fills the static units Vector
 * from a byte stream and then puts up to three hero records from fontList in front. Inventory
 * entries are Panels in a unit's effects Vector, with capacity as the item id and clipY as the
 * stack count; consuming calls finish with compactInventory.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Panel
{
  public int flags;
  public Panel bodyFont;
  public int charWidth;
  /**
   * On a unit, canActOnHero compares this count against the weapon's speed cost and hasEnoughCount
   * requires it to be above 2; on an inventory entry it is the stack count.
   */
  public int clipY;
  public int clipWidth;
  public int tileX;
  public static int frameCounter;
  public static MusicPlayer loader;
  public byte[] buffer2;
  public String[] labels2;
  public int[] bottomColors;
  public int[] cells2;
  public String label2;
  public static boolean dirty;
  /**
   * Index of the unit whose turn is being processed; the AI, slot selection and refreshFlags all
   * read it.
   */
  public static int activeIndex3;
  /**
   * Outcome of an AI step: 3 after a shot in chooseAction, 2 after tryMoveStrategy, 1 after a
   * successful preferred move or mode 2, and 0 when nothing could be done.
   */
  public static int phase;
  /**
   * AI behaviour selector; chooseAction and updateTurnMode only react to the values 1 to 4.
   */
  public static int mode;
  public static int entryCount;
  /**
   * Per-record slot table: frameMetaData[r] gives the offset of a record whose first byte is its
   * slot count, and the slot values follow it.
   */
  public static byte[] tileData;
  public static byte[] buffer3;
  public static byte[] frameIndexData;
  public static byte[] frameMetaData;
  public static boolean paused;
  /**
   * Three pairs stored as six ints, where pair n sits at 2n and 2n+1; a first value of -1 marks an
   * empty pair.
   */
  public static int[] levels;
  /**
   * Scratch coordinate pair that refreshFlags fills with the unit's tile and hands to
   * GameCore.getNeighbor before reading it back.
   */
  public static int[] tileFlags;
  public static int[] mapLengths;
  public static String label;
  public static int counter;
  /**
   * All units on the map; heroes are inserted at the front, so indices 0 to 2 may hold hero
   * records.
   */
  public static Vector units;
  /**
   * Stride of one fontBytes record; initFromRecord and the stat accessors read byte offsets 0 to 7
   * of a record.
   */
  public static int mapSize;
  public static byte[] fontBytes;
  public static byte[] costs;
  /**
   * The three hero records, built by initHeroes and kept across loads: releaseUnits writes active
   * ones back by kind, and addReadyHeroes and addHeroAt reinsert them.
   */
  public static Panel[] fontList;
  public static int[] heroOrder;
  public static String[] itemNames;
  public static Hashtable cache;
  public static int homingCount;
  public static String statusText;
  public int kind;
  public static int mapWidth;
  public static int mapHeight;
  public static byte[] dataTableA;
  public static byte[] dataTableB;
  public static byte[] dataTableC;
  public static int[] bitMasks;
  public static Panel current;
  public int maxHealth;
  public int animSet;
  public int health;
  public int posY;
  public int offsetY;
  public int cellSize2;
  public int cornerHeight;
  public int gridY;
  public int anchor;
  public boolean alive;
  public boolean active;
  public boolean visible;
  public boolean selected;
  public boolean active2;
  public int cellWidth;
  public int cellHeight;
  public int anchorX;
  /**
   * Id of the held weapon, set from a category 0 inventory entry by equipWeapon, or -1 when
   * nothing is held.
   */
  public int armor;
  /**
   * On a unit this is the held weapon's remaining uses; on an inventory entry it is the item id.
   */
  public int capacity;
  /**
   * Id of the category 2 item worn through equipArmor, or -1; armorCount holds its amount, capped
   * at getDrawOffset of the id.
   */
  public int ammo;
  public int armorCount;
  public int healthPercent;
  public int damageRoll;
  /**
   * Inventory stacks; loadUnits leaves this null, so the inventory methods that test for null do
   * nothing for those units.
   */
  public Vector effects;
  public int angle;
  public int[] extras;

  /**
   * Fires only when there is a nearest enemy candidate and traceLine finds a clear line between
   * points two thirds up each unit's height; returns true once a shot has been started.
   */
  public static boolean attackNearest()
  {
    boolean flag = false;
    int i;
    if ((i = findNearestEnemy()) < 0)
      return flag;
    Panel localPanel1 = get(activeIndex3);
    Panel localPanel2 = get(i);
    int j;
    if (!traceLine(localPanel1.tileX, localPanel1.posY, 2 * getUnitHeight(activeIndex3, false) / 3 + localPanel1.offsetY, localPanel2.tileX, localPanel2.posY, 2 * getUnitHeight(i, false) / 3 + localPanel2.offsetY, false, null))
      return flag;
    // A target with alive set lowers the roll by 15 points, so damageRoll 50 becomes 35 and the
    // scaled damage is base damage times 35 over 100.
    j = 0;
    if (localPanel2.alive)
      j = -15;
    GameCore.setAnimating(false);
    // The hit value combines the distance, the shooter's clipWidth and the scaled weapon damage;
    // drawShot receives it together with the weapon's layer and depth.
    int k = calcChance(distance(activeIndex3, i), localPanel1.clipWidth, getBaseDamage(localPanel1.armor) * (localPanel1.damageRoll + j) / 100);
    int m = getLayer(localPanel1.armor);
    int n = getDepth(localPanel1.armor);
    GameCore.setDrawMode(getCoarseDirection(localPanel1.tileX, localPanel1.posY, localPanel2.tileX, localPanel2.posY), 1);
    GameCore.drawShot(localPanel2.tileX, localPanel2.posY, localPanel2.offsetY + 2 * getUnitHeight(i, false) / 3, localPanel1.tileX, localPanel1.posY, localPanel1.offsetY + 2 * getUnitHeight(activeIndex3, false) / 3, m, n, k, true, activeIndex3);

    GameCore.setBlocking(false);
    return true;
  }

  /**
   * Scans GameCore.candidates up to the first negative entry, which ends the list, keeping the
   * closest enemy whose state is not 1. The seed distance of 1000 lets any nearer target win; -1
   * is returned when none qualifies.
   */
  public static int findNearestEnemy() {
    int i = 1000;
    int j = -1;
    for (int k = 0; (k < GameCore.candidates.length) && (GameCore.candidates[k] > -1); k++) {
      if ((isEnemy(GameCore.candidates[k])) & (getState(GameCore.candidates[k]) != 1)) {
        int m = distance(activeIndex3, GameCore.candidates[k]);
        if (i > m) {
          j = GameCore.candidates[k];
          i = m;
        }
      }
    }
    return j;
  }

  /**
   * Same search over every unit instead of the candidate list, but seeded at distance 10, so only
   * enemies closer than 10 count; an enemy at distance 12 leaves the result -1.
   */
  public static int findNearestUnit() {
    int i = 10;
    int j = -1;
    for (int k = 0; k < size(); k++) {
      if ((isEnemy(k)) & (getState(k) != 1)) {
        int m = distance(activeIndex3, k);
        if (i > m) {
          j = k;
          i = m;
        }
      }
    }
    return j;
  }

  /**
   * Requires a held weapon with uses left, plus a clipY that covers the weapon speed scaled by
   * healthPercent; for example, speed 5 at 60 percent costs 5*60/100 = 3, so clipY must be at
   * least 3.
   */
  public static boolean canActOnHero()
  {
    Panel localPanel;
    return ((localPanel = get(activeIndex3)).armor >= 0) &
      (getWeaponId(activeIndex3) > 0) &&
      ((getSpeedCfg(localPanel.armor) * localPanel.healthPercent / 100 <= localPanel.clipY));
  }

  /**
   * updateTurnMode tries no move unless the acting unit has a clipY of at least 3.
   */
  public static boolean hasEnoughCount()
  {
    Panel localPanel;
    return (localPanel = get(activeIndex3)).clipY > 2;
  }

  /**
   * A shot ends the step with phase 3. Otherwise mode 2 clears paused with phase 1, modes 1, 3 and
   * 4 run tryMoveStrategy and report phase 2, and any other mode leaves phase unchanged.
   */
  public static void chooseAction()
  {
    if (canActOnHero() & attackNearest()) {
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
      tryMoveStrategy();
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
    boolean bool = false;
    if (hasEnoughCount())
    {
      Panel localPanel;
      // Units with active2 set, which initHeroes gives to the hero records, move the view to their
      // tile before acting.
      if ((localPanel = get(activeIndex3)).active2)
        setView(localPanel.tileX, localPanel.posY);
      switch (mode) {
      case 2:
        bool = tryAttackOrMove();
        break;
      case 1:
        bool = tryMove();
        break;
      case 3:
        bool = tryRetreatMove();
        break;
      case 4:
        bool = tryBestMove();
      }
      if (bool) {
        phase = 1;
      } else
      {
        switch (mode) {
        case 1:
        case 2:
          bool = tryMove();
          break;
        case 3:
        case 4:
          bool = tryAltMove();
        }
      }
      if (!bool)
        phase = 0;
      paused = true;
      return;
    }
    phase = 0;
  }
  /**
   * The selected slot lives in anchorX and the record it indexes lives in cellHeight; setStats
   * sets them from bytes 6 and 5 of a unit record.
   */
  public static int getSelectedSlot() {
    return get(activeIndex3).anchorX;
  }

  public static int getSelectedTarget()
  {
    return get(activeIndex3).cellHeight;
  }

  /**
   * Reads slot paramInt2 of record paramInt1, where the +1 skips the count byte, and expands the
   * value through buffer3.
   */
  public static void loadPairAt(int[] paramArrayOfInt, int paramInt1, int paramInt2)
  {
    loadPair(paramArrayOfInt, tileData[frameMetaData[paramInt1] + paramInt2 + 1]);
  }

  public static int getTileValue(int paramInt1, int paramInt2) {
    return tileData[frameMetaData[paramInt1] + paramInt2 + 1];
  }

  /**
   * Copies the two bytes at 2*paramInt; bytes are signed, so stored values above 127 come out
   * negative.
   */
  public static void loadPair(int[] paramArrayOfInt, int paramInt)
  {
    paramArrayOfInt[0] = buffer3[(paramInt * 2 + 0)];
    paramArrayOfInt[1] = buffer3[(paramInt * 2 + 1)];
  }

  /**
   * Copies the four bytes at 4*paramInt, with the same sign extension as loadPair.
   */
  public static void loadQuad(int[] paramArrayOfInt, int paramInt)
  {
    paramArrayOfInt[0] = frameIndexData[(paramInt * 4 + 0)];
    paramArrayOfInt[1] = frameIndexData[(paramInt * 4 + 1)];
    paramArrayOfInt[2] = frameIndexData[(paramInt * 4 + 2)];
    paramArrayOfInt[3] = frameIndexData[(paramInt * 4 + 3)];
  }

  /**
   * Wraps around, so with 4 slots, slot 3 advances to 0.
   */
  public static void selectNextSlot()
  {
    int i = getSelectedSlot();
    i++;
    if (i >= getSlotCount(getSelectedTarget()))
      i = 0;
    get(activeIndex3).anchorX = i;
  }

  /**
   * Slot 0 steps back to the last slot, for example 3 when there are 4 slots.
   */
  public static void selectPrevSlot()
  {
    int i = getSelectedSlot();
    i--;
    if (i < 0)
      i = getSlotCount(getSelectedTarget()) - 1;
    get(activeIndex3).anchorX = i;
  }

  /**
   * The first byte of each tileData record is its slot count.
   */
  public static int getSlotCount(int paramInt)
  {
    return tileData[frameMetaData[paramInt]];
  }

  /**
   * Only indices 0 to 2 are valid, and outside them both outputs are -1 with false returned. A
   * stored first value of -1 also returns false, although the pair is still copied out.
   */
  public static boolean getSlotPair(int paramInt, int[] paramArrayOfInt) {
    if (paramInt < 0 | paramInt > 2) {
      paramArrayOfInt[0] = -1;
      paramArrayOfInt[1] = -1;
      return false;
    }
    paramArrayOfInt[0] = levels[(paramInt * 2)];
    paramArrayOfInt[1] = levels[(paramInt * 2 + 1)];
    if (paramArrayOfInt[0] == -1)
      return false;
    return true;
  }

  /**
   * Indices outside 0 to 2 are ignored without any signal.
   */
  public static void setSlotPair(int paramInt1, int paramInt2, int paramInt3)
  {
    if ((paramInt1 >= 0) & (paramInt1 < 3))
    {
      levels[(paramInt1 * 2)] = paramInt2;
      levels[(paramInt1 * 2 + 1)] = paramInt3;
    }
  }

  /**
   * For each of the four directions whose link from the acting unit's tile is 0, takes the
   * neighbouring tile. The tile is highlighted when it is open under GameCore.openMask and
   * placeItem accepts it with the value from getNeighbor. refreshTargets runs afterwards in every
   * case.
   */
  public static void refreshFlags()
  {
    Panel localPanel = get(activeIndex3);
    for (int i = 0; i < 4; i++)
      if (GameCore.getLinkAt(localPanel.tileX, localPanel.posY, i) == 0) {
        tileFlags[0] = localPanel.tileX;
        tileFlags[1] = localPanel.posY;
        int j = GameCore.getNeighbor(tileFlags, i);
        if (GameCore.isOpen(tileFlags[0], tileFlags[1], GameCore.openMask) && 
          (placeItem(tileFlags[0], tileFlags[1], j)))
          highlightTile(tileFlags[0], tileFlags[1], -1);
      }
    refreshTargets();
  }

  /**
   * Draws a bar centred on x = 88 at y = 120: a background, a fill of width
   * entryCount*i/countActive(), an outline, and the translated label centred on top. The bar is
   * the label width plus 60, so a 100-pixel label gives 160 pixels starting at x = 8, and an
   * entryCount of 1 out of 4 fills 40 pixels.
   */
  public static void drawStatusBar(Graphics paramGraphics) {
    GameCanvas.needsRepaint = true;
    label = translate("g15");
    // The early return keeps the fill width from dividing by zero, but needsRepaint has already
    // been set.
    if (countActive() == 0)
      return;
    int i = ResourceLoader.stringRes[0].stringWidth(label) + 60;
    int j = ResourceLoader.stringRes[0].getDescent();
    paramGraphics.setColor(5329233);
    paramGraphics.fillRect(88 - i / 2, 120, i, j + 4);
    paramGraphics.setColor(9479867);
    paramGraphics.fillRect(88 - i / 2, 120, entryCount * i / countActive(), j + 4);
    paramGraphics.setColor(16777215);
    paramGraphics.drawRect(88 - i / 2, 120, i, j + 4);
    ResourceLoader.stringRes[0].drawString(paramGraphics, 88 - ResourceLoader.stringRes[0].stringWidth(label) / 2, 122, label);
  }

  /**
   * Builds the three hero records. Setting active before initFromRecord gives heroes their
   * unscaled base stats, and they start with no weapon, nothing worn, an empty inventory, and
   * visible off until addHeroAt.
   */
  public static void initHeroes() {
    for (int i = 0; i < 3; i++) {
      Panel localPanel = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      localPanel.visible = false;
      localPanel.effects = new Vector();
      localPanel.active = true;
      initFromRecord(localPanel, i);
      localPanel.armor = -1;
      localPanel.ammo = -1;
      localPanel.armorCount = 0;
      localPanel.active2 = true;
      fontList[i] = localPanel;
    }
  }

  /**
   * Reads a length-prefixed block, clears state through reset, and turns each record into a unit
   * appended to units; the hero records are added later by addReadyHeroes.
   */
  public static void loadUnits(DataInputStream paramDataInputStream) throws IOException {
    byte[] arrayOfByte = ResourceLoader.readBytes(paramDataInputStream, ResourceLoader.readInt(paramDataInputStream));
    reset();
    // each unit record is 10 bytes: type, position (3), stats (3), weapon (2), armor
    for (int i = 0; i < arrayOfByte.length / 10; i++) {
      Panel localPanel = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      localPanel.effects = null;
      initFromRecord(localPanel, arrayOfByte[(i * 10 + 0)]);
      placeUnit(localPanel, arrayOfByte[(i * 10 + 1)], arrayOfByte[(i * 10 + 2)], arrayOfByte[(i * 10 + 3)]);
      setStats(localPanel, arrayOfByte[(i * 10 + 4)], arrayOfByte[(i * 10 + 5)], arrayOfByte[(i * 10 + 6)]);
      setWeapon(localPanel, arrayOfByte[(i * 10 + 7)], arrayOfByte[(i * 10 + 8)]);
      setArmor(localPanel, arrayOfByte[(i * 10 + 9)]);
      ResourceLoader.loadUiSprite(localPanel.animSet);
      GameCore.showProgress(65 + 20 * i / arrayOfByte.length);
      units.addElement(localPanel);
    }
  }

  /**
   * Walks heroes from 2 down to 0 and inserts each visible one with anchor 0 at index 0, which
   * leaves the order hero 0, 1, 2 ahead of the loaded units. Given positions come as three ints
   * per hero at i*3, and the sprite is loaded even for heroes that are skipped.
   */
  public static void addReadyHeroes(int[] paramArrayOfInt) {
    for (int i = 2; i >= 0; i--) {
      if ((fontList[i].visible) & (fontList[i].anchor == 0)) {
        units.insertElementAt(fontList[i], 0);
        // Progress goes 85, 88 and 91 for heroes 2, 1 and 0.
        GameCore.showProgress(85 + 10 * (2 - i) / 3);
        if (paramArrayOfInt != null) {
          placeUnit(fontList[i], paramArrayOfInt[(i * 3)], paramArrayOfInt[(i * 3 + 1)], paramArrayOfInt[(i * 3 + 2)]);
        }
      }
      ResourceLoader.loadUiSprite(i);
    }
  }

  /**
   * Inserts the hero just after any enemies already at the front: index 0 if unit 0 is not an
   * enemy, 1 if only unit 0 is, and 2 if units 0 and 1 both are.
   */
  public static void addHeroAt(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    int i = isEnemy(0) ? isEnemy(1) ? 2 : 1 : 0;
    fontList[paramInt1].visible = true;
    units.insertElementAt(fontList[paramInt1], i);
    placeUnit(get(i), paramInt2, paramInt3, paramInt4);
  }

  /**
   * Before dropping the list, every active record among the first three is written back into
   * fontList at its kind, so changes made during play carry over. Each entry is then nulled and
   * units becomes null, so methods that iterate units need a new load first.
   */
  public static void releaseUnits() {
    if (units == null) return;
    for (int i = 0; i < 3; i++)
      if ((get(i) != null) && (get(i).active)) {
        Panel localPanel = get(i);
        fontList[localPanel.kind] = localPanel;
      }
    for (int i = 0; i < units.size(); i++) {
      units.elementAt(i);
      units.setElementAt(null, i);
    }
    units = null;
  }

  public static void updateAllUnits() {
    for (int i = 0; i < units.size(); i++)
      settleUnit(i);
  }

  /**
   * Copies a fontBytes record: byte 0 is kind, 1 to 5 are stats, and 6 is animSet. Units that are
   * not active get the four stats scaled by the GameCore percentages, so base 40 with healthScale
   * 150 gives 60. It also refills health and restores the damageRoll and healthPercent defaults of
   * 50 and 60.
   */
  public static void initFromRecord(Panel paramPanel, int paramInt) {
    paramPanel.kind = fontBytes[(paramInt * mapSize + 0)];
    if (!paramPanel.active) {
      paramPanel.maxHealth = (getBaseAttack(paramInt) * GameCore.healthScale / 100);
      paramPanel.clipY = (getBaseDefense(paramInt) * GameCore.armorScale / 100);
      paramPanel.clipWidth = (getRange(paramInt) * GameCore.speedScale / 100);
      paramPanel.charWidth = (getCost2(paramInt) * GameCore.costScale / 100);
    } else {
      paramPanel.maxHealth = getBaseAttack(paramInt);
      paramPanel.clipY = getBaseDefense(paramInt);
      paramPanel.clipWidth = getRange(paramInt);
      paramPanel.charWidth = getCost2(paramInt);
    }
    paramPanel.health = paramPanel.maxHealth;
    paramPanel.flags = getSpeed(paramInt);
    paramPanel.animSet = fontBytes[(paramInt * mapSize + 6)];
    paramPanel.anchor = 0;
    paramPanel.alive = false;
    paramPanel.selected = false;
    paramPanel.active2 = false;
    paramPanel.damageRoll = 50;
    paramPanel.healthPercent = 60;
  }

  /**
   * Clears the shadow at the old tile before moving and sets it at the new one, so the marker
   * follows the unit; offsetY and the corner and grid markers are reset.
   */
  public static void placeUnit(Panel paramPanel, int paramInt1, int paramInt2, int paramInt3) {
    setShadow(paramPanel.tileX, paramPanel.posY, false);
    paramPanel.tileX = paramInt1;
    paramPanel.posY = paramInt2;
    paramPanel.offsetY = 0;
    paramPanel.cellSize2 = paramInt3;
    paramPanel.angle = getRowCount(paramPanel);
    setShadow(paramPanel.tileX, paramPanel.posY, true);
    paramPanel.cornerHeight = -1;
    paramPanel.gridY = -1;
  }

  /**
   * A passed amount of -1 means full, and it is replaced by getCost of the weapon.
   */
  public static void setWeapon(Panel paramPanel, int paramInt1, int paramInt2) {
    paramPanel.armor = paramInt1;
    paramPanel.capacity = (paramInt2 == -1 ? getCost(paramInt1) : paramInt2);
  }

  /**
   * A negative worn id leaves armorCount at 0; otherwise it starts at getDrawOffset, the same cap
   * that equipArmor enforces.
   */
  public static void setArmor(Panel paramPanel, int paramInt) {
    paramPanel.ammo = paramInt;
    paramPanel.armorCount = (paramInt > -1 ? getDrawOffset(paramInt) : 0);
  }

  public static void setStats(Panel paramPanel, int paramInt1, int paramInt2, int paramInt3) {
    paramPanel.cellWidth = paramInt1;
    paramPanel.cellHeight = paramInt2;
    paramPanel.anchorX = paramInt3;
  }

  /**
   * These accessors read fixed offsets within the record at paramInt*mapSize and return signed
   * byte values.
   */
  public static int getBaseAttack(int paramInt) {
    return fontBytes[(paramInt * mapSize + 1)];
  }

  public static int getBaseDefense(int paramInt) {
    return fontBytes[(paramInt * mapSize + 2)];
  }

  public static int getSpeed(int paramInt) {
    return fontBytes[(paramInt * mapSize + 3)];
  }

  public static int getRange(int paramInt) {
    return fontBytes[(paramInt * mapSize + 4)];
  }

  public static int getCost2(int paramInt) {
    return fontBytes[(paramInt * mapSize + 5)];
  }

  public static boolean isFlagged(int paramInt) {
    return fontBytes[(paramInt * mapSize + 7)] == 1;
  }

  /**
   * Category 1 stacks weigh getDropId times count over getCost, so weight 4, count 30 and cost 10
   * give 12. Category 2 entries count once whatever their amount, and other stacks weigh getDropId
   * per item. The held weapon and the worn item add their own getDropId.
   */
  public static int getTotalWeight(int paramInt) {
    Panel localPanel = get(paramInt);
    int i = 0;
    for (int j = 0; j < localPanel.effects.size(); j++) {
      if (getCategory(((Panel)localPanel.effects.elementAt(j)).capacity) == 1)
        i += getDropId(((Panel)localPanel.effects.elementAt(j)).capacity) * ((Panel)localPanel.effects.elementAt(j)).clipY / getCost(((Panel)localPanel.effects.elementAt(j)).capacity);
      else if (getCategory(((Panel)localPanel.effects.elementAt(j)).capacity) == 2)
        i += getDropId(((Panel)localPanel.effects.elementAt(j)).capacity);
      else
        i += getDropId(((Panel)localPanel.effects.elementAt(j)).capacity) * ((Panel)localPanel.effects.elementAt(j)).clipY;
    }
    if (localPanel.armor >= 0)
      i += getDropId(localPanel.armor);
    if (localPanel.ammo >= 0)
      i += getDropId(localPanel.ammo);
    return i;
  }

  /**
   * The limit is eight times the speed byte of the unit's kind, so speed 3 allows 24. A negative
   * item id skips the check; when the limit is exceeded, message 12 is shown and false is
   * returned.
   */
  public static boolean canCarry(int paramInt1, int paramInt2) {
    int i = getSpeed(get(paramInt1).kind) * 8;
    int j = 0;
    if (paramInt2 >= 0)
      j = getTotalWeight(paramInt1) + getDropId(paramInt2);
    if (j > i) {
      GameCore.showMessage(12);
      return false;
    }
    return true;
  }

  /**
   * Only category 0 entries can be equipped. A weapon already held goes back as one item, and its
   * uses return to the stack with id getMaxValue of that weapon. The new weapon then takes up to
   * getCost uses from its own stack through removeItemCount. The chosen stack loses one item, and
   * emptied stacks are dropped.
   */
  public static void equipWeapon(int paramInt1, int paramInt2) {
    Panel localPanel1 = get(paramInt1);
    if (localPanel1.effects == null) return;
    if ((paramInt2 < 0) || (paramInt2 >= localPanel1.effects.size())) return;
    Panel localPanel2 = (Panel)localPanel1.effects.elementAt(paramInt2);
    if (getCategory(localPanel2.capacity) == 0) {
      if (localPanel1.armor != -1) {
        Panel localPanel3 = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        localPanel3.capacity = localPanel1.armor;
        localPanel3.clipY = 1;
        addItem(paramInt1, localPanel3);
        addItemCount(paramInt1, getMaxValue(localPanel1.armor), localPanel1.capacity);
      }
      localPanel1.armor = localPanel2.capacity;
      localPanel1.capacity = removeItemCount(paramInt1, getMaxValue(localPanel2.capacity));
      localPanel2.clipY -= 1;
      localPanel1.effects.setElementAt(localPanel2, paramInt2);
      compactInventory(paramInt1);
      localPanel1.damageRoll = 50;
      localPanel1.healthPercent = 60;
    }
  }

  /**
   * Only category 2 entries apply. Wearing the same id tops armorCount up by the entry's amount,
   * capped at getDrawOffset, so count 7 with cap 10 and an entry of 5 gives 10; if the count is
   * already full, it returns unchanged. A different worn id goes back to the inventory with its
   * current amount. Setting clipY to -1 makes compactInventory remove the entry.
   */
  public static void equipArmor(int paramInt1, int paramInt2)
  {
    Panel localPanel1 = get(paramInt1);
    if (localPanel1.effects == null) return;
    if ((paramInt2 < 0) || (paramInt2 >= localPanel1.effects.size())) return;
    Panel localPanel2 = (Panel)localPanel1.effects.elementAt(paramInt2);
    if (getCategory(localPanel2.capacity) == 2) {
      if (localPanel1.ammo != -1) {
        if (localPanel1.ammo == localPanel2.capacity) {
          if (localPanel1.armorCount == getDrawOffset(localPanel2.capacity)) return;
          localPanel1.armorCount += localPanel2.clipY;
          if (localPanel1.armorCount > getDrawOffset(localPanel2.capacity)) localPanel1.armorCount = getDrawOffset(localPanel2.capacity);
        } else {
          Panel localPanel3 = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
          localPanel3.capacity = localPanel1.ammo;
          localPanel3.clipY = localPanel1.armorCount;
          addItem(paramInt1, localPanel3);

          localPanel1.ammo = localPanel2.capacity;
          localPanel1.armorCount = localPanel2.clipY;
        }
      } else {
        localPanel1.ammo = localPanel2.capacity;
        localPanel1.armorCount = localPanel2.clipY;
      }
      localPanel2.clipY = -1;
      localPanel1.effects.setElementAt(localPanel2, paramInt2);
      compactInventory(paramInt1);
    }
  }

  /**
   * Category 2 entries are always appended with their amount kept. Other entries stack by id,
   * either raising an existing stack by one or being appended with the count forced to 1.
   */
  public static void addItem(int paramInt, Panel paramPanel)
  {
    Panel localPanel1 = get(paramInt);
    if (getCategory(paramPanel.capacity) != 2) {
      for (int i = 0; i < localPanel1.effects.size(); i++) {
        Panel localPanel2;
        if ((localPanel2 = (Panel)localPanel1.effects.elementAt(i)).capacity == paramPanel.capacity) {
          localPanel2.clipY += 1;
          localPanel1.effects.setElementAt(localPanel2, i);
          return;
        }
      }
      paramPanel.clipY = 1;
    }
    localPanel1.effects.addElement(paramPanel);
  }

  /**
   * Adds the amount to the first stack with that id, or appends a new entry holding it; an amount
   * of 0 still creates an entry, which compactInventory later removes.
   */
  public static void addItemCount(int paramInt1, int paramInt2, int paramInt3) {
    Panel localPanel1 = get(paramInt1);
    for (int i = 0; i < localPanel1.effects.size(); i++) {
      Panel localPanel2;
      if ((localPanel2 = (Panel)localPanel1.effects.elementAt(i)).capacity == paramInt2) {
        localPanel2.clipY += paramInt3;
        localPanel1.effects.setElementAt(localPanel2, i);
        return;
      }
    }
    Panel localPanel3 = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    localPanel3.capacity = paramInt2;
    localPanel3.clipY = paramInt3;
    localPanel1.effects.addElement(localPanel3);
  }

  /**
   * Takes at most getCost(id) from the first matching stack and returns the amount taken. A stack
   * of 25 with cost 10 yields 10 and leaves 15; a stack of 6 yields 6 and leaves 0. Returns 0 when
   * no stack matches.
   */
  public static int removeItemCount(int paramInt1, int paramInt2) {
    Panel localPanel = get(paramInt1);
    for (int i = 0; i < localPanel.effects.size(); i++) {
      Panel localPanel2;
      if ((localPanel2 = (Panel)localPanel.effects.elementAt(i)).capacity == paramInt2) {
        int j = getCost(paramInt2);
        if (localPanel2.clipY <= j) {
          int k = localPanel2.clipY;
          localPanel2.clipY = 0;
          return k;
        }
        localPanel2.clipY -= j;
        return j;
      }
    }
    return 0;
  }

  public static int getWeaponId(int paramInt) {
    return get(paramInt).capacity;
  }

  /**
   * Spends one use and clamps at zero. Returns false once no use remains, so a unit with 1 use
   * left gets false and ends at 0.
   */
  public static boolean decrementMoves(int paramInt) {
    Panel localPanel = get(paramInt);
    localPanel.capacity -= 1;
    if (localPanel.capacity <= 0) {
      localPanel.capacity = 0;
      return false;
    }
    return true;
  }

  /**
   * True when the entry is category 1 and is the stack the held weapon draws from; paramInt2 must
   * be a valid index into effects.
   */
  public static boolean isWeaponEquipped(int paramInt1, int paramInt2) {
    Panel localPanel1 = get(paramInt1);
    if (localPanel1.effects == null) return false;
    Panel localPanel2;
    if ((getCategory((localPanel2 = (Panel)localPanel1.effects.elementAt(paramInt2)).capacity) == 1) && 
      (getMaxValue(localPanel1.armor) == localPanel2.capacity))
      return true;
    return false;
  }

  /**
   * Refills the held weapon from its matching category 1 stack, where the gap is getCost minus the
   * current uses. A stack that fits is emptied into the weapon and removed; otherwise the weapon
   * fills and the stack loses the gap. With cost 10, 4 uses and a stack of 15, the gap is 6, uses
   * become 10 and the stack becomes 9.
   */
  public static void drawFromStock(int paramInt1, int paramInt2)
  {
    Panel localPanel1 = get(paramInt1);
    if (localPanel1.effects == null) return;
    Panel localPanel2;
    if ((getCategory((localPanel2 = (Panel)localPanel1.effects.elementAt(paramInt2)).capacity) == 1) && 
      (getMaxValue(localPanel1.armor) == localPanel2.capacity)) {
      int i;
      if ((i = getCost(localPanel1.armor) - localPanel1.capacity) >= localPanel2.clipY) {
        localPanel1.capacity += localPanel2.clipY;
        removeItemAt(paramInt1, paramInt2);
        return;
      }
      localPanel1.capacity = getCost(localPanel1.armor);
      localPanel2.clipY -= i;
      localPanel1.effects.setElementAt(localPanel2, paramInt2);
    }
  }

  /**
   * Category 3 entries add getDrawOffset to health, capped at maxHealth, and consume one item from
   * the stack.
   */
  public static void applyHealing(int paramInt1, int paramInt2)
  {
    Panel localPanel1 = get(paramInt1);
    if (localPanel1.effects == null) return;
    Panel localPanel2;
    if (getCategory((localPanel2 = (Panel)localPanel1.effects.elementAt(paramInt2)).capacity) == 3) {
      localPanel1.health += getDrawOffset(localPanel2.capacity);
      if (localPanel1.health > localPanel1.maxHealth)
        localPanel1.health = localPanel1.maxHealth;
      localPanel2.clipY -= 1;
      localPanel1.effects.setElementAt(localPanel2, paramInt2);
      compactInventory(paramInt1);
    }
  }

  /**
   * Category 5 entries add getDrawOffset to the stat that getSpeedCfg selects: 1 raises maxHealth
   * and heals fully, 2 raises charWidth, and 3 raises flags. Any other value uses up the item with
   * no effect.
   */
  public static void applyBoost(int paramInt1, int paramInt2)
  {
    Panel localPanel1 = get(paramInt1);
    if (localPanel1.effects == null) return;
    Panel localPanel2;
    if (getCategory((localPanel2 = (Panel)localPanel1.effects.elementAt(paramInt2)).capacity) == 5) {
      int i = getDrawOffset(localPanel2.capacity);
      switch (getSpeedCfg(localPanel2.capacity)) {
      case 1:
        localPanel1.maxHealth += i;
        localPanel1.health = localPanel1.maxHealth;
        break;
      case 2:
        localPanel1.charWidth += i; break;
      case 3:
        localPanel1.flags += i;
      }

      localPanel2.clipY -= 1;
      localPanel1.effects.setElementAt(localPanel2, paramInt2);
      compactInventory(paramInt1);
    }
  }

  /**
   * Places the held weapon with its remaining uses as an object at the unit's position and then
   * clears it; does nothing when no weapon is held.
   */
  public static void unequipWeapon(int paramInt) {
    Panel localPanel;
    if ((localPanel = get(paramInt)).armor == -1) return;
    addObject(localPanel.armor, localPanel.capacity, localPanel.tileX, localPanel.posY, localPanel.offsetY);
    localPanel.armor = -1;
    localPanel.capacity = 0;
  }

  /**
   * Places the worn item with its amount at the unit's position in the same way as unequipWeapon.
   */
  public static void unequipArmor(int paramInt) {
    Panel localPanel;
    if ((localPanel = get(paramInt)).ammo == -1) return;
    addObject(localPanel.ammo, localPanel.armorCount, localPanel.tileX, localPanel.posY, localPanel.offsetY);
    localPanel.ammo = -1;
    localPanel.armorCount = 0;
  }

  /**
   * Walks backwards so each removal only shifts entries that have already been checked.
   */
  public static void compactInventory(int paramInt) {
    Panel localPanel1 = get(paramInt);
    for (int i = localPanel1.effects.size() - 1; i >= 0; i--) {
      Panel localPanel2;
      if ((localPanel2 = (Panel)localPanel1.effects.elementAt(i)).clipY <= 0)
        removeItemAt(paramInt, i);
    }
  }

  public static void removeItemAt(int paramInt1, int paramInt2)
  {
    get(paramInt1).effects.removeElementAt(paramInt2);
  }

  /**
   * Moves map object paramInt2 into the unit's inventory and removes it from the map.
   * Non-category-2 ids stack onto an existing entry. A category 0 item adds one and moves its
   * stored amount onto the getMaxValue stack, a category 1 item adds its amount, and other items
   * add one.
   */
  public static void storeItem(int paramInt1, int paramInt2)
  {
    Panel localPanel1 = get(paramInt1);
    int i = getKind(paramInt2);
    int j = getFlags(paramInt2);
    if (getCategory(i) != 2) {
      for (int k = 0; k < localPanel1.effects.size(); k++) {
        Panel localPanel2 = (Panel)localPanel1.effects.elementAt(k);
        if (i == localPanel2.capacity) {
          if (getCategory(i) == 0) {
            localPanel2.clipY += 1;
            if (j > 0)
              addItemCount(paramInt1, getMaxValue(i), j);
          } else if (getCategory(i) == 1) {
            addItemCount(paramInt1, i, j);
          } else
            localPanel2.clipY += 1;
          localPanel1.effects.setElementAt(localPanel2, k);
          removeObject(paramInt2);
          return;
        }
      }
    }
    // When nothing matched, a new entry is created: categories 1 and 2 keep the object's amount,
    // category 0 moves its amount as above, and all others count as 1.
    Panel localPanel3 = new Panel(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    localPanel3.capacity = i;
    if (getCategory(i) == 0) {
      localPanel3.clipY = 1;
      if (j > 0)
        addItemCount(paramInt1, getMaxValue(i), j);
    } else {
      localPanel3.clipY = ((getCategory(i) == 2) | (getCategory(i) == 1) ? j : 1);
    }
    localPanel1.effects.addElement(localPanel3);
    removeObject(paramInt2);
  }
}
