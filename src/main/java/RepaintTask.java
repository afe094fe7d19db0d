/*
 * Timer task whose run asks the static canvas to repaint, doing nothing while no canvas is set.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask implements Drawable2 {
    static Canvas canvas;
    static Timer timer;
    static RepaintTask instance;

    public final void run() {
        if (canvas != null) {
            canvas.repaint();
        }
    }
}
