import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The action ring (left soft key) with its arrows and digit keys, the unit card, kneeling,
 * turning, the elevator keypad, the map shortcuts, and the in-game menu with resume.
 */
public class RingActionsTest {

	@Test
	public void ringShortcutsAndMenu() throws Exception {
		Play.newGame();
		final Panel hero = Panel.get(0);

		// arrows move round the ring: right from "Items" is "Turn left"; fire turns the hero
		Play.press(Play.LSK, Play.state(4));
		Play.press(Play.RIGHT, row(4));
		assertEquals(14, Panel.getMenuWrappedOption());
		Play.press(Play.FIRE, facing(hero, 3));
		// digit 9 is the bottom right action, kneel: 2 time units
		ring('9', new EmulatorHarness.Condition() {
			public boolean met() {
				return hero.kneeling && Panel.animationType == 0;
			}
		});
		assertEquals(24 - 2, hero.clipY);
		// 3 turns right, 8 shows the unit card, whose left key opens the equipment; * closes it
		ring('3', facing(hero, 0));
		ring('8', Play.state(10));
		assertEquals(3, PagedDialog.getState());
		Play.press(Play.LSK, Play.state(12));
		Play.press('*', Play.state(0));
		// 2 opens the elevator keypad, the left key leaves it
		ring('2', Play.state(13));
		Play.press(Play.LSK, Play.state(0));
		// left key or 5 closes the ring
		Play.press(Play.LSK, Play.state(4));
		Play.press('5', Play.state(0));

		// shortcuts: 2 stands up, 4 and 6 turn, # selects the next hero and centres on it
		Play.press('2', new EmulatorHarness.Condition() {
			public boolean met() {
				return !hero.kneeling && Panel.animationType == 0;
			}
		});
		Play.press('4', facing(hero, 3));
		Play.press('6', facing(hero, 0));
		Play.press('#', new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.activeIndex == 1;
			}
		});
		assertEquals(13, Panel.viewTileX);
		assertEquals(23, Panel.viewTileY);

		// the right soft key opens the in-game menu; Resume goes back to the map
		Play.press(Play.RSK, Play.menu(2));
		Play.press(Play.FIRE, Play.state(0));
		assertTrue(GameCore.inSession());
		// 0 ends the turn
		Play.press('0', new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.state == 5;
			}
		});
		assertTrue(GameCore.enemyTurn);
		assertFalse(hero.kneeling);
	}

	/** Opens the ring and picks the action on that digit. */
	private static void ring(char digit, EmulatorHarness.Condition until) throws Exception {
		Play.press(Play.LSK, Play.state(4));
		Play.press(digit, until);
	}

	private static EmulatorHarness.Condition row(final int r) {
		return new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.selectedRow == r;
			}
		};
	}

	private static EmulatorHarness.Condition facing(final Panel unit, final int f) {
		return new EmulatorHarness.Condition() {
			public boolean met() {
				return unit.facing == f && Panel.animationType == 0 && GameCore.state == 0;
			}
		};
	}
}
