import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 6: the end of the player's turn hands over to the enemy turn (state 5), where every live
 * enemy acts in turn and the right soft key opens that turn's menu; then the player's turn comes
 * back with refreshed time units.
 */
public class EnemyTurnTest {

	@Test
	public void enemiesActThenThePlayersTurnComesBackWithFreshTimeUnits() throws Exception {
		LevelFlow.campaign(0);
		Panel hero = Panel.get(Panel.activeIndex);
		int full = hero.clipY;
		LevelFlow.key('2'); // kneel: two time units
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.animationType == 0;
			}
		}, 30000, "kneeling done");
		assertEquals(full - 2, hero.clipY);
		int[] start = new int[Panel.size() * 2];
		for (int i = 0; i < Panel.size(); i++) {
			start[i * 2] = Panel.get(i).tileX;
			start[i * 2 + 1] = Panel.get(i).posY;
		}

		LevelFlow.key('0'); // end of turn
		LevelFlow.key(LevelFlow.RIGHT_SOFT);
		LevelFlow.waitMenu();
		assertEquals("menu of the enemy turn", 9, Panel.getMenuLevel());
		assertTrue(Panel.isTurnActive());
		LevelFlow.resume();
		LevelFlow.waitState(5, 30000);
		LevelFlow.waitState(0, 90000);

		assertFalse(Panel.isTurnActive());
		assertEquals("every enemy counted on the status bar", Panel.countActive(), Panel.entryCount);
		boolean walked = false;
		for (int i = 0; i < Panel.size(); i++) {
			if (!Panel.isEnemy(i)) {
				walked |= Panel.get(i).tileX != start[i * 2] | Panel.get(i).posY != start[i * 2 + 1];
				assertTrue("no shot beyond the time units", Panel.get(i).clipY >= 0);
			}
		}
		assertTrue("an enemy walked its route", walked);
		assertEquals("time units refreshed", full, hero.clipY);
	}
}
