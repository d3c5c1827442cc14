import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/**
 * The sounds are loaded as players, and a menu key queues its sound on the MusicPlayer
 * only while the sound setting is on.
 */
public class SoundTest {

	static Object started() throws Exception {
		return EmulatorHarness.field(Panel.musicPlayer, "activePlayer");
	}

	@Test
	public void menuKeyQueuesItsSoundOnlyWithSoundOn() throws Exception {
		MenuKeys.start();
		assertEquals(15, GameCore.soundPlayers.size());
		for (int i = 0; i < 15; i++)
			assertNotNull("sound " + i, ResourceLoader.sounds[i]);

		// the first run starts with sound off
		assertEquals(0, GameCore.soundVolume);
		MenuKeys.choose(24);
		MenuKeys.waitMenu(3);
		assertNull(started());
		assertNull(EmulatorHarness.field(Panel.musicPlayer, "pendingPlayer"));

		MenuKeys.choose(26);
		assertEquals(1, GameCore.soundVolume);
		MenuKeys.press(MenuKeys.DOWN);
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() throws Exception {
				return started() != null;
			}
		}, 5000, "a sound started");
		assertSame(ResourceLoader.sounds[11], started());
	}
}
