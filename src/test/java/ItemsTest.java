import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pick-up and drop screen (state 11) and the equipment screen (state 12). Every action
 * goes through GameCore.canUse and costs time units; the refusals show their message.
 */
public class ItemsTest {
	private static final Panel[] hero = new Panel[1];

	@Test
	public void pickUpDropAndEquip() throws Exception {
		Play.newGame();
		final Panel h = hero[0] = Panel.get(0);
		// on the hero's tile: rifle, pistol clip, vest, medkit, stim, rifle clip; the pistol lies next to it
		int[][] drop = { { 5, 0 }, { 1, 8 }, { 2, 20 }, { 3, 1 }, { 4, 1 }, { 6, 12 } };
		for (int i = 0; i < drop.length; i++)
			Panel.addObject(drop[i][0], drop[i][1], 12, 22, 0);

		// take the pistol (2 units; its rounds make a clip stack), drop that stack (2), take all
		Play.press(Play.LSK, Play.state(4));
		Play.press(Play.FIRE, Play.state(11));
		assertEquals(7, Panel.groundCount);
		Play.press(Play.FIRE, inventory(2));
		Play.press(Play.RIGHT, tab(1));
		Play.press(Play.FIRE, inventory(1));
		assertEquals(24 - 4, h.clipY);
		Play.press(Play.LEFT, tab(0));
		for (int n = 7; n > 0; n--) {
			final int left = n - 1;
			Play.press(Play.FIRE, new EmulatorHarness.Condition() {
				public boolean met() {
					return Panel.groundCount == left;
				}
			});
		}
		assertEquals(24 - 4 - 14, h.clipY);
		assertEquals(7, h.inventory.size());
		Play.press(Play.RSK, Play.state(0));
		assertEquals("no weapon held", -1, h.heldWeapon);

		// a new turn's time units; the equipment screen is the bottom left action
		Panel.refillTimeUnits(true);
		Play.press(Play.LSK, Play.state(4));
		Play.press('7', Play.state(12));
		// reloading with no weapon held: "Ammo does not fit", and the game goes on
		use(1, 0);
		use(0, 4);
		assertEquals("pistol held", 0, h.heldWeapon);
		assertEquals(8, h.capacity);
		use(2, 4);
		assertEquals("vest worn", 2, h.wornArmor);
		Panel.applyDamage(0, 10);
		assertEquals("the vest takes 40 %", 34, h.health);
		use(3, 2);
		assertEquals("healed", 40, h.health);
		use(4, 2);
		assertEquals("boosted", 45, h.maxHealth);
		Panel.spendRound(0);
		use(1, 2);
		assertEquals("reloaded", 8, h.capacity);
		use(6, 0);
		use(5, 4);
		assertEquals("rifle held", 5, h.heldWeapon);
		// right goes to the weapon slot: fire drops the weapon
		Play.press(Play.RIGHT, tab(0));
		int tu = h.clipY;
		Play.press(Play.FIRE, new EmulatorHarness.Condition() {
			public boolean met() {
				return h.heldWeapon == -1;
			}
		});
		assertEquals(tu - 2, h.clipY);
		Play.press('*', Play.state(0));

		// with 400 rifle rounds in the pack the dropped rifle is too heavy to carry
		Panel.addItemCount(0, 6, 400);
		Play.press(Play.LSK, Play.state(4));
		Play.press(Play.FIRE, Play.state(11));
		assertEquals(1, Panel.groundCount);
		Play.press(Play.FIRE, new EmulatorHarness.Condition() {
			public boolean met() throws Exception {
				return Panel.translate("g12").equals(EmulatorHarness.field(PagedDialog.class, "toastText"));
			}
		});
		assertEquals(1, Panel.groundCount);
	}

	/**
	 * Moves the cursor to the inventory entry of that kind and fires; checks the time it took, or
	 * with no cost the refusal "Ammo does not fit".
	 */
	private static void use(int kind, final int cost) throws Exception {
		final Panel h = hero[0];
		int at = 0;
		while (((Panel) h.inventory.elementAt(at)).capacity != kind)
			at++;
		while (selected() != at) {
			final int from = selected();
			Play.press(selected() < at ? Play.DOWN : Play.UP, new EmulatorHarness.Condition() {
				public boolean met() {
					return selected() != from;
				}
			});
		}
		final int tu = h.clipY;
		Play.press(Play.FIRE, new EmulatorHarness.Condition() {
			public boolean met() throws Exception {
				return cost > 0 ? h.clipY < tu : Panel.translate("g13").equals(EmulatorHarness.field(PagedDialog.class, "toastText"));
			}
		});
		assertEquals("time units for item " + kind, tu - cost, h.clipY);
	}

	private static int selected() {
		return Panel.cursorRowB + Panel.scrollTopB;
	}

	private static EmulatorHarness.Condition inventory(final int n) {
		return new EmulatorHarness.Condition() {
			public boolean met() {
				return hero[0].inventory.size() == n;
			}
		};
	}

	private static EmulatorHarness.Condition tab(final int t) {
		return new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.activeTab == t;
			}
		};
	}
}
