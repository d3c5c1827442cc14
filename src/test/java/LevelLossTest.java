import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With all heroes down the level is lost: a game-over screen (state 17) that any
 * key closes, back to the main menu. A team that stays in the guard's sight falls to its shots.
 */
public class LevelLossTest {

	@Test
	public void allHeroesDownShowsGameOverThenTheMainMenu() throws Exception {
		Play.newGame();
		Panel.random.setSeed(1);
		for (int turn = 0; GameCore.state != 17; turn++) {
			assertTrue("lost within 16 turns", turn < 16);
			Play.press('0', new EmulatorHarness.Condition() { // end of turn
				public boolean met() {
					return GameCore.state != 0;
				}
			});
			EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
				public boolean met() {
					return GameCore.state == 0 && Panel.animationType == 0 || GameCore.state == 17;
				}
			}, 90000, "the player's turn or the game over");
		}
		assertTrue(GameCore.inSession());
		assertEquals("game-over text", 2, PagedDialog.getState());

		Play.press(Play.FIRE, Play.menu(1));
		assertFalse(GameCore.inSession());
	}
}
