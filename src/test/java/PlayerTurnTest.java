import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The player's turn. The cursor speeds up and the view scrolls and pans, fire selects a
 * hero, shows a path and walks it on the second fire, and a confirmed shot flies and hurts.
 */
public class PlayerTurnTest {

	@Test
	public void cursorViewWalkAndShot() throws Exception {
		Play.newGame();
		final Panel hero = Panel.get(0);

		// a held key speeds the cursor up; at the edge the view scrolls (copyArea on the buffer)
		int view = Panel.viewTileX - Panel.viewTileY;
		EmulatorHarness.display().keyPressed(Play.RIGHT);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.cursorScreenX >= 192 && Panel.viewOffsetX != 0;
			}
		}, 5000, "cursor at the edge, view scrolling");
		assertTrue("cursor sped up", Panel.cursorSpeed > 2);
		EmulatorHarness.display().keyReleased(Play.RIGHT);
		Thread.sleep(100);
		assertEquals("speed back after release", 2, Panel.cursorSpeed);
		assertTrue("view went right", Panel.viewTileX - Panel.viewTileY > view
				|| Panel.viewOffsetX < 0);
		// the diagonal keys pan the view: 1 up and left
		int x = Panel.viewOffsetX, y = Panel.viewOffsetY, c = Panel.viewTileX, m = Panel.viewTileY;
		Play.hold('1', 100);
		assertFalse(x == Panel.viewOffsetX && y == Panel.viewOffsetY && c == Panel.viewTileX && m == Panel.viewTileY);

		// fire on another hero selects it, fire on hero 0 again
		Play.aim(13, 23, 0);
		Play.press(Play.FIRE, selected(1));
		Play.aim(12, 22, 12);
		Play.press(Play.FIRE, selected(0));

		// fire on a free tile shows the path and its cost; the hero waits for the second fire
		Play.aim(14, 22, 0);
		Play.press(Play.FIRE, Play.state(7));
		Thread.sleep(200);
		assertEquals(12, hero.tileX);
		// any other key cancels, then fire twice walks the two steps for 2 time units each
		Play.press(Play.UP, Play.state(0));
		Play.aim(14, 22, 0);
		Play.press(Play.FIRE, Play.state(7));
		Play.press(Play.FIRE, new EmulatorHarness.Condition() {
			public boolean met() {
				return hero.tileX == 14 && Panel.animationType == 0;
			}
		});
		assertEquals(22, hero.posY);
		assertEquals(24 - 4, hero.clipY);

		// take the clip and the pistol next to the hero (it is held on closing), fire at enemy 3
		Play.press(Play.LSK, Play.state(4));
		Play.press(Play.FIRE, Play.state(11));
		for (int i = 1; i <= 2; i++)
			Play.press(Play.FIRE, taken(hero, i));
		Play.press(Play.RSK, Play.state(0));
		assertEquals("pistol held", 0, hero.heldWeapon);
		assertEquals(8, hero.capacity);
		final Panel enemy = Panel.get(3);
		Panel.applyDamage(3, enemy.health - 1);
		Play.aim(enemy.tileX, enemy.posY, 0);
		assertEquals("cursor on a seen enemy", 3, Panel.getCursorClass());
		assertTrue("hit chance shown", Panel.cursorHitChance > 46);
		// kneeling raises the chance shown at once, standing up lowers it again
		int standing = Panel.cursorHitChance;
		Play.press('2', new EmulatorHarness.Condition() {
			public boolean met() {
				return hero.kneeling;
			}
		});
		assertTrue("kneeling chance", Panel.cursorHitChance > standing);
		Play.press('2', new EmulatorHarness.Condition() {
			public boolean met() {
				return !hero.kneeling;
			}
		});
		assertEquals(standing, Panel.cursorHitChance);
		// a miss flies off the map and the view follows it: the cursor then shows what is under it
		Play.press(Play.FIRE, Play.state(7));
		Panel.random.setSeed(987654321L);
		Play.press(Play.FIRE, new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.animationType == 4;
			}
		});
		EmulatorHarness.waitFor(Play.state(0), 10000, "the miss ended");
		assertEquals("not hit", 1, enemy.health);
		int shown = Panel.getCursorClass();
		Panel.updateSelection();
		assertEquals("cursor as the view now is", Panel.getCursorClass(), shown);
		Panel.setView(hero.tileX, hero.posY);
		Play.aim(enemy.tileX, enemy.posY, 0);
		int tu = hero.clipY;
		Play.press(Play.FIRE, Play.state(7));
		// the roll that decides the hit is 46 after this seed, below the shown chance
		Panel.random.setSeed(0);
		Play.press(Play.FIRE, new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.animationType == 4;
			}
		});
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.getState(3) == 1 && Panel.animationType == 0;
			}
		}, 10000, "hit, enemy faded out and killed");
		assertEquals("a round spent", 6, hero.capacity);
		assertEquals("time units spent", tu - 6 * 60 / 100, hero.clipY);
		assertFalse(Panel.isUnitTile(enemy.tileX, enemy.posY));
	}

	private static EmulatorHarness.Condition taken(final Panel hero, final int n) {
		return new EmulatorHarness.Condition() {
			public boolean met() {
				return hero.inventory.size() == n;
			}
		};
	}

	private static EmulatorHarness.Condition selected(final int i) {
		return new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.activeIndex == i;
			}
		};
	}
}
