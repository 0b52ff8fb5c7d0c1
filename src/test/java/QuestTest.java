/*
 * Drives a fresh game with key presses and frames, and checks quests through the in-game quest
 * tab, the quest giver's spot and direct calls on the game. Quests 50 to 53 start in the list. The
 * tests read the menu's mode and state, private fields through reflection, and PlayerData for
 * money, items and quest slots. Helpers open the tab and count held items so each step can be
 * asserted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quests: the list and detail of the in-game menu, the quest giver's spot and the rules of their
 * progress and rewards.
 */
public class QuestTest extends GameDriver {
  /** The in-game menu's quest tab, from play. */
  private static GameMenu openQuests() {
    // Opens the menu, then waits ten frames before moving to the third entry and confirming.
    press(SOFT_LEFT);
    frames(10);
    press(DOWN, 2);
    press(FIRE);
    return Ui.gameScreen.menu;
  }

  /** The list row carries the check mark of a complete quest. */
  private static boolean checked(GameMenu menu, int row) throws Exception {
    // The private flags are indexed by the row's key, which is the quest slot, not by the row
    // number.
    return ((boolean[]) field(menu, "checked"))[Ui.list.entries[row].key];
  }

  private static int count(int id) {
    // Searches for a probe item with the given id; a negative index means none is held, which is
    // reported as zero.
    int at = Draw.indexOf(PlayerData.items, new Item(id, (byte) -10, (byte) -20, (byte) -10, 1));
    return at < 0 ? 0 : PlayerData.items[at].count;
  }

  @Test
  public void listShowsQuestsFromFiftyWithChecksThenTheNoQuestText() throws Exception {
    GameCanvas game = newGame();
    // Crafting item 11 completes quest 52, so of the four rows only row 2 should carry a check.
    game.onCrafted(null, 11);
    GameMenu menu = openQuests();
    assertEquals(6, menu.mode);
    assertEquals(4, Ui.list.size);
    for (int row = 0; row < 4; row++) {
      assertEquals(50 + row, PlayerData.quests[Ui.list.entries[row].key]);
      assertEquals(row == 2, checked(menu, row));
    }
    game.abandonQuest(50);
    game.abandonQuest(51);
    game.abandonQuest(53);
    // Leaving and reopening the tab rebuilds the list from the one quest left.
    press(SOFT_RIGHT);
    press(FIRE);
    assertEquals(1, Ui.list.size);
    // The only quest left is abandoned through its detail: the list gives way to the text.
    press(FIRE);
    press(FIRE);
    press(UP);
    press(FIRE);
    assertEquals(6, menu.mode);
    // With no quest left, state 1 shows the no-quest text in place of the list.
    assertEquals(1, menu.state);
    assertEquals(Texts.uiText[15], field(Ui.textPanel, "text"));
    assertEquals(1, PlayerData.questCount);
    press(FIRE);
    press(SOFT_RIGHT);
    assertEquals(0, menu.mode);
  }

  @Test
  public void detailScrollsOffersBackFirstAndAbandoningTheLastRowKeepsTheCursor() throws Exception {
    newGame();
    GameMenu menu = openQuests();
    press(DOWN, 3);
    press(FIRE);
    assertEquals(7, menu.mode);
    assertEquals(53, PlayerData.currentQuest);
    // Sixty frames of scrolling down stop at the end, which is content height minus view height.
    press(DOWN);
    frames(60);
    int end = Ui.textPanel.contentHeight() - Ui.textPanel.viewHeight;
    assertTrue(end > 0);
    assertEquals(end, Ui.scrollOffset);
    press(FIRE);
    assertEquals(3, menu.state);
    assertEquals(1, Ui.cursor);
    press(FIRE);
    assertEquals(1, menu.state);
    assertEquals(5, PlayerData.questCount);
    press(FIRE);
    press(UP);
    press(FIRE);
    assertEquals(6, menu.mode);
    // Quest 53 was the last of four rows, so the list shrinks to three. The cursor moves onto the
    // new last row, which is quest 52.
    assertEquals(-1, PlayerData.questIndex(53));
    assertEquals(3, Ui.list.size);
    assertEquals(2, Ui.list.selected);
    press(FIRE);
    assertEquals(52, PlayerData.currentQuest);
  }

  @Test
  public void questGiverReportsThenGivesEveryRewardOrTheOneChosen() throws Exception {
    GameCanvas game = newGame();
    visit(184, 228);
    assertEquals(7, game.menu.mode);
    assertEquals(50, PlayerData.currentQuest);
    // Reporting closes the menu and marks quest 50 complete.
    press(FIRE);
    assertFalse(game.menuShown);
    assertTrue(Quests.isComplete(50));
    press(FIRE);
    visit(184, 228);
    press(FIRE);
    // The reward raises money from 500 to 600 and item 3 to 7, and frees the quest's slot.
    assertEquals(600, PlayerData.money);
    assertEquals(7, count(3));
    assertEquals(-1, PlayerData.questIndex(50));
    press(FIRE);
    // Seven held plus this one reach the 8 that quest 51 counts toward.
    PlayerData.addItem(new Item(3, (byte) 5, (byte) 15, (byte) -10, 1));
    visit(184, 228);
    assertEquals(51, PlayerData.currentQuest);
    press(FIRE);
    assertEquals(2, game.menu.state);
    // Three presses right from 0 leave the cursor on 2, so it stops at the last choice instead of
    // wrapping.
    press(RIGHT, 3);
    assertEquals(2, Ui.cursor);
    press(LEFT);
    assertEquals(Rules.itemDescription(Quests.defs[51].rewards[1]), field(Ui.textPanel, "text"));
    press(FIRE);
    assertFalse(game.menuShown);
    assertEquals(4, count(4));
    assertEquals(2, count(5));
    assertEquals(0, count(11));
    assertEquals(-1, PlayerData.questIndex(51));
    press(FIRE);
    visit(184, 228);
    // With nothing to report or claim, the spot shows a dialog instead of the menu.
    assertFalse(game.menuShown);
    assertTrue(GameCanvas.dialogs.visible);
  }

  @Test
  public void holdingTheHerbsAndMergingCompleteTheirQuestsInListAndDetail() throws Exception {
    GameCanvas game = newGame();
    visit(24, 48);
    press(DOWN, 7);
    press(FIRE);
    press(RIGHT, 2);
    press(FIRE);
    // The purchase brings item 3 to 8, enough for quest 51.
    assertEquals(8, count(3));
    press(SOFT_RIGHT);
    visit(24, 128);
    press(DOWN, 2);
    press(FIRE);
    press(FIRE);
    press(FIRE);
    press(FIRE);
    press(DOWN);
    press(FIRE);
    press(FIRE);
    press(SOFT_LEFT);
    press(FIRE);
    press(FIRE);
    press(SOFT_RIGHT, 2);
    assertFalse(game.menuShown);
    GameMenu menu = openQuests();
    assertTrue(checked(menu, 1));
    assertTrue(checked(menu, 2));
    press(DOWN);
    press(FIRE);
    // The detail of a complete quest adds a line break and term 7 after the quest text.
    assertEquals(Texts.questTexts[1] + "%n%" + Texts.terms[7], field(Ui.textPanel, "text"));
  }

  @Test
  public void eachKindCompletesByItsOwnRuleAndAQuestWithoutItemsPaysMoney() throws Exception {
    GameCanvas game = newGame();
    // Quest 50 is reportable from the start and becomes complete only once reported.
    assertTrue(Quests.isReportable(50));
    assertFalse(Quests.isComplete(50));
    game.reportQuest(50);
    assertFalse(Quests.isReportable(50));
    assertTrue(Quests.isComplete(50));
    assertFalse(Quests.isReportable(51) || Quests.isComplete(51));
    // Quest 51 starts with 5 of the 8 it needs.
    assertTrue(Rules.questDescription(51).endsWith(" 5/8"));
    assertFalse(Quests.isComplete(52));
    game.onCrafted(null, 11);
    assertTrue(Quests.isComplete(52));
    // Quest 10 is not held, so it counts as not complete.
    assertFalse(Quests.isComplete(53) || Quests.isReportable(53) || Quests.isComplete(10));
    game.abandonQuest(50);
    assertFalse(Quests.isComplete(50) || Quests.isReportable(50));
    // Quest 52 pays 200, taking money from 500 to 700.
    game.claimQuestReward(52, 0);
    assertEquals(700, PlayerData.money);
    assertEquals(-1, PlayerData.questIndex(52));
  }
}
