import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a view width. Markers in the text: %n% starts a new line, %p% a new page (a page
 * also ends where it fills the view height), and %c1% ... %c% draws a span in red. %0%, %1% and so
 * on are replaced by the names given to setName.
 */
public class TextPanel {
  public int viewWidth;

  public int viewHeight;

  private Font font = Font.getDefaultFont();

  private int color;

  private String text;

  private String[] names = new String[2];

  private String[] lines = new String[8];

  private int lineCount;

  private int[] pageStarts = new int[4];

  private int pages;

  public void setFont(Font font) {
    this.font = font;
    layout();
  }

  public void setColor(int color) {
    this.color = color;
  }

  public void setSize(int width, int height) {
    this.viewWidth = width;
    this.viewHeight = height;
    layout();
  }

  public void setName(int index, String name) {
    if (index >= names.length) {
      String[] more = new String[index + 1];
      System.arraycopy(names, 0, more, 0, names.length);
      names = more;
    }
    names[index] = name;
  }

  public void setText(String text) {
    this.text = text;
    layout();
  }

  public void reset() {
    text = null;
    layout();
  }

  public int lineHeight() {
    return Math.max(Ui.rowHeight, font.getHeight() + 2);
  }

  public int contentHeight() {
    return lineCount * lineHeight();
  }

  public int pageCount() {
    return pages;
  }

  public void draw(Graphics g, int x, int y) {
    drawLines(g, x, y, 0, lineCount, 20);
  }

  /**
   * Draws one page: the lines between two %p% markers, at most a view height of them.
   */
  public void drawPage(Graphics g, int x, int y, int page) {
    if (page >= pages)
      return;
    int end = page + 1 < pages ? pageStarts[page + 1] : lineCount;
    drawLines(g, x, y, pageStarts[page], end, 20);
  }

  /**
   * Draws page 0 or a later one inside the view at (x, y). The anchor places the lines: HCENTER
   * (1) centres each line, RIGHT (8) aligns it right, VCENTER (2) centres the block. clip limits the
   * drawing to the view.
   */
  public void drawAligned(Graphics g, int x, int y, int anchor, int page, boolean clip) {
    if (clip)
      g.setClip(x, y, viewWidth, viewHeight);
    if (page >= pages)
      return;
    int start = pageStarts[page];
    int end = page + 1 < pages ? pageStarts[page + 1] : lineCount;
    int top = y;
    if ((anchor & Graphics.VCENTER) != 0)
      top += viewHeight - (end - start) * lineHeight() >> 1;
    int left = x;
    if ((anchor & Graphics.HCENTER) != 0) {
      left += viewWidth >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      left += viewWidth;
    }
    drawLines(g, left, top, start, end, anchor & (Graphics.HCENTER | Graphics.RIGHT));
  }

  private void drawLines(Graphics g, int x, int y, int start, int end, int align) {
    g.setFont(font);
    int h = lineHeight();
    int dy = h - font.getHeight() >> 1;
    for (int i = start; i < end; i++) {
      String line = lines[i];
      int lx = x;
      if ((align & Graphics.HCENTER) != 0) {
        lx -= plainWidth(line) >> 1;
      } else if ((align & Graphics.RIGHT) != 0) {
        lx -= plainWidth(line);
      }
      int ly = y + (i - start) * h + dy;
      int c = color;
      int k = 0;
      while (k < line.length()) {
        if (line.startsWith("%c1%", k)) {
          c = 16711680;
          k += 4;
        } else if (line.startsWith("%c%", k)) {
          c = color;
          k += 3;
        } else {
          char ch = line.charAt(k++);
          g.setColor(c);
          g.drawChar(ch, lx, ly, 20);
          lx += font.charWidth(ch);
        }
      }
    }
  }

  private int plainWidth(String line) {
    int w = 0;
    int k = 0;
    while (k < line.length()) {
      if (line.startsWith("%c1%", k)) {
        k += 4;
      } else if (line.startsWith("%c%", k)) {
        k += 3;
      } else {
        w += font.charWidth(line.charAt(k++));
      }
    }
    return w;
  }

  /**
   * Splits the text into lines no wider than viewWidth, breaking between characters, and notes
   * where each page begins. A colour span open at a break carries on into the next line.
   */
  private void layout() {
    lineCount = 0;
    pages = 1;
    pageStarts[0] = 0;
    if (text == null)
      return;
    String s = substitute(text);
    StringBuffer line = new StringBuffer();
    int width = 0;
    boolean red = false;
    boolean newPage = false;
    int i = 0;
    while (i < s.length()) {
      if (s.startsWith("%n%", i) || s.startsWith("%p%", i)) {
        if (s.charAt(i + 1) == 'n' || line.length() > 0)
          newPage = addLine(line.toString(), newPage);
        if (s.charAt(i + 1) == 'p')
          newPage = true;
        line = new StringBuffer(red ? "%c1%" : "");
        width = 0;
        i += 3;
      } else if (s.startsWith("%c1%", i)) {
        red = true;
        line.append("%c1%");
        i += 4;
      } else if (s.startsWith("%c%", i)) {
        red = false;
        line.append("%c%");
        i += 3;
      } else {
        int w = font.charWidth(s.charAt(i));
        if (width > 0 && width + w > viewWidth) {
          newPage = addLine(line.toString(), newPage);
          line = new StringBuffer(red ? "%c1%" : "");
          width = 0;
        }
        line.append(s.charAt(i++));
        width += w;
      }
    }
    if (width > 0)
      addLine(line.toString(), newPage);
  }

  private boolean addLine(String line, boolean newPage) {
    int perPage = viewHeight / lineHeight();
    if ((newPage || perPage > 0 && lineCount - pageStarts[pages - 1] >= perPage) && lineCount > 0) {
      if (pages == pageStarts.length) {
        int[] more = new int[pages * 2];
        System.arraycopy(pageStarts, 0, more, 0, pages);
        pageStarts = more;
      }
      pageStarts[pages++] = lineCount;
    }
    if (lineCount == lines.length) {
      String[] more = new String[lineCount * 2];
      System.arraycopy(lines, 0, more, 0, lineCount);
      lines = more;
    }
    lines[lineCount++] = line;
    return false;
  }

  private String substitute(String s) {
    for (int n = names.length - 1; n >= 0; n--) {
      if (names[n] == null)
        continue;
      String token = "%" + n + "%";
      int at = s.indexOf(token);
      while (at >= 0) {
        s = s.substring(0, at) + names[n] + s.substring(at + token.length());
        at = s.indexOf(token, at + names[n].length());
      }
    }
    return s;
  }
}
