import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Loading screen shown on app start.
 *
 * renders a progress bar and the game logo.
 * loadAll() runs on the calling thread while this canvas
 * is visible, then control transitions to the game canvas.
 */
public final class LoadingCanvas extends Canvas {

    private int progress;
    private Image logo;

    public LoadingCanvas() {
        try {
            loadLogo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLogo() throws Exception {
        setFullScreenMode(true);
        progress = 0;
        logo = Image.createImage("/res/logo.png");
    }

    public final synchronized void paint(Graphics g) {
        int screenW = getWidth();
        int screenH = getHeight();

        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);

        if (logo != null) {
            // Logo placement assumes a 176x208 screen, not the measured size, and sits 10px above
            // center.
            int logoX = (176 - logo.getWidth()) / 2;
            int logoY = (208 - logo.getHeight()) / 2 - 10;
            g.drawImage(logo, logoX, logoY, 0);
        }

        // draw progress bar (166px wide, 3px tall)
        g.setColor(16696064);
        // Bar width scales with progress: 50% gives 83px of the 166px maximum, at y 202.
        g.fillRect(5, 202, (166 * progress) / 100, 3);
    }

    private void refresh() {
        repaint();
        // serviceRepaints forces the paint now, because loading blocks this thread and a queued
        // repaint would otherwise wait until loading ends.
        serviceRepaints();
    }

    public final void setProgress(int percent) {
        progress = percent;
        refresh();
    }

    /*
     * loads all resources synchronously on the calling thread.
     * the progress bar animates as each section loads.
     *
     * returns the result of Panel.loadState().
     */
    public final boolean runLoad() {
        setProgress(0);

        boolean firstRun;
        // Order matters: resources load first, then Panel static setup, then saved state, whose
        // result decides the game canvas flag.
        ResourceLoader.loadAll();
        Panel.initStatic();
        firstRun = Panel.loadState();

        setProgress(100);
        // The logo is dropped after loading to free memory for the game.
        logo = null;
        System.gc();

        return firstRun;
    }
}
