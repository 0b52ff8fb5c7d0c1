/*
 * Exercises the in-game menu through GameDriver's key presses and frame steps. Every test starts
 * from newGame() or PlayerData.reset(), because the emulator and the static game state are shared
 * by all tests in the run. The tab() and act() helpers hold the key sequences for opening a tab
 * and running a popup entry, and field() reads private menu state such as marks, labels and match
 * lists. The last three tests call PlayerData and Rules directly, without the menu, to pin the
 * stacking, removal, requirement and bonus rules the screens rely on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The in-game menu opened by the left soft key in play: its tabs, status, equipment, items, help
 * and options, and the rules they rest on.
 */
public class InGameMenuTest extends GameDriver {
  /** A new game with the menu opened on tab i. */
  private static GameMenu tab(int i) throws Exception {
    // The menu opens with its cursor on the first tab, so i DOWN presses land on tab i; FIRE then
    // opens that tab's screen before the menu object is returned.
    GameCanvas game = newGame();
    press(SOFT_LEFT);
    press(DOWN, i);
    press(FIRE);
    return game.menu;
  }

  /** Select, then select entry n of the action popup. */
  private static void act(int n) {
    // The first FIRE opens the action popup for the selected row, then n DOWN presses move n
    // entries within it, and the last FIRE runs that entry.
    press(FIRE);
    press(DOWN, n);
    press(FIRE);
  }

  /**
   * The dialogs object keeps its message lines in a private array; the first line is what the item
   * actions below are checked against.
   */
  private static String message() throws Exception {
    return ((String[]) field(GameCanvas.dialogs, "texts"))[0];
  }

  @Test
  public void tabsWrapEachOpensItsScreenAndTheLeftSoftKeyCloses() throws Exception {
    GameCanvas game = newGame();
    press(SOFT_LEFT);
    assertTrue(game.menuShown);
    assertEquals(0, game.menu.previousMode);
    // Tab i opens screen screens[i]. After the loop, six DOWN presses have wrapped the cursor back
    // to the first tab, and one UP from there reaches the sixth.
    int[] screens = {1, 9, 6, 2, 3, 14};
    for (int i = 0; i < 6; i++) {
      press(FIRE);
      assertEquals(screens[i], game.menu.previousMode);
      press(SOFT_RIGHT);
      press(DOWN);
    }
    press(FIRE);
    assertEquals(1, game.menu.previousMode);
    press(SOFT_RIGHT);
    press(UP);
    press(FIRE);
    assertEquals(14, game.menu.previousMode);
    press(SOFT_RIGHT);
    // SOFT_RIGHT leaves the help screen for the tab row, where SOFT_LEFT closes the menu, the same
    // key that opened it.
    press(SOFT_LEFT);
    assertFalse(game.menuShown);
  }

  @Test
  public void statusShowsEffectsThenAttributesThenSkillsAndCyclesItsPages() throws Exception {
    GameMenu menu = tab(0);
    // With no effect running, the status page has no match list at all: null rather than empty.
    assertNull(field(menu, "matchIndices"));
    // The power pill used from the items leaves the shared cursor on the popup's use entry.
    press(SOFT_RIGHT);
    press(DOWN, 3);
    press(FIRE);
    press(DOWN, 3);
    act(1);
    press(FIRE);
    // Timer 3 is set by hand so that two effects run when status is opened again.
    PlayerData.player.statusTimers[3] = 125;
    press(SOFT_RIGHT);
    press(UP, 3);
    press(FIRE);
    // The list holds timer indices, here 3 before 0. The cursor starts at 0 on reopening, and two
    // DOWN presses stop at 1, the last row, so it does not wrap.
    assertArrayEquals(new int[] {3, 0}, (int[]) field(menu, "matchIndices"));
    assertEquals(0, Ui.cursor);
    press(DOWN, 2);
    assertEquals(1, Ui.cursor);
    press(RIGHT);
    assertEquals(1, menu.state);
    // Page 2's bonus column: the staff's 5 and the pill's 10; the effect's 5 agility.
    assertEquals(15, Rules.equipAttack() + Rules.statusAttack((byte) 0));
    assertEquals(5, Rules.equipAgility() + Rules.statusAgility((byte) 0));
    // Set while page 1 shows, before RIGHT enters page 2, whose labels are then built with this
    // value.
    PlayerData.alignment[0] = -85;
    press(RIGHT);
    assertEquals(2, menu.state);
    assertEquals(Texts.uiText[22] + Texts.statNames[0] + 2, ((String[]) field(menu, "labels"))[0]);
    // The three pages wrap both ways: RIGHT from 2 goes to 0, and LEFT from 0 goes to 2.
    press(RIGHT);
    assertEquals(0, menu.state);
    press(LEFT);
    assertEquals(2, menu.state);
    press(LEFT);
    assertEquals(1, menu.state);
  }

  @Test
  public void equipmentOffersWhatFitsAndMeetsItsRequirementThenChangesTheAttributes() throws Exception {
    newGame();
    // Taking out the first stack leaves the golden staff, added last, as the only item that can go
    // in slot 0.
    PlayerData.removeItem(PlayerData.items[0], 1);
    PlayerData.addItem(new Item(2, (byte) 5, (byte) 15, (byte) 0, 1));
    int staff = PlayerData.items.length - 1;
    press(SOFT_LEFT);
    press(DOWN);
    press(FIRE);
    GameMenu menu = Ui.gameScreen.menu;
    // The golden staff needs level 10: nothing fits slot 0.
    press(FIRE);
    assertEquals(4, menu.state);
    press(SOFT_RIGHT);
    // Raising the level by hand lets the same FIRE open the candidate list, state 1, with its one
    // row.
    PlayerData.levels[0] = 10;
    press(FIRE);
    assertEquals(1, menu.state);
    assertEquals(1, Ui.list.size);
    // SOFT_LEFT on a candidate sets dialogState 1, and SOFT_RIGHT closes that dialog again before
    // FIRE equips the row.
    press(SOFT_LEFT);
    assertEquals(1, menu.dialogState);
    press(SOFT_RIGHT);
    press(FIRE);
    assertEquals(staff, PlayerData.equipped[0]);
    assertEquals(30, Rules.equipAttack());
    // A filled slot opens state 3 instead of the list; its second entry takes the item off,
    // dropping the attack bonus from 30 to 0.
    press(FIRE);
    assertEquals(3, menu.state);
    press(DOWN);
    press(FIRE);
    assertEquals(-1, PlayerData.equipped[0]);
    assertEquals(0, Rules.equipAttack());
    // The amulet worn in slot 2 and chosen for slot 3 leaves slot 2.
    press(DOWN, 2);
    press(FIRE);
    press(DOWN, 2);
    press(FIRE);
    short amulet = PlayerData.equipped[2];
    assertEquals(5, PlayerData.items[amulet].id);
    press(DOWN);
    press(FIRE);
    press(DOWN, 2);
    press(FIRE);
    assertEquals(-1, PlayerData.equipped[2]);
    assertEquals(amulet, PlayerData.equipped[3]);
  }

  @Test
  public void itemsUseLowersTheCountAndAUsedUpStackLeavesWithTheMarksInPlace() throws Exception {
    newGame();
    PlayerData.hp[0] = 50;
    // Marking row 4 as worn in slot 2 lets the test see that the mark and the slot follow the item
    // when a row above it goes.
    PlayerData.equipped[2] = 4;
    press(SOFT_LEFT);
    press(DOWN, 3);
    press(FIRE);
    GameMenu menu = Ui.gameScreen.menu;
    press(DOWN, 2);
    act(1);
    // Row 2 is a stack of 5 healing items. One use raises hp from 50 to 80 and leaves 4, and it
    // opens a message dialog that FIRE closes.
    assertEquals(80, PlayerData.hp[0]);
    assertEquals(4, PlayerData.items[2].count);
    assertTrue(GameCanvas.dialogs.visible);
    press(FIRE);
    press(DOWN);
    act(1);
    press(FIRE);
    assertEquals(600, PlayerData.player.statusTimers[0]);
    // The pill in row 3 was a single item, so its stack is taken out: 12 rows become 11, and the
    // selection stays on index 3, now the amulet.
    assertEquals(11, Ui.list.size);
    assertEquals(3, Ui.list.selected);
    // The amulet moved up to row 3 and still carries its mark; the ore below it has none.
    assertEquals(3, PlayerData.equipped[2]);
    boolean[] marks = (boolean[]) field(menu, "checked");
    assertTrue(marks[3]);
    assertFalse(marks[4]);
  }

  @Test
  public void usedUpStacksAtTheBottomKeepTheListInRangeAndStatusTwoGreysOutUse() throws Exception {
    newGame();
    PlayerData.hp[0] = 50;
    // The two extra stacks make 14 rows, with the charm water at index 12 and the salve at 13.
    PlayerData.addItem(new Item(28, (byte) 5, (byte) 15, (byte) -10, 1));
    PlayerData.addItem(new Item(11, (byte) 5, (byte) 15, (byte) -10, 1));
    press(SOFT_LEFT);
    press(DOWN, 3);
    press(FIRE);
    GameMenu menu = Ui.gameScreen.menu;
    // Three RIGHT presses page down to the last row, 13, with row 9 at the top of the view.
    press(RIGHT, 3);
    assertEquals(9, Ui.list.top);
    // The charm water, one row above the last, with the list scrolled to its end.
    press(UP);
    act(1);
    press(FIRE);
    // With one row gone, the top moves from 9 to 8 so the view still reaches the new last row, and
    // the selection stays on 12, now the salve.
    assertEquals(13, Ui.list.size);
    assertEquals(12, Ui.list.selected);
    assertEquals(8, Ui.list.top);
    // The salve, now the last row, starts status 2.
    act(1);
    press(FIRE);
    assertEquals(12, Ui.list.size);
    assertEquals(11, Ui.list.selected);
    assertTrue(PlayerData.player.statusTimers[2] > 0);
    // With timer 2 running, FIRE opens the popup in state 10, and its entry 1, use, is skipped
    // both ways: DOWN goes from 0 to 2 and UP back to 0.
    press(FIRE);
    assertEquals(10, menu.state);
    press(DOWN);
    assertEquals(2, Ui.cursor);
    press(UP);
    assertEquals(0, Ui.cursor);
  }

  @Test
  public void itemsOfferActionsByTypeAndEquipThroughTheSlotPicker() throws Exception {
    newGame();
    PlayerData.addItem(new Item(2, (byte) 5, (byte) 15, (byte) 0, 1));
    press(SOFT_LEFT);
    press(DOWN, 3);
    press(FIRE);
    GameMenu menu = Ui.gameScreen.menu;
    // Row 0 gives state 11, a path apart from the popup of state 10 and the description of state
    // 1.
    press(FIRE);
    assertEquals(11, menu.state);
    press(SOFT_RIGHT);
    // Ore, a material, opens its description at once; back returns to the list.
    press(DOWN, 5);
    press(FIRE);
    assertEquals(1, menu.state);
    press(SOFT_RIGHT);
    assertEquals(0, menu.state);
    // The amulet (type 7) goes through the slot picker, slots 2 to 5.
    press(UP);
    act(1);
    // The slot picker shows as previousMode 10 and starts at slot 2. UP there does not move it, so
    // the DOWN after it picks slot 3.
    assertEquals(10, menu.previousMode);
    assertEquals(2, menu.subIndex);
    press(UP);
    press(DOWN);
    press(FIRE);
    assertEquals(2, menu.previousMode);
    assertEquals(4, PlayerData.equipped[3]);
    // After equipping, the items screen returns with the selection kept on the amulet's row 4, and
    // its magic bonus of 1 is counted.
    assertEquals(4, Ui.list.selected);
    assertEquals(1, Rules.equipMagic());
    // The golden staff at the end needs level 10.
    press(RIGHT, 3);
    act(1);
    assertEquals(4, menu.state);
    assertEquals(0, PlayerData.equipped[0]);
  }

  @Test
  public void useIsRefusedForTheRelicAndForHealingAtFullHp() throws Exception {
    GameMenu menu = tab(3);
    // A new game starts at full hp, so the healing stack in row 2 gives message 6 instead of being
    // used.
    press(DOWN, 2);
    act(1);
    assertEquals(Texts.messages[6], message());
    press(FIRE);
    press(SOFT_RIGHT);
    // Row 11 holds the relic: using it gives message 14, the popup stays in state 10, and its
    // count of 1 is kept.
    press(DOWN, 9);
    act(1);
    assertEquals(Texts.messages[14], message());
    assertEquals(10, menu.state);
    assertEquals(1, PlayerData.items[11].count);
  }

  @Test
  public void helpShowsTheHerosSummaryThenTopicTextsAndScrolls() throws Exception {
    GameMenu menu = tab(5);
    // Row 0 of help shows Rules.statusSummary() in the text panel; the topic rows after it show
    // helpTexts from index 0.
    press(FIRE);
    assertEquals(1, menu.state);
    assertEquals(Rules.statusSummary(), field(Ui.textPanel, "text"));
    // One DOWN press and 30 frames bring the offset to its end, contentHeight minus viewHeight,
    // where it stops.
    press(DOWN);
    frames(30);
    assertTrue(Ui.scrollOffset > 0);
    assertEquals(Ui.textPanel.contentHeight() - Ui.textPanel.viewHeight, Ui.scrollOffset);
    press(SOFT_RIGHT);
    assertEquals(0, menu.state);
    press(DOWN);
    press(FIRE);
    assertEquals(Texts.helpTexts[0], field(Ui.textPanel, "text"));
    // Opening a topic starts its text again at offset 0.
    assertEquals(0, Ui.scrollOffset);
  }

  @Test
  public void optionsStoreTheVolumeInRecordOne() throws Exception {
    GameMenu menu = tab(4);
    press(FIRE);
    assertEquals(1, menu.state);
    // RIGHT stops at the top volume, 11, so 14 presses reach 11 and 4 LEFT presses leave 7; FIRE
    // then writes it as the first byte of record 1.
    press(RIGHT, 14);
    press(LEFT, 4);
    assertEquals(7, Ui.volume);
    press(FIRE);
    assertEquals(0, menu.state);
    assertTrue(Ui.soundEnabled);
    assertEquals(7, new SaveStore("MonkeyKing").read(1)[0]);
  }

  @Test
  public void removeItemTakesOutAUsedUpStackAndMovesTheSlotsPastIt() {
    PlayerData.reset();
    PlayerData.equipped[2] = 3;
    PlayerData.equipped[3] = 4;
    // removeItem returns true only when a stack is used up and taken out: taking 2 of 5 leaves 3
    // and returns false.
    assertFalse(PlayerData.removeItem(PlayerData.items[2], 2));
    assertEquals(3, PlayerData.items[2].count);
    assertFalse(PlayerData.removeItem(new Item(3, (byte) 5, (byte) 15, (byte) -10, 1), 1));
    Item pill = PlayerData.items[3];
    assertTrue(PlayerData.removeItem(pill, 1));
    assertEquals(11, PlayerData.items.length);
    assertEquals(-1, Draw.indexOf(PlayerData.items, pill));
    // Slot 2 pointed at the removed row and becomes -1. Slot 3 pointed past it and moves from 4 to
    // 3. Slots 0 and 1 lie before it and keep their rows.
    assertArrayEquals(new short[] {0, 1, -1, 3, -1, -1}, PlayerData.equipped);
  }

  @Test
  public void addItemStacksByKindUpToNinetyNine() {
    PlayerData.reset();
    PlayerData.addItem(new Item(3, (byte) 5, (byte) 15, (byte) -10, 90));
    // Adding to the kind in row 2 raises its 5 to 95 instead of making a new row; 95 plus 9 would
    // be 104, and the stack stops at 99.
    assertEquals(95, PlayerData.items[2].count);
    PlayerData.addItem(new Item(3, (byte) 5, (byte) 15, (byte) -10, 9));
    assertEquals(99, PlayerData.items[2].count);
    // Ore of another grade is another kind: a new stack.
    PlayerData.addItem(new Item(7, (byte) 0, (byte) 0, (byte) 5, 1));
    // The rows go from 12 to 13, while the ore already in row 5 keeps its count of 6.
    assertEquals(13, PlayerData.items.length);
    assertEquals(6, PlayerData.items[5].count);
  }

  @Test
  public void requirementsBonusesAndExpForTheNextLevel() {
    PlayerData.reset();
    Item golden = new Item(2, (byte) 5, (byte) 15, (byte) 0, 1);
    assertFalse(Rules.meetsRequirement(golden));
    PlayerData.levels[0] = 10;
    assertTrue(Rules.meetsRequirement(golden));
    PlayerData.equipped[2] = 4;
    assertArrayEquals(new int[] {5, 6, 1, 1},
        new int[] {Rules.equipAttack(), Rules.equipDefense(), Rules.equipAgility(), Rules.equipMagic()});
    int[] timers = PlayerData.player.statusTimers;
    timers[0] = timers[1] = timers[3] = timers[4] = 1;
    // A timer of 1 is enough: each running timer among 0, 1, 3 and 4 adds its full bonus whatever
    // its length.
    assertArrayEquals(new int[] {10, 10, 5, 5}, new int[] {Rules.statusAttack((byte) 0), Rules.statusDefense((byte) 0),
        Rules.statusAgility((byte) 0), Rules.statusMagic((byte) 0)});
    assertEquals(100, Rules.expForNextLevel((byte) 0));
    PlayerData.jobLevels[0] = 3;
    // Raising the job level from its reset value to 3 raises the exp needed from 100 to 300.
    assertEquals(300, Rules.expForNextLevel((byte) 0));
  }
}
