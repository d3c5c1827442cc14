/*
 * Keeps the unit roster in the static units Vector and runs turn logic on it by index: selection,
 * damage and death, targeting, and ready/attacked flags per side (enemy true or false). A second
 * static part loads the language code list and fills the strings table that translate reads;
 * loadLanguages must run before setLanguage or nextLanguage, and strings must already be
 * allocated. A third part loads a 50 by 50 map into mapData and tileInfo; bitValues must be
 * allocated before loadMap, and the tile getters need loadMap first. Instances built with the
 * six-argument constructor act as drifting particles that reuse the unit fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * One class serves as a unit record (health, armour, inventory, flags), as a particle, and as the
 * holder of all static game tables.
 */
public final class Panel {
	/**
	 * particleX, particleFrame, amount, speed and tileX drive the particle; amount is also the
	 * per-turn value set by updateCosts and the item count inside inventories.
	 */
	public int particleX;
	public int particleFrame;
	public int amount;
	public int speed;
	public int tileX;
	public static int counter;
	public static MusicPlayer musicPlayer;
	public String[] texts;
	public int[] values;
	public int[] altValues;
	public String name;
	public static boolean enabled;
	public static int areaX;
	public static int areaY;
	public static int areaWidth;
	public static int areaHeight;
	public static byte[] byteTable;
	public static byte[] activeTable;
	public static byte[] normalTable;
	public static byte[] altTable;
	public static boolean active;
	public static String text;
	/**
	 * Index into units, or -1 when nothing is selected.
	 */
	public static int selectedUnit;
	public static Vector units;
	public static byte[] moveRanges;
	/**
	 * Shared scratch pair that findPath converts in place, so it must be allocated before use.
	 */
	public static int[] coords;
	public static String[] languages;
	public static Hashtable strings;
	public static int language;
	public static String translated;
	public int type;
	public static int mapWidth;
	public static int mapHeight;
	public static byte[] mapData;
	public static byte[] tileInfo;
	/**
	 * Sized by loadMap to one bit per map cell plus one spare byte.
	 */
	public static byte[] maskBits;
	public static byte[] markBits;
	public static int[] layerOffsets;
	/**
	 * Single-bit masks 1, 2, 4 … 128, filled by loadMap.
	 */
	public static int[] bitValues;
	public static Panel instance;
	public int unitClass;
	public int health;
	public int tileY;
	public int tileZ;
	public int targetX;
	public int targetY;
	/**
	 * 0 means active (the only state selection accepts), 1 dead (set by kill), 2 set by
	 * applyDamage on lethal damage.
	 */
	public int state;
	public boolean slowed;
	public boolean enemy;
	public boolean attacked;
	public boolean ready;
	public int itemId;
	/**
	 * -1 means no armour; any other value is passed to getSpriteOffset as a percentage of damage
	 * taken.
	 */
	public int armor;
	public int armorCondition;
	public Vector inventory;
	public int[] extraData;

	/**
	 * Drops one inventory entry onto the unit's tile; with category 1, amount 25 and a stack limit
	 * of 10, one stack of 10 drops and 15 stay, while an amount of 10 or less drops whole and
	 * leaves 0.
	 */
	public static void stepUnit(int i, int index)
	{
		Panel JPL = get(i);
		Panel tmpItemDesc = (Panel)JPL.inventory.elementAt(index);
		if (getCategory(tmpItemDesc.itemId) == 1)
		{
			int tmpStacks = getStackLimit(tmpItemDesc.itemId);
			if (tmpItemDesc.amount <= tmpStacks)
			{
				addObject(tmpItemDesc.itemId, tmpItemDesc.amount, JPL.tileX, JPL.tileY, JPL.tileZ);
				tmpItemDesc.amount = 0;
			}
			else
			{
				tmpItemDesc.amount -= tmpStacks;
				addObject(tmpItemDesc.itemId, tmpStacks, JPL.tileX, JPL.tileY, JPL.tileZ);
			}
		}
		else if (getCategory(tmpItemDesc.itemId) == 2)
		{
			addObject(tmpItemDesc.itemId, tmpItemDesc.amount, JPL.tileX, JPL.tileY, JPL.tileZ);
			// Category 2 drops whole and is marked -1 rather than 0.
			tmpItemDesc.amount = -1;
		}
		else
		{
			tmpItemDesc.amount -= 1;
			addObject(tmpItemDesc.itemId, 0, JPL.tileX, JPL.tileY, JPL.tileZ);
		}
		// Runs after every drop, so the inventory can change between calls.
		compactInventory(i);
	}

	/**
	 * Returns true only when this hit takes health to 0 or below, which also sets state 2.
	 */
	public static boolean applyDamage(int i, int steps)
	{
		Panel JPL = (Panel)units.elementAt(i);
		if (((JPL.type == 0) | (JPL.type == 2)) && (GameCore.soundState == 1))
		{
			playSounds(9);
		}
		if ((JPL.type == 1) && (GameCore.soundState == 1))
		{
			playSounds(10);
		}
		if ((JPL.type > 2) && (GameCore.soundState == 1))
		{
			playSounds(8);
		}
		// armour absorbs part of the damage and wears down
		if (JPL.armor > -1)
		{
			// With 30 damage and a getSpriteOffset value of 60, condition drops by 10 and health
			// by 30*60/100 = 18; multiplying before dividing keeps small hits from rounding to 0.
			JPL.armorCondition -= steps / 3;
			if (JPL.armorCondition < 0) {
				JPL.armorCondition = 0;
			}
			JPL.health -= steps * getSpriteOffset(JPL.armor) / 100;
		}
		else
		{
			JPL.health -= steps;
		}
		if (JPL.enemy & GameCore.trackDamage)
		{
			// Read before the total changes, so the refresh follows the state prior to this hit.
			boolean update = GameCore.needsUpdate();

			GameCore.totalDamage += steps;
			if (update) {
				GameCore.refreshStats(1);
			}
		}
		if (JPL.enemy & false) {
			return false;
		}
		if (JPL.health <= 0)
		{
			JPL.state = 2;
			return true;
		}
		return false;
	}

	public static void kill(int i)
	{
		// Sets state 1 so findUnit and countActive skip the unit.
		Panel JPL = (Panel)units.elementAt(i);
		if (isEnemy(i)) {
			GameCore.refreshStats(1);
		}
		JPL.state = 1;
		addObject(findIndexByValue(JPL.unitClass), 0, JPL.tileX, JPL.tileY, JPL.tileZ);
		setShadow(JPL.tileX, JPL.tileY, false);
		unequipWeapon(i);
		unequipArmor(i);
		if (JPL.inventory != null) {
			// Walks from the last entry down, because each stepUnit ends in compactInventory and
			// lower indices still to visit must stay in place.
			for (int z = JPL.inventory.size() - 1; z >= 0; z--) {
				stepUnit(i, z);
			}
		}
	}

	public static int getState(int i)
	{
		Panel JPL = (Panel)units.elementAt(i);
		return JPL.state;
	}

	/**
	 * Out-of-range or not-active indices clear the selection to -1.
	 */
	public static void select(int num)
	{
		Panel JPL;
		if (((num < 0 ? 1 : 0) | (num >= units.size() ? 1 : 0)) == 0)
		{
			JPL = (Panel)units.elementAt(num);
			if (JPL.state != 0) {
				num = -1;
			}
		}
		else
		{
			num = -1;
		}
		selectedUnit = num;
	}

	public static boolean selectFirst(boolean bType)
	{
		for (int i = 0; i < size(); i++) {
			if (((isEnemy(i) == bType ? 1 : 0) & (getState(i) == 0 ? 1 : 0)) != 0)
			{
				selectedUnit = i;
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans only after selectedUnit; with -1 it starts at 0, and when nothing matches selectedUnit
	 * keeps its value.
	 */
	public static boolean selectNextMatching(boolean type)
	{
		for (int i = selectedUnit + 1; i < size(); i++) {
			if (((isEnemy(i) == type ? 1 : 0) & (getState(i) == 0 ? 1 : 0)) != 0)
			{
				selectedUnit = i;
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
	 * Counts units that are neither enemy nor in state 1.
	 */
	public static int countActive()
	{
		int count = size();
		for (int i = 0; i < size(); i++) {
			if (isEnemy(i) | getState(i) == 1) {
				count--;
			}
		}
		return count;
	}

	public static void reset()
	{
		Panel.units = new Vector();
	}

	public static void addUnit(Panel jpl)
	{
		Panel.units.addElement(jpl);
	}

	public static Panel get(int num)
	{
		// Returns null for any index outside units instead of throwing.
		if (((num < 0 ? 1 : 0) | (num >= units.size() ? 1 : 0)) != 0) {
			return null;
		}
		Panel JPL = (Panel)units.elementAt(num);
		return JPL;
	}

	/**
	 * isShadow is a quick reject before the scan; when several non-dead units share the tile, the
	 * highest index wins because the loop keeps the last match.
	 */
	public static int findUnit(int i, int j)
	{
		if (!isShadow(i, j)) {
			return -1;
		}
		int result = -1;
		for (int z = 0; z < units.size(); z++)
		{
			Panel JPL = (Panel)units.elementAt(z);
			if ((JPL.tileX == i) && (JPL.tileY == j) && (JPL.state != 1)) {
				result = z;
			}
		}
		return result;
	}

	/**
	 * Maps a screen point to a unit by probing nearby tiles in a fixed order and returning the
	 * first hit, or -1.
	 */
	public static int findPath(int x, int y) {
		coords[0] = x;
		coords[1] = y;
		// Converting to tile and back gives the screen origin of the hit tile, which the point is
		// then compared against.
		toTileCoords(coords, 0);
		int tileX = coords[0];
		int tmpY = coords[1];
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
		int tmpIndex = -1;
		switch (quadrant)
		{
		case 4: 
			tmpIndex = findUnit(tileX + 1, tmpY + 2);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			tmpIndex = findUnit(tileX + 1, tmpY + 1);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			tmpIndex = findUnit(tileX, tmpY + 1);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			tmpIndex = findUnit(tileX, tmpY);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			break;
		case 3: 
			tmpIndex = findUnit(tileX + 1, tmpY + 1);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			tmpIndex = findUnit(tileX, tmpY + 1);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			tmpIndex = findUnit(tileX, tmpY);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			break;
		case 2: 
			tmpIndex = findUnit(tileX + 1, tmpY + 1);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			tmpIndex = findUnit(tileX + 1, tmpY);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			tmpIndex = findUnit(tileX, tmpY);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			break;
		case 1: 
			tmpIndex = findUnit(tileX + 2, tmpY + 1);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			tmpIndex = findUnit(tileX + 1, tmpY + 1);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			tmpIndex = findUnit(tileX + 1, tmpY);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
			tmpIndex = findUnit(tileX, tmpY);
			if (tmpIndex != -1) {
				return tmpIndex;
			}
		}
		return tmpIndex;
	}

	public static boolean isEnemy(int i)
	{
		Panel JPL = (Panel)units.elementAt(i);
		return JPL.enemy;
	}

	/**
	 * Returns 0 for an index outside units, a dead unit, or, when bType is set, a player unit that
	 * is not ready while isTurnActive is false.
	 */
	public static int getCost(int bitID, boolean bType)
	{
		if (((bitID < 0 ? 1 : 0) | (bitID >= units.size() ? 1 : 0)) != 0) {
			return 0;
		}
		Panel JPL = (Panel)units.elementAt(bitID);
		if (JPL.state == 1) {
			return 0;
		}
		if (bType & !JPL.ready & !isTurnActive() & !JPL.enemy) {
			return 0;
		}
		if (JPL.slowed) {
			// Slowed units get three fifths, rounded down: a range of 7 gives 21/5 = 4.
			return 3 * Panel.moveRanges[JPL.unitClass] / 5;
		}
		return Panel.moveRanges[JPL.unitClass];
	}

	public static boolean allPlayersDown()
	{
		// Counts live enemy units among the first three slots only, skipping slots that do not
		// exist.
		int bitID = 0;
		for (int i = 0; i < 3; i++) {
			if (get(i) != null && isEnemy(i) && getState(i) == 0) {
				bitID++;
			}
		}
		if (bitID == 0) {
			return true;
		}
		return false;
	}

	public static int distance(int i, int k)
	{
		int tmpIndex = -1;
		// The same unit gives -1, which is below any range check.
		if (i != k) {
			tmpIndex = tileDistance(get(i).tileX, get(i).tileY, get(k).tileX, get(k).tileY);
		}
		return tmpIndex;
	}

	public static void updateCosts(boolean bType)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Panel JPL = (Panel)units.elementAt(i);
			if (((JPL.enemy == bType ? 1 : 0) & (JPL.state == 0 ? 1 : 0)) != 0) {
				if (!JPL.enemy) {
					// Player units get the base value scaled by difficulty as a percentage: 50 at
					// difficulty 80 gives 40.
					JPL.amount = (getBaseDefense(JPL.type) * GameCore.difficulty / 100);
				} else {
					JPL.amount = getBaseDefense(JPL.type);
				}
			}
		}
	}

	public static boolean isReady(int bitID)
	{
		Panel JPL = (Panel)units.elementAt(bitID);
		return JPL.ready;
	}

	public static void setReady(boolean bType, int bitID)
	{
		Panel JPL;
		if (bType) {
			JPL = (Panel)units.elementAt(bitID);
		} else {
			JPL = (Panel)units.elementAt(bitID);
		}
		JPL.ready = bType;
	}

	public static boolean hasAttacked(int bitID)
	{
		Panel JPL = (Panel)units.elementAt(bitID);
		return JPL.attacked;
	}

	public static void setAttacked(boolean bType, int bitID)
	{
		Panel JPL;
		if (bType) {
			JPL = (Panel)units.elementAt(bitID);
		} else {
			JPL = (Panel)units.elementAt(bitID);
		}
		JPL.attacked = bType;
	}

	/**
	 * Fills array with -1, then writes the indices of live opposing units; bType true tests
	 * whether unit can attack them, false whether they can attack unit. The array must be long
	 * enough for every match.
	 */
	public static void collectTargets(int[] array, int unit, boolean bType, boolean bLow)
	{
		Panel JPL = get(unit);
		boolean bPlayer = JPL.enemy;
		if (array == null) {
			return;
		}
		int bitID = 0;
		for (int k = 0; k < array.length; k++) {
			array[k] = -1;
		}
		for (int k = 0; k < size(); k++) {
			if (((isEnemy(k) != bPlayer ? 1 : 0) & (getState(k) == 0 ? 1 : 0)) != 0) {
				if (bType)
				{
					if (canAttack(unit, k, bLow))
					{
						array[bitID] = k;
						bitID++;
					}
				}
				else if (canAttack(k, unit, bLow))
				{
					array[bitID] = k;
					bitID++;
				}
			}
		}
	}

	public static boolean canAttack(int firstUnit, int secondUnit, boolean bLow)
	{
		boolean result = false;

		int x1 = get(firstUnit).tileX;
		int y1 = get(firstUnit).tileY;
		int x2 = get(secondUnit).tileX;
		int y2 = get(secondUnit).tileY;
		// Pairs 15 or more tiles apart never qualify.
		if (distance(firstUnit, secondUnit) >= 15) {
			return result;
		}

		// When bLow is false or clampStep returns 0 the line trace runs directly; otherwise the
		// target must first lie in the strip that inRange checks.
		if (((!bLow ? 1 : 0) | (clampStep(get(firstUnit).followPathX, getCoarseDirection(x1, y1, x2, y2)) == 0 ? 1 : 0)) != 0)
		{
			result = traceLine(x1, y1, getCost(firstUnit, false), x2, y2, getCost(secondUnit, false), true, null);
		}
		else if (inRange(x1, y1, x2, y2, get(firstUnit).followPathX))
		{
			result = traceLine(x1, y1, getCost(firstUnit, false), x2, y2, getCost(secondUnit, false), true, null);
		}
		return result;
	}

	/**
	 * From canAttack, x and y are the attacker's tile, distance and x2 the target's tile, and y2
	 * the direction 0 to 3; direction 0 accepts targets 0 to 2 columns ahead within 2 rows, 2
	 * mirrors it behind, and 1 and 3 do the same along rows. Any other direction gives false.
	 */
	public static boolean inRange(int x, int y, int distance, int x2, int y2)
	{
		switch (y2)
		{
		case 0: 
			if (((distance >= x ? 1 : 0) & (distance <= x + 2 ? 1 : 0) & (abs(y - x2) <= 2 ? 1 : 0)) != 0) {
				return true;
			}
			break;
		case 1: 
			if (((x2 >= y ? 1 : 0) & (x2 <= y + 2 ? 1 : 0) & (abs(x - distance) <= 2 ? 1 : 0)) != 0) {
				return true;
			}
			break;
		case 2: 
			if (((x >= distance ? 1 : 0) & (x <= distance + 2 ? 1 : 0) & (abs(y - x2) <= 2 ? 1 : 0)) != 0) {
				return true;
			}
			break;
		case 3: 
			if (((y >= x2 ? 1 : 0) & (y <= x2 + 2 ? 1 : 0) & (abs(x - distance) <= 2 ? 1 : 0)) != 0) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 * Skips -1 slots; with bType true it marks player units not yet attacked as attacked and
	 * ready, otherwise only enemy units as attacked. Returns whether any unit was marked.
	 */
	public static boolean attackAll(int[] array, boolean bType)
	{
		boolean result = false;
		for (int bitID = 0; bitID < array.length; bitID++) {
			if (bType)
			{
				if (array[bitID] != -1)
				{
					if (!isEnemy(array[bitID]))
					{
						if (!hasAttacked(array[bitID]))
						{
							setAttacked(true, array[bitID]);
							setReady(true, array[bitID]);

							result = true;
						}
					}
				}
			}
			else if (array[bitID] != -1)
			{
				if (isEnemy(array[bitID]))
				{
					if (!hasAttacked(array[bitID]))
					{
						setAttacked(true, array[bitID]);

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
	public static void clearAttacked(boolean bType)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Panel JPL = (Panel)units.elementAt(i);
			if (((JPL.enemy == bType ? 1 : 0) & (JPL.state == 0 ? 1 : 0)) != 0) {
				JPL.attacked = false;
			}
		}
	}

	public static void clearReady(boolean bType)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Panel JPL = (Panel)units.elementAt(i);
			if (((JPL.enemy == bType ? 1 : 0) & (JPL.state == 0 ? 1 : 0)) != 0) {
				JPL.ready = false;
			}
		}
	}

	public static void autoSelect(boolean bType)
	{
		for (int i = 0; i < units.size(); i++)
		{
			Panel JPL = (Panel)units.elementAt(i);
			if (((JPL.enemy == bType ? 1 : 0) & (JPL.state == 0 ? 1 : 0)) != 0) {
				// GameCore.targets is shared and overwritten for each unit, so attackAll must
				// consume it before the next unit.
				collectTargets(GameCore.targets, i, true, true);
				attackAll(GameCore.targets, bType);
			}
		}
	}

	public static void setPosition(int bitID, int tile, int drag)
	{
		if (bitID < 0) {
			return;
		}
		Panel JPL = (Panel)units.elementAt(bitID);
		JPL.targetX = tile;
		JPL.targetY = drag;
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
		byte[] d = baos.toByteArray();
		return d;
	}

	public static String decodeUtf(byte[] data)
			throws IOException
	{
		String s = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		s = dis.readUTF();

		return s;
	}

	/**
	 * Builds day.month hour:minute with month and minute padded to two digits, so 5 March at 14:07
	 * gives "5.03 14:07"; Calendar field 2 is zero-based, hence the +1.
	 */
	public static String formatDate(long millis)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(millis));
		int month = calendar.get(2) - 0 + 1;

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(month < 10 ? "0" : "").append(month);
		String s = stringBuffer.toString();

		int minute = calendar.get(12);
		stringBuffer = new StringBuffer();

		stringBuffer.append(minute < 10 ? "0" : "").append(minute);
		String s1 = stringBuffer.toString();
		stringBuffer = new StringBuffer();
		stringBuffer.append(calendar.get(5));
		stringBuffer.append(".");
		stringBuffer.append(s);
		stringBuffer.append(" ");
		stringBuffer.append(calendar.get(11));
		stringBuffer.append(":");
		stringBuffer.append(s1);

		return stringBuffer.toString();
	}

	// the language list holds two-letter codes back to back
	public static void loadLanguages()
	{
		byte[] data = ResourceLoader.readLevelList();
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

	public static void setLanguage(String language1)
	{
		// Only the first two characters are compared, so a non-null argument needs at least two;
		// null falls back to "en". An unknown code leaves the index unchanged.
		String language = language1 != null ? language1.substring(0, 2) : "en";
		for (int i = 0; i < languages.length; i++) {
			if (language.equals(languages[i]))
			{
				Panel.language = i;
				break;
			}
		}
		// Cleared first so keys from the previous language cannot survive a load.
		strings.clear();
		if (!loadStrings(language))
		{
			Panel.language = 0;
			loadStrings("en");
		}
	}

	public static void reloadLanguage()
	{
		String language1 = languages[language];
		strings.clear();
		if (!loadStrings(language1))
		{
			language = 0;
			loadStrings("en");
		}
	}

	public static boolean loadStrings(String language1)
	{
		// Returns false only for a null code or a missing resource; a partial read still counts as
		// loaded.
		if (language1 == null) {
			return false;
		}
		DataInputStream stream = ResourceLoader.openStream(language1);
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

	// As a particle, tileX holds the width and type the height of the area it flies in.
	public Panel(int width, int height, int xIndent, int yIndent, int type, int size)
	{
		tileX = width;
		// The height is reduced by 4 before it bounds the vertical position.
		this.type = height - 4;
		init();
		// Overrides the start that init sets, so the first particles are scattered across the area
		// instead of all entering from the left.
		particleX = random(tileX);
	}

	public void init()
	{
		particleFrame = random(4);
		speed = random(3) + 1;
		// Uses the frame width so the chosen row and the off-screen start fit the chosen frame.
		amount = random(type - ResourceLoader.sprites[9].getFrameWidth(15 + particleFrame));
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
	public void paint1(Graphics g, int x, int y)
	{
		int clip[] = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
		g.setClip(x, y, tileX, type);
		ResourceLoader.sprites[9].drawFrame(g, 15 + particleFrame, particleX + x, amount + y);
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
		maskBits = new byte[mapWidth * mapHeight / 8 + 1];
		markBits = new byte[mapWidth * mapHeight / 8 + 1];
		byte[] tileSets = ResourceLoader.readBytes(stream, ResourceLoader.readLength(stream));
		mapData = ResourceLoader.readBytes(stream, ResourceLoader.readLength(stream));
		// the map header holds the start offsets of its five layers
		layerOffsets = new int[5];
		layerOffsets[0] = combineBytes(mapData[1], mapData[0]);
		layerOffsets[1] = combineBytes(mapData[3], mapData[2]);
		layerOffsets[2] = combineBytes(mapData[5], mapData[4]);
		layerOffsets[3] = combineBytes(mapData[7], mapData[6]);
		layerOffsets[4] = combineBytes(mapData[9], mapData[8]);
		GameCore.setProgress(45);
		int total = 0;
		for (int i = 0; i < tileSets.length; i++) {
			total += ResourceLoader.getResourceSize(new StringBuffer().append("t").append(tileSets[i]).toString());
		}
		// each 3-byte tile entry becomes 5 bytes: two values, linked tile, tile set, index in set
		tileInfo = new byte[total / 3 * 5];
		int offset = 0;
		int pos = 0;
		for (int set = 0; set < tileSets.length; set++) {
			byte[] entries = ResourceLoader.loadResource(new StringBuffer().append("t").append(tileSets[set]).toString());
			for (int entry = 0; entry < entries.length / 3; entry++) {
				tileInfo[pos++] = entries[entry * 3];
				tileInfo[pos++] = entries[entry * 3 + 1];
				if (entries[entry * 3 + 2] != 0) {
					// Links are shifted by the entries of earlier sets, so a link of 4 in a set
					// after 10 entries becomes 14; 0 stays 0.
					tileInfo[pos++] = (byte) (entries[entry * 3 + 2] + offset);
				} else {
					tileInfo[pos++] = 0;
				}
				tileInfo[pos++] = tileSets[set];
				tileInfo[pos++] = (byte) entry;
			}
			offset += entries.length / 3;
		}
		System.gc();
	}

	/**
	 * Map size and bitValues are kept, so getTile still passes its bounds test and would then fail
	 * on the null mapData.
	 */
	public static void freeMap()
	{
		maskBits = null;
		markBits = null;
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
			// Gives -1 both out of bounds and when cellIndex returns -1.
			if ((index = cellIndex(start, first, second)) != -1) {
				return mapData[index];
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Out-of-bounds writes and cells where cellIndex returns -1 are ignored, and the value is cut
	 * to a byte.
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
			if ((index = cellIndex(start, first, second)) != -1) {
				mapData[index] = (byte) value;
			}
		}
	}
}
