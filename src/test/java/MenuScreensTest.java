/*
 * Walks the main menu and each screen it opens before play, reaching the menu with
 * GameDriver.menu(). It checks the cursor, scroll offset, volume and the saved settings record
 * through key presses and frame steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu and the screens it opens before play.
 */
public class MenuScreensTest extends GameDriver {
  @Test
  public void menuMovesWithinItsEntries() throws Exception {
    menu();
    press(UP);
    assertEquals(0, ui.menuIndex);
    // The cursor stops at both ends: UP holds at 0, and six DOWN presses stop at 3.
    press(DOWN, 6);
    assertEquals(3, ui.menuIndex);
  }

  @Test
  public void newGamePlaysBothChaptersFasterWhileFireIsHeldThenPlay() throws Exception {
    menu();
    choose(1);
    until(3);
    frames(8);
    int offset = Ui.scrollOffset;
    frames(2);
    // The intro text moves one step every two frames; holding FIRE makes it five in two frames
    // until FIRE is let go.
    assertEquals(offset + 1, Ui.scrollOffset);
    ui.keyPressed(FIRE);
    frames(2);
    assertEquals(offset + 5, Ui.scrollOffset);
    while (ui.chapterIndex == 0)
      frame();
    ui.keyReleased(FIRE);
    frame();
    assertFalse(ui.fastForward);
    frames(8);
    // The second chapter shows the second scene as its background; SOFT_RIGHT then skips to play.
    assertEquals(ResourceManager.indexOf(ResourceNames.sceneNames[1]), Ui.backgroundId);
    press(SOFT_RIGHT);
    until(-7);
    assertTrue(Ui.loaded);
  }

  @Test
  public void controlsScrollWithinTheirTextAndBackReturns() throws Exception {
    menu();
    choose(3);
    until(1);
    press(DOWN, 3);
    frames(40);
    int end = Ui.textPanel.contentHeight() - Ui.textPanel.viewHeight;
    assertTrue(end > 0);
    assertEquals(end, Ui.scrollOffset);
    press(UP, 3);
    frames(40);
    assertEquals(0, Ui.scrollOffset);
    press(SOFT_RIGHT);
    assertEquals(-6, Ui.state);
  }

  @Test
  public void optionsStoreTheVolumeInRecordOneAcrossARestart() throws Exception {
    menu();
    choose(2);
    until(2);
    // The volume stops at 11, so LEFT 3 leaves 8; FIRE stores it and goes back to the menu.
    press(RIGHT, 14);
    assertEquals(11, Ui.volume);
    press(LEFT, 3);
    press(FIRE);
    assertEquals(-6, Ui.state);
    assertEquals(8, new SaveStore("MonkeyKing").read(1)[0]);
    restart();
    frames(2);
    press(FIRE);
    // The restart reads record 1 again when the sound prompt is left, giving back 8.
    assertEquals(8, Ui.volume);
    until(-5);
    toMenu();
    choose(2);
    until(2);
    press(LEFT, 11);
    press(SOFT_RIGHT);
    // At volume 0, SOFT_RIGHT also stores the volume, and sound is turned off.
    assertFalse(Ui.soundEnabled);
    assertEquals(0, new SaveStore("MonkeyKing").read(1)[0]);
  }

  @Test
  public void aboutScrollsAndBackReturns() throws Exception {
    menu();
    choose(4);
    until(4);
    press(DOWN);
    frames(30);
    assertEquals(Math.max(0, Ui.textPanel.contentHeight() - Ui.textPanel.viewHeight), Ui.scrollOffset);
    press(SOFT_RIGHT);
    assertEquals(-6, Ui.state);
  }
}
