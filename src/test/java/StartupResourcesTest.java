/*
 * Starts the game in the emulator and checks that start-up filled every resource bank and table,
 * that the title gives way to a main menu whose labels come from the string table, and that bank
 * lookups fail with null, zero, -1 or an IOException rather than other errors. Both tests call
 * EmulatorHarness.start first, so every later check reads the state that start-up left in static
 * fields of ResourceLoader, Panel and GameCore.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/**
 * Start-up loads every bank with no entry missing, and the main menu's labels come from
 * the string table.
 */
public class StartupResourcesTest {

	@Test
	public void loadsEveryBankAndShowsTheMainMenuFromTheStringTable() throws Exception {
		EmulatorHarness.start();
		// Every slot of the sprite array must be filled, however many the array holds.
		for (int i = 0; i < ResourceLoader.sprites.length; i++)
			assertNotNull("sprite sheet " + i, ResourceLoader.sprites[i]);
		assertNotNull("title", ResourceLoader.title);
		assertNotNull("hud background", ResourceLoader.background);
		assertNotNull("font 0", ResourceLoader.bitmapFonts[0]);
		assertNotNull("font 1", ResourceLoader.bitmapFonts[1]);
		assertEquals(15, ResourceLoader.sounds.length);
		// These two arrays are read by name through EmulatorHarness.field rather than as plain
		// fields.
		Object[] unitSheets = (Object[]) EmulatorHarness.field(ResourceLoader.class, "unitSprites");
		Object[] tiles = (Object[]) EmulatorHarness.field(ResourceLoader.class, "tileSprites");
		for (int i = 0; i < 3; i++)
			assertNotNull("unit sheet " + i, unitSheets[i]);
		assertNotNull("tile sheet 0", tiles[0]);
		assertNotNull("tile sheet 1", tiles[1]);
		// the last table that loadConfig reads, so none before it failed
		assertEquals(42, Panel.slotLayout.length);
		// Sixteen levels share eleven tile tables, so n % 11 sends levels 11..15 back to t0..t4
		// (level 13 checks t2); tile art is checked for the first 11 levels and unit art for the
		// first 8.
		for (int n = 0; n < 16; n++) {
			assertNotNull("level " + n, ResourceLoader.levelBank.openNamed("m" + n));
			assertTrue("tiles " + (n % 11), ResourceLoader.dataBank.sizeOf("t" + (n % 11)) > 0);
			if (n < 11)
				assertNotNull("tile art " + n, ResourceLoader.graphics3.openNamed("mt" + n));
			if (n < 8)
				assertNotNull("unit art " + n, ResourceLoader.graphics2.openNamed("ut" + n));
		}
		assertFalse("settings and records read", GameCore.hasError);

		// A first start shows the title; any key opens the main menu.
		assertEquals(17, GameCore.state);
		// Key -5 leaves the title; the wait needs both state 6 and a menu that has stopped
		// sliding, so the labels are read only from a still menu.
		EmulatorHarness.key(-5, 100);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return GameCore.state == 6 && !Panel.isMenuSliding();
			}
		}, 5000, "main menu");
		assertEquals(1, Panel.getMenuLevel());
		// The last two entries are left out; every other label must be its translated text plus
		// one trailing space, and a translation equal to its key counts as missing from the table.
		for (int i = 0; i < Panel.menuItems.length - 2; i++) {
			String key = "m" + Panel.menuItems[i];
			assertFalse(key + " is in the string table", key.equals(Panel.translate(key)));
			assertEquals(Panel.translate(key) + " ", Panel.menuLabels[i]);
		}
		// every entry of every list menu has a label
		for (int level = 1; level <= 16; level++) {
			// Each list menu 1..16 is loaded in turn and every label must hold more than spaces;
			// the test then goes back to level 1, the main menu it found.
			Panel.setMenuLevel(level, false);
			for (int i = 0; i < Panel.menuLabels.length; i++)
				assertTrue("menu " + level + " entry " + Panel.menuItems[i], Panel.menuLabels[i].trim().length() > 0);
		}
		Panel.setMenuLevel(1, false);
	}

	@Test
	public void bankEntriesAreFoundByNameOrFailCleanly() throws Exception {
		EmulatorHarness.start();
		Panel bank = ResourceLoader.dataBank;
		// A name the bank lacks gives null, size 0 and index -1 instead of an exception.
		assertNull(bank.openNamed("no such entry"));
		assertEquals(0, bank.sizeOf("no such entry"));
		assertEquals(-1, bank.indexOf("no such entry"));
		// The size by index and by name must agree, and readBytes must return exactly that many
		// bytes from the opened entry.
		int i = bank.indexOf("cd");
		assertEquals(bank.sizeAt(i), bank.sizeOf("cd"));
		assertEquals(bank.sizeAt(i), ResourceLoader.readBytes(bank.openAt(i), bank.sizeAt(i)).length);
		// Reaching the next line means openAt(-1) threw nothing, which fails the test; only an
		// IOException is accepted.
		try {
			bank.openAt(-1);
			throw new AssertionError("openAt(-1) must fail with an IOException");
		} catch (IOException expected) {
		}
		// an unknown language code falls back to English
		Panel.setLanguage("xx");
		// After the unknown code the selected language must be English, and m20 must still
		// translate to something other than its key.
		assertEquals("en", Panel.languages[Panel.language]);
		assertFalse("m20".equals(Panel.translate("m20")));
	}
}
