/**
 * The game's rules and item tables: names, prices, requirements and stats of items, the effect
 * of using them, status effects, shops, crafting and quest texts.
 */
public class Rules {
  /** Item type by item id: 0 weapon, 1 armour, 3 usable, 7 accessory, 9 material. */
  public static final byte[] types = new byte[41];

  private static final int[] prices = new int[41];

  private static final int[] requiredLevels = new int[41];

  private static final int[][] stats = new int[41][];

  /** hp restored by using the item. */
  private static final int[] heals = new int[41];

  /** Status effect started by using the item, or -1. */
  private static final int[] effects = new int[41];

  public static Item[][] shopStock;

  static {
    for (int i = 40; i >= 0; i--)
      effects[i] = -1;
    item(0, 0, 20, 1, new int[] {5, 0, 0, 0});
    item(1, 1, 20, 1, new int[] {0, 4, 0, 0});
    item(2, 0, 500, 10, new int[] {30, 0, 2, 0});
    item(3, 3, 10, 1, null);
    heals[3] = 30;
    item(4, 3, 30, 1, null);
    effects[4] = 0;
    item(5, 7, 50, 1, new int[] {0, 2, 1, 1});
    item(6, 7, 80, 1, new int[] {0, 0, 0, 5});
    item(7, 9, 5, 1, null);
    item(8, 9, 4, 1, null);
    item(9, 9, 8, 1, null);
    item(10, 9, 6, 1, null);
    item(11, 3, 25, 1, new int[] {0, 0, -1, 0});
    heals[11] = 80;
    effects[11] = 2;
    item(12, 9, 3, 1, null);
    item(13, 1, 120, 1, new int[] {0, 10, -1, 0});
    item(14, 9, 0, 1, null);
    item(28, 3, 12, 1, null);
    heals[28] = 20;
    item(40, 3, 0, 1, null);
    shopStock = new Item[][] {{new Item(3, (byte) 5, (byte) 15, (byte) -10, 1), new Item(4, (byte) 5, (byte) 15, (byte) -10, 1),
        new Item(5, (byte) 5, (byte) 15, (byte) 0, 1), new Item(2, (byte) 5, (byte) 15, (byte) 0, 1),
        new Item(7, (byte) 0, (byte) 0, (byte) 0, 1), new Item(8, (byte) 1, (byte) 0, (byte) -10, 1),
        new Item(9, (byte) 1, (byte) 0, (byte) -10, 1), new Item(10, (byte) 2, (byte) 0, (byte) -10, 1)}};
  }

  private static void item(int id, int type, int price, int level, int[] values) {
    types[id] = (byte) type;
    prices[id] = price;
    requiredLevels[id] = level;
    stats[id] = values;
  }

  public static String itemName(Item item) {
    if (item.grade > 0)
      return Texts.itemNames[item.id] + "+" + item.grade;
    return Texts.itemNames[item.id];
  }

  public static String itemDescription(Item item) {
    StringBuffer text = new StringBuffer(Texts.itemDescriptions[item.id]);
    String values = statsText(itemStats(item), true);
    if (values != null)
      text.append("%n%").append(Texts.terms[10]).append("%n%").append(values);
    if (requiredLevels[item.id] > 1)
      text.append("%n%").append(Texts.terms[4]).append(requiredLevels[item.id]);
    return text.toString();
  }

  public static int price(Item item) {
    return prices[item.id];
  }

  public static boolean meetsRequirement(Item item) {
    return PlayerData.levels[0] >= requiredLevels[item.id];
  }

  /**
   * Attack, defense, agility and magic the item gives, or null when it gives none.
   */
  public static int[] itemStats(Item item) {
    return stats[item.id];
  }

  /**
   * One "name+value" entry per non-zero stat, on lines of their own when multiline, or null
   * when every stat is zero.
   */
  public static String statsText(int[] values, boolean multiline) {
    if (values == null)
      return null;
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < values.length; i++) {
      if (values[i] == 0)
        continue;
      if (text.length() > 0)
        text.append(multiline ? "%n%" : " ");
      text.append(Texts.terms[i]).append(values[i] > 0 ? "+" : "").append(values[i]);
    }
    return text.length() == 0 ? null : text.toString();
  }

  public static int heal(Item item) {
    return heals[item.id];
  }

  public static int effect(Item item) {
    return effects[item.id];
  }

  private static int equipStat(int stat) {
    int sum = 0;
    for (int i = 5; i >= 0; i--) {
      if (PlayerData.equipped[i] > -1) {
        int[] values = itemStats(PlayerData.items[PlayerData.equipped[i]]);
        if (values != null)
          sum += values[stat];
      }
    }
    return sum;
  }

  public static int equipAttack() {
    return equipStat(0);
  }

  public static int equipDefense() {
    return equipStat(1);
  }

  public static int equipAgility() {
    return equipStat(2);
  }

  public static int equipMagic() {
    return equipStat(3);
  }

  /** Status 0 raises attack by 10 while it runs. */
  public static int statusAttack(byte who) {
    return PlayerData.player.statusTimers[0] > 0 ? 10 : 0;
  }

  /** Status 1 raises defense by 10. */
  public static int statusDefense(byte who) {
    return PlayerData.player.statusTimers[1] > 0 ? 10 : 0;
  }

  /** Status 3 raises agility by 5. */
  public static int statusAgility(byte who) {
    return PlayerData.player.statusTimers[3] > 0 ? 5 : 0;
  }

  /** Status 4 raises magic by 5. */
  public static int statusMagic(byte who) {
    return PlayerData.player.statusTimers[4] > 0 ? 5 : 0;
  }

  /** Job exp needed for the next job level: 100 per level. */
  public static int expForNextLevel(byte who) {
    return PlayerData.jobLevels[who] * 100;
  }

  public static String statusSummary() {
    return new StringBuffer().append(Texts.statNames[0]).append(" ").append(PlayerData.levels[0]).append("%n%")
        .append(Texts.statNames[2]).append(" ").append(PlayerData.hp[0]).append("/").append(PlayerData.maxHp[0]).append("%n%")
        .append(Texts.terms[0]).append(" ").append(PlayerData.attack + equipAttack() + statusAttack((byte) 0)).append("%n%")
        .append(Texts.terms[1]).append(" ").append(PlayerData.defense + equipDefense() + statusDefense((byte) 0)).append("%n%")
        .append(Texts.terms[2]).append(" ").append(PlayerData.agility + equipAgility() + statusAgility((byte) 0)).append("%n%")
        .append(Texts.terms[3]).append(" ").append(PlayerData.magic + equipMagic() + statusMagic((byte) 0)).append("%n%")
        .append(Texts.terms[5]).append(PlayerData.money).toString();
  }

  /** Skill level from skill exp: exp / 40 + 1. Values outside the four skills count as 1. */
  public static byte skillLevel(int who, byte skill) {
    if (skill < 0 || skill > 3)
      return 1;
    return (byte) (PlayerData.skillExp[who][skill] / 40 + 1);
  }

  /** Negative until the hero's job level reaches 2. */
  public static int guildRank(int who) {
    return PlayerData.jobLevels[who] - 2;
  }

  /**
   * The crafting categories of a workshop type: 1-5 for type 0; 7-11 for type 1, or 9-11 below
   * guild rank 0; the one category 0 for type 2.
   */
  public static int[] categoriesFor(int workshopType) {
    if (workshopType == 0)
      return new int[] {1, 2, 3, 4, 5};
    if (workshopType == 1) {
      if (guildRank(0) < 0)
        return new int[] {9, 10, 11};
      return new int[] {7, 8, 9, 10, 11};
    }
    return new int[] {0};
  }

  /** Recipe ids of a category: those from the end of the one before up to groupEnds[category]. */
  public static int[] recipesFor(int category) {
    int[] ids = new int[0];
    for (int id = category == 0 ? 0 : Recipes.groupEnds[category - 1]; id < Recipes.groupEnds[category]; id++) {
      if (Recipes.ingredients[id] != null)
        ids = Draw.append(ids, id);
    }
    return ids;
  }

  public static boolean isRecipeKnown(Item result) {
    for (int i = PlayerData.knownRecipes.length - 1; i >= 0; i--) {
      if (PlayerData.knownRecipes[i] == result.id)
        return true;
    }
    return false;
  }

  /**
   * A forged item: its skill and tier come from the second material and its grade from the
   * first.
   */
  public static Item forgeItem(int who, int resultId, Item[] materials) {
    return new Item(resultId, materials[1].skill, materials[1].tier, (byte) Math.max(0, materials[0].grade), 1);
  }

  /**
   * Two items of one id merge into one of the next grade, up to 8; anything else gives null.
   */
  public static Item mergeItems(Item[] materials) {
    if (materials[0].id != materials[1].id || materials[0].grade >= 8)
      return null;
    return new Item(materials[0].id, materials[0].skill, materials[0].tier, (byte) (Math.max(materials[0].grade, materials[1].grade) + 1), 1);
  }

  /** Units made: each unit gives 1 + bonus. */
  public static int craftAmount(byte who, byte bonus, int units) {
    return units * (1 + bonus);
  }

  /** Units made: each unit gives the skill's level. */
  public static int craftAmountBySkill(byte who, byte skill, byte grade, int units) {
    return units * skillLevel(who, skill);
  }

  /**
   * Skill exp for one crafted unit: tier + 1 for tiers 0-2, else 1; nothing outside the four
   * skills. Returns the gain.
   */
  public static int trainSkill(byte who, byte skill, byte tier) {
    if (skill < 0 || skill > 3)
      return 0;
    int gain = tier >= 0 && tier <= 2 ? tier + 1 : 1;
    PlayerData.skillExp[who][skill] += gain;
    return gain;
  }

  /**
   * Job exp for crafting units of a recipe: 20 per unit and grade step; the job level rises each
   * time the exp reaches expForNextLevel.
   */
  public static void trainRecipe(byte who, byte grade, int units) {
    PlayerData.jobExp[who] += 20 * (Math.max(0, grade) + 1) * units;
    while (PlayerData.jobExp[who] >= expForNextLevel(who)) {
      PlayerData.jobExp[who] -= expForNextLevel(who);
      PlayerData.jobLevels[who]++;
    }
  }

  /**
   * The quest's text and its progress.
   */
  public static String questDescription(int id) {
    Quests quest = Quests.defs[id];
    StringBuffer text = new StringBuffer(Texts.questTexts[id - 50]).append("%n%");
    if (Quests.isComplete(id)) {
      text.append(Texts.terms[7]);
    } else if (quest.type == 2) {
      int at = Draw.indexOf(PlayerData.items, quest.target);
      text.append(itemName(quest.target)).append(" ").append(at < 0 ? 0 : PlayerData.items[at].count).append("/").append(quest.need);
    } else if (quest.type == 3) {
      text.append(Texts.terms[6]).append(PlayerData.questProgress[PlayerData.questIndex(id)]).append("/").append(quest.need);
    } else {
      text.append(Texts.terms[8]);
    }
    return text.toString();
  }
}
