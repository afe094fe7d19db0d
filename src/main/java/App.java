import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The first start builds the canvas and its repaint timer, a later start resumes the canvas;
 * quitWithUrl stops sound and leaves.
 */
public class App
extends MIDlet
implements Drawable2 {

 public static App instance;
 private Buffers canvas;

 protected void destroyApp(boolean unconditional) {}

 protected void startApp() {

     // Only the first start builds the canvas and timer; a start after pauseApp just resumes the
     // canvas.
     if (instance == null) {
         instance = this;
         canvas = new Buffers();

         Display.getDisplay(instance).setCurrent(canvas);
         RepaintTask.canvas = canvas;

         if (RepaintTask.timer == null)
         RepaintTask.timer = new Timer();

         if (RepaintTask.instance == null)
         RepaintTask.instance = new RepaintTask();

         // The first frame runs at once, then one runs every 80 ms.
         RepaintTask.timer.schedule(RepaintTask.instance, 0, 80);
     } 
     else canvas.resumeGame();
 }

 protected void pauseApp() {
     canvas.pauseGame();
 }

 /** Leaves the MIDlet without a platform request. */
 public static void exit() {
     quitWithUrl(null);
 }

 /**
  * Stops sound, then always calls notifyDestroyed; a null url skips the platform request.
  */
 public static void quitWithUrl(String url) {
     if (instance != null) {
     InputHandler.shutdown();
     try {
     instance.destroyApp(true);
     if (url != null)  instance.platformRequest(url);
     } catch (Exception e) {
     } finally {
     instance.notifyDestroyed();
     } instance = null;
     }
 }

}
