import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Saving a game into a slot and loading it back, through the menus as a player does.
 */
public class SaveLoadTest {

	static void await(final int state, String what) throws Exception {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.state == state;
			}
		}, 60000, what);
	}

	/** Steps a still menu that holds the entry id to it and fires it. */
	static void pick(final int id) throws Exception {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.state == 6 && !Panel.isMenuSliding() && label(id) != null;
			}
		}, 60000, "menu with " + id);
		for (int i = 0; i < 12 && Panel.getMenuCurrentOption() != id; i++)
			EmulatorHarness.key(-2, 150);
		assertEquals(id, Panel.getMenuCurrentOption());
		EmulatorHarness.key(-5, 150);
	}

	static String label(int id) {
		for (int i = 0; i < Panel.menuItems.length; i++)
			if (Panel.menuItems[i] == id)
				return Panel.menuLabels[i];
		return null;
	}

	static void awaitToast(final String text) throws Exception {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() throws Exception {
				return text.equals(EmulatorHarness.field(PagedDialog.class, "toastText"));
			}
		}, 10000, text);
	}

	/** The campaign menu, from the start or from a game in play. */
	static void campaign() throws Exception {
		EmulatorHarness.start();
		if (GameCore.state == 17)
			EmulatorHarness.key(-5, 150);
		synchronized (GameMidlet.instance.gameScreen) {
			if (GameCore.inSession())
				GameCore.quitToMenu();
			else
				GameCore.openMainMenu();
		}
		pick(20);
	}

	/** Leaves the floor as the elevator does, between two paints of the map. */
	static void travel(int level) throws Exception {
		synchronized (GameMidlet.instance.gameScreen) {
			GameCore.travelTo(level);
		}
		await(0, "floor " + (level + 1));
	}

	/** The enemies, the objects and a door of the floor in play. */
	static String floor() {
		StringBuffer b = new StringBuffer().append(GameCore.currentLevel);
		for (int i = 3; i < Panel.size(); i++) {
			Panel u = Panel.get(i);
			b.append("|u").append(u.kind).append(',').append(u.health).append(',').append(u.tileX).append(',')
					.append(u.posY).append(',').append(u.facing).append(',').append(u.heldWeapon).append(',')
					.append(u.capacity).append(',').append(u.lifeState);
		}
		for (int i = 0; i < Panel.mapObjects.size(); i++)
			b.append("|e").append(Panel.getTileX(i)).append(',').append(Panel.getTileY(i)).append(',')
					.append(Panel.getKind(i));
		return b.append("|door").append(Panel.getLayerTile(18, 14, 2)).toString();
	}

	/** The floor, the party and the header values. */
	static String game() {
		StringBuffer b = new StringBuffer(floor());
		for (int i = 0; i < 3; i++) {
			Panel u = Panel.get(i);
			b.append("|h").append(u.kind).append(',').append(u.health).append(',').append(u.clipY).append(',')
					.append(u.tileX).append(',').append(u.posY).append(',').append(u.facing);
			for (int k = 0; k < u.inventory.size(); k++)
				b.append(',').append(((Panel) u.inventory.elementAt(k)).capacity).append('x')
						.append(((Panel) u.inventory.elementAt(k)).clipY);
		}
		b.append("|t").append(GameCore.playHours).append(':').append(GameCore.playMinutes).append('|')
				.append(GameCore.turnCount).append(',').append(GameCore.shotsFired).append(',').append(GameCore.totalDamage)
				.append(',').append(GameCore.difficulty).append(',').append(Panel.activeIndex);
		for (int i = 0; i < GameCore.floorVisited.length; i += 6)
			b.append(',').append(GameCore.floorVisited[i]);
		return b.toString();
	}

	@Test
	public void savedGameLoadsBackWithItsOtherFloors() throws Exception {
		campaign();
		pick(35);
		await(0, "floor 1");
		// floor 1 changes: a hero opens the door, a box is taken, an enemy is hit
		int door = Panel.getLayerTile(18, 14, 2);
		Panel.placeUnit(Panel.get(1), 17, 14, 0);
		Panel.select(1);
		EmulatorHarness.key(56, 150);
		assertNotEquals("door opened", door, Panel.getLayerTile(18, 14, 2));
		Panel.removeObject(0);
		Panel.get(3).health -= 3;
		String floor1 = floor();
		travel(1);
		// floor 2 as it is saved
		Panel.addItemCount(2, 6, 17);
		Panel.get(2).health -= 5;
		Panel.get(2).clipY -= 4;
		Panel.get(4).health -= 2;
		GameCore.playMinutes = 42;
		GameCore.turnCount = 5;
		String saved = game();
		EmulatorHarness.key(-7, 150);
		pick(41);
		pick(50);
		awaitToast("Game saved.");
		assertFalse(GameCore.hasError);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return label(50).startsWith("Level 2 ");
			}
		}, 5000, "slot label with level and time");

		// the game goes on, then slot 2 is loaded
		Panel.get(2).health = 1;
		Panel.removeObject(0);
		GameCore.playMinutes = 50;
		GameCore.turnCount = 9;
		GameCore.difficulty = 2;
		GameCore.applyScales();
		EmulatorHarness.key(-7, 150);
		pick(23);
		pick(47);
		await(0, "the loaded game");
		assertEquals(saved, game());
		travel(0);
		assertEquals(floor1, floor());
	}

	@Test
	public void firstSaveOfANewGameSucceeds() throws Exception {
		// no floor left yet: the store of the unsaved game holds no records
		try {
			RecordStore.deleteRecordStore("slot-1");
		} catch (Exception e) {
		}
		campaign();
		pick(35);
		await(0, "floor 1");
		EmulatorHarness.key(-7, 150);
		pick(41);
		pick(49);
		awaitToast("Game saved.");
		assertEquals(1, Panel.currentSlot);
	}

	@Test
	public void emptySlotLoadsNothing() throws Exception {
		campaign();
		pick(23);
		pick(48);
		awaitToast("This slot is empty.");
		assertEquals(5, Panel.getMenuLevel());
		assertFalse(GameCore.inSession());
	}

	@Test
	public void failingStoreShowsAMessage() throws Exception {
		// a slot store that lost its records after the timestamp
		RecordStore rs = RecordStore.openRecordStore("slot4", true);
		byte[] eight = new byte[8];
		for (int i = 1; i <= 7; i++)
			rs.addRecord(eight, 0, i == 7 ? 8 : 1);
		rs.closeRecordStore();
		campaign();
		pick(23);
		pick(62);
		awaitToast("This could not be opened.");
		assertTrue(GameCore.hasError);
		assertFalse(GameCore.inSession());
	}
}
