/*
 * Runs the game: a background thread repeats update and repaint within a fixed time per frame,
 * while key events from the UI thread are turned into small internal codes and stored in
 * lastKeyCode. Each frame, processInput reads that code and acts on it according to
 * GameCore.state, calling Panel, GameCore and PagedDialog. Most handlers then clear the code, so
 * one press acts once; a few leave it set, so their action repeats every frame until the key is
 * released. Drawing happens only when needsRepaint is set, and shutdown stops the loop from a
 * separate thread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Target length of one frame in milliseconds; run rewrites it every frame, to 30 normally or 1
	 * while fast-forwarding.
	 */
	public static int frameDelay = 30;

	/**
	 * Loop flag for run. The constructor sets it before starting the thread, and setRunning(false)
	 * makes the loop exit after the frame in progress.
	 */
	private static boolean running;

	/**
	 * Internal code of the key being held, 0 when none. keyPressed and clearKeyState write it, and
	 * processInput reads it once per frame.
	 */
	private int lastKeyCode;

	private static Thread gameThread;

	/**
	 * paint draws only while this is true and then clears it, so a repaint request made while it
	 * is false leaves the screen as it was.
	 */
	public static boolean needsRepaint;

	/**
	 * The steps run in order. The display is handed to Panel and GameCore is initialised before
	 * the thread starts, so the first update sees a ready game. running is set before the thread
	 * starts, or the loop would exit at once.
	 */
	public GameCanvas(boolean firstRun) {
		try {

			setFullScreenMode(true);

			Panel.setDisplay(Display.getDisplay(GameMidlet.instance));

			GameCore.init(firstRun);

			running = true;

			needsRepaint = true;

			gameThread = new Thread(this);
			gameThread.start();

			clearKeyState();
		} catch (Exception ignored) {
		}
	}

	public final void run() {
		try {
			while (running) {
				// Each pass is timed from here: input, update, optional paint, then a pause for
				// whatever is left of frameDelay.
				long startTime = System.currentTimeMillis();
				// While fast-forwarding outside state 6, run at full speed and skip repainting
				frameDelay = (Panel.isEnemyTurn() & GameCore.fastForward)
						& (GameCore.state != 6) ? 1 : 30;

				processInput();

				GameCore.update();

				// This must match the frameDelay test above. Fast frames only update and never
				// paint.
				if (!((Panel.isEnemyTurn() & GameCore.fastForward)
						& (GameCore.state != 6))) {
					repaint();
					serviceRepaints();
				}

				// Example: with frameDelay 30 and a frame that took 12 ms, sleepTime is 18 and the
				// thread waits 18 ms. A frame that took 35 ms gives -5, so the thread only yields.
				long sleepTime = frameDelay
						- (System.currentTimeMillis() - startTime);

				if (sleepTime > 0) {
					// wait releases this canvas's monitor while pausing, so the synchronized paint
					// is not blocked during the pause.
					synchronized (this) {
						wait(sleepTime);
					}
				} else
					Thread.yield();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void shutdown() {
		// The ServerThread is built with no argument, so its mode stays 0 and run takes the
		// shutdown path. That path joins the game thread, so it must run on a thread other than
		// the game thread.
		new ServerThread().start();
	}

	/**
	 * Runs on the UI thread and only records the key; the matching action happens on the next
	 * frame of run.
	 */
	public final void keyPressed(int keyCode) {
		needsRepaint = true;
		// Map device keys to internal codes: 1-4 directions, 5 fire,
		// 17/18 soft keys, the rest digits, '*' and '#'
		switch (keyCode) {
		case -7:
			lastKeyCode = 18;
			return;
		case -6:
			lastKeyCode = 17;
			return;
		// Number keys are matched before getGameAction is tried. A device that maps 2, 4, 6 or 8
		// to a direction still delivers the digit codes 13 to 16, so directions 1 to 4 come only
		// from other keys.
		case Canvas.KEY_NUM1:
			lastKeyCode = 7;
			return;
		case Canvas.KEY_NUM3:
			lastKeyCode = 8;
			return;
		case Canvas.KEY_NUM7:
			lastKeyCode = 9;
			return;
		case Canvas.KEY_NUM9:
			lastKeyCode = 10;
			return;
		case Canvas.KEY_POUND:
			lastKeyCode = 11;
			return;
		case Canvas.KEY_STAR:
			lastKeyCode = 12;
			return;
		case Canvas.KEY_NUM2:
			lastKeyCode = 13;
			return;
		case Canvas.KEY_NUM4:
			lastKeyCode = 14;
			return;
		case Canvas.KEY_NUM6:
			lastKeyCode = 15;
			return;
		case Canvas.KEY_NUM8:
			lastKeyCode = 16;
			return;
		case Canvas.KEY_NUM0:
			lastKeyCode = 6;
			return;
		case Canvas.KEY_NUM5:
			lastKeyCode = 19;
			return;
		}

		// getGameAction throws IllegalArgumentException for a code that is not a valid key. That
		// leaves gameAction 0, so the raw code is stored by the default branch.
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (IllegalArgumentException ignored) {
		}
		switch (gameAction) {
		case Canvas.UP:
			lastKeyCode = 1;
			break;
		case Canvas.DOWN:
			lastKeyCode = 2;
			break;
		case Canvas.LEFT:
			lastKeyCode = 3;
			break;
		case Canvas.RIGHT:
			lastKeyCode = 4;
			break;
		case Canvas.FIRE:
			lastKeyCode = 5;
			break;
		default:
			lastKeyCode = keyCode;
		}
	}

	/**
	 * Releasing any key clears the stored code, which ends the repeating actions that processInput
	 * leaves set.
	 */
	public final void keyReleased(int keyCode) {
		clearKeyState();
	}

	public final void pointerPressed(int x, int y) {
		// The x offset subtracts getWidth()/2 - 88, which is 0 on a 176-pixel-wide screen.
		// Example: at width 240 the offset is 32, so a touch at (100, 50) gives a cursor at (100,
		// 66).
		Panel.setCursorPos(x - (getWidth() / 2 - 88) + 32,
				y + 16);
	}

	private void clearKeyState() {
		lastKeyCode = 0;
		// Every release and every handled one-shot press also resets Panel's speed.
		Panel.resetSpeed();
	}

	/**
	 * Called once per frame, before GameCore.update. Keys that a state does not handle stay stored
	 * but do nothing until released.
	 */
	private void processInput() {
		switch (GameCore.state) {
		case 0:
			// Cursor moves keep the key held, so they skip clearKeyState()
			switch (lastKeyCode) {
			case 1:
				Panel.moveCursor(6);
				return;
			case 2:
				Panel.moveCursor(4);
				return;
			case 3:
				Panel.moveCursor(5);
				return;
			case 4:
				Panel.moveCursor(7);
				return;
			// Fire, digits and the soft keys act once and then reach clearKeyState below; only
			// cursor moves and panning repeat.
			case 5:
				GameCore.changeState(Panel.getCursorClass());
				break;
			case 6:
				GameCore.shortcutZero();
				break;
			case 7:
				Panel.panViewSmooth(6);
				Panel.updateSelection();
				return;
			case 8:
				Panel.panViewSmooth(7);
				Panel.updateSelection();
				return;
			case 9:
				Panel.panViewSmooth(5);
				Panel.updateSelection();
				return;
			case 10:
				Panel.panViewSmooth(4);
				Panel.updateSelection();
				return;
			case 11:
				GameCore.shortcutPound();
				break;
			case 12:
				if (GameCore.soundVolume == 1)
					Panel.playSound(11);
				GameCore.showEquipment();
				break;
			case 13:
				GameCore.shortcutUp();
				break;
			case 14:
				GameCore.shortcutLeft();
				break;
			case 15:
				GameCore.shortcutRight();
				break;
			case 16:
				GameCore.shortcutDown();
				break;
			case 17:
				if (GameCore.soundVolume == 1)
					Panel.playSound(11);
				GameCore.onLeftSoft(0);
				break;
			case 18:
				if (GameCore.soundVolume == 1)
					Panel.playSound(11);
				GameCore.onRightSoft(2);
				break;
			case 19:
				GameCore.confirm(Panel.confirmAtOnce);
				break;
			default:
				return;
			}

			clearKeyState();
			return;
		case 1:
			// Fire or right soft requests a skip only when skipAllowed is true. Otherwise the key
			// stays stored, so the request is made on a later frame if skipAllowed becomes true
			// while the key is still held.
			switch (lastKeyCode) {
			case 5:
			case 18:
				if (GameCore.skipAllowed) {
					GameCore.skipRequested = true;

					clearKeyState();
				}
				break;
			}
			return;
		case 4:
			switch (lastKeyCode) {
			// Direction keys move the menu highlight once per press.
			case 1:
				Panel.moveMenuUp();
				break;
			case 2:
				Panel.moveMenuDown();
				break;
			case 3:
				Panel.moveMenuLeft();
				break;
			case 4:
				Panel.moveMenuRight();
				break;
			case 5:
				PagedDialog.reset();
				GameCore.changeState(Panel.getMenuWrappedOption());
				break;
			// Keypad keys first set a direction, then choose the option as fire does. Going
			// clockwise around the pad from 2, the keys 2, 3, 6, 9, 8, 7, 4 and 1 give directions
			// 0 to 7.
			case 7:
				Panel.setDirection(7);
				PagedDialog.reset();
				GameCore.changeState(Panel.getMenuWrappedOption());
				break;
			case 8:
				Panel.setDirection(1);
				PagedDialog.reset();
				GameCore.changeState(Panel.getMenuWrappedOption());
				break;
			case 9:
				Panel.setDirection(5);
				PagedDialog.reset();
				GameCore.changeState(Panel.getMenuWrappedOption());
				break;
			case 10:
				Panel.setDirection(3);
				PagedDialog.reset();
				GameCore.changeState(Panel.getMenuWrappedOption());
				break;
			case 13:
				Panel.setDirection(0);
				PagedDialog.reset();
				GameCore.changeState(Panel.getMenuWrappedOption());
				break;
			case 14:
				Panel.setDirection(6);
				PagedDialog.reset();
				GameCore.changeState(Panel.getMenuWrappedOption());
				break;
			case 15:
				Panel.setDirection(2);
				PagedDialog.reset();
				GameCore.changeState(Panel.getMenuWrappedOption());
				break;
			case 16:
				Panel.setDirection(4);
				PagedDialog.reset();
				GameCore.changeState(Panel.getMenuWrappedOption());
				break;
			// Left soft or 5 leaves without choosing, setting state 0 directly instead of calling
			// changeState.
			case 17:
			case 19:
				if (GameCore.soundVolume == 1)
					Panel.playSound(11);
				PagedDialog.reset();
				GameCore.state = 0;
				break;
			case 18:
				PagedDialog.reset();
				GameCore.changeState(Panel.getMenuWrappedOption());
				break;
			default:
				return;
			}

			clearKeyState();
			return;
		case 5:
			// Only right soft is handled in this state.
			switch (lastKeyCode) {
			case 18:
				GameCore.onRightSoft(9);
				clearKeyState();
				break;
			}
			return;
		case 6:
			// While the menu is sliding, no key is handled or cleared. A press made during the
			// slide takes effect when the slide ends, if the key is still held.
			if (!Panel.isMenuSliding()) {
				switch (lastKeyCode) {
				case 1:
				case 13:
					Panel.moveMenuPrev();
					break;
				case 2:
				case 16:
					Panel.moveMenuNext();
					break;
				case 5:
					if (GameCore.soundVolume == 1)
						Panel.playSound(12);
					GameCore.savedSelection = Panel.getMenuPosition();
					GameCore.changeState(Panel.getMenuCurrentOption());
					break;
				case 17:
					if (GameCore.soundVolume == 1)
						Panel.playSound(12);
					GameCore.changeState(Panel.getMenuPenultimateOption());
					break;
				case 18:
					if (GameCore.soundVolume == 1)
						Panel.playSound(11);
					GameCore.changeState(Panel.getMenuLastOption());
					break;
				case 3:
				case 4:
					GameCore.chooseMap(lastKeyCode == 3 ? -1 : 1);
					break;
				default:
					return;
				}

				clearKeyState();
				return;
			}
			return;
		case 7:
			// Fire confirms and is cleared. Any other key calls cancelScreen but stays stored
			// until keyReleased clears it.
			if (lastKeyCode == 5) {
				GameCore.confirm(true);
				clearKeyState();
				return;
			}
			if (lastKeyCode != 0) {
				GameCore.cancelScreen();
				return;
			}
			return;
		case 10:
			// Up and down turn the dialog page once per press.
			switch (lastKeyCode) {
			case 1:
				PagedDialog.previousPage();
				break;
			case 2:
				PagedDialog.nextPage();
				break;
			case 17:
				// These page checks run in sequence. showEquipment can change the page, so more
				// than one branch may fire.
				if (PagedDialog.getState() == 3) {
					if (GameCore.soundVolume == 1)
						Panel.playSound(11);
					PagedDialog.reset();
					GameCore.showEquipment();
				}
				if ((PagedDialog.getState() == 4) && (GameCore.optionAvailable)) {
					GameCore.runOption();
				}
				if ((PagedDialog.getState() == 2) & PagedDialog.active) {
					GameCore.changeState(74);
				}
				break;
			// Right soft resets the dialog and sets state 8 directly.
			case 18:
				if (GameCore.soundVolume == 1)
					Panel.playSound(11);
				PagedDialog.reset();
				GameCore.state = 8;
				break;
			default:
				return;
			}

			clearKeyState();
			return;
		case 11:
			// Left and right enter the ground and inventory lists; fire and left soft both confirm
			// the item menu.
			switch (lastKeyCode) {
			case 1:
				Panel.scrollUp();
				break;
			case 2:
				Panel.scrollDown();
				break;
			case 3:
				Panel.enterGroundList();
				break;
			case 4:
				Panel.enterInventoryList();
				break;
			case 5:
			case 17:
				Panel.confirmItemMenu();
				Panel.updateSelection();
				break;
			// Right soft closes the menu, recentres the view and returns to state 0.
			case 18:
				if (GameCore.soundVolume == 1)
					Panel.playSound(11);
				Panel.closeMenu();
				Panel.recenterView();
				GameCore.state = 0;
				break;
			default:
				return;
			}
			clearKeyState();
			return;
		case 12:
			switch (lastKeyCode) {
			case 1:
				Panel.scrollUp();
				break;
			case 2:
				Panel.scrollDown();
				break;
			case 3:
				Panel.enterInventoryList();
				break;
			case 4:
				// Right tries the weapon slot first, and tries the armor slot only when
				// tryEnterWeaponSlot returns false.
				if(!Panel.tryEnterWeaponSlot())
					Panel.tryEnterArmorSlot();
				break;
			case 5:
			case 17:
				Panel.confirmEquipMenu();
				Panel.updateSelection();
				break;
			// Star or right soft closes the menu and returns to state 0.
			case 12:
			case 18:
				if (GameCore.soundVolume == 1)
					Panel.playSound(11);
				Panel.closeMenu();
				Panel.recenterView();
				GameCore.state = 0;
				break;
			default:
				return;
			}

			clearKeyState();
			return;
		case 13:
			// Digit keys enter the digit they carry
			switch (lastKeyCode) {
			case 1:
				Panel.selectPreviousRow();
				break;
			case 2:
				Panel.selectNextRow();
				break;
			case 3:
				Panel.selectPrevious();
				break;
			case 4:
				Panel.selectNext();
				break;
			// Fire, right soft and pound all call retargetCursor; star and left soft return to
			// state 0.
			case 5:
			case 18:
				Panel.retargetCursor();
				break;
			case 6:
				Panel.selectKey(0);
				break;
			case 7:
				Panel.selectKey(1);
				break;
			case 8:
				Panel.selectKey(3);
				break;
			case 9:
				Panel.selectKey(7);
				break;
			case 10:
				Panel.selectKey(9);
				break;
			case 11:
				Panel.retargetCursor();
				break;
			case 12:
				GameCore.state = 0;
				break;
			case 13:
				Panel.selectKey(2);
				break;
			case 14:
				Panel.selectKey(4);
				break;
			case 15:
				Panel.selectKey(6);
				break;
			case 16:
				Panel.selectKey(8);
				break;
			case 17:
				GameCore.state = 0;
				break;
			case 19:
				Panel.selectKey(5);
				break;
			default:
				return;
			}

			clearKeyState();
			return;
		case 16:
			switch (lastKeyCode) {
			case 1:
				PagedDialog.previousPage();
				break;
			case 2:
				PagedDialog.nextPage();
				break;
			case 17:
				// Left soft opens one of two pages built by buildUrl, chosen by whether the dialog
				// state is 7.
				if (PagedDialog.getState() == 7) {
					GameCore.openUrl(GameCore.buildUrl("http://play.vendor."));
				} else {
					GameCore.openUrl(GameCore.buildUrl("http://wap.vendor.")
							+ "/xp");
				}
				break;
			// Right soft resets the dialog and returns to state 6.
			case 18:
				if (GameCore.soundVolume == 1)
					Panel.playSound(11);
				PagedDialog.reset();
				GameCore.state = 6;
				break;
			default:
				return;
			}

			clearKeyState();
			return;
		case 17:
			// Any pressed key closes the screen. clearKeyState runs on every frame in this state,
			// so resetSpeed is called every frame too.
			if (lastKeyCode != 0)
				GameCore.closeScreen();
			clearKeyState();
			return;
		case 18:
			// Up and down return without clearing, so a held key keeps turning pages every frame.
			// Right soft goes to state 8 when returnsToMenu is true, otherwise to state 6.
			switch (lastKeyCode) {
			case 1:
				PagedDialog.previousPage();
				return;
			case 2:
				PagedDialog.nextPage();
				return;
			case 17:
				if (PagedDialog.getState() == 5) {
					GameCore.confirmDialog();
				}
				clearKeyState();
				return;
			case 18:
				if (GameCore.soundVolume == 1)
					Panel.playSound(11);
				PagedDialog.reset();
				GameCore.state = GameCore.returnsToMenu() ? 8 : 6;
				clearKeyState();
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Setting needsRepaint first makes paint draw, and serviceRepaints blocks until that paint has
	 * run.
	 */
	public final void forceRepaint() {
		needsRepaint = true;

		repaint();
		serviceRepaints();
	}

	/**
	 * Synchronized on the canvas, the same monitor that run waits on. The clip is fixed at 176 by
	 * 208 pixels whatever the screen size.
	 */
	public final synchronized void paint(Graphics g) {
		if (needsRepaint) {
			needsRepaint = false;
			g.setClip(0, 0, 176, 208);
			GameCore.draw(g);
		}
	}

	/**
	 * Setting false ends the run loop after its current frame; ServerThread.shutdown then joins
	 * the thread returned by getGameThread.
	 */
	public static boolean setRunning(boolean value) {
		running = value;
		return value;
	}

	public static Thread getGameThread() {
		return gameThread;
	}
}
