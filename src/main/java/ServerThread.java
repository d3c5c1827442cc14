/*
 * Runs one of two background jobs. Mode -1, set by the int constructor, opens an HTTP POST
 * connection and its output stream and stores both in Panel; any other mode shuts the game down.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerThread extends Thread {
	public int mode;

	/**
	 * The loop is stopped and the game thread joined before any resource is released, so no frame
	 * runs while sprites are being freed. The app exits last.
	 */
	public void shutdown() {
		GameCanvas.setRunning(false);
		try {
			Panel.stopAll();
			GameCanvas.getGameThread().join();
		} catch (InterruptedException ignored) {
		}

		ResourceLoader.releaseTitle();

		ResourceLoader.releaseSprites();

		Panel.releaseResources();

		System.gc();

		GameMidlet.exitApp();
	}

	public ServerThread() {
	}

	// Any argument selects the connection task instead of shutdown
	public ServerThread(int mode) {
		this.mode = -1;
	}

	public final void openConnection() {
		try {
			Panel
					.setConnection((HttpConnection) Connector
							.open("http://play.vendor.example:80/GameServer"));
			Panel.getConnection().setRequestMethod(
					"POST");
			Panel.getConnection().setRequestProperty(
					"Connection", "close");
			Panel.getConnection().setRequestProperty(
					"Accept", "application/octet-stream");
			// request properties go before the output stream: once it is open they are refused
			Panel.getConnection().setRequestProperty("Content-Length", "" + Panel.requestBuffer.getDataLength());
			Panel.setOutputStream(Panel.getConnection().openOutputStream());
		} catch (Exception ignored) {
			// On failure, the connection is closed if it was opened and then set to null, leaving
			// Panel with no connection.
			try {
				Panel.getConnection().close();
			} catch (Exception notOpen) {
			}
			Panel.setConnection(null);
		}
	}

	public void run() {
		if (mode != -1) {
			shutdown();
			return;
		}

		openConnection();
	}
}
