import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The hero's data. The arrays hold one entry per party member, of which only the hero, index 0,
 * exists; player is the hero's own copy of hp, maxHp and the status timers.
 */
public class PlayerData {
  /** The hero's own copy of hp, maxHp and the status timers. */
  public static class Hero {
    public int index;

    public int hp;

    public int maxHp;

    /** Remaining time of the 14 status effects, in tenths of a second. */
    public int[] statusTimers = new int[14];
  }

  public static Hero player = new Hero();

  public static int[] levels = new int[1];

  public static String[] jobs = new String[1];

  public static int[] hp = new int[1];

  public static int[] maxHp = new int[1];

  public static int[] jobLevels = new int[1];

  public static int[] jobExp = new int[1];

  public static int[] alignment = new int[1];

  public static int[][] skillExp = new int[1][4];

  public static int attack;

  public static int defense;

  public static int agility;

  public static int magic;

  public static int money;

  /** The inventory, null when empty. */
  public static Item[] items;

  /** Inventory index worn in each of the six slots, -1 for none. */
  public static short[] equipped = new short[6];

  public static int[] quests;

  public static int[] questProgress;

  public static int questCount;

  public static short currentQuest;

  public static byte craftingEnabled;

  /** Result item ids of the recipes the hero knows. */
  public static int[] knownRecipes;

  /**
   * A new game: level 1, 500 money, the starting items and quests.
   */
  public static void reset() {
    levels[0] = 1;
    jobs[0] = Texts.characterNames[1];
    jobLevels[0] = 1;
    jobExp[0] = 0;
    alignment[0] = 0;
    skillExp[0] = new int[4];
    money = 500;
    items = null;
    for (int i = 5; i >= 0; i--)
      equipped[i] = -1;
    addItem(new Item(0, (byte) 5, (byte) 15, (byte) 0, 1));
    addItem(new Item(1, (byte) 5, (byte) 15, (byte) 0, 1));
    addItem(new Item(3, (byte) 5, (byte) 15, (byte) -10, 5));
    addItem(new Item(4, (byte) 5, (byte) 15, (byte) -10, 1));
    addItem(new Item(5, (byte) 5, (byte) 15, (byte) 0, 2));
    addItem(new Item(7, (byte) 0, (byte) 0, (byte) 3, 6));
    addItem(new Item(8, (byte) 1, (byte) 0, (byte) -10, 6));
    addItem(new Item(8, (byte) 1, (byte) 1, (byte) -10, 2));
    addItem(new Item(9, (byte) 1, (byte) 0, (byte) -10, 2));
    addItem(new Item(10, (byte) 2, (byte) 1, (byte) -10, 3));
    addItem(new Item(14, (byte) 5, (byte) 15, (byte) -10, 1));
    addItem(new Item(40, (byte) 5, (byte) 15, (byte) -10, 1));
    equipped[0] = 0;
    equipped[1] = 1;
    quests = new int[] {10, 50, 51, 52, 53};
    questProgress = new int[5];
    questCount = 5;
    currentQuest = 0;
    craftingEnabled = 1;
    knownRecipes = new int[] {0, 1, 4, 6, 11, 28, 12};
    player.statusTimers = new int[14];
    recalculate();
    hp[0] = maxHp[0];
    player.hp = hp[0];
  }

  /**
   * Base attributes and maximum hp follow the level; hp is kept within the maximum in both
   * copies. Run after the level or the equipment changes.
   */
  public static void recalculate() {
    attack = 8 + 2 * levels[0];
    defense = 4 + 2 * levels[0];
    agility = 5 + levels[0];
    magic = 3 + levels[0];
    maxHp[0] = 90 + 10 * levels[0];
    player.maxHp = maxHp[0];
    hp[0] = Math.min(hp[0], maxHp[0]);
    player.hp = Math.min(player.hp, maxHp[0]);
  }

  /**
   * Adds item to the stack of its kind, which holds at most 99, or as a new stack.
   */
  public static void addItem(Item item) {
    int at = Draw.indexOf(items, item);
    if (at >= 0) {
      items[at].count = (byte) Math.min(99, items[at].count + item.count);
    } else {
      item.count = (byte) Math.min(99, item.count);
      items = Draw.appendItem(items, item);
    }
  }

  /**
   * Takes n from the stack item. True when the stack is used up: it then leaves the inventory, a
   * slot that wore it is emptied and slots that pointed past it move down by one.
   */
  public static boolean removeItem(Item item, int n) {
    int at = -1;
    for (int i = items == null ? -1 : items.length - 1; i >= 0; i--) {
      if (items[i] == item)
        at = i;
    }
    if (at < 0)
      return false;
    item.count = (byte) (item.count - n);
    if (item.count > 0)
      return false;
    if (items.length == 1) {
      items = null;
    } else {
      Item[] rest = new Item[items.length - 1];
      System.arraycopy(items, 0, rest, 0, at);
      System.arraycopy(items, at + 1, rest, at, rest.length - at);
      items = rest;
    }
    for (int i = 5; i >= 0; i--) {
      if (equipped[i] == at) {
        equipped[i] = -1;
      } else if (equipped[i] > at) {
        equipped[i]--;
      }
    }
    recalculate();
    return true;
  }

  /**
   * The position of quest id in the quest list, or -1.
   */
  public static int questIndex(int id) {
    for (int i = questCount - 1; i >= 0; i--) {
      if (quests[i] == id)
        return i;
    }
    return -1;
  }

  public static void removeQuest(int id) {
    int at = questIndex(id);
    if (at < 0)
      return;
    System.arraycopy(quests, at + 1, quests, at, questCount - at - 1);
    System.arraycopy(questProgress, at + 1, questProgress, at, questCount - at - 1);
    questCount--;
  }

  /**
   * The live game as bytes for a save slot.
   */
  public static byte[] write() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeInt(money);
      out.writeInt(levels[0]);
      out.writeInt(hp[0]);
      out.writeInt(player.hp);
      out.writeInt(jobLevels[0]);
      out.writeInt(jobExp[0]);
      out.writeInt(alignment[0]);
      for (int i = 0; i < 4; i++)
        out.writeInt(skillExp[0][i]);
      for (int i = 0; i < 14; i++)
        out.writeInt(player.statusTimers[i]);
      int n = items == null ? 0 : items.length;
      out.writeByte(n);
      for (int i = 0; i < n; i++) {
        out.writeByte(items[i].id);
        out.writeByte(items[i].skill);
        out.writeByte(items[i].tier);
        out.writeByte(items[i].grade);
        out.writeByte(items[i].count);
      }
      for (int i = 0; i < 6; i++)
        out.writeShort(equipped[i]);
      out.writeByte(questCount);
      for (int i = 0; i < questCount; i++) {
        out.writeByte(quests[i]);
        out.writeInt(questProgress[i]);
      }
      out.writeByte(craftingEnabled);
      out.writeByte(knownRecipes.length);
      for (int i = 0; i < knownRecipes.length; i++)
        out.writeByte(knownRecipes[i]);
      out.writeByte(GameCanvas.areaIndex);
    } catch (IOException ex) {}
    return bytes.toByteArray();
  }

  /**
   * Puts the game written by write() back in place.
   */
  public static void read(byte[] data) throws IOException {
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    money = in.readInt();
    levels[0] = in.readInt();
    hp[0] = in.readInt();
    player.hp = in.readInt();
    jobLevels[0] = in.readInt();
    jobExp[0] = in.readInt();
    alignment[0] = in.readInt();
    for (int i = 0; i < 4; i++)
      skillExp[0][i] = in.readInt();
    for (int i = 0; i < 14; i++)
      player.statusTimers[i] = in.readInt();
    int n = in.readByte();
    items = null;
    for (int i = 0; i < n; i++)
      items = Draw.appendItem(items, new Item(in.readByte() & 0xFF, in.readByte(), in.readByte(), in.readByte(), in.readByte()));
    for (int i = 0; i < 6; i++)
      equipped[i] = in.readShort();
    questCount = in.readByte();
    quests = new int[questCount];
    questProgress = new int[questCount];
    for (int i = 0; i < questCount; i++) {
      quests[i] = in.readByte() & 0xFF;
      questProgress[i] = in.readInt();
    }
    craftingEnabled = in.readByte();
    knownRecipes = new int[in.readByte()];
    for (int i = 0; i < knownRecipes.length; i++)
      knownRecipes[i] = in.readByte() & 0xFF;
    GameCanvas.areaIndex = in.readByte();
    recalculate();
  }
}
