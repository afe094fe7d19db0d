package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the sound worker with quitWithUrl, or resumes the canvas on a later start.
 */
public class App
extends MIDlet
implements MidletHooks {

 public static App instance;
 private MainCanvas canvas;

 protected void destroyApp(boolean unconditional) {}

 protected void startApp() {

     // Only the first start builds the canvas and timer; a start after pauseApp just resumes the
     // canvas.
     if (instance == null) {
         instance = this;
         canvas = new MainCanvas();

         Display.getDisplay(instance).setCurrent(canvas);
         FrameTask.canvas = canvas;

         if (FrameTask.timer == null)
         FrameTask.timer = new Timer();

         if (FrameTask.frameTask == null)
         FrameTask.frameTask = new FrameTask();

         // The first frame runs at once, then one runs every 80 ms.
         FrameTask.timer.schedule(FrameTask.frameTask, 0, 80);
     } 
     else canvas.resumeCanvas();
 }

 protected void pauseApp() {
     canvas.pauseCanvas();
 }

 /**
  * Stops sound, then always calls notifyDestroyed; a null url skips the platform request.
  */
 public static void quitWithUrl(String url) {
     if (instance != null) {
     SoundPlayer.stop2();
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
