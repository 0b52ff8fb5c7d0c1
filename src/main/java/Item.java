/**
 * A stack of one kind of item. skill, tier and grade tell kinds of the same id apart; in a
 * pattern (a recipe material, a quest target) skill -10, tier -20 and grade -10 match any value.
 * Items with no skill or tier carry 5 and 15, and grade -10 marks an item with no grade.
 */
public class Item {
  public int id;

  public byte type;

  public byte skill;

  public byte tier;

  public byte grade;

  public byte count;

  public Item(int id, byte skill, byte tier, byte grade, int count) {
    this.id = id;
    this.type = Rules.types[id];
    this.skill = skill;
    this.tier = tier;
    this.grade = grade;
    this.count = (byte) count;
  }

  /**
   * 0 when a and b are of the same kind, 1 otherwise.
   */
  public static int compare(Item a, Item b) {
    if (a.id != b.id)
      return 1;
    if (a.skill != b.skill && a.skill != -10 && b.skill != -10)
      return 1;
    if (a.tier != b.tier && a.tier != -20 && b.tier != -20)
      return 1;
    if (a.grade != b.grade && a.grade != -10 && b.grade != -10)
      return 1;
    return 0;
  }
}
