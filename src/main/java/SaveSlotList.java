import javax.microedition.lcdui.Font;

/**
 * The list behind Ui.list: rows of one or more text lines with a key each, a selected row and the
 * first visible row. Each line's text is registered with TextRenderer, which draws it by id.
 */
public class SaveSlotList {
  /** One row: its key and the text ids of its lines. */
  public static class Entry {
    public int key;

    public int[] textIds;
  }

  public Entry[] entries = new Entry[8];

  public int size;

  public int selected;

  public int top;

  public int visibleRows;

  public int width;

  public int height;

  private int rowHeight;

  private int gap;

  private int lines;

  /**
   * Lays out a list width x height whose rows are rowHeight tall with gap between them and hold
   * lines text lines. The font and the text width are kept by the callers, who pass them to
   * TextRenderer; the list only counts rows.
   */
  public void setup(int width, int height, Font font, int textWidth, int rowHeight, int gap, int lines) {
    this.rowHeight = rowHeight;
    this.gap = gap;
    this.lines = lines;
    resize(width, height);
    clear();
  }

  public void resize(int width, int height) {
    this.width = width;
    this.height = height;
    visibleRows = Math.max(1, height / (rowHeight + gap));
  }

  /**
   * Empties the list and the text registry, and puts the cursor back on the first row.
   */
  public void clear() {
    size = 0;
    selected = 0;
    top = 0;
    TextRenderer.clear();
  }

  public void add(int key, String[] labels, int[] widths) {
    Entry entry = new Entry();
    entry.key = key;
    entry.textIds = new int[lines];
    for (int i = 0; i < lines; i++)
      entry.textIds[i] = addText(labels[i], widths[i]);
    if (size == entries.length) {
      Entry[] more = new Entry[size * 2];
      System.arraycopy(entries, 0, more, 0, size);
      entries = more;
    }
    entries[size++] = entry;
  }

  public int addText(String text, int width) {
    return TextRenderer.register(text);
  }

  public void remove(int index) {
    System.arraycopy(entries, index + 1, entries, index, size - index - 1);
    entries[--size] = null;
    if (selected >= size)
      selected = Math.max(0, size - 1);
    top = Math.max(0, Math.min(top, size - visibleRows));
  }

  /**
   * Key 2 moves the cursor up a row and key 8 down, scrolling so it stays visible.
   */
  public void move(int key) {
    if (key == 2 && selected > 0) {
      selected--;
      if (selected < top)
        top = selected;
    } else if (key == 8 && selected < size - 1) {
      selected++;
      if (selected >= top + visibleRows)
        top = selected - visibleRows + 1;
    }
  }
}
