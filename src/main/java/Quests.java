/**
 * Quest definitions by id and the rules of their progress. Type 0 is an errand reported to the
 * quest giver, type 1 stays open, type 2 asks the hero to hold need of the target item and type
 * 3 to merge need items. rewardMode 2 lets the player choose one of the rewards; otherwise all
 * of them are given.
 */
public class Quests {
  public static final Quests[] defs = new Quests[54];

  public int type;

  public int rewardMode;

  public Item[] rewards;

  public int money;

  public Item target;

  public int need;

  static {
    quest(10, 1, 0, 0, null, 0, null);
    quest(50, 0, 0, 100, null, 1, new Item[] {new Item(3, (byte) 5, (byte) 15, (byte) -10, 2)});
    quest(51, 2, 2, 0, new Item(3, (byte) -10, (byte) -20, (byte) -10, 1), 8,
        new Item[] {new Item(5, (byte) 5, (byte) 15, (byte) 0, 1), new Item(4, (byte) 5, (byte) 15, (byte) -10, 3),
            new Item(11, (byte) 5, (byte) 15, (byte) -10, 2)});
    quest(52, 3, 0, 200, null, 1, null);
    quest(53, 1, 0, 300, null, 0, null);
  }

  private static void quest(int id, int type, int rewardMode, int money, Item target, int need, Item[] rewards) {
    Quests quest = new Quests();
    quest.type = type;
    quest.rewardMode = rewardMode;
    quest.money = money;
    quest.target = target;
    quest.need = need;
    quest.rewards = rewards;
    defs[id] = quest;
  }

  /** An errand not yet reported. */
  public static boolean isReportable(int id) {
    int at = PlayerData.questIndex(id);
    return at >= 0 && defs[id].type == 0 && PlayerData.questProgress[at] == 0;
  }

  /**
   * A reported errand, a held target of type 2, or enough merges for type 3. Type 1 never
   * completes.
   */
  public static boolean isComplete(int id) {
    int at = PlayerData.questIndex(id);
    if (at < 0)
      return false;
    Quests quest = defs[id];
    if (quest.type == 2) {
      int held = Draw.indexOf(PlayerData.items, quest.target);
      return held >= 0 && PlayerData.items[held].count >= quest.need;
    }
    if (quest.type == 0 || quest.type == 3)
      return PlayerData.questProgress[at] >= quest.need;
    return false;
  }
}
