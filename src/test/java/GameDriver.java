import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game as the README does, with MIDlet Main inside MicroEmulator's headless runtime,
 * then stops the frame loop so that tests step frames themselves: frame() is one pass of the
 * loop, and keys go in through the canvas as key codes.
 */
public class GameDriver {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  public static Main main;

  public static Ui ui;

  private static Graphics graphics;

  public static Ui boot() throws InterruptedException {
    if (ui != null)
      return ui;
    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "Main"});
    main = (Main) MIDletBridge.getCurrentMIDlet();
    while (!(Display.getDisplay(main).getCurrent() instanceof Ui))
      Thread.sleep(10);
    ui = (Ui) Display.getDisplay(main).getCurrent();
    ui.running = false;
    // run() ends by destroying the MIDlet, after which the emulator's launcher is current again.
    while (MIDletBridge.getCurrentMIDlet() == main)
      Thread.sleep(10);
    graphics = Image.createImage(240, 320).getGraphics();
    return ui;
  }

  public static void frame() {
    ui.paint(graphics);
  }

  public static void frames(int n) {
    for (int i = 0; i < n; i++)
      frame();
  }

  /** Presses and releases a key, a frame each. */
  public static void press(int code) {
    ui.keyPressed(code);
    frame();
    ui.keyReleased(code);
    frame();
  }

  public static void press(int code, int times) {
    for (int i = 0; i < times; i++)
      press(code);
  }

  /** Steps frames until the state is reached, at most 2000. */
  public static void until(int state) {
    for (int i = 0; i < 2000 && Ui.state != state; i++)
      frame();
    if (Ui.state != state)
      throw new AssertionError("state " + Ui.state + " instead of " + state);
  }

  /** From the start: logos, the sound prompt answered yes, loading, the title. */
  public static void toTitle() throws InterruptedException {
    boot();
    until(-3);
    frames(2);
    press(FIRE);
    until(-5);
  }

  /**
   * The program's start sequence once more, from the logos, on the same record store: the
   * settings are read again when the sound prompt is left.
   */
  public static void restart() {
    Ui.nextState = -2;
    until(-3);
  }

  /** The main menu, from wherever the game is. */
  public static void menu() throws InterruptedException {
    if (ui == null) {
      toTitle();
    } else {
      Ui.nextState = -5;
      until(-5);
    }
    toMenu();
  }

  /** Moves the main-menu cursor to item (0 load, 1 new game, 2 options, 3 controls, 4 about) and selects it. */
  public static void choose(int item) {
    press(UP, 4);
    press(DOWN, item - ui.noRecords);
    press(FIRE);
  }

  /** From the title to the main menu, fully unfolded. */
  public static void toMenu() {
    press(DOWN);
    until(-6);
    while (ui.menuPhase != 2)
      frame();
  }

  /**
   * A fresh game from wherever the game is: back to the title, the main menu, new game, the intro
   * skipped.
   */
  public static GameCanvas newGame() throws InterruptedException {
    menu();
    choose(1);
    until(3);
    frames(10);
    press(SOFT_RIGHT);
    until(-7);
    frames(2);
    return Ui.gameScreen;
  }

  /** A private field of an object, or a static one of a class given as owner. */
  public static Object field(Object owner, String name) throws Exception {
    Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner instanceof Class ? null : owner);
  }

  /** Walks the hero onto a spot and selects it. */
  public static void visit(int x, int y) {
    GameCanvas game = Ui.gameScreen;
    game.heroX = x;
    game.heroY = y;
    press(FIRE);
  }
}
