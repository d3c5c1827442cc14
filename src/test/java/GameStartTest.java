import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * GameMidlet starts in MicroEmulator, shows the loading screen, then the game screen with
 * the game loop running.
 */
public class GameStartTest {

	@Test
	public void showsLoadingScreenThenGameScreenWithLoopRunning()
			throws Exception {
		EmulatorHarness.startAsync();

		// startApp creates the loading canvas, then loads on the starting thread.
		long end = System.currentTimeMillis() + 60000;
		LoadingCanvas loading = null;
		while (loading == null) {
			GameMidlet m = GameMidlet.instance;
			if (m != null)
				loading = m.loadingCanvas;
			assertTrue("loading canvas created", System.currentTimeMillis() < end);
			Thread.yield();
		}

		// LoadingCanvas.paint is synchronized and loading forces a paint at every step, so
		// holding the canvas's lock holds the loading on this screen while it is checked.
		final LoadingCanvas shown = loading;
		synchronized (loading) {
			EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
				public boolean met() {
					return EmulatorHarness.current() == shown;
				}
			}, 30000, "loading screen shown");
			assertNull("game screen not made while loading",
					GameMidlet.instance.gameScreen);
		}

		EmulatorHarness.start();
		GameCanvas game = GameMidlet.instance.gameScreen;
		assertSame(game, EmulatorHarness.current());
		assertEquals("loading ran to the end", 100,
				EmulatorHarness.field(loading, "progress"));
		assertNull("logo dropped after loading",
				EmulatorHarness.field(loading, "logo"));

		// The loop keeps running: a failing frame would end the thread.
		Thread.sleep(500);
		assertEquals(Boolean.TRUE,
				EmulatorHarness.field(GameCanvas.class, "running"));
		assertTrue("game thread alive", GameCanvas.getGameThread().isAlive());
	}
}
