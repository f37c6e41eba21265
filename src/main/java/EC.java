import com.joybits.demomaker.runtime.midp20.DemoMessage;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. The single game canvas is kept in a static field so a restart after pause
 * reuses it instead of creating a second canvas and thread.
 */
public class EC extends MIDlet {
    static GameCanvas canvas = null;
    
    public void startApp() {
        DemoMessage.startApp(this);
        // Only the first start builds the canvas and its thread; later calls after pauseApp just
        // resume it.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.startThread();
            canvas.showNotify();
            Display.getDisplay(this).setCurrent(canvas);
        } else
            canvas.showNotify();

    }

    public void pauseApp() {
        if (canvas != null)
            canvas.hideNotify();
    }

    public synchronized void destroyApp(boolean unconditional) {
        // The stop flag is raised before sound and thread are torn down, so the loop sees the
        // request while they still exist.
        stopGame();
        if (canvas != null) {
            if (GameCanvas.sound != null) {
                GameCanvas.sound.stop();
            }
            GameCanvas.clearThread();
        }
        DemoMessage.notifyDestroyed();
    }
    
    public static void stopGame() {
        GameCanvas.stopRequested = true;
    }
}
