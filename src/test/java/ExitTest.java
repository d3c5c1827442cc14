import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit on the main menu ends the game loop, stops the sounds and the host sees the
 * MIDlet destroyed.
 */
public class ExitTest {

	@Test
	public void exitEntryDestroysTheMidlet() throws Exception {
		MenuKeys.start();
		Thread loop = GameCanvas.getGameThread();
		assertFalse(MIDletBridge.getMIDletContext().isLauncher());
		MenuKeys.choose(80);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return GameMidlet.instance == null;
			}
		}, 10000, "exitApp");
		assertTrue("the host back at its launcher", MIDletBridge.getMIDletContext().isLauncher());
		assertFalse(loop.isAlive());
		assertEquals(Boolean.TRUE, EmulatorHarness.field(Panel.musicPlayer, "stopped"));
	}
}
