import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start of the program and quitting it, each in this JVM's one run of the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameDriver {
  @Test
  public void a_startShowsLogosThenSoundPromptLoadingTitleAndMenu() throws Exception {
    boot();
    frame();
    assertEquals(-2, Ui.state);
    assertNotNull(ResourceManager.images[Ui.backgroundId]);
    frames(29);
    assertEquals(-2, Ui.state);
    // Logo2 has no image, so the run ends there.
    until(-3);
    frames(2);
    press(RIGHT);
    assertFalse(Ui.soundEnabled);
    press(LEFT);
    assertTrue(Ui.soundEnabled);
    press(RIGHT);
    press(FIRE);
    assertEquals(-4, Ui.state);
    // Answering no stores volume 0 in record 1.
    assertEquals(0, new SaveStore("MonkeyKing").read(1)[0]);
    int loaded = ui.loadIndex;
    frames(3);
    assertEquals(loaded + 3, ui.loadIndex);
    until(-5);
    assertNotNull(Ui.gameScreen);
    frames(3);
    press(FIRE);
    assertEquals(-6, Ui.state);
    assertEquals(0, ui.menuPhase);
    while (ui.menuPhase == 0)
      frame();
    assertEquals(1, ui.menuPhase);
    while (ui.menuPhase == 1)
      frame();
    assertEquals(2, ui.menuPhase);
    // No slot holds a game: the load entry is hidden, leaving four entries.
    assertEquals(1, ui.noRecords);
  }

  @Test
  public void b_quitAsksThenEndsTheProgram() throws Exception {
    menu();
    press(SOFT_RIGHT);
    assertEquals(-8, Ui.state);
    press(SOFT_RIGHT);
    assertEquals(-6, Ui.state);
    press(SOFT_RIGHT);
    press(FIRE);
    assertFalse(ui.running);
    assertNull(Ui.gameScreen);
  }
}
