/*
 * Drives the game's list menus, settings, text screens and records screen through MenuKeys presses
 * in the emulator, then checks GameCore, Panel, PagedDialog and the "setting" record store. The
 * class setup starts the game once and registers a message listener whose last text lands in
 * request, which only the link test reads. Each test first waits for the main menu (menu 1), so
 * every test must leave the game there; the paged-text test sets the state directly and puts it
 * back to menu state 6 itself.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The list menus, the settings, the text screens and the local records, played with the
 * keys of the game's canvas. Each test starts and ends on the main menu.
 */
public class MenuScreensTest {
	/**
	 * Text of the latest emulator message; stays null until the host shows one.
	 */
	static String request;

	@BeforeClass
	public static void start() throws Exception {
		MenuKeys.start();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable t) {
				request = text;
			}
		});
	}

	@Before
	public void onMainMenu() throws Exception {
		MenuKeys.waitMenu(1);
	}

	@Test
	public void backReturnsToTheEntryThatOpenedTheMenu() throws Exception {
		// Left soft key opens the highlighted entry, so 22 must be highlighted first; back must
		// then land on 22 again.
		MenuKeys.highlight(22);
		MenuKeys.press(MenuKeys.LEFT_SOFT);
		MenuKeys.waitMenu(6);
		// an entry that opens a text screen, not a menu
		MenuKeys.choose(52);
		MenuKeys.waitState(16);
		MenuKeys.press(MenuKeys.RIGHT_SOFT);
		MenuKeys.waitMenu(6);
		MenuKeys.press(MenuKeys.RIGHT_SOFT);
		MenuKeys.waitMenu(1);
		assertEquals(22, Panel.getMenuCurrentOption());
		assertTrue("highlight on a shown row", Panel.selectedRow < Panel.visibleRows);
		MenuKeys.press(MenuKeys.DOWN);
		// Checks the restored highlight still moves normally: the entry after 22 is 33.
		assertEquals(33, Panel.getMenuCurrentOption());
	}

	/**
	 * Order matches the bytes of the "setting" record, so index i of this array compares with byte
	 * i of stored().
	 */
	static int[] settings() {
		return new int[] { GameCore.soundVolume, GameCore.musicVolume, GameCore.difficulty,
				GameCore.gameSpeed, GameCore.hintSetting, Panel.language,
				GameCore.vibration ? 1 : 0, GameCore.gridSetting, GameCore.fogSetting,
				GameCore.scrollSpeed };
	}

	/**
	 * Reads record 1 of the "setting" store, each byte sign-extended to an int; openRecordStore
	 * with false throws if the store was never created.
	 */
	static int[] stored() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("setting", false);
		byte[] b = rs.getRecord(1);
		rs.closeRecordStore();
		int[] values = new int[b.length];
		for (int i = 0; i < b.length; i++)
			values[i] = b[i];
		return values;
	}

	@Test
	public void settingsChangeShowStoreAndTakeEffect() throws Exception {
		MenuKeys.choose(24);
		MenuKeys.waitMenu(3);
		int[] items = { 26, 27, 28, 29, 30, 73, 75, 76, 77 };
		// bytes[i] is the settings() index that item items[i] changes, e.g. item 73 with index 4,
		// the hint setting; index 1, music volume, has no item of its own and is checked against
		// sound volume below.
		int[] bytes = { 0, 6, 2, 3, 5, 4, 7, 8, 9 };
		for (int i = 0; i < items.length; i++) {
			MenuKeys.highlight(items[i]);
			String label = Panel.menuLabels[Panel.getMenuPosition()];
			int before = settings()[bytes[i]];
			MenuKeys.press(MenuKeys.FIRE);
			// a single language: item 30 steps round to the same one and reloads its texts
			assertEquals("item " + items[i], items[i] != 30, before != settings()[bytes[i]]);
			assertEquals(label, items[i] != 30, !label.equals(Panel.menuLabels[Panel.getMenuPosition()]));
			assertEquals(java.util.Arrays.toString(settings()), java.util.Arrays.toString(stored()));
		}
		assertEquals("Language", Panel.translate("m30"));
		// Derived values: difficulty 1 gives healthScale 100, gameSpeed 2 gives 2 walk steps,
		// scrollSpeed 2 gives slideSpeed 12.
		assertEquals(70 + 30 * GameCore.difficulty, GameCore.healthScale);
		assertEquals(new int[] { 8, 4, 2 }[GameCore.gameSpeed], Panel.walkSteps);
		assertEquals(4 + 4 * GameCore.scrollSpeed, Panel.slideSpeed);
		assertEquals(GameCore.soundVolume, GameCore.musicVolume);

		// what a restart reads back
		int[] kept = settings();
		// Overwrites the values in memory so loadSettings can only match by reading them back from
		// the store.
		GameCore.difficulty = GameCore.gameSpeed = GameCore.scrollSpeed = GameCore.soundVolume = 0;
		GameCore.vibration = !GameCore.vibration;
		Panel.loadSettings();
		assertEquals(java.util.Arrays.toString(kept), java.util.Arrays.toString(settings()));

		MenuKeys.press(MenuKeys.RIGHT_SOFT);
		MenuKeys.waitMenu(1);
		assertEquals(24, Panel.getMenuCurrentOption());
	}

	@Test
	public void textScreenPagesOpensItsLinkAndGoesBack() throws Exception {
		MenuKeys.choose(22);
		MenuKeys.waitMenu(6);
		MenuKeys.choose(52);
		MenuKeys.waitState(16);
		for (int i = 0; i < 3; i++) {
			MenuKeys.press(MenuKeys.DOWN);
			int page = (Integer) EmulatorHarness.field(PagedDialog.class, "pageIndex");
			int perPage = (Integer) EmulatorHarness.field(PagedDialog.class, "linesPerPage");
			int lines = (Integer) EmulatorHarness.field(PagedDialog.class, "lineCount");
			// E.g. 10 lines per page and 25 lines allow pages 0 to 2; a fourth DOWN must stay on
			// page 2.
			assertTrue("page within the text", page * perPage < lines);
		}
		MenuKeys.press(MenuKeys.LEFT_SOFT);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return request != null;
			}
		}, 5000, "the host asked to open the link");
		assertTrue(request, request.endsWith("http://play.vendor.example"));
		assertEquals(16, GameCore.state);
		MenuKeys.press(MenuKeys.RIGHT_SOFT);
		MenuKeys.waitMenu(6);
		MenuKeys.press(MenuKeys.RIGHT_SOFT);
	}

	@Test
	public void pagedTextThatFillsItsPagesEndsOnItsLastPage() throws Exception {
		// A one-line text first, only so linesPerPage is set and can be read.
		PagedDialog.showPagedText("1", -1, false);
		int perPage = (Integer) EmulatorHarness.field(PagedDialog.class, "linesPerPage");
		StringBuffer text = new StringBuffer("1");
		// Exactly 2 * perPage lines fill two pages, so three DOWN presses must stop at page index
		// 1 rather than open an empty third page.
		for (int line = 2; line <= 2 * perPage; line++)
			text.append('\n').append(line);
		PagedDialog.showPagedText(text.toString(), -1, false);
		GameCore.state = 10;
		for (int i = 0; i < 3; i++)
			MenuKeys.press(MenuKeys.DOWN);
		assertEquals(1, EmulatorHarness.field(PagedDialog.class, "pageIndex"));
		PagedDialog.reset();
		// Clears the dialog and restores menu state 6 so the next test's main-menu wait can
		// succeed.
		GameCore.state = 6;
	}

	@Test
	public void localRecordsShowAndCloseWithRightSoftKey() throws Exception {
		MenuKeys.choose(33);
		MenuKeys.waitMenu(8);
		MenuKeys.choose(71);
		MenuKeys.waitState(18);
		// Dialog state 5 is the level records screen; right soft must go back without starting a
		// session.
		assertEquals(5, PagedDialog.getState());
		MenuKeys.press(MenuKeys.RIGHT_SOFT);
		MenuKeys.waitMenu(8);
		assertFalse(GameCore.inSession());
		MenuKeys.press(MenuKeys.RIGHT_SOFT);
		MenuKeys.waitMenu(1);
	}
}
