import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Crafting at the three workshops: categories, the recipe list, the slots and the craft.
 * A new game holds 0 staff, 1 robe, 2 herb x5, 3 power pill, 4 amulet x2, 5 ore+3 x6, 6 wood
 * tier 0 x6, 7 wood tier 1 x2, 8 stone x2, 9 paper (skill 2, tier 1) x3, 10 token, 11 relic.
 */
public class CraftTest extends GameDriver {
  private static Object menuField(String name) throws Exception {
    return field(Ui.gameScreen.menu, name);
  }

  private static void workshop(int type) {
    int[][] spots = {{176, 40}, {16, 120}, {176, 120}};
    visit(spots[type][0] + 8, spots[type][1] + 8);
  }

  /** Inventory indices of the candidate rows. */
  private static int[] candidates() {
    int[] keys = new int[Ui.list.size];
    for (int i = 0; i < keys.length; i++)
      keys[i] = Ui.list.entries[i].key;
    return keys;
  }

  private static Item give(int id, int skill, int tier, int grade, int count) {
    PlayerData.addItem(new Item(id, (byte) skill, (byte) tier, (byte) grade, count));
    return find(id, skill, tier, grade);
  }

  private static Item find(int id, int skill, int tier, int grade) {
    int at = Draw.indexOf(PlayerData.items, new Item(id, (byte) skill, (byte) tier, (byte) grade, 1));
    return at < 0 ? null : PlayerData.items[at];
  }

  /**
   * From play: workshop type, category row (type 0 and 1), recipe row, candidate rows a and b for
   * the two slots, then units crafted.
   */
  private static void craft(int type, int category, int recipe, int a, int b, int units) {
    workshop(type);
    if (type < 2) {
      press(DOWN, category);
      press(FIRE);
    }
    press(DOWN, recipe);
    press(FIRE);
    press(FIRE);
    press(DOWN, a);
    press(FIRE);
    press(DOWN);
    press(FIRE);
    press(DOWN, b);
    press(FIRE);
    press(SOFT_LEFT);
    press(RIGHT, units - 1);
    press(FIRE);
  }

  private static void leave() {
    while (GameCanvas.dialogs.visible)
      press(FIRE);
    while (Ui.gameScreen.menuShown)
      press(SOFT_RIGHT);
  }

  @Test
  public void workshopsListTheirCategoriesOrOpenTheirOneAndBackLeaves() throws Exception {
    GameCanvas game = newGame();
    workshop(0);
    assertEquals(11, game.menu.previousMode);
    assertEquals(6, Ui.list.size);
    press(DOWN, 5);
    press(FIRE);
    assertFalse(game.menuShown);
    workshop(1);
    assertEquals(4, Ui.list.size);
    press(DOWN);
    press(FIRE);
    assertEquals(10, ((Byte) menuField("subMode")).intValue());
    press(SOFT_RIGHT);
    assertEquals(11, game.menu.previousMode);
    assertEquals(1, Ui.list.selected);
    press(SOFT_RIGHT);
    assertFalse(game.menuShown);
    PlayerData.jobLevels[0] = 2;
    workshop(1);
    assertEquals(6, Ui.list.size);
    leave();
    workshop(2);
    assertEquals(4, game.menu.previousMode);
    assertEquals(0, ((Byte) menuField("subMode")).intValue());
    press(SOFT_RIGHT);
    assertFalse(game.menuShown);
  }

  @Test
  public void recipeListGreysWhatCannotBePaidAndShowsMaterialsStatsAndTexts() throws Exception {
    GameCanvas game = newGame();
    PlayerData.items[2].count = 2;
    workshop(0);
    press(FIRE);
    assertEquals(2, Ui.list.size);
    assertArrayEquals(new boolean[] {false, true}, (boolean[]) menuField("enabledFlags"));
    press(FIRE);
    assertEquals(1, game.menu.dialogState);
    assertEquals(0, game.menu.state);
    press(SOFT_RIGHT);
    press(SOFT_LEFT);
    assertEquals(2, game.menu.dialogState);
    press(SOFT_RIGHT);
    press(SOFT_RIGHT);
    // Category 3's one recipe is not known: the message, then back to the categories.
    press(DOWN, 2);
    press(FIRE);
    assertEquals(1, game.menu.dialogState);
    press(SOFT_RIGHT);
    assertEquals(11, game.menu.previousMode);
    leave();
    // Iron armour without paper: the paper in red, then the stats on pages of two lines.
    PlayerData.removeItem(PlayerData.items[9], 3);
    workshop(1);
    press(DOWN);
    press(FIRE);
    TextPanel panel = (TextPanel) menuField("recipePanel");
    assertTrue(((String) field(panel, "text")).startsWith("鐵礦 × 1%n%%c1%符紙 × 1%c%%p%效果"));
    assertEquals(3, panel.pageCount());
    press(RIGHT, 3);
    assertEquals(2, ui.page);
    press(LEFT);
    assertEquals(1, ui.page);
  }

  @Test
  public void slotsTakeFittingStacksAndConfirmCraftsThenTheListComesBack() throws Exception {
    GameCanvas game = newGame();
    workshop(0);
    press(FIRE);
    press(DOWN);
    press(FIRE);
    assertEquals(1, game.menu.state);
    assertArrayEquals(new int[] {8}, candidates());
    press(SOFT_LEFT);
    assertEquals(1, game.menu.state);
    press(FIRE);
    press(FIRE);
    press(DOWN);
    assertArrayEquals(new int[] {9}, candidates());
    press(FIRE);
    press(FIRE);
    press(SOFT_LEFT);
    assertEquals(2, game.menu.state);
    // Up adds 10 within the two units the stones pay for.
    press(UP);
    press(FIRE);
    assertEquals(0, game.menu.state);
    assertEquals(1, Ui.list.selected);
    assertEquals(null, find(9, -10, -20, -10));
    assertEquals(1, find(10, 2, 1, -10).count);
    assertEquals(2, find(6, 2, 1, 0).count);
    assertArrayEquals(new String[] {"獲得 符術經驗+4", "獲得 靈符×2"}, (String[]) field(GameCanvas.dialogs, "texts"));
  }

  @Test
  public void eachResultGroupCountsItsOwnWay() throws Exception {
    GameCanvas game = newGame();
    // Forge: one a unit, skill and tier of the second material, grade of the first; skill exp.
    craft(2, 0, 0, 0, 0, 2);
    assertEquals(2, find(0, 1, 0, 3).count);
    assertEquals(2, PlayerData.skillExp[0][1]);
    leave();
    // craftAmount: 1 + bonus a unit (salve: 2), but a stack stops at 99.
    give(11, 5, 15, -10, 96);
    craft(0, 1, 0, 0, 0, 2);
    assertEquals(99, find(11, 5, 15, -10).count);
    leave();
    // trainRecipe: one a unit, 40 job exp a unit for grade 1; 30 + 80 raise the job level.
    PlayerData.jobExp[0] = 30;
    craft(1, 1, 0, 0, 0, 2);
    assertEquals(2, find(13, 5, 15, 1).count);
    assertEquals(2, PlayerData.jobLevels[0]);
    assertEquals(10, PlayerData.jobExp[0]);
    leave();
    // craftAmountBySkill: the level of skill (28 - 28) & 3 a unit; category 7 is now open.
    PlayerData.skillExp[0][0] = 40;
    craft(1, 0, 0, 0, 0, 1);
    assertEquals(2, find(28, -10, -20, -10).count);
    leave();
    // Merge: the next grade from one stack of two, counted by the merge quest.
    craft(1, 4, 0, 0, 0, 1);
    assertEquals(null, find(5, 5, 15, 0));
    assertEquals(1, find(5, 5, 15, 1).count);
    assertTrue(Quests.isComplete(52));
    leave();
    // Materials of two ids merge into nothing: the message, and the slots stay.
    craft(1, 4, 1, 0, 0, 1);
    assertEquals(1, game.menu.dialogState);
    press(SOFT_RIGHT);
    assertEquals(0, game.menu.dialogState);
    assertEquals(1, game.menu.state);
    assertEquals(1, find(9, 1, 0, -10).count);
  }

  @Test
  public void candidatesFollowTheSkillTierAndGradeRules() throws Exception {
    newGame();
    give(10, 1, 0, -10, 1);
    give(7, 0, 0, 0, 1);
    // Recipe 0, second slot: wood tier 1 needs skill level 3.
    workshop(2);
    press(FIRE);
    press(DOWN);
    assertArrayEquals(new int[] {6}, candidates());
    PlayerData.skillExp[0][1] = 80;
    press(UP);
    press(DOWN);
    assertArrayEquals(new int[] {7, 6}, candidates());
    leave();
    // Recipe 3: any paper until the stone (skill 1) asks for skill 2.
    workshop(0);
    press(FIRE);
    press(DOWN);
    press(FIRE);
    press(DOWN);
    assertArrayEquals(new int[] {12, 9}, candidates());
    press(UP);
    press(FIRE);
    press(FIRE);
    press(DOWN);
    assertArrayEquals(new int[] {9}, candidates());
    leave();
    // Category 10: paper of tier min(2, grade / 3) of the ore, and the other way round.
    workshop(1);
    press(DOWN);
    press(FIRE);
    press(FIRE);
    assertArrayEquals(new int[] {13, 5}, candidates());
    press(FIRE);
    press(DOWN);
    press(FIRE);
    press(DOWN);
    assertArrayEquals(new int[] {9}, candidates());
    press(FIRE);
    press(FIRE);
    press(UP);
    assertArrayEquals(new int[] {5}, candidates());
  }

  @Test
  public void sameKindMaterialsArePaidFromOneStack() throws Exception {
    GameCanvas game = newGame();
    // 2 + 1 herbs in two stacks do not pay for 2 + 1; recipe 130 takes stacks of two ids.
    PlayerData.items[2].count = 2;
    give(3, 1, 0, -10, 1);
    PlayerData.removeItem(PlayerData.items[8], 2);
    workshop(0);
    press(FIRE);
    assertFalse(((boolean[]) menuField("enabledFlags"))[0]);
    leave();
    workshop(1);
    press(DOWN, 2);
    press(FIRE);
    assertArrayEquals(new boolean[] {true, false}, (boolean[]) menuField("enabledFlags"));
    leave();
    give(9, 1, 0, -10, 1);
    PlayerData.items[4].count = 1;
    give(5, 5, 15, 1, 1);
    workshop(1);
    press(DOWN, 2);
    press(FIRE);
    assertArrayEquals(new boolean[] {false, true}, (boolean[]) menuField("enabledFlags"));
    leave();
    // One stack of 7 pays for two units of 2 + 1.
    PlayerData.items[2].count = 7;
    craft(0, 0, 0, 0, 1, 2);
    leave();
    assertEquals(1, find(3, 5, 15, -10).count);
  }
}
