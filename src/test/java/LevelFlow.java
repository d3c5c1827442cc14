/**
 * Takes the game through its own menus to a level in play, for the tests of the enemy turn, the
 * end of a level and the floors.
 */
final class LevelFlow {
	static final int FIRE = -5, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private LevelFlow() {
	}

	static void waitState(final int state, long ms) throws Exception {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.state == state;
			}
		}, ms, "state " + state);
	}

	/** A list menu that has slid in takes keys. */
	static void waitMenu() throws Exception {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.state == 6 && !Panel.isMenuActive();
			}
		}, 30000, "menu ready");
	}

	/** Holds the key until the game has taken it (GameCanvas clears it then). */
	static void key(int code) throws Exception {
		final GameCanvas canvas = GameMidlet.instance.gameScreen;
		EmulatorHarness.display().keyPressed(code);
		Thread.sleep(100);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() throws Exception {
				return ((Integer) EmulatorHarness.field(canvas, "lastKeyCode")).intValue() == 0;
			}
		}, 30000, "key taken");
		EmulatorHarness.display().keyReleased(code);
		Thread.sleep(50);
	}

	/** From start-up to the campaign menu's entry at row (0 new game, 1 continue), then its level in play. */
	static void campaign(int row) throws Exception {
		EmulatorHarness.start();
		if (GameCore.state == 17) {
			key(FIRE);
		}
		waitMenu();
		key(FIRE);
		waitMenu();
		for (int i = 0; i < row; i++) {
			key(DOWN);
		}
		key(FIRE);
		waitState(0, 120000);
	}

	/** The pause menu: update does nothing in state 6, so units can be set up as a fight leaves them. */
	static void pause() throws Exception {
		key(RIGHT_SOFT);
		waitMenu();
	}

	/** Its first entry, Resume, goes back to the turn that was paused. */
	static void resume() throws Exception {
		key(FIRE);
	}
}
