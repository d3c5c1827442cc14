import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With no enemy left the level is won: the results summary (state 10), the level's
 * record in GameCore.levelRecords and in the "records" store with its checksum, then the menu
 * "level won" and on to the next level.
 */
public class LevelWinTest {

	@Test
	public void lastEnemyDownShowsTheSummaryKeepsTheRecordAndGoesOn() throws Exception {
		Play.newGame();
		// in the pause menu nothing runs: the enemies take the last hits of a fight
		Play.press(Play.RSK, Play.menu(2));
		for (int i = 0; i < Panel.size(); i++) {
			if (!Panel.isHero(i)) {
				Panel.applyDamage(i, 1000);
			}
		}
		Panel.beginFade(); // as after a hit: the fallen fade out
		Play.press(Play.FIRE, Play.state(10));

		assertEquals("summary", 4, PagedDialog.getState());
		int total = Panel.calcTotal(GameCore.roundScore, GameCore.roundTime, GameCore.roundBonus);
		assertEquals(total, GameCore.levelRecords[3]);
		GameCore.levelRecords[3] = 0;
		Panel.loadRecords();
		assertEquals("record stored", total, GameCore.levelRecords[3]);
		assertTrue("checksum stored with it", GameCore.isChecksumEnabled());
		assertEquals("next level reached", 2, GameCore.levelReached);

		Play.press(Play.RSK, Play.menu(7)); // level won
		Play.press(Play.FIRE, new EmulatorHarness.Condition() { // next level
			public boolean met() {
				return GameCore.state == 14;
			}
		});
		EmulatorHarness.waitFor(Play.state(0), 60000, "level 2 in play");
		assertEquals(1, GameCore.currentLevel);
	}
}
