/**
 * The current game as it is written to a save slot: header[0] is the hero's level, data the
 * rest (PlayerData.write). clear drops it.
 */
public class GameConfig {
  public static byte[] header = new byte[1];

  public static byte[] data;

  public static void clear() {
    header = new byte[1];
    data = null;
  }
}
