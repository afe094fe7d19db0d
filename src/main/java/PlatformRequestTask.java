
/**
 * Runnable wrapper for Buffers.openUrl; any Throwable it raises is discarded.
 */
public final class PlatformRequestTask
implements Runnable {

private String url;

public PlatformRequestTask(Buffers mainCanvas, String url) {
  this.url = url;
}

public final void run() {
  try {
      Buffers.openUrl(url);
  } catch (Throwable ex) { }
}

}
