/*
 * Plays one audio Player at a time on its own thread. queuePlayer hands over the next Player under
 * lock and wakes that thread, which stops the current Player and starts the new one. terminate
 * sets stopped and wakes the thread, so the loop ends, stops the last Player and drops both
 * references.
 */
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable {
	private boolean stopped = false;

	private Player activePlayer = null;

	private Player pendingPlayer = null;

	private Object lock = new Object();

	public MusicPlayer(Player player) {
		pendingPlayer = player;
		try {
			new Thread(this).start();
		} catch (Exception ignored) {
		}
	}

	public final void queuePlayer(Player player) {
		synchronized (lock) {
			pendingPlayer = player;
			lock.notify();
		}
	}

	/**
	 * Synchronized on this, not on lock. After stopping, it waits 50 ms before returning, so run
	 * starts the next Player at least that long after the stop.
	 */
	public final synchronized void stopPlayer() {
		if (isPlaying()) {
			try {
				activePlayer.stop();
				wait(50L);
			} catch (Exception ignored) {
			}
		}
	}

	public final void terminate() {
		stopped = true;
		queuePlayer(null);
	}

	public final boolean isPlaying() {
		boolean playing = false;
		if (activePlayer != null)
			playing = activePlayer.getState() == Player.STARTED;
		return playing;
	}

	public final void run() {
		while (!stopped) {
			synchronized (lock) {
				if (pendingPlayer != null) {
					stopPlayer();

					activePlayer = pendingPlayer;

					pendingPlayer = null;
					try {
						activePlayer.start();
					} catch (Exception ignored) {
					}
				}

				try {
					// Waits until queuePlayer or terminate calls notify; a terminate that came
					// before the lock was taken has already set stopped and notified no one.
					if (!stopped)
						lock.wait();
				} catch (InterruptedException ignored) {
				}
			}
		}
		stopPlayer();

		activePlayer = null;

		pendingPlayer = null;
	}
}
