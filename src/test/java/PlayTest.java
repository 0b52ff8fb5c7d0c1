/*
 * Runs play and every save and load path in name order within one program run, because later tests
 * need the slot the save test writes and the game the load test leaves in play. text() and
 * choices() read the private strings behind list entries and dialog choices. loadFirstSlot() picks
 * slot 0 from an open load list, and assertSavedGame() checks the values the save test set before
 * writing. The last tests call saveSlot and loadSlot directly with record numbers, then walk the
 * hero against the screen edges.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play, and every save and load path, in this JVM's one run of the program: later tests use the
 * slot the save test writes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameDriver {
  private static String text(int id) throws Exception {
    // TextRenderer keeps a static table of strings, and list entries refer to it by id.
    return ((String[]) field(TextRenderer.class, "texts"))[id];
  }

  private static String[] choices() throws Exception {
    return (String[]) field(ui, "choiceLabels");
  }

  /** From play, the in-game options screen. */
  private static void options() {
    press(SOFT_LEFT);
    press(DOWN, 4);
    press(FIRE);
  }

  /** In the load list: slot 0, "load", confirm. */
  private static void loadFirstSlot() {
    press(FIRE);
    // The slot's choices open on their last entry, so UP moves onto load, and the second FIRE
    // confirms it.
    press(UP);
    press(FIRE);
    press(FIRE);
    until(-7);
    frame();
  }

  private static void assertSavedGame() {
    assertEquals(321, PlayerData.money);
    assertEquals(40, PlayerData.hp[0]);
    assertEquals(13, PlayerData.items.length);
    assertEquals(11, PlayerData.items[12].id);
    assertEquals(-1, PlayerData.equipped[1]);
    assertEquals(4, PlayerData.questCount);
    assertEquals(53, PlayerData.quests[3]);
    assertEquals(600, PlayerData.player.statusTimers[0]);
  }

  @Test
  public void a_playWalksWhileAKeyIsHeldAndTheSoftKeyOpensAndClosesTheMenu() throws Exception {
    GameCanvas game = newGame();
    assertEquals(-7, Ui.state);
    ui.keyPressed(RIGHT);
    frames(3);
    // Three frames with the key held move the hero from x 112 to 124, 4 a frame; after release,
    // three more frames leave it there.
    assertEquals(112 + 12, game.heroX);
    ui.keyReleased(RIGHT);
    frames(3);
    assertEquals(112 + 12, game.heroX);
    press(SOFT_LEFT);
    assertTrue(game.menuShown);
    assertEquals(0, game.menu.mode);
    press(SOFT_LEFT);
    assertFalse(game.menuShown);
  }

  @Test
  public void b_saveAtTheInnShowsLevelPlayTimeAndAreaAndUsedSlotsOfferDelete() throws Exception {
    GameCanvas game = newGame();
    PlayerData.money = 321;
    PlayerData.hp[0] = PlayerData.player.hp = 40;
    PlayerData.addItem(new Item(11, (byte) 5, (byte) 15, (byte) -10, 3));
    PlayerData.equipped[1] = -1;
    PlayerData.removeQuest(52);
    PlayerData.player.statusTimers[0] = 600;
    // 3725000 ms is 3725 s, shown below as 1:02:05.
    Ui.playTime = 3725000L;
    // The inn at (24, 228) opens the save list in mode 13, and FIRE on it gives state -11 with 5
    // slots.
    visit(24, 228);
    assertEquals(13, game.menu.mode);
    press(FIRE);
    assertEquals(-11, Ui.state);
    assertEquals(0, ui.dialogKind);
    assertEquals(5, Ui.list.size);
    press(FIRE);
    assertArrayEquals(new String[] {"保存", "返回"}, choices());
    // The choices open on back, so UP moves onto save; FIRE picks it, and the next FIRE confirms.
    press(UP);
    press(FIRE);
    press(FIRE);
    // The slot's used flag is held both in recordData and in the first byte of record 2.
    assertEquals(1, ui.recordData[0]);
    assertEquals(1, new SaveStore("MonkeyKing").read(2)[0]);
    assertEquals("花果山", text(Ui.list.entries[0].textIds[0]));
    assertEquals("1:02:05", text(Ui.list.entries[0].textIds[1]));
    press(FIRE);
    // A used slot offers delete between save and back.
    assertArrayEquals(new String[] {"保存", "刪除", "返回"}, choices());
    press(SOFT_RIGHT);
    press(SOFT_RIGHT);
    assertEquals(-7, Ui.state);
    assertFalse(game.menuShown);
  }

  @Test
  public void c_loadFromTheTitleAfterARestartRestoresTheGameAndItsPlayTime() throws Exception {
    menu();
    restart();
    // Clearing the player data and play time makes the checks below show only what the load puts
    // back.
    PlayerData.reset();
    Ui.playTime = 0L;
    frames(2);
    press(FIRE);
    until(-5);
    toMenu();
    // noRecords is 0 now that a slot is used, so choose(0) presses DOWN zero times and lands on
    // load.
    assertEquals(0, ui.noRecords);
    choose(0);
    until(-11);
    assertEquals(1, ui.dialogKind);
    loadFirstSlot();
    assertSavedGame();
    assertEquals(3725000L, Ui.playTime);
  }

  @Test
  public void d_loadInGameBacksOutToTheOptionsRowsAndReplacesTheGame() throws Exception {
    GameCanvas game = newGame();
    options();
    press(DOWN);
    press(FIRE);
    assertEquals(-11, Ui.state);
    assertEquals(1, ui.dialogKind);
    press(SOFT_RIGHT);
    assertEquals(-7, Ui.state);
    assertTrue(game.menuShown);
    // Backing out of the load list returns to the 3 option rows, with the load row, 1, still
    // selected.
    assertEquals(3, game.menu.mode);
    assertEquals(3, Ui.list.size);
    assertEquals(1, Ui.list.selected);
    assertEquals(Texts.uiText[26], text(Ui.list.entries[1].textIds[0]));
    press(FIRE);
    // Ten seconds pass in the list; the loaded game's status timers do not count them.
    Ui.lastTime += 10000L;
    loadFirstSlot();
    assertFalse(game.menuShown);
    assertSavedGame();
    // Nothing of the menu before the load stays: the options open on their first row.
    options();
    assertEquals(0, Ui.list.selected);
    press(SOFT_RIGHT);
    press(SOFT_LEFT);
  }

  @Test
  public void e_deleteEmptiesTheSlotAndTheLoadListOffersOnlyBack() throws Exception {
    // Runs in the game the previous test loaded, still in play; UP moves from back to delete among
    // save, delete and back.
    visit(24, 228);
    press(FIRE);
    press(FIRE);
    press(UP);
    press(FIRE);
    press(FIRE);
    assertEquals(0, ui.recordData[0]);
    assertEquals(0, new SaveStore("MonkeyKing").read(2)[0]);
    // An emptied slot shows a play time of 0:00:00.
    assertEquals("0:00:00", text(Ui.list.entries[0].textIds[1]));
    press(SOFT_RIGHT);
    options();
    press(DOWN);
    press(FIRE);
    press(FIRE);
    // The empty slot offers only back, and the main menu hides load again with noRecords 1.
    assertArrayEquals(new String[] {"返回"}, choices());
    menu();
    assertEquals(1, ui.noRecords);
  }

  @Test
  public void f_leaveTheGameAsksThenReturnsToTheTitleAndANewGameStartsClean() throws Exception {
    newGame();
    PlayerData.money = 9;
    options();
    press(DOWN, 2);
    press(FIRE);
    press(FIRE);
    assertEquals(-11, Ui.state);
    // Leaving asks first with a dialog of kind 0 and sets startNew. SOFT_RIGHT moves to a question
    // with no choice labels, and FIRE answers it, going to the title and clearing startNew.
    assertTrue(Ui.startNew);
    assertEquals(0, ui.dialogKind);
    press(SOFT_RIGHT);
    assertEquals(2, ui.subMode);
    assertNull(choices());
    press(FIRE);
    assertEquals(-5, Ui.state);
    assertFalse(Ui.startNew);
    GameCanvas game = newGame();
    assertFalse(game.menuShown);
    // The money set to 9 is gone: a new game starts with 500 and 12 item rows.
    assertEquals(500, PlayerData.money);
    assertEquals(12, PlayerData.items.length);
  }

  @Test
  public void g_aSlotGivesBackEverySavedField() throws Exception {
    GameCanvas game = Ui.gameScreen;
    PlayerData.levels[0] = 3;
    PlayerData.recalculate();
    PlayerData.hp[0] = 110;
    PlayerData.player.hp = 105;
    PlayerData.jobLevels[0] = 2;
    PlayerData.jobExp[0] = 33;
    PlayerData.alignment[0] = -150;
    PlayerData.skillExp[0][3] = 85;
    PlayerData.player.statusTimers[13] = 77;
    PlayerData.money = 70000;
    Item relic = PlayerData.items[11];
    relic.skill = -10;
    relic.tier = -20;
    relic.count = 99;
    PlayerData.equipped[2] = 2;
    PlayerData.questProgress[2] = 6;
    PlayerData.craftingEnabled = 0;
    PlayerData.knownRecipes = new int[] {129};
    // game.save() comes before saveSlot(7), which writes record 7. PlayerData.reset() and
    // GameConfig.clear() then empty the state, so every value checked after loadSlot(7) comes from
    // the record.
    game.save();
    GameCanvas.saveSlot(7);
    PlayerData.reset();
    GameConfig.clear();
    GameCanvas.loadSlot(7);
    assertEquals(3, GameConfig.header[0]);
    assertEquals(120, PlayerData.maxHp[0]);
    assertEquals(110, PlayerData.hp[0]);
    assertEquals(105, PlayerData.player.hp);
    assertEquals(2, PlayerData.jobLevels[0]);
    assertEquals(33, PlayerData.jobExp[0]);
    assertEquals(-150, PlayerData.alignment[0]);
    assertEquals(85, PlayerData.skillExp[0][3]);
    assertEquals(77, PlayerData.player.statusTimers[13]);
    assertEquals(70000, PlayerData.money);
    relic = PlayerData.items[11];
    // The relic keeps its negative fields and its full count of 99 through the record.
    assertArrayEquals(new int[] {40, -10, -20, -10, 99}, new int[] {relic.id, relic.skill, relic.tier, relic.grade, relic.count});
    assertEquals(2, PlayerData.equipped[2]);
    assertEquals(6, PlayerData.questProgress[2]);
    assertEquals(51, PlayerData.quests[2]);
    assertEquals(0, PlayerData.craftingEnabled);
    assertArrayEquals(new int[] {129}, PlayerData.knownRecipes);
    assertEquals(0, GameCanvas.areaIndex);
  }

  @Test
  public void h_anAbsentOrEmptySlotChangesNothing() {
    PlayerData.money = 55;
    GameConfig.header[0] = 4;
    // Writing record 7 in the test before left records 4 to 6 empty.
    GameCanvas.loadSlot(6);
    // Record 9 was never written: the absent case beside the empty record 6.
    GameCanvas.loadSlot(9);
    assertEquals(55, PlayerData.money);
    assertEquals(4, GameConfig.header[0]);
  }

  @Test
  public void i_theHeroStaysOnScreen() throws Exception {
    GameCanvas game = newGame();
    int[] keys = {LEFT, UP, RIGHT, DOWN};
    int[] ends = {0, 20, 224, 284};
    for (int i = 0; i < 4; i++) {
      ui.keyPressed(keys[i]);
      // At 4 a frame, 80 frames cover 320, at least either side of the 240 by 320 screen, so each
      // walk ends at its bound.
      frames(80);
      ui.keyReleased(keys[i]);
      frame();
      assertEquals(ends[i], i % 2 == 0 ? game.heroX : game.heroY);
    }
  }
}
