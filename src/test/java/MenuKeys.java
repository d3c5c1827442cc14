/**
 * Drives the list menus of the game running in the emulator with the keys of its canvas.
 */
final class MenuKeys {
	static final int DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the game and leaves the first-run picture for the main menu. */
	static void start() throws Exception {
		EmulatorHarness.start();
		if (GameCore.state == 17)
			press(FIRE);
		waitMenu(1);
	}

	/** Holds a key until the game loop has taken it (the canvas clears it), at most 2 s. */
	static void press(int key) throws Exception {
		EmulatorHarness.display().keyPressed(key);
		long end = System.currentTimeMillis() + 1000;
		while (held() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(2);
		end += 2000;
		while (held() != 0 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		EmulatorHarness.display().keyReleased(key);
		Thread.sleep(40);
	}

	static int held() throws Exception {
		return (Integer) EmulatorHarness.field(GameMidlet.instance.gameScreen, "lastKeyCode");
	}

	/** Waits until menu level is shown and its slide has ended. */
	static void waitMenu(final int level) throws Exception {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.state == 6 && Panel.getMenuLevel() == level
						&& !Panel.isMenuSliding();
			}
		}, 30000, "menu " + level);
	}

	static void waitState(final int state) throws Exception {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.state == state;
			}
		}, 30000, "state " + state);
	}

	/** Moves the highlight down to entry id. */
	static void highlight(int id) throws Exception {
		for (int i = 0; Panel.getMenuCurrentOption() != id; i++) {
			if (i > 12)
				throw new AssertionError("no entry " + id);
			press(DOWN);
		}
	}

	static void choose(int id) throws Exception {
		highlight(id);
		press(FIRE);
	}
}
