import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/*
 * Main MIDlet class - application entry point.
 * Manages the lifecycle of the app and all screen transitions.
 */
public class GameMidlet extends MIDlet {

    // gamecanvas (the main game screen)
    public GameCanvas gameScreen;

    // loading screen
    public LoadingCanvas loadingCanvas;

    // singleton instance
    public static GameMidlet instance;

    /**
     * The static instance is set here so other classes can reach the MIDlet before startApp runs;
     * exitApp relies on it being non-null.
     */
    public GameMidlet() {
        instance = this;
    }

    // app startup - show loading screen then game
    public void startApp() {
        boolean firstRun = false;

        // startApp can be called again after a pause; loading runs only the first time, and later
        // calls just reshow the existing game screen with firstRun false.
        if (gameScreen == null) {
            loadingCanvas = new LoadingCanvas();
            Display.getDisplay(this).setCurrent(loadingCanvas);

            // blocks until loading finishes
            firstRun = loadingCanvas.runLoad();
        }

        showGameScreen(firstRun);
    }

    public final void showForm(InputForm form) {
        if (form != null) {
            Display.getDisplay(this).setCurrent(form);
            return;
        }
    }

    public final void showGameScreen(boolean firstRun) {
        if (gameScreen == null) {
            // The firstRun flag only matters on first creation; later calls reuse the existing
            // canvas and ignore it.
            gameScreen = new GameCanvas(firstRun);
        }
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public final void showDisplayable(Object displayable) {
        Display.getDisplay(this).setCurrent((Displayable) displayable);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Clears the instance after notifyDestroyed, so any later call through GameMidlet.instance
     * throws a NullPointerException.
     */
    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
