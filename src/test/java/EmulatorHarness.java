import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs GameMidlet in MicroEmulator in this JVM, headless, on the 176x208 device. MicroEmulator state
 * is static, so the MIDlet starts once per JVM (surefire forks one JVM per test class).
 */
public final class EmulatorHarness {
	public static final String DEVICE = "devices/tactics176x208/device.xml";

	public interface Condition {
		boolean met() throws Exception;
	}

	private static Thread starter;

	/**
	 * Starts Headless.main on a new thread and returns at once. startApp runs on that thread and
	 * does not return before loading ends.
	 */
	public static synchronized Thread startAsync() {
		if (starter == null) {
			starter = new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--usesystemclassloader",
							"--device", DEVICE, "GameMidlet" });
				}
			}, "emulator-start");
			starter.start();
		}
		return starter;
	}

	/** Starts the MIDlet and waits until the game screen is current. */
	public static void start() throws Exception {
		startAsync().join(120000);
		waitFor(new Condition() {
			public boolean met() {
				return GameMidlet.instance != null
						&& GameMidlet.instance.gameScreen != null
						&& current() == GameMidlet.instance.gameScreen;
			}
		}, 30000, "game screen shown");
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The current Displayable; Display.setCurrent takes effect later on the event thread. */
	public static Object current() {
		return MIDletBridge.getMIDletAccess() == null
				|| display() == null ? null : display().getCurrent();
	}

	public static void waitFor(Condition c, long timeoutMs, String what)
			throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!c.met()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for: " + what);
			Thread.sleep(5);
		}
	}

	/**
	 * Presses a key for holdMs. GameCanvas keeps only the held key and any release clears it, so
	 * the hold must span a frame of the game loop (30 ms) for the key to be seen.
	 */
	public static void key(int keyCode, long holdMs) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(holdMs);
		display().keyReleased(keyCode);
	}

	/** Presses a device button (e.g. ButtonName.SOFT1) the way the emulator's keyboard does. */
	public static void button(ButtonName name, long holdMs)
			throws InterruptedException {
		J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice()
				.getInputMethod();
		J2SEButton b = J2SEDeviceButtonsHelper.getButton(name);
		im.buttonPressed(b, '\0');
		Thread.sleep(holdMs);
		im.buttonReleased(b, '\0');
	}

	/** Reads a field of any access; pass a Class for a static field. */
	public static Object field(Object owner, String name) throws Exception {
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}
}
