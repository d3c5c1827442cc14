import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issue 6: the elevator keypad (state 13) takes the party to another floor: a new one loads
 * fresh, one already visited comes back as it was left.
 */
public class FloorTest {

	@Test
	public void keypadTakesThePartyToANewFloorAndBackToTheOneLeft() throws Exception {
		EmulatorHarness.start();
		// a progress of three floors, as init reads it from the settings
		GameCore.heroData = 3;
		GameCore.currentLevel = 2;
		LevelFlow.campaign(1); // continue at floor 3
		assertEquals(2, GameCore.currentLevel);
		int enemy = Panel.size() - 1;
		LevelFlow.pause();
		Panel.applyDamage(enemy, 7);
		int health = Panel.get(enemy).health;
		LevelFlow.resume();
		LevelFlow.waitState(0, 30000);

		takeElevator('1', 0);
		for (int i = 3; i < Panel.size(); i++) {
			assertEquals("new floor, fresh enemies", Panel.get(i).maxHealth, Panel.get(i).health);
		}
		takeElevator('3', 2);
		assertEquals("the floor as it was left", health, Panel.get(enemy).health);
	}

	private static void takeElevator(int floorKey, final int level) throws Exception {
		LevelFlow.key(LevelFlow.LEFT_SOFT);
		LevelFlow.waitState(4, 30000);
		LevelFlow.key('2'); // the elevator sits at the top of the ring
		LevelFlow.waitState(13, 30000);
		LevelFlow.key(floorKey);
		LevelFlow.key(LevelFlow.FIRE);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.currentLevel == level && GameCore.state == 0;
			}
		}, 60000, "floor " + (level + 1));
	}
}
