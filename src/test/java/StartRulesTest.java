/*
 * Checks the rules behind the screens before play, without driving the whole game: key codes
 * mapped to game keys, record store reads and writes, text panel wrapping and paging, and clamped
 * scrolling.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the screens before play rest on: key mapping, the record store, text wrapping and
 * scrolling limits.
 */
public class StartRulesTest extends GameDriver {
  @BeforeClass
  public static void start() throws Exception {
    boot();
  }

  @Test
  public void keysMapToGameKeys() {
    int[] codes = {'2', '4', '6', '8', '5', '7', UP, LEFT, RIGHT, DOWN, FIRE, SOFT_LEFT, SOFT_RIGHT, '1', '#'};
    // Digit keys and device keys map to the same game keys; unmapped codes such as '1' and '#'
    // give -1.
    int[] keys = {2, 4, 6, 8, 5, 7, 2, 4, 6, 8, 5, 10, 11, -1, -1};
    for (int i = 0; i < codes.length; i++)
      assertEquals("code " + codes[i], keys[i], KeyMap.map(codes[i]));
  }

  @Test
  public void recordStoreReadsAbsentRecordsAsNullAndWritesPastTheEnd() {
    SaveStore store = new SaveStore("RulesTest");
    assertNull(store.read(4));
    store.write(4, new byte[] {7, 8});
    assertArrayEquals(new byte[] {7, 8}, store.read(4));
    // The records added before 4 to reach it hold nothing.
    assertNull(store.read(2));
    store.write(4, new byte[] {9});
    assertArrayEquals(new byte[] {9}, store.read(4));
  }

  @Test
  public void textWrapsAtTheViewWidthAndBreaksLinesAndPages() {
    TextPanel panel = new TextPanel();
    Font font = Font.getDefaultFont();
    panel.setFont(font);
    // The view is four letters wide, so eight letters wrap onto two lines.
    panel.setSize(font.stringWidth("ABCD"), 100);
    panel.setText("ABCDEFGH%n%I%p%J%c1%KLMNO%c%");
    // ABCD / EFGH / I, then page 2: JKLM / NO
    assertEquals(5 * panel.lineHeight(), panel.contentHeight());
    assertEquals(2, panel.pageCount());
    panel.setName(0, "XY");
    // Name 0 is replaced twice, giving XYXYZ: five letters, which wrap onto two lines.
    panel.setText("%0%%0%Z");
    assertEquals(2 * panel.lineHeight(), panel.contentHeight());
  }

  @Test
  public void scrollingStopsAtBothEndsOfTheText() {
    // A 40-pixel view over five lines leaves room to scroll.
    Ui.textPanel.setSize(100, 40);
    Ui.textPanel.setText("1%n%2%n%3%n%4%n%5");
    Ui.resetScroll();
    Ui.scroll(false);
    for (int i = 0; i < 100; i++)
      Ui.updateScroll();
    assertEquals(Ui.textPanel.contentHeight() - 40, Ui.scrollOffset);
    // Two scroll-up calls and the updates after them bring the offset back to 0, and it does not
    // go below 0.
    Ui.scroll(true);
    Ui.scroll(true);
    for (int i = 0; i < 100; i++)
      Ui.updateScroll();
    assertEquals(0, Ui.scrollOffset);
  }
}
