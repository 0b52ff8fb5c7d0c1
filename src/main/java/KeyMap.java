import javax.microedition.lcdui.Canvas;

/**
 * Turns device key codes into game keys: 2 up, 4 left, 6 right, 8 down, 5 select, 7 skill, 10 the
 * left soft key and 11 the right one. Digits and the direction keys both work; -1 means none.
 */
public class KeyMap {
  public static int map(int keyCode) {
    switch (keyCode) {
      case Canvas.KEY_NUM2:
      case -1:
        return 2;
      case Canvas.KEY_NUM4:
      case -3:
        return 4;
      case Canvas.KEY_NUM6:
      case -4:
        return 6;
      case Canvas.KEY_NUM8:
      case -2:
        return 8;
      case Canvas.KEY_NUM5:
      case -5:
        return 5;
      case Canvas.KEY_NUM7:
        return 7;
      case -6:
        return 10;
      case -7:
        return 11;
      default:
        return -1;
    }
  }
}
