import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Key 8 switches the door tiles next to the selected hero (Panel.toggleAdjacentDoors with
 * GameCore.getLinkAt, getNeighbor and isOpen), the map redraws, and the hero walks through.
 */
public class DoorsTest {

	@Test
	public void doorsOpenRedrawAndLetThrough() throws Exception {
		Play.newGame();
		final Panel hero = Panel.get(0);
		// west of the layer-2 door on the west edge of cell 18,14 (layout A)
		Panel.placeUnit(hero, 17, 14, 0);
		for (int i = 1; i <= 3; i++)
			Play.press('#', selected(i % 3));
		assertEquals(17, Panel.viewTileX);
		assertEquals(5, Panel.getLayerTile(18, 14, 2));
		assertFalse("closed: no straight way", Panel.findPath(17, 14, 18, 14, new byte[64]) == 1);

		int[] before = pixels();
		Play.press('8', new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.getLayerTile(18, 14, 2) == 6;
			}
		});
		Thread.sleep(100);
		assertFalse("door redrawn", java.util.Arrays.equals(before, pixels()));
		assertEquals(1, Panel.findPath(17, 14, 18, 14, new byte[64]));
		Play.aim(18, 14, 0);
		Play.press(Play.FIRE, Play.state(7));
		Play.press(Play.FIRE, new EmulatorHarness.Condition() {
			public boolean met() {
				return hero.tileX == 18 && Panel.animationType == 0;
			}
		});
		// north of the layer-1 door on the north edge of cell 21,18; 8 opens it, 8 again closes it
		Panel.placeUnit(hero, 21, 17, 0);
		Play.press('8', new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.getLayerTile(21, 18, 1) == 3;
			}
		});
		Play.press('8', new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.getLayerTile(21, 18, 1) == 2;
			}
		});
	}

	/** The map buffer around the door of cell 18,14. */
	private static int[] pixels() {
		int[] c = { 18, 14 };
		Panel.toScreenCoords(c, 0);
		int[] rgb = new int[32 * 40];
		Panel.images[0].getRGB(rgb, 0, 32, c[0] - 24, c[1] - 36, 32, 40);
		return rgb;
	}

	private static EmulatorHarness.Condition selected(final int i) {
		return new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.activeIndex == i;
			}
		};
	}
}
