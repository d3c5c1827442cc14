import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new campaign game and a skirmish on the chosen map load their level behind the
 * curtain, with the heroes, the enemies and the objects, the view on the selected hero.
 */
public class NewGameTest {

	@Test
	public void campaignAndSkirmishLoadTheirLevel() throws Exception {
		Play.newGame();
		assertFalse(GameCore.skirmish);
		assertEquals(0, GameCore.currentLevel);
		assertEquals("progress bar full", 100, Panel.loadProgress);
		// level 0 on layout A: three heroes at their starts, two enemies, four objects
		assertEquals(5, Panel.size());
		assertEquals(4, Panel.mapObjects.size());
		int[][] starts = { { 12, 22 }, { 13, 23 }, { 12, 24 }, { 20, 23 }, { 22, 13 } };
		for (int i = 0; i < 5; i++) {
			assertEquals("unit " + i, starts[i][0], Panel.get(i).tileX);
			assertEquals("unit " + i, starts[i][1], Panel.get(i).posY);
			assertEquals(i < 3, Panel.isHero(i));
		}
		// the view centres on hero 0 and the cursor points at it
		assertEquals(0, Panel.activeIndex);
		assertEquals(12, Panel.viewTileX);
		assertEquals(22, Panel.viewTileY);
		assertEquals(12, Panel.cursorTile[0]);
		assertEquals(22, Panel.cursorTile[1]);

		// in-game menu > Quit > Main menu
		Play.press(Play.RSK, Play.menu(2));
		for (int i = 1; i <= 5; i++)
			Play.press(Play.DOWN, position(i));
		Play.press(Play.FIRE, Play.menu(15));
		Play.press(Play.FIRE, Play.menu(1));
		assertFalse(GameCore.inSession());

		// Skirmish, right to the second map, fire: level 10 on layout B
		Play.press(Play.DOWN, position(1));
		Play.press(Play.FIRE, Play.menu(11));
		Play.press(Play.RIGHT, new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.mapChoice == 1;
			}
		});
		assertTrue(Panel.menuLabels[0].indexOf(Panel.translate("m55")) > 0);
		Play.press(Play.FIRE, Play.state(0));
		assertTrue(GameCore.skirmish);
		assertEquals(22, Panel.get(0).tileX);
		assertEquals(12, Panel.get(0).posY);
		assertEquals(22, Panel.viewTileX);

		// back to the campaign: Continue names and starts the furthest level reached, not the skirmish's
		GameCore.levelReached = 3;
		Play.press(Play.RSK, Play.menu(2));
		for (int i = 1; i <= 5; i++)
			Play.press(Play.DOWN, position(i));
		Play.press(Play.FIRE, Play.menu(15));
		Play.press(Play.FIRE, Play.menu(1));
		Play.press(Play.FIRE, Play.menu(10));
		assertTrue(SaveLoadTest.label(59).endsWith(" 3"));
		Play.press(Play.DOWN, new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.getMenuCurrentOption() == 59;
			}
		});
		Play.press(Play.FIRE, Play.state(0));
		assertFalse(GameCore.skirmish);
		assertEquals(2, GameCore.currentLevel);
	}

	private static EmulatorHarness.Condition position(final int p) {
		return new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.getMenuPosition() == p && !Panel.isMenuSliding();
			}
		};
	}
}
