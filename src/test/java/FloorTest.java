import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The elevator keypad (state 13) takes the party to another floor: a new one loads
 * fresh, one already visited comes back as it was left.
 */
public class FloorTest {

	@Test
	public void keypadTakesThePartyToANewFloorAndBackToTheOneLeft() throws Exception {
		EmulatorHarness.start();
		// a progress of three floors, as init reads it from the settings
		GameCore.levelReached = 3;
		GameCore.currentLevel = 2;
		if (GameCore.state == 17)
			Play.press(Play.FIRE, Play.menu(1));
		Play.press(Play.FIRE, Play.menu(10));
		Play.press(Play.DOWN, new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.getMenuCurrentOption() == 59;
			}
		});
		Play.press(Play.FIRE, Play.state(0)); // continue at floor 3
		assertEquals(2, GameCore.currentLevel);
		int enemy = Panel.size() - 1;
		Play.press(Play.RSK, Play.menu(2));
		Panel.applyDamage(enemy, 7);
		int health = Panel.get(enemy).health;
		Play.press(Play.FIRE, Play.state(0));

		takeElevator('1', 0);
		// a game not saved keeps its floors out of the save slots
		assertEquals("slot 0 untouched", -1, Panel.readSlotLevel(0));
		for (int i = 3; i < Panel.size(); i++) {
			assertEquals("new floor, fresh enemies", Panel.get(i).maxHealth, Panel.get(i).health);
		}
		takeElevator('3', 2);
		assertEquals("the floor as it was left", health, Panel.get(enemy).health);
	}

	private static void takeElevator(final int floorKey, final int level) throws Exception {
		Play.press(Play.LSK, Play.state(4));
		Play.press('2', Play.state(13)); // the elevator sits at the top of the ring
		Play.press(floorKey, new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.getSelected() == floorKey - '0';
			}
		});
		Play.press(Play.FIRE, new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.state == 14;
			}
		});
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.currentLevel == level && GameCore.state == 0;
			}
		}, 60000, "floor " + (level + 1));
	}
}
