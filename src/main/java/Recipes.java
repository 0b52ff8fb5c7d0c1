/**
 * Crafting recipes by id: two materials with their counts, and the result's item id and grade.
 * Recipe ids are grouped by category: category c holds the ids from groupEnds[c - 1] (0 for
 * category 0) up to groupEnds[c]. Ids without a recipe stay null.
 */
public class Recipes {
  public static final int[] groupEnds = {2, 4, 5, 6, 6, 6, 6, 8, 100, 124, 129, 134};

  public static final Item[][] ingredients = new Item[134][];

  public static final int[][] results = new int[134][];

  static {
    recipe(0, 7, 2, 8, 1, 0, 0);
    recipe(1, 8, 2, 7, 1, 1, 0);
    recipe(2, 3, 2, 3, 1, 4, -10);
    recipe(3, 9, 1, 10, 1, 6, -10);
    recipe(4, 3, 1, 8, 1, 11, -10);
    recipe(5, 7, 3, 9, 1, 5, 0);
    recipe(6, 3, 1, 9, 1, 28, -10);
    recipe(88, 7, 1, 8, 1, 12, -10);
    recipe(124, 7, 1, 10, 1, 13, 1);
    recipe(129, 5, 1, 5, 1, 5, 0);
    recipe(130, 5, 1, 9, 1, 5, 0);
  }

  private static void recipe(int id, int first, int firstCount, int second, int secondCount, int result, int grade) {
    ingredients[id] = new Item[] {new Item(first, (byte) -10, (byte) -20, (byte) -10, firstCount),
        new Item(second, (byte) -10, (byte) -20, (byte) -10, secondCount)};
    results[id] = new int[] {result, grade};
  }
}
