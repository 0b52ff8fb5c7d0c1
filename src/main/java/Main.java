import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Builds the canvas, shows it and starts the thread whose run() is the frame loop.
 */
public class Main extends MIDlet {
  private Ui canvas;

  protected void startApp() {
    if (canvas == null) {
      canvas = new Ui(this, Display.getDisplay(this));
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(canvas).start();
    }
  }

  protected void pauseApp() {}

  /**
   * Ends the MIDlet. The canvas calls this once its loop has stopped.
   */
  public void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }
}
