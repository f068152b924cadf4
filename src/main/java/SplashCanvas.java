/*
 * Shows a splash image centred over either a plain fill colour or a GameScreen that draws the
 * background. While the canvas is visible and a screen is set, a thread calls update and repaint
 * about every 50 ms. showNotify starts that thread and hideNotify stops it. Any key press passes
 * this canvas to the midlet's showScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas implements Runnable {

    public int backgroundColor = 0x00FFFFFF;
    public Image splashImage = null;

    private MobilePet midlet = null;
    public GameScreen screen = null;
    public Thread thread = null;


    public SplashCanvas(String filename, MobilePet midlet, boolean fullScreen) {
        setFullScreenMode(fullScreen);
        this.midlet = midlet;

        try {
            // If loading fails, splashImage stays null and paint skips it.
            splashImage = Image.createImage(filename);
        }
        catch (Exception e) {}
    }

    public final void release() {
        splashImage = null;
        midlet = null;

        System.gc();
    }

    public final void paint(Graphics g) {
        if (screen != null) {
            screen.draw(g);
        }
        else {
            g.setColor(backgroundColor);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        if ((splashImage != null)) {
            g.drawImage(splashImage, (getWidth() - splashImage.getWidth()) / 2, (getHeight() - splashImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void keyPressed(int keyCode) {
        midlet.showScreen(this);
    }

    private void startThread() {
        // The thread starts only if screen is already set when the canvas is shown.
        if (thread == null && screen != null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    private void stopThread() {
        thread = null;
    }

    public final void run() {
        while (thread == Thread.currentThread()) {
            if (screen != null) {
                screen.update();
            }
            repaint();
            serviceRepaints();

            try { Thread.sleep(50); }
            catch (Exception e) {}
        }
    }

    public final void showNotify() { startThread(); }
    public final void hideNotify() { stopThread(); }

}
