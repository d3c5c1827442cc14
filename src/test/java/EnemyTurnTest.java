import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The end of the player's turn hands over to the enemy turn (state 5), where every live
 * enemy acts in turn and the right soft key opens that turn's menu; then the player's turn comes
 * back with refreshed time units.
 */
public class EnemyTurnTest {

	@Test
	public void enemiesActThenThePlayersTurnComesBackWithFreshTimeUnits() throws Exception {
		Play.newGame();
		final Panel hero = Panel.get(Panel.activeIndex);
		final int full = hero.clipY;
		Play.press('2', new EmulatorHarness.Condition() { // kneel: two time units
			public boolean met() {
				return hero.clipY == full - 2;
			}
		});
		int[] start = new int[Panel.size() * 2];
		for (int i = 0; i < Panel.size(); i++) {
			start[i * 2] = Panel.get(i).tileX;
			start[i * 2 + 1] = Panel.get(i).posY;
		}

		Play.press('0', new EmulatorHarness.Condition() { // end of turn
			public boolean met() {
				return GameCore.state == 5;
			}
		});
		Play.press(Play.RSK, Play.menu(9));
		assertTrue(Panel.isEnemyTurn());
		Play.press(Play.FIRE, new EmulatorHarness.Condition() { // resume
			public boolean met() {
				return GameCore.state != 6;
			}
		});
		EmulatorHarness.waitFor(Play.state(0), 90000, "the player's turn");

		assertFalse(Panel.isEnemyTurn());
		assertEquals("every enemy counted on the status bar", Panel.countLiveEnemies(), Panel.enemiesDone);
		boolean walked = false;
		for (int i = 0; i < Panel.size(); i++) {
			if (!Panel.isHero(i)) {
				walked |= Panel.get(i).tileX != start[i * 2] | Panel.get(i).posY != start[i * 2 + 1];
				assertTrue("no shot beyond the time units", Panel.get(i).clipY >= 0);
			}
		}
		assertTrue("an enemy walked its route", walked);
		assertEquals("time units refreshed", full, hero.clipY);
	}
}
