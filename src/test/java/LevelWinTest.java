import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 6: with no enemy left the level is won: the results summary (state 10), the level's
 * record in GameCore.levelRecords and in the "records" store with its checksum, then the menu
 * "level won" and on to the next level.
 */
public class LevelWinTest {

	@Test
	public void lastEnemyDownShowsTheSummaryKeepsTheRecordAndGoesOn() throws Exception {
		LevelFlow.campaign(0);
		LevelFlow.pause();
		for (int i = 0; i < Panel.size(); i++) {
			if (!Panel.isEnemy(i)) {
				Panel.applyDamage(i, 1000); // the last hits of a fight
			}
		}
		Panel.refreshSettled(); // as after a hit: the fallen fade out
		LevelFlow.resume();
		LevelFlow.waitState(10, 30000);

		assertEquals("summary", 4, PagedDialog.getState());
		int total = Panel.calcDelay(GameCore.roundScore, GameCore.roundTime, GameCore.roundBonus);
		assertEquals(total, GameCore.levelRecords[3]);
		GameCore.levelRecords[3] = 0;
		Panel.loadRecords();
		assertEquals("record stored", total, GameCore.levelRecords[3]);
		assertTrue("checksum stored with it", GameCore.isChecksumEnabled());
		assertEquals("next level reached", 2, GameCore.heroData);

		LevelFlow.key(LevelFlow.RIGHT_SOFT);
		LevelFlow.waitMenu();
		assertEquals("level won", 7, Panel.getMenuLevel());
		LevelFlow.key(LevelFlow.FIRE); // next level
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.currentLevel == 1 && GameCore.state == 0;
			}
		}, 60000, "level 2 in play");
	}
}
