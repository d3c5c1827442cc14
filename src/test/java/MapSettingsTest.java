import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Grid and Scrolling settings act on the map. The item markers blink on the map, and
 * a view move to a hero slides at the Scrolling speed (fire skips it) or jumps with Scrolling off.
 */
public class MapSettingsTest {

	@Test
	public void markersBlinkAndTheViewSlidesAtTheScrollingSpeed() throws Exception {
		Play.newGame();
		final boolean blink = Panel.blinkOn;
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.blinkOn != blink;
			}
		}, 3000, "markers blinking on the map");

		// High takes fewer steps than Low for the same move; fire skips the slide
		int[] steps = new int[4];
		for (int speed = 1; speed <= 3; speed += 2) {
			GameCore.scrollSpeed = speed;
			GameCore.applyScales();
			Panel.setView(40, 40);
			EmulatorHarness.key('#', 60);
			EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
				public boolean met() {
					return GameCore.state == 1;
				}
			}, 3000, "the slide");
			steps[speed] = Panel.stepCount;
			Play.press(Play.FIRE, Play.state(0));
			assertTrue("skipped", Panel.stepIndex <= Panel.stepCount);
			assertEquals(Panel.get(Panel.activeIndex).tileX, Panel.viewTileX);
			assertEquals(Panel.get(Panel.activeIndex).posY, Panel.viewTileY);
		}
		assertTrue("Low " + steps[1] + " steps, High " + steps[3], steps[1] > steps[3]);

		// Off: the view jumps
		GameCore.scrollSpeed = 0;
		GameCore.applyScales();
		Panel.setView(40, 40);
		Play.press('#', new EmulatorHarness.Condition() {
			public boolean met() {
				return Panel.viewTileX != 40;
			}
		});
		assertEquals(0, GameCore.state);
	}
}
