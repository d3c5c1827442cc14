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
		Play.newGame();
		Play.press(Play.RSK, Play.menu(2));
		for (int i = 0; i < 3; i++) {
			Panel.applyDamage(i, 1000);
		}
		Panel.refreshSettled();
		Play.press(Play.FIRE, Play.state(17));
		assertTrue(GameCore.inSession());
		assertEquals("game-over text", 2, PagedDialog.getState());

		Play.press(Play.FIRE, Play.menu(1));
		assertFalse(GameCore.inSession());
	}
}
