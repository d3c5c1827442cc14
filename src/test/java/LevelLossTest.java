import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 6: with all heroes down the level is lost: a game-over screen (state 17) that any key
 * closes, back to the main menu.
 */
public class LevelLossTest {

	@Test
	public void allHeroesDownShowsGameOverThenTheMainMenu() throws Exception {
		LevelFlow.campaign(0);
		LevelFlow.pause();
		for (int i = 0; i < 3; i++) {
			Panel.applyDamage(i, 1000);
		}
		Panel.refreshSettled();
		LevelFlow.resume();
		LevelFlow.waitState(17, 30000);
		assertTrue(GameCore.inSession());
		assertEquals("game-over text", 2, PagedDialog.getState());

		LevelFlow.key(LevelFlow.FIRE);
		LevelFlow.waitMenu();
		assertFalse(GameCore.inSession());
		assertEquals("main menu", 1, Panel.getMenuLevel());
	}
}
