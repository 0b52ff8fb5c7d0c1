import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared drawing of windows, popups, cells, arrows and gauges, and small array helpers.
 */
public class Draw {
  /**
   * A window: a dark title band and header band of 20 px each over a light body.
   */
  public static void window(Graphics g, int x, int y, int w, int h) {
    g.setClip(0, 0, 240, 320);
    g.setColor(16183003);
    g.fillRect(x, y, w, h);
    g.setColor(3098456);
    g.fillRect(x, y, w, 20);
    g.setColor(4796180);
    g.fillRect(x, y + 20, w, 20);
    g.drawRect(x, y, w - 1, h - 1);
  }

  /**
   * A popup 114 px wide: a dark 20 px title band over a light body.
   */
  public static void popup(Graphics g, int x, int y, int h) {
    g.setClip(0, 0, 240, 320);
    g.setColor(16183003);
    g.fillRect(x, y, 114, h);
    g.setColor(4796180);
    g.fillRect(x, y, 114, 20);
    g.drawRect(x, y, 113, h - 1);
  }

  /**
   * A table cell: a label column labelWidth wide, shaded by style (0 light, 1 mid, 2 pale), then
   * the value area, blue when highlighted.
   */
  public static void cell(Graphics g, int x, int y, int w, int h, int labelWidth, int style, boolean highlighted) {
    g.setColor(highlighted ? 8308732 : 16777215);
    g.fillRect(x, y, w, h);
    if (style == 0) {
      g.setColor(14933186);
    } else if (style == 1) {
      g.setColor(13881784);
    } else {
      g.setColor(16183003);
    }
    g.fillRect(x, y, labelWidth, h);
    g.setColor(4796180);
    g.drawRect(x, y, w - 1, h - 1);
  }

  /**
   * A triangle in the box (x, y, w, h) pointing up (1), right (2), down (4) or left (8), filled
   * with color and outlined with edge.
   */
  public static void arrow(Graphics g, int x, int y, int w, int h, int direction, int color, int edge) {
    int[] p;
    if (direction == 1) {
      p = new int[] {x + (w >> 1), y, x, y + h, x + w, y + h};
    } else if (direction == 2) {
      p = new int[] {x + w, y + (h >> 1), x, y, x, y + h};
    } else if (direction == 4) {
      p = new int[] {x + (w >> 1), y + h, x, y, x + w, y};
    } else {
      p = new int[] {x, y + (h >> 1), x + w, y, x + w, y + h};
    }
    g.setColor(color);
    g.fillTriangle(p[0], p[1], p[2], p[3], p[4], p[5]);
    g.setColor(edge);
    g.drawLine(p[0], p[1], p[2], p[3]);
    g.drawLine(p[2], p[3], p[4], p[5]);
    g.drawLine(p[4], p[5], p[0], p[1]);
  }

  /**
   * A bar filled value / max of its width.
   */
  public static void gauge(Graphics g, int x, int y, int w, int h, int back, int fill, int edge, int value, int max) {
    g.setColor(back);
    g.fillRect(x, y, w, h);
    if (max > 0) {
      g.setColor(fill);
      g.fillRect(x, y, w * Math.max(0, Math.min(value, max)) / max, h);
    }
    g.setColor(edge);
    g.drawRect(x, y, w - 1, h - 1);
  }

  /**
   * The item's 16 px icon: cell item.type of the item image strip.
   */
  public static void itemIcon(Graphics g, Item item, int x, int y) {
    drawCell(g, ResourceManager.images[Ui.itemId], item.type, x, y);
  }

  /**
   * The 16 px icon of status effect index, a cell of the status image strip.
   */
  public static void statusIcon(Graphics g, byte index, int x, int y) {
    drawCell(g, ResourceManager.images[Ui.imageIds[2]], index, x, y);
  }

  private static void drawCell(Graphics g, Image strip, int cell, int x, int y) {
    g.setClip(x, y, 16, 16);
    if (strip != null)
      g.drawImage(strip, x - (cell << 4), y, 20);
    g.setClip(0, 0, 240, 320);
  }

  /**
   * Darkens the area towards color. A negative timer is a fade-in from -8 (covered) to 0; a
   * positive one a fade-out from 7 (almost clear) to 1 (almost covered).
   */
  public static void drawFade(Graphics g, int x, int y, int w, int h, int color, int timer) {
    int alpha = timer < 0 ? -timer << 5 : 8 - timer << 5;
    alpha = Math.max(0, Math.min(255, alpha));
    int[] row = new int[w];
    for (int i = w - 1; i >= 0; i--)
      row[i] = alpha << 24 | color & 0xFFFFFF;
    g.setClip(x, y, w, h);
    for (int j = 0; j < h; j++)
      g.drawRGB(row, 0, w, x, y + j, w, 1, true);
  }

  /**
   * The loading bar, value of max, across the lower middle of the screen.
   */
  public static void drawProgress(Graphics g, int value, int max) {
    g.setColor(16777215);
    g.drawRect(40, 200, 160, 8);
    if (max > 0)
      g.fillRect(42, 202, 157 * value / max, 5);
  }

  public static int[] append(int[] values, int value) {
    int n = values == null ? 0 : values.length;
    int[] more = new int[n + 1];
    if (n > 0)
      System.arraycopy(values, 0, more, 0, n);
    more[n] = value;
    return more;
  }

  public static Item[] appendItem(Item[] items, Item item) {
    int n = items == null ? 0 : items.length;
    Item[] more = new Item[n + 1];
    if (n > 0)
      System.arraycopy(items, 0, more, 0, n);
    more[n] = item;
    return more;
  }

  /**
   * The first index in items of the same kind as item (Item.compare), or -1.
   */
  public static int indexOf(Item[] items, Item item) {
    if (items != null) {
      for (int i = 0; i < items.length; i++) {
        if (Item.compare(items[i], item) == 0)
          return i;
      }
    }
    return -1;
  }
}
