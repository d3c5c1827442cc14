/*
 * Runs the online ranking upload and download through the game's own code, with Java's http proxy
 * properties steering its requests to loopback. Class setup launches stubs/RankingServer.java as a
 * separate java process; each test then sets http.proxyPort to its own target: that process, a
 * local HttpServer that answers 500, or a freed port that refuses connections. Every test opens
 * the records screen directly and presses the left soft key to start an upload, then polls
 * PagedDialog state or its toast text, so proxyPort must be set before that press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The online ranking through the game's own code, against the stand-in server in stubs/
 * reached through the http proxy properties on loopback.
 */
public class OnlineRankingTest {
	static Process server;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/RankingServer.java", "0").redirectErrorStream(true).start();
		// Only the first output line is read, and error output is merged into it; the port is the
		// text after its last colon, e.g. a line ending ":53211" gives 53211.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		port = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
		System.setProperty("http.proxyHost", "127.0.0.1");
		EmulatorHarness.start();
	}

	@AfterClass
	public static void stop() {
		server.destroy();
	}

	/** The records screen as menu entry 71 opens it; its left key starts the upload. */
	static void uploadFromRecordsScreen() throws Exception {
		// Same screen and state as menu entry 71 would give, without key navigation; -6 is the
		// left soft key, held 100 ms.
		PagedDialog.showLevelRecords();
		GameCore.state = 18;
		EmulatorHarness.key(-6, 100);
	}

	static void waitForState(final int dialogState, long ms) throws Exception {
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return PagedDialog.getState() == dialogState;
			}
		}, ms, "dialog state " + dialogState);
	}

	/** The score of name in the ranking body, -1 if it has no row. */
	static int scoreOf(String name) throws Exception {
		// Body layout: a row count, then per row an int, the UTF name, the score, and an int
		// length followed by that many bytes, skipped here; the first matching row wins.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(Panel.body));
		for (int rows = in.readInt(); rows > 0; rows--) {
			in.readInt();
			String rowName = in.readUTF();
			int score = in.readInt();
			in.skipBytes(in.readInt());
			if (rowName.equals(name))
				return score;
		}
		return -1;
	}

	@Test
	public void uploadedResultAppearsInTheRankings() throws Exception {
		System.setProperty("http.proxyPort", "" + port);
		// levels 1 and 2 won as winLevel keeps them
		GameCore.levelRecords[3] = 100;
		GameCore.levelRecords[4] = 500;
		GameCore.levelRecords[5] = 20;
		GameCore.levelRecords[6] = 9;
		GameCore.levelRecords[7] = 777;
		// The checksum of the records just written, as a won game would keep it with them.
		GameCore.sessionStats[0] = GameCore.recordsChecksum();
		// An empty name makes the upload ask for a login, so the InputForm appears.
		GameCore.playerName = "";
		uploadFromRecordsScreen();
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() {
				return EmulatorHarness.current() instanceof InputForm;
			}
		}, 10000, "login form");
		InputForm form = (InputForm) EmulatorHarness.current();
		((TextField) EmulatorHarness.field(InputForm.class, "nameField")).setString("ann-1");
		((TextField) EmulatorHarness.field(InputForm.class, "passwordField")).setString("pw");
		// Fires the form's OK command as the device would after the user fills both fields.
		form.commandAction((Command) EmulatorHarness.field(form, "okCommand"), form);

		waitForState(6, 30000);
		assertEquals(18, GameCore.state);
		// The name entered as "ann-1" comes back as "ANN-1"; 877 is levelRecords[3] plus
		// levelRecords[7], 100 + 777.
		assertEquals("overall ranking has the upload", 877, scoreOf("ANN-1"));
		// the records go with their CRC-16: the int 500 as the store writes it
		assertEquals(0x3300, Panel.crc16(new byte[] { 0, 0, 1, (byte) 0xF4 }));

		// the right key back to the menu, then level 2 in the rankings menu (16)
		PagedDialog.reset();
		GameCore.state = 6;
		// menuItem is private, so it is called by reflection with id 101, the level 2 ranking,
		// after setting menu state 6.
		Method item = GameCore.class.getDeclaredMethod("menuItem", int.class);
		item.setAccessible(true);
		item.invoke(null, 101);
		waitForState(6, 30000);
		assertEquals(777, scoreOf("ANN-1"));
	}

	@Test
	public void anHttpErrorEndsTheRequestsAsNoConnection() throws Exception {
		// A one-element array so the handler's inner class can count requests.
		final int[] requests = new int[1];
		HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		failing.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				requests[0]++;
				ex.sendResponseHeaders(500, -1);
				ex.close();
			}
		});
		failing.start();
		System.setProperty("http.proxyPort", "" + failing.getAddress().getPort());
		GameCore.playerName = "BOB";
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() throws Exception {
				return EmulatorHarness.field(PagedDialog.class, "toastText") == null;
			}
		}, 10000, "no message shown");
		uploadFromRecordsScreen();
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() throws Exception {
				return EmulatorHarness.field(PagedDialog.class, "toastText") != null;
			}
		}, 40000, "a message");
		failing.stop(0);
		assertEquals(Panel.translate("g9"), EmulatorHarness.field(PagedDialog.class, "toastText"));
		assertEquals("no request after the failed one", 1, requests[0]);
	}

	@Test
	public void noConnectionShowsAMessageAndTheGameGoesOn() throws Exception {
		// Binding then closing leaves a port with no listener, so the proxy connection is refused.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		closed.close();
		GameCore.playerName = "BOB";
		uploadFromRecordsScreen();
		EmulatorHarness.waitFor(new EmulatorHarness.Condition() {
			public boolean met() throws Exception {
				return Panel.translate("g9").equals(EmulatorHarness.field(PagedDialog.class, "toastText"));
			}
		}, 40000, "no connection message");
		assertEquals(18, GameCore.state);
		assertEquals("still the records screen", 5, PagedDialog.getState());
		// The failed connection must not end the game thread.
		assertTrue(GameCanvas.getGameThread().isAlive());
	}
}
