/*
 * Repaints the shared canvas on every timer tick, doing nothing until the static canvas field has
 * been set.
 */

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class FrameTask extends TimerTask implements MidletHooks
{
    static Canvas canvas;
    static Timer timer;
    static FrameTask instance;
    
    public final void run()
    {
        if (FrameTask.canvas != null) {
            FrameTask.canvas.repaint();
        }
    }
}
