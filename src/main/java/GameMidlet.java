/*
 * MIDlet entry point: the constructor gets the Display and creates the shared static GameCanvas.
 * startApp shows the canvas, pauseApp forwards to pauseGame, and destroyApp calls exitGame and
 * ignores any exception.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
    static GameCanvas canvas;
    public Display display;
    public boolean active = true;

    public GameMidlet() {
        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
    }

    protected void startApp() throws MIDletStateChangeException {
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.pauseGame();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        try {
            canvas.exitGame();
        } catch (Exception e) {
        }
    }
}
