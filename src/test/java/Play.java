/**
 * Keys for the tests that play a level: each press is held until the game shows its effect, since
 * GameCanvas drops a key that is released before a frame reads it.
 */
final class Play {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	/** Starts the game, then Campaign > New game, and waits for the player's turn. */
	static void newGame() throws Exception {
		EmulatorHarness.start();
		if (GameCore.state == 17)
			press(FIRE, menu(1));
		press(FIRE, menu(10));
		press(FIRE, state(0));
	}

	static void press(int key, EmulatorHarness.Condition until) throws Exception {
		EmulatorHarness.display().keyPressed(key);
		try {
			EmulatorHarness.waitFor(until, 20000, "effect of key " + key);
			// the frame that acted clears the key when it ends, and an animation it started
			// swallows keys: the next press waits for both (moves keep their key while held)
			long end = System.currentTimeMillis() + 500;
			while (((Integer) EmulatorHarness.field(GameMidlet.instance.gameScreen, "lastKeyCode")).intValue() != 0
					&& System.currentTimeMillis() < end)
				Thread.sleep(5);
			end = System.currentTimeMillis() + 3000;
			while (Panel.animationType != 0 && System.currentTimeMillis() < end)
				Thread.sleep(5);
		} catch (AssertionError e) {
			Panel u = Panel.get(Panel.activeIndex);
			throw new AssertionError(e.getMessage() + " in state " + GameCore.state + ", animation "
					+ Panel.animationType + ", unit " + Panel.activeIndex + (u == null ? "" : " at " + u.tileX + "," + u.posY));
		} finally {
			EmulatorHarness.display().keyReleased(key);
		}
		Thread.sleep(60);
	}

	/** Holds a key for a time, for the keys that act on every frame. */
	static void hold(int key, long ms) throws Exception {
		EmulatorHarness.key(key, ms);
		Thread.sleep(60);
	}

	static EmulatorHarness.Condition state(final int s) {
		return new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.state == s && Panel.animationType == 0;
			}
		};
	}

	/** The list menu of that level, standing still. */
	static EmulatorHarness.Condition menu(final int level) {
		return new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.state == 6 && Panel.getMenuLevel() == level && !Panel.isMenuSliding();
			}
		};
	}

	/**
	 * Puts the cursor on a tile as a pointer press does, and reads what it points at. A unit is
	 * picked by its figure, so a hero standing in front of another hides the tile of the one
	 * behind: lift points that many pixels higher, at the figure.
	 */
	static void aim(int x, int y, int lift) {
		int[] c = { x, y };
		Panel.toScreenCoords(c, 0);
		Panel.setCursorPos(c[0], c[1] - lift);
		Panel.updateSelection();
	}
}
