import javax.microedition.lcdui.Graphics;

/**
 * Texts registered by the lists, drawn by id inside a box. A selected text wider than its box
 * scrolls sideways so all of it can be read.
 */
public class TextRenderer {
  private static String[] texts = new String[16];

  private static int count;

  public static int register(String text) {
    if (count == texts.length) {
      String[] more = new String[count * 2];
      System.arraycopy(texts, 0, more, 0, count);
      texts = more;
    }
    texts[count] = text;
    return count++;
  }

  public static void clear() {
    count = 0;
  }

  /**
   * Draws text id in the box (x, y, width, height) in the current colour. The anchor aligns it:
   * HCENTER (17) centres it, RIGHT (24) aligns it right, anything else to the left.
   */
  public static void draw(Graphics g, int id, int x, int y, int width, int height, int anchor, boolean selected) {
    String text = texts[id];
    if (text == null)
      return;
    int textWidth = g.getFont().stringWidth(text);
    g.setClip(x, y, width, height);
    if (textWidth > width) {
      int shift = 0;
      if (selected) {
        int over = textWidth - width;
        shift = Math.min(over, Ui.frameTick % (over + 20));
      }
      g.drawString(text, x - shift, y, 20);
    } else if ((anchor & Graphics.HCENTER) != 0) {
      g.drawString(text, x + (width >> 1), y, 17);
    } else if ((anchor & Graphics.RIGHT) != 0) {
      g.drawString(text, x + width, y, 24);
    } else {
      g.drawString(text, x, y, 20);
    }
  }
}
