/*
 * Opens the shop, the buyer and the inn by visiting their spots in a fresh game, then works each
 * menu with key presses. Quantity and price are read from private menu fields through reflection,
 * and row labels from the renderer's text table. Buying is checked against money and stack limits,
 * and selling against half prices and stacks that empty. The inn is checked for its rest, leave
 * and save choices.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The shop, selling and the inn, opened from their spots in play.
 */
public class ShopTest extends GameDriver {
  private static void shop() {
    visit(24, 48);
  }

  private static void buyer() {
    visit(104, 48);
  }

  private static void inn() {
    visit(24, 228);
  }

  private static int menuInt(String name) throws Exception {
    // Reads a private Integer field of the current game menu through reflection.
    return ((Integer) field(Ui.gameScreen.menu, name)).intValue();
  }

  private static String panelText() throws Exception {
    return (String) field(Ui.textPanel, "text");
  }

  private static String rowText(int row) throws Exception {
    // A row's label is the renderer text named by the row's first text id.
    return ((String[]) field(TextRenderer.class, "texts"))[Ui.list.entries[row].textIds[0]];
  }

  /** Puts the list cursor on the row whose key is key. */
  private static void toRow(int key) {
    // Pressing up once per row moves the cursor to the top before the search down.
    press(UP, Ui.list.size);
    // Stops on the matching key, or after one pass over all rows if no row has that key.
    for (int i = 0; i < Ui.list.size && Ui.list.entries[Ui.list.selected].key != key; i++)
      press(DOWN);
  }

  @Test
  public void buyPaysForTheAmountChosenAddsItAndBackLeaves() throws Exception {
    GameCanvas game = newGame();
    shop();
    assertEquals(5, game.menu.previousMode);
    assertEquals(8, Ui.list.size);
    toRow(0);
    assertEquals(Texts.itemNames[3], rowText(Ui.list.selected));
    press(FIRE);
    assertEquals(1, game.menu.state);
    press(RIGHT, 2);
    press(UP);
    // Up and down step by 10 and left and right by 1: from 1, two rights give 3 and up gives 13,
    // at 10 each for 130.
    assertEquals(13, menuInt("quantity"));
    assertEquals(130, menuInt("amount"));
    press(DOWN);
    press(LEFT);
    // Down then left gives 2, for 20.
    assertEquals(20, menuInt("amount"));
    press(FIRE);
    assertEquals(0, game.menu.state);
    // The purchase takes 500 to 480 and raises the held stack from 5 to 7.
    assertEquals(480, PlayerData.money);
    assertEquals(7, PlayerData.items[2].count);
    press(SOFT_LEFT);
    // The left soft key shows the stocked item's description in state 2.
    assertEquals(2, game.menu.state);
    assertEquals(Rules.itemDescription(Rules.shopStock[0][0]), panelText());
    press(SOFT_RIGHT);
    press(SOFT_RIGHT);
    frame();
    assertFalse(game.menuShown);
  }

  @Test
  public void buyAmountStopsAtWhatTheMoneyPaysAndAtAFullStack() throws Exception {
    GameCanvas game = newGame();
    PlayerData.money = 45;
    shop();
    toRow(0);
    press(FIRE);
    press(UP);
    press(RIGHT);
    // With 45 money at 10 each, the quantity stops at 4, however far up or right it is pushed.
    assertEquals(4, menuInt("quantity"));
    press(SOFT_RIGHT);
    toRow(3);
    press(FIRE);
    // An unaffordable row opens the message state instead of the quantity picker.
    assertEquals(3, game.menu.state);
    assertEquals("\u6c92\u6709\u8db3\u5920\u7684\u91d1\u9322", panelText());
    press(SOFT_RIGHT);
    // Wood of tier 0: 6 held, so 93 fill the stack although 500 pay for 125.
    PlayerData.money = 500;
    toRow(5);
    press(FIRE);
    press(UP, 10);
    assertEquals(93, menuInt("quantity"));
    press(FIRE);
    assertEquals(99, PlayerData.items[6].count);
    // 93 at 4 each cost 372, leaving 128 of the 500.
    assertEquals(128, PlayerData.money);
    press(FIRE);
    // Buying again with the stack at 99 gives the message state with text 28.
    assertEquals(3, game.menu.state);
    assertEquals(Texts.uiText[28], panelText());
  }

  @Test
  public void sellOffersPricedItemsCappedByTheStackAndBackLeaves() throws Exception {
    GameCanvas game = newGame();
    buyer();
    assertEquals(12, game.menu.previousMode);
    // Everything but the token and the relic, which have no price.
    assertEquals(10, Ui.list.size);
    toRow(4);
    assertEquals(Texts.itemNames[5], rowText(Ui.list.selected));
    press(FIRE);
    press(RIGHT, 3);
    // The stack of 2 caps the quantity. Two at half of 50 each pay 50, so money reaches 550 and
    // the row is gone.
    assertEquals(2, menuInt("quantity"));
    assertEquals(50, menuInt("amount"));
    press(FIRE);
    assertEquals(550, PlayerData.money);
    assertEquals(9, Ui.list.size);
    assertEquals(-1, Draw.indexOf(PlayerData.items, new Item(5, (byte) -10, (byte) -20, (byte) -10, 1)));
    press(SOFT_RIGHT);
    frame();
    assertFalse(game.menuShown);
  }

  @Test
  public void saleIsHalfThePriceRoundedDown() throws Exception {
    newGame();
    buyer();
    // Ore +3, listed at 5.
    toRow(5);
    press(FIRE);
    // Half of 5 rounded down pays 2 for one.
    assertEquals(2, menuInt("amount"));
    press(FIRE);
    assertEquals(502, PlayerData.money);
    assertEquals(5, PlayerData.items[5].count);
  }

  @Test
  public void rowsStillNameTheirItemsAfterAStackIsSoldOut() throws Exception {
    newGame();
    buyer();
    toRow(2);
    press(FIRE);
    press(UP);
    press(FIRE);
    assertEquals(9, Ui.list.size);
    for (int i = 0; i < Ui.list.size; i++)
      assertEquals(Rules.itemName(PlayerData.items[Ui.list.entries[i].key]), rowText(i));
    // The cursor stays on row 2, now the power pill.
    press(FIRE);
    press(FIRE);
    // The power pill sells for 40.
    assertEquals(540, PlayerData.money);
    assertEquals(-1, Draw.indexOf(PlayerData.items, new Item(4, (byte) -10, (byte) -20, (byte) -10, 1)));
  }

  @Test
  public void sellWithNothingPricedSaysSoAndBackLeaves() throws Exception {
    GameCanvas game = newGame();
    // Only the two unpriced items are kept, and equipped slots are cleared so nothing points past
    // the shorter array.
    PlayerData.items = new Item[] {PlayerData.items[3], PlayerData.items[10]};
    PlayerData.equipped[0] = PlayerData.equipped[1] = -1;
    buyer();
    press(FIRE);
    press(FIRE);
    assertEquals(3, game.menu.state);
    assertEquals(Texts.uiText[6], panelText());
    press(SOFT_RIGHT);
    frame();
    assertFalse(game.menuShown);
    buyer();
    // Visiting again with nothing priced goes straight to the message state.
    assertEquals(3, game.menu.state);
    press(SOFT_RIGHT);
    // A null item array gives the same message as an empty sale list.
    PlayerData.items = null;
    buyer();
    assertEquals(3, game.menu.state);
    assertEquals(Texts.uiText[6], panelText());
    press(SOFT_RIGHT);
    frame();
    assertFalse(game.menuShown);
  }

  @Test
  public void innRestsToFullHpLeavesAndOpensTheSaveList() throws Exception {
    GameCanvas game = newGame();
    PlayerData.hp[0] = PlayerData.player.hp = 40;
    inn();
    assertEquals(13, game.menu.previousMode);
    assertEquals(3, Ui.list.size);
    press(DOWN);
    press(FIRE);
    frame();
    assertFalse(game.menuShown);
    // Resting restores both the stored and the live hp to 100.
    assertEquals(100, PlayerData.hp[0]);
    assertEquals(100, PlayerData.player.hp);
    press(SOFT_LEFT);
    press(FIRE);
    // After resting, the left soft key and confirm open mode 1, the save list.
    assertEquals(1, game.menu.previousMode);
    press(SOFT_RIGHT);
    press(SOFT_LEFT);
    frame();
    PlayerData.hp[0] = PlayerData.player.hp = 40;
    inn();
    press(DOWN, 2);
    press(FIRE);
    frame();
    assertFalse(game.menuShown);
    // The third row leaves without resting, so hp stays at 40.
    assertEquals(40, PlayerData.hp[0]);
    inn();
    press(FIRE);
    until(-11);
    assertEquals(0, ui.dialogKind);
  }
}
